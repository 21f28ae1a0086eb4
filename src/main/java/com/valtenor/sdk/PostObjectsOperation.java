/*
 * Uploads a batch of locally collected beacon visits, markers or events as JSON to the path given
 * by the operation's identifier. A factory sets the type and identifier; start asks the
 * OperationHandler how many items are pending and for a payload bundle, serializes that list with
 * Gson into a JSONObject under a key chosen by type, and hands it to a new HttpPostTask. Results
 * come back through PostObjectsCallback to the listener on the posting thread; perform marks the
 * operation cancelled.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class PostObjectsOperation.
 */
final class PostObjectsOperation extends BCOperation {

    /**
     * Set in start and read by the callback from the posting thread.
     */
    OperationCallback listener;
    /**
     * Copied into each success bundle, so entries placed here before start reach the listener.
     */
    Bundle extras;
    /**
     * When start gets no handler, whatever was assigned here beforehand is what gets posted.
     */
    JSONObject body;
    private HttpPostTask poster;
    /**
     * Built with this, so each operation has one callback that reports to its own listener.
     */
    private PostObjectsCallback callback = new PostObjectsCallback(this);

    /**
     * Instantiates a new post objects operation.
     */
    public PostObjectsOperation() {
    }

    /**
     * The identifier "beaconvisits" becomes the URL path segment.
     */
    public static PostObjectsOperation createBeaconVisitsPost() {
        PostObjectsOperation pmo = new PostObjectsOperation();
        pmo.setOperationType(BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS);
        pmo.setIdentifier("beaconvisits");
        return pmo;
    }

    /**
     * The identifier "markers" becomes the URL path segment.
     */
    public static PostObjectsOperation createMarkersPost() {
        PostObjectsOperation pmo = new PostObjectsOperation();
        pmo.setOperationType(BCOperationType.BC_OPERATION_TYPE_POST_MARKERS);
        pmo.setIdentifier("markers");
        return pmo;
    }

    /**
     * Factory for the event upload; start posts to base URL + "/events".
     */
    public static PostObjectsOperation createEventsPost() {
        PostObjectsOperation pmo = new PostObjectsOperation();
        pmo.setOperationType(BCOperationType.BC_OPERATION_TYPE_POST_EVENTS);
        pmo.setIdentifier("events");
        return pmo;
    }

    /**
     * The listener is assigned before any early return, so it is in place even when nothing is
     * posted.
     */
    public final void start(OperationCallback cb, final OperationHandler opHandler) {
        this.listener = cb;
        if (opHandler != null) {
            final int maxCount = opHandler.getPendingItemCount(getOperationType());
            // With zero or fewer pending items, start returns before any task is created and the
            // listener hears nothing.
            if (maxCount <= 0) {
                // there are no items of interest
                return;
            } else {
                Bundle b = opHandler.buildPayload(maxCount, getOperationType());
                // A null payload ends start the same way, with no post and no callback.
                if (b == null) { // no payload could be built, stop here
                    return;
                } else {
                    try {
                        if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                            // post beaconVisits
                            final List<BeaconSighting> beaconVisits = b.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
                            // toArray gives an Object[]; passing BeaconSighting[].class makes Gson
                            // serialize elements as that type, and the text is reparsed into
                            // org.json because HttpPostTask takes a JSONObject. Two sightings give
                            // {"beaconVisits":[{...},{...}]}.
                            final Object[] beaconVisitArray = beaconVisits.toArray();
                            final String json = GsonProvider.getGson().toJson(beaconVisitArray, BeaconSighting[].class);
                            JSONArray array = new JSONArray(json);
                            this.body = new JSONObject().put("beaconVisits", array);
                        } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_MARKERS) {
                            // post Markers
                            final List<BeaconMarker> markers = b.getParcelableArrayList("ValteNorSDK_MARKERS");
                            final Object[] markerArray = markers.toArray();
                            final String json = GsonProvider.getGson().toJson(markerArray, BeaconMarker[].class);
                            JSONArray array = new JSONArray(json);
                            this.body = new JSONObject().put("markers", array);
                        } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                            // post events
                            final List<BCEvent> evts = b.getParcelableArrayList("ValteNorSDK_EVENTS");
                            final Object[] evtsArray = evts.toArray();
                            final String json = GsonProvider.getGson().toJson(evtsArray, BCEvent[].class);
                            JSONArray array = new JSONArray(json);
                            this.body = new JSONObject().put("events", array);
                        }
                    } catch (JSONException e) {
                        Log.e("BCPostObjectsRequestOperation", e.toString());
                    }
                }
            }
        }

        // A fresh task is made on each start, replacing any earlier one.
        poster = new HttpPostTask();
        poster.setPath(getIdentifier());
        poster.setCallback(callback);
        poster.start(body);
    }

    @Override
    public final synchronized void perform() {
        if (poster != null) {
            // interruptCurrent is static and uses Thread.currentThread(), so this interrupts the
            // thread calling perform.
            poster.interruptCurrent();
        }
        // The state is set to cancelled whether or not a task was ever created.
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

}
