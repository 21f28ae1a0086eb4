/*
 * Runs one HTTP DELETE through a Restlet ClientResource and reports the outcome to a
 * DeleteOperationCallback. setPath and setCallback must be called before run, because run builds
 * the URL as the API client's base URL plus "/" plus path, and calls the callback on the thread
 * that runs it.
 */
package com.valtenor.sdk;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

final class DeleteRequestTask implements Runnable {
    private String path;
    private DeleteOperationCallback callback;
    /**
     * Taken once, when the task is constructed, from RestClientHolder.getResource. That method
     * returns null until credentials have been applied there.
     */
    private ClientResource resource = ServiceLocator.InstanceHolder.INSTANCE.getApiClient().getResource();

    public final void setPath(String path) {

        this.path = path;
    }

    public final void setCallback(DeleteOperationCallback callback) {

        this.callback = callback;
    }

    public DeleteRequestTask() {}

    public final void start() {


        new Thread(this, "BCGetOperation").start();
    }

    public static void interruptThread() {
        Thread.currentThread().interrupt();
    }

    @Override
    public final void run() {
        // With no resource the method returns without calling either callback method, so the
        // listener hears nothing.
        if (this.resource != null) {
            this.resource.setReference(ServiceLocator.InstanceHolder.INSTANCE.getApiClient().getBaseUrl() + "/" + this.path);


            try {

                this.resource.delete(MediaType.APPLICATION_JSON);

                // Any success status reports completion. 401 and 404 each get a fixed message, and
                // every other status is reported with its own text included.
                if (this.resource.getStatus().isSuccess()) {

                    this.callback.notifyCompleted();

                } else if (this.resource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                    BCError error = new BCError(this.resource.getStatus().getCode(), "Access unauthorized by the server, check your credentials");
                    this.callback.notifyFailed(error);
                } else if (this.resource.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND)) {
                    BCError error = new BCError(this.resource.getStatus().getCode(), "Remote object not found");
                    this.callback.notifyFailed(error);
                } else {
                    BCError error = new BCError(this.resource.getStatus().getCode(), "An unexpected status was returned: " + this.resource.getStatus());
                    this.callback.notifyFailed(error);
                }
            } catch (Exception e) {
                // Any exception from the request is reported with the resource's current status
                // code and the exception's text, so listeners see failures in the same BCError
                // form as error statuses.
                BCError error = new BCError(this.resource.getStatus().getCode(), e.toString());
                this.callback.notifyFailed(error);
            }
        }
    }
}
