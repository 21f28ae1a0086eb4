package com.valtenor.sdk;

/**
 * Visit insights of a site, as the cloud API reports them.
 */
public class BCSiteInsights extends BCInsights {
}
