package com.valtenor.sdk;

/**
 * Visit insights of a team, as the cloud API reports them.
 */
public class BCTeamInsights extends BCInsights {
}
