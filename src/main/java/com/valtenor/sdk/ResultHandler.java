/*
 * Turns a raw JSON response into a Bundle tagged with the owning operation's type and hands it to
 * that operation's listener. onSuccess parses the string, stores the type, and for known types
 * deserializes one member of the top-level object with the shared Gson into an SDK model or a list
 * of models. A type with no branch still reaches the listener, carrying only the type. onError may
 * mark a beacon as never syncing, then forwards the error unchanged. Both run on the calling
 * thread, which for HttpGetTask is its worker thread, so the listener is called there too.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Called when a server response has been parsed. It will cast the JSON response to the correct SDK type (based on the
 * original AppRequestOperation) and execute the appropriate callback (on success) or pass along the
 * error (on failure).
 */
class ResultHandler {

    // ********************* MEMBER FIELDS ********************* //

    final AppRequestOperation operation;

    // ********************* INTERNAL/EXTERNAL INTERFACE ********************* //

    /**
     * Initialize the response handler
     *
     * @param appOperation The owner object
     */
    ResultHandler(AppRequestOperation appOperation) {
        // Back-reference to the owning operation. Its listener must be set before any
        // response arrives.
        this.operation = appOperation;
    }

    /**
     * Called when the request completes successfully
     *
     * @param jsonString The JSON Object of the server response
     */
    public void onSuccess(String jsonString) {

        JsonParser parser = new JsonParser();

        // The response must be a JSON object, or getAsJsonObject throws and no listener call is
        // made here; HttpGetTask passes strings built from a JSON object.
        JsonObject json = parser.parse(jsonString).getAsJsonObject();

        Bundle response = new Bundle();
        // Stored before any branch so the receiver can tell which key to read, even when no branch
        // adds one.
        response.putSerializable("ValteNorSDK_OPERATION_TYPE", this.operation.getOperationType());

        // Each branch reads one named member; here the response must contain a beacon, because
        // Gson returns null for a missing member and the setters below would then throw.
        if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
            BCBeacon beacon = GsonProvider.getGson().fromJson(json.get("beacon"), BCBeacon.class);
            // The sync time is the device clock at parse time; SYNCED marks the beacon as fresh
            // from the server, unlike RESTORED from BeaconStore.
            beacon.setSyncedAt(new Date());
            beacon.setSyncStatus(BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
            response.putParcelable("ValteNorSDK_BEACON", beacon);

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
            BCSite site = GsonProvider.getGson().fromJson(json.get("site"), BCSite.class);
            site.setSyncedAt(new Date());
            response.putParcelable("ValteNorSDK_SITE", site);

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS) {
            BCPerson user = GsonProvider.getGson().fromJson(json.get("user"), BCPerson.class);
            response.putParcelable("ValteNorSDK_PERSON", user);

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN) {

            BCApp app = GsonProvider.getGson().fromJson(json.get("app"), BCApp.class);
            response.putParcelable("ValteNorSDK_APP", app);

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES) {

            // The named array member must be present: getAsJsonArray returns null for a missing
            // member and the next line would throw. The typed array is then wrapped in an
            // ArrayList of Parcelable, the element type putParcelableArrayList needs.
            JsonArray jsonObjects = json.getAsJsonArray("platformTypes");
            BCPlatformType[] array = GsonProvider.getGson().fromJson(jsonObjects.getAsJsonArray(), BCPlatformType[].class);
            // Arrays.asList gives a fixed-size view, which is copied into a new ArrayList before
            // it goes into the bundle.
            List<BCPlatformType> platformTypes = Arrays.asList(array);
            response.putParcelableArrayList("ValteNorSDK_PLATFORM_TYPES",
                    new ArrayList<Parcelable>(platformTypes));

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES) {

            JsonArray jsonObjects = json.getAsJsonArray("beaconLoudnesses");
            BCBeaconLoudness[] array = GsonProvider.getGson().fromJson(jsonObjects.getAsJsonArray(), BCBeaconLoudness[].class);
            List<BCBeaconLoudness> beaconLoudnesses = Arrays.asList(array);
            response.putParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES",
                    new ArrayList<Parcelable>(beaconLoudnesses));

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS) {

            JsonArray jsonObjects = json.getAsJsonArray("targetSpeeds");
            BCTargetSpeed[] array = GsonProvider.getGson().fromJson(jsonObjects.getAsJsonArray(), BCTargetSpeed[].class);
            List<BCTargetSpeed> targetSpeeds = Arrays.asList(array);
            response.putParcelableArrayList("ValteNorSDK_TARGET_SPEEDS",
                    new ArrayList<Parcelable>(targetSpeeds));

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES) {

            JsonArray jsonObjects = json.getAsJsonArray("siteAccessTypes");
            BCSiteAccessType[] array = GsonProvider.getGson().fromJson(jsonObjects.getAsJsonArray(), BCSiteAccessType[].class);
            List<BCSiteAccessType> siteAccessTypes = Arrays.asList(array);
            response.putParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES",
                    new ArrayList<Parcelable>(siteAccessTypes));

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES) {

            JsonArray jsonObjects = json.getAsJsonArray("beaconModes");
            BCBeaconMode[] array = GsonProvider.getGson().fromJson(jsonObjects.getAsJsonArray(), BCBeaconMode[].class);
            List<BCBeaconMode> beaconModes = Arrays.asList(array);
            response.putParcelableArrayList("ValteNorSDK_BEACON_MODES",
                    new ArrayList<Parcelable>(beaconModes));

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID
                || this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_LATEST_VERSION_OF_BEACON) {
            // Two operation types share this branch and produce the same beacon entry and sync
            // stamping as Bluetooth-address caching.
            BCBeacon beacon = GsonProvider.getGson().fromJson(json.get("beacon"), BCBeacon.class);
            beacon.setSyncedAt(new Date());
            beacon.setSyncStatus(BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
            response.putParcelable("ValteNorSDK_BEACON", beacon);

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES) {
            JsonArray jsonObjects = json.getAsJsonArray("teamInvites");
            BCTeamInvite[] array = GsonProvider.getGson().fromJson(jsonObjects.getAsJsonArray(), BCTeamInvite[].class);
            List<BCTeamInvite> teamInvites = Arrays.asList(array);
            response.putParcelableArrayList("ValteNorSDK_TEAM_INVITES",
                    new ArrayList<Parcelable>(teamInvites));

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN) {

            // Read as a plain string rather than through Gson; appToken must be present as a
            // primitive, or this line throws.
            response.putString("ValteNorSDK_APP_TOKEN", json.get("appToken").getAsString());

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS) {

            // The insight objects are not given a sync time, unlike beacons and sites.
            BCBeaconInsights beaconInsights = GsonProvider.getGson().fromJson(json.get("beaconInsights"), BCBeaconInsights.class);
            response.putParcelable("ValteNorSDK_BEACON_INSIGHTS", beaconInsights);

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS) {

            BCTeamInsights teamInsights = GsonProvider.getGson().fromJson(json.get("teamInsights"), BCTeamInsights.class);
            response.putParcelable("ValteNorSDK_TEAM_INSIGHTS", teamInsights);

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS) {

            BCSiteInsights siteInsights = GsonProvider.getGson().fromJson(json.get("siteInsights"), BCSiteInsights.class);
            response.putParcelable("ValteNorSDK_SITE_INSIGHTS", siteInsights);

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS) {

            BCCategoryInsights categoryInsights = GsonProvider.getGson().fromJson(json.get("categoryInsights"), BCCategoryInsights.class);
            response.putParcelable("ValteNorSDK_CATEGORY_INSIGHTS", categoryInsights);

        } else if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS) {

            BCAppInsights appInsights = GsonProvider.getGson().fromJson(json.get("appInsights"), BCAppInsights.class);
            response.putParcelable("ValteNorSDK_APP_INSIGHTS", appInsights);

        }

        // Reached for every operation type once parsing succeeds; the listener must already be
        // set, which AppRequestOperation.execute does before starting the request.
        this.operation.listener.onSuccess(response);

    }

    /**
     * Called when the request fails at the http level
     *
     * @param error The error the server returned.
     */
    public void onError(BCError error) {
        // If 400, 401, 403 or 404 is received when caching a beacon by bluetooth address,
        // mark the beacon as one that will not sync.
        if ((error.getStatusCode() == 400) || (error.getStatusCode() == 401) || (error.getStatusCode() == 403)
                || (error.getStatusCode() == 404)) {

            // Only this operation type is affected, looked up by the operation's lookupKey
            // address, and nothing changes when the beacon manager has no beacon for it. Any other
            // status, such as 500, reaches the listener without a status change.
            if (this.operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                BCBeaconManager beaconManager = ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager();
                BCBeacon beacon = beaconManager.getBeaconByAddress(this.operation.lookupKey);
                if (beacon != null) {
                    beacon.setSyncStatus(BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_WILL_NOT_SYNC);
                }
            }

        }

        // Runs for every error after the optional status change, so the listener always receives
        // the error object as it arrived.
        this.operation.listener.onFailure(error);

    }
}
