/*
 * Holds one ad button's settings and resolves its label and icon. The label comes from a
 * per-language text map with fallbacks, and the icon is decoded from a local file path. Subclasses
 * can replace either source by overriding getText and loadIconBitmap.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.LocaleHelper;

import java.util.Map;

public class AppAdButtonData {
	private int id;
	private String iconLink;
	
	private AppData.Type type;
	
	private String link;
	private String iconFilepath;
	private String packageName;
	
	private String text;
	private Map<String, String> textPerLanguage;
	
	public AppAdButtonData(int id, String iconLink, AppData.Type type, String link, String iconFilepath, String packageName, String text, Map<String, String> textPerLanguage) {
		super();
		this.id = id;
		this.iconLink = iconLink;
		this.type = type;
		this.link = link;
		this.iconFilepath = iconFilepath;
		this.packageName = packageName;
		this.text = text;
		this.textPerLanguage = textPerLanguage;
	}
	
	public int getId() {
		return id;
	}
	
	public String getIconLink() {
		return iconLink;
	}
	
	public AppData.Type getType() {
		return type;
	}
	
	public String getLink() {
		return link;
	}
	
	public String getIconFilepath() {
		return iconFilepath;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getText(Context context) {
		return getLocalizedString(textPerLanguage, text);
	}
	
	/**
	 * Tries the current language's suffix first, then the empty-suffix entry filled from the bare
	 * text key, and only then defaultText. The result is still null if all three are missing.
	 */
	private String getLocalizedString(Map<String, String> textPerLanguage, String defaultText) {
		String localized = textPerLanguage.get(LocaleHelper.getCurrentLanguage());
		if(localized == null) {
			localized = textPerLanguage.get("");
		}
		
		if(localized == null) {
			localized = defaultText;
		}
		
		return localized;
	}
	
	/**
	 * BitmapFactory returns null when the file is missing or cannot be decoded.
	 */
	public Bitmap loadIconBitmap(Context context) {
		return BitmapFactory.decodeFile(getIconFilepath(), getIconBitmapLoadingOptions());
	}
	
	protected BitmapFactory.Options getIconBitmapLoadingOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Turns off density scaling, so the bitmap keeps the pixel size it was stored with.
		options.inScaled = false;
		return options;
	}
}
