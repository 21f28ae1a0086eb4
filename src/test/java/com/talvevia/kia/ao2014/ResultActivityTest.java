/*
 * Checks the result screen shown after a swing. It covers the texts built from the intent extras
 * and the replay animation followed by the result panel. It also covers the background score
 * submission that enables the go-on button, and the prize extras passed to MyScoreActivity on an
 * instant win. One test checks the rate dialog when no installed app can handle its intent. Each
 * test runs between two calls to AppSingletons.reset, before and after.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvevia.kia.ao2014.animation.ReplayAnimResources;
import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.dialog.RateAppDialog;
import com.talvevia.kia.ao2014.object.DatabaseManager;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    @Before
    @After
    public void resetSingletons() throws Exception {
        AppSingletons.reset();
    }

    @Rule
    public GameServerRule game = new GameServerRule();

    @Test
    public void registeredPlayersSwingIsShownAndItsScoreSubmitted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ann starts with 100 server points, so the 145 expected below is 100 plus this swing's
        // 45.
        Screens.register("ann", 100);
        Screens.signIn("ann");

        // the swing as PlayActivity stores it and starts the result screen
        long scoreId = 1420070400000L;
        DatabaseManager db = DatabaseManager.getInstance(context);
        db.gamePlayed(scoreId, 45, "213301", true);
        // The swing is stored, yet the total read with true is 0 until the submission succeeds and
        // it becomes 45.
        assertEquals(0, db.getTotalScore(true));
        Intent intent = new Intent(context, ResultActivity.class);
        intent.putExtra("swing_score_id", scoreId);
        intent.putExtra("swing_score", 45);
        intent.putExtra("swing_score_timing", 20);
        intent.putExtra("swing_score_power", -10);
        intent.putExtra("swing_score_max", 60);
        intent.putExtra("swing_score_level", 4);
        intent.putExtra("serve_code", 213301);

        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        assertEquals("SLOW SERVE", ((TextView) activity.findViewById(R.id.result_serve_title)).getText().toString());
        // The score is shown as score / max, here 45 / 60.
        assertEquals("45 / 60", ((TextView) activity.findViewById(R.id.result_score)).getText().toString());
        assertEquals("TIMING 20", ((TextView) activity.findViewById(R.id.result_timing)).getText().toString());
        // A negative power keeps its minus sign on screen.
        assertEquals("POWER -10", ((TextView) activity.findViewById(R.id.result_power)).getText().toString());

        // the replay plays, then the result panel comes in
        View panel = activity.findViewById(R.id.result_panel);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // ReplayAnimResources gives the replay's length for level 4; idling the main looper 100 ms
        // beyond it lets the replay end and the panel come in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ReplayAnimResources.getReplayDuration(4) + 100));
        assertNotNull(((ImageView) activity.findViewById(R.id.result_replay)).getDrawable());
        assertEquals(View.VISIBLE, panel.getVisibility());

        // the score goes to the server in the background; the answer marks it submitted
        View goOn = activity.findViewById(R.id.result_go_on);
        // Go-on is enabled only once the server has answered, so waiting on it marks the end of
        // the submission.
        Screens.waitUntil(goOn::isEnabled);
        assertEquals(45, db.getTotalScore(true));
        assertEquals(145, Screens.serverScore("ann"));

        goOn.performClick();
        assertEquals(MyScoreActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateTappedOnADeviceWithoutAStoreAppClosesTheDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities(true), starting an intent that nothing resolves throws
        // ActivityNotFoundException. The test expects the dialog to close anyway and store the
        // no-thanks choice.
        shadowOf(app).checkActivities(true);
        RateAppDialog dialog = new RateAppDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        dialog.findViewById(R.id.rateButton).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Preferences.getInstance(app).getRateNoThanks());
    }

    @Test
    public void winningSwingTakesItsPrizeAndMessageToMyResults() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Screens.register("bea", 0);
        Screens.signIn("bea");

        // a swing of 58, at or above the stand-in's instant-win score
        Intent swing = new Intent(context, ResultActivity.class);
        swing.putExtra("swing_score_id", 1420070500000L);
        swing.putExtra("swing_score", 58);
        swing.putExtra("swing_score_max", 60);
        swing.putExtra("swing_score_level", 4);
        swing.putExtra("serve_code", 213300);
        ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class, swing).setup();
        ResultActivity result = controller.get();
        View goOn = result.findViewById(R.id.result_go_on);
        // The button enables once the submission is answered, and only then is the prize data
        // ready to pass on.
        Screens.waitUntil(goOn::isEnabled);
        goOn.performClick();
        // The intent is read after the activity is destroyed; the shadow keeps what was recorded.
        controller.pause().stop().destroy();

        Intent myResults = shadowOf(result).getNextStartedActivity();
        assertEquals(MyScoreActivity.class.getName(), myResults.getComponent().getClassName());
        // The prize name, icon, quantity and message all travel as extras to MyScoreActivity.
        assertEquals("Sheridan Player Towel", myResults.getStringExtra("instant_win_prize_name"));
        assertEquals("icon_towel", myResults.getStringExtra("instant_win_icon"));
        assertEquals(1, myResults.getIntExtra("instant_win_prize_quantity", 0));
        assertEquals("Instant win! Your prize is waiting in My Prizes.", myResults.getStringExtra("score_status_message"));
        // the prize is the player's now, under the code the screen was given
        JSONArray mine = RestApi.doGet(Services.Api.MY_PRIZE, GameServerRule.params("username", "bea")).getJsonArrayResponse();
        assertEquals(1, mine.length());
        assertEquals(myResults.getStringExtra("instant_win_prize_code"), mine.getJSONObject(0).getString("code"));
        assertFalse(myResults.getStringExtra("instant_win_prize_code").isEmpty());
    }
}
