/*
 * Drives the my-results screen against a seeded local database and the GameServerRule, then reads
 * what the screen draws. Each test seeds games through DatabaseManager, starts the screen through
 * Screens and checks its rows, totals, dialogs and the activities it starts. The first test covers
 * an unregistered player: the list order, the totals, boasting one score to the feed and the
 * register button. The other two cover the prize and status dialogs passed in as extras, and a
 * signed-in player whose entries count only submitted scores.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.StandInGraph;
import com.talvevia.kia.ao2014.dialog.InstantPrizeDialog;
import com.talvevia.kia.ao2014.dialog.TextDialog;
import com.talvevia.kia.ao2014.object.DatabaseManager;
import com.talvevia.kia.ao2014.object.NavigationItems.NavigationGroupItem;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyScoreActivityTest {

    /**
     * Millisecond spans, so "now - 3 * DAY" is 259,200,000 ms before now and that row reads "3
     * DAYS AGO".
     */
    private static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

    @Rule
    public GameServerRule game = new GameServerRule();

    private DatabaseManager db;
    private long now;

    @Before
    public void setUp() throws Exception {
        // Clears shared state left by an earlier test, so the database holds only the games this
        // test seeds.
        Screens.reset();
        db = DatabaseManager.getInstance(Screens.context());
        // Read once, so every seeded time is relative to the same instant.
        now = System.currentTimeMillis();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void myResultsListsScoresNewestFirstAndBoastsOneToTheFeed() throws Exception {
        db.gamePlayed(now - 3 * DAY, 30, "213301", false);
        db.gamePlayed(now - 2 * HOUR, 80, "213310", false);
        db.gamePlayed(now - 5 * MIN, 55, "213305", false);
        // The quiz score takes no time argument and ends up newest. Its row shows a seconds count
        // that depends on how long start-up took, which is why the first row uses a pattern.
        db.quizScoreSubmitted(20);

        Intent intent = Screens.fromDrawer(NavigationGroupItem.MyResult);
        MyScoreActivity screen = Screens.start(MyScoreActivity.class, intent);

        ViewGroup list = (ViewGroup) screen.findViewById(R.id.myScoreList);
        assertEquals(5, list.getChildCount()); // the register button, then one row a score
        // Expected rows newest first, each as value, level label and age pattern. Row i is child i
        // + 1 because child 0 is the register button.
        String[][] rows = { { "20", "QUIZ", "\\d+ SECS? AGO" }, { "55", "SLICE (MED)", "5 MINS AGO" },
                { "80", "BOMB (HARD)", "2 HRS AGO" }, { "30", "SLOW (EASY)", "3 DAYS AGO" } };
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i + 1);
            assertEquals(rows[i][0], text(row, R.id.myscore));
            assertEquals(rows[i][1], text(row, R.id.gameLevel));
            assertTrue(text(row, R.id.timeAgo), text(row, R.id.timeAgo).matches(rows[i][2]));
        }
        // 185 is 20 + 55 + 80 + 30, every score counted while unregistered, padded to six
        // characters with leading spaces.
        assertEquals("   185", ((TextView) screen.findViewById(R.id.my_total_score)).getText().toString());
        assertEquals("Register now to turn 185 points into entries to win",
                ((TextView) screen.findViewById(R.id.entries_to_win)).getText().toString());

        // boasting the 55: Facebook login, publish permission, then the post
        int posts = StandInGraph.getFeed().size();
        // Child 2 is the second score row, the 55, because child 0 is the register button and
        // child 1 is the quiz.
        final Button boast = (Button) list.getChildAt(2).findViewById(R.id.fbShare);
        boast.performClick();
        // The share finishes asynchronously, and the button is disabled once it is done; waiting
        // for that keeps the feed checks below from racing it.
        Screens.waitFor(() -> !boast.isEnabled());
        assertEquals("BOASTED", boast.getText().toString());
        assertEquals(posts + 1, StandInGraph.getFeed().size());
        assertTrue(StandInGraph.getFeed().get(posts).getString("message").startsWith("I just scored a massive 55 points"));
        // getMyScores follows the list's order, so index 1 is the boasted 55 and index 2 is the
        // 80, which must stay unshared.
        assertTrue(db.getMyScores().get(1).isShared());
        assertFalse(db.getMyScores().get(2).isShared());
        // The last analytics hit sent should be the share event, with "&ec" holding its category.
        Map<String, String> hit = last(screen.getGameOnApplication().getGaTracker().getSentHits());
        assertEquals("Share", hit.get("&ec"));

        screen.findViewById(R.id.myResultRegister).performClick();
        ShadowActivity.IntentForResult register = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
        // RegisterActivity must be started for a result, not with a plain start, under exactly
        // this request code.
        assertEquals(734, register.requestCode);
    }

    @Test
    public void aWonPrizeAndTheScoreStatusShowWhenOpenedWithThem() {
        db.gamePlayed(now - MIN, 60, "213306", true);
        // the extras ResultActivity passes on from the server's answer to a score
        Intent intent = new Intent(Screens.context(), MyScoreActivity.class);
        intent.putExtra("instant_win_prize_name", "Sheridan Player Towel");
        intent.putExtra("instant_win_icon", "icon_towel");
        intent.putExtra("instant_win_prize_code", "TWL-0001");
        intent.putExtra("instant_win_prize_quantity", 1);
        intent.putExtra("score_status_message", "Your score is in the draw");
        Screens.start(MyScoreActivity.class, intent);

        // Both dialogs show at start, the prize first and then the status message, in the order
        // ShadowDialog recorded them.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(2, shown.size());
        assertTrue(shown.get(0) instanceof InstantPrizeDialog);
        // The title is the prize name extra in upper case, inside the won phrase.
        assertEquals("YOU'VE WON SHERIDAN PLAYER TOWEL!",
                ((TextView) shown.get(0).findViewById(R.id.prize_title)).getText().toString());
        assertTrue(shown.get(1) instanceof TextDialog);
        assertEquals("Your score is in the draw",
                ((TextView) shown.get(1).findViewById(R.id.message)).getText().toString());

        // registering from here opens the screen again, without the prize and status
        MyScoreActivity screen = Screens.start(MyScoreActivity.class, intent);
        screen.findViewById(R.id.myResultRegister).performClick();
        // Hands back the register result with code 7341 and no data; the screen should then start
        // again from an intent without the prize and status extras.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 7341, null);
        assertFalse(shadowOf(screen).getNextStartedActivity().hasExtra("instant_win_prize_name"));
    }

    @Test
    public void aRegisteredPlayersEntriesAreTheSubmittedScoresAndTheButtonShowsTheCar() {
        // Signs in, so the screen counts entries instead of inviting the player to register.
        Screens.signIn("ann");
        db.gamePlayed(now - 2 * MIN, 40, "213301", true);
        // Only the 40, played at the submitted time, is marked submitted; the 25 is not.
        db.gameScoreSubmitted(now - 2 * MIN);
        db.gamePlayed(now - MIN, 25, "213302", true);
        MyScoreActivity screen = Screens.start(MyScoreActivity.class, new Intent(Screens.context(), MyScoreActivity.class));

        // 65 is 40 + 25, since the total counts every game, padded to six characters.
        assertEquals("    65", ((TextView) screen.findViewById(R.id.my_total_score)).getText().toString());
        // Entries count only the submitted 40 and leave out the later 25.
        assertEquals("You have 40 entries to win", ((TextView) screen.findViewById(R.id.entries_to_win)).getText().toString());
        screen.findViewById(R.id.myResultRegister).performClick();
        // For a registered player the same button opens a web page with ACTION_VIEW instead of the
        // register screen.
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.carmaker.example/cars/small-cars/cerato-hatch/hatch", page.getDataString());
    }

    /**
     * Returns the final element, and throws IndexOutOfBoundsException on an empty list, so the
     * caller relies on at least one hit having been sent.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
