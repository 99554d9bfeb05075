/*
 * Robolectric tests that drive AdManager by advancing the main looper's clock and checking what
 * its callbacks report and what it shows. With the id "unit" an ad becomes ready within one
 * simulated second, while a null id never loads. This lets the tests reach the ready, failed and
 * timed-out states.
 */
package com.mobile.bizo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.bizo.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
	/** Records the events it hears, in order. */
	static class Recorder extends AdManager.AdmobCallback {
		/**
		 * Each event is appended with a trailing space, so every expected string ends in one.
		 */
		String events = "";
		/**
		 * Returned from onAdLoaded; false refuses to show a loaded ad.
		 */
		boolean show = true;

		@Override public void onAdOpened(AbstractAdManager m) { events += "opened "; }
		@Override public void onAdClosed(AbstractAdManager m) { events += "closed "; }
		@Override public void onAdFailedToLoad(AbstractAdManager m) { events += "failed "; }
		@Override public void onTimeoutReached(AbstractAdManager m) { events += "timeout "; }
		@Override public void onAdsDisabled(AbstractAdManager m) { events += "disabled "; }
		@Override public boolean onAdLoaded(AbstractAdManager m) { events += "loaded "; return show; }
	}

	private static void wait(int seconds) {
		// Runs the main-looper tasks that fall due within the given simulated seconds; 0 runs only
		// the tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static AdManager manager(String id) {
		return new AdManager(RuntimeEnvironment.getApplication(), id);
	}

	@Test
	public void showsOnlyALoadedAdAndItsClosingLoadsTheNext() {
		AdManager ads = manager("unit");
		// Nothing has loaded yet, so showing fails. One simulated second lets the first load
		// finish.
		assertFalse(ads.showFullscreenAd());
		wait(1);
		assertTrue(ads.showFullscreenAd());
		wait(1);
		// An ad is ready again after the shown one, so a new load followed.
		assertTrue(ads.isAdReady());
	}

	@Test
	public void callbackHearsOpenedClosedFailedAndDisabled() {
		AdManager ads = manager("unit");
		Recorder recorder = new Recorder();
		// The cast makes the call resolve to the AdCallback overload. With no ad ready the first
		// call gives failed, and after a second the next call gives opened and then closed.
		ads.showFullscreenAd((AdCallback) recorder);
		wait(1);
		ads.showFullscreenAd((AdCallback) recorder);
		wait(0);
		assertEquals("failed opened closed ", recorder.events);

		AdManager disabled = new AdManager(RuntimeEnvironment.getApplication(), "unit") {
			@Override
			protected boolean isAdsEnabled() {
				return false;
			}
		};
		wait(1);
		// With ads disabled, only onAdsDisabled is heard, appended after the earlier events.
		disabled.showFullscreenAd((AdCallback) recorder);
		assertEquals("failed opened closed disabled ", recorder.events);
	}

	@Test
	public void closingAnExitAdEndsTheProcess() {
		AdManager ads = manager("unit");
		wait(1);
		// The boolean overload shows the ad as an exit ad. Running the pending tasks closes it,
		// and the resulting System.exit is caught.
		assertTrue(ads.showFullscreenAd(true));
		assertTrue(TestSupport.triesToExit(() -> wait(0)));
	}

	@Test
	public void adsWindowStandsInUntilAnAdIsReady() {
		AdsWindowActivity activity = Robolectric.buildActivity(AdsWindowActivity.class).setup().get();
		AdManager ads = manager("unit");
		// With no ad loaded, the dialog window stands in and the call still returns true.
		assertTrue(ads.showFullscreenAdOrAdWindow(activity));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		wait(1);
		assertTrue(ads.isAdReady());
	}

	@Test
	public void asyncShowWaitsForTheLoadUnlessTimedOutRefusedOrFailed() {
		Recorder recorder = new Recorder();
		// The 100 ms timeout is reported first, yet the ad that loads later is still shown.
		manager("unit").showFullscreenAdAsync(100, recorder);
		wait(1);
		assertEquals("timeout loaded opened closed ", recorder.events);

		Recorder refusing = new Recorder();
		refusing.show = false;
		AdManager ads = manager("unit");
		ads.showFullscreenAdAsync(2000, refusing);
		wait(3);
		// Refusing in onAdLoaded leaves the ad unshown and still ready.
		assertEquals("loaded ", refusing.events);
		assertTrue(ads.isAdReady());

		// A failed load, the first one too, leaves the next call free to load again.
		Recorder failing = new Recorder();
		// A null id makes every load fail.
		AdManager failingAds = manager(null);
		wait(1);
		failingAds.showFullscreenAdAsync(2000, failing);
		wait(3);
		failingAds.showFullscreenAdAsync(2000, failing);
		wait(3);
		assertEquals("failed failed ", failing.events);
	}

	@Test
	public void adsWindowShowsADefaultAdThatOpensItsLink() {
		AdsWindowActivity activity = Robolectric.buildActivity(AdsWindowActivity.class).setup().get();
		activity.showAdsWindow();
		Dialog window = ShadowDialog.getLatestDialog();
		// The window's content view holds the ad layout, whose children are the icon at index 0
		// and the text at index 1.
		ViewGroup ad = (ViewGroup) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
		String text = ((TextView) ad.getChildAt(1)).getText().toString();
		assertTrue(Arrays.asList("Face Changer", "Love Tattoo").contains(text));
		assertTrue(((ImageView) ad.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

		// Clicking dismisses the window and starts a view intent for the ad's store link.
		ad.performClick();
		assertFalse(window.isShowing());
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id=com.mobile.bizo."));
	}
}
