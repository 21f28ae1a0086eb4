package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.facebook.Session;
import com.talvevia.kia.ao2014.object.DatabaseManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared set-up of the onboarding tests. */
final class TestApp {

    private TestApp() {
    }

    /**
     * Clears what the app and the Facebook stand-in keep in static fields across tests of one JVM, so a test starts
     * as a fresh install: new preferences and database, no Facebook session.
     */
    static void freshInstall(Context context) throws Exception {
        setStatic(Preferences.class, "sInstance", null);
        setStatic(DatabaseManager.class, "dbManager", null);
        DatabaseManager.getInstance(context).createTables();
        Session.setUserDeclines(false);
        setStatic(Session.class, "activeSession", null);
        ((List<?>) field(Session.class, "activeSessionCallbacks").get(null)).clear();
    }

    /** Lets background tasks (server calls, Graph requests) finish, running what they post to the main thread. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
