/*
 * Calls three static helpers of BCAccountManagerHelper directly, without starting the SDK or any
 * cloud. They filter beacons by sync status, order teams by name, and read a Bluetooth address out
 * of an advertisement packet.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK driven by its caller alone, not by the game app
public class SdkHelperTest {

    @Test
    public void filtersOnTheFlagGiven() {
        BCBeacon synced = new BCBeacon();
        synced.setBeaconID("synced");
        synced.setSyncStatus(BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        BCBeacon met = new BCBeacon();
        met.setBeaconID("met");
        // With false, only the beacon not marked synced is kept; met keeps its default status.
        assertEquals(Arrays.asList(met), BCAccountManagerHelper.filterBySynced(Arrays.asList(synced, met), false));
    }

    @Test
    public void sortsTeamsInTheOrderGiven() {
        List<BCTeam> teams = new ArrayList<BCTeam>();
        for (String name : new String[] {"alpha", "Beta"}) {
            // Gson fills only the name, which is all the sort looks at here.
            teams.add(new Gson().fromJson("{\"name\": \"" + name + "\"}", BCTeam.class));
        }
        // Beta first rules out a case-insensitive ascending order, under which alpha would lead.
        assertEquals("Beta", BCAccountManagerHelper.sortTeams(teams, false).get(0).getName());
    }

    @Test
    public void readsEveryByteOfTheAddress() {
        // With zero key bytes (3-4 and 15-16) the address words in bytes 18-23 come through as sent.
        byte[] packet = new byte[26];
        byte[] address = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC};
        // The six address bytes go to offsets 18 to 23 of an otherwise zero 26-byte packet.
        System.arraycopy(address, 0, packet, 18, 6);
        // The expected value is the six bytes, in order, as upper-case hex with no separators.
        assertEquals("123456789ABC", BCAccountManagerHelper.parseAddressAndSequence(packet, 3, 14)
                .get("BC_ADVERTISEMENT_DATA_BLUETOOTH_ADDRESS_STRING_KEY"));
    }
}
