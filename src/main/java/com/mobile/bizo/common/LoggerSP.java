/*
 * Appends text lines to a single string in private SharedPreferences, reading and rewriting the
 * whole log on every call.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Logger that keeps its lines in SharedPreferences, one line after another under LOG_KEY.
 */
public class LoggerSP {
	public static final String LOG_KEY = "log";

	protected SharedPreferences preferences;

	public LoggerSP(Context context, String preferencesName) {
		preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so that two calls on the same instance cannot both read the same old log and
	 * lose a line.
	 */
	public synchronized void log(String line) {
		String log = preferences.getString(LOG_KEY, "");
		preferences.edit().putString(LOG_KEY, log + line + "\n").commit();
	}
}
