// Stand-in for the Google Mobile Ads SDK (ad service, not rebuilt): blank ads that let the library run.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * loadAd reports onAdLoaded later on the main thread (onAdFailedToLoad when no ad unit id is set);
 * show opens a blank ad that closes at once, reported on the main thread.
 */
public class InterstitialAd {
	private static final long LOAD_DELAY_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	/**
	 * The context is ignored in this stub.
	 */
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A missing ad unit id fails here after the delay, whereas the SDK throws
				// IllegalStateException from loadAd.
				if (adUnitId == null || adUnitId.length() == 0) {
					if (listener != null) {
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
					}
				} else {
					loaded = true;
					if (listener != null) {
						listener.onAdLoaded();
					}
				}
			}
		}, LOAD_DELAY_MS);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdOpened();
					listener.onAdClosed();
				}
			}
		});
	}
}
