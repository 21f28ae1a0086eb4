/*
 * Checks the store that keeps synced beacons. It covers what a stored beacon reads back as, how a
 * new app token clears the store, and whether saves from two threads at once keep their values. It
 * also checks that saving a changed beacon or deleting one leaves the category values other
 * beacons share. Each test starts from stored(), which loads the team's beacons twice, because the
 * second load is the one that stores them. Two tests end by switching the token away and back,
 * which clears the store for whatever runs next.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK driven by its caller alone, not by the game app
public class SdkLocalStorageTest extends CloudTestBase {

    /** Starts the SDK and loads the team's beacons twice, so they are stored; by id. */
    private static Map<String, BCBeacon> stored() throws Exception {
        // Each test starts the SDK through this call.
        startPurring(TOKEN);
        Recorder r = new Recorder();
        BCTeam team = new BCTeam();
        team.setTeamID("team-1");
        BCTeamCallback beacons = r.as(BCTeamCallback.class);
        team.getBeacons(false, beacons); // met: cached
        r.next("onDidLoadBeacons");
        team.getBeacons(false, beacons); // synced onto the cached ones: stored
        Map<String, BCBeacon> byID = new HashMap<String, BCBeacon>();
        // The second load's beacons, keyed by id.
        for (BCBeacon beacon : r.<List<BCBeacon>>next("onDidLoadBeacons")) {
            byID.put(beacon.getBeaconID(), beacon);
        }
        return byID;
    }

    @Test
    public void syncedBeaconsAreStoredAndComeBackWithCategoriesAndCustomValues() throws Exception {
        BCBeacon synced = stored().get("beacon-1");

        // what the beacon manager reads back for a beacon it meets again and no longer holds
        BeaconStore store = ServiceLocator.InstanceHolder.INSTANCE.getInstance(BeaconStore.class);
        // Read by iBeacon key, the beacon comes back marked RESTORED with its categories, their
        // custom values and its own five custom values in stored order.
        BCBeacon restored = store.findByIBeaconKey(synced.getIBeaconKey());
        assertEquals("beacon-1", restored.getBeaconID());
        assertEquals(BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_RESTORED, restored.getSyncStatus());
        assertEquals("Court", restored.getCategories()[0].getName());
        assertEquals("court", restored.getCategories()[0].getCustomValues()[0].getValue());
        assertEquals(5, restored.getCustomValues().length);
        assertEquals("type", restored.getCustomValues()[0].getKey());
        assertEquals("view", restored.getCustomValues()[0].getValue());
        // A lookup by Bluetooth address reaches the same beacon.
        assertEquals(synced.getBeaconID(), store.findByBluetoothAddress(synced.getBluetoothAddress()).getBeaconID());

        ValteNorSDK.setAppToken("another-token"); // a new token purges the cached beacons, stored ones too
        assertNull(store.findByIBeaconKey(synced.getIBeaconKey()));
        // Puts the test token back after the purge.
        ValteNorSDK.setAppToken(TOKEN);
    }

    @Test
    public void beaconsSavedFromTwoThreadsAtOnceKeepTheirValues() throws Exception {
        Map<String, BCBeacon> byID = stored();
        List<BCBeacon> beacons = new ArrayList<BCBeacon>(byID.values());
        BeaconStore store = ServiceLocator.InstanceHolder.INSTANCE.getInstance(BeaconStore.class);
        AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        // Both threads save the same beacon objects 100 times over, and each round checks whether
        // either thread has already failed so both stop early.
        Runnable syncs = () -> { // as the fetch threads and the main thread both sync beacons
            try {
                for (int i = 0; i < 100 && failure.get() == null; i++) {
                    for (BCBeacon beacon : beacons) {
                        store.saveBeacon(beacon);
                    }
                }
            } catch (RuntimeException e) {
                // Kept in an AtomicReference because the lambda cannot assign a local, and so the
                // test thread can see a failure from the other thread.
                failure.set(e);
            }
        };
        Thread other = new Thread(syncs);
        other.start();
        // Runs on the test thread at the same time as the other thread.
        syncs.run();
        // join makes the other thread's writes, including any failure it set, visible before the
        // checks.
        other.join();
        assertNull(failure.get());
        BCCategory court = store.findByIBeaconKey(byID.get("beacon-1").getIBeaconKey()).getCategories()[0];
        // After all the concurrent saves, the Court category still carries its value.
        assertEquals("court", court.getCustomValues()[0].getValue());
    }

    @Test
    public void savingAgainOrDeletingKeepsTheValuesOfEveryBeacon() throws Exception {
        Map<String, BCBeacon> byID = stored();
        BeaconStore store = ServiceLocator.InstanceHolder.INSTANCE.getInstance(BeaconStore.class);

        // A copy, so the beacon in the map keeps its original values.
        BCBeacon view = byID.get("beacon-1").copy();
        BCCustomValue type = new BCCustomValue();
        type.setCustomValueID("cv-1");
        type.setKey("type");
        type.setValue("web");
        view.setCustomValues(new BCCustomValue[] {type});
        // Its five custom values are replaced by one with the value web.
        store.saveBeacon(view); // saved again with a changed value
        assertEquals("web", store.findByIBeaconKey(view.getIBeaconKey()).getCustomValues()[0].getValue());

        store.deleteBeacon(view); // the quiz beacon has its Court category too
        BCCategory court = store.findByIBeaconKey(byID.get("beacon-3").getIBeaconKey()).getCategories()[0];
        // Deleting beacon-1 must leave exactly the one Court value on beacon-3, which shares that
        // category.
        assertEquals(1, court.getCustomValues().length);
        assertEquals("court", court.getCustomValues()[0].getValue());

        // Clears the store and restores the token.
        ValteNorSDK.setAppToken("another-token"); // nothing stays stored
        ValteNorSDK.setAppToken(TOKEN);
    }
}
