/*
 * Robolectric checks of the library's application class at start-up. They cover crash reporting
 * through ACRA in silent mode, the stored installer value, and the fallback ad-button data that is
 * available before any config download.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.mobile.bizo.adbutton.AppAdButtonData;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
// ACRA keeps the first app that inits it in statics: a sandbox of this class's own (a fresh class
// loader) lets the app started here be the one ACRA reports for.
@Config(instrumentedPackages = "org.acra")
public class AppLibraryAppTest {
	@Test
	public void startInitialisesSilentCrashReportingAndStoresInstaller() throws Exception {
		AppLibraryApp app = (AppLibraryApp) RuntimeEnvironment.getApplication();
		// Starting the app is enough for ACRA to be set up; the test code does not initialise it.
		assertTrue(ACRA.isInitialised());
		assertEquals(ReportingInteractionMode.SILENT, ACRA.getConfig().mode());
		// Under Robolectric the stored installer value is the string unknown, read from the
		// default shared preferences.
		assertEquals("unknown", PreferenceManager.getDefaultSharedPreferences(app).getString("InstallerPackageName", null));

		// SILENT mode: the report is written unapproved, and the sender service (which approves and sends) is started.
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("boom"));
		// Exactly one report file holding the exception's message shows that the report was
		// written before anything was sent.
		File[] reports = app.getDir("ACRA-unapproved", 0).listFiles();
		assertEquals(1, reports.length);
		assertTrue(new String(Files.readAllBytes(reports[0].toPath())).contains("boom"));
		Intent sender = shadowOf(app).getNextStartedService();
		assertEquals("org.acra.sender.SenderService", sender.getComponent().getClassName());
		// Resolving the intent confirms that the sender service is declared in the manifest.
		assertNotNull(app.getPackageManager().resolveService(sender, 0));
	}

	@Test
	public void randomAdButtonIsADefaultAdBeforeAnyDownload() {
		AppLibraryApp app = (AppLibraryApp) RuntimeEnvironment.getApplication();
		AppAdButtonData data = app.getRandomAppAdButtonData();
		// With nothing downloaded, one of the two built-in ads is picked. Its link is built from
		// its package name, and its icon decodes.
		assertTrue(Arrays.asList("Face Changer", "Love Tattoo").contains(data.getText(app)));
		assertEquals(AppData.Type.MARKET, data.getType());
		assertTrue(data.getLink().equals("market://details?id=" + data.getPackageName()));
		assertNotNull(data.loadIconBitmap(app));
	}
}
