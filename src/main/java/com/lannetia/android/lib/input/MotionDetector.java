package com.lannetia.android.lib.input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lannetia.android.lib.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the accelerometer and splits each sample into the gravity (a low-pass filter of the
 * samples) and the acceleration of the device itself (the sample minus the gravity), both in
 * m/s^2. Listeners are called on the main thread.
 */
public class MotionDetector {

	private static final String TAG = MotionDetector.class.getSimpleName();

	/**
	 * Weight the gravity keeps at each sample; the rest comes from the new sample.
	 */
	private static final float GRAVITY_FILTER = 0.8f;

	private static MotionDetector instance;

	public interface MotionListener {
		/**
		 * @param values
		 *            acceleration without gravity
		 * @param gravity
		 *            the gravity part of the same sample
		 */
		void onAccelerometerChange(AccelerationValues values, AccelerationValues gravity);
	}

	public static class AccelerationValues {
		public float x, y, z;
		/**
		 * Time of the sample in nanoseconds (SensorEvent.timestamp).
		 */
		public long time;
	}

	private final SensorManager sensorManager;
	private final Map<MotionListener, SensorEventListener> listeners = new HashMap<MotionListener, SensorEventListener>();

	private MotionDetector(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public static synchronized MotionDetector getInstance(Context context) {
		if (instance == null) {
			instance = new MotionDetector(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Starts sampling for the listener, anew if it was already active.
	 * 
	 * @param delay
	 *            a SensorManager.SENSOR_DELAY_* constant or the interval between samples in
	 *            microseconds
	 */
	public void activate(final MotionListener listener, int delay) {
		deactivate(listener);

		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			Log.e(TAG, "activate: no accelerometer");
			return;
		}

		SensorEventListener sensorListener = new SensorEventListener() {
			private AccelerationValues gravity;

			@Override
			public void onSensorChanged(SensorEvent event) {
				AccelerationValues newGravity = new AccelerationValues();
				if (gravity == null) {
					// The first sample is taken as the gravity
					newGravity.x = event.values[0];
					newGravity.y = event.values[1];
					newGravity.z = event.values[2];
				} else {
					newGravity.x = GRAVITY_FILTER * gravity.x + (1 - GRAVITY_FILTER) * event.values[0];
					newGravity.y = GRAVITY_FILTER * gravity.y + (1 - GRAVITY_FILTER) * event.values[1];
					newGravity.z = GRAVITY_FILTER * gravity.z + (1 - GRAVITY_FILTER) * event.values[2];
				}
				newGravity.time = event.timestamp;
				gravity = newGravity;

				AccelerationValues values = new AccelerationValues();
				values.x = event.values[0] - newGravity.x;
				values.y = event.values[1] - newGravity.y;
				values.z = event.values[2] - newGravity.z;
				values.time = event.timestamp;

				listener.onAccelerometerChange(values, newGravity);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		listeners.put(listener, sensorListener);
		sensorManager.registerListener(sensorListener, sensor, delay);
	}

	/**
	 * Stops sampling for the listener; nothing happens if it is not active.
	 */
	public void deactivate(MotionListener listener) {
		SensorEventListener sensorListener = listeners.remove(listener);
		if (sensorListener != null) {
			sensorManager.unregisterListener(sensorListener);
		}
	}
}
