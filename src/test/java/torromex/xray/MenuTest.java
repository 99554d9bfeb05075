/*
 * Exercises the main menu activity, instruction, under Robolectric: its layout and banner, the
 * interstitial that gates Start, the outside links, the promo dialog fetched from a served text
 * file and the two-step back handling. Each test opens the menu through openMenu, then clicks
 * views and reads the activity that the shadow saw started. The served map is cleared before each
 * test, so no promo can appear unless a test serves promo.txt.
 */
package torromex.xray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.ads.AdView;
import com.mobile.bizo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private instruction menu;

	@Before
	public void clearServer() {
		TestSupport.served.clear();
	}

	/** The menu as the launcher opens it, its promo address on the local server. */
	static instruction openMenu() throws Exception {
		ActivityController<instruction> c = Robolectric.buildActivity(instruction.class);
		// Set before setup, because onCreate starts the promo fetch from this address.
		c.get().textSource = TestSupport.url("/promo.txt");
		return c.setup().get();
	}

	private instruction menu() throws Exception {
		return menu = openMenu();
	}

	private Intent next() {
		return shadowOf(menu).getNextStartedActivity();
	}

	private void click(int id) {
		menu.findViewById(id).performClick();
	}

	private void back(instruction m) {
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The banner is 50dp tall, and each control shows whole, at least 24dp each way. */
	static void assertShowsWhole(Activity activity, int... ids) {
		// Converts dp to pixels for this display; for example, 50dp at density 2 is 100 px.
		float dp = activity.getResources().getDisplayMetrics().density;
		assertEquals(Math.round(50 * dp), ((LinearLayout) activity.findViewById(R.id.linearLayout1)).getChildAt(0).getHeight());
		for (int id : ids) {
			View v = activity.findViewById(id);
			Rect shown = new Rect();
			assertTrue(v.getGlobalVisibleRect(shown));
			// Equal visible and full sizes mean nothing clips the control; the resource name
			// labels the failure.
			assertEquals(activity.getResources().getResourceEntryName(id), v.getWidth() + "x" + v.getHeight(), shown.width() + "x" + shown.height());
			assertTrue(v.getWidth() >= 24 * dp && v.getHeight() >= 24 * dp);
			// Not squeezed: the button art, and its word, are drawn at full size.
			Drawable art = ((ImageView) v).getDrawable();
			assertTrue(v.getWidth() >= art.getIntrinsicWidth() && v.getHeight() >= art.getIntrinsicHeight());
		}
	}

	@Test
	public void opensWithBannerAndLoadingInterstitial() throws Exception {
		menu();
		assertTrue(((LinearLayout) menu.findViewById(R.id.linearLayout1)).getChildAt(0) instanceof AdView);
		assertShowsWhole(menu, R.id.main_start, R.id.main_about, R.id.main_calibrate, R.id.main_info, R.id.main_like, R.id.main_rate, R.id.main_pro);
		assertNotNull(menu.interstitialAdFb);
		// No promo is served here, so no dialog may appear.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void startOpensScannerAtOnceUntilTheInterstitialHasLoaded() throws Exception {
		menu();
		click(R.id.main_start);
		// The interstitial stub reports loaded only after 500 ms, so the first Start goes straight
		// to the scanner.
		assertEquals(ultrasound.class.getName(), next().getComponent().getClassName());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(R.id.main_start);
		assertEquals(ultrasound.class.getName(), next().getComponent().getClassName());
		// After a second of idling the ad has loaded. The second Start still reaches the scanner,
		// and show now returning false means that Start already used up the loaded ad.
		assertFalse("the loaded interstitial was shown", menu.interstitialAdFb.show());
	}

	@Test
	public void linksOpenOnlyWhenAnAppCanOpenThem() throws Exception {
		menu();
		click(R.id.main_info);
		click(R.id.main_like);
		// With no app to view http links, neither link starts anything.
		assertNull(next());

		ComponentName browser = new ComponentName("browser.app", "browser.app.Main");
		ShadowPackageManager pm = shadowOf(menu.getPackageManager());
		pm.addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		pm.addIntentFilterForActivity(browser, filter);
		click(R.id.main_info);
		assertEquals("http://privacy.example/privacy-policy_bs.html", next().getDataString());
		click(R.id.main_like);
		assertTrue(next().getDataString().startsWith("http://facebook.com/"));

		// The market links are expected to open even though only http has a handler.
		click(R.id.main_rate);
		assertEquals("market://details?id=torromex.xray", next().getDataString());
		click(R.id.main_pro);
		assertEquals("market://details?id=torromex.bodyscanner.ar.pro", next().getDataString());
	}

	@Test
	public void aboutAndCalibrateOpenTheirScreens() throws Exception {
		menu();
		click(R.id.main_about);
		assertEquals(Instrukcja.class.getName(), next().getComponent().getClassName());
		click(R.id.main_calibrate);
		assertEquals(Calibration.class.getName(), next().getComponent().getClassName());
	}

	private void servePromo(String czy, String pakiet) throws Exception {
		TestSupport.served.put("/pic.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ad_button_love.png")));
		// Promo fields are key#value pairs separated by a bar. The tests use czy 1 to show the
		// promo and 0 to hide it, obrazek as the picture address (a real PNG, so it decodes), and
		// pakiet as the package compared with menu.app_id.
		TestSupport.served.put("/promo.txt", ("czy#" + czy + "|obrazek#" + TestSupport.url("/pic.png")
				+ "|link#http://promo.example/app|pakiet#" + pakiet).getBytes("UTF-8"));
	}

	@Test
	public void promoShowsOnceUntilBack() throws Exception {
		servePromo("1", "com.other.app");
		menu();
		Dialog promo = ShadowDialog.getLatestDialog();
		assertTrue(promo.isShowing());
		ImageView picture = promo.findViewById(R.id.picview);
		assertNotNull(picture.getDrawable());
		picture.performClick();
		assertEquals("http://promo.example/app", next().getDataString());
		assertFalse(promo.isShowing());

		instruction first = menu;
		menu();
		// A second menu shows no new dialog: the promo is shown once, and the state that remembers
		// this is shared by menu instances.
		assertTrue("shown once", ShadowDialog.getLatestDialog() == promo);

		// Back on the first menu resets that state, so the next menu shows the promo again.
		back(first);
		menu();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again != promo && again.isShowing());
		again.findViewById(R.id.button1).performClick();
		assertFalse(again.isShowing());
	}

	@Test
	public void promoShowsNothingWhenOffForThisAppOrOffline() throws Exception {
		servePromo("0", "com.other.app");
		menu();
		// Each case backs out, so the shown-once state cannot hide the next case.
		back(menu);
		servePromo("1", menu.app_id);
		menu();
		back(menu);
		servePromo("1", "com.other.app");
		shadowOf((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		menu();
		// getLatestDialog would hold any dialog shown in this test. This one null check therefore
		// covers all three cases: the flag off, the package being this app and no active network.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void backMarksExitThenShowsTheRateDialog() throws Exception {
		menu();
		back(menu);
		// The first back only sets exitShown; the rate dialog comes on the second.
		assertTrue(menu.exitShown);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		back(menu);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=torromex.xray", next().getDataString());

		back(menu);
		rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Reading with a default of 1 proves the negative button wrote 0 to RATE_SHOW before the
		// menu finished.
		assertEquals(0, menu.getSharedPreferences(Calibration.PREFS_NAME, 0).getInt("RATE_SHOW", 1));
		assertTrue(menu.isFinishing());
	}
}
