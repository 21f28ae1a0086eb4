package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Receives the outcome of a simple request and forwards it to the
 * listener of the owning operation.
 */
class SimpleRequestCallback {

    final SimpleRequestOperation operation;

    /**
     * Instantiates a new simple request callback.
     * 
     * @param operation
     *            the owning operation
     */
    SimpleRequestCallback(final SimpleRequestOperation operation) {
        this.operation = operation;
    }

    /**
     * The request returns no data. The listener gets extras, or a new bundle, with only the
     * operation type added to it.
     */
    public void onComplete() {
        Bundle b = operation.extras;
        if (b == null) {
            b = new Bundle();
        }
        b.putSerializable("ValteNorSDK_OPERATION_TYPE", operation.getOperationType());
        operation.listener.onSuccess(b);
    }

    public void onError(BCError error) {
        operation.listener.onFailure(error);
    }

}
