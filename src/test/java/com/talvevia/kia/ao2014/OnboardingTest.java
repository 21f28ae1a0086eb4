/*
 * Runs the launcher, PlayActivity, through each start-up gate it starts for a result, building
 * each gate as its own activity and feeding its result back. nextGate reads the latest request,
 * pauses the launcher and sets up the gate. passBack checks that the gate finished, delivers its
 * result code and data, then resumes the launcher so it can pick the next gate. The calls must
 * alternate, nextGate then passBack, because gateIntent holds the request being answered.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start-up gates PlayActivity (the launcher) runs, each gate screen run as the user runs it. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Rule
    public GameServerRule game = new GameServerRule();

    private ActivityController<PlayActivity> launch;
    private PlayActivity play;
    /**
     * The intent of the gate now running; passBack hands it back as the request being answered.
     */
    private Intent gateIntent;

    @Before
    public void freshInstall() throws Exception {
        // Clears preferences and app state so each test starts as a fresh install.
        Screens.reset();
    }

    private void launchApp() {
        launch = Robolectric.buildActivity(PlayActivity.class).setup();
        play = launch.get();
    }

    /** Runs the gate PlayActivity started next, checking it is the expected screen. */
    private <T extends Activity> T nextGate(Class<T> gate) {
        gateIntent = shadowOf(play).getNextStartedActivityForResult().intent;
        assertEquals(gate.getName(), gateIntent.getComponent().getClassName());
        // Pauses the launcher as the gate covering it would; passBack resumes it later.
        launch.pause();
        return Robolectric.buildActivity(gate, gateIntent).setup().get();
    }

    /** Hands PlayActivity the result the finished gate set, and resumes it as Android does. */
    private void passBack(Activity gate) {
        // A gate that has not finished has no result to give yet.
        assertTrue(gate.isFinishing());
        shadowOf(play).receiveResult(gateIntent, shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());
        launch.resume();
    }

    @Test
    public void freshInstallPassesEachGateInOrderToThePlayScreen() {
        launchApp();

        SplashActivity splash = nextGate(SplashActivity.class);
        assertFalse(splash.isFinishing());
        // The splash closes itself after a timed delay, and 2500 ms of simulated time lets it
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        passBack(splash);

        LoginFacebookActivity login = nextGate(LoginFacebookActivity.class);
        login.findViewById(R.id.skipFbLogin).performClick();
        passBack(login);

        TutorialActivity tutorial = nextGate(TutorialActivity.class);
        tutorial.findViewById(R.id.intro_skip_button).performClick();
        passBack(tutorial);

        TCActivity terms = nextGate(TCActivity.class);
        terms.findViewById(R.id.tc_accept_btn).performClick();
        passBack(terms);

        // the play screen: no further gate, its title up and the drawer open to use
        assertNull(shadowOf(play).getNextStartedActivityForResult());
        // The title lives in the action bar's custom view, not in the plain action bar title.
        assertEquals("PLAY", ((TextView) play.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
        DrawerLayout drawer = (DrawerLayout) play.findViewById(R.id.drawer_layout);
        // Unlocked means the user can swipe the drawer open.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void theTutorialOfTheGateMovesToAPageANewIntentAsksFor() {
        // Built directly, without the launcher, to test its page handling alone.
        ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class).setup();
        tutorial.newIntent(new Intent(tutorial.get(), TutorialActivity.class)
                .putExtra("navi_page_index", TutorialActivity.WHERE_TO_PLAY_INDEX));
        ViewPager pager = (ViewPager) tutorial.get().findViewById(R.id.tutorialPager);
        // Seven tutorial pages, and the new intent's index picks the current one.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(TutorialActivity.WHERE_TO_PLAY_INDEX, pager.getCurrentItem());
    }

    @Test
    public void skippedFacebookLoginIsNotOfferedAgainOnTheNextStart() {
        launchApp();
        Activity splash = nextGate(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        passBack(splash);
        LoginFacebookActivity login = nextGate(LoginFacebookActivity.class);
        login.findViewById(R.id.skipFbLogin).performClick();
        passBack(login);

        // leaving the tutorial with Back closes the app
        TutorialActivity tutorial = nextGate(TutorialActivity.class);
        // Back on the tutorial finishes it with a result that makes the launcher finish too.
        tutorial.onBackPressed();
        passBack(tutorial);
        assertTrue(play.isFinishing());

        // started again in the same process: the splash has been shown and the skip is remembered
        launchApp();
        // nextGate asserts that the first gate is now the tutorial, so the splash and login gates
        // were both skipped.
        nextGate(TutorialActivity.class);
    }
}
