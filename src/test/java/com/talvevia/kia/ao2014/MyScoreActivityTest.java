package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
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

    private static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

    @Rule
    public GameServerRule game = new GameServerRule();

    private DatabaseManager db;
    private long now;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        db = DatabaseManager.getInstance(Screens.context());
        now = System.currentTimeMillis();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void myResultsListsScoresNewestFirstAndBoastsOneToTheFeed() throws Exception {
        db.gamePlayed(now - 3 * DAY, 30, "213301", false);
        db.gamePlayed(now - 2 * HOUR, 80, "213310", false);
        db.gamePlayed(now - 90000L, 55, "213305", false);
        db.quizScoreSubmitted(20);

        Intent intent = Screens.fromDrawer(NavigationGroupItem.MyResult);
        MyScoreActivity screen = Screens.start(MyScoreActivity.class, intent);

        ViewGroup list = (ViewGroup) screen.findViewById(R.id.myScoreList);
        assertEquals(5, list.getChildCount()); // the register button, then one row a score
        String[][] rows = { { "20", "QUIZ", "\\d+ SECS? AGO" }, { "55", "SLICE (MED)", "1 MIN AGO" },
                { "80", "BOMB (HARD)", "2 HRS AGO" }, { "30", "SLOW (EASY)", "3 DAYS AGO" } };
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i + 1);
            assertEquals(rows[i][0], text(row, R.id.myscore));
            assertEquals(rows[i][1], text(row, R.id.gameLevel));
            assertTrue(text(row, R.id.timeAgo), text(row, R.id.timeAgo).matches(rows[i][2]));
        }
        assertEquals("   185", ((TextView) screen.findViewById(R.id.my_total_score)).getText().toString());
        assertEquals("Register now to turn 185 points into entries to win",
                ((TextView) screen.findViewById(R.id.entries_to_win)).getText().toString());

        // boasting the 55: Facebook login, publish permission, then the post
        int posts = StandInGraph.getFeed().size();
        final Button boast = (Button) list.getChildAt(2).findViewById(R.id.fbShare);
        boast.performClick();
        Screens.waitFor(() -> !boast.isEnabled());
        assertEquals("BOASTED", boast.getText().toString());
        assertEquals(posts + 1, StandInGraph.getFeed().size());
        assertTrue(StandInGraph.getFeed().get(posts).getString("message").startsWith("I just scored a massive 55 points"));
        assertTrue(db.getMyScores().get(1).isShared());
        assertFalse(db.getMyScores().get(2).isShared());
        Map<String, String> hit = last(screen.getGameOnApplication().getGaTracker().getSentHits());
        assertEquals("Share", hit.get("&ec"));

        screen.findViewById(R.id.myResultRegister).performClick();
        ShadowActivity.IntentForResult register = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
        assertEquals(734, register.requestCode);
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
