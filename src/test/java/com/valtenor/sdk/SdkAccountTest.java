/*
 * Drives the account manager through one session: app verification by token, login by credentials
 * along with the lookup lists it loads, then log-off and a failing retry. Results appends every
 * callback in arrival order, so each step waits for the list to reach a size and then reads the
 * entry at that index. The steps must stay in this order, because each index assumes all earlier
 * callbacks have already arrived.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK driven by its caller alone, not by the game app
public class SdkAccountTest extends CloudTestBase {

    /** Keeps what the account manager reports. */
    static class Results implements BCAccountManagerCallback {
        /**
         * A copy-on-write list, so callbacks can append to it while the test thread polls its size
         * in await.
         */
        final List<Object> got = new CopyOnWriteArrayList<Object>();
        @Override public void onDidVerifyApp(BCApp app) { got.add(app); }
        @Override public void onDidLogInPerson(BCPerson person) { got.add(person); }
        @Override public void onDidFailWithError(BCError error) { got.add(error); }
        @Override public void onDidLogOff() { got.add("logged off"); }
    }

    @Test
    public void verifiesAppAndCredentialsLoadsLookupsAndLogsOff() throws Exception {
        startPurring(TOKEN);
        final BCAccountManager accounts = BCAccountManager.getInstance();
        final Results results = new Results();

        accounts.verifyAppWithToken(TOKEN, results);
        // Verification adds exactly one entry, the BCApp, at index 0.
        await(() -> results.got.size() == 1);
        assertEquals("team-1", ((BCApp) results.got.get(0)).getTeamID());

        ValteNorSDK.setCredentialsWithUserName("standin-user", "standin-password");
        accounts.verifyCredentials(results);
        // The person lands at index 1, but the lookup lists may fill after that callback, so the
        // wait covers all five of them before any is read.
        await(() -> results.got.size() == 2 && accounts.getBeaconModes() != null && accounts.getSiteAccessTypes() != null
                && accounts.getTargetSpeeds() != null && accounts.getBeaconLoudnesses() != null && accounts.getPlatformTypes() != null);
        assertEquals("standin-user", ((BCPerson) results.got.get(1)).getUserName());
        assertTrue(accounts.isLoggedIn());
        assertEquals(5, accounts.getBeaconLoudnesses().size());
        assertEquals(3, accounts.getBeaconModes().size());
        // Each platform type's name must equal its enum constant's display name in lower case;
        // Locale.US keeps the lowercasing independent of the default locale.
        for (BCPlatformType type : accounts.getPlatformTypes()) {
            assertEquals(type.getName(), BCPlatformType.BCPlatform.getEnumFromInt(type.getPlatformTypeID())
                    .getDisplayName().toLowerCase(java.util.Locale.US));
        }

        accounts.logOff(results);
        // logOff reports at once, so index 2 is read without waiting.
        assertEquals("logged off", results.got.get(2));
        assertFalse(accounts.isLoggedIn());
        accounts.verifyCredentials(results); // no credentials are sent any more
        await(() -> results.got.size() == 4);
        // With the credentials gone, the same call now fails with 401, which is the fourth entry.
        assertEquals(401, ((BCError) results.got.get(3)).getStatusCode().intValue());
    }
}
