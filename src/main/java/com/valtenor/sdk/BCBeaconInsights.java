package com.valtenor.sdk;

/**
 * Visit insights of a beacon, as the cloud API reports them.
 */
public class BCBeaconInsights extends BCInsights {
}
