package com.valtenor.sdk;

import java.util.List;

/**
 * Results of the requests of BCSiteApi; a failure of any of them arrives at onDidFailWithError.
 */
public interface BCSiteCallback {
    void onDidUpdateSite();
    void onDidLoadCategories(List<BCCategory> categories);
    void onDidLoadBeacons(List<BCBeacon> beacons);
    void onDidSwitchToTeam(BCSite site);
    void onDidLoadSiteInsights(BCSiteInsights siteInsights);
    void onDidFailWithError(BCError error);
}
