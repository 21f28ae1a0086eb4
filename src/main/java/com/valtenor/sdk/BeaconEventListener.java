/*
 * Turns beacon scanner events into site manager calls. Found and synced events, single or batched,
 * go to processBeacons. Ranged batches are grouped by site and mark entry into cached sites. They
 * then update monitors, notify the sighting, notification and micro-location listeners, request
 * syncs, and finally exit stale sites. Clearing sites empties the manager's cache and timestamps.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Routes scanner callbacks to BCSiteManager. Found and synced events take the same path, so a
 * synced beacon can also cache or sync its site.
 */
class BeaconEventListener {
    final BCSiteManager manager;

    BeaconEventListener(BCSiteManager manager) {
        this.manager = manager;
    }

    /**
     * Wraps the single beacon in a list so the batch path handles it.
     */
    public void onBeaconFound(BCBeacon beacon) {
        List<BCBeacon> beacons = new ArrayList<BCBeacon>();
        beacons.add(beacon);

        manager.processBeacons(beacons);
    }

    public void onBeaconsFound(List<BCBeacon> beacons) {
        manager.processBeacons(beacons);
    }

    public void onBeaconSynced(BCBeacon beacon) {
        List<BCBeacon> beacons = new ArrayList<BCBeacon>();
        beacons.add(beacon);

        manager.processBeacons(beacons);
    }

    public void onBeaconsSynced(List<BCBeacon> beacons) {
        manager.processBeacons(beacons);
    }

    /**
     * Groups that map to no cached site, such as unknown or missing IDs, skip entry, monitors and
     * per-site listeners, but they still reach onDidRangeBeacons inside the map.
     */
    public void onBeaconsRanged(List<BCBeacon> rangedBeacons) {
        Map<String, List<BCBeacon>> siteBeaconMap = manager.groupBeaconsBySite(rangedBeacons);
        List<BCSite> sites = new ArrayList<BCSite>();

        if (siteBeaconMap.size() > 0) {
            for (String siteID : siteBeaconMap.keySet()) {
                List<BCBeacon> beaconsInSite = siteBeaconMap.get(siteID);
                BCSite site = manager.getSite(siteID);
                if (site != null) {
                    sites.add(site);
                    BCSiteActivityMonitor monitor = manager.getOrCreateMonitor(site);
                    // Entry needs at least one of this site's beacons with known proximity.
                    if (monitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                        boolean hasKnownProximity = false;
                        for (BCBeacon beacon : beaconsInSite) {
                            if (beacon.getProximity() != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                                hasKnownProximity = true;
                                break;
                            }
                        }

                        if (hasKnownProximity) {
                            monitor.enteredSite();
                            ValteNorSDKService.didEnterSite();

                            if (manager.microLocationListener != null) {
                                manager.microLocationListener.onDidEnterSite(site);
                            }
                        }
                    }

                    // Updated on every batch, including while the device is already inside.
                    monitor.setRangedBeacons(beaconsInSite);

                    if (manager.sightingCacheListener != null) {
                        manager.sightingCacheListener.onBeaconsRanged(site, beaconsInSite);
                    }
                    if (manager.notificationListener != null) {
                        manager.notificationListener.notifyForSite(site, beaconsInSite);
                    }
                    // Runs for every cached site seen, so an unsynced or stale site is refreshed
                    // while its beacons are in range.
                    manager.syncSite(siteID);
                }
            }
        }

        // Every monitor not in this batch, including monitors whose site is no longer cached, gets
        // an empty list instead of keeping its old beacons.
        for (BCSiteActivityMonitor monitor : manager.mSiteMonitors.values()) {
            if (siteBeaconMap.get(monitor.getSiteID()) == null) {
                monitor.setRangedBeacons(new ArrayList<BCBeacon>());
            }
        }

        if (siteBeaconMap.size() > 0) {
            if (manager.microLocationListener != null) {
                manager.microLocationListener.onDidRangeBeacons(sites, siteBeaconMap);
            }
        }

        // Runs after every batch, even an empty one, so sites can time out when nothing is ranged.
        manager.exitStaleSites();
    }

    /**
     * Monitors are left as they are; only the site cache and both timestamps are reset.
     */
    public void onSitesCleared() {
        manager.mSites.clear();

        manager.clearTimestamps();
    }
}
