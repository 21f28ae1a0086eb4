package com.valtenor.sdk;

/**
 * Visit insights of a category, as the cloud API reports them.
 */
public class BCCategoryInsights extends BCInsights {
}
