// Stand-in for the Facebook Audience Network SDK (ad service, not rebuilt): blank ads that let the app run.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * loadAd reports onAdLoaded later on the main thread (onError when the placement id is empty);
 * show reports onInterstitialDisplayed and then onInterstitialDismissed, as the blank ad closes
 * at once.
 */
public class InterstitialAd implements Ad {
	private static final long LOAD_DELAY_MS = 500;

	private final String placementId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	/**
	 * No network request is made, so a non-empty placement id always loads, unlike the SDK, which
	 * can report a failed load.
	 */
	public void loadAd() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (placementId == null || placementId.length() == 0) {
					listener.onError(InterstitialAd.this, new AdError());
				} else {
					loaded = true;
					listener.onAdLoaded(InterstitialAd.this);
				}
			}
		}, LOAD_DELAY_MS);
	}

	public boolean show() {
		if (!loaded) {
			return false;
		}
		loaded = false;
		listener.onInterstitialDisplayed(this);
		listener.onInterstitialDismissed(this);
		return true;
	}
}
