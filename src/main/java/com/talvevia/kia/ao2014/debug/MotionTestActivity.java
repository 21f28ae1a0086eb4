/*
 * Accelerometer test screen. Start registers this activity with the MotionDetector at the chosen
 * sensor delay and starts the graph plotting acceleration magnitude. Stop unregisters and ends
 * plotting, which scales the recorded curve to the view and draws it. Each sensor callback also
 * updates a running average of the gap between samples, the raw x/y/z text and the gravity view.
 * The speed button cycles the delay and is enabled only while stopped.
 */
package com.talvevia.kia.ao2014.debug;

import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lannetia.android.lib.input.MotionDetector;
import com.talvevia.kia.ao2014.GravityTestView;
import com.talvevia.kia.ao2014.R;
import com.talvevia.kia.ao2014.app.BaseActivity;

public class MotionTestActivity extends BaseActivity implements MotionDetector.MotionListener, View.OnClickListener {

    /**
     * Button labels mapped to SensorManager delay constants; declaration order is the order the
     * speed button cycles through.
     */
    private enum Speed {
        SpeedUI(SensorManager.SENSOR_DELAY_UI),
        SpeedNormal(SensorManager.SENSOR_DELAY_NORMAL),
        SpeedGame(SensorManager.SENSOR_DELAY_GAME),
        SpeedFastest(SensorManager.SENSOR_DELAY_FASTEST);

        Speed(int sensorDelay) {
            this.sensorDelay = sensorDelay;
        }
        final int sensorDelay;
    }

    private MotionDetector accelerometer;
    private TextView frequency;
    private TextView acceleration;
    private MotionTestView graph;
    private GravityTestView grav;
    private Button startStop;
    private Button speed;

    private Speed delay = Speed.SpeedFastest;
    boolean activated = false;
    /**
     * Each component is truncated to int before squaring, so (3.9, 4.2, 0.5) becomes (3, 4, 0) and
     * gives 5.0.
     */
    public static float getAccelerationMagnitude(MotionDetector.AccelerationValues accel) {

        int x = (int) accel.x;
        int y = (int) accel.y;
        int z = (int) accel.z;
        return (float) Math.sqrt((x * x + y * y + z * z));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accelerometer = MotionDetector.getInstance(this);
        setContentView(R.layout.test_activity);
        frequency = (TextView) findViewById(R.id.info_frequency);
        acceleration = (TextView) findViewById(R.id.info_acceleration);
        graph = (MotionTestView) findViewById(R.id.graph);
        grav = (GravityTestView) findViewById(R.id.gravity);
        startStop = (Button) findViewById(R.id.start_stop);
        startStop.setOnClickListener(this);
        speed = (Button) findViewById(R.id.speed);
        speed.setOnClickListener(this);
        speed.setText(delay.name());
        if (activated) {
            startStop.setText("Stop");
            speed.setEnabled(false);
        } else {
            startStop.setText("Start");
            speed.setEnabled(true);
        }
    }

    /**
     * lastTime 0 means no earlier sample yet and delayAverage -1 means no interval measured yet;
     * activate resets both.
     */
    long lastTime = 0;
    long diff;
    long delayAverage = -1;
    @Override
    public void onAccelerometerChange(MotionDetector.AccelerationValues values, MotionDetector.AccelerationValues gravity) {
        // Points are added only while the graph is plotting, so the path stays fixed after
        // endPlotting.
        if (graph.started()) {
            graph.addPoint(getAccelerationMagnitude(values), values.time);
        }
        if (lastTime != 0) {
            diff = values.time - lastTime;
            if (delayAverage == -1) {
                delayAverage = diff;
            } else {
                // Averaging with the previous value weights the newest gap by half, e.g. an
                // average of 20,000,000 and a gap of 10,000,000 give 15,000,000.
                delayAverage = (delayAverage + diff) / 2;
            }
            // Integer division by 1,000,000 truncates, e.g. 16,700,000 is shown as 16.
            frequency.setText(String.format("Delay: %d", (delayAverage / 1000000)));
        }
        lastTime = values.time;

        acceleration.setText(String.format("x:%f,y:%f,z:%f", values.x, values.y, values.z));
        grav.setGravity(gravity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Start and stop toggle on graph.started(), so the button follows the plotting state.
            case R.id.start_stop: {
                if (graph.started()) {
                    deactivate();
                } else {
                    activate();
                }
                break;
            }
            case R.id.speed: {
                // Wraps past the last constant: SpeedFastest has ordinal 3, 3 + 1 = 4 reaches
                // values().length 4, so SpeedUI is chosen.
                int newOrdinal = delay.ordinal() + 1;
                if (newOrdinal >= Speed.values().length) {
                    delay = Speed.values()[0];
                } else {
                    delay = Speed.values()[newOrdinal];
                }
                speed.setText(delay.name());
                break;
            }
        }
    }

    public void activate() {
        // Clearing these keeps the first sample after a restart from producing a gap that spans
        // the stopped time.
        lastTime = 0;
        delayAverage = -1;
        // The delay is fixed when the listener registers, which is why the speed button is
        // disabled until deactivate.
        accelerometer.activate(this, delay.sensorDelay);
        graph.startPlotting();
        speed.setEnabled(false);
        startStop.setText("Stop");
    }

    public void deactivate() {
        accelerometer.deactivate(this);
        // endPlotting rescales the recorded path to the view; invalidate then redraws so it
        // appears.
        graph.endPlotting();
        speed.setEnabled(true);
        startStop.setText("Start");
        graph.invalidate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensor updates stop whenever the screen is left; this runs even if plotting was never
        // started.
        deactivate();
    }
}
