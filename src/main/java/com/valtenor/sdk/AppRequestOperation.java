package com.valtenor.sdk;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Executes app requests
 *
 */

final class AppRequestOperation extends BCOperation {

    // ********************* MEMBER FIELDS ********************* //

    private ResultHandler resultHandler;
    /**
     * Set by execute(); perform() only interrupts once a request has been created.
     */
    private HttpGetTask request;
    OperationCallback listener;
    String lookupKey;
    Map<String, String> params;

    // ********************* INTERNAL/EXTERNAL INTERFACE ********************* //

    /**
     * Creates a new AppRequestOperation object. Upon execute() being called, params is used as a list of key=value
     * strings that are dynamically added to the URI.
     *
     */
    public AppRequestOperation() {
        // One handler per operation. It reads this operation's type and callback when the response
        // arrives.
        this.resultHandler = new ResultHandler(this);
    }

    /**
     * Execute this operation.
     *
     * @param listener The OperationCallback to which callbacks should be executed.
     */
    public final void execute(OperationCallback listener) {

        // Must be assigned before start(): the handler calls listener.onSuccess or onFailure from
        // the worker thread.
        this.listener = listener;
        this.request = new HttpGetTask();

        // Construct the URL based on the object parameters
        this.request.setPath(this.buildUrl());
        // The callback is set before start() because run() uses it without a null check.
        this.request.setCallback(this.resultHandler);
        this.request.start();
    }

    @Override
    public final synchronized void perform() {
        if (this.request != null) {
            HttpGetTask.interruptThread();
        }
        this.setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }


    // ********************* INTERNAL HELPERS ********************* //

    /**
     * Appends a collection of query params to a base URI.
     *
     * @return uri containing params
     */
    private String buildUrl() {

        // The operation identifier is the base path; query params are appended to it.
        String uri = this.getIdentifier();

        String queryParams = "";

        if (this.params != null) {
            for (String param : this.params.keySet()) {

                // The first pair gets "?" and later ones "&". For example, params {a=1, b=2} give
                // "?a=1&b=2", in the map's iteration order.
                String paramBeginning = BCAccountManagerHelper.isBlank(queryParams) ? "?" : "&";

                try {
                    queryParams += paramBeginning;
                    // Keys and values are percent-encoded as UTF-8.
                    String key = URLEncoder.encode(param, "UTF-8");
                    // A null value in params throws NullPointerException here, which this catch
                    // does not handle.
                    String value = URLEncoder.encode(this.params.get(param), "UTF-8");
                    queryParams += key + "=" + value;
                } catch (UnsupportedEncodingException ex) {
                    Log.e("BCGetObjectsRequestOperation", ex.toString());
                }
            }
        }

        uri += queryParams;

        return uri;
    }
}
