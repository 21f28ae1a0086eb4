package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Log;

import com.valtenor.sdk.BCBeaconUpdates.BCSyncStatus;
import com.valtenor.sdk.BCOperation.BCOperationType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Handles the results of a pagination operation.
 * This type of object receives Json objects after the completion of a
 * network operation. The Json objects are then handled accordingly i.e. caching
 * or calling callbacks.
 *
 */

class ResponseHandler {

    final Paginator paginator;
    
    /**
     * There is one handler per paginator. Its methods run on the PageFetcher worker thread, so
     * every callback below is invoked on that thread.
     */
    ResponseHandler(Paginator paginator) {
        this.paginator = paginator;
    }

    /**
     * handleResponse(String json)
     *
     * Processes the successful HTTP response.
     *
     * @param json Response from the HTTP GET attempt
     */
    public void handleResponse(String json) {
        // This is cleared first so the fetchPage call for the next page below is not ignored.
        this.paginator.loading = false;
        JsonParser parser = new JsonParser();
        // Malformed JSON, or a missing "pagination" or collection key, throws here.
        // PageFetcher.run catches that and reports it through handleError.
        JsonObject obj = parser.parse(json).getAsJsonObject();
        JsonObject pagObj = obj.getAsJsonObject("pagination");
        // The server's pagination replaces the paginator's object, so the next fetchPage hands it
        // to the new fetcher.
        this.paginator.pagination = GsonProvider.getGson().fromJson(pagObj.getAsJsonObject(), Pagination.class);

        // if we get a big collection still AND there is a callback registered, then give callback the first page (prematurely)
        // and continue fetching future pages for caching purposes
        if (!this.paginator.operation.getActive() && this.paginator.pagination.getTotalPages() > 4 && null != this.paginator.completionListener) {

            // now update the pagination object for subsequent queries
            if (this.paginator.operation instanceof PaginatedOperation) {
                // Early-delivery branch: it applies only to an inactive operation with more than 4
                // pages and a completion listener. It notifies the listener without caching this
                // page or fetching further pages. The operation may not have created a paginator
                // yet, hence the null check.
                Paginator safePaginator = ((PaginatedOperation)this.paginator.operation).paginator;
                if (safePaginator != null) {
                    safePaginator.pagination.useMaxPerPage(100);
                }
            }

            // get first page early
            this.paginator.completionListener.onOperationCompleted(this.paginator.operation);

        } else {
            // if we're still here then just fall through and let the page fetcher cache more content
            if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP ||
               this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY ||
               this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS ||
               this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID ||
               this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                // handle Json array of beacon results
                JsonArray rawObjectJSON = obj.getAsJsonArray("beacons");
                // Arrays.asList returns a fixed-size list backed by the array. It can be iterated
                // and copied, but not added to.
                List<BCBeacon> beacons = Arrays.asList(GsonProvider.getGson().fromJson(rawObjectJSON.getAsJsonArray(), BCBeacon[].class));

                // Each beacon is stamped with the time this page was handled and marked synced
                // before it is cached.
                for(BCBeacon beacon : beacons) {
                    beacon.setSyncedAt(new Date());
                    beacon.setSyncStatus(BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                }

                // Results accumulate across pages and are delivered together in the final bundle.
                this.paginator.beacons.addAll(beacons);

                // assume all beacons are for the same site
                String siteId = null;

                // Site queries use the requested siteId. Otherwise the first beacon's site stands
                // for the whole page, and an empty page gives null.
                if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                    siteId = ((PaginatedOperation)this.paginator.operation).siteId;
                } else if (beacons.size() > 0) {
                    siteId = beacons.get(0).getSiteID();
                }

                if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
                    // The flag is true only for the all-beacons-for-app operation. Every other
                    // beacon query passes false.
                    ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().cacheBeacons(beacons, siteId, true);
                } else {
                    ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().cacheBeacons(beacons, siteId, false);
                }

            } else if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP ||
                    this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION ||
                    this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_SITES) {
                // handle Json array of site results
                JsonArray rawObjectJSON = obj.getAsJsonArray("sites");
                List<BCSite> sitesFromJSON = Arrays.asList(GsonProvider.getGson().fromJson(rawObjectJSON.getAsJsonArray(), BCSite[].class));

                // Sites get a sync time but no sync status, unlike beacons.
                for(BCSite site : sitesFromJSON) {
                    site.setSyncedAt(new Date());
                }

                this.paginator.sites.addAll(sitesFromJSON);

                // Caching failures are only logged, so the page still counts and pagination
                // continues.
                try {
                    if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
                        ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().cacheSites(sitesFromJSON, true);
                    } else {
                        ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().cacheSites(sitesFromJSON, false);
                    }
                } catch(Exception ex) {
                    Log.e("BCPaginator", ex.toString());
                }

            } else if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                // handle Json array of category results
                JsonArray rawObjectJSON = obj.getAsJsonArray("categories");
                List<BCCategory> categoriesFromJSON = Arrays.asList(GsonProvider.getGson().fromJson(rawObjectJSON.getAsJsonArray(), BCCategory[].class));

                this.paginator.categories.addAll(categoriesFromJSON);
            } else if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {
                JsonArray rawObjectJSON = obj.getAsJsonArray("beaconRegions");
                List<BCBeaconRegion> beaconRegionsFromJSON = Arrays.asList(GsonProvider.getGson().fromJson(rawObjectJSON.getAsJsonArray(), BCBeaconRegion[].class));

                this.paginator.beaconRegions.addAll(beaconRegionsFromJSON);

                try {
                    ServiceLocator.InstanceHolder.INSTANCE.getBeaconRegionManager().cacheRegions(beaconRegionsFromJSON);
                } catch(Exception ex) {
                    Log.e("BCPaginator", ex.toString());
                }
            } else if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                JsonArray rawObjectJSON = obj.getAsJsonArray("teams");
                List<BCTeam> teamsFromJSON = Arrays.asList(GsonProvider.getGson().fromJson(rawObjectJSON.getAsJsonArray(), BCTeam[].class));

                this.paginator.teams.addAll(teamsFromJSON);
            } else if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                JsonArray rawObjectJSON = obj.getAsJsonArray("apps");
                List<BCApp> appsFromJSON = Arrays.asList(GsonProvider.getGson().fromJson(rawObjectJSON.getAsJsonArray(), BCApp[].class));

                this.paginator.apps.addAll(appsFromJSON);
            } else if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                JsonArray rawObjectJSON = obj.getAsJsonArray("people");
                List<BCPerson> teammatesFromJSON = Arrays.asList(GsonProvider.getGson().fromJson(rawObjectJSON.getAsJsonArray(), BCPerson[].class));

                this.paginator.teammates.addAll(teammatesFromJSON);
            } else if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
                JsonArray rawObjectJSON = obj.getAsJsonArray("alerts");
                List<BCAlert> alertsFromJSON = Arrays.asList(GsonProvider.getGson().fromJson(rawObjectJSON.getAsJsonArray(), BCAlert[].class));

                this.paginator.alerts.addAll(alertsFromJSON);
            }

            // Another page is requested only while fetchAll is set and the current page is below
            // the total. Page 2 of 5 requests page 3. Page 5 of 5 builds the result.
            if (this.paginator.fetchAll && this.paginator.pagination.getCurrentPage() < this.paginator.pagination.getTotalPages()) {
                // fetch the next page
                this.paginator.fetchPage( this.paginator.pagination.getCurrentPage() + 1);
            } else {
                // build result bundle

                Bundle result = new Bundle();

                // The operation type is always included so the receiver knows which list key to
                // read.
                result.putSerializable("ValteNorSDK_OPERATION_TYPE", this.paginator.operation.getOperationType());

                if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP ||
                        this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY ||
                        this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS ||
                        this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID ||
                        this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {

                    // The synchronized list is copied into an ArrayList, which
                    // putParcelableArrayList requires. Later additions do not change the delivered
                    // bundle.
                    result.putParcelableArrayList("ValteNorSDK_BEACONS", new ArrayList<BCBeacon>(this.paginator.beacons));
                } else if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP ||
                        this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION ||
                        this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_SITES) {

                    result.putParcelableArrayList("ValteNorSDK_SITES", new ArrayList<BCSite>(this.paginator.sites));

                } else if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {

                    result.putParcelableArrayList("ValteNorSDK_CATEGORIES", new ArrayList<BCCategory>(this.paginator.categories));

                } else if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS) {

                    result.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", new ArrayList<BCBeaconRegion>(this.paginator.beaconRegions));

                } else if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {

                    result.putParcelableArrayList("ValteNorSDK_TEAMS", new ArrayList<BCTeam>(this.paginator.teams));

                } else if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_APPS) {

                    result.putParcelableArrayList("ValteNorSDK_APPS", new ArrayList<BCApp>(this.paginator.apps));

                } else if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {

                    result.putParcelableArrayList("ValteNorSDK_TEAMMATES", new ArrayList<BCPerson>(this.paginator.teammates));

                } else if (this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {

                    result.putParcelableArrayList("ValteNorSDK_TEAMS", new ArrayList<BCAlert>(this.paginator.alerts));

                }

                // fetchAll is cleared after delivery, so a later response does not chain pages
                // until start sets it again.
                this.paginator.resultCallback.onSuccess(result);
                this.paginator.fetchAll = false;
            }
        }
    }

    /**
     * handleError(BCError error)
     *
     * For handling errors resulting from an HTTP GET request.
     *
     * @param error Extra enumerations and description for the error
     */
    public void handleError(BCError error) {
         // Only 400, 401, 403 and 404 with a status code present mark a looked-up beacon
         // WILL_NOT_SYNC. Other statuses, or a null error, go straight to onFailure.
         if(error != null && error.getStatusCode() !=null && (error.getStatusCode() == 400 || error.getStatusCode() == 401 || error.getStatusCode() == 403 || error.getStatusCode() == 404)) {
                if(this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                    // The cast requires the operation to be a PaginatedOperation, which holds
                    // ibeaconKey and bluetoothAddress.
                    PaginatedOperation operation = (PaginatedOperation)this.paginator.operation;
                    BCBeacon beacon = ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().getBeaconByIBeaconKey(operation.ibeaconKey);
                    // The beacon may not be known to the manager, in which case nothing is marked.
                    if(beacon != null) {
                        beacon.setSyncStatus(BCSyncStatus.BC_SYNC_STATUS_WILL_NOT_SYNC);
                    }

                } else if(this.paginator.operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {

                    PaginatedOperation operation = (PaginatedOperation)this.paginator.operation;
                    BCBeacon beacon = ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().getBeaconByAddress(operation.bluetoothAddress);
                    if(beacon !=null) {
                        beacon.setSyncStatus(BCSyncStatus.BC_SYNC_STATUS_WILL_NOT_SYNC);
                    }
                }
        }

        // onFailure is called for every error, after any sync-status change.
        this.paginator.resultCallback.onFailure(error);
    }
}
