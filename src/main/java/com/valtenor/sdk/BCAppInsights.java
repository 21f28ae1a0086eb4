package com.valtenor.sdk;

/**
 * Visit insights of an app, as the cloud API reports them.
 */
public class BCAppInsights extends BCInsights {
}
