/*
 * Callback for team requests with one method per result: loads hand back lists, creates hand back
 * the new object or objects, and updates and deletes carry nothing.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Results of the requests of BCTeamApi; a failure of any of them arrives at onDidFailWithError.
 */
public interface BCTeamCallback {
    void onDidUpdateTeam();
    void onDidLoadApps(List<BCApp> apps);
    void onDidCreateApp(BCApp app);
    /**
     * Delete callbacks carry no argument, so which item was removed must be tracked by the caller.
     */
    void onDidDeleteApp();
    void onDidLoadTeammates(List<BCPerson> teammates);
    void onDidLoadSites(List<BCSite> sites);
    void onDidCreateSite(BCSite site);
    void onDidDeleteSite();
    void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions);
    void onDidLoadCategories(List<BCCategory> categories);
    void onDidCreateCategory(BCCategory category);
    /**
     * Receives a list, unlike onDidCreateCategory above, which receives one category.
     */
    void onDidCreateCategories(List<BCCategory> categories);
    void onDidDeleteCategory();
    void onDidLoadBeacons(List<BCBeacon> beacons);
    void onDidLoadTeamInvites(List<BCTeamInvite> teamInvites);
    void onDidSendTeamInvite(BCTeamInvite teamInvite);
    void onDidLoadAlerts(List<BCAlert> alerts);
    void onDidLoadTeamInsights(BCTeamInsights teamInsights);
    void onDidFailWithError(BCError error);
}
