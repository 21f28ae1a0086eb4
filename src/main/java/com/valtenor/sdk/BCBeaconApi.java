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

public class BCBeaconApi {
    private static final String TAG = "BCBeaconApi";

    protected volatile String id;
    protected volatile String teamID;
    protected volatile String siteID;
    protected volatile String siteName;
    protected volatile BCCategory[] categories;

    protected volatile BCCustomValue[] customValues;

    public synchronized String getBeaconID() {
        return id;
    }

    public synchronized void setBeaconID(String value) {
        id = value;
    }

    public synchronized String getTeamID() {
        return teamID;
    }

    public synchronized void setTeamID(String value) {
        teamID = value;
    }

    public synchronized String getSiteID() {
        return siteID;
    }

    public synchronized void setSiteID(String value) {
        siteID = value;
    }

    public synchronized String getSiteName() {
        return siteName;
    }

    public synchronized void setSiteName(String value) {
        siteName = value;
    }

    public synchronized BCCategory[] getCategories() {
        return categories;
    }

    public synchronized void setCategories(BCCategory[] value) {
        categories = value;
    }

    public synchronized BCCustomValue[] getCustomValues() {
        return customValues;
    }

    public synchronized void setCustomValues(BCCustomValue[] value) {
        customValues = value;
    }

    protected BCBeaconCallback mBeaconCallback;

    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;

