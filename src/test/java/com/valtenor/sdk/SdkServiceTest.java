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
}
