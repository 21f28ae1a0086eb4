/*
 * Keeps an in-memory cache of sites keyed by site ID, fills it from beacon events and API results,
 * and tracks which sites the device is inside. BeaconEventListener is attached to the beacon
 * manager once the service runs. It feeds processBeacons and the ranging path, which call
 * cacheSite, syncSite and exitStaleSites here. Cached sites live in mSites and per-site presence
 * in mSiteMonitors; both are concurrent maps that the listener also reads directly. Two
 * timestamps, lastSyncAt and modifiedSince, decide whether the whole cache counts as bulk-synced
 * and from when the next bulk refresh asks for changes. Removing a site or clearing the cache
 * resets both.
 */
package com.valtenor.sdk;

import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;


class BCSiteManager {
    /**
     * Result of cacheSite: CACHED for a newly stored site, SYNCED when API fields were copied into
     * an unsynced cached site, and UNKNOWN when nothing changed.
     */
    public static enum BCSiteCachingStatus {
        BC_SITE_CACHING_STATUS_UNKNOWN,
        BC_SITE_CACHING_STATUS_CACHED,
        BC_SITE_CACHING_STATUS_SYNCED
    }

    /**
     * Each timestamp has its own read/write lock. The locks are static, so every instance shares
     * them, and each is held only around a single read or write.
     */
    private final static ReentrantReadWriteLock lastSyncLock = new ReentrantReadWriteLock();
    private final static Lock lastSyncReadLock = lastSyncLock.readLock();
    private final static Lock lastSyncWriteLock = lastSyncLock.writeLock();
    /**
     * Time of the last bulk update through cacheSites with updateModifiedDate. While it is null,
     * isSyncDue is true and isAllSitesCached depends only on the config.
     */
    private volatile Date lastSyncAt;

    private final static ReentrantReadWriteLock modifiedSinceLock = new ReentrantReadWriteLock();
    private final static Lock modifiedSinceReadLock = modifiedSinceLock.readLock();
    private final static Lock modifiedSinceWriteLock = modifiedSinceLock.writeLock();
    /**
     * Oldest modifiedAt among cached sites at the last bulk update; it is passed to
     * refreshSitesModifiedSince and becomes null after clearTimestamps.
     */
    private volatile Date modifiedSince;

    /**
     * Only the start event acts: it attaches the beacon listener once the service exists, covering
     * managers built before that.
     */
    private final IValteNorSDKServiceCallback mServiceCallback = new IValteNorSDKServiceCallback() {
        public void onDidStartService() {
            ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().setSiteManagerListener(mBeaconListener);
        }

        public void onDidEnterBackground() {
        }

        public void onDidEnterForeground() {
        }

        public void onDidEnterASite() {

        }

        public void onDidExitAllSites() {
        }

        public void onScanStart(String scanId, long timestamp) {
        }

        public void onScanStop(String scanId, long timestamp) {
        }

        public void onScanResult(final String jsonResult) {
        }

        public void onDidFailWithError(BCError err) {
        }
    };

    /**
     * Cache keyed by site ID; values are the very instances passed to cacheSite, and
     * BeaconEventListener reads and clears this map directly.
     */
    Map<String, BCSite> mSites = new ConcurrentHashMap<String, BCSite>();
    /**
     * Per-site presence state keyed by site ID, filled lazily by getOrCreateMonitor.
     */
    Map<String, BCSiteActivityMonitor> mSiteMonitors = new ConcurrentHashMap<String, BCSiteActivityMonitor>();
    SiteCallbackHandler microLocationListener;
    SiteNotifier notificationListener;
    SightingCacheListener sightingCacheListener;
    private LocationManagerClient mLocationHelper = ServiceLocator.InstanceHolder.INSTANCE.getLocationManagerClient();
    private BeaconEventListener mBeaconListener = new BeaconEventListener(this);

