/*
 * Static info and error methods that take the same arguments as the platform logger and forward
 * each call unchanged.
 */
package com.mobile.bizo.common;

/**
 * Library logging, handed on to android.util.Log.
 */
public class Log {
	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, msg, t);
	}
}
