/*
 * Carries the outcome of a beacon request: each success method reports one kind of completed
 * operation, and onDidFailWithError reports a failure.
 */
package com.valtenor.sdk;

public interface BCBeaconCallback {
    void onDidUpdateBeacon();
    void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights);
    void onDidGetBeaconVersionWithVersion();
    void onDidGetLatestBeaconVersion();
    void onDidConfirmBeaconVersionUpdateWithVersion();
    void onDidGetBeaconWithBeaconID();
    void onDidGetLatestVersionOfBeacon(BCBeacon beacon);
    void onDidFailWithError(BCError error);
}
