package com.valtenor.sdk;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the open sightings, grouped first by site ID and then by beacon key. A sighting stays here
 * until its site is flushed, which stamps the exit time and enqueues it for upload.
 */
class BeaconSightingCache {
    private SightingCacheListener listener = new SightingCacheListener(this);

    private volatile Boolean enabled = Boolean.valueOf(false);

    Map<String, Map<String, BeaconSighting>> sightingsBySite = new ConcurrentHashMap<>();

    IdentityProvider identityProvider = ServiceLocator.InstanceHolder.INSTANCE.getIdentityProvider();

    private UploadManager sightingSender = ServiceLocator.InstanceHolder.INSTANCE.getTaskExecutor();

    LocationManagerClient locationClient = ServiceLocator.InstanceHolder.INSTANCE.getLocationManagerClient();

    private BCSiteManager siteManager = ServiceLocator.InstanceHolder.INSTANCE.getSiteManager();

    public BeaconSightingCache() {
        // Registers the listener, so site exits and ranging results from the site manager update
        // this cache.
        this.siteManager.setSightingCacheListener(this.listener);
    }

    /**
     * While this is false, ranging results are ignored, though site exits still flush.
     */
    final boolean isEnabled() {
        synchronized (this.enabled) {
            return this.enabled;
        }
    }

    public final void setEnabled(boolean v) {
        synchronized (this.enabled) {
            this.enabled = Boolean.valueOf(v);
        }
    }

    // Marks every cached sighting of the site as exited, hands it over for sending and drops it.
    // A site exit on the ranging thread and the service's stop can flush a site at once; they take
    // turns, so each sighting is sent once.
    final synchronized void flushSite(String siteId) {
        // An unknown site or an empty map is a no-op. The emptied inner map stays registered under
        // the site ID.
        Map<String, BeaconSighting> beacons = sightingsBySite.get(siteId);
        if ((beacons == null) || (beacons.size() <= 0)) {
            return;
        }

        for (BeaconSighting sighting : beacons.values()) {

            sighting.setExitDate(new Date());
            this.sightingSender.enqueueBeaconVisit(sighting);
        }
        beacons.clear();
    }

    public final void flushAll() {
        // The key set of a ConcurrentHashMap is weakly consistent. A site added during this loop
        // may or may not be flushed.
        Set<String> siteIds = this.sightingsBySite.keySet();
        if ((siteIds == null) || (siteIds.size() <= 0)) {
            return;
        }
        for (String siteId : siteIds) {

            flushSite(siteId);
        }
    }

    /**
     * The key can be blank, and callers skip blank keys.
     */
    static String beaconKey(BCBeacon beacon) {

        return ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().findCachedIdentifier(beacon);
    }
}
