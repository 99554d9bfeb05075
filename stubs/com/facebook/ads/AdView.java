// Stand-in for the Facebook Audience Network SDK (ad service, not rebuilt): blank ads that let the app run.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * A plain view of the banner's height.
 */
public class AdView extends View implements Ad {
	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
		setMinimumHeight((int) (adSize.getHeight() * context.getResources().getDisplayMetrics().density));
		setBackgroundColor(0xFF444444);
	}

	public void loadAd() {
	}
}
