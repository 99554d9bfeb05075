/*
 * Fetches a remote config on a background thread and turns it into a list of string maps. It then
 * fetches any files those entries name, stores the remaining entries as one JSON string in private
 * SharedPreferences, and tells a listener. The flow runs downloadConfigurationAsync,
 * downloadConfiguration, getConfigAddresses, parseEntries, downloadAdditionalData for each entry,
 * persist, and finally an optional notification. Every listener call happens on that background
 * thread, so UI work inside a listener must be posted elsewhere. disableNotification and
 * downloadInProgress are volatile because both the caller's thread and the worker thread touch
 * them.
 */
package com.mobile.bizo.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Downloads a config (a JSON array of flat objects with string values, one entry each), the files
 * its entries point at, and persists the entries in SharedPreferences under the manager's name.
 * <br/><br/>
 * A config list is plain text with one config address a line. The config lists are tried in
 * order; the addresses of the first that answers are tried in order, then the default config
 * addresses, and the first config that downloads and parses gives the entries.
 */
public class ConfigDataManager {
	/**
	 * Both arrays are read in full on every download and must be non-null. An empty
	 * configListsAddresses array goes straight to the defaults.
	 */
	public static class ConfigListsAddresses {
		public final String[] configListsAddresses;
		public final String[] defaultConfigAddresses;

		public ConfigListsAddresses(String[] configListsAddresses, String[] defaultConfigAddresses) {
			this.configListsAddresses = configListsAddresses;
			this.defaultConfigAddresses = defaultConfigAddresses;
		}
	}

	/**
	 * Each entry whose value under entryLabel is an address gets that file downloaded into dir,
	 * and the file's path put under getDownloadFilePersistanceLabel(). With required, an entry
	 * whose file can't be had is left out.
	 */
	public static abstract class AdditionalDataDownloadConfiguration {
		/**
		 * Key whose value in an entry is the address to fetch. Entries without this key are
		 * skipped for this configuration.
		 */
		public final String entryLabel;
		public final File dir;
		/**
		 * When true, a failed fetch drops the whole entry from the persisted result. When false,
		 * the entry stays but has no path key.
		 */
		public final boolean required;

		public AdditionalDataDownloadConfiguration(String entryLabel, File dir, boolean required) {
			this.entryLabel = entryLabel;
			this.dir = dir;
			this.required = required;
		}

		public abstract String getDownloadFilePersistanceLabel();
	}

	public interface ConfigDataListener {
		/**
		 * Called with the downloaded entries before anything is persisted; the returned list goes
		 * on.
		 */
		List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager dataManager, List<Map<String, String>> entries);

		void onConfigEntriesPersisted(ConfigDataManager dataManager, List<Map<String, String>> entries);

