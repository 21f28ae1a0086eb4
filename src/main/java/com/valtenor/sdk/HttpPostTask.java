/*
 * Posts a JSON body to a path under the API client's base URL on a thread of its own and reports
 * the outcome to a PostObjectsCallback. Callers set the path and callback first; start(body) then
 * stores the body and spawns the thread that runs run(). run builds the URL, posts the body, and
 * turns the response into either onSuccess with the response JSON text (or "" when the response
 * has no entity) or onError with a BCError carrying the status code.
 */
package com.valtenor.sdk;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.ClientResource;

/**
 * The Class HttpPostTask.
 */
final class HttpPostTask implements Runnable {

    private String path;
    private PostObjectsCallback callback;
    private JSONObject body;

    /**
     * Fetched from the ServiceLocator singleton when the task is constructed; if it is null, run
     * does nothing.
     */
    private ClientResource client = ServiceLocator.InstanceHolder.INSTANCE.getApiClient().getResource();

    /**
     * Sets the path.
     * 
     * @param path
     *            the new path
     */
    public final void setPath(final String path) {
        this.path = path;
    }

    /**
     * Sets the callback.
     * 
     * @param cb
     *            the new callback
     */
    public final void setCallback(final PostObjectsCallback cb) {
        this.callback = cb;
    }

    /**
     * Stores the body and starts posting it on a new thread.
     * 
     * @param inBody
     *            the body to post
     */
    public final void start(final JSONObject inBody) {
        this.body = inBody;
        // start returns at once, so onSuccess and onError run on this new thread named
        // "BCPostOperation", not on the caller's thread.
        new Thread(this, "BCPostOperation").start();
    }

    /**
     * Interrupts the calling thread.
     */
    public static void interruptCurrent() {
        // Acts on Thread.currentThread(), so it interrupts whichever thread calls it.
        Thread.currentThread().interrupt();
    }

    @Override
    public final void run() {

        // With no body or no client, run ends without calling either callback method.
        if (body == null || client == null) {
            return; // don't bother with anything
        }

        // For path "events" this gives the base URL plus "/events"; a null path becomes the text
        // "null" by string concatenation.
        final String url = ServiceLocator.InstanceHolder.INSTANCE.getApiClient().getBaseUrl() + "/" + this.path;
        client.setReference(url);

        JsonRepresentation responseEntity;

        try {
            final JsonRepresentation entity = new JsonRepresentation(body);
            client.post(entity, MediaType.APPLICATION_JSON);

            // Restlet's isSuccess is true for any 2xx status.
            if (client.getStatus().isSuccess()) {
                try {
                    responseEntity = new JsonRepresentation(client.getResponseEntity());
                    try {
                        // With no entity content, success is reported as "", which
                        // PostObjectsCallback treats as a blank result and does not parse.
                        if (responseEntity.isAvailable()) {
                            // getJsonObject needs a top-level JSON object; a top-level array or
                            // malformed text throws JSONException, which is reported as an error
                            // carrying the 2xx code.
                            final String result = responseEntity.getJsonObject().toString();
                            callback.onSuccess(result);
                        } else {
                            callback.onSuccess("");
                        }
                    } catch (final JSONException jsonException) {
                        final BCError bcError = new BCError(client.getStatus().getCode(), jsonException.toString());
                        callback.onError(bcError);
                    }

                } catch (final IOException ioeException) {
                    final BCError bcError = new BCError(client.getStatus().getCode(), ioeException.toString());
                    callback.onError(bcError);
                }

            } else if (client.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                final BCError bcError = new BCError(client.getStatus().getCode(),
                        "Access unauthorized by the server, check your credentials");
                callback.onError(bcError);
            } else if (client.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND)) {
                final BCError bcError = new BCError(client.getStatus().getCode(), "Remote object not found");
                callback.onError(bcError);
            } else {
                final BCError bcError = new BCError(client.getStatus().getCode(),
                        "An unexpected status was returned: " + client.getStatus());
                callback.onError(bcError);
            }
        } catch (final Exception e) {
            final BCError bcError = new BCError(client.getStatus().getCode(), e.toString());
            callback.onError(bcError);
        }

    }

}