    /**
     * Attaches the beacon listener now when the service context exists, otherwise defers it to the
     * service start callback, so events reach this manager either way.
     */
    public BCSiteManager() {
        if (ValteNorSDKService.getServiceContext() == null) {
            ValteNorSDKService.registerValteNorSDKServiceCallback(mServiceCallback);
        } else {
            ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().setSiteManagerListener(mBeaconListener);
        }
    }

    public final void setMicroLocationListener(SiteCallbackHandler listener) {
        microLocationListener = listener;
    }

    public final void setSightingCacheListener(SightingCacheListener listener) {
        sightingCacheListener = listener;
    }

    public final void setNotificationListener(SiteNotifier listener) {
        notificationListener = listener;
    }

    /**
     * Joins two sources: copies of cached sites within the given distance of the last known
     * location, and synced cached sites whose monitor reports the device inside. The second source
     * runs even when no location is known, so an occupied site is still returned without a fix.
     * The list is sorted nearest first, with sites lacking a location after located ones.
     */
    public final Set<BCSite> getSitesNear(double distanceInKilometers) {
        Location location = LocationManagerClient.getLastKnownLocation();
        List<BCSite> allSites = getAllSites();
        List<BCSite> sites = new ArrayList<BCSite>();

        if (location != null && allSites.size() > 0) {
            List<BCSite> sitesByDistance = BCAccountManagerHelper.filterByDistance(allSites, location, distanceInKilometers);
            if (sitesByDistance.size() > 0) {
                sites.addAll(sitesByDistance);
            }
        }

        for (BCSiteActivityMonitor monitor : mSiteMonitors.values()) {
            if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                BCSite site = getSite(monitor.getSiteID());
                if (site != null && site.isSynced() && !sites.contains(site)) {
                    sites.add(site);
                }
            }
        }

        Collections.sort(sites, new SiteDistanceComparator(true, location));

