package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BCAppApi encapsulates various methods used to call the ValteNor API.
 */
public class BCAppApi {

	private static final String TAG = "BCApp";

	protected String id;
	protected String teamID;

	public String getAppID() {
		return id;
	}

	public void setAppID(String value) {
		this.id = value;
	}

	public String getTeamID() {
		return teamID;
	}

	public void setTeamID(String value) {
		this.teamID = value;
	}

	//////////////////////////////////////////////////////////////////////
	//                             Callback                             //
	//////////////////////////////////////////////////////////////////////
	protected BCAppCallback mAppCallback;
	/**
	 * One callback object serves every request. Each public call first replaces mAppCallback, so a
	 * response from an earlier request is delivered to whichever callback was set most recently.
	 */
	private OperationCallback mOperationCallback;

	//////////////////////////////////////////////////////////////////////
	//                          Beacon Manager                          //
	//////////////////////////////////////////////////////////////////////
	// - Host API response when fetching beacons
	//////////////////////////////////////////////////////////////////////

	private Boolean mIsExecutingGetBeaconsOperation;

	private Boolean isExecutingGetBeaconsOperation() {
		synchronized (mIsExecutingGetBeaconsOperation) {
			return mIsExecutingGetBeaconsOperation;
		}
	}

	private void setIsExecutingGetBeaconsOperation(Boolean isExecutingGetBeaconsOperation) {
		synchronized (mIsExecutingGetBeaconsOperation) {
			mIsExecutingGetBeaconsOperation = isExecutingGetBeaconsOperation;
		}
	}

	//////////////////////////////////////////////////////////////////////
	//                           Site Manager                           //
	//////////////////////////////////////////////////////////////////////
	// - Host API response when fetching sites
	//////////////////////////////////////////////////////////////////////

	private Boolean mIsExecutingGetSitesOperation;

	private Boolean isExecutingGetSitesOperation() {
		synchronized (mIsExecutingGetSitesOperation) {
			return mIsExecutingGetSitesOperation;
		}
	}

	private void setIsExecutingGetSitesOperation(Boolean isExecutingGetSitesOperation) {
		synchronized (mIsExecutingGetSitesOperation) {
			mIsExecutingGetSitesOperation = isExecutingGetSitesOperation;
		}
	}

	//////////////////////////////////////////////////////////////////////
	//                             Insights                             //
	//////////////////////////////////////////////////////////////////////
	// - Host API response when fetching insights
	//////////////////////////////////////////////////////////////////////

	private BCInsights.BCInsightsPeriod mPeriod;
	private Date mEndDate;
	private Long mDuration;

	//////////////////////////////////////////////////////////////////////
	//                           Initializers                           //
	//////////////////////////////////////////////////////////////////////

