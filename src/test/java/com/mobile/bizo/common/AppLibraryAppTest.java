package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.mobile.bizo.adbutton.AppAdButtonData;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppLibraryAppTest {
	@Test
	public void startInitialisesSilentCrashReportingAndStoresInstaller() {
		AppLibraryApp app = (AppLibraryApp) RuntimeEnvironment.getApplication();
		assertTrue(ACRA.isInitialised());
		assertEquals(ReportingInteractionMode.SILENT, ACRA.getConfig().mode());
		assertEquals("unknown", PreferenceManager.getDefaultSharedPreferences(app).getString("InstallerPackageName", null));
	}

	@Test
	public void randomAdButtonIsADefaultAdBeforeAnyDownload() {
		AppLibraryApp app = (AppLibraryApp) RuntimeEnvironment.getApplication();
		AppAdButtonData data = app.getRandomAppAdButtonData();
		assertTrue(Arrays.asList("Face Changer", "Love Tattoo").contains(data.getText(app)));
		assertEquals(AppData.Type.MARKET, data.getType());
		assertTrue(data.getLink().equals("market://details?id=" + data.getPackageName()));
		assertNotNull(data.loadIconBitmap(app));
	}
}
