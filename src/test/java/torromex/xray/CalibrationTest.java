/*
 * Checks the calibration screen. It shows each accelerometer axis as a whole number minus the
 * stored offset. The calibrate button takes the current reading as the new offset, and done saves
 * the offsets, marks calibration done and finishes.
 */
package torromex.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
	@Test
	public void showsReadingsRelativeToCalibrationAndDoneSaves() {
		Sensor accelerometer = ScannerTest.addAccelerometer();
		RuntimeEnvironment.getApplication().getSharedPreferences(Calibration.PREFS_NAME, 0).edit().putInt("cal_x", 1).commit();
		Calibration calibration = Robolectric.buildActivity(Calibration.class).setup().get();

		ScannerTest.tilt(accelerometer, 4.2f, -2, 9.8f);
		// 4.2 less the stored offset of 1 shows 3, and 9.8 shows 10, so values are rounded, not
		// cut.
		assertEquals("X: 3", ((TextView) calibration.findViewById(R.id.c_x)).getText().toString());
		assertEquals("Y: -2", ((TextView) calibration.findViewById(R.id.c_y)).getText().toString());
		assertEquals("Z: 10", ((TextView) calibration.findViewById(R.id.c_z)).getText().toString());

		calibration.findViewById(R.id.calibrate_button).performClick();
		ScannerTest.tilt(accelerometer, 5, -2, 9.8f);
		// The offset taken was 4, from the 4.2 reading, so a reading of 5 now shows 1.
		assertEquals("X: 1", ((TextView) calibration.findViewById(R.id.c_x)).getText().toString());
		calibration.findViewById(R.id.done_button).performClick();
		SharedPreferences prefs = calibration.getSharedPreferences(Calibration.PREFS_NAME, 0);
		assertEquals(4, prefs.getInt("cal_x", 0));
		assertEquals(-2, prefs.getInt("cal_y", 0));
		assertTrue(prefs.getBoolean("cal_done", false));
		assertTrue(calibration.isFinishing());
	}
}
