package com.valtenor.sdk;

import java.util.List;

/**
 * Finishes a beacon's switch to another team once the categories missing on that team have been
 * created: they join the matched ones and the switch runs with them. A failure goes to the
 * switch's callback.
 */
final class CategoryCreateCallback extends BCBeaconApi.TeamCallbackAdapter {

    private final BCBeaconApi beacon;
    private final List<BCCategory> matched;
    private final BCTeam toTeam;
    private final BCSite toSite;
    private final BCTeam fromTeam;
    private final BCSite fromSite;
    private final BCBeaconCallback callback;

    CategoryCreateCallback(BCTeamCallback outer, BCBeaconApi beacon, List<BCCategory> matched, BCTeam toTeam,
            BCSite toSite, BCTeam fromTeam, BCSite fromSite, BCBeaconCallback callback) {
        beacon.super();
        this.beacon = beacon;
        this.matched = matched;
        this.toTeam = toTeam;
        this.toSite = toSite;
        this.fromTeam = fromTeam;
        this.fromSite = fromSite;
        this.callback = callback;
    }

    @Override
    public void onDidCreateCategories(List<BCCategory> categories) {
        matched.addAll(categories);
        beacon.switchToTeam(toTeam, toSite, matched.toArray(new BCCategory[matched.size()]), fromTeam, fromSite,
                beacon.getCategories(), callback);
    }

    @Override
    public void onDidFailWithError(BCError error) {
        callback.onDidFailWithError(error);
    }
}
