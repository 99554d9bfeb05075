/*
 * Wraps the platform accelerometer in static state, so only one listener is served across the
 * whole process. Every reading goes to onAccelerationChanged. When a reading differs enough from
 * the previous one, onShake fires first. startListening must come before any callbacks, because
 * the readings are handed to the listener it stores.
 */
package torromex.xray;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Passes the accelerometer's readings to one AccelerometerListener at a time.
 */
public class AccelerometerManager {

	// A reading that differs from the one before by more than this (sum over the axes) is a shake
	private static final float SHAKE_THRESHOLD = 15.0f;

	private static SensorManager sensorManager;
	private static AccelerometerListener listener;
	private static boolean running = false;

	private static float lastX, lastY, lastZ;
	/**
	 * Cleared on every start, so the first reading after a start only records the last values and
	 * never counts as a shake.
	 */
	private static boolean hasLast = false;

	private static SensorEventListener sensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			if (hasLast) {
				// Sum of the absolute change on each axis. For example, (0, 0, 9.8) followed by
				// (10, 0, 0) gives 10 + 0 + 9.8 = 19.8, which is above 15, so onShake(19.8) runs.
				float force = Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ);
				if (force > SHAKE_THRESHOLD) {
					listener.onShake(force);
				}
			}
			lastX = x;
			lastY = y;
			lastZ = z;
			hasLast = true;

			listener.onAccelerationChanged(x, y, z);
		}
	};

	public static boolean isListening() {
		return running;
	}

	public static void stopListening() {
		running = false;
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	public static boolean isSupported(Context context) {
		SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return !manager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty();
	}

	/**
	 * Registers for the accelerometer; a new start replaces the listener of the one before.
	 */
	public static void startListening(AccelerometerListener accelerometerListener, Context context) {
		// Unregistering first keeps the single static SensorEventListener from being registered
		// twice.
		stopListening();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		listener = accelerometerListener;
		hasLast = false;
		// isListening reports whatever registerListener returned, so it is false when registration
		// did not succeed.
		running = sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
	}
}
