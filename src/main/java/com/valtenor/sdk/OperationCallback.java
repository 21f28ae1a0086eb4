/*
 * Receives an operation's Bundle through onSuccess or onResult, or a BCError on failure.
 */
package com.valtenor.sdk;

import android.os.Bundle;

interface OperationCallback {

    void onSuccess(Bundle result);
    void onResult(Bundle result);
    void onFailure(BCError error);
}
