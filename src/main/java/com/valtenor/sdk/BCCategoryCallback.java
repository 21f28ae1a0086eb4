package com.valtenor.sdk;

/**
 * Results of the requests of BCCategoryApi; a failure of any of them arrives at onDidFailWithError.
 */
public interface BCCategoryCallback {
    void onDidUpdateCategory();
    void onDidLoadCategoryInsights(BCCategoryInsights categoryInsights);
    void onDidFailWithError(BCError error);
}
