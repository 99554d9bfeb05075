/*
 * Checks the scanner activity, ultrasound, opened the way the menu's Start opens it. It covers the
 * camera preview and torch, the picture scrolled by tilt relative to the stored calibration, the
 * picture chooser, the speed dialog that sets the scroll step, the hide toggle and the feedback
 * screen. Sensor readings go through Robolectric's SensorManager shadow, so tilt reaches every
 * registered listener, including the calibration screen's. CalibrationTest also uses the static
 * helpers here.
 */
package torromex.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.facebook.ads.AdView;
import com.mobile.bizo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

import torromex.FeedbackLib.feedback;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	private Sensor accelerometer;
	private ultrasound scanner;
	private ImageView picture;

	@Before
	public void setUp() {
		accelerometer = addAccelerometer();
	}

	private static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The device's accelerometer. */
	static Sensor addAccelerometer() {
		// Each test registers the sensor before opening an activity that listens to it.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager()).addSensor(accelerometer);
		return accelerometer;
	}

	static <T extends Activity> T open(Intent intent, Class<T> type) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The scanner as the menu's Start opens it. */
	private void openScanner() throws Exception {
		instruction menu = MenuTest.openMenu();
		menu.findViewById(R.id.main_start).performClick();
		// The menu opens before its interstitial loads, so Start starts the scanner straight away.
		scanner = open(shadowOf(menu).getNextStartedActivity(), ultrasound.class);
		picture = scanner.findViewById(R.id.baby);
	}

	static void tilt(Sensor sensor, float x, float y, float z) {
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { x, y, z }).setTimestamp(System.nanoTime()).build());
	}

	private Camera camera() throws Exception {
		// The camera is a private field read by reflection, so renaming the field breaks these
		// tests.
		Field f = ultrasound.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		return (Camera) f.get(scanner);
	}

	private int[] pictureSize() {
		BitmapDrawable d = (BitmapDrawable) picture.getDrawable();
		return new int[] { d.getBitmap().getWidth(), d.getBitmap().getHeight() };
	}

	@Test
	public void opensWithPreviewCentredRightHandAndBanner() throws Exception {
		openScanner();
		SurfaceView surface = scanner.findViewById(R.id.surface_camera);
		// The surface callback is called by hand; the preview must start on it and use this
		// holder.
		scanner.surfaceCreated(surface.getHolder());
		assertTrue(shadowOf(camera()).isPreviewing());
		assertSame(surface.getHolder(), shadowOf(camera()).getPreviewDisplay());
		// Leaving and coming back destroys and creates the surface: the camera opens again, torch off.
		scanner.findViewById(R.id.scan_flash).performClick();
		scanner.surfaceDestroyed(surface.getHolder());
		scanner.surfaceCreated(surface.getHolder());
		assertFalse(shadowOf(camera()).isReleased());
		assertTrue(shadowOf(camera()).isPreviewing());
		// This click turns the torch on, which proves the torch was off after the camera opened
		// again.
		scanner.findViewById(R.id.scan_flash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());

		int[] size = pictureSize();
		assertTrue(size[0] > picture.getWidth() && size[1] > picture.getHeight());
		// The picture is larger than the view and starts scrolled to half the bitmap's own size,
		// not to the centre of the overflow.
		assertEquals(size[0] / 2, picture.getScrollX());
		assertEquals(size[1] / 2, picture.getScrollY());
		assertTrue(((LinearLayout) scanner.findViewById(R.id.linearLayout1)).getChildAt(0) instanceof AdView);
		MenuTest.assertShowsWhole(scanner, R.id.scan_pic, R.id.scan_speed, R.id.scan_flash, R.id.turnoff_button, R.id.scan_feedback);
	}

	@Test
	public void tiltScrollsRelativeToCalibrationWithinThePicture() throws Exception {
		Calibration calibration = Robolectric.buildActivity(Calibration.class).setup().get();
		// Calibrating at 3, -2, 9 and saving sets the baseline that the scanner reads.
		tilt(accelerometer, 3, -2, 9);
		calibration.findViewById(R.id.calibrate_button).performClick();
		calibration.findViewById(R.id.done_button).performClick();

		openScanner();
		int x0 = picture.getScrollX(), y0 = picture.getScrollY();
		tilt(accelerometer, 3.5f, -1.5f, 9);
		// Half a unit off the baseline moves nothing.
		assertEquals(x0, picture.getScrollX());
		assertEquals(y0, picture.getScrollY());
		tilt(accelerometer, 5, -2, 9);
		// The axes cross: 2 more on X moves the picture down by delta, and 2 more on Y moves it
		// right. Going 2 under on both brings it back.
		assertEquals(y0 + scanner.delta, picture.getScrollY());
		tilt(accelerometer, 3, 0, 9);
		assertEquals(x0 + scanner.delta, picture.getScrollX());
		tilt(accelerometer, 1, -4, 9);
		assertEquals(x0, picture.getScrollX());
		assertEquals(y0, picture.getScrollY());

		// Scrolling stops at the bitmap width less the view width. maxX steps of at least 1 pixel
		// always reach that limit, and as many steps back reach 0 and stop there.
		int maxX = pictureSize()[0] - picture.getWidth();
		for (int i = 0; i < maxX; i++) {
			tilt(accelerometer, 3, 0, 9);
		}
		assertEquals(maxX, picture.getScrollX());
		for (int i = 0; i < maxX; i++) {
			tilt(accelerometer, 3, -4, 9);
		}
		assertEquals(0, picture.getScrollX());
	}

	@Test
	public void contextMenuChoosesEachPicture() throws Exception {
		openScanner();
		int[] drawables = { R.drawable.prawareka, R.drawable.lewareka, R.drawable.prawastopa, R.drawable.lewastopa };
		for (int i = 0; i < 4; i++) {
			scanner.findViewById(R.id.scan_pic).performClick();
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Select Image", shadowOf(menu).getTitle().toString());
			assertEquals(4, menu.getListView().getCount());
			menu.getListView().performItemClick(null, i, i);
			int[] size = pictureSize();
			assertEquals(size[0] / 2, picture.getScrollX());
			// Each choice resets the scroll: halfway across, and halfway down for the first two
			// pictures but a quarter down for the last two.
			assertEquals(i < 2 ? size[1] / 2 : size[1] / 4, picture.getScrollY());
			// The bitmap must come from the matching resource, in list order.
			assertEquals(drawables[i], shadowOf(((BitmapDrawable) picture.getDrawable()).getBitmap()).getCreatedFromResId());
		}
	}

	@Test
	public void speedDialogSetsDeltaOnRelease() throws Exception {
		openScanner();
		scanner.findViewById(R.id.scan_speed).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar bar = dialog.findViewById(R.id.seekBar1);
		bar.setProgress(7);
		// Moving the bar alone leaves the default step of 2; only releasing it applies the value.
		assertEquals(2, scanner.delta);
		// setProgress does not send stop tracking, so the listener is called directly.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(7, scanner.delta);
		bar.setProgress(0);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// A progress of 0 gives a step of 1.
		assertEquals(1, scanner.delta);
		dialog.findViewById(R.id.speed_ok_button).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void flashTogglesTheTorch() throws Exception {
		openScanner();
		scanner.findViewById(R.id.scan_flash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		scanner.findViewById(R.id.scan_flash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
	}

	@Test
	public void turnoffHidesThenShowsThePicture() throws Exception {
		openScanner();
		scanner.findViewById(R.id.turnoff_button).performClick();
		assertEquals(View.GONE, picture.getVisibility());
		scanner.findViewById(R.id.turnoff_button).performClick();
		assertEquals(View.VISIBLE, picture.getVisibility());
	}

	@Test
	public void feedbackOpensTheFeedbackScreenThatSendsByEmail() throws Exception {
		openScanner();
		// triesToExit is expected to report true for this click, which starts the feedback screen
		// on its feedback tab.
		assertTrue(TestSupport.triesToExit(() -> scanner.findViewById(R.id.scan_feedback).performClick()));
		Intent intent = shadowOf(scanner).getNextStartedActivity();
		assertEquals("feedback", intent.getStringExtra("tab"));

		feedback screen = open(intent, feedback.class);
		screen.text.setText("Great scanner");
		screen.send.performClick();
		Intent mail = shadowOf(screen).getNextStartedActivity();
		// Sending builds a mailto SENDTO intent that carries the typed text, and then closes the
		// screen.
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals("Great scanner", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(screen.isFinishing());
	}
}
