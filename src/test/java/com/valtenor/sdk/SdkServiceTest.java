package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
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

    /** Records the service's events by name. */
    static class Events implements IValteNorSDKServiceCallback {
        final List<String> names = new CopyOnWriteArrayList<String>();
        @Override public void onScanStart(String id, long t) { names.add("scanStart"); }
        @Override public void onScanStop(String id, long t) { names.add("scanStop"); }
        @Override public void onScanResult(String data) { names.add("scanResult"); }
        @Override public void onDidFailWithError(BCError error) { names.add("error " + error.getStatusCode()); }
        @Override public void onDidStartService() { names.add("start"); }
        @Override public void onDidEnterBackground() { names.add("background"); }
        @Override public void onDidEnterForeground() { names.add("foreground"); }
        @Override public void onDidEnterASite() { names.add("enterSite"); }
        @Override public void onDidExitAllSites() { names.add("exitAllSites"); }
    }

    @Test
    public void startsReportsAndStops() throws Exception {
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
        await(() -> events.names.contains("error 401"));
        await(() -> events.names.contains("scanStart"));
        byte[] record = new byte[31];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        java.nio.ByteBuffer.wrap(record, 9, 21).putLong(0x61687109905F4436L).putLong(0x91F8E602F514C96DL)
                .putShort((short) 1).putShort((short) 1).put((byte) -59);
        for (android.bluetooth.BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:01"), -60, record);
        }
        await(() -> events.names.contains("scanStop"));
        assertTrue(events.names.contains("scanResult"));

        BCMicroLocationManager.getInstance().didEnterBackground();
        BCMicroLocationManager.getInstance().didEnterForeground();
        ValteNorSDKService.didEnterSite();
        ValteNorSDKService.didExitSite();
        assertTrue(events.names.containsAll(java.util.Arrays.asList("background", "foreground", "enterSite", "exitAllSites")));

        stopPurring();
        assertEquals(ValteNorSDKService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(null, BleScanner.scanScheduleThread);
        ValteNorSDKService.unregisterValteNorSDKServiceCallback(events);
    }
}
