/*
 * Plays the game screen end to end: it hears a serve code through the decoder, waits out the
 * serve, takes accelerometer swings and opens the result screen with a stored score. The looper
 * runs on its own thread, so every view read and every call into the activity goes through onMain.
 * onMain runs a Callable on the main thread and returns its value or rethrows its exception on the
 * test thread. Time moves only through advance, which shifts the simulated clock and then gives
 * the main thread two turns. Further tests cover pausing mid-swing, a lost microphone, the
 * rotating banner and the tuning dialog of a debuggable build.
 */
package com.talvevia.kia.ao2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.intrasonics.decoderlibrary.IntrasonicsDecoder;
import com.talvevia.kia.ao2014.animation.AnimationFrames;
import com.talvevia.kia.ao2014.object.DatabaseManager;
import com.talvevia.kia.ao2014.object.MyScore;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The play screen redraws its racquet without pause while it listens, so its main looper runs on its own thread as
 * on a device (INSTRUMENTATION_TEST); the app's classes read the simulated clock, which the tests move.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(instrumentedPackages = "com.talvevia.kia.ao2014.")
public class PlayActivityTest {

    @Rule
    public GameServerRule game = new GameServerRule();

    private Context context;
    private Sensor accelerometer;

    @Before
    public void passGates() throws Exception {
        // Clears singletons before the test as well as after it, so a test never sees state left
        // by another.
        resetSingletons();
        // the device's clock
        android.os.SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        context = RuntimeEnvironment.getApplication();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registers the accelerometer before the screen starts, so the sensor is already there
        // when the screen starts.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // as the gates leave them
        Preferences prefs = Preferences.getInstance(context);
        // Together with the next three lines, these flags let PlayActivity skip every start-up
        // gate and open straight on the play screen.
        prefs.setLoginWithFacebookRequested(true);
        prefs.setTutorialShown(true);
        prefs.setTAndCAccepted(true);
        ((GameOnApplication) context).setSplashShown(true);
    }

    @After
    public void resetSingletons() throws Exception {
        AppSingletons.reset();
    }

    @Test
    public void heardCodeAndSwingGiveStoredScoreAndResultScreen() throws Exception {
        PlayActivity play = start().get();
        TextView text = (TextView) play.findViewById(R.id.play_text);
        // The screen starts out waiting to hear a code.
        assertEquals(context.getString(R.string.txt_waiting), onMain(() -> text.getText().toString()));
        // the idle racquet plays the frames AnimationFrames names
        int frame = onMain(() -> racquetFrame(play));
        assertEquals("raquet_", context.getResources().getResourceEntryName(frame).substring(0, 7));
        int next = frame; // a repeated id holds a frame for two steps, and a read may come a step later
        // Reads up to 50 times until the frame id changes, which shows that the idle animation is
        // running.
        for (int i = 0; i < 50 && next == frame; i++) {
            next = onMain(() -> racquetFrame(play));
        }
        assertNotEquals(frame, next);

        // a slow serve, code ending in an even digit: the serve starts 10 s after it is heard
        doOnMain(() -> IntrasonicsDecoder.sharedIntrasonicsDecoder.hear("213300"));
        // At 9,000 ms the get-ready sound has not played yet; the next 1,000 ms reaches the 10 s
        // delay.
        advance(9000);
        assertFalse(Screens.played(R.raw.get_ready));
        advance(1000);
        assertTrue(Screens.played(R.raw.get_ready));
        // The serve animation begins at the first frame in the list.
        assertEquals(AnimationFrames.ANIM_FRAMES[0], (int) onMain(() -> racquetFrame(play)));

        // the ball arrives 2800 ms later; the swing's samples come from the accelerometer
        for (int i = 0; i < 250 && !context.getString(R.string.txt_ready).equals(onMain(() -> text.getText().toString())); i++) {
            Thread.sleep(20);
        }
        // The ball's arrival time, after which the swing samples count.
        advance(2800);
        // A resting reading with gravity only, followed by a sharp push along x that makes the
        // swing.
        sample(0f, 0f, 9.81f);
        sample(20f, 0f, 9.81f);
        // The hit vibrates the phone.
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Gives the screen another second to finish the swing and start the result screen.
        advance(1000);

        // an easy serve hit at 16 m/s^2 of a perfect 15 (6 %): the score is stored and the result screen opened
        Intent result = onMain(() -> shadowOf(play).getNextStartedActivity());
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(6, result.getIntExtra("swing_score_power", 0));
        int points = result.getIntExtra("swing_score", 0);
        assertTrue(points > 0);
        MyScore stored = DatabaseManager.getInstance(context).getMyScores().get(0);
        // The stored row's id and score match what the result screen was given.
        assertEquals(result.getLongExtra("swing_score_id", 0), stored.getId());
        assertEquals(points, stored.getScore());
        assertEquals("213300", stored.getLevel());

        // Built on the main thread, like all the other view work here.
        ActivityController<ResultActivity> shown = onMain(() -> Robolectric.buildActivity(ResultActivity.class, result).setup());
        ResultActivity screen = shown.get();
        assertEquals("SLOW SERVE", onMain(() -> ((TextView) screen.findViewById(R.id.result_serve_title)).getText().toString()));
        // The result shows the points out of 60 for this serve.
        assertEquals(points + " / 60", onMain(() -> ((TextView) screen.findViewById(R.id.result_score)).getText().toString()));
        assertEquals("TIMING " + result.getIntExtra("swing_score_timing", -1),
                onMain(() -> ((TextView) screen.findViewById(R.id.result_timing)).getText().toString()));
        assertEquals("POWER 6", onMain(() -> ((TextView) screen.findViewById(R.id.result_power)).getText().toString()));
        // Tears the result screen down on the main thread.
        doOnMain(() -> shown.pause().stop().destroy());
    }