	/**
	 * Constructs an BCAppApi object and sets up the callback that handles
	 * the results of its API operations.
	 */
	public BCAppApi() {
		// - Callback
		mOperationCallback = new OperationCallback() {
			@Override
			public final void onSuccess(Bundle bundle) {
				// The operation type stored in the result bundle selects the branch. A type not
				// listed here is ignored without calling back.
				BCOperation.BCOperationType operationType = (BCOperation.BCOperationType) bundle.getSerializable("ValteNorSDK_OPERATION_TYPE");

				if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP) {
					if (mAppCallback != null) {
						mAppCallback.onDidUpdateApp();
					}
				} else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN) {
					String appToken = bundle.getString("ValteNorSDK_APP_TOKEN");

					if (mAppCallback != null) {
						mAppCallback.onDidGetAppToken(appToken);
					}
				} else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
					ArrayList<BCBeacon> beacons = bundle.getParcelableArrayList("ValteNorSDK_BEACONS");

					ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().cacheBeacons(beacons, null, true);

					if (mAppCallback != null) {
						mAppCallback.onDidLoadBeacons(beacons);
					}

					setIsExecutingGetBeaconsOperation(false);
				} else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES) {
					ArrayList<BCSite> sites = bundle.getParcelableArrayList("ValteNorSDK_SITES");

					// A failure to store the sites is only logged. The callback still receives the
					// downloaded sites, and the running flag is still cleared.
					try {
						ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().cacheSites(sites, true);
					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}

					if (mAppCallback != null) {
						mAppCallback.onDidLoadSites(sites);
					}

					setIsExecutingGetSitesOperation(false);
				} else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS) {
					// These overrides come from the most recent getAppInsightsForEndDate call.
					// They are not taken from the request that produced this response.
					final BCAppInsights insights = bundle.getParcelable("ValteNorSDK_APP_INSIGHTS");

					if (mEndDate != null)
						insights.setEndDate(mEndDate);

					if (mPeriod != null)
						insights.setPeriod(mPeriod);

					if (mDuration != null)
						insights.setDuration(mDuration);

					if (mAppCallback != null) {
						mAppCallback.onDidLoadAppInsights(insights);
					}
				}
			}

			@Override
			public final void onFailure(BCError error) {
				// A failed fetch must not keep later fetches from starting.
				setIsExecutingGetBeaconsOperation(false);
				setIsExecutingGetSitesOperation(false);
				if (mAppCallback != null) {
					mAppCallback.onDidFailWithError(error);
				}
			}

			// Intermediate results are ignored. Only onSuccess and onFailure reach mAppCallback.
			@Override
			public final void onResult(Bundle bundle) {

			}
		};

		// Both flags must be set before any fetch starts. Their getters and setters synchronize on
		// the field itself, and synchronizing on a null field throws NullPointerException.
		mIsExecutingGetBeaconsOperation = false;
		mIsExecutingGetSitesOperation = false;
	}

	//////////////////////////////////////////////////////////////////////
	//                           Beacon Manager                           //
	//////////////////////////////////////////////////////////////////////
	// - Get cached beacons
	// - Get beacons from API
	//////////////////////////////////////////////////////////////////////

	/**
	 * Get the date when beacon data was last fetched from the cloud service and stored in the
	 * SDK cache.
	 *
	 * @return date of the cached beacons
	 */
	public Date getCachedBeaconsAt() {
		return ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().getCacheUpdatedAt();
	}

	/**
	 * Get cached ValteNor beacons associated with the app
	 * stored in the SDK cache.
	 *
	 * @return cached beacons
	 */
	public List<BCBeacon> getCachedBeacons() {
		return ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().getAllBeacons();
	}

	/**
	 * Determine if cached ValteNor beacon information for the app has expired.
	 *
	 * @return true if the cache has expired, otherwise false.
	 */
	public boolean hasBeaconsCacheExpired() {
		return ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().isCacheStale();
	}

	//////////////////////////////////////////////////////////////////////
	//                            Site Manager                          //
	//////////////////////////////////////////////////////////////////////
	// - Get cached sites
	// - Get sites from API
	//////////////////////////////////////////////////////////////////////

	/**
	 * Get the date when site data was last fetched from the cloud service and stored in the
	 * SDK cache.
	 *
	 * @return date of cached sites
	 */
	public Date getCachedSitesAt() {
		return ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().getLastSyncAt();
	}

	/**
	 * Get cached ValteNor site data
	 * stored in the SDK cache.
	 *
	 * @return cached sites
	 */
	public List<BCSite> getCachedSites() {
		// Cached sites pass through BCAccountManagerHelper.filterBySynced with true before they are
		// returned. The raw list from the site manager is never returned directly.
		return BCAccountManagerHelper.filterBySynced(
				ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().getAllSites(),
				true);
	}

	/**
	 * Determine if the cached ValteNor site data has expired.
	 *
	 * @return true if the cache has expired, otherwise false.
	 */
	public boolean hasSitesCacheExpired() {
		return ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().isSyncDue();
	}

	//////////////////////////////////////////////////////////////////////
	//                              Updating                            //
	//////////////////////////////////////////////////////////////////////

	/**
	 * Send the given app's data to the cloud service to update the current app.
	 *
	 * @param app the app whose information should be used to update the current app
	 * @param callback  the app callback object to be notified when the request completes
	 */
	public void updateApp(BCAppApi app, BCAppCallback callback) {
		mAppCallback = callback;

		try {
			// The body is the given app serialized with Gson. The URL uses this object's id, not
			// the id of app.
			JSONObject params = new JSONObject(GsonProvider.getGson().toJson(app, BCAppApi.class));
			SimpleRequestOperation operation = new SimpleRequestOperation();
			operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_APP);
			operation.setIdentifier("apps/" + this.id);
			operation.body = params;
			operation.start(mOperationCallback);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	//////////////////////////////////////////////////////////////////////
	//                            Feature Fetching                      //
	//////////////////////////////////////////////////////////////////////

	/**
	 * Fetch ValteNor beacon data from the cloud service associated with the app.
	 *
	 * @param preferCached To minimize network usage <strong>preferCached</strong> = {@code true}
	 *              will first check the SDK cache and return that
	 *              if it's non-expired. If the cache is expired new beacon
	 *              data will be downloaded from the cloud service.
	 * @param callback the app callback to call when the operation completes
	 */
	public void getBeacons(boolean preferCached, BCAppCallback callback) {
		mAppCallback = callback;

		// The cache is used only when preferCached is true and the cache has not expired.
		// Otherwise the data is fetched over the network.
		if (!preferCached || hasBeaconsCacheExpired()) {
			// Only one beacon fetch runs at a time. A repeat call while one is in flight starts
			// nothing new, but it has already replaced mAppCallback, so the running fetch reports
			// to the newer callback.
			if (!isExecutingGetBeaconsOperation()) {
				PaginatedOperation operation = new PaginatedOperation();
				operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
				operation.setIdentifier("beacons");

				// With a last-modified date, only beacons changed after it are requested. Without
				// one, no params are sent and the full list is fetched.
				final Date lastModified = ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().getLatestModifiedAt();
				if (lastModified != null) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("modifiedAfter", BCAccountManagerHelper.formatUtcDate(lastModified));
					operation.params = map;
				}
				operation.start(mOperationCallback, null);
				setIsExecutingGetBeaconsOperation(true);
			}
		} else {
			// On the cached path the callback runs at once on the caller's thread. No flag or
			// operation is involved.
			if (mAppCallback != null) {
				mAppCallback.onDidLoadBeacons(getCachedBeacons());
			}
		}
	}

	/**
	 * Fetch ValteNor site data from the cloud service associated with the app.
	 *
	 * @param preferCached To minimize network usage <strong>preferCached</strong> = {@code true}
	 *              will first check the SDK cache and return that
	 *              if it's non-expired. If the cache is expired new site
	 *              data will be downloaded from the cloud service.
	 * @param callback the app callback to call when the operation completes
	 */
	public void getSites(boolean preferCached, BCAppCallback callback) {
		mAppCallback = callback;

		if (!preferCached || hasSitesCacheExpired()) {
			if (!isExecutingGetSitesOperation()) {
				PaginatedOperation operation = new PaginatedOperation();
				operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES);
				operation.setIdentifier("sites");

				// Same incremental rule as for beacons. No last-modified date means a full site
				// fetch.
				final Date lastModified = ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().getModifiedSince();
				if (lastModified != null) {
					Map<String, String> map = new HashMap<>();
					map.put("modifiedAfter", BCAccountManagerHelper.formatUtcDate(lastModified));
					operation.params = map;
				}
				operation.start(mOperationCallback, null);
				setIsExecutingGetSitesOperation(true);
			}
		} else {
			if (mAppCallback != null) {
				mAppCallback.onDidLoadSites(getCachedSites());
			}
		}
	}

	/**
	 * Request a token for the current app.
	 *
	 * @param app not used by the request
	 * @param appToken not used by the request
	 * @param callback the app callback to call when the operation completes
	 */
	public void getAppToken(BCApp app, String appToken, BCAppCallback callback) {
		mAppCallback = callback;

		AppRequestOperation operation = new AppRequestOperation();
		operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN);
		// The request is built only from this object's id. The app and appToken arguments are not
		// read.
		operation.setIdentifier("apps/" + this.id + "/requestapptoken");
		operation.execute(mOperationCallback);
	}

	/**
	 * Get insights information for the current app.
	 * @param endDate 		  Insights end date
	 * @param insightPeriod   Insights period
	 * @param duration		  Duration sent with the request
	 * @param callback the app callback to call when the operation completes
	 */
	public void getAppInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod insightPeriod, long duration, BCAppCallback callback) {
		mAppCallback = callback;
		mEndDate = endDate;
		mPeriod = insightPeriod;
		// The long is autoboxed here, so mDuration is never null after the first insights request,
		// and the success handler always applies it.
		mDuration = duration;

		AppRequestOperation operation = new AppRequestOperation();
		operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS);
		operation.setIdentifier("teams/" + teamID + "/apps/" + id + "/insights");

		String date = BCAccountManagerHelper.formatUtcDate(endDate);
		// The period is sent as its integer form from BCInsights.getPeriodAsInt.
		String insightsPeriod = String.valueOf(BCInsights.getPeriodAsInt(insightPeriod));
		String durationInDays = String.valueOf(duration);
		String tzOffsetInMin = BCAccountManagerHelper.getTimeZoneOffset();

		operation.params = new HashMap<>();
		operation.params.put("endDate", date);
		operation.params.put("period", insightsPeriod);
		operation.params.put("duration", durationInDays);
		operation.params.put("offset", tzOffsetInMin);

		operation.execute(mOperationCallback);
	}

}
