package com.talvevia.kia.ao2014.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvevia.kia.ao2014.GameServerRule;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.object.ServerResponse;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestApiTest {

    @Rule
    public GameServerRule game = new GameServerRule();

    private static ServerResponse register(String username, String score) {
        return RestApi.doPost(Services.Api.REGISTER, GameServerRule.params("firstName", "Ann", "lastName", "Lee",
                "email", "ann@example.com", "msisdn", "0400000000", "country", "Australia",
                "username", username, "socialId", "", "friends", "", "optin", "false", "score", score,
                "os", "Android", "locked", "false"));
    }

    @Test
    public void registeredScoresComeBackOnTheLeaderboard() throws Exception {
        ServerResponse reg = register("ann", "120");
        assertTrue(reg.isSuccessful());
        assertEquals("ann", reg.getJsonResponse().getString("username"));
        register("bob", "300");

        ServerResponse score = RestApi.doPost(Services.Api.SCORE, GameServerRule.params("username", "ann", "score", "10", "type", "QUIZ"));
        assertFalse(score.isErrorMessageReturned());
        assertTrue(score.isSuccessful());

        // read as LeaderBoardActivity.GetLeaderBoard does
        ServerResponse rank = RestApi.doPost(Services.Api.RANK, GameServerRule.params("page", "1", "size", "100", "username", "ann"));
        assertTrue(rank.isSuccessful());
        JSONObject body = rank.getJsonResponse();
        assertEquals(2, body.optInt("rank"));
        JSONArray players = body.optJSONArray("players");
        assertEquals(2, players.length());
        assertEquals("bob", players.getJSONObject(0).getString("username"));
        assertEquals("ann", players.getJSONObject(1).getString("username"));
        assertEquals(130, players.getJSONObject(1).getInt("score"));
    }

    @Test
    public void errorBodyOfARefusedRequestIsShownAsTheMessage() {
        register("ann", "0");

        ServerResponse taken = register("ann", "0");

        assertFalse(taken.isSuccessful());
        assertTrue(taken.isErrorMessageReturned());
        assertEquals("The username ann is already taken", taken.getErrorMessage());
    }
}