		void onConfigDownloadingFailed(ConfigDataManager dataManager);
	}

	/**
	 * The single preferences key that holds all entries as one JSON array string.
	 */
	private static final String ENTRIES_KEY = "entries";
	/**
	 * Applies to both connecting and reading, so a stalled address fails after 15 s instead of
	 * blocking the worker.
	 */
	private static final int TIMEOUT_MS = 15000;

	private final Context context;
	private final ConfigListsAddresses addresses;
	private final String name;
	/**
	 * The getter hands out this same list. Add configurations before starting a download, since
	 * the worker thread iterates this list.
	 */
	private final List<AdditionalDataDownloadConfiguration> additionalDownloadConfigurations = new ArrayList<AdditionalDataDownloadConfiguration>();
	private volatile boolean disableNotification;
	private volatile boolean downloadInProgress;

	public ConfigDataManager(Context context, ConfigListsAddresses addresses, String name) {
		// Holding the application context keeps the manager from retaining an Activity and lets it
		// outlive one.
		this.context = context.getApplicationContext();
		this.addresses = addresses;
		this.name = name;
	}

	public List<AdditionalDataDownloadConfiguration> getAdditionalDownloadConfigurations() {
		return additionalDownloadConfigurations;
	}

	public void setDisableNotification(boolean disableNotification) {
		this.disableNotification = disableNotification;
	}

	public boolean isDownloadInProgress() {
		return downloadInProgress;
	}

	public void downloadConfigurationAsync(final ConfigDataListener listener) {
		// Set before the thread starts, so isDownloadInProgress is already true when this method
		// returns. The finally block clears it even if the download or a listener throws.
		downloadInProgress = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					downloadConfiguration(listener);
				} finally {
					downloadInProgress = false;
				}
			}
		}, "ConfigDataManager-" + name).start();
	}

	/**
	 * Tries each candidate address until one both downloads and parses; any Exception, parse
	 * errors included, moves on to the next. Example: for candidates [a, b, d], if a answers 404
	 * and b returns valid JSON, the result is b's entries and d is never fetched.
	 */
	private void downloadConfiguration(ConfigDataListener listener) {
		List<Map<String, String>> entries = null;
		for (String address : getConfigAddresses()) {
			try {
				entries = parseEntries(new String(download(address), "UTF-8"));
				break;
			} catch (Exception e) {
				Log.e("ConfigDataManager", "Failed to download config " + address, e);
			}
		}
		// If no candidate succeeded, or there were none, only the failure callback fires and the
		// entries persisted earlier stay untouched.
		if (entries == null) {
			listener.onConfigDownloadingFailed(this);
			return;
		}

		// The listener may filter or rewrite the entries. Whatever list it returns is the one that
		// gets file downloads and is persisted.
		entries = listener.onConfigEntriesObtained(this, entries);
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Map<String, String> entry : entries) {
			// Entries are changed in place here, gaining path keys for downloaded files, before
			// they are kept.
			if (downloadAdditionalData(entry)) {
				result.add(entry);
			}
		}

		// The new list replaces the previously persisted one entirely, even when it is empty.
		persist(result);
		if (!disableNotification) {
			showNewContentNotification();
		}
		// Receives the same list that was persisted, including the path keys.
		listener.onConfigEntriesPersisted(this, result);
	}

	/**
	 * Only the first config list that downloads contributes addresses. The default addresses are
	 * always appended after it, so they still serve as fallbacks when every list fails.
	 */
	private List<String> getConfigAddresses() {
		List<String> result = new ArrayList<String>();
		for (String listAddress : addresses.configListsAddresses) {
			try {
				// Lines are trimmed and blank lines dropped, so CRLF line endings and trailing
				// newlines do no harm.
				for (String line : new String(download(listAddress), "UTF-8").split("\n")) {
					if (line.trim().length() > 0) {
						result.add(line.trim());
					}
				}
				break;
			} catch (IOException e) {
				Log.e("ConfigDataManager", "Failed to download config list " + listAddress, e);
			}
		}
		for (String address : addresses.defaultConfigAddresses) {
			result.add(address);
		}
		return result;
	}

	/**
	 * Returns false when a required file can't be had.
	 */
	private boolean downloadAdditionalData(Map<String, String> entry) {
		// Runs every configuration against the entry. A failure on an optional file is logged and
		// skipped. A failure on a required one returns false at once, and the later configurations
		// are not run.
		for (AdditionalDataDownloadConfiguration config : additionalDownloadConfigurations) {
			String address = entry.get(config.entryLabel);
			if (address == null) {
				continue;
			}
			// The file is named by the MD5 of its address, so the same address always maps to the
			// same file and a later download overwrites it.
			File file = new File(config.dir, HashHelper.calculateMD5(address));
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					out.write(download(address));
				} finally {
					out.close();
				}
				// The path is added only after the whole body has been written.
				entry.put(config.getDownloadFilePersistanceLabel(), file.getAbsolutePath());
			} catch (IOException e) {
				Log.e("ConfigDataManager", "Failed to download " + address, e);
				if (config.required) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Reads the full response body into memory. A failed connection or an HTTP error status
	 * surfaces as an IOException from getInputStream.
	 */
	private static byte[] download(String address) throws IOException {
		URLConnection connection = new URL(address).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Expects a JSON array of objects; text that is not an array, or an element that is not an
	 * object, throws JSONException. Every value is read with getString, so each map holds strings
	 * only.
	 */
	private static List<Map<String, String>> parseEntries(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			Map<String, String> entry = new HashMap<String, String>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				entry.put(key, object.getString(key));
			}
			entries.add(entry);
		}
		return entries;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private void persist(List<Map<String, String>> entries) {
		JSONArray array = new JSONArray();
		for (Map<String, String> entry : entries) {
			array.put(new JSONObject(entry));
		}
		// commit writes synchronously, which suits this method because it runs on the download
		// thread.
		getPreferences().edit().putString(ENTRIES_KEY, array.toString()).commit();
	}

	/**
	 * The persisted entries; an empty list before any download has persisted.
	 */
	public List<Map<String, String>> fromSharedPreferences() {
		try {
			// A stored value that no longer parses is logged and treated as an empty list instead
			// of being thrown.
			return parseEntries(getPreferences().getString(ENTRIES_KEY, "[]"));
		} catch (JSONException e) {
			Log.e("ConfigDataManager", "Failed to read persisted entries", e);
			return new ArrayList<Map<String, String>>();
		}
	}

	@SuppressWarnings("deprecation")
	private void showNewContentNotification() {
		// Tapping the notification relaunches the app's launcher activity, and auto-cancel removes
		// the notification on tap.
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText("New content is available")
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(name.hashCode(), notification);
	}
}
