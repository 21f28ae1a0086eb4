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
        ranged.add(0, unknown);

        BCTrigger trigger = new BCTrigger("court-near", new ArrayList<BCEventFilter>(Arrays.asList(
                BCEventFilter.filterByCategoriesNamed(Arrays.asList("Court")),
                BCEventFilter.filterByProximity(BCBeacon.BCProximity.BC_PROXIMITY_NEAR))));
        BCEventManager events = BCEventManager.getInstance();
        BCEventManagerCallback triggers = r.as(BCEventManagerCallback.class); // held weakly
        events.monitorEventWithTrigger(trigger, triggers);
        new BeaconManagerListener(ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager()).notifyBeaconsUpdated(ranged);
        BCTriggeredEvent triggered = r.next("triggeredEvent");
        assertEquals("beacon-3", triggered.getEvent().getBeaconID()); // the Court beacon that is near
        assertEquals("site-1", triggered.getEvent().getSiteID());
        events.removeAllMonitoredEvents();

        BCEvent other = new BCEvent();
        other.setEventIdentifier("checkout");
        events.logEvent(triggered.getEvent(), BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_NORMAL);
        events.logEvent(other, BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_HIGH); // sends the queue
        await(() -> cloud.list("events").size() == 2);
        List<JsonObject> uploaded = cloud.list("events");
        assertEquals("checkout", uploaded.get(0).get("mEventIdentifier").getAsString());
        assertEquals("court-near", uploaded.get(1).get("mEventIdentifier").getAsString());
    }

    @Test
    public void customValuesWithANullSurviveAParcel() {
        BCEvent event = new BCEvent();
        Map<String, String> values = new HashMap<String, String>();
        values.put("table", "7");
        values.put("seat", null);
        event.setCustomValues(values);
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("7", BCEvent.CREATOR.createFromParcel(parcel).getCustomValues().get("table"));
    }
}
