/*
 * Variant for buttons bundled with the app, whose label and icon come from Android string and
 * drawable resources instead of downloaded text and an icon file. The inherited icon link, file
 * path, text and language map are left null.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.AppData;

public class AppAdButtonDefaultData extends AppAdButtonData {
	private int iconResId;
	private Integer textStringId;
	
	public AppAdButtonDefaultData(int id, AppData.Type type, String link, int iconResId, int textStringId, String packageName) {
		super(id, null, type, link, null, packageName, null, null);
		this.iconResId = iconResId;
		this.textStringId = textStringId;
	}
	
	@Override
	public String getText(Context context) {
		return context.getString(textStringId);
	}
	
	@Override
	public Bitmap loadIconBitmap(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), iconResId, getIconBitmapLoadingOptions());
	}
}
