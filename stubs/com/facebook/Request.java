// Stand-in for the Facebook Android SDK 3.x (com.facebook.Request): a Graph request answered by StandInGraph, not by
// the network.
package com.facebook;

import android.os.Bundle;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	/** Answers on the calling thread, calling the callback there before returning. */
	public Response executeAndWait() {
		Response response = answer();
		deliver(response);
		return response;
	}

	/** Answers in the background; the callback runs on the main thread. */
	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	Response answer() {
		return StandInGraph.answer(session, graphPath, parameters, httpMethod);
	}

	void deliver(Response response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	@Override
	public String toString() {
		return "{Request " + httpMethod + " " + graphPath + "}";
	}
}
