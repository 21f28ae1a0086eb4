/*
 * Sends the operation's JSON body to the path named by its identifier through a BCPutTask, with
 * results reaching the listener through SimpleRequestCallback; perform marks the operation
 * cancelled.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import org.json.JSONObject;

final class SimpleRequestOperation extends BCOperation {

    OperationCallback listener;
    Bundle extras;
    JSONObject body;
    private BCPutTask worker;
    private SimpleRequestCallback callback = new SimpleRequestCallback(this);

    /**
     * Instantiates a new simple request operation.
     */
    public SimpleRequestOperation() {
    }

    public final void start(OperationCallback cb) {
        this.listener = cb;

        worker = new BCPutTask();
        worker.setResourcePath(getIdentifier());
        worker.setCallback(callback);

        // Without a body the worker is configured but never started, so no callback follows.
        if (body != null) {
            worker.setPayload(body);
            worker.start();
        }

    }

    @Override
    public final synchronized void perform() {
        // The state below is set to cancelled even when no worker exists.
        if (worker != null) {
            worker.interruptCurrentThread();
        }
        // cancel our ops
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

}
