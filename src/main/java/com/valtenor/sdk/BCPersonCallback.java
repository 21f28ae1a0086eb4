package com.valtenor.sdk;

import java.util.List;

/**
 * Results of the requests of BCPersonApi; a failure of any of them arrives at onDidFailWithError.
 */
public interface BCPersonCallback {
    void onDidLoadTeams(List<BCTeam> teams);
    void onDidCreateTeam(BCTeam team);
    void onDidDeleteTeam();
    void onDidFailWithError(BCError error);
}
