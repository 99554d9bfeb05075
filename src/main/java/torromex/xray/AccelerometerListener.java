/*
 * Callbacks an accelerometer source uses to report shakes and per-axis readings.
 */
package torromex.xray;

public interface AccelerometerListener {
	
	void onShake(float force);
	void onAccelerationChanged(float x, float y, float z);
	
}
