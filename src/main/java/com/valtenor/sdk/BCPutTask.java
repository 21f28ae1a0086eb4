/*
 * Sends a JSON object to the API with an HTTP PUT on a background thread and reports the outcome
 * through a SimpleRequestCallback. Callers set the resource path, callback and payload, then call
 * start, which runs run on a new thread named BCPutOperation. If the payload or the client is
 * null, run does nothing and no callback fires.
 */
package com.valtenor.sdk;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.ClientResource;

final class BCPutTask implements Runnable {

	private String							resourcePath;
	private ClientResource					client	= null;
	private SimpleRequestCallback		callback;
	private JSONObject jsonObject;

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public void setCallback(SimpleRequestCallback callback) {
		this.callback = callback;
	}

	public void setPayload(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public BCPutTask() {
		client = ServiceLocator.InstanceHolder.INSTANCE.getApiClient().getResource();
	}

	public final void start() {
		new Thread(this, "BCPutOperation").start();
	}

	public static void interruptCurrentThread() {
		Thread.currentThread().interrupt();
	}

	@Override
	public final void run() {
		if (!(jsonObject == null) && !(client == null)) {
			client.setReference(ServiceLocator.InstanceHolder.INSTANCE.getApiClient().getBaseUrl() + "/" + resourcePath);
			try {
				client.put(new JsonRepresentation(jsonObject),  MediaType.APPLICATION_JSON);

				// Success calls onComplete whether or not the response has a body. A body that
				// cannot be parsed as a JSON object reports onError instead.
				if (client.getStatus().isSuccess()) {
					try {
						final JsonRepresentation representation = new JsonRepresentation(client.getResponseEntity());

						try {
							if (representation.isAvailable()) {
								representation.getJsonObject().toString();
								callback.onComplete();
							}
							else {
								callback.onComplete();
							}
						}
						catch (JSONException e) {
							final BCError error = new BCError(client.getStatus().getCode(), e.toString());
							callback.onError(error);
						}
					}
					catch (IOException e) {
						final BCError error = new BCError(client.getStatus().getCode(), e.toString());
						callback.onError(error);
					}
				}
				else if (client.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
					// A 401 here and a 404 below get fixed messages. Any other non-success status
					// puts the status itself in the message.
					final BCError error = new BCError(client.getStatus().getCode(), "Access unauthorized by the server, check your credentials");
					callback.onError(error);
				}
				else if (client.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND)) {
					final BCError error = new BCError(client.getStatus().getCode(), "Remote object not found");
					callback.onError(error);
				}
				else {
					final BCError error = new BCError(client.getStatus().getCode(), "An unexpected status was returned: " + client.getStatus());
					callback.onError(error);
				}
			}
			catch (Exception e) {
				// Any exception from the request, such as a connection failure, reports onError
				// with the client's current status code and the exception text.
				final BCError error = new BCError(client.getStatus().getCode(), e.toString());
				callback.onError(error);
			}
		}
	}
}
