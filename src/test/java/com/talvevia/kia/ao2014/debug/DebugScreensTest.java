/*
 * Exercises the debug screens on a Robolectric device given an accelerometer. It covers the motion
 * test screen starting and stopping sensor listening, a swing's text summary with the debug helper
 * present, and the replay test screen turning typed values into the intent that opens the result
 * screen. Singletons are reset before and after each test, so no detector from another test stays
 * in place.
 */
package com.talvevia.kia.ao2014.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talvevia.kia.ao2014.AppSingletons;
import com.talvevia.kia.ao2014.R;
import com.talvevia.kia.ao2014.ResultActivity;
import com.talvevia.kia.ao2014.Swing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    private SensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void deviceWithAccelerometer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A shadow accelerometer is registered with the sensor manager; events are later sent
        // through the same manager to whatever listeners the screen has registered.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // the detector is one per process; this test's device is a new one
        AppSingletons.reset();
    }

    @After
    public void resetSingletons() throws Exception {
        AppSingletons.reset();
    }

    @Test
    public void motionTestShowsSamplesWhileStarted() {
        MotionTestActivity activity = Robolectric.buildActivity(MotionTestActivity.class).setup().get();
        TextView startStop = (TextView) activity.findViewById(R.id.start_stop);
        // The first click starts listening and turns the button label to Stop.
        startStop.performClick();
        assertEquals("Stop", startStop.getText().toString());

        // samples 20 ms apart (timestamps in ns)
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {i, 0f, 9.81f}).setTimestamp(1000000000L + i * 20000000L).build());
        }
        // Timestamps 1,000,000,000, 1,020,000,000 and 1,040,000,000 ns are 20,000,000 ns apart,
        // which the screen shows as 20 ms.
        assertEquals("Delay: 20", ((TextView) activity.findViewById(R.id.info_frequency)).getText().toString());

        startStop.performClick();
        assertEquals("Start", startStop.getText().toString());
        // After the second click no listener is left on the sensor manager, so stopping
        // unregisters the screen.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void aSwingTellsItsTuningAndScoreOnceScored() {
        Context context = RuntimeEnvironment.getApplication();
        // One swing is built and printed before TvcDebug exists; only the swing built after create
        // is checked.
        new Swing("213301", context).toString();
        TvcDebug.create(context);
        Swing swing = new Swing("213300", context);
        swing.start(0);
        swing.finishSwing();
        // start(0) followed by finishSwing scores the swing, after which its text begins with the
        // Slow Serve line.
        assertTrue(swing.toString().startsWith("SWING: Slow Serve"));
        // Pairs with create above, so the debug helper does not outlast this test.
        TvcDebug.destroy(context);
    }

    @Test
    public void replayTestOpensTheResultOfTheTypedSwing() {
        ReplayTestActivity activity = Robolectric.buildActivity(ReplayTestActivity.class).setup().get();
        // Fields and values are paired by index: score 80, timing -5, power 10, max score 100,
        // level 1, code 3.
        int[] fields = {R.id.score, R.id.timing, R.id.power, R.id.maxScore, R.id.level, R.id.code};
        String[] values = {"80", "-5", "10", "100", "1", "3"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        }
        activity.findViewById(R.id.testBtn).performClick();

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(80, result.getIntExtra("swing_score", 0));
        // The typed level 1 arrives as 0; the default of -1 makes a missing extra fail.
        assertEquals(0, result.getIntExtra("swing_score_level", -1));
        // The typed code 3 arrives as serve code 213303; each default in these reads differs from
        // the expected value, so a missing extra fails too.
        assertEquals(213303, result.getIntExtra("serve_code", 0));
        // and the result screen opens with it
        Robolectric.buildActivity(ResultActivity.class, result).setup().pause().stop().destroy();
    }
}
