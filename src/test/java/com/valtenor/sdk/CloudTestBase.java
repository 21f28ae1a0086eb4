package com.valtenor.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cloudapi.CloudServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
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
    /** The running service of the test, stopped after it. */
    static ServiceController<ValteNorSDKService> service;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new CloudServer();
        System.setProperty("valtenor.api.url", cloud.start());
        // The SQLite store reads this option once, when it is first built in the process, so
        // every test runs with it on.
        ValteNorSDK.setOptions(java.util.Collections.singletonMap(ValteNorSDK.BC_OPTION_USE_LOCAL_STORAGE, "true"));
    }

    @AfterClass
    public static void stopCloud() {
        System.clearProperty("valtenor.api.url");
        cloud.stop();
    }

    /** Starts the SDK as an app does and runs the service Android would start for it. */
    static void startPurring(String token) {
        Application app = RuntimeEnvironment.getApplication();
        ValteNorSDK.startPurringWithAppToken(app, token);
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(ValteNorSDKService.class, intent).create().startCommand(0, 1);
    }

    /** Stops the SDK as an app does and ends the service as Android would. */
    @After
    public void stopPurring() {
        if (service != null) {
            ValteNorSDK.stopPurring();
            service.destroy();
            service = null;
            Thread.interrupted(); // stopping the uploader interrupts the thread that stops it
        }
    }

    /** The beacons of the cloud's team as ranging reports them (by id), at the given proximities. */
    static List<BCBeacon> ranged(Recorder r, BCBeacon.BCProximity... proximities) throws Exception {
        BCTeam team = new BCTeam();
        team.setTeamID("team-1");
        team.getBeacons(false, r.as(BCTeamCallback.class));
        List<BCBeacon> beacons = new ArrayList<BCBeacon>(r.<List<BCBeacon>>next("onDidLoadBeacons"));
        Collections.sort(beacons, (a, b) -> a.getBeaconID().compareTo(b.getBeaconID()));
        List<BCBeacon> ranged = new ArrayList<BCBeacon>();
        for (int i = 0; i < proximities.length; i++) {
            BCBeacon beacon = beacons.get(i).copy();
            beacon.setProximity(proximities[i]);
            beacon.setRSSI(-60);
            beacon.setAccuracy(1.0);
            ranged.add(beacon);
        }
        return ranged;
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
