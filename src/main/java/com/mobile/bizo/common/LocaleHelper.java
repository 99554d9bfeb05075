/*
 * Exposes the language of the process's default Locale as a plain string.
 */
package com.mobile.bizo.common;

import java.util.Locale;

public class LocaleHelper {
	/**
	 * Language code of the default locale, for example "en" or "de".
	 */
	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
