/*
 * Checks that the push service's enabled state follows the notification setting that Notifications
 * stores, both when toggled and when applied again by a later activation.
 */
package com.talvevia.kia.ao2014.notifications;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.talvevia.kia.ao2014.AppSingletons;
import com.talvevia.kia.ao2014.Preferences;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    @After
    public void resetSingletons() throws Exception {
        // Runs both before and after each test, so singletons from one test do not carry into
        // another.
        AppSingletons.reset();
    }


    @Test
    public void pushFollowsTheStoredSetting() {
        Context context = RuntimeEnvironment.getApplication();
        // the application took off the push service; once ready it applies the setting (on by default)
        shadowOf(Looper.getMainLooper()).idle();
        PushManager push = UAirship.shared().getPushManager();
        assertTrue(push.getUserNotificationsEnabled());
        assertTrue(push.isPushEnabled());

        Notifications.toggle(context, false);
        // toggle stores the choice and applies it to the push manager at once.
        assertFalse(push.isPushEnabled());
        assertFalse(Notifications.isOn(context));

        // a later start applies the stored choice
        push.setPushEnabled(true);
        // activate overrides the push manager's own state with the stored choice, which here is
        // off.
        Notifications.activate(context);
        assertFalse(push.isPushEnabled());

        Notifications.toggle(context, true);
        assertTrue(push.isPushEnabled());
        // Turning push back on also records the choice in Preferences.
        assertTrue(Preferences.getInstance(context).getGcmNotificationOn());
    }
}
