package com.valtenor.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cloudapi.CloudServer;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Starts the cloud API stand-in for a test class and points the SDK at it. */
public abstract class CloudTestBase {

    /** The app token of the app in the stand-in's data file (the one the app uses). */
    static final String TOKEN = "<VALTENOR_APP_TOKEN>";
    static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new CloudServer();
        System.setProperty("valtenor.api.url", cloud.start());
    }

    @AfterClass
    public static void stopCloud() {
        System.clearProperty("valtenor.api.url");
        cloud.stop();
    }

    /** Starts the SDK as an app does and runs the service Android would start for it. */
    static ServiceController<ValteNorSDKService> startPurring(String token) {
        Application app = RuntimeEnvironment.getApplication();
        ValteNorSDK.startPurringWithAppToken(app, token);
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(ValteNorSDKService.class, intent).create().startCommand(0, 1);
    }

    /** Waits up to 10 s for the condition, running the main looper meanwhile. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
