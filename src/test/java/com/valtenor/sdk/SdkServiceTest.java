package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK driven by its caller alone, not by the game app
public class SdkServiceTest extends CloudTestBase {

    /** Records that the service started. */
    static class Events implements IValteNorSDKServiceCallback {
        final List<String> names = new CopyOnWriteArrayList<String>();
        @Override public void onScanStart(String id, long t) {}
        @Override public void onScanStop(String id, long t) {}
        @Override public void onScanResult(String data) {}
        @Override public void onDidFailWithError(BCError error) {}
        @Override public void onDidStartService() { names.add("start"); }
        @Override public void onDidEnterBackground() {}
        @Override public void onDidEnterForeground() {}
        @Override public void onDidEnterASite() {}
        @Override public void onDidExitAllSites() {}
    }

    @Test
    public void startsAndStops() throws Exception {
        final Events events = new Events();
        ValteNorSDKService.registerValteNorSDKServiceCallback(events);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) app
                .getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        startPurring("unknown-token");
        assertTrue(events.names.contains("start"));
        stopPurring();
        assertEquals(ValteNorSDKService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(null, BleScanner.scanScheduleThread);
        ValteNorSDKService.unregisterValteNorSDKServiceCallback(events);
    }

    @Test
    public void stopWaitsForAScanRestartUnderWay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(((android.bluetooth.BluetoothManager) app.getSystemService(android.content.Context.BLUETOOTH_SERVICE))
                .getAdapter()).setEnabled(true);
        startPurring("unknown-token");
        // A schedule thread slow to stop (as one blocked in the radio would be) keeps the restart
        // that the radio's state change asks for under way while the SDK is stopped.
        BleScanner.scanScheduleThread.interrupt();
        BleScanner.scanScheduleThread.join();
        final long slowUntil = System.currentTimeMillis() + 500;
        BleScanner.scanScheduleThread = new Thread(() -> {
            while (System.currentTimeMillis() < slowUntil) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
        });
        BleScanner.scanScheduleThread.start();
        app.sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(200);
        // Stops the thread a failed stop would wait on forever.
        final boolean[] stuck = {false};
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                stuck[0] = true;
                BleScanner.scanScheduleThread.interrupt();
            } catch (InterruptedException ignored) {
            }
        });
        watchdog.start();
        stopPurring();
        watchdog.interrupt();
        watchdog.join();
        assertFalse(stuck[0]);
        assertEquals(null, BleScanner.scanScheduleThread);
    }

    /** A visit whose first exit waits (up to 5 s) until the other flush has reached a visit too, or waits for it. */
    static class SlowToExit extends BeaconSighting {
        static volatile Thread otherFlush;
        static final AtomicInteger exits = new AtomicInteger();

        @Override
        public void setExitDate(Date exitDate) {
            super.setExitDate(exitDate);
            long end = System.currentTimeMillis() + 5000;
            if (exits.incrementAndGet() == 1) {
                while (exits.get() == 1 && otherFlush.getState() != Thread.State.BLOCKED
                        && System.currentTimeMillis() < end) {
                    Thread.yield();
                }
            }
        }
    }

    @Test
    public void aSiteFlushedOnExitAndOnStopAtOnceSendsEachVisitOnce() throws Exception {
        startPurring(TOKEN);
        BeaconSightingCache cache = ServiceLocator.InstanceHolder.INSTANCE.getBeaconSightingCache();
        Map<String, BeaconSighting> visits = new HashMap<String, BeaconSighting>();
        visits.put("a", new SlowToExit());
        visits.put("b", new SlowToExit());
        cache.sightingsBySite.put("site-1", visits);
        SlowToExit.otherFlush = new Thread(() -> cache.flushSite("site-1")); // the stop's flush
        Thread exit = new Thread(() -> cache.flushSite("site-1")); // the ranging thread's, on the site's exit
        exit.start();
        while (SlowToExit.exits.get() == 0) {
            Thread.sleep(1);
        }
        SlowToExit.otherFlush.start();
        exit.join();
        SlowToExit.otherFlush.join();
        assertEquals(2, SlowToExit.exits.get());
        await(() -> cloud.list("beaconVisits").size() == 2);
    }
}
