// Stand-in for the Facebook Audience Network SDK (ad service, not rebuilt): blank ads that let the app run.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * A plain view as wide as its parent and as tall as the banner's size.
 */
public class AdView extends View implements Ad {
	private final int height;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
		height = (int) (adSize.getHeight() * context.getResources().getDisplayMetrics().density);
		setBackgroundColor(0xFF444444);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), height);
	}

	/**
	 * Loads nothing, unlike the SDK's AdView, which requests a banner ad.
	 */
	public void loadAd() {
	}
}
