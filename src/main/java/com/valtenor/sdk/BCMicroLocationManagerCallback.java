/*
 * Listener interface with five callbacks: site entry and exit, nearby-site changes, beacons ranged
 * for a site, and batches of micro-location snapshots.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Receives site and micro-location updates from BCMicroLocationManager.
 */
public interface BCMicroLocationManagerCallback {
    void onDidEnterSite(BCSite site);
    void onDidExitSite(BCSite site);
    void onDidUpdateNearbySites(List<BCSite> sites);
    void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> beacons);
    void onDidUpdateMicroLocation(List<BCMicroLocation> microLocations);
}
