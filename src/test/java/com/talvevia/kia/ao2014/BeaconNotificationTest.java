/*
 * Runs the app's beacon path end to end under Robolectric with a local cloud server. Each test
 * starts the SDK service as the app would after a radio-on broadcast. It then feeds scan callbacks
 * with hand-built iBeacon or ValteNor advertisement records until the expected notification id
 * appears. From the notification, it checks the intent the content PendingIntent would open. The
 * server is shared by all tests and stopped after the class; the SDK service is destroyed after
 * each test. Notification ids seen here are 100001, 100002, 100003 and 200001.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.valtenor.sdk.ValteNorSDKService;

import cloudapi.CloudServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's beacon job from GameOnApplication on: the radio (Robolectric's Bluetooth shadow) hears a
 * beacon, the SDK syncs it with the cloud stand-in (beacons of stubs/cloudapi/cloud-data.json) and
 * ranges it, and the app posts the notification its custom values describe.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconNotificationTest {

    /**
     * This field is static so one server serves every test. Its URL reaches the SDK through the
     * valtenor.api.url system property.
     */
    private static CloudServer cloud;

    private GameOnApplication app;
    private BluetoothAdapter radio;
    private NotificationManager notifications;
    private ServiceController<ValteNorSDKService> sdk;

    @Before
    public void startApp() throws Exception {
        // The server is started on the first test only, and later tests reuse it.
        if (cloud == null) {
            cloud = new CloudServer();
            // cloud.start() returns the base URL that the SDK is pointed at.
            System.setProperty("valtenor.api.url", cloud.start());
        }
        app = (GameOnApplication) RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Scans register on this adapter's shadow, and advertise() reads their callbacks from it.
        radio = BluetoothAdapter.getDefaultAdapter();
        shadowOf(radio).setEnabled(true);
        // The network location provider is switched on for the SDK.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The system tells the app that the radio is on; a second later it starts the SDK.
        radioChanged(BluetoothAdapter.STATE_ON);
        // The radio-on broadcast must have asked for the SDK service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ValteNorSDKService.class.getName(), start.getComponent().getClassName());
        // The service is built with the same intent and goes through onCreate and onStartCommand,
        // with flags 0 and start id 1.
        sdk = Robolectric.buildService(ValteNorSDKService.class, start).create().startCommand(0, 1);
    }

    /**
     * This clears the property, so later test classes do not inherit the server's URL.
     */
    @AfterClass
    public static void stopCloud() {
        if (cloud != null) {
            cloud.stop();
            cloud = null;
            System.clearProperty("valtenor.api.url");
        }
    }

    @After
    public void stopApp() {
        // The radio is turned off before the service is destroyed, matching the app's shutdown
        // order.
        radioChanged(BluetoothAdapter.STATE_OFF);
        sdk.destroy();
    }

    /**
     * The main looper is idled for 2 s of looper time, which covers the app's one-second delay
     * before it starts the SDK.
     */
    private void radioChanged(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** iBeacon layout: Apple's company id, the proximity UUID of the beacons, major, minor, power -59 dBm at 1 m. */
    private static byte[] iBeacon(int major, int minor) {
        // The record is 62 bytes, and the bytes not set below stay zero.
        byte[] r = new byte[62];
        // These header bytes fill positions 0 to 8.
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        String uuid = "61687109905F443691F8E602F514C96D";
        // Each pair of hex digits becomes one byte, filling positions 9 to 24.
        for (int i = 0; i < 16; i++) {
            r[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are big-endian; for example, major 1 gives r[25] = 0 and r[26] = 1.
        r[25] = (byte) (major >> 8);
        r[26] = (byte) major;
        r[27] = (byte) (minor >> 8);
        r[28] = (byte) minor;
        // The power byte goes at position 29, just after the minor.
        r[29] = (byte) -59;
        return r;
    }

    /** ValteNor layout, ad type 1 (mode 2): model, firmware 1.2.0, power -59 dBm at 1 m, battery, Bluetooth address. */
    private static byte[] valteNorAd(byte... address) {
        byte[] r = new byte[62];
        // This header fills positions 0 to 11, and the rest of the record is zero except the bytes
        // set below.
        byte[] head = {2, 1, 6, 0x1B, (byte) 0xFF, 0x04, 0x01, 0x21, 0x01, 0x0A, 0x01, 0x20};
        System.arraycopy(head, 0, r, 0, head.length);
        // The power goes at position 20 and the battery value at 21.
        r[20] = (byte) -59;
        r[21] = 90;
        // Exactly six address bytes go at positions 22 to 27; fewer than six makes arraycopy
        // throw.
        System.arraycopy(address, 0, r, 22, 6);
        return r;
    }

    /** Lets the radio hear the advertisements until the app posts notification id, or until millis pass. */
    private Notification advertise(int id, long millis, byte[]... records) throws InterruptedException {
        // The same remote device is used for every record, and only the record bytes tell beacons
        // apart.
        BluetoothDevice device = radio.getRemoteDevice("C0:FF:EE:00:00:01");
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The callbacks are copied first, so a callback that starts or stops a scan during
            // delivery does not change the list being iterated.
            List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(shadowOf(radio).getLeScanCallbacks());
            for (BluetoothAdapter.LeScanCallback scan : scans) {
                for (byte[] record : records) {
                    // Every record is delivered at RSSI -60 in each round.
                    scan.onLeScan(device, -60, record);
                }
            }
            // The main looper is idled so work the SDK and app posted, including the notification,
            // runs before the check.
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(notifications).getNotification(id);
            if (n != null) {
                return n;
            }
            // Rounds are 100 ms apart, and the method returns null once millis have passed without
            // that notification.
            Thread.sleep(100);
        }
        return null;
    }

    private static Intent lastIntent(Notification n) {
        // The PendingIntent can hold a stack of intents, and the last one is the screen opened on
        // top.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void viewBeaconOpensBeaconNotificationWithHeadingAndParagraphs() throws Exception {
        // The iBeacon with major 1 and minor 1 is expected to post id 100001, and the test waits
        // up to 30 s.
        Notification n = advertise(100001, 30000, iBeacon(1, 1));

        assertNotNull(n);
        Intent open = lastIntent(n);
        assertEquals(BeaconNotificationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Welcome to the court", open.getStringExtra("heading"));
        // The content is the paragraphs, each followed by a blank line.
        assertEquals("First paragraph.\n\nSecond paragraph.\n\n", open.getStringExtra("content"));
        assertTrue(open.getBooleanExtra("beacon_triggered", false));
    }

    @Test
    public void webBeaconOpensItsLink() throws Exception {
        // This beacon is matched by its Bluetooth address, which ends in 0x02.
        Notification n = advertise(100002, 30000, valteNorAd((byte) 0x00, (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x02));

        assertNotNull(n);
        // Here the content PendingIntent holds a single VIEW intent for the link.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1/schedule", open.getDataString());
    }

    @Test
    public void quizBeaconOpensTheQuiz() throws Exception {
        // Minor 3 selects the quiz beacon.
        Notification n = advertise(100003, 30000, iBeacon(1, 3));

        assertNotNull(n);
        Intent open = lastIntent(n);
        assertEquals(QuizActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("beacon_triggered", false));
    }

    @Test
    public void beaconIsNotNotifiedAgainBeforeItsTimeout() throws Exception {
        assertNotNull(advertise(100001, 30000, iBeacon(1, 1)));
        // This clears the posted notification, so a repeat would be seen again by id.
        notifications.cancelAll();

        // Several more ranging passes see the beacon, within its 120 minutes.
        assertNull(advertise(100001, 4000, iBeacon(1, 1)));
    }

    @Test
    public void beaconsOfEverySiteInOneUpdateNotify() throws Exception {
        // A beacon without a site, then it and a beacon of site-1 in the same ranging passes.
        assertNotNull(advertise(200001, 30000, iBeacon(2, 1)));

        // Adding the site-1 beacon in the same passes must still post its own notification, even
        // though the site-less beacon is heard too.
        assertNotNull(advertise(100001, 30000, iBeacon(2, 1), iBeacon(1, 1)));
    }

    @Test
    public void radioOffStopsTheSdk() {
        // Turning the radio off during the test must ask the system to stop the SDK service.
        radioChanged(BluetoothAdapter.STATE_OFF);

        Intent stop = shadowOf(app).getNextStoppedService();
        assertNotNull(stop);
        assertEquals(ValteNorSDKService.class.getName(), stop.getComponent().getClassName());
    }
}
