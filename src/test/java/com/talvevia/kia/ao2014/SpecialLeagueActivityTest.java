/*
 * Drives the special league screen against a game server, opening it from the drawer as a player
 * past onboarding would. Each test first clears app-wide singletons and stores two local games
 * worth 120 and 65, so the local total is 185. Tests then register players on the server and sign
 * one in before opening the screen. They wait for the league table to fill, because its rows
 * arrive from background requests.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvevia.kia.ao2014.object.DatabaseManager;
import com.talvevia.kia.ao2014.object.NavigationItems.NavigationGroupItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SpecialLeagueActivityTest {

    @Rule
    public GameServerRule game = new GameServerRule();

    private DatabaseManager db;

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared before the database is fetched, so getInstance builds it anew and
        // no games from an earlier test count.
        Screens.reset();
        db = DatabaseManager.getInstance(Screens.context());
        // 120 + 65 = 185, the total that the registration offer and ann's row show.
        db.gamePlayed(1000L, 120, "213301", false);
        db.gamePlayed(2000L, 65, "213302", false);
    }

    /**
     * Reads the text of the TextView with the given id inside the given view, so rows of the table
     * can be checked one by one.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The intent comes from tapping the SpecialLeagues drawer group, so each test also checks that
     * the drawer opens this screen.
     */
    private SpecialLeagueActivity open() {
        return Screens.start(SpecialLeagueActivity.class,
                Screens.fromDrawer(NavigationGroupItem.SpecialLeagues));
    }

    @Test
    public void anUnregisteredPlayerIsOfferedRegistrationWithTheLocalTotal() {
        SpecialLeagueActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.special_not_registered).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.special_league).getVisibility());
        // The offer quotes the local total, 185 from the two games in setUp.
        assertEquals("Registering will give you 185 entries to win!", text(screen.getWindow().getDecorView(), R.id.special_registering));

        screen.findViewById(R.id.specialRegisterNow).performClick();
        ShadowActivity.IntentForResult register = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
        assertEquals(734, register.requestCode);
    }

    @Test
    public void aRegisteredPlayerSeesTheLeagueLeaderAboveThem() throws Exception {
        Screens.register("ann", 185);
        Screens.register("bob", 4000); // a better player elsewhere is not the league's opponent
        Screens.signIn("ann");
        SpecialLeagueActivity screen = open();
        final ViewGroup table = (ViewGroup) screen.findViewById(R.id.against_sam);
        // The table starts empty and gets its two rows, leader and player, only once the server
        // answers; checking sooner would find no rows.
        Screens.waitFor(() -> table.getChildCount() == 2);

        assertEquals("The Pro", text(table.getChildAt(0), R.id.speacialUsername));
        // This test does not register the leader's 2,500, and bob's 4,000 is not shown, so the
        // table holds only the league leader and the signed-in player.
        assertEquals("2,500", text(table.getChildAt(0), R.id.specialLeagueScore));
        assertEquals(View.VISIBLE, table.getChildAt(0).findViewById(R.id.inTheLead).getVisibility());
        assertEquals("ann", text(table.getChildAt(1), R.id.speacialUsername));
        assertEquals("185", text(table.getChildAt(1), R.id.specialLeagueScore));
        // The player's own row hides its avatar area.
        assertEquals(View.INVISIBLE, table.getChildAt(1).findViewById(R.id.avatar_container).getVisibility());
    }

    @Test
    public void aPlayerLevelWithTheLeaderLeadsAndTheLeadersAvatarIsLoadedFromTheServer() throws Exception {
        db.gamePlayed(3000L, 2315, "213303", true); // 2,500 in all, level with the leader
        Screens.register("ann", 2500);
        Screens.signIn("ann");
        SpecialLeagueActivity screen = open();
        final ViewGroup table = (ViewGroup) screen.findViewById(R.id.against_sam);
        Screens.waitFor(() -> table.getChildCount() == 2);

        // With equal totals the player's row comes first, so a tie counts as the player's lead.
        assertEquals("ann", text(table.getChildAt(0), R.id.speacialUsername));
        final View pro = table.getChildAt(1);
        assertEquals("The Pro", text(pro, R.id.speacialUsername));
        // The avatar loads after the row appears; the progress view turning invisible marks the
        // end of the load, after which the photo must have a drawable.
        Screens.waitFor(() -> pro.findViewById(R.id.avatar_load_progress).getVisibility() == View.INVISIBLE);
        assertNotNull(((ImageView) pro.findViewById(R.id.avatar_photo)).getDrawable());
    }
}
