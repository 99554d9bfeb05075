/*
 * Turns the ad-button entries stored by the config data manager into AppAdButtonData objects. Each
 * stored entry is a string map whose type, link, package, icon and text fields are read by fixed
 * keys. Entries whose package is in the filter set, or that fail to parse, are dropped.
 */
package com.mobile.bizo.adbutton;

import android.app.Application;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.ContentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppAdButtonContentHelper extends ContentHelper {
	private static final long serialVersionUID = 1L;
	
	// Entry labels used in config entries
	public static final String ENTRY_TYPE_LABEL = "type";
	public static final String ENTRY_TEXT_LABEL = "text";
	public static final String ENTRY_LINK_LABEL = "link";
	public static final String ENTRY_PACKAGE_LABEL = "package";
	public static final String ENTRY_ICON_LINK_LABEL = "icon";
	public static final String ENTRY_ICON_FILEPATH_LABEL = "icon_filepath";	
	
	public AppAdButtonContentHelper(int id) {
		super(id, new AppAdButtonManagerFactory());
	}
	
	/**
	 * Filters out entries that name the running application's own package.
	 */
	public List<AppAdButtonData> parseDataFromConfig(Application application) {
		Set<String> packageFilters = new HashSet<String>();
		packageFilters.add(application.getApplicationInfo().packageName);
		return parseDataFromConfig(application, packageFilters);
	}
	
	/**
	 * Ids count from 0 over kept entries only, so three kept entries get 0, 1 and 2 even if a
	 * filtered or broken entry sits between them. An entry with no package is kept unless the
	 * filter set holds null.
	 */
	public List<AppAdButtonData> parseDataFromConfig(Application application, Set<String> packageFilters) {
		ConfigDataManager manager = getContentDataManager(application);
		List<AppAdButtonData> entries = new ArrayList<AppAdButtonData>();
		int id = 0;
		for (Map<String, String> entryMap : manager.fromSharedPreferences()) {
			try {
				String icon = entryMap.get(ENTRY_ICON_LINK_LABEL);
				// A missing type throws NullPointerException and an unknown type name throws
				// IllegalArgumentException. Both are caught below, so the entry is logged and
				// skipped.
				AppData.Type type = AppData.Type.valueOf(entryMap.get(ENTRY_TYPE_LABEL).toUpperCase(Locale.US));
				String link = entryMap.get(ENTRY_LINK_LABEL);
				String iconFilepath = entryMap.get(ENTRY_ICON_FILEPATH_LABEL);
				String packageName = entryMap.get(ENTRY_PACKAGE_LABEL);
				String text = entryMap.get(ENTRY_TEXT_LABEL);
				Map<String, String> textPerLanguage = createLanguageMap(ENTRY_TEXT_LABEL, entryMap);
				AppAdButtonData newData = new AppAdButtonData(id, icon, type, link, iconFilepath, packageName, text, textPerLanguage);
				if(!packageFilters.contains(packageName)) {
					entries.add(newData);
					id++;		
				}
			} catch (Throwable t) {
				Log.e("AppAdButtonContentHelper", "Failed to create downloaded app ad button data", t);
			}
		}
		return entries;
	}

	/**
	 * Collects every key that begins with prefix, keyed by the rest of that key. With prefix text,
	 * a key of text plus a suffix maps to that suffix, and the bare text key maps to the empty
	 * string, which AppAdButtonData uses as its fallback.
	 */
	private Map<String, String> createLanguageMap(String prefix, Map<String, String> entryMap) {
		Map<String, String> result = new HashMap<String, String>();
		for(Map.Entry<String, String> entry : entryMap.entrySet()) {
			if(entry.getKey().startsWith(prefix)) {
				result.put(entry.getKey().substring(prefix.length()), entry.getValue());
			}
		}
		return result;
	}
}
