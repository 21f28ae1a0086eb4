/*
 * Fetches and caches a site's categories and beacons, updates the site, moves it to another team,
 * and loads its insights. Every request reports to the single mOperationCallback, whose onSuccess
 * branches on the operation type stored in the result bundle. Each public entry point stores its
 * caller's BCSiteCallback in mSiteCallback. A later call therefore replaces the listener for any
 * request still pending. Two flags stop a second category or beacon fetch from starting while one
 * is outstanding, and any failure clears both. Team-switch and insights requests leave their
 * inputs in fields that the success handler reads back.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BCSiteApi {

    private static final String TAG = "BCSiteApi";

    protected String id; // Identifies this site
    public String getSiteID() { return id; }
    public void setSiteID(String value) { this.id = value; }

    protected String teamID; // Identifies the team this site belongs to
    public String getTeamID() { return teamID; }
    public void setTeamID(String value) { this.teamID = value; }

    // The timestamp of the most recent caching of this site’s Beacons
    protected Date cachedBeaconsAt;
    public Date getCachedBeaconsAt() { return cachedBeaconsAt; }
    public void setCachedBeaconsAt(Date value) { this.cachedBeaconsAt = value; }

    /**
     * Set from the size of the last fetched beacon list, and otherwise only through the setter,
     * copy or a Parcel.
     */
    protected int mNumberOfBeaconsCached;
    public void setNumberOfBeaconsCached(int numberOfBeaconsCached) {
        mNumberOfBeaconsCached = numberOfBeaconsCached;
    }

    // The timestamp of the most recent caching of this site’s categories
    protected Date cachedCategoriesAt;
    public Date getCachedCategoriesAt() { return cachedCategoriesAt; }
    public void setCachedCategoriesAt(Date value) { this.cachedCategoriesAt = value; }

    // An array containing the result of this site’s get categories operation
    protected BCCategory[] cachedCategories;
    /**
     * The list is a fixed-size view backed by the array, so set() on it writes through to
     * cachedCategories.
     */
    public List<BCCategory> getCachedCategories() { return Arrays.asList(this.cachedCategories); }
    public void setCachedCategories(BCCategory[] value) { this.cachedCategories = value; }

    // An array of the Site’s custom values
    protected BCCustomValue[] customValues;
    public BCCustomValue[] getCustomValues() { return customValues; }
    public void setCustomValues(BCCustomValue[] value) { this.customValues = value; }

    /**
     * Shared by every operation; whichever public method ran last decides who hears the next
     * result.
     */
    protected BCSiteCallback mSiteCallback;
    /**
     * mFromTeam and mToTeam are set by switchToTeam and read when the switch succeeds; the three
     * fields after them hold insight request inputs until the insights arrive.
     */
    private BCTeam mFromTeam;
    private BCTeam mToTeam;
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;

    /**
     * Keeps getCategories from starting a second fetch while one is running. The flag is cleared
     * when categories arrive or a request fails.
     */
    private Boolean mIsExecutingGetCategoriesOperation = false;
    private Boolean isExecutingGetCategoriesOperation() {
        synchronized (mIsExecutingGetCategoriesOperation) {
            return mIsExecutingGetCategoriesOperation;
        }
    }
    private void setIsExecutingGetCategoriesOperation(Boolean value) {
        synchronized (mIsExecutingGetCategoriesOperation) {
            mIsExecutingGetCategoriesOperation = value;
        }
    }

    /**
     * Works like the categories flag, guarding getBeacons; it is cleared when beacons arrive or
     * any request fails.
     */
    private Boolean mIsExecutingGetBeaconsOperation = false;
    private Boolean isExecutingGetBeaconsOperation() {
        synchronized (mIsExecutingGetBeaconsOperation) {
            return mIsExecutingGetBeaconsOperation;
        }
    }
    private void setIsExecutingGetBeaconsOperation(Boolean value) {
        synchronized (mIsExecutingGetBeaconsOperation) {
            mIsExecutingGetBeaconsOperation = value;
        }
    }

    // Callback
    private OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onResult(Bundle result) {
        }

        @Override
        public void onSuccess(Bundle result) {
            BCOperation.BCOperationType operationType = (BCOperation.BCOperationType) result.getSerializable("ValteNorSDK_OPERATION_TYPE");

            if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_SITE) {
                if (mSiteCallback != null) mSiteCallback.onDidUpdateSite();
            } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                List<BCCategory> categories = result.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                // The cache is replaced rather than merged. The fresh timestamp restarts the clock
                // that hasCategoriesCacheExpired checks.
                cachedCategories = categories.toArray(new BCCategory[categories.size()]);
                cachedCategoriesAt = new Date();
                if (mSiteCallback != null) mSiteCallback.onDidLoadCategories(getCachedCategories());
                // Cleared only after the callback has run, so a getCategories call made from
                // inside the callback still sees a fetch in progress.
                setIsExecutingGetCategoriesOperation(false);
            } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                List<BCBeacon> beacons = result.getParcelableArrayList("ValteNorSDK_BEACONS");
                BCBeaconManager beaconManager = ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager();
                // Beacons are stored in the shared beacon manager under this site's id. The count
                // follows the list: 12 fetched beacons give 12, and a null list gives 0.
                beaconManager.cacheBeacons(beacons, BCSiteApi.this.id, false);
                mNumberOfBeaconsCached = beacons != null ? beacons.size() : 0;
                cachedBeaconsAt = new Date();
                // The listener receives the manager's beacons filtered by this site's id, not the
                // raw fetched list.
                if (mSiteCallback != null) mSiteCallback.onDidLoadBeacons(getCachedBeacons());
                setIsExecutingGetBeaconsOperation(false);
            } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM) {
                BCSite site = result.getParcelable("ValteNorSDK_SITE");
                // Moves one site between the two teams' counts. A source team with 5 sites drops
                // to 4, and a target with 2 rises to 3. A source team missing from the cache has
                // no count to change.
                if (mFromTeam != null) mFromTeam.setSiteCount(mFromTeam.getSiteCount() - 1);
                mToTeam.setSiteCount(mToTeam.getSiteCount() + 1);

                if (mSiteCallback != null) {
                    mSiteCallback.onDidSwitchToTeam(site);
                }
            } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS) {
                final BCSiteInsights siteInsights = result.getParcelable("ValteNorSDK_SITE_INSIGHTS");

                // Stamps the values the caller asked for onto the returned insights; each one is
                // applied only when it is non-null.
                if (mEndDate != null) {
                    siteInsights.setEndDate(mEndDate);
                }

                if (mPeriod != null) {
                    siteInsights.setPeriod(mPeriod);
                }

                if (mDuration != null) {
                    siteInsights.setDuration(mDuration);
                }

                if (mSiteCallback != null) {
                    mSiteCallback.onDidLoadSiteInsights(siteInsights);
                }
            }
        }

        // Clears both flags whichever operation failed, then reports the error to the current
        // listener.
        @Override
        public void onFailure(BCError error) {
            // A failed fetch must not keep later fetches from starting.
            setIsExecutingGetCategoriesOperation(false);
            setIsExecutingGetBeaconsOperation(false);
            if (mSiteCallback != null) mSiteCallback.onDidFailWithError(error);
        }
    };

    public BCSiteApi() {

    }

    /**
     * Reads every beacon the manager holds and keeps those that
     * BCAccountManagerHelper.filterBeacons matches to this site's id.
     */
    public List<BCBeacon> getCachedBeacons() {
        BCBeaconManager beaconManager = ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager();
        List<BCBeacon> beacons = beaconManager.getAllBeacons();
        return BCAccountManagerHelper.filterBeacons(beacons, this.id);
    }

    public boolean hasCategoriesCacheExpired() {
        return BCAccountManagerHelper.isExpired(this.cachedCategoriesAt);
    }

    /**
     * With preferCached and an unexpired cache, the listener is called at once with the cached
     * categories. Otherwise a paginated fetch starts unless one is already pending. In that case
     * the new callback has still replaced the old one, so the pending result goes to the newest
     * caller.
     */
    public void getCategories(boolean preferCached, BCSiteCallback callback) {
        mSiteCallback = callback;

        if (preferCached && !hasCategoriesCacheExpired()) {
            if (mSiteCallback != null) mSiteCallback.onDidLoadCategories(getCachedCategories());
        } else {
            if (!isExecutingGetCategoriesOperation()) {
                PaginatedOperation categoriesFetcher = new PaginatedOperation();
                categoriesFetcher.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
                categoriesFetcher.setIdentifier("sites/" + this.id + "/categories");
                categoriesFetcher.start(mOperationCallback, null);

                // Set only after start() has returned.
                setIsExecutingGetCategoriesOperation(true);
            }
        }
    }

    public boolean hasBeaconsCacheExpired() {
        return BCAccountManagerHelper.isExpired(this.cachedBeaconsAt);
    }

    /**
     * Follows the same cache-or-fetch rules as getCategories, but the beacon path also includes
     * the team id.
     */
    public void getBeacons(boolean preferCached, BCSiteCallback callback) {
        mSiteCallback = callback;

        if (preferCached && !hasBeaconsCacheExpired()) {
            if (mSiteCallback != null) mSiteCallback.onDidLoadBeacons(getCachedBeacons());
        } else {
            if (!isExecutingGetBeaconsOperation()) {
                PaginatedOperation beaconsFetcher = new PaginatedOperation();
                beaconsFetcher.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
                beaconsFetcher.setIdentifier("teams/" + this.teamID + "/sites/" + this.id + "/beacons");
                beaconsFetcher.start(mOperationCallback, null);

                setIsExecutingGetBeaconsOperation(true);
            }
        }
    }

    /**
     * Passing no extras makes the private overload send an UPDATE_SITE operation.
     */
    public void updateSite(BCSite site, BCSiteCallback callback) {
        this.updateSite(site, callback, null);
    }

    /**
     * Looks up the source team in the logged-in person's cached teams using the current team id,
     * and only then replaces teamID with the target's id. The site goes into the extras bundle,
     * whose presence makes updateSite send a SWITCH_TO_TEAM operation.
     */
    public void switchToTeam(BCSite site, BCTeam toTeam, BCSiteCallback callback) {
        mFromTeam = ServiceLocator.InstanceHolder.INSTANCE.getAccountManager().getLoggedInPerson().getCachedTeamWithTeamID(this.teamID);
        mToTeam = toTeam;
        this.teamID = mToTeam.getTeamID();

        Bundle extras = new Bundle();
        extras.putParcelable("ValteNorSDK_SITE", site);

        this.updateSite(site, callback, extras);
    }

    /**
     * Serializes the given site through Gson into a JSON body. The request path uses this object's
     * id, not the passed site's. On a JSONException the error is logged and no operation starts,
     * so no callback fires.
     */
    private void updateSite(BCSite site, BCSiteCallback callback, Bundle extras) {
        mSiteCallback = callback;
        try {
            JSONObject body = new JSONObject(GsonProvider.getGson().toJson(site, BCSite.class));

            SimpleRequestOperation operation = new SimpleRequestOperation();
            operation.setOperationType(extras != null ? BCOperation.BCOperationType.BC_OPERATION_TYPE_SWITCH_TO_TEAM
                    : BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_SITE);
            operation.setIdentifier("sites/" + this.id);

            if (extras != null) {
                operation.extras = extras;
            }

            operation.body = body;
            operation.start(mOperationCallback);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Keeps endDate, period and duration in fields for the success handler, then sends them as
     * query parameters. A duration of 7 becomes "7", the period is sent as its integer form, and
     * the time-zone offset is added from BCAccountManagerHelper.
     */
    public void getSiteInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCSiteCallback callback) {
        mSiteCallback = callback;
        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;

        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS);
        operation.setIdentifier("teams/" + this.teamID + "/sites/" + this.id + "/insights");

        String endDateString = BCAccountManagerHelper.formatUtcDate(endDate);
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        String offsetString = BCAccountManagerHelper.getTimeZoneOffset();

        Map<String, String> params = new HashMap<String, String>();
        params.put("endDate", endDateString);
        params.put("period", periodString);
        params.put("duration", durationString);
        params.put("offset", offsetString);
        operation.params = params;
        operation.execute(mOperationCallback);
    }
}
