package com.valtenor.sdk;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Paginator provides abstractions by handling the result of an HTTP operation that will return a pagination
 * Json object
 */

final class Paginator {

	// the operation that this paginator is handling
	BCOperation operation;
	// the results of operations are sometimes cached. This is to add the result to the appropriated caching group
	List<BCBeacon> beacons;
	List<BCSite> sites;
	List<BCCategory> categories;
	List<BCBeaconRegion> beaconRegions;
	List<BCTeam> teams;
	List<BCApp> apps;
	List<BCPerson> teammates;
	List<BCAlert> alerts;

	// basic url of resource
	private String baseUrl;
	private Map<String, String> params;
	// current pagination object
	Pagination pagination;
	// Returns the done callback to call when all requested items have been fetched
    OperationCallback resultCallback;
    // used for tracking operation states
    OperationHandler completionListener;

	// fetcher to create worker thread for fetching remote content
	private PageFetcher fetcher;
	// used to call back to handle the HTTP response
	private ResponseHandler handler = new ResponseHandler(this);
	// whether or not async GET is running
	boolean loading;
	// whether or not we should fetch the full collection or just a single page
	boolean fetchAll;

	/**
	 * This constructor leaves operation, params and callbacks null. buildUrl tolerates null
	 * params, but ResponseHandler dereferences operation and the callbacks.
	 */
	public Paginator(String url) {
		baseUrl = url;
		initialize();
	}

	public Paginator(BCOperation op, String url, Map<String, String> params, OperationCallback callback, OperationHandler completionListener) {
		operation = op;
		baseUrl = url;
		this.params = params;
		resultCallback = callback;
		this.completionListener = completionListener;
		initialize();
	}

	/**
	 * For initializing and setting up the paginator object. This is called
	 * from this object's constructor.
	 */
	private void initialize() {
		pagination = new Pagination();
		loading = false;
		fetchAll = false;
		// The lists are synchronized because ResponseHandler fills them on fetch worker threads
		// while other code may read them.
		beacons = Collections.synchronizedList(new ArrayList<BCBeacon>());
		sites = Collections.synchronizedList(new ArrayList<BCSite>());
		categories = Collections.synchronizedList(new ArrayList<BCCategory>());
		beaconRegions = Collections.synchronizedList(new ArrayList<BCBeaconRegion>());
		teams = Collections.synchronizedList(new ArrayList<BCTeam>());
		apps = Collections.synchronizedList(new ArrayList<BCApp>());
		teammates = Collections.synchronizedList(new ArrayList<BCPerson>());
		alerts = Collections.synchronizedList(new ArrayList<BCAlert>());
	}

	/**
     * stop()
     *
     * Interrupts the fetch's worker thread if a page fetch has been started.
     */
	public synchronized void stop() {
		if (null != fetcher) {
			fetcher.interruptThread();
		}
	}

	/**
     * fetchPage(int page)
     *
     * Starts fetching the page passed. 
     *
     * @param page The page to fetch
     */
	void fetchPage(int page) {
		// A blank URL or an outstanding request makes this a no-op. loading is cleared when
		// ResponseHandler.handleResponse runs.
		if (!BCAccountManagerHelper.isBlank(baseUrl) && !loading) {
			// A new fetcher is made for each page. It shares the current pagination object rather
			// than a copy, so perPage is read when its thread runs.
			fetcher = new PageFetcher();
			// assign the correct pagination object to use with the async operation
			fetcher.setPagination(pagination);
			// assign the correct URL string to use with the async operations
			fetcher.setUrl(buildUrl());
			// assign the correct response handler to use with the async operation
			fetcher.setHandler(handler);
			// query the correct page
			fetcher.fetchPage(page);

			// flip the loading toggle
			loading = true;
		}
	}

	/**
	 *
	 * Builds the full, correct URL to send the GET request to based on the current settings of this
	 * paginator
	 *
	 * @return The full url including pagination prams for this operation to use
	 */
	private String buildUrl() {
		// PageFetcher.run substitutes the placeholders. For example, baseUrl "beacons" with params
		// {siteID=abc} gives "beacons?page=:currentPage&perPage=:perPage&siteID=abc". Extra
		// parameters follow HashMap iteration order.
		String url = baseUrl + "?" + "page=:currentPage" + "&" + "perPage=:perPage";
		if (null != params) {
			for (String key: params.keySet()) {
				try {
					String encodedKey = URLEncoder.encode(key, "UTF-8");
					String value = URLEncoder.encode(params.get(key), "UTF-8");
					url = url + "&" + encodedKey + "=" + value;
				} catch (UnsupportedEncodingException e) {
					// The failing key/value pair is left out of the URL.
					Log.e("BCPaginator", e.toString());
				}
			}
		}
		return url;
	}
}