    @Test
    public void pauseWhileASwingIsTrackedGivesItUpWithoutAResult() throws Exception {
        ActivityController<PlayActivity> controller = start();
        // a code ending in an odd digit: the serve starts at once
        doOnMain(() -> IntrasonicsDecoder.sharedIntrasonicsDecoder.hear("213301"));
        // advance(0) only runs the looper, which is enough for a serve that starts at once.
        advance(0);
        assertTrue(Screens.played(R.raw.get_ready));
        // Pausing mid-swing drops the swing, and resuming does not bring it back.
        doOnMain(() -> controller.pause().resume());
        // Longer than the swing window, so a kept swing would have started a result screen by now.
        advance(4000);
        assertEquals(null, onMain(() -> shadowOf(controller.get()).getNextStartedActivity()));
        doOnMain(() -> controller.pause().stop().destroy());
    }

    @Test
    public void lostMicrophoneShowsItsDialogUntilListeningAgain() throws Exception {
        start();
        // A null code is how the decoder signals that the microphone was lost.
        doOnMain(() -> IntrasonicsDecoder.sharedIntrasonicsDecoder.hear(null));
        Dialog dialog = onMain(ShadowDialog::getLatestDialog);
        assertTrue(onMain(dialog::isShowing));
        assertEquals(context.getString(R.string.txt_error_mic_not_available),
                onMain(() -> ((TextView) dialog.findViewById(R.id.message)).getText().toString()));
        // listening restarts 2500 ms later and the decoder hears the microphone again
        advance(2500);
        // Once listening restarts, the dialog is dismissed.
        assertFalse(onMain(dialog::isShowing));
    }

    @Test
    public void bannerFetchesMessagesAtMostHourlyAndRotatesThem() throws Exception {
        ActivityController<PlayActivity> controller = start();
        TextView banner = (TextView) controller.get().findViewById(R.id.banner_text);
        // The first message the test server supplies.
        assertEquals("Return the serve to win instant prizes!", waitForBanner(controller.get()));
        // Each resume shows the next message.
        doOnMain(() -> controller.pause().resume());
        assertEquals("Book a test drive today.", onMain(() -> banner.getText().toString()));
        doOnMain(() -> controller.pause().stop().destroy());

        // within the hour the next play screen shows the kept messages without asking the server
        game.server.stop();
        assertEquals("Book a test drive today.", waitForBanner(start().get()));
    }

    @Test
    public void debuggableBuildTunesServesInTheDialog() throws Exception {
        // Setting the flag before start makes the screen show its debug tuning control.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ActivityController<PlayActivity> controller = start();
        View tune = controller.get().findViewById(R.id.debug_tune);
        assertEquals(View.VISIBLE, (int) onMain(tune::getVisibility));
        doOnMain(tune::performClick);
        Dialog dialog = onMain(ShadowDialog::getLatestDialog);
        TextView power = (TextView) dialog.findViewById(R.id.tuned_power);
        // The tuned power starts at 15.0.
        assertEquals("15.0", onMain(() -> power.getText().toString()));
        // One call to addPower raises it by 0.5, from 15.0 to 15.5.
        doOnMain(() -> controller.get().addPower(null));
        // Confirming the dialog saves the tuned values.
        doOnMain(() -> ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick());
        doOnMain(() -> controller.pause().stop().destroy());
        // kept per serve code
        assertEquals(15.5f, context.getSharedPreferences("213301", 0)
                .getFloat("power", 0f), 0.001f);
    }

    private ActivityController<PlayActivity> start() throws Exception {
        // The activity is built on the main thread, as all its lifecycle calls must be.
        return onMain(() -> Robolectric.buildActivity(PlayActivity.class).setup());
    }

    private String waitForBanner(PlayActivity play) throws Exception {
        View banner = play.findViewById(R.id.banner);
        // Polls in real time, up to 100 × 50 ms = 5 s, because the banner appears only after the
        // fetch.
        for (int i = 0; i < 100 && onMain(banner::getVisibility) != View.VISIBLE; i++) {
            Thread.sleep(50);
        }
        return onMain(() -> ((TextView) play.findViewById(R.id.banner_text)).getText().toString());
    }

    private static int racquetFrame(PlayActivity play) {
        ImageView racquet = (ImageView) play.findViewById(R.id.raquet);
        // The resource id the drawable's bitmap was decoded from, which identifies the frame
        // shown.
        return shadowOf(((BitmapDrawable) racquet.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private void sample(float x, float y, float z) throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Sends one accelerometer reading, timestamped with System.nanoTime, to every registered
        // listener.
        doOnMain(() -> shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, z}).setTimestamp(System.nanoTime()).build()));
    }

    /** Moves the clock on and lets the main looper run what fell due. */
    private static void advance(long ms) throws Exception {
        // Moves the simulated clock so that delayed messages fall due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        onMain(() -> null);
        // A second round trip gives work posted during the first one a turn as well.
        onMain(() -> null);
    }

    /**
     * A Runnable that may throw a checked exception, for use with doOnMain.
     */
    private interface MainAction {
        void run() throws Exception;
    }

    private static void doOnMain(MainAction action) throws Exception {
        onMain(() -> {
            action.run();
            return null;
        });
    }

    private static <T> T onMain(Callable<T> call) throws Exception {
        // One-element arrays let the lambda hand back a value and an exception, since it cannot
        // assign the enclosing locals.
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            try {
                // Checked and runtime exceptions are caught and kept; Errors are not caught here.
                result[0] = call.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            // Rethrown on the test thread, so the test fails with the exception raised on the main
            // thread.
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }
}
