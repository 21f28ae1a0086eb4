package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK driven by its caller alone, not by the game app
public class SdkLocalStorageTest extends CloudTestBase {

    @Test
    public void syncedBeaconsAreStoredAndComeBackWithCategoriesAndCustomValues() throws Exception {
        startPurring(TOKEN);
        Recorder r = new Recorder();
        BCTeam team = new BCTeam();
        team.setTeamID("team-1");
        BCTeamCallback beacons = r.as(BCTeamCallback.class);
        team.getBeacons(false, beacons); // met: cached
        r.next("onDidLoadBeacons");
        team.getBeacons(false, beacons); // synced onto the cached ones: stored
        BCBeacon synced = null;
        for (BCBeacon beacon : r.<List<BCBeacon>>next("onDidLoadBeacons")) {
            synced = "beacon-1".equals(beacon.getBeaconID()) ? beacon : synced;
        }

        // what the beacon manager reads back for a beacon it meets again and no longer holds
        BeaconStore store = ServiceLocator.InstanceHolder.INSTANCE.getInstance(BeaconStore.class);
        BCBeacon restored = store.findByIBeaconKey(synced.getIBeaconKey());
        assertEquals("beacon-1", restored.getBeaconID());
        assertEquals(BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_RESTORED, restored.getSyncStatus());
        assertEquals("Court", restored.getCategories()[0].getName());
        assertEquals("court", restored.getCategories()[0].getCustomValues()[0].getValue());
        assertEquals(5, restored.getCustomValues().length);
        assertEquals("type", restored.getCustomValues()[0].getKey());
        assertEquals("view", restored.getCustomValues()[0].getValue());
        assertEquals(synced.getBeaconID(), store.findByBluetoothAddress(synced.getBluetoothAddress()).getBeaconID());

        ValteNorSDK.setAppToken("another-token"); // a new token purges the cached beacons, stored ones too
        assertNull(store.findByIBeaconKey(synced.getIBeaconKey()));
        ValteNorSDK.setAppToken(TOKEN);
    }
}
