/*
 * Checks when beacon visits reach the cloud: on leaving a site after 5 s without ranging, on going
 * to the background, and on stopping and restarting the SDK. Beacons are fed straight into a
 * BeaconManagerListener over the SDK's own beacon manager instead of coming from a scan. The count
 * of uploaded visits grows by three each time, matching the three ranged beacons, so each await
 * waits for the running total of 3, then 6, then 9.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK driven by its caller alone, not by the game app
public class SdkBeaconVisitTest extends CloudTestBase {

    @Test
    public void visitsGoUpOnSiteExitBackgroundAndStop() throws Exception {
        startPurring(TOKEN);
        Recorder r = new Recorder();
        new BCApp().getSites(false, r.as(BCAppCallback.class));
        BCSite site = r.<List<BCSite>>next("onDidLoadSites").get(0);
        List<BCBeacon> ranged = ranged(r, BCBeacon.BCProximity.BC_PROXIMITY_NEAR,
                BCBeacon.BCProximity.BC_PROXIMITY_FAR, BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE);
        BeaconManagerListener ranging = new BeaconManagerListener(ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager());

        // Beacons of the site at unknown proximity, plus one near beacon that belongs to no site,
        // must not put the site inside.
        List<BCBeacon> unknown = new ArrayList<BCBeacon>(); // the site's beacons at no known distance
        for (BCBeacon beacon : ranged) {
            BCBeacon copy = beacon.copy();
            copy.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
            unknown.add(copy);
        }
        BCBeacon elsewhere = new BCBeacon(); // near, but of no site
        elsewhere.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
        unknown.add(elsewhere);
        ranging.notifyBeaconsUpdated(unknown);
        assertNotEquals(BCSite.BCSiteState.BC_SITE_STATE_INSIDE,
                ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().getOrCreateMonitor(site).getSiteState());

        // This update enters the site; without it there would be no visit to close.
        ranging.notifyBeaconsUpdated(ranged);
        // Longer than the 5 s limit, and the empty update that follows is what lets the exit be
        // noticed.
        Thread.sleep(5100); // nothing ranged for 5 s: the site is left
        ranging.notifyBeaconsUpdated(new ArrayList<BCBeacon>());
        await(() -> cloud.list("beaconVisits").size() == 3);
        List<JsonObject> visits = cloud.list("beaconVisits");
        // The first uploaded visit names the site that was loaded.
        assertEquals("site-1", visits.get(0).get("siteId").getAsString());

        ranging.notifyBeaconsUpdated(ranged);
        BCMicroLocationManager.getInstance().didEnterBackground();
        // Robolectric's main looper does not run on its own; idleFor moves its clock 10 s on so
        // work posted for the background runs.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        await(() -> cloud.list("beaconVisits").size() == 6);
        // Back to the foreground so the last step ranges like the first.
        BCMicroLocationManager.getInstance().didEnterForeground();

        ranging.notifyBeaconsUpdated(ranged);
        stopPurring();
        startPurring(TOKEN); // the visits flushed on stop go up once the uploader runs again
        await(() -> cloud.list("beaconVisits").size() == 9);
    }
}
