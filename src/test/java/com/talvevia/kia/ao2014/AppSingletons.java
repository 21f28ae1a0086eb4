package com.talvevia.kia.ao2014;

import com.talvevia.kia.ao2014.object.DatabaseManager;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * The app keeps some objects for the life of the process, made with the first context they get. Each
 * Robolectric test has a new application, so a test that touches them clears them before and after.
 */
public final class AppSingletons {

    private static final String[][] FIELDS = {
            {"com.talvevia.kia.ao2014.Preferences", "sInstance"},
            {"com.talvevia.kia.ao2014.object.MessageHelper", "helper"},
            {"com.talvevia.kia.ao2014.object.DatabaseManager", "dbManager"},
            {"com.lannetia.android.lib.input.MotionDetector", "instance"}};

    private AppSingletons() {
    }

    public static void reset() throws Exception {
        for (String[] f : FIELDS) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The app made its tables with the old database object; the new one gets them as on start-up.
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).createTables();
    }
}
