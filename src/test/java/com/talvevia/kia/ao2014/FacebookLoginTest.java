/*
 * Exercises the Facebook login gate, which PlayActivity opens once the splash is marked shown,
 * against the rule's game server and the StandInGraph Facebook classes. Setup registers a friend
 * whose socialId is StandInGraph's first friend, then registers the player and marks them
 * registered in both the profile preferences and Preferences. Each test opens the gate through
 * openGate(), clicks the login button and waits for the gate to finish or for a dialog to appear.
 * It then checks the tied Facebook id in Preferences and the league returned by the server's
 * FRIENDS call. The cases cover a repeat login, a session lacking user_friends, a declined login,
 * a Turkish default locale and an account other than the tied one.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.StandInGraph;
import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.Services;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A registered player logs in with Facebook at the start-up gate: the account is tied on the server (POST_REGISTER). */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    @Rule
    public GameServerRule game = new GameServerRule();

    private Context app;
    /**
     * Kept so a test can pause the launcher and later deliver the gate's result back to it.
     */
    private ActivityController<PlayActivity> launch;
    /**
     * The intent PlayActivity used to start the gate; it is reused to build a second gate and to
     * route the result back.
     */
    private Intent gateIntent;

    @Before
    public void registeredPlayer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears state left by earlier tests before the players are registered.
        Screens.reset();
        // a friend already playing with their Facebook account, and the player as RegisterConfirmActivity leaves one
        Screens.register("alex.court", 90, "socialId", StandInGraph.FRIENDS[0][0]);
        Screens.register("sam.player", 40);
        // The registered flag in the profile preferences and the username in Preferences together
        // make the launcher treat the device as belonging to a registered player.
        app.getSharedPreferences(app.getString(R.string.profile_name), 0).edit().putBoolean("registered", true).commit();
        Preferences.getInstance(app).setRegPlayerUsername("sam.player");
    }

    /** The launcher, past the splash, opens the Facebook gate. */
    private LoginFacebookActivity openGate() {
        ((GameOnApplication) app).setSplashShown(true);
        launch = Robolectric.buildActivity(PlayActivity.class).setup();
        // Taken from the launcher's shadow instead of built by hand, so the gate gets exactly the
        // extras PlayActivity put in.
        gateIntent = shadowOf(launch.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginFacebookActivity.class.getName(), gateIntent.getComponent().getClassName());
        // Pauses the launcher as it would be while the gate is in front.
        launch.pause();
        return Robolectric.buildActivity(LoginFacebookActivity.class, gateIntent).setup().get();
    }

    @Test
    public void facebookLoginTiesTheAccountAndWaitsForTheFriendsLeague() throws Exception {
        LoginFacebookActivity login = openGate();
        assertEquals(app.getString(R.string.login_with_facebook),
                ((TextView) login.findViewById(R.id.login_or_register_text)).getText().toString());

        login.findViewById(R.id.loginFbButton).performClick();
        // The login runs asynchronously, so the test polls until the gate finishes itself.
        Screens.waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(StandInGraph.USER_ID, Preferences.getInstance(app).getTiedFacebookId());

        // the server knows the account and its friends: the friends league holds both players
        JSONArray league = RestApi.doPost(Services.Api.FRIENDS, GameServerRule.params("username", "sam.player")).getJsonArrayResponse();
        // Two entries: the friend registered with StandInGraph.FRIENDS[0][0] comes first, and the
        // player, now carrying StandInGraph.USER_ID as socialId, comes second.
        assertEquals(2, league.length());
        assertEquals("alex.court", league.getJSONObject(0).getString("username"));
        assertEquals(StandInGraph.USER_ID, league.getJSONObject(1).getString("socialId"));

        // a second login with the tied account leaves the server's tie and friends as they were
        LoginFacebookActivity again = Robolectric.buildActivity(LoginFacebookActivity.class, gateIntent).setup().get();
        again.findViewById(R.id.loginFbButton).performClick();
        Screens.waitUntil(again::isFinishing);
        assertEquals(2, RestApi.doPost(Services.Api.FRIENDS, GameServerRule.params("username", "sam.player")).getJsonArrayResponse().length());

        // the gate is passed for good: the tutorial comes next
        shadowOf(launch.get()).receiveResult(gateIntent, shadowOf(login).getResultCode(), null);
        assertTrue(Preferences.getInstance(app).getLoginWithFacebookRequested());
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(launch.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void anOpenSessionWithoutTheFriendsPermissionIsAskedForItAtLogin() throws Exception {
        // Opens a session with only public_profile and email before the gate appears, so the login
        // has to ask for user_friends on top.
        Session.openActiveSession(null, true, Arrays.asList("public_profile", "email"), null);
        shadowOf(Looper.getMainLooper()).idle();
        LoginFacebookActivity login = openGate();
        login.findViewById(R.id.loginFbButton).performClick();
        Screens.waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(Session.getActiveSession().isPermissionGranted("user_friends"));
    }

    @Test
    public void aCancelledLoginHidesTheSpinnerAndStaysOnTheGate() throws Exception {
        // Makes the next login be declined.
        Session.setUserDeclines(true);
        LoginFacebookActivity login = openGate();
        login.findViewById(R.id.loginFbButton).performClick();
        // A declined login settles on the main looper, so idling it is enough here without
        // polling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loginFacebookProgress).getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aTurkishDeviceAsksForThePermissionsByTheirGraphNames() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            LoginFacebookActivity login = openGate();
            login.findViewById(R.id.loginFbButton).performClick();
            Screens.waitUntil(login::isFinishing);
            assertEquals(Arrays.asList("public_profile", "email", "user_friends"), Session.getActiveSession().getPermissions());
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anotherFacebookAccountThanTheTiedOneIsRefused() throws Exception {
        // Ties a different id both locally and on the server before the gate opens, so the account
        // StandInGraph logs in with does not match it.
        Preferences.getInstance(app).setTiedFacebookId("100000000000099");
        RestApi.doPost(Services.Api.POST_REGISTER, GameServerRule.params("username", "sam.player",
                "socialId", "100000000000099", "friends", StandInGraph.FRIENDS[0][0]));
        LoginFacebookActivity login = openGate();

        login.findViewById(R.id.loginFbButton).performClick();
        // A refused account shows a dialog instead of finishing the gate.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.post_register_incorrect_facebook),
                ((TextView) alert.findViewById(R.id.message)).getText().toString());
        assertFalse(login.isFinishing());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loginFacebookProgress).getVisibility());
        // The refused login replaces neither the local tie nor the socialId the server holds.
        assertEquals("100000000000099", Preferences.getInstance(app).getTiedFacebookId());
        JSONArray league = RestApi.doPost(Services.Api.FRIENDS, GameServerRule.params("username", "sam.player")).getJsonArrayResponse();
        assertEquals("100000000000099", league.getJSONObject(1).getString("socialId"));
    }
}
