/*
 * Opens the navigation drawer on the quiz screen and taps its entries as a user would, checking
 * where each one leads. openDrawerOn builds and idles a screen, list finds the drawer's
 * ExpandableListView, and tap maps a visible label to a flat list position, clicks it and closes
 * the drawer. One test walks every entry and then the screen's own entry. The other logs out of
 * Facebook from the drawer and checks that the menu loses a group.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.facebook.Session;

import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    @Rule
    public GameServerRule game = new GameServerRule();

    private Context context;

    @Before
    public void setUp() {
        // The application is also the object cast to GameOnApplication later.
        context = RuntimeEnvironment.getApplication();
        // Terms accepted and a registered username let screens open without the start-up gates and
        // give the court entry a name to pass on.
        Preferences.getInstance(context).setTAndCAccepted(true);
        Preferences.getInstance(context).setRegPlayerUsername("ann");
    }

    /** A screen with its drawer opened by the user. */
    private <T extends Activity> T openDrawerOn(Class<T> screen) {
        // setup() runs create, start and resume, with an Intent naming the screen as its launch
        // intent.
        T activity = Robolectric.buildActivity(screen, new Intent(context, screen)).setup().get();
        // Runs work the screen posted during setup before the drawer is opened.
        shadowOf(Looper.getMainLooper()).idle();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(activity.findViewById(R.id.navigation_drawer), false);
        return activity;
    }

    /**
     * The drawer fragment's root view is the ExpandableListView itself, so it is cast directly.
     */
    private static ExpandableListView list(Activity activity) {
        return (ExpandableListView) ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
    }

    /** Taps the drawer entry showing the label, then lets the drawer finish closing. */
    private static void tap(Activity activity, String label) {
        ExpandableListView list = list(activity);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Stays null until a match. Both loop conditions stop once it is set, so the first entry
        // with the label wins, and a group is checked before its children.
        Integer flat = null;
        for (int g = 0; g < adapter.getGroupCount() && flat == null; g++) {
            // Group views are inflated fresh, with a null convertView, only to read their label
            // text.
            if (label(adapter.getGroupView(g, true, null, list), R.id.navi_list_group_text).equals(label)) {
                flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
            }
            for (int c = 0; c < adapter.getChildrenCount(g) && flat == null; c++) {
                if (label(adapter.getChildView(g, c, false, null, list), R.id.navi_list_child_text).equals(label)) {
                    flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                }
            }
        }
        if (flat == null) {
            throw new AssertionError("no drawer entry " + label);
        }
        // The flat position is passed as the id argument too.
        list.performItemClick(null, flat, flat);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(activity.findViewById(R.id.navigation_drawer), false);
    }

    private static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void everyDrawerEntryOpensItsScreen() {
        // entry, screen, tutorial page (-1: none)
        Object[][] entries = {
                {"Play", PlayActivity.class, -1},
                {"How to Play", TutorialActivity.class, 0},
                {"Where to Play", TutorialActivity.class, 4},
                {"How Scoring Works", TutorialActivity.class, 6},
                {"Safety Warning", TutorialActivity.class, 5},
                {"Application Terms & Conditions", TCActivity.class, -1},
                {"My Results", MyScoreActivity.class, -1},
                {"My Friends League", FriendsLeagueActivity.class, -1},
                {"Special League", SpecialLeagueActivity.class, -1},
                {"Overall Leaderboard", LeaderBoardActivity.class, -1},
                {"Put Yourself On Court", PanoramaActivity.class, -1},
                {"Prize Board", PrizeBoardActivity.class, -1},
                {"My Prizes", MyPrizeActivity.class, -1},
                {"Competition Terms & Conditions", CompetitionTCActivity.class, -1},
        };
        // A fresh quiz screen for each entry, because tapping an entry finishes the screen it was
        // tapped on.
        for (Object[] entry : entries) {
            QuizActivity quiz = openDrawerOn(QuizActivity.class);
            tap(quiz, (String) entry[0]);
            Intent started = shadowOf(quiz).getNextStartedActivity();
            // The entry label is the failure message, so a failure names the entry that went
            // wrong.
            assertEquals(entry[0].toString(), ((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
            // -1 in the table means the entry carries no page index to check.
            if ((Integer) entry[2] >= 0) {
                assertEquals(entry[2], started.getIntExtra("navi_page_index", -1));
            }
            assertTrue(entry[0].toString(), quiz.isFinishing());
            // Only the court entry passes on the username set in setUp.
            if (entry[1] == PanoramaActivity.class) {
                assertEquals("ann", started.getStringExtra("court_username"));
            }
        }

        // the screen's own entry only closes the drawer
        QuizActivity quiz = openDrawerOn(QuizActivity.class);
        // Tapping the entry for the screen already shown starts nothing and leaves it running; it
        // only closes the drawer.
        tap(quiz, "Kia Quiz");
        assertNull(shadowOf(quiz).getNextStartedActivity());
        assertFalse(quiz.isFinishing());
        assertFalse(((DrawerLayout) quiz.findViewById(R.id.drawer_layout)).isDrawerOpen(quiz.findViewById(R.id.navigation_drawer)));
    }

    @Test
    public void logoutFacebookLogsOutAndLeavesTheDrawer() {
        // Opens a Facebook session with no activity and no permissions. Idling lets its callbacks
        // run so it reports itself opened.
        Session session = Session.openActiveSession((Activity) null, true, Collections.<String>emptyList(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.isOpened());

        QuizActivity quiz = openDrawerOn(QuizActivity.class);
        // Nine groups while logged in. The logout entry is one of them and goes after logout,
        // leaving eight.
        assertEquals(9, list(quiz).getExpandableListAdapter().getGroupCount());
        tap(quiz, "Logout Facebook");
        assertTrue(session.isClosed());
        // Logging out clears the application's own logged-in flag as well as closing the session.
        assertFalse(((GameOnApplication) context).isLoggedIn());
        assertEquals(8, list(quiz).getExpandableListAdapter().getGroupCount());
        assertFalse(quiz.isFinishing());
    }
}
