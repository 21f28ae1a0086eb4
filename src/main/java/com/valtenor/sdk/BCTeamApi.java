/*
 * Team-scoped client for the apps, teammates, sites, categories, beacons, team invites, alerts and
 * insights of the team whose id is held in this object. Each public request stores the caller's
 * callback in one shared field, builds an operation with a type and a path under that team, and
 * starts it with the single mOperationCallback. Responses come back as Bundles tagged with the
 * operation type; the dispatcher updates the matching cache, then notifies whichever callback was
 * stored last. Apps, teammates, categories and invites are cached here as arrays with fetch
 * timestamps. Sites and beacons live in the shared site and beacon managers, and only their counts
 * and times are kept here.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.valtenor.sdk.BCOperation.BCOperationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.valtenor.sdk.BCOperation.BCOperationType.*;

public class BCTeamApi {
    /**
     * Each cached array is paired with the Date it was filled; the Date is what the
     * hasXCacheExpired methods test, and write operations clear it to force a refetch.
     */
    protected BCApp[] mCachedApps;
    protected Date mCachedAppsAt;
    protected BCBeaconRegion[] mCachedBeaconRegions;
    protected Date mCachedBeaconRegionsAt;
    protected BCPerson[] mCachedTeammates;
    protected Date mCachedTeammatesAt;
    protected Date mCachedSitesAt;
    protected BCCategory[] mCachedCategories;
    protected Date mCachedCategoriesAt;
    protected BCTeamInvite[] mCachedTeamInvites;
    protected Date mCachedTeamInvitesAt;
    /**
     * Beacon count recorded at the last fetch, compared against the beacon manager's current team
     * beacons in hasBeaconsCacheExpired.
     */
    protected Integer mNumberOfBeaconsCached;
    protected Date mCachedBeaconsAt;
    /**
     * Starts at 0 so the count comparison in hasSitesCacheExpired can run before any fetch has
     * completed.
     */
    protected Integer mNumberOfSitesCached = 0;
    protected String id;
    protected Integer siteCount;
    /**
     * Shared by every request: each public call replaces it, so every pending response, including
     * failures, is reported to the callback passed most recently.
     */
    private BCTeamCallback mTeamCallback;
    /**
     * Tally of categories created in the current createCategories batch, replaced with a fresh
     * list each time a batch starts.
     */
    private List<BCCategory> mCreatedCategories;
    /**
     * These three hold the arguments of the latest insights request so the success handler can
     * stamp them onto the returned insights object.
     */
    private Date mEndDate;
    private BCInsights.BCInsightsPeriod mPeriod;
    private Long mDuration;

    protected static final String TAG = "BCTeamApi";

    public String getTeamID() {
        return this.id;
    }

    public void setTeamID(String value) {
        this.id = value;
    }

    public Integer getSiteCount() {
        return this.siteCount;
    }

    public void setSiteCount(Integer value) {
        this.siteCount = value;
    }

    /**
     * Arrays.asList returns a fixed-size view backed by the cached array, so set() writes through
     * to the cache and add() or remove() throw.
     */
    public List<BCApp> getCachedApps() {
        return Arrays.asList(this.mCachedApps);
    }

    public Date getCachedAppsAt() {
        return this.mCachedAppsAt;
    }

    public List<BCPerson> getCachedTeammates() {
        return Arrays.asList(this.mCachedTeammates);
    }

    public Date getCachedTeammatesAt() {
        return this.mCachedTeammatesAt;
    }

    public Integer getNumberOfSitesCached() {
        return mNumberOfSitesCached;
    }

    public Date getCachedSitesAt() {
        return this.mCachedSitesAt;
    }

    public List<BCBeaconRegion> getCachedBeaconRegions() {
        return Arrays.asList(this.mCachedBeaconRegions);
    }

    public Date getCachedBeaconRegionsAt() {
        return this.mCachedBeaconRegionsAt;
    }

    public List<BCCategory> getCachedCategories() {
        return Arrays.asList(this.mCachedCategories);
    }

    public Date getCachedCategoriesAt() {
        return this.mCachedCategoriesAt;
    }

    public Integer getNumberOfBeaconsCached() {
        return this.mNumberOfBeaconsCached;
    }

    public Date getCachedBeaconsAt() {
        return this.mCachedBeaconsAt;
    }

    public List<BCTeamInvite> getCachedTeamInvites() {
        return Arrays.asList(this.mCachedTeamInvites);
    }

    public Date getCachedTeamInvitesAt() {
        return this.mCachedTeamInvitesAt;
    }

    public BCTeamApi() {
    }

    public boolean hasAppsCacheExpired() {
        return BCAccountManagerHelper.isExpired(this.mCachedAppsAt);
    }

    /**
     * Posts a new app for this team; on success the apps cache timestamp is cleared rather than
     * the app being appended.
     */
    public void createApp(BCApp app, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        try {
            // The team id is set on the caller's object before serialising, so the posted body
            // carries it.
            app.setTeamID(this.id);
            // Gson renders the app as a JSON string which is then parsed into a JSONObject; a
            // JSONException from that parse is logged and no request is sent, so the callback
            // never hears of it.
            JSONObject appJSONData = new JSONObject(GsonProvider.getGson().toJson(app, BCApp.class));
            PostObjectsOperation operation = new PostObjectsOperation();
            operation.setOperationType(BC_OPERATION_TYPE_CREATE_APP);
            operation.setIdentifier("apps");
            operation.body = appJSONData;
            operation.start(mOperationCallback, null);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void deleteApp(BCApp app, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        DeleteOperation operation = new DeleteOperation();
        operation.setOperationType(BC_OPERATION_TYPE_DELETE_APP);
        // The app id goes into the resource path; the response is handled in onResult, not
        // onSuccess.
        operation.setIdentifier("apps/" + app.getAppID());
        operation.start(mOperationCallback);
    }

    public void getApps(boolean preferCached, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        // The cache is used only when the caller asks for it and the timestamp has not expired;
        // the callback then fires synchronously, before this method returns.
        if (preferCached && !this.hasAppsCacheExpired()) {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadApps(this.getCachedApps());
            }
        } else {
            // Otherwise a paginated fetch of the team's apps is started, and its result replaces
            // the whole cached array.
            PaginatedOperation operation = new PaginatedOperation();
            operation.setOperationType(BC_OPERATION_TYPE_GET_APPS);
            operation.setIdentifier("teams/" + this.id + "/apps");
            operation.start(mOperationCallback, null);
        }
    }

    public boolean hasTeammatesCacheExpired() {
        return BCAccountManagerHelper.isExpired(mCachedTeammatesAt);
    }

    public void updateTeam(BCTeam team, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        try {
            // Serialised the same way as createApp, but the team id is not copied onto the object;
            // the path already names this team.
            JSONObject teamJSONData = new JSONObject(GsonProvider.getGson().toJson(team, BCTeam.class));
            SimpleRequestOperation operation = new SimpleRequestOperation();
            operation.setOperationType(BC_OPERATION_TYPE_UPDATE_TEAM);
            operation.setIdentifier("teams/" + this.id);
            operation.body = teamJSONData;
            operation.start(mOperationCallback);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void getTeammates(boolean preferCached, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        if (preferCached && !this.hasTeammatesCacheExpired()) {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadTeammates(this.getCachedTeammates());
            }
        } else {
            PaginatedOperation operation = new PaginatedOperation();
            operation.setOperationType(BC_OPERATION_TYPE_GET_TEAMMATES);
            operation.setIdentifier("teams/" + this.id + "/teammates");
            operation.start(mOperationCallback, null);
        }
    }

    public boolean hasSitesCacheExpired() {
        // Expired either by time or when the count recorded at the last fetch no longer matches
        // the site manager's sites for this team. Example: 4 sites fetched, one later removed
        // through deleteSite, getCachedSites gives 3, and 4 != 3 reports expired.
        return BCAccountManagerHelper.isExpired(mCachedSitesAt) || mNumberOfSitesCached != getCachedSites().size();
    }

    public List<BCSite> getCachedSites() {
        // Sites are not held in this object; they are read from the shared site manager and
        // filtered to this team's id on each call.
        return BCAccountManagerHelper.filterByTeamID(ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().getAllSites(), id);
    }

    /**
     * Linear search over the team's cached sites; returns the first site whose id equals siteID,
     * or null when the id is blank or nothing matches.
     */
    public BCSite getCachedSiteWithSiteID(String siteID) {
        if (BCAccountManagerHelper.isBlank(siteID)) {
            return null;
        }
        BCSite matchingSite = null;
        for (BCSite site : getCachedSites()) {
            if (site.getSiteID().equals(siteID)) {
                matchingSite = site;
                break;
            }
        }
        return matchingSite;
    }

    public void createSite(BCSite site, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        try {
            site.setTeamID(this.id);
            JSONObject siteJSONData = new JSONObject(GsonProvider.getGson().toJson(site, BCSite.class));
            PostObjectsOperation operation = new PostObjectsOperation();
            operation.setOperationType(BC_OPERATION_TYPE_CREATE_SITE);
            operation.setIdentifier("sites");
            operation.body = siteJSONData;
            operation.start(mOperationCallback, null);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    public void deleteSite(BCSite site, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        // The site travels in the operation params so onResult can remove that exact object from
        // the site manager and decrement siteCount.
        Bundle bundle = new Bundle();
        bundle.putParcelable("ValteNorSDK_SITE", site);
        DeleteOperation operation = new DeleteOperation();
        operation.setOperationType(BC_OPERATION_TYPE_DELETE_SITE);
        operation.setIdentifier("sites/" + site.getSiteID());
        operation.params = bundle;
        operation.start(mOperationCallback);
    }

    public void getSites(boolean preferCached, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        // Same cache-or-fetch choice as getApps, except that expiry also includes the site count
        // check.
        if (preferCached && !this.hasSitesCacheExpired()) {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadSites(this.getCachedSites());
            }
        } else {
            PaginatedOperation operation = new PaginatedOperation();
            operation.setOperationType(BC_OPERATION_TYPE_GET_SITES);
            operation.setIdentifier("teams/" + this.id + "/sites");
            operation.start(mOperationCallback, null);
        }
    }

    public boolean hasCachedBeaconRegionsCacheExpired() {
        return BCAccountManagerHelper.isExpired(mCachedBeaconRegionsAt);
    }

    public boolean hasCategoriesCacheExpired() {
        return BCAccountManagerHelper.isExpired(mCachedCategoriesAt);
    }

    public void createCategory(BCCategory category, BCTeamCallback callback) {
        // Delegates with a null bundle, which selects the single-category operation type.
        this.createCategory(category, callback, null);
    }

    /**
     * Posts one request per category, every one sharing a bundle that carries the whole list so
     * the success handler can tell when the batch is complete. An empty list sends nothing and
     * never calls onDidCreateCategories.
     */
    public void createCategories(List<BCCategory> categories, BCTeamCallback callback) {
        mCreatedCategories = new ArrayList<BCCategory>();
        Bundle bundle = new Bundle();
        // The cast requires the caller's list to be an ArrayList; any other List implementation
        // throws ClassCastException here.
        bundle.putParcelableArrayList("ValteNorSDK_CATEGORIES", (ArrayList<? extends Parcelable>) categories);
        for (BCCategory category : categories) {
            this.createCategory(category, callback, bundle);
        }
    }

    public void deleteCategory(BCCategory category, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        DeleteOperation operation = new DeleteOperation();
        operation.setOperationType(BC_OPERATION_TYPE_DELETE_CATEGORY);
        // The category id goes into the path; the delete is handled in onResult, which clears the
        // category cache timestamp.
        operation.setIdentifier("categories/" + category.getCategoryID());
        operation.start(mOperationCallback);
    }

    public void getCategories(boolean preferCached, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        if (preferCached && !this.hasCategoriesCacheExpired()) {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadCategories(this.getCachedCategories());
            }
        } else {
            PaginatedOperation operation = new PaginatedOperation();
            operation.setOperationType(BC_OPERATION_TYPE_GET_CATEGORIES);
            operation.setIdentifier("categories");
            // Categories are filtered by a teamID parameter on a shared endpoint, not by a path
            // under the team.
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("teamID", this.id);
            operation.params = paramsMap;
            operation.start(mOperationCallback, null);
        }
    }

    public boolean hasBeaconsCacheExpired() {
        // Same time-or-count rule as sites, using the beacon manager's beacons for this team and
        // the count stored at the last fetch.
        return BCAccountManagerHelper.isExpired(mCachedBeaconsAt) || mNumberOfBeaconsCached != getCachedBeacons().size();
    }

    public List<BCBeacon> getCachedBeacons() {
        return BCAccountManagerHelper.filterByTeamID(ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().getAllBeacons(), id);
    }

    public void getBeacons(boolean preferCached, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        if (preferCached && !this.hasBeaconsCacheExpired()) {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadBeacons(this.getCachedBeacons());
            }
        } else {
            PaginatedOperation operation = new PaginatedOperation();
            operation.setOperationType(BC_OPERATION_TYPE_GET_BEACONS);
            operation.setIdentifier("teams/" + this.id + "/beacons");
            operation.start(mOperationCallback, null);
        }
    }

    public boolean hasTeamInvitesCacheExpired() {
        return BCAccountManagerHelper.isExpired(mCachedTeamInvitesAt);
    }

    public void getTeamInvites(boolean preferCached, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        if (preferCached && !this.hasTeamInvitesCacheExpired()) {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadTeamInvites(this.getCachedTeamInvites());
            }
        } else {
            // Invites are fetched with a single request started through execute, not with a
            // paginated operation.
            AppRequestOperation operation = new AppRequestOperation();
            operation.setOperationType(BC_OPERATION_TYPE_GET_TEAM_INVITES);
            operation.setIdentifier("teaminvites");
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("teamID", this.id);
            operation.params = paramsMap;
            operation.execute(mOperationCallback);
        }
    }

    public void sendTeamInvite(BCTeamInvite teamInvite, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        try {
            teamInvite.setTeamID(this.id);
            JSONObject teamInviteJSONData = new JSONObject(GsonProvider.getGson().toJson(teamInvite, BCTeamInvite.class));
            PostObjectsOperation operation = new PostObjectsOperation();
            operation.setOperationType(BC_OPERATION_TYPE_SEND_TEAM_INVITE);
            operation.setIdentifier("teaminvites");
            operation.body = teamInviteJSONData;
            operation.start(mOperationCallback, null);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Never uses a cache; each call fetches the team's alerts between the two dates.
     */
    public void getAlertsFromDate(Date fromDate, Date toDate, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        PaginatedOperation operation = new PaginatedOperation();
        operation.setOperationType(BC_OPERATION_TYPE_GET_ALERTS);
        operation.setIdentifier("teams/" + this.id + "/alerts");
        // Both bounds are sent as UTC-formatted strings produced by the helper.
        String fromDateString = BCAccountManagerHelper.formatUtcDate(fromDate);
        String toDateString = BCAccountManagerHelper.formatUtcDate(toDate);
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("fromUtcDate", fromDateString);
        paramsMap.put("toUtcDate", toDateString);
        operation.params = paramsMap;
        operation.start(mOperationCallback, null);
    }

    public void getTeamInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCTeamCallback callback) {
        this.mTeamCallback = callback;
        // Saved before the request so the response handler can copy them onto the result; a later
        // insights call overwrites them.
        this.mEndDate = endDate;
        this.mPeriod = period;
        this.mDuration = duration;
        AppRequestOperation operation = new AppRequestOperation();
        operation.setOperationType(BC_OPERATION_TYPE_GET_TEAM_INSIGHTS);
        operation.setIdentifier("teams/" + this.id + "/insights");
        String endDateString = BCAccountManagerHelper.formatUtcDate(endDate);
        // The period enum is sent as its integer code from BCInsights and the duration as its
        // decimal string; the offset is the device time zone offset from the helper.
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        String offsetString = BCAccountManagerHelper.getTimeZoneOffset();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("endDate", endDateString);
        paramsMap.put("period", periodString);
        paramsMap.put("duration", durationString);
        paramsMap.put("offset", offsetString);
        operation.params = paramsMap;
        operation.execute(mOperationCallback);
    }

    /**
     * The bundle both picks the operation type and rides along as extras. Example:
     * createCategory(c, cb) passes null, giving CREATE_CATEGORY and a direct onDidCreateCategory;
     * createCategories passes the batch bundle, giving CREATE_CATEGORIES and the tallying branch.
     */
    private void createCategory(BCCategory category, BCTeamCallback callback, Bundle bundle) {
        this.mTeamCallback = callback;
        BCOperation.BCOperationType operationType = BC_OPERATION_TYPE_CREATE_CATEGORY;
        if (bundle != null) {
            operationType = BC_OPERATION_TYPE_CREATE_CATEGORIES;
        }
        try {
            category.setTeamID(this.id);
            JSONObject categoryJSONData = new JSONObject(GsonProvider.getGson().toJson(category, BCCategory.class));
            PostObjectsOperation operation = new PostObjectsOperation();
            operation.setOperationType(operationType);
            operation.setIdentifier("categories");
            if (bundle != null) {
                operation.extras = bundle;
            }
            operation.body = categoryJSONData;
            operation.start(mOperationCallback, null);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Single dispatcher for every operation started here: it branches on the type stored in the
     * response bundle, updates caches, then notifies mTeamCallback if one is set.
     */
    private OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onSuccess(Bundle bundle) {
            // Each branch below reads its payload under its own key; a type matching no branch is
            // ignored.
            BCOperationType type = (BCOperationType) bundle.getSerializable("ValteNorSDK_OPERATION_TYPE");
            if (type == BC_OPERATION_TYPE_UPDATE_TEAM) {
                if (mTeamCallback != null) {
                    mTeamCallback.onDidUpdateTeam();
                }
            } else if (type == BC_OPERATION_TYPE_CREATE_APP) {
                BCApp app = bundle.getParcelable("ValteNorSDK_APP");
                // Clearing the timestamp means the next getApps call tests a null date, so the new
                // app is not added to the cached array here.
                mCachedAppsAt = null;
                if (mTeamCallback != null) {
                    mTeamCallback.onDidCreateApp(app);
                }
            } else if (type == BC_OPERATION_TYPE_GET_APPS) {
                List<BCApp> apps = bundle.getParcelableArrayList("ValteNorSDK_APPS");
                // A successful fetch replaces the cached array wholesale and restamps the fetch
                // time.
                mCachedApps = apps.toArray(new BCApp[apps.size()]);
                mCachedAppsAt = new Date();
                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadApps(getCachedApps());
                }
            } else if (type == BC_OPERATION_TYPE_GET_TEAMMATES) {
                List<BCPerson> teammates = bundle.getParcelableArrayList("ValteNorSDK_TEAMMATES");
                mCachedTeammates = teammates.toArray(new BCPerson[teammates.size()]);
                mCachedTeammatesAt = new Date();
                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadTeammates(getCachedTeammates());
                }
            } else if (type == BC_OPERATION_TYPE_CREATE_SITE) {
                BCSite site = bundle.getParcelable("ValteNorSDK_SITE");
                try {
                    // A failure to cache the new site is only logged; siteCount is still
                    // incremented and the callback still fires.
                    ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().cacheSite(site);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                siteCount++;
                if (mTeamCallback != null) {
                    mTeamCallback.onDidCreateSite(site);
                }
            } else if (type == BC_OPERATION_TYPE_GET_SITES) {
                List<BCSite> sites = bundle.getParcelableArrayList("ValteNorSDK_SITES");
                BCSiteManager siteManager = ServiceLocator.InstanceHolder.INSTANCE.getSiteManager();
                try {
                    // A caching failure is logged, and the count and timestamp below are still
                    // recorded.
                    siteManager.cacheSites(sites, false);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                // The recorded count is what hasSitesCacheExpired compares against later; a null
                // list counts as 0.
                mNumberOfSitesCached = (sites != null) ? sites.size() : 0;
                mCachedSitesAt = new Date();
                if (mTeamCallback != null) {
                    // The callback receives the fetched list itself, not the team-filtered list
                    // from the site manager.
                    mTeamCallback.onDidLoadSites(sites);
                }
            } else if (type == BC_OPERATION_TYPE_CREATE_CATEGORY) {
                BCCategory category = bundle.getParcelable("ValteNorSDK_CATEGORY");
                // Clears the category timestamp so the next getCategories call does not trust the
                // old cached array.
                mCachedCategoriesAt = null;
                if (mTeamCallback != null) {
                    mTeamCallback.onDidCreateCategory(category);
                }
            } else if (type == BC_OPERATION_TYPE_CREATE_CATEGORIES) {
                List<BCCategory> categories = bundle.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                BCCategory category = bundle.getParcelable("ValteNorSDK_CATEGORY");
                mCachedCategoriesAt = null;
                // The tally is compared with the size of the list carried in this response's
                // extras. Example: with 3 categories, the callback fires once, on the 3rd
                // response, with the 3 created categories.
                synchronized (mCreatedCategories) {
                    mCreatedCategories.add(category);
                    // Report only once every category of the batch has been created
                    if (mCreatedCategories.size() == categories.size()) {
                        if (mTeamCallback != null) {
                            mTeamCallback.onDidCreateCategories(mCreatedCategories);
                        }
                    }
                }
            } else if (type == BC_OPERATION_TYPE_GET_CATEGORIES) {
                List<BCCategory> categories = bundle.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                // Replaces the cached categories array and restamps it.
                mCachedCategories = categories.toArray(new BCCategory[categories.size()]);
                mCachedCategoriesAt = new Date();
                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadCategories(getCachedCategories());
                }
            } else if (type == BC_OPERATION_TYPE_GET_BEACONS) {
                List<BCBeacon> beacons = bundle.getParcelableArrayList("ValteNorSDK_BEACONS");
                // Beacons go into the shared beacon manager; this object keeps only their count
                // and the fetch time.
                ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().cacheBeacons(beacons, null, false);
                mNumberOfBeaconsCached = (beacons != null) ? beacons.size() : 0;
                mCachedBeaconsAt = new Date();
                if (mTeamCallback != null) {
                    // Unlike sites, the callback gets the manager's team-filtered list rather than
                    // the fetched list.
                    mTeamCallback.onDidLoadBeacons(getCachedBeacons());
                }
            } else if (type == BC_OPERATION_TYPE_GET_TEAM_INVITES) {
                List<BCTeamInvite> teamInvites = bundle.getParcelableArrayList("ValteNorSDK_TEAM_INVITES");
                // Replaces the cached invites array and restamps it.
                mCachedTeamInvites = teamInvites.toArray(new BCTeamInvite[teamInvites.size()]);
                mCachedTeamInvitesAt = new Date();
                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadTeamInvites(getCachedTeamInvites());
                }
            } else if (type == BC_OPERATION_TYPE_SEND_TEAM_INVITE) {
                BCTeamInvite teamInvite = bundle.getParcelable("ValteNorSDK_TEAM_INVITE");
                // Sending an invite clears both the invites and teammates timestamps, so the next
                // fetch of either goes to the server.
                mCachedTeamInvitesAt = null;
                mCachedTeammatesAt = null;
                if (mTeamCallback != null) {
                    mTeamCallback.onDidSendTeamInvite(teamInvite);
                }
            } else if (type == BC_OPERATION_TYPE_GET_ALERTS) {
                // Alerts are not cached; the list is passed straight through to the callback.
                ArrayList teamAlerts = bundle.getParcelableArrayList("ValteNorSDK_ALERTS");
                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadAlerts(teamAlerts);
                }
            } else if (type == BC_OPERATION_TYPE_GET_TEAM_INSIGHTS) {
                BCTeamInsights teamInsights = bundle.getParcelable("ValteNorSDK_TEAM_INSIGHTS");
                // The response is completed with the end date, period and duration from the latest
                // insights request; each stays unset on the result when its field is still null.
                if (mEndDate != null) {
                    teamInsights.setEndDate(mEndDate);
                }
                if (mPeriod != null) {
                    teamInsights.setPeriod(mPeriod);
                }
                if (mDuration != null) {
                    teamInsights.setDuration(mDuration);
                }
                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadTeamInsights(teamInsights);
                }
            }
        }

        @Override
        public void onResult(Bundle bundle) {
            BCOperationType type = (BCOperationType) bundle.getSerializable("ValteNorSDK_OPERATION_TYPE");
            if (type == BC_OPERATION_TYPE_DELETE_APP) {
                mCachedAppsAt = null;
                if (mTeamCallback != null) {
                    mTeamCallback.onDidDeleteApp();
                }
            } else if (type == BC_OPERATION_TYPE_DELETE_SITE) {
                BCSite site = bundle.getParcelable("ValteNorSDK_SITE");
                // Removing the site from the manager shrinks getCachedSites, so the count check in
                // hasSitesCacheExpired reports expired until the next fetch.
                ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().removeSite(site);
                siteCount--;
                if (mTeamCallback != null) {
                    mTeamCallback.onDidDeleteSite();
                }
            } else if (type == BC_OPERATION_TYPE_DELETE_CATEGORY) {
                mCachedCategoriesAt = null;
                if (mTeamCallback != null) {
                    mTeamCallback.onDidDeleteCategory();
                }
            }
        }

        @Override
        public void onFailure(BCError error) {
            if (mTeamCallback != null) {
                mTeamCallback.onDidFailWithError(error);
            }
        }
    };
}
