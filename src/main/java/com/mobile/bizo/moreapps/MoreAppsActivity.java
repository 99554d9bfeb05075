/*
 * Provides a static entry point that refreshes the locally stored more-apps list in the
 * background, with no notification. The results land in the SharedPreferences named by
 * CONFIG_DATA_MANAGER_NAME, where another ConfigDataManager with that name can read them through
 * fromSharedPreferences.
 */
package com.mobile.bizo.moreapps;

import android.app.Activity;
import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;

import java.util.List;
import java.util.Map;

public class MoreAppsActivity extends Activity {

	public static final String[] DEFAULT_CONFIG_ADDRESSES = new String[] {
			"http://config.example/more_apps/moreAppsConfig.txt"
	};

	public static final String CONFIG_DATA_MANAGER_NAME = "moreApps";

	/**
	 * Downloads and persists the more-apps entries from the application's more-apps config
	 * addresses, on a thread of its own.
	 */
	public static void downloadData(Context context) {
		AppLibraryApp app = (AppLibraryApp) context.getApplicationContext();
		ConfigDataManager manager = new ConfigDataManager(app,
				new ConfigDataManager.ConfigListsAddresses(new String[0], app.getMoreAppsConfigAddresses()), CONFIG_DATA_MANAGER_NAME);
		manager.setDisableNotification(true);
		// Entries pass through unchanged, and both success and failure are ignored. No additional
		// file downloads are configured.
		manager.downloadConfigurationAsync(new ConfigDataManager.ConfigDataListener() {
			@Override
			public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager dataManager, List<Map<String, String>> entries) {
				return entries;
			}

			@Override
			public void onConfigEntriesPersisted(ConfigDataManager dataManager, List<Map<String, String>> entries) {
			}

			@Override
			public void onConfigDownloadingFailed(ConfigDataManager dataManager) {
			}
		});
	}
}
