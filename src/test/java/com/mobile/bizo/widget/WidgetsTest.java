/*
 * Checks three widgets under Robolectric. InfoPopup stays hidden for good once its OK button
 * dismisses it under a given key. TextFitTextView and TextFitButton size their text and padding
 * from the laid-out view. The text tests use native graphics, so measured text widths are real.
 */
package com.mobile.bizo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import com.mobile.bizo.applibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Measures with exact specs and lays out at the origin, so the view gets exactly width by
	 * height, as a parent would give it.
	 */
	private static void layout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	@Test
	public void infoPopupShowsUntilDismissedWithOk() {
		InfoPopup popup = new InfoPopup(activity, "tip");
		assertTrue(popup.showIfNotHiddenPreviously());
		// Showing is posted, so the main looper must run before isShowing turns true.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(popup.isShowing());
		assertEquals(activity.getString(R.string.info_popup_message), popup.textView.getText().toString());
		assertEquals(activity.getString(android.R.string.ok), popup.dismissButton.getText().toString());

		popup.setSize(200, 80);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(popup.isShowing());
		assertEquals(80, popup.window.getHeight());

		popup.dismissButton.performClick();
		assertFalse(popup.isShowing());
		// The dismissal is remembered per key: tip stays hidden for new popups, while other still
		// shows.
		assertFalse(new InfoPopup(activity, "tip").showIfNotHiddenPreviously());
		assertTrue(new InfoPopup(activity, "other").showIfNotHiddenPreviously());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textFitShrinksLongTextAndKeepsShortText() {
		TextFitTextView view = new TextFitTextView(activity);
		float[] heard = { 0 };
		view.setOnTextSizeChangedListener(size -> heard[0] = size);
		view.setText("Short");
		layout(view, 300, 100);
		assertEquals(50, view.getTextSize(), 0.01);
		// Text that already fits keeps size 50 and the listener is never called, so heard stays 0.
		assertEquals(0, heard[0], 0);

		view.setText("A much longer text that can not stand in fifty sp within this small view");
		assertTrue(view.getTextSize() < 50);
		assertEquals(view.getTextSize(), heard[0], 0.01);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textFitButtonTakesRelativePaddingFromLayoutAndDrawsItsIcon() {
		View popup = activity.getLayoutInflater().inflate(R.layout.info_popup, null);
		TextFitButton button = popup.findViewById(R.id.info_dismiss);
		layout(button, 200, 100);
		// The padding is a tenth of each side in this layout: 20 of the width 200 and 10 of the
		// height 100.
		assertEquals(20, button.getPaddingLeft());
		assertEquals(10, button.getPaddingTop());
		assertEquals(20, button.getPaddingRight());
		assertEquals(10, button.getPaddingBottom());

		Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.RED);
		// With a quarter inset on each side the icon fills the middle, 50 to 150 across and 25 to
		// 75 down, so the centre is red and x 10 is not.
		button.setIcon(icon, new RectF(0.25f, 0.25f, 0.25f, 0.25f), Matrix.ScaleToFit.FILL);
		Bitmap drawn = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(drawn));
		assertEquals(Color.RED, drawn.getPixel(100, 50));
		assertNotEquals(Color.RED, drawn.getPixel(10, 50));
	}
}
