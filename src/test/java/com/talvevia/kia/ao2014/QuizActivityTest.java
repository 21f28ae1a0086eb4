/*
 * Exercises the quiz screen under Robolectric: question display, right and wrong answers with
 * their panels and sounds, and points sent to the game server and the local database. It also
 * covers the quiz position kept across visits, the register prompt for unregistered players, and
 * what Back does depending on how the screen was opened. Helpers click whichever button shows a
 * given answer text and compare answers as sets, so no test depends on which button holds which
 * answer. setUp resets the stored quiz index to 0 before each test, because Preferences survives
 * between tests.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.talvevia.kia.ao2014.object.DatabaseManager;
import com.talvevia.kia.ao2014.object.Quiz;
import com.valtenor.sdk.BCBeacon;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {

    @Rule
    public GameServerRule game = new GameServerRule();

    private Context context;
    /**
     * Read for total scores; getTotalScore is called with true in the registered test and with
     * false in the unregistered one.
     */
    private DatabaseManager db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = DatabaseManager.getInstance(context);
        // Preferences is a singleton that outlives a test: start each at the first question
        Preferences.getInstance(context).setTAndCAccepted(true);
        Preferences.getInstance(context).setQuizCurrentIndex(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Gathers the answers stored under keys 1 to 4. As a HashSet the order is ignored, and two
     * equal answer texts would collapse into one element.
     */
    private static Set<String> answers(Quiz quiz) {
        SparseArray<String> a = quiz.getAnswers();
        return new HashSet<String>(Arrays.asList(a.get(1), a.get(2), a.get(3), a.get(4)));
    }

    /** Clicks the answer button that shows the given text. */
    private static void choose(Activity quiz, String answer) {
        // Tries the four buttons in order and clicks the first whose text matches; text on no
        // button fails the test with an AssertionError.
        for (int id : new int[] {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4}) {
            if (text(quiz, id).equals(answer)) {
                quiz.findViewById(id).performClick();
                return;
            }
        }
        throw new AssertionError("no answer " + answer);
    }

    /**
     * The set of texts on the four buttons, compared against answers() so the check holds whatever
     * order the screen places them in.
     */
    private static Set<String> shownAnswers(Activity quiz) {
        return new HashSet<String>(Arrays.asList(text(quiz, R.id.answer1), text(quiz, R.id.answer2),
                text(quiz, R.id.answer3), text(quiz, R.id.answer4)));
    }

    @Test
    public void registeredPlayerAnswersAndEarnsQuizPointsAndKeepsThePosition() throws Exception {
        // ann starts with 0 server points, so the 10 checked later come from this one quiz answer
        // alone.
        Screens.register("ann", 0);
        Screens.signIn("ann");
        ActivityController<QuizActivity> controller = Robolectric.buildActivity(QuizActivity.class,
                new Intent(context, QuizActivity.class)).setup();
        QuizActivity quiz = controller.get();
        // The quiz sound must already have played by the end of setup.
        assertTrue(Screens.played(R.raw.quiz));

        Quiz first = Quiz.getAllQuizzes().get(0);
        assertEquals("Question 1 For 10 points", text(quiz, R.id.question_number));
        assertFalse(shown(quiz, R.id.quiz_register));
        assertEquals(first.getQuestion(), text(quiz, R.id.question_text));
        assertEquals(answers(first), shownAnswers(quiz));

        // the right answer: the correct panel, its sound, and 10 points to the server and the local scores
        choose(quiz, first.getAnswers().get(first.getRightAnswer()));
        assertTrue(shown(quiz, R.id.answer_view));
        assertFalse(shown(quiz, R.id.question_view));
        assertTrue(shown(quiz, R.id.correct_answer));
        assertFalse(shown(quiz, R.id.wrong_answer));
        assertTrue(Screens.played(R.raw.quiz_correct));
        // The local total is written in the background; poll until it reaches the 10 points of one
        // right answer before checking the server.
        Screens.waitUntil(() -> db.getTotalScore(true) == 10);
        assertEquals(10, Screens.serverScore("ann"));

        // the next question, answered wrong: the wrong panel and its sound, no points
        quiz.findViewById(R.id.nextQuestion).performClick();
        Quiz second = Quiz.getAllQuizzes().get(1);
        assertEquals("Question 2 For 10 points", text(quiz, R.id.question_number));
        assertEquals(second.getQuestion(), text(quiz, R.id.question_text));
        // answers() builds a new mutable set, so removing the right answer leaves only wrong ones,
        // and any of them will do.
        Set<String> wrong = answers(second);
        wrong.remove(second.getAnswers().get(second.getRightAnswer()));
        choose(quiz, wrong.iterator().next());
        assertTrue(shown(quiz, R.id.wrong_answer));
        assertFalse(shown(quiz, R.id.correct_answer));
        assertTrue(Screens.played(R.raw.quiz_incorrect));

        // the test-drive and dealer links open the browser
        quiz.findViewById(R.id.quizTestDrive).performClick();
        Intent web = shadowOf(quiz).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://m.carmaker.example/Book-a-test-drive?app=android", web.getDataString());
        quiz.findViewById(R.id.quizFindDealer).performClick();
        assertEquals("http://m.carmaker.example/Dealers?app=android", shadowOf(quiz).getNextStartedActivity().getDataString());

        // leaving and coming back goes on at the third question
        controller.pause().stop().destroy();
        QuizActivity again = Robolectric.buildActivity(QuizActivity.class, new Intent(context, QuizActivity.class)).setup().get();
        assertEquals(Quiz.getAllQuizzes().get(2).getQuestion(), text(again, R.id.question_text));
        assertEquals("Question 3 For 10 points", text(again, R.id.question_number));
        // The wrong answer added nothing, so the local total stays at 10.
        assertEquals(10, db.getTotalScore(true));
    }

    @Test
    public void unregisteredPlayerScoresNothingAndRegisteringRestartsAtTheFirstQuestion() throws Exception {
        // Starting at index 4, the fifth question, lets the test show that registering sets the
        // index back to 0.
        Preferences.getInstance(context).setQuizCurrentIndex(4);
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, new Intent(context, QuizActivity.class)).setup().get();
        // Unregistered, the screen shows the register button in place of the question number.
        assertTrue(shown(quiz, R.id.quiz_register));
        assertFalse(shown(quiz, R.id.question_number));
        Quiz fifth = Quiz.getAllQuizzes().get(4);
        assertEquals(fifth.getQuestion(), text(quiz, R.id.question_text));

        choose(quiz, fifth.getAnswers().get(fifth.getRightAnswer()));
        assertTrue(shown(quiz, R.id.correct_answer));
        // No change can be polled for, since the expected score stays 0. The sleep and the
        // main-looper idle give any background work time to post before the total is read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.getTotalScore(false));

        quiz.findViewById(R.id.quiz_register).performClick();
        Intent registration = shadowOf(quiz).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), registration.getComponent().getClassName());
        // Hands a result back to the quiz with request code 7341 and no data. The quiz is expected
        // to reset the index, start a new QuizActivity and finish itself.
        shadowOf(quiz).receiveResult(registration, 7341, null);
        assertEquals(0, Preferences.getInstance(context).getQuizCurrentIndex());
        assertEquals(QuizActivity.class.getName(), shadowOf(quiz).getNextStartedActivity().getComponent().getClassName());
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void quizFromABeaconNotificationGoesBackToPlay() throws Exception {
        GameOnApplication app = (GameOnApplication) context;
        BCBeacon beacon = new BCBeacon();
        beacon.setMajor(7);
        beacon.setMinor(3);
        // Calls the application's private fireQuizNotification by reflection, with a content map
        // holding only a heading and a beacon of major 7 and minor 3.
        ReflectionHelpers.callInstanceMethod(app, "fireQuizNotification",
                ClassParameter.from(java.util.Map.class, Collections.singletonMap("heading", "Quiz time")),
                ClassParameter.from(BCBeacon.class, beacon));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is expected to be major * 100000 + minor, here 700003; a beacon with
        // other numbers would post under a different id.
        Notification notification = shadowOf(nm).getNotification(7 * 100000 + 3);
        // The pending intent holds a stack of intents; the last one is the activity that opens on
        // top.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent opened = stack[stack.length - 1];
        assertEquals(QuizActivity.class.getName(), opened.getComponent().getClassName());

        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, opened).setup().get();
        quiz.onBackPressed();
        Intent play = shadowOf(quiz).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // Back from a quiz opened by the notification must start PlayActivity with the
        // FLAG_ACTIVITY_CLEAR_TOP bit set, not just any start.
        assertTrue((play.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(quiz.isFinishing());

        // opened from the drawer, Back just leaves the quiz
        QuizActivity fromDrawer = Robolectric.buildActivity(QuizActivity.class, new Intent(context, QuizActivity.class)).setup().get();
        fromDrawer.onBackPressed();
        // No intent was recorded: opened directly, Back only finishes.
        assertNull(shadowOf(fromDrawer).getNextStartedActivity());
        assertTrue(fromDrawer.isFinishing());
    }
}
