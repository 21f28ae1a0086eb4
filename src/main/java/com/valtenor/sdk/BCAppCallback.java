package com.valtenor.sdk;

import java.util.List;

/**
 * Results of the requests of BCAppApi; a failure of any of them arrives at onDidFailWithError.
 */
public interface BCAppCallback {
    void onDidUpdateApp();
    void onDidGetAppToken(String appToken);
    void onDidLoadBeacons(List<BCBeacon> beacons);
    void onDidLoadSites(List<BCSite> sites);
    void onDidLoadAppInsights(BCAppInsights appInsights);
    void onDidFailWithError(BCError error);
}
