/*
 * Keeps the push-notification preference and the Urban Airship push state in step: toggle stores
 * the choice and then applies it, and activate(Context) reapplies the stored choice.
 */
package com.talvevia.kia.ao2014.notifications;

import android.content.Context;

import com.talvevia.kia.ao2014.Preferences;
import com.urbanairship.UAirship;

public class Notifications {

    public static boolean isOn(Context context) {
        return Preferences.getInstance(context).getGcmNotificationOn();
    }

    public static void toggle(Context context, boolean on) {

        // Store the setting and flip the Urban Airship toggle
        final Preferences prefs = Preferences.getInstance(context);
        prefs.setGcmNotificationOn(on);
        // Applied after saving, so the stored preference and the push manager agree.
        activate(on);

    }

    public static void activate(Context context) {
        activate(isOn(context));
    }

    private static void activate(boolean on) {
        if (on) {
            // Enable push
            UAirship.shared().getPushManager().setPushEnabled(on);
        } else {
            // Disable push
            UAirship.shared().getPushManager().setPushEnabled(on);
        }

    }
}
