/*
 * Checks the friends league screen, opened from the navigation drawer, against the rule's game
 * server and StandInGraph's Facebook data. Without a tied Facebook account the screen asks
 * LoginFacebookActivity for a result and closes on cancel. With one, it lists the player and the
 * players whose socialIds are in the player's friends list, ranked by score and shown with cached
 * pictures. The tests also follow the posts made to StandInGraph's feed, logout from the drawer, a
 * server stopped while the gate waits, and a server error shown in a TextDialog.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.StandInGraph;
import com.talvevia.kia.ao2014.dialog.TextDialog;
import com.talvevia.kia.ao2014.object.NavigationItems.NavigationGroupItem;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendsLeagueActivityTest {

    /**
     * The socialIds of the first two StandInGraph friends, used to register players who should
     * appear in the league.
     */
    private static final String ALEX = StandInGraph.FRIENDS[0][0], KIM = StandInGraph.FRIENDS[1][0];

    @Rule
    public GameServerRule game = new GameServerRule();

    @Before
    public void setUp() throws Exception {
        // Clears shared state left by earlier tests.
        Screens.reset();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutFacebookTheLeagueAsksForTheLoginAndACancelClosesIt() {
        FriendsLeagueActivity screen = Screens.start(FriendsLeagueActivity.class,
                Screens.fromDrawer(NavigationGroupItem.MyFriendsLeague));

        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginFacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // requires_facebook marks the gate as opened by a screen that cannot work without a
        // Facebook account.
        assertTrue(login.intent.getBooleanExtra("requires_facebook", false));
        // Delivers a cancel as the gate would report it, which must finish the league screen.
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedCheckForTheNewFriendsLeagueEndsTheLoginsWait() throws Exception {
        Screens.register("ann", 900);
        Screens.signIn("ann");
        FriendsLeagueActivity screen = Screens.start(FriendsLeagueActivity.class,
                Screens.fromDrawer(NavigationGroupItem.MyFriendsLeague));
        LoginFacebookActivity login = Screens.start(LoginFacebookActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent);
        login.findViewById(R.id.loginFbButton).performClick();
        // Waits until the login has stored the tied id, the point after which the gate waits on
        // the league.
        Screens.waitUntil(() -> Preferences.getInstance(Screens.context()).hasTiedFacebookId());
        // no friend plays yet, so the league is checked again each second; the server goes away meanwhile
        game.server.stop();
        // Stopping the server makes the next league check fail, which must hide the spinner while
        // leaving the gate open.
        Screens.waitFor(() -> login.findViewById(R.id.loginFacebookProgress).getVisibility() == View.INVISIBLE);
        assertFalse(login.isFinishing());
    }

    @Test
    public void friendsAreRankedWithPicturesAndPostsGoToTheFeedUntilLogout() throws Exception {
        Screens.register("alex", 900, "firstName", "Alex", "lastName", "Court", "socialId", ALEX);
        Screens.register("ann", 900, "firstName", "Ann", "lastName", "Player", "socialId", StandInGraph.USER_ID,
                "friends", ALEX + "," + KIM);
        Screens.register("kim", 700, "firstName", "Kim", "lastName", "Baseline", "socialId", KIM);
        // The highest score, but the socialId is absent from the signed-in player's friends list,
        // so the league must leave this player out.
        Screens.register("lee", 5000, "firstName", "Lee", "lastName", "Stranger", "socialId", "100000000000009");
        Screens.signIn("ann");
        // Tying the id and opening the session beforehand lets the screen load the league without
        // going through the gate.
        Preferences.getInstance(Screens.context()).setTiedFacebookId(StandInGraph.USER_ID);
        Screens.facebookLogin();
        // Pictures are cached under fb_ plus the socialId, so each row can show a drawable without
        // a download.
        for (String id : new String[] { ALEX, KIM, StandInGraph.USER_ID }) {
            Screens.cachedPicture("fb_" + id);
        }

        final FriendsLeagueActivity screen = Screens.start(FriendsLeagueActivity.class,
                Screens.fromDrawer(NavigationGroupItem.MyFriendsLeague));
        final ViewGroup rows = (ViewGroup) screen.findViewById(R.id.friendScoreList);
        Screens.waitFor(() -> rows.getChildCount() == 3);
        // Both 900s share first place and show the badge instead of a number, and the 700 is
        // ranked 2, not 3, so a tie does not skip the next rank.
        String[][] expected = { { "", "Ann Player", "900" }, { "", "Alex Court", "900" }, { "2", "Kim Baseline", "700" } };
        for (int i = 0; i < expected.length; i++) {
            View row = rows.getChildAt(i);
            assertEquals(expected[i][0], text(row, R.id.friend_rank)); // the first-place badge for both 900s
            assertEquals(expected[i][1], text(row, R.id.friendName));
            assertEquals(expected[i][2], text(row, R.id.friend_score));
            assertNotNull(((ImageView) row.findViewById(R.id.fb_photo)).getDrawable());
            assertEquals(View.INVISIBLE, row.findViewById(R.id.img_load_progress).getVisibility());
        }

        // The feed size before the clicks, so the two new posts are found by index whatever the
        // feed already held.
        int posts = StandInGraph.getFeed().size();
        screen.findViewById(R.id.invite_friends).performClick();
        Screens.waitFor(() -> StandInGraph.getFeed().size() == posts + 1);
        screen.findViewById(R.id.boast_my_rank).performClick();
        Screens.waitFor(() -> StandInGraph.getFeed().size() == posts + 2);
        assertTrue(StandInGraph.getFeed().get(posts).getString("message").startsWith("I'm playing Game On"));
        // Rank 1 here is the player's shared first place.
        assertTrue(StandInGraph.getFeed().get(posts + 1).getString("message").startsWith("I'm ranked 1 on"));

        DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        Screens.frames(screen);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        Screens.tapDrawer(screen, NavigationGroupItem.Logout);
        Screens.frames(screen);
        // Logout from the drawer clears the application's login and closes the screen.
        assertFalse(screen.getGameOnApplication().isLoggedIn());
        assertTrue(screen.isFinishing());
    }
    @Test
    public void aServerErrorIsShownToThePlayer() throws Exception {
        // Signed in locally only, so the server answers the league call with an error message that
        // the screen shows as is.
        Screens.signIn("ann"); // not known to the server
        Preferences.getInstance(Screens.context()).setTiedFacebookId(StandInGraph.USER_ID);
        Screens.facebookLogin();
        FriendsLeagueActivity screen = Screens.start(FriendsLeagueActivity.class,
                Screens.fromDrawer(NavigationGroupItem.MyFriendsLeague));

        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TextDialog);
        assertEquals("Unknown player", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        // A failed call adds no rows.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.friendScoreList)).getChildCount());
    }
}
