/*
 * Drives the quiz screen under Robolectric to check how it reacts to lost connectivity and to a
 * failed server call. The first test switches the shadow ConnectivityManager's active network on
 * and off and sends the connectivity broadcast after each change. It then idles the main looper so
 * the screen's receiver runs before the dialog is checked. The second test points the server
 * setting at an unreachable address, answers the first question correctly, then restores the
 * rule's URL before pressing try again. Both tests depend on setUp resetting the Preferences
 * singleton, which otherwise carries the quiz index over from an earlier test.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.object.DatabaseManager;
import com.talvevia.kia.ao2014.object.Quiz;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** BaseActivity's guard, on the quiz (a screen that watches connectivity and calls the server). */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityGuardTest {

    /**
     * Starts a game server for each test and sets the server system property to it; the second
     * test overrides that property and later puts the rule's URL back.
     */
    @Rule
    public GameServerRule game = new GameServerRule();

    private Context context;

    @Before
    public void setUp() {
        // Robolectric's application, used here for system services, strings and broadcasts.
        context = RuntimeEnvironment.getApplication();
        // Preferences is a singleton that outlives a test: start each at the first question
        Preferences.getInstance(context).setTAndCAccepted(true);
        // Index 0 makes Quiz.getAllQuizzes().get(0) the question on screen, which the second test
        // relies on to pick the right answer.
        Preferences.getInstance(context).setQuizCurrentIndex(0);
    }

    /**
     * The cast fails if the id belongs to a view that is not a TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void noNetworkShowsItsDialogUntilTheNetworkIsBack() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is read by the screen as no connection, so the network-required
        // dialog must already be up when setup() returns.
        shadowOf(cm).setActiveNetworkInfo(null);
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, new Intent(context, QuizActivity.class)).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.txt_network_require_title), text(dialog, R.id.title));
        // The positive button opens the system settings screen instead of dismissing the dialog.
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(quiz).getNextStartedActivity().getAction());

        // the network comes back while the screen is up
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A broadcast reaches registered receivers only when the main looper runs, so idle() is
        // needed before the dialog is checked.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // it goes again: Exit closes the app through Play
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The same dialog instance is hidden and shown again, so the reference taken at the start
        // stays valid.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.negativeButton).performClick();
        // Exit starts PlayActivity with exit_app set to true instead of only finishing this
        // screen.
        Intent exit = shadowOf(quiz).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("exit_app", false));
    }

    @Test
    public void failedServerCallWaitsBehindTryAgainAndTryAgainRunsIt() throws Exception {
        // The player must be known to the server and signed in, so that a right answer is sent as
        // a point.
        Screens.register("bea", 0);
        Screens.signIn("bea");
        DatabaseManager db = DatabaseManager.getInstance(context);
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, new Intent(context, QuizActivity.class)).setup().get();

        // the server is out of reach when the point is sent
        System.setProperty(Services.SERVER_PROPERTY, "http://127.0.0.1:1/game-service");
        Quiz first = Quiz.getAllQuizzes().get(0);
        // getRightAnswer() is an index into getAnswers(); the loop finds the button by that text
        // and does not assume a position.
        String right = first.getAnswers().get(first.getRightAnswer());
        for (int id : new int[] {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4}) {
            if (((TextView) quiz.findViewById(id)).getText().toString().equals(right)) {
                quiz.findViewById(id).performClick();
            }
        }
        // The failed send completes off the test thread, so the test polls until the error dialog
        // shows.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.txt_no_server_connection_title), text(dialog, R.id.title));
        assertEquals(context.getString(R.string.btn_txt_try_again), text(dialog, R.id.positiveButton));
        // The local total read with false is still 0 while the point waits behind the dialog.
        assertEquals(0, db.getTotalScore(false));

        // back in reach: try again sends the queued point
        System.setProperty(Services.SERVER_PROPERTY, game.server.getBaseUrl());
        // The property is restored before the click, so the retried call reaches the rule's
        // server.
        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());
        // One right answer counts 10 here: both the local total read with true and the server's
        // score for the player reach 10.
        Screens.waitUntil(() -> db.getTotalScore(true) == 10);
        assertEquals(10, Screens.serverScore("bea"));
    }
}
