/*
 * Checks the overall leaderboard screen against the rule's game server. The cases are ranks loaded
 * 100 at a time, the signed-in player's rank and score, sharing to StandInGraph's feed, the terms
 * link, and the prompt shown to an unregistered player. The first test seeds 103 players above the
 * player plus local games in DatabaseManager, then opens the screen from the drawer. It then
 * scrolls the ScrollView to the bottom to load the second page. The second test starts
 * unregistered and follows the RegisterActivity result back to a new board.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.StandInGraph;
import com.talvevia.kia.ao2014.object.DatabaseManager;
import com.talvevia.kia.ao2014.object.NavigationItems.NavigationGroupItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LeaderBoardActivityTest {

    @Rule
    public GameServerRule game = new GameServerRule();

    private DatabaseManager db;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        db = DatabaseManager.getInstance(Screens.context());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void leaderboardLoadsTheNextRankPageAtTheBottomAndShares() throws Exception {
        // 103 players above ann; the 100th and 101st tie across the page boundary
        for (int i = 0; i < 103; i++) {
            // Traced: i=0 gives 2000, i=99 gives 1010, i=100 gives 2000-990-0=1010, i=101 gives
            // 1000 and i=102 gives 990, so p099 and p100 share 1010.
            Screens.register(String.format("p%03d", i), 2000 - 10 * Math.min(i, 99) - 10 * Math.max(0, i - 100));
        }
        Screens.register("ann", 70);
        Screens.signIn("ann");
        // Three local games, two marked submitted; the two submitted ones add up to 70, the score
        // the server holds and myScore shows.
        db.gamePlayed(1000L, 40, "213301", true);
        db.gamePlayed(2000L, 30, "213302", true);
        db.gamePlayed(3000L, 25, "213303", true);
        db.gameScoreSubmitted(1000L);
        db.gameScoreSubmitted(2000L);

        LeaderBoardActivity screen = Screens.start(LeaderBoardActivity.class,
                Screens.fromDrawer(NavigationGroupItem.OverallLeaderboard));
        final ViewGroup rows = (ViewGroup) screen.findViewById(R.id.overallScoreList);
        // The first page holds 100 rows.
        Screens.waitFor(() -> rows.getChildCount() == 100);
        // 102 distinct scores lie above 70 (2000 down to 1010, then 1000 and 990), so tied players
        // share a rank and the player is 103rd.
        assertEquals("103", text(screen.getWindow().getDecorView(), R.id.myRank));
        assertEquals("70", text(screen.getWindow().getDecorView(), R.id.myScore));
        // Rank 1 shows a badge with empty text instead of a number.
        assertEquals("", text(rows.getChildAt(0), R.id.overallRank)); // the first-place badge
        assertEquals("p000", text(rows.getChildAt(0), R.id.leaderName));
        // Scores are shown with a grouping separator.
        assertEquals("2,000", text(rows.getChildAt(0), R.id.leaderScore));
        assertEquals("100", text(rows.getChildAt(99), R.id.overallRank));

        // the player scrolls to the end of the list: page 2 is asked for and appended
        ((ScrollView) screen.findViewById(R.id.overall_scroll)).scrollTo(0, rows.getHeight());
        Screens.waitFor(() -> rows.getChildCount() == 104);
        // p100 ties p099 and repeats rank 100; ranking then continues at 101, not 102.
        String[][] page2 = { { "100", "p100" }, { "101", "p101" }, { "102", "p102" }, { "103", "ann" } };
        for (int i = 0; i < page2.length; i++) {
            assertEquals(page2[i][0], text(rows.getChildAt(100 + i), R.id.overallRank));
            assertEquals(page2[i][1], text(rows.getChildAt(100 + i), R.id.leaderName));
        }

        int posts = StandInGraph.getFeed().size();
        screen.findViewById(R.id.leaderboard_share).performClick();
        Screens.waitFor(() -> StandInGraph.getFeed().size() == posts + 1);
        assertTrue(StandInGraph.getFeed().get(posts).getString("message").startsWith("I just made it on the global scoreboard"));

        TextView terms = (TextView) screen.findViewById(R.id.overall_desc);
        Spanned text = (Spanned) terms.getText();
        // The clickable span runs from its start to the end of the description.
        assertEquals("Terms and Conditions", text.subSequence(text.getSpanStart(link(text)), text.length()).toString());
        // Calling onClick directly has the same effect as a tap on the link.
        link(text).onClick(terms);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CompetitionTCActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void anUnregisteredPlayerGetsTheRegisterPromptAndTheBoardAfterRegistering() {
        LeaderBoardActivity screen = Screens.start(LeaderBoardActivity.class,
                Screens.fromDrawer(NavigationGroupItem.OverallLeaderboard));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.overallNotRegistered).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.overallScoresView).getVisibility());

        screen.findViewById(R.id.overallScoreRegister).performClick();
        ShadowActivity.IntentForResult register = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
        // The screen reacts to this result code from the register screen by starting a new
        // LeaderBoardActivity and finishing itself.
        shadowOf(screen).receiveResult(register.intent, 7341, null);
        assertEquals(LeaderBoardActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private static ClickableSpan link(Spanned text) {
        // Returns the first ClickableSpan; indexing throws if the text has none.
        return text.getSpans(0, text.length(), ClickableSpan.class)[0];
    }
}
