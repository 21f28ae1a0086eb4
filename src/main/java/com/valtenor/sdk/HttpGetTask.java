/*
 * Runs one GET on a new thread against the API client's base URL plus a relative path, and reports
 * the outcome to a ResultHandler. setPath and setCallback must be called before start, because run
 * reads both on the worker thread. A success status with an available JSON body goes to onSuccess
 * as a string; other statuses, unreadable or unparsable bodies and thrown exceptions go to onError
 * with the client's status code. If no client resource was obtained, run returns without any
 * callback.
 */
package com.valtenor.sdk;

import java.io.IOException;

import org.json.JSONException;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.ClientResource;

/**
 * An HTTP GET client.
 *
 */
final class HttpGetTask implements Runnable {

    // ********************* MEMBER FIELDS ********************* //

    private ClientResource client;
    private ResultHandler callback;
    private String path;

    // ********************* INTERNAL/EXTERNAL INTERFACE ********************* //

    /**
     * Creates a new HTTP GET client.
     */
    public HttpGetTask() {
        // The resource is fetched when the task is built; its reference is set later in run.
        this.client = ServiceLocator.InstanceHolder.INSTANCE.getApiClient().getResource();
    }

    /**
     * Sets the path for the REST service.
     *
     */
    public final void setPath(String path) {
        this.path = path;
    }

    /**
     * Sets the callback for the REST service.
     *
     */
    public final void setCallback(ResultHandler callback) {
        this.callback = callback;
    }

    /**
     * Starts a thread.
     */
    public final void start() {
        // Each call starts a separate thread running run, so callbacks arrive off the calling
        // thread.
        new Thread(this, "BCGetOperation").start();
    }

    /**
     * Interrupts the current thread.
     */
    public static void interruptThread() {
        Thread.currentThread().interrupt();
    }

    @Override
    public final void run() {

        if (null == this.client) {
            return;
        }

        // Base URL and path are joined with a slash: base B and path apps/1 give B/apps/1, so a
        // path that already starts with a slash produces a double slash.
        this.client.setReference(ServiceLocator.InstanceHolder.INSTANCE.getApiClient().getBaseUrl()
                + "/" + this.path);

        try {

            // Start the GET
            this.client.get(MediaType.APPLICATION_JSON);

            // Handle the result
            if (this.client.getStatus().isSuccess()) {
                try {
                    JsonRepresentation result = new JsonRepresentation(
                            this.client.getResponseEntity());

                    try {

                        // An unavailable body is reported as an error carrying the success status
                        // code instead of reaching onSuccess.
                        if (result.isAvailable()) {
                            String jsonString = result.getJsonObject().toString();
                            this.callback.onSuccess(jsonString);
                        } else {
                            BCError error = new BCError(this.client.getStatus().getCode(),
                                    "JsonObject is not available");
                            this.callback.onError(error);
                        }

                    } catch (JSONException e) {
                        BCError error = new BCError(this.client.getStatus().getCode(), e.toString());
                        this.callback.onError(error);
                    }

                } catch (IOException e) {
                    BCError error = new BCError(this.client.getStatus().getCode(), e.toString());
                    this.callback.onError(error);
                }
            } else if (this.client.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                // Unauthorized access
                BCError error = new BCError(this.client.getStatus().getCode(),
                        "Access unauthorized by the server, check your credentials");
                this.callback.onError(error);
            } else if (this.client.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND)) {
                // Resource not found
                BCError error = new BCError(this.client.getStatus().getCode(),
                        "Remote object not found");
                this.callback.onError(error);
            } else {
                // Unexpected status
                BCError error = new BCError(this.client.getStatus().getCode(),
                        "An unexpected status was returned: " + this.client.getStatus());
                this.callback.onError(error);
            }
        } catch (Exception e) {
            // Also catches runtime exceptions thrown by the callbacks themselves; the code
            // reported is whatever status the client holds at that moment.
            BCError error = new BCError(this.client.getStatus().getCode(), e.toString());
            this.callback.onError(error);
        }

    }
}
