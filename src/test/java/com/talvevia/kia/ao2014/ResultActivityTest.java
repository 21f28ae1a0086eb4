package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvevia.kia.ao2014.animation.ReplayAnimResources;
import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.object.DatabaseManager;
import com.talvevia.kia.ao2014.object.ServerResponse;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    @Rule
    public GameServerRule game = new GameServerRule();

    @Test
    public void registeredPlayersSwingIsShownAndItsScoreSubmitted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a registered player, as RegisterConfirmActivity leaves one
        assertTrue(RestApi.doPost(Services.Api.REGISTER, GameServerRule.params("username", "ann", "score", "100")).isSuccessful());
        context.getSharedPreferences(context.getString(R.string.profile_name), 0).edit()
                .putBoolean("registered", true).putString("username", "ann").commit();
        Preferences.getInstance(context).setRegPlayerUsername("ann");

        // the swing as PlayActivity stores it and starts the result screen
        long scoreId = 1420070400000L;
        DatabaseManager db = DatabaseManager.getInstance(context);
        db.gamePlayed(scoreId, 45, "213301", true);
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
        assertEquals("45 / 60", ((TextView) activity.findViewById(R.id.result_score)).getText().toString());
        assertEquals("TIMING 20", ((TextView) activity.findViewById(R.id.result_timing)).getText().toString());
        assertEquals("POWER -10", ((TextView) activity.findViewById(R.id.result_power)).getText().toString());

        // the replay plays, then the result panel comes in
        View panel = activity.findViewById(R.id.result_panel);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ReplayAnimResources.getReplayDuration(4) + 100));
        assertNotNull(((ImageView) activity.findViewById(R.id.result_replay)).getDrawable());
        assertEquals(View.VISIBLE, panel.getVisibility());

        // the score goes to the server in the background; the answer marks it submitted
        View goOn = activity.findViewById(R.id.result_go_on);
        for (int i = 0; i < 100 && !goOn.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(goOn.isEnabled());
        assertEquals(45, db.getTotalScore(true));
        ServerResponse rank = RestApi.doPost(Services.Api.RANK, GameServerRule.params("page", "1", "size", "100", "username", "ann"));
        JSONObject ann = rank.getJsonResponse().getJSONArray("players").getJSONObject(0);
        assertEquals(145, ann.getInt("score"));

        goOn.performClick();
        assertEquals(MyScoreActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