    /**
     * Retrieves insights for this beacon for the timespan provided
     * Invokes its callback's onDidLoadBeaconInsights(BCBeaconInsights beaconInsights)
     * on success or onDidFailWithError(BCError error) on failure
     *
     * @param endDate  The end date of the insights
     * @param period   The insights period
     * @param duration The insights duration
     * @param callback A callback to run on completion
     */
    public void getBeaconInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCBeaconCallback callback) {
        // Every request method overwrites mBeaconCallback, so a request still in flight reports to
        // whichever callback was passed most recently.
        mBeaconCallback = callback;
        mEndDate = endDate;
        mPeriod = period;
        // The duration is boxed into a Long here, so after any insights call mDuration is never
        // null. The stored end date, period and duration are stamped onto the returned insights in
        // onResult, and a later call replaces them before earlier results arrive.
        mDuration = duration;
        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS);
        operation.setIdentifier("beacons/" + id + "/insights");
        // The end date is sent as a UTC timestamp, the period as its int code and the offset as
        // the device's time zone offset.
        final String endDateString = BCAccountManagerHelper.formatUtcDate(endDate);
        final String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        final String durationString = String.valueOf(duration);
        final String offsetString = BCAccountManagerHelper.getTimeZoneOffset();
        final Map<String, String> params = new HashMap<>();
        params.put("endDate", endDateString);
        params.put("period", periodString);
        params.put("duration", durationString);
        params.put("offset", offsetString);
        operation.params = params;
        operation.execute(mOperationCallback);
    }

    /**
     * Updates this beacon
     * Invokes its callback's onDidUpdateBeacon()
     * on success or onDidFailWithError(BCError error) on failure
     *
     * @param beaconApi The beacon data to send
     * @param callback  A callback to run on completion
     */
    public void updateBeacon(BCBeaconApi beaconApi, BCBeaconCallback callback) {
        mBeaconCallback = callback;
        try {
            // Gson serializes beaconApi with BCBeacon as the declared type, so the body holds the
            // fields that type exposes.
            String jsonData = GsonProvider.getGson().toJson(beaconApi, BCBeacon.class);
            JSONObject requestBody = new JSONObject(jsonData);
            SimpleRequestOperation operation = new SimpleRequestOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON);
            operation.setIdentifier("beacons/" + id);
            operation.body = requestBody;
            operation.start(mOperationCallback);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Updates the beacon's team association, site association (if provided), and category association (if provided)
     * Invokes its callback's onDidUpdateBeacon()
     * on success or onDidFailWithError(BCError error) on failure
     *
     * @param toTeam             The team to move the beacon to
     * @param toSite             The site to move the beacon to
     * @param maintainCategories If the currently associated categories should be copied to the new team
     * @param callback           A callback to run on completion
     */
    public void switchToTeam(final BCTeam toTeam, final BCSite toSite, final boolean maintainCategories, final BCBeaconCallback callback) {
        // Categories are carried over only when maintainCategories is set and the beacon has at
        // least one category. Otherwise the beacon is switched with null categories.
        mBeaconCallback = callback;
        final BCTeam fromTeam = ServiceLocator.InstanceHolder.INSTANCE.getAccountManager().getLoggedInPerson().getCachedTeamWithTeamID(teamID);
        final BCSite fromSite;
        // A null or empty siteID means the beacon has no current site, and a source team missing
        // from the cache has no cached sites, so there is no site count to decrement later.
        if (fromTeam != null && siteID != null && siteID.length() > 0) {
            fromSite = fromTeam.getCachedSiteWithSiteID(siteID);
        }
        else {
            fromSite = null;
        }
        if (maintainCategories && categories != null && categories.length > 0) {
            toTeam.getCategories(true, new TeamCallbackAdapter() {
                @Override
                public void onDidLoadCategories(List<BCCategory> teamCategories) {
                    List<BCCategory> categories = new ArrayList<>();
                    List<BCCategory> categoriesToCreate = new ArrayList<>();

                    for (BCCategory category : BCBeaconApi.this.categories) {
                        // ValteNor-type categories are kept as they are. Every other category must
                        // exist on the target team, matched by type and by name ignoring case, so
                        // "Lobby" reuses an existing "lobby" of the same type.
                        if (category.getCategoryType() != BCCategory.BCCategoryType.BC_CATEGORY_TYPE_VALTENOR) {
                            BCCategory existingCategory = null;
                            for (BCCategory teamCategory : teamCategories) {
                                if (teamCategory.getCategoryType() == category.getCategoryType() && teamCategory.getName().equalsIgnoreCase(category.getName())) {
                                    existingCategory = teamCategory;
                                    break;
                                }
                            }
                            if (existingCategory != null) {
                                categories.add(existingCategory);
                            }
                            else {
                                // An unmatched category becomes a new category of the same type
                                // and name, owned by the target team.
                                BCCategory categoryToCreate = new BCCategory();
                                categoryToCreate.setCategoryType(category.getCategoryType());
                                categoryToCreate.setName(category.getName());
                                categoryToCreate.setTeamID(toTeam.getTeamID());
                                categoriesToCreate.add(categoryToCreate);
                            }
                        }
                        else {
                            categories.add(category);
                        }
                    }
                    // Categories missing on the target team must be created before the switch. The
                    // matched list and both source and target are handed to
                    // CategoryCreateCallback.
                    if (categoriesToCreate.size() > 0) {
                        toTeam.createCategories(categoriesToCreate, new CategoryCreateCallback(this, BCBeaconApi.this, categories, toTeam, toSite, fromTeam, fromSite, callback));
                    }
                    else {
                        // Every category was matched, so the switch proceeds directly. The
                        // beacon's current categories are passed as the rollback values.
                        switchToTeam(toTeam, toSite, categories.toArray(new BCCategory[categories.size()]), fromTeam, fromSite, BCBeaconApi.this.categories, callback);
                    }
                }

                @Override
                public void onDidFailWithError(BCError error) {
                    // This goes to mBeaconCallback, which is the callback set above unless another
                    // request has replaced it.
                    mBeaconCallback.onDidFailWithError(error);
                }
            });
        }
        else {
            // Passing null clears the beacon's categories. The current array is kept so it can be
            // restored on failure.
            switchToTeam(toTeam, toSite, null, fromTeam, fromSite, categories, callback);
        }
    }

    // Applies the new team, site and categories and saves the beacon; restores the previous values if the update fails.
    public void switchToTeam(final BCTeam toTeam, final BCSite toSite, BCCategory[] categories, final BCTeam fromTeam, final BCSite fromSite, final BCCategory[] fromCategories, final BCBeaconCallback callback) {
        // The local fields change before the update because updateBeacon builds the request body
        // from this object. updateBeacon then replaces mBeaconCallback with the adapter below,
        // which forwards the result to callback.
        mBeaconCallback = callback;
        teamID = (toTeam != null) ? toTeam.getTeamID() : null;
        siteID = (toSite != null) ? toSite.getSiteID() : null;
        siteName = (toSite != null) ? toSite.getName() : null;
        this.categories = categories;
        updateBeacon(this, new BeaconCallbackAdapter() {
            @Override
            public void onDidUpdateBeacon() {
                // Team and site beacon counts change only after the server accepts the update. A
                // source site is decremented only when its team is known, and a target site only
                // when its team is given. For example, moving from a team with 10 beacons to one
                // with 4 leaves 9 and 5.
                if (fromTeam != null) {
                    fromTeam.setBeaconCount(fromTeam.getBeaconCount() - 1);
                    if (fromSite != null) {
                        fromSite.setBeaconCount(fromSite.getBeaconCount() - 1);
                    }
                }
                if (toTeam != null) {
                    toTeam.setBeaconCount(toTeam.getBeaconCount() + 1);
                    if (toSite != null) {
                        toSite.setBeaconCount(toSite.getBeaconCount() + 1);
                    }
                }
                callback.onDidUpdateBeacon();
            }

            @Override
            public void onDidFailWithError(BCError error) {
                // On failure the previous team, site and categories are restored, so the object
                // matches the server again. The counts are left untouched.
                BCBeaconApi.this.teamID = (fromTeam != null) ? fromTeam.getTeamID() : null;
                BCBeaconApi.this.siteID = (fromSite != null) ? fromSite.getSiteID() : null;
                BCBeaconApi.this.siteName = (fromSite != null) ? fromSite.getName() : null;
                BCBeaconApi.this.categories = fromCategories;
                callback.onDidFailWithError(error);
            }
        });
    }

    /**
     * Pages through this beacon's version history under beacons/<id>/versions.
     */
    public Paginator getBeaconVersionPaginator() {
        String urlString = "beacons/" + this.id + "/versions";
        return new Paginator(urlString);
    }


    /**
     * Retrieves a beacon's version data based on the requested version number
     * Invokes its callback's onDidGetBeaconVersionWithVersion()
     * on success or onDidFailWithError(BCError error) on failure
     *
     * @param version  - the version id of the requested beacon version
     * @param callback A callback to run on completion
     */
    public void getBeaconVersionWithVersion(Integer version, BCBeaconCallback callback) {
        this.mBeaconCallback = callback;
        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION_WITH_VERSION);
        operation.setIdentifier("beacons/" + this.id + "/versions/" + version);
        operation.execute(mOperationCallback);
    }

    /**
     * Retrieves a beacon's latest version data
     * Invokes its callback's onDidGetLatestBeaconVersion()
     * on success or onDidFailWithError(BCError error) on failure
     *
     * @param callback A callback to run on completion
     */
    public void getLatestBeaconVersion(BCBeaconCallback callback) {
        this.mBeaconCallback = callback;
        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);
        operation.setIdentifier("beacons/" + this.id + "/versions/latest");
        operation.execute(mOperationCallback);
    }

    /**
     * Confirms the beacon version update for the provided version
     * Invokes its callback's onDidConfirmBeaconVersionUpdateWithVersion()
     * on success or onDidFailWithError(BCError error) on failure
     *
     * @param version  - the version id of the requested beacon version
     * @param callback A callback to run on completion
     */
    public void confirmBeaconVersionUpdateWithVersion(Integer version, BCBeaconCallback callback) {
        this.mBeaconCallback = callback;
        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION_UPDATE_WITH_VERSION);
        operation.setIdentifier("beacons/" + this.id + "/versions/" + version + "/confirm");
        operation.execute(mOperationCallback);
    }

    /**
     * Refreshes this beacon
     * Invokes its callback's onDidGetBeaconWithBeaconID()
     * on success or onDidFailWithError(BCError error) on failure
     *
     * @param callback A callback to run on completion
     */
    public void refreshBeacon(BCBeaconCallback callback) {
        this.mBeaconCallback = callback;
        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        operation.setIdentifier("beacons/" + this.id);
        operation.execute(mOperationCallback);
    }


    /**
     * Retrieves the latest version of this beacon
     * Invokes its callback's onDidGetLatestVersionOfBeacon(BCBeacon beacon)
     * on success or onDidFailWithError(BCError error) on failure
     *
     * @param callback A callback to run on completion
     */
    public void getLatestVersionOfBeacon(BCBeaconCallback callback) {
        // This uses the same path as refreshBeacon and differs only by the version=latest
        // parameter and its operation type. Unlike a refresh, the result is not stored in the
        // beacon manager.
        this.mBeaconCallback = callback;
        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_VERSION_OF_BEACON);
        operation.setIdentifier("beacons/" + this.id);
        final Map<String, String> params = new HashMap<>();
        params.put("version", "latest");
        operation.params = params;
        operation.execute(mOperationCallback);
    }

    private OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onResult(Bundle bundle) {
            // The operation type stored in the bundle selects the branch. A type not listed here
            // produces no callback.
            BCOperation.BCOperationType operationType = (BCOperation.BCOperationType) bundle.getSerializable("ValteNorSDK_OPERATION_TYPE");

            if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_BEACON) {
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidUpdateBeacon();
                }
            }

            else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS) {
                // The insights object is assumed present in the bundle for this type. The
                // request's own end date, period and duration override what the response carried.
                BCBeaconInsights beaconInsights = bundle.getParcelable("ValteNorSDK_BEACON_INSIGHTS");
                if (mEndDate != null) {
                    beaconInsights.setEndDate(mEndDate);
                }
                if (mPeriod != null) {
                    beaconInsights.setPeriod(mPeriod);
                }
                if (mDuration != null) {
                    beaconInsights.setDuration(mDuration);
                }

                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidLoadBeaconInsights(beaconInsights);
                }
            }

            else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION_WITH_VERSION) {
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetBeaconVersionWithVersion();
                }
            }

            else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION) {
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetLatestBeaconVersion();
                }
            }

            else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION_UPDATE_WITH_VERSION) {
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidConfirmBeaconVersionUpdateWithVersion();
                }
            }

            else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID) {
                BCBeacon beacon = bundle.getParcelable("ValteNorSDK_BEACON");
                List<BCBeacon> beaconsToStore = new ArrayList<>();
                beaconsToStore.add(beacon);
                // The refreshed beacon is stored in the beacon manager before the caller is
                // notified, so the callback already sees the stored copy.
                ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().cacheBeacons(beaconsToStore, null, false);
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetBeaconWithBeaconID();
                }
            }

            else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_VERSION_OF_BEACON) {
                BCBeacon beacon = bundle.getParcelable("ValteNorSDK_BEACON");
                if (mBeaconCallback != null) {
                    mBeaconCallback.onDidGetLatestVersionOfBeacon(beacon);
                }
            }
        }

        // Results arrive here and are dispatched by onResult.
        @Override
        public void onSuccess(Bundle bundle) {
            onResult(bundle);
        }

        @Override
        public void onFailure(BCError error) {
            // Failures of every operation type are routed to the current mBeaconCallback.
            if (mBeaconCallback != null) {
                mBeaconCallback.onDidFailWithError(error);
            }
        }
    };

    /**
     * No-op implementation so anonymous subclasses override only the methods they need.
     */
    class BeaconCallbackAdapter implements BCBeaconCallback {
        @Override
        public void onDidUpdateBeacon() {

        }

        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights) {

        }

        @Override
        public void onDidGetBeaconVersionWithVersion() {

        }

        @Override
        public void onDidGetLatestBeaconVersion() {

        }

        @Override
        public void onDidConfirmBeaconVersionUpdateWithVersion() {

        }

        @Override
        public void onDidGetBeaconWithBeaconID() {

        }

        @Override
        public void onDidGetLatestVersionOfBeacon(BCBeacon latestBeacon) {

        }

        @Override
        public void onDidFailWithError(BCError error) {

        }
    }

    /**
     * No-op implementation of BCTeamCallback, used above to override only onDidLoadCategories and
     * onDidFailWithError.
     */
    class TeamCallbackAdapter implements BCTeamCallback {
        @Override
        public void onDidUpdateTeam() {

        }

        @Override
        public void onDidLoadApps(List<BCApp> apps) {

        }

        @Override
        public void onDidCreateApp(BCApp app) {

        }

        @Override
        public void onDidDeleteApp() {

        }

        @Override
        public void onDidLoadTeammates(List<BCPerson> teammates) {

        }

        @Override
        public void onDidLoadSites(List<BCSite> sites) {

        }

        @Override
        public void onDidCreateSite(BCSite site) {

        }

        @Override
        public void onDidDeleteSite() {

        }

        @Override
        public void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions) {

        }

        @Override
        public void onDidLoadCategories(List<BCCategory> categories) {

        }

        @Override
        public void onDidCreateCategory(BCCategory category) {

        }

        @Override
        public void onDidCreateCategories(List<BCCategory> categories) {

        }

        @Override
        public void onDidDeleteCategory() {

        }

        @Override
        public void onDidLoadBeacons(List<BCBeacon> beacons) {

        }

        @Override
        public void onDidLoadTeamInvites(List<BCTeamInvite> teamInvites) {

        }

        @Override
        public void onDidSendTeamInvite(BCTeamInvite teamInvite) {

        }

        @Override
        public void onDidLoadAlerts(List<BCAlert> alerts) {

        }

        @Override
        public void onDidLoadTeamInsights(BCTeamInsights teamInsights) {

        }

        @Override
        public void onDidFailWithError(BCError error) {

        }
    }
}
