/*
 * Covers the event manager from trigger to upload, then two small pieces it builds on. A trigger
 * whose filters require the Court category and near proximity must pick one beacon out of a ranged
 * list. Logged events are uploaded once a high-priority event is logged. The smoothing filters
 * average only readings inside their window, and a BCEvent's custom values pass through a Parcel
 * even with a null value among them.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK driven by its caller alone, not by the game app
public class SdkEventTest extends CloudTestBase {

    @Test
    public void triggersOnFilteredBeaconsAndUploadsLoggedEvents() throws Exception {
        startPurring(TOKEN);
        Recorder r = new Recorder();
        List<BCBeacon> ranged = ranged(r, BCBeacon.BCProximity.BC_PROXIMITY_FAR, BCBeacon.BCProximity.BC_PROXIMITY_NEAR,
                BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
        BCBeacon unknown = new BCBeacon(); // not in the cloud: no site, no categories
        unknown.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
        // Put first, so the filters have to skip it before reaching the ranged ones.
        ranged.add(0, unknown);

        BCTrigger trigger = new BCTrigger("court-near", new ArrayList<BCEventFilter>(Arrays.asList(
                BCEventFilter.filterByCategoriesNamed(Arrays.asList("Court")),
                BCEventFilter.filterByProximity(BCBeacon.BCProximity.BC_PROXIMITY_NEAR))));
        BCEventManager events = BCEventManager.getInstance();
        // The local variable keeps the proxy reachable until the callback arrives.
        BCEventManagerCallback triggers = r.as(BCEventManagerCallback.class); // held weakly
        events.monitorEventWithTrigger(trigger, triggers);
        new BeaconManagerListener(ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager()).notifyBeaconsUpdated(ranged);
        // r.next waits up to 10 s for the callback and returns its first argument.
        BCTriggeredEvent triggered = r.next("triggeredEvent");
        // Trace: the list is unknown, far, near, near; the category filter drops the unknown one
        // and the proximity filter drops the far one, which leaves beacon-3.
        assertEquals("beacon-3", triggered.getEvent().getBeaconID()); // the Court beacon that is near
        assertEquals("site-1", triggered.getEvent().getSiteID());
        // Clears the trigger so the events logged below do not match it again.
        events.removeAllMonitoredEvents();

        BCEvent other = new BCEvent();
        other.setEventIdentifier("checkout");
        events.logEvent(triggered.getEvent(), BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_NORMAL);
        events.logEvent(other, BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_HIGH); // sends the queue
        await(() -> cloud.list("events").size() == 2);
        List<JsonObject> uploaded = cloud.list("events");
        // The high-priority event comes first and the queued normal one after it, which carries
        // the trigger's name as its identifier.
        assertEquals("checkout", uploaded.get(0).get("mEventIdentifier").getAsString());
        assertEquals("court-near", uploaded.get(1).get("mEventIdentifier").getAsString());
    }

    @Test
    public void smoothingAveragesOnlyTheValuesWithinItsInterval() throws Exception {
        BCEventFilter accuracy = BCEventFilter.filterApplySmoothedAccuracyOverTimeInterval(2000);
        BCEventFilter rssi = BCEventFilter.filterApplySmoothedRSSIOverTimeInterval(2000);
        BCBeacon beacon = new BCBeacon();
        beacon.setBeaconID("beacon-1");
        beacon.setBeaconLoudness(new BCBeaconLoudness());
        BCEventFilterContext context = new BCEventFilterContext();
        context.setBeaconsToFilter(Arrays.asList(beacon));
        List<BCBeacon> smoothed = null;
        // heard every 1.1 s: by the third time the first value is older than the 2 s interval
        for (int i = 0; i < 3; i++) {
            // Readings at 0, 1.1 and 2.2 s: at the last one the 0 s reading is outside the 2000 ms
            // window, so only the 1.1 s and 2.2 s readings count.
            Thread.sleep(i == 0 ? 0 : 1100);
            beacon.setAccuracy(i < 2 ? 9.0 : 3.0);
            beacon.setRSSI(i < 2 ? -90 : -60);
            smoothed = accuracy.filterBeaconsForEvent(context);
            rssi.filterBeaconsForEvent(context);
        }
        // (9.0 + 3.0) / 2 = 6.0.
        assertEquals(6.0, smoothed.get(0).getAccuracy(), 0.001);
        // Read from the beacon itself, so the RSSI filter writes its result onto the beacon: (-90
        // + -60) / 2 = -75.
        assertEquals(Integer.valueOf(-75), beacon.getRSSI());
    }

    @Test
    public void customValuesWithANullSurviveAParcel() {
        BCEvent event = new BCEvent();
        Map<String, String> values = new HashMap<String, String>();
        values.put("table", "7");
        // The null value must not stop the map from being written or read back.
        values.put("seat", null);
        event.setCustomValues(values);
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinds the parcel; without it createFromParcel would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        assertEquals("7", BCEvent.CREATOR.createFromParcel(parcel).getCustomValues().get("table"));
    }
}
