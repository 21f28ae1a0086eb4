/*
 * Schedules two local notifications tied to a site, a category and near proximity, then cancels
 * one. It restarts the SDK to check that the remaining one is kept. Ranged beacons are fed in
 * before and after its fire date, to check that it is shown only once the date has passed and the
 * Court beacon is near. A Recorder serves as the manager's callback, and the shown notifications
 * are read through Robolectric's shadow of NotificationManager.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK driven by its caller alone, not by the game app
public class SdkLocalNotificationTest extends CloudTestBase {

    /**
     * The title is the category name, so a shown notification can be matched to the category that
     * fired it.
     */
    private static BCLocalNotification notification(int id, BCSite site, String category, Date fireAfter) {
        Application app = RuntimeEnvironment.getApplication();
        BCLocalNotification notification = new BCLocalNotification(id);
        notification.setFireInSite(site);
        BCCategory fireIn = new BCCategory();
        fireIn.setName(category);
        notification.setFireInCategories(Arrays.asList(fireIn));
        notification.setFireInProximity(BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
        notification.setFireAfter(fireAfter);
        notification.setAlertContentTitle(category);
        // The intent targets Activity, which the test registers with the package manager before
        // scheduling.
        notification.setContentIntent(new Intent(app, Activity.class));
        return notification;
    }

    @Test
    public void firesInRangeAfterItsDateAndSurvivesARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers Activity with Robolectric's package manager, so an intent naming it resolves
        // in the test's package.
        ActivityInfo opened = new ActivityInfo();
        opened.name = Activity.class.getName();
        opened.packageName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(opened);
        startPurring(TOKEN);
        Recorder r = new Recorder();
        new BCApp().getSites(false, r.as(BCAppCallback.class));
        BCSite site = r.<List<BCSite>>next("onDidLoadSites").get(0);
        // Court beacon far, Entrance beacon near, Court beacon near
        List<BCBeacon> ranged = ranged(r, BCBeacon.BCProximity.BC_PROXIMITY_FAR,
                BCBeacon.BCProximity.BC_PROXIMITY_NEAR, BCBeacon.BCProximity.BC_PROXIMITY_NEAR);

        BCLocalNotificationManager notifications = BCLocalNotificationManager.getInstance();
        // 1.5 s from now, long enough to range once before the date.
        Date soon = new Date(System.currentTimeMillis() + 1500);
        notifications.scheduleLocalNotification(notification(7, site, "Court", soon));
        notifications.scheduleLocalNotification(notification(8, site, "Entrance", new Date()));
        // Only notification 7 should remain after this.
        notifications.cancelLocalNotification(8);

        // After the restart the schedule must still hold notification 7, so it outlives the SDK
        // being stopped.
        stopPurring();
        startPurring(TOKEN);
        List<BCLocalNotification> scheduled = notifications.getScheduledLocalNotifications();
        assertEquals(1, scheduled.size());
        assertEquals("Court", scheduled.get(0).getFireInCategories().get(0).getName());

        BCLocalNotificationManagerCallback fired = r.as(BCLocalNotificationManagerCallback.class); // held weakly
        // The callback is registered for id 7 only, and the local variable keeps the proxy alive.
        notifications.registerLocalNotificationManagerCallback(7, fired);
        BeaconManagerListener ranging = new BeaconManagerListener(ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager());
        ranging.notifyBeaconsUpdated(ranged);
        NotificationManager shown = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The Court beacon is already near, yet nothing is shown before the fire date.
        assertEquals(0, shadowOf(shown).size()); // not before its date
        // Polls every 50 ms until the fire date has passed.
        while (new Date().before(soon)) {
            Thread.sleep(50);
        }
        ranging.notifyBeaconsUpdated(ranged);
        // onDidNotify's first argument is the notification id.
        assertEquals(Integer.valueOf(7), r.next("onDidNotify"));
        assertEquals(1, shadowOf(shown).size());
        assertEquals("Court", shadowOf(shadowOf(shown).getNotification(7)).getContentTitle());
        // A notification that has fired leaves the schedule.
        assertTrue(notifications.getScheduledLocalNotifications().isEmpty());
    }
}
