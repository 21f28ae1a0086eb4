/*
 * Links region and ranging callbacks to the beacon manager that builds it. The manager hands this
 * listener to its region tracker and region manager. Region registrations become manager region
 * entries, but only while monitoring is enabled. Lists of ranged beacons go first to the site
 * listener and then to the event dispatcher.
 */
package com.valtenor.sdk;

import java.util.List;

class BeaconManagerListener {
    final BCBeaconManager manager;

    BeaconManagerListener(final BCBeaconManager beaconManager) {
        manager = beaconManager;
    }

    public void registerRegion(BCBeaconRegion region) {
        if (!manager.isMonitoring()) return;
        BCBeaconRegion regionCopy;
        // The copy keeps a minor only when a major is also present, so a region with only a minor
        // becomes a UUID-only region.
        if (region.getMajor() != null && region.getMinor() != null) {
            regionCopy = new BCBeaconRegion(region.getProximityUUIDString(), region.getMajor(), region.getMinor(), region.getIdentifier());
        } else if (region.getMajor() != null) {
            regionCopy = new BCBeaconRegion(region.getProximityUUIDString(), region.getMajor(), region.getIdentifier());
        } else {
            regionCopy = new BCBeaconRegion(region.getProximityUUIDString(), region.getIdentifier());
        }
        // Entry, exit and display notifications are switched on for every copy, whatever the
        // source region had set.
        regionCopy.setNotifyOnEntry(true);
        regionCopy.setNotifyOnExit(true);
        regionCopy.setNotifyEntryStateOnDisplay(true);

        // Replaces any state stored under an equal region with a fresh, empty state.
        manager.addRegionEntry(regionCopy);
    }


    public void registerRegions(List<BCBeaconRegion> regions) {
        if (!manager.isMonitoring()) return;

        for (BCBeaconRegion region : regions) {
            BCBeaconRegion regionCopy;
            if (region.getMajor() != null && region.getMinor() != null) {
                regionCopy = new BCBeaconRegion(region.getProximityUUIDString(), region.getMajor(), region.getMinor(), region.getIdentifier());
            } else if (region.getMajor() != null) {
                regionCopy = new BCBeaconRegion(region.getProximityUUIDString(), region.getMajor(), region.getIdentifier());
            } else {
                regionCopy = new BCBeaconRegion(region.getProximityUUIDString(), region.getIdentifier());
            }
            regionCopy.setNotifyOnEntry(true);
            regionCopy.setNotifyOnExit(true);
            regionCopy.setNotifyEntryStateOnDisplay(true);

            manager.addRegionEntry(regionCopy);
        }
    }


    /**
     * Either listener may be unset. A null one is skipped, and the other still receives the list.
     */
    public void notifyBeaconsUpdated(List<BCBeacon> beacons) {
        if (manager.siteListener != null) {
            manager.siteListener.onBeaconsRanged(beacons);
        }
        if (manager.eventListener != null) {
            manager.eventListener.processBeacons(beacons);
        }
    }
}
