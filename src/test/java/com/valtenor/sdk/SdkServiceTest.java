package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
}
