/*
 * Runs the content downloader under Robolectric. Tests serve files through TestSupport.served,
 * start ContentDownloadingService through the app or a helper, and run the captured intent with
 * handle. They then check the entries ConfigDataManager kept in shared preferences, the
 * notifications posted and the next alarm. serve rebuilds the served map before each test, and
 * resetLocale undoes the German locale that one test sets.
 */
package com.mobile.bizo.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.TestSupport;
import com.mobile.bizo.adbutton.AppAdButtonContentHelper;
import com.mobile.bizo.adbutton.AppAdButtonData;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.moreapps.MoreAppsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.App.class)
public class ContentDownloadTest {
	/**
	 * Expected gaps to the next alarm after a failed download and after a successful one; the
	 * checks allow a minute of slack.
	 */
	private static final long HOUR = ContentHelper.DEFAULT_TIME_GAP_AFTER_FAILED_DOWNLOADING;
	private static final long DAY = ContentHelper.DEFAULT_TIME_GAP_AFTER_SUCCESSFUL_DOWNLOADING;

	private TestSupport.App app;
	private ConfigDataManager manager;

	@Before
	public void serve() throws Exception {
		app = (TestSupport.App) RuntimeEnvironment.getApplication();
		manager = app.getAppAdButtonManager();
		TestSupport.served.clear();
		// The first config address has no entry in served, yet the tests expect config.json's
		// entries, so a failed address must not stop the download.
		TestSupport.served.put("/list.txt", (TestSupport.url("/missing.json") + "\n" + TestSupport.url("/config.json") + "\n").getBytes());
		TestSupport.served.put("/icon.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ad_button_love.png")));
		String icon = TestSupport.url("/icon.png");
		// replace turns the single quotes into JSON double quotes. The five entries are: one with
		// a German text, one with this app's own package, one of unknown type, one whose icon is
		// not served and one with an upper-case type. The tests expect four stored and only a.one
		// and a.two parsed.
		TestSupport.served.put("/config.json", ("[{'type':'market','link':'market://details?id=a.one','package':'a.one','text':'One','textde':'Eins','icon':'" + icon + "'},"
				+ "{'type':'market','package':'" + app.getPackageName() + "','icon':'" + icon + "'},"
				+ "{'type':'bogus','package':'b.bogus','icon':'" + icon + "'},"
				+ "{'type':'market','package':'a.lost','icon':'" + TestSupport.url("/missing.png") + "'},"
				+ "{'type':'MARKET','package':'a.two','text':'Two','icon':'" + icon + "'}]").replace('\'', '"').getBytes());
	}

	@After
	public void resetLocale() {
		Locale.setDefault(Locale.US);
	}

	/** Handles the intent the way the service does and waits for the download to end. */
	private void handle(Intent intent) throws Exception {
		// onHandleIntent runs on the test thread but the download ends later, so the wait polls
		// until the manager reports none in progress.
		assertEquals(ContentDownloadingService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(ContentDownloadingService.class, intent).create().get().onHandleIntent(intent);
		TestSupport.await(() -> !manager.isDownloadInProgress());
	}

	private long nextAlarmIn() {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// With no alarm scheduled the peek gives null and this line throws.
		return alarm.getTriggerAtMs() - System.currentTimeMillis();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void adButtonDownloadPersistsEntriesSilentlyAndParsesThem() throws Exception {
		app.checkForAppButtonAds();
		handle(shadowOf(app).getNextStartedService());
		// Four stored entries, no notification and an alarm a day out mark a silent, successful
		// download.
		assertEquals(4, manager.fromSharedPreferences().size());
		assertTrue(notifications().isEmpty());
		assertTrue(Math.abs(nextAlarmIn() - DAY) < 60000);

		List<AppAdButtonData> ads = app.getAppAdButtonContentHelper().parseDataFromConfig(app);
		assertEquals(2, ads.size());
		assertEquals(0, ads.get(0).getId());
		assertEquals("a.one", ads.get(0).getPackageName());
		// Ids follow the order of the parsed entries, and the upper-case MARKET type is accepted.
		assertEquals(1, ads.get(1).getId());
		assertEquals("a.two", ads.get(1).getPackageName());
		assertEquals("One", ads.get(0).getText(app));
		Locale.setDefault(Locale.GERMAN);
		// The locale is read on each call: German picks textde for a.one, and a.two, which has
		// none, falls back to text.
		assertEquals("Eins", ads.get(0).getText(app));
		assertEquals("Two", ads.get(1).getText(app));
		assertNotNull(ads.get(0).loadIconBitmap(app));
		assertTrue(app.getRandomAppAdButtonData().getPackageName().startsWith("a."));
	}

	@Test
	public void runWithinADayDownloadsNothingAndAFailureRetriesInAnHour() throws Exception {
		AppAdButtonContentHelper helper = app.getAppAdButtonContentHelper();
		helper.startContentDownloadingService(app, true);
		Intent intent = shadowOf(app).getNextStartedService();
		handle(intent);
		TestSupport.served.clear();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation); // a reboot clears the alarm
		handle(intent);
		// This run sees a recent download and fetches nothing, so the alarm goes a day out, not an
		// hour.
		assertTrue(Math.abs(nextAlarmIn() - DAY) < 60000);

		// Clearing this preferences file makes the next run download. The empty server fails it,
		// the retry comes in an hour and the four stored entries stay.
		app.getSharedPreferences(ContentHelper.CONTENT_PREFERENCES_NAME_PREFIX + 10, 0).edit().clear().commit();
		handle(intent);
		assertTrue(Math.abs(nextAlarmIn() - HOUR) < 60000);
		assertEquals(4, manager.fromSharedPreferences().size());

		// A service intent without a helper extra leaves the hour-away alarm as it was.
		Robolectric.buildService(ContentDownloadingService.class).create().get().onHandleIntent(new Intent());
		assertTrue(Math.abs(nextAlarmIn() - HOUR) < 60000);
	}

	@Test
	public void bootReceiverOfACallerStartsTheService() {
		// The receiver is expected to start the service with the helper from getContentHelper,
		// serialized as an extra.
		new AbstractContentBootReceiver() {
			@Override
			public ContentHelper getContentHelper(Context context) {
				return new AppAdButtonContentHelper(10);
			}
		}.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent intent = shadowOf(app).getNextStartedService();
		assertTrue(intent.getSerializableExtra(ContentDownloadingService.CONTENT_HELPER_EXTRA_KEY) instanceof AppAdButtonContentHelper);
	}

	@Test
	public void moreAppsDownloadPersistsItsEntries() throws Exception {
		TestSupport.served.put("/moreapps.json", "[{\"package\":\"a.more\"}]".getBytes());
		// downloadData stores its entries later, so the test polls until the single served entry
		// is there.
		MoreAppsActivity.downloadData(app);
		ConfigDataManager moreApps = new ConfigDataManager(app, null, MoreAppsActivity.CONFIG_DATA_MANAGER_NAME);
		TestSupport.await(() -> moreApps.fromSharedPreferences().size() == 1);
		assertEquals("a.more", moreApps.fromSharedPreferences().get(0).get("package"));
	}

	@Test
	public void downloadWithNotificationsPostsOne() throws Exception {
		app.getAppAdButtonContentHelper().startContentDownloadingService(app);
		handle(shadowOf(app).getNextStartedService());
		// Without the second argument the download posts one notification, and tapping it opens
		// instruction.
		assertEquals(1, notifications().size());
		Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals("torromex.xray.instruction", open.getComponent().getClassName());
	}
}