        return new HashSet<BCSite>(sites);
    }

    /**
     * Returns copies, so callers can change them without touching the cache; getSite, by contrast,
     * returns the cached instance itself.
     */
    public final List<BCSite> getAllSites() {
        List<BCSite> sites = new ArrayList<BCSite>();
        for (BCSite site : mSites.values()) {
            sites.add(site.copy());
        }
        return sites;
    }

    /**
     * Blank IDs give null without a lookup; unknown IDs give null from the map.
     */
    public final BCSite getSite(String siteID) {
        if (!BCAccountManagerHelper.isBlank(siteID)) {
            return mSites.get(siteID);
        }
        return null;
    }

    /**
     * Null or empty input gives an empty set; IDs with no cached site are skipped, so the result
     * can be smaller than the input.
     */
    public final Set<BCSite> getSites(Set<String> siteIDs) {
        if (siteIDs != null && siteIDs.size() > 0) {
            Set<BCSite> sites = new HashSet<BCSite>();
            for (String siteID : siteIDs) {
                BCSite site = getSite(siteID);
                if (site != null) {
                    sites.add(site);
                }
            }

            return sites;
        }
        return new HashSet<BCSite>();
    }

    /**
     * Does nothing for a site that is not cached. A removal clears both timestamps, so isSyncDue
     * becomes true and a later bulk refresh starts with no modified-since time. The removed ID is
     * broadcast locally only when the service context exists.
     */
    public final void removeSite(BCSite site) {
        if (mSites.get(site.getSiteID()) != null) {
            mSites.remove(site.getSiteID());

            clearTimestamps();

            if (ValteNorSDKService.getServiceContext() != null) {
                Intent intent = new Intent("com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE");
                intent.putExtra("ValteNorSDK_SITE_ID", site.getSiteID());
                LocalBroadcastManager.getInstance(ValteNorSDKService.getServiceContext()).sendBroadcast(intent);
            }
        }
    }

    public final Date getLastSyncAt() {
        lastSyncReadLock.lock();
        try {
            return lastSyncAt;
        } finally {
            lastSyncReadLock.unlock();
        }
    }

    private void setLastSyncAt(Date value) {
        lastSyncWriteLock.lock();
        try {
            lastSyncAt = value;
        } finally {
            lastSyncWriteLock.unlock();
        }
    }

    public final Date getModifiedSince() {
        modifiedSinceReadLock.lock();
        try {
            return modifiedSince;
        } finally {
            modifiedSinceReadLock.unlock();
        }
    }

    private void setModifiedSince(Date value) {
        modifiedSinceWriteLock.lock();
        try {
            modifiedSince = value;
        } finally {
            modifiedSinceWriteLock.unlock();
        }
    }

    /**
     * True when lastSyncAt is null; otherwise true once the gap between now and lastSyncAt, taken
     * from getTime(), exceeds getCacheRefreshIntervalInSeconds().
     */
    public final boolean isSyncDue() {
        return getLastSyncAt() == null || ((new Date().getTime() - getLastSyncAt().getTime()) > ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig().getCacheRefreshIntervalInSeconds());
    }

    /**
     * A new ID stores the given instance itself, not a copy, stamps cachedAt and broadcasts the
     * site locally when the service context exists. For a known ID, API fields are copied into the
     * cached instance only when it is unsynced and the incoming one is synced. Any other duplicate
     * leaves the cache as is and returns UNKNOWN. Null input throws.
     */
    public final BCSiteCachingStatus cacheSite(BCSite site) throws Exception {
        BCSiteCachingStatus cachingStatus;
        if (site == null) {
            throw new Exception("Expected BCSite is null");
        } else if (!(site instanceof BCSite)) {
            throw new Exception("Expected an object of type BCSite, got " + site.getClass().getName());
        } else {
            cachingStatus = BCSiteCachingStatus.BC_SITE_CACHING_STATUS_UNKNOWN;

            BCSite newSite = getSite(site.getSiteID());
            if (newSite == null) {
                mSites.put(site.getSiteID(), site);
                newSite = site;
                newSite.setCachedAt(new Date());
                cachingStatus = BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED;
                if (ValteNorSDKService.getServiceContext() != null) {
                    Intent intent = new Intent("com.valtenor.sdk.ACTION_DID_CACHE_SITE");
                    intent.putExtra("ValteNorSDK_SITE", site);
                    LocalBroadcastManager.getInstance(ValteNorSDKService.getServiceContext()).sendBroadcast(intent);
                }
            } else if (!newSite.isSynced() && site.isSynced()) {
                newSite.copyApiPropertiesFromSite(site);
                cachingStatus = BCSiteCachingStatus.BC_SITE_CACHING_STATUS_SYNCED;
            }
            // Runs on the cached instance for every non-null input, whatever the returned status.
            newSite.getCategories(true, null);
        }
        return cachingStatus;
    }

    /**
     * An exception from any site stops the loop and skips both the timestamp update and the
     * listener. With updateModifiedDate set, lastSyncAt becomes now, so isAllSitesCached turns
     * true and syncSite switches to bulk refreshes. onSitesRefreshed fires even when no site
     * changed.
     */
    public final void cacheSites(List<BCSite> sites, boolean updateModifiedDate) throws Exception {
        if (sites == null) {
            throw new Exception("Expected List<BCSite> is null");
        } else {
            for (BCSite site : sites) {
                cacheSite(site);
            }

            if (updateModifiedDate) {
                updateModifiedSince();
            }

            if (microLocationListener != null) {
                microLocationListener.onSitesRefreshed();
            }
        }
    }

    /**
     * True once the app's sites are kept as a whole: after a full sync, or when the config caches
     * everything for the app.
     */
    final boolean isAllSitesCached() {
        return getLastSyncAt() != null || ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig().isCacheAllBeaconsForApp();
    }

    /**
     * With a bulk cache in place, a due sync requests every site changed since modifiedSince and
     * does nothing more. If the sync is not due, the per-site check runs only when nearby
     * discovery is on. Without a bulk cache, the per-site check always runs.
     */
    void syncSite(String siteID) {
        if (isAllSitesCached()) {
            if (isSyncDue()) {
                ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient().refreshSitesModifiedSince(getModifiedSince());
                return;
            }

            if (!ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig().isDiscoverBeaconsNearby()) {
                return;
            }

        }


        BCSite cachedSite = mSites.get(siteID);
        boolean rangedBeaconAtUncachedSite = cachedSite == null;
        // A cached site needs a refresh when it was never synced or its syncedAt is older than the
        // configured interval, measured as in isSyncDue; an unknown ID always gets one.
        boolean syncDueForCachedSite = cachedSite != null && (cachedSite.getSyncedAt() == null || ((new Date().getTime() - cachedSite.getSyncedAt().getTime()) > ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig().getCacheRefreshIntervalInSeconds()));

        if (rangedBeaconAtUncachedSite || syncDueForCachedSite) {
            try {
                // Failures are only logged, so a failed refresh is retried only on a later call.
                ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient().refreshSite(siteID);
            } catch (Exception e) {
                Log.e("BCSiteManager", e.toString());
            }
        }

    }

    /**
     * Keeps the earliest modifiedAt, because a site replaces the current value only when it is
     * older. Example: modifiedAt times 1000, null and 900 give 900; sites without modifiedAt are
     * ignored.
     */
    private void updateModifiedSince() {
        Date modifiedSince = null;
        for (BCSite site : getAllSites()) {
            if (site.getModifiedAt() != null && (modifiedSince == null || ((modifiedSince.getTime() - site.getModifiedAt().getTime()) > 0))) {
                modifiedSince = site.getModifiedAt();
            }
        }

        // If no site has modifiedAt, the previous value stays, but lastSyncAt is set regardless.
        if (modifiedSince != null) {
            setModifiedSince(modifiedSince);
        }

        setLastSyncAt(new Date());
    }

    final void clearTimestamps() {
        setLastSyncAt(null);
        setModifiedSince(null);
    }

    /**
     * Only SYNCED or RESTORED beacons count, and each site ID is handled once per batch. A cached
     * but unsynced site is asked to sync. An unknown ID is cached as a placeholder holding just
     * the ID and the beacon's site name, then synced. Example: beacons for A, A and new B, with A
     * cached and synced, do nothing for A and cache B, so onSitesUpdated fires once.
     */
    void processBeacons(List<BCBeacon> beacons) {
        List<String> syncedSites = new ArrayList<String>();
        List<BCSite> sitesInBeaconsCache = new ArrayList<BCSite>();
        for (BCBeacon beacon : beacons) {
            if (beacon.getSyncStatus() == BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_SYNCED || beacon.getSyncStatus() == BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
                // Skips blank IDs, this fixed all-zero ID, and IDs already handled in this batch.
                if (!BCAccountManagerHelper.isBlank(beacon.getSiteID()) && !syncedSites.contains(beacon.getSiteID()) && !beacon.getSiteID().equals("00000000-0000-0000-0000-000000000000")) {
                    BCSite site = getSite(beacon.getSiteID());
                    if (site != null) {
                        if (!site.isSynced()) {
                            syncSite(site.getSiteID());
                        }
                    } else {
                        site = new BCSite();
                        site.setSiteID(beacon.getSiteID());
                        site.setName(beacon.getSiteName());

                        try {
                            if (cacheSite(site) == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED) {
                                sitesInBeaconsCache.add(site);
                                syncSite(site.getSiteID());
                            }
                        } catch (Exception e) {
                            Log.e("BCSiteManager", e.toString());
                        }
                    }

                    // Recorded even when caching failed, so later beacons of the same site in this
                    // batch skip it.
                    syncedSites.add(beacon.getSiteID());
                }
            }
        }

        boolean hasSitesInBeaconsCache = false;
        if (sitesInBeaconsCache.size() > 0) {
            hasSitesInBeaconsCache = true;
        }

        // The listener hears only about placeholders cached here, not about sync requests for
        // known sites.
        if (hasSitesInBeaconsCache) {
            if (microLocationListener != null) {
                microLocationListener.onSitesUpdated();
            }
        }
    }

    /**
     * One monitor per site ID, created on first use; nothing in this class removes it.
     */
    BCSiteActivityMonitor getOrCreateMonitor(BCSite site) {
        BCSiteActivityMonitor monitor = mSiteMonitors.get(site.getSiteID());
        if (monitor == null) {
            monitor = new BCSiteActivityMonitor(site.getSiteID());
            mSiteMonitors.put(site.getSiteID(), monitor);
        }
        return monitor;
    }

    /**
     * Beacons with a null site ID are grouped under the empty-string key. Example: b1 and b2 at A
     * plus b3 with no site give {A: [b1, b2], "": [b3]}. Null or empty input gives an empty map.
     */
    Map<String, List<BCBeacon>> groupBeaconsBySite(List<BCBeacon> rangedBeacons) {
        final Map<String, List<BCBeacon>> beaconSiteMap = new HashMap<String, List<BCBeacon>>();

        if (rangedBeacons != null && rangedBeacons.size() > 0) {
            for (BCBeacon beacon : rangedBeacons) {
                String siteID = beacon.getSiteID();
                if (siteID == null) {
                    siteID = "";
                }
                List<BCBeacon> siteBeacons = beaconSiteMap.get(siteID);
                if (siteBeacons != null) {
                    siteBeacons.add(beacon);
                } else {
                    siteBeacons = new ArrayList<BCBeacon>();
                    siteBeacons.add(beacon);

                    beaconSiteMap.put(siteID, siteBeacons);
                }
            }
        }

        return beaconSiteMap;
    }

    // Exits sites whose beacons have not been ranged and found for more than 5 seconds
    void exitStaleSites() {
        // Only monitors in the inside state are checked. A stale site that is not cached or not
        // synced stays inside. An exit notifies the monitor, then the service, the sighting cache
        // and finally the micro-location listener.
        for (String key : mSiteMonitors.keySet()) {
            BCSiteActivityMonitor monitor = mSiteMonitors.get(key);
            if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE && (new Date().getTime() - monitor.getLastRangedAndFoundBeaconsAt().getTime() > 5000)) {
                BCSite site = getSite(key);
                if (site != null && site.isSynced()) {
                    monitor.exitedSite();
                    ValteNorSDKService.didExitSite();
                    if (sightingCacheListener != null) {
                        sightingCacheListener.onSiteExited(site);
                    }
                    if (microLocationListener != null) {
                        microLocationListener.onDidExitSite(site);
                    }
                }
            }
        }
    }

    /**
     * Sites by distance from a location; sites without a location, or any site when the location
     * is null, count as farthest.
     */
    static final class SiteDistanceComparator implements java.util.Comparator<BCSite> {
        private final boolean ascending;
        private final Location location;

        SiteDistanceComparator(boolean ascending, Location location) {
            this.ascending = ascending;
            this.location = location;
        }

        public int compare(BCSite a, BCSite b) {
            // Float.compare orders by meters from Location.distanceTo; descending order just
            // negates the result.
            int result = Float.compare(distanceTo(a), distanceTo(b));
            return ascending ? result : -result;
        }

        private float distanceTo(BCSite site) {
            Location siteLocation = site.getLocation();
            // Float.MAX_VALUE puts sites with no location, or every site when no location is
            // known, last in ascending order; two such sites compare as equal.
            return location == null || siteLocation == null ? Float.MAX_VALUE : location.distanceTo(siteLocation);
        }
    }
}
