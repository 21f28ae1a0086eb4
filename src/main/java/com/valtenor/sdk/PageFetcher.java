package com.valtenor.sdk;

import java.io.IOException;

import org.json.JSONException;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.resource.ClientResource;

/**
 * This is a worker thread for fetching remote Json objects and handling HTTP responses.
 * This will run network operations to a web service on its own thread, retrieve a Json object,
 * and then call a callback for the Json to be handled.
 */
final class PageFetcher implements Runnable {
	// basic url (absolute/relative) of end point resource
	private String url;
	// pagination to use in calculating the current offsets
	private Pagination pagination = new Pagination();
	// client resource used to perform the HTTP requests
	private ClientResource client = ServiceLocator.InstanceHolder.INSTANCE.getApiClient().getResource();
	// response handler invoked from the worker thread
	private ResponseHandler handler;
	// the page number to make async requests to
	private int page;
	// the worker thread of the current fetch
	private Thread thread;

    /**
     * This is the paginator's shared object. perPage is read only when run executes.
     */
    public void setPagination(Pagination pag) {
        pagination = pag;
    }

    public void setUrl(String value) {
        url = value;
    }

	public void setHandler(ResponseHandler value) {
	    handler = value;
    }

	public PageFetcher() {}

	/**
	 * fetchPage(int page)
	 *
	 * Starts paginated operation.
	 *
	 * @param page Fetches paginated results for this page
	 */
    public void fetchPage(int page) {
        this.page = page;
        // Each fetch gets its own thread, and the response handler runs on it.
        thread = new Thread(this, "BCPaginatorOperation");
        thread.start();
    }

	/**
	 * interruptThread()
	 *
	 * Interrupts the worker thread of the current fetch.
	 */
	public void interruptThread() {
		thread.interrupt();
	}

	/**
	 * run()
	 *
	 * Fetch pages on demand. The content of the pages is handled by the ResponseHandler.
	 */
	@Override
	public void run() {
		// Without a client, no request is made and the handler is never called.
		if (null != client) {
			// The API base URL plus "/" is prefixed to the relative URL built by Paginator.
			String reference = ServiceLocator.InstanceHolder.INSTANCE.getApiClient().getBaseUrl() + "/";
			int p = this.page;
			String url = this.url;
			
			if (!BCAccountManagerHelper.isBlank(url)) {
				// With page 2 and perPage 100, "beacons?page=:currentPage&perPage=:perPage"
				// becomes "beacons?page=2&perPage=100".
				url = url.replace("page=:currentPage", "page=" + p);
				url = url.replace("perPage=:perPage", "perPage=" + pagination.getPerPage());
			}

			// Page 0 means no page parameter. The three patterns cover "&page=0", a leading
			// "page=0&" and a lone "page=0". For example, "x?page=0&perPage=100" becomes
			// "x?perPage=100".
			if (p == 0) {
				url = url.replace("&page=" + p, "");
				url = url.replace("page=" + p + "&", "");
				url = url.replace("page=" + p, "");
			}

			// perPage 0 is dropped the same way, so "x?page=2&perPage=0" becomes "x?page=2".
			if (pagination.getPerPage() == 0) {
				url = url.replace("&perPage=" + pagination.getPerPage(), "");
				url = url.replace("perPage=" + pagination.getPerPage() + "&", "");
				url = url.replace("perPage=" + pagination.getPerPage(), "");
			}
            client.setReference(reference + url);

			try {
				client.get(MediaType.APPLICATION_JSON);
				// Success statuses go to handleResponse. 401 and 404 get fixed messages, and any
				// other status carries its own description.
				if (client.getStatus().isSuccess()) {
					try {
						JsonRepresentation json = new JsonRepresentation(client.getResponseEntity());
						try {
							if (json.isAvailable()) {
								handler.handleResponse(json.getJsonObject().toString());
							} else {
				    			BCError error = new BCError(client.getStatus().getCode(), "JsonObject is not available");
				    			handler.handleError(error);
	                        }
						} catch (JSONException e) {
			    			BCError error = new BCError(client.getStatus().getCode(), e.toString());
			    			handler.handleError(error);
						}
					} catch (IOException e) {
		    			BCError error = new BCError(client.getStatus().getCode(), e.toString());
		    			handler.handleError(error);
					}
				} else if (client.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
				    BCError error = new BCError(client.getStatus().getCode(), "Access unauthorized by the server, check your credentials");
	    			handler.handleError(error);
				} else if (client.getStatus().equals(Status.CLIENT_ERROR_NOT_FOUND)) {
				    BCError error = new BCError(client.getStatus().getCode(), "Remote object not found");
	    			handler.handleError(error);
				} else {
					// Unexpected status
					BCError error = new BCError(client.getStatus().getCode(), "An unexpected status was returned: " + client.getStatus());
        			handler.handleError(error);
				}
			} catch(Exception e) {
				// Any exception, including one thrown inside handleResponse, becomes a BCError
				// with the client's current status code.
				BCError error = new BCError(client.getStatus().getCode(), e.toString());
    			handler.handleError(error);
			}
		}
	}
}
