package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.Services;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResultInstantWinTest {

    @Before
    @After
    public void resetSingletons() throws Exception {
        AppSingletons.reset();
    }


    @Rule
    public GameServerRule game = new GameServerRule();

    @Test
    public void winningSwingTakesItsPrizeAndMessageToMyResults() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(RestApi.doPost(Services.Api.REGISTER, GameServerRule.params("username", "bea")).isSuccessful());
        context.getSharedPreferences(context.getString(R.string.profile_name), 0).edit()
                .putBoolean("registered", true).putString("username", "bea").commit();
        Preferences.getInstance(context).setRegPlayerUsername("bea");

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
        for (int i = 0; i < 100 && !goOn.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        goOn.performClick();
        controller.pause().stop().destroy();

        Intent myResults = shadowOf(result).getNextStartedActivity();
        assertEquals(MyScoreActivity.class.getName(), myResults.getComponent().getClassName());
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
