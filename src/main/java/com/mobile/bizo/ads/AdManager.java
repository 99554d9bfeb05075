package com.mobile.bizo.ads;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Class handling simplified interstitial display.
 */
public class AdManager implements AbstractAdManager {

	protected Context context;

	private InterstitialAd fullscreenAd;

	/**
	 * Prevents overlapping load requests. Cleared after show, when a load request throws and when
	 * a load fails.
	 */
	private boolean loadingStarted;

	private boolean fullscreenAdShowed;

	public AdManager(Context _context, String admobInterstitialId) {
		context = _context;
		// This starts the first load before fullscreenAdShowed is set.
		createFullscreenAd(_context, admobInterstitialId);
		fullscreenAdShowed = false;
	}

	/**
	 * Create AdRequest with default parameters.
	 * 
	 */
	private AdRequest createAdRequest() {
		return new AdRequest.Builder().build();
	}

	/**
	 * Create full screen (interstitial) ad and start loading it.
	 * 
	 * @param _context
	 *            context required for new InterstitialAd
	 * @param interstitialId
	 *            Admob interstitial id
	 */
	private void createFullscreenAd(Context _context, String interstitialId) {
		fullscreenAd = new InterstitialAd(_context);
		fullscreenAd.setAdUnitId(interstitialId);
		fullscreenAd.setAdListener(new LoadingListener());
		loadAd();
	}

	/**
	 * Load ad if loading isn't already started.
	 * 
	 * @return <code>true</code> if loading has been started, else
	 *         <code>false</code>
	 */
	protected synchronized boolean loadAd() {
		boolean result = false;
		if (!loadingStarted) {
			loadingStarted = true;
			try {
				fullscreenAd.loadAd(createAdRequest());
				result = true;
			} catch (final Throwable e) {
				// Reset so a later call can retry the load.
				loadingStarted = false;
			}
		}

		return result;
	}

	/**
	 * Base of the listeners set on the ad: a failed load allows a new loading to be started.
	 */
	private class LoadingListener extends AdListener {
		@Override
		public void onAdFailedToLoad(int errorCode) {
			loadingStarted = false;
		}
	}

	@Override
	public boolean isAdReady() {
		boolean result = false;
		try {
			// Any exception from the ad is treated as not ready.
			result = fullscreenAd.isLoaded();
		} catch (final Throwable e) {
		}
		return result;
	}

	public boolean isFullscreenAdShowed() {
		return fullscreenAdShowed;
	}

	public static abstract class AdmobCallback extends AdCallback {

		/**
		 * Called by <code>showFullscreenAdAsync</code> when the ad is loaded, to check if
		 * this ad should be displayed or not.
		 * 
		 * @param _adManager
		 *            AbstractAdManager that loads ad
		 * @return true (by default) if ad should be shown, false otherwise
		 */
		public boolean onAdLoaded(AbstractAdManager _adManager) {
			return true;
		}
	}

	@Override
	public boolean showFullscreenAd() {
		return showAd(null, false, null);
	}

	/**
	 * Shows the fullscreen ad if it is ready, otherwise calls
	 * <code>showAdsWindow()</code> on the given activity and starts loading the ad.
	 * 
	 * @param activity
	 *            activity whose ads window is shown when no ad is ready
	 * @return <code>true</code> when either the ad or the ads window is shown,
	 *         <code>false</code> otherwise
	 */
	public boolean showFullscreenAdOrAdWindow(AdsWindowActivity activity) {
		return showAd(activity, false, null);
	}

	public boolean showFullscreenAd(final boolean exitOnDismiss) {
		return showAd(null, exitOnDismiss, null);
	}

	public boolean showFullscreenAd(final AdmobCallback callback) {
		return showAd(null, false, callback);
	}

	/**
	 * Wraps a plain AdCallback so null is tolerated. onAdLoaded keeps its default of true, so the
	 * ad is always shown.
	 */
	@Override
	public boolean showFullscreenAd(final AdCallback callback) {
		return showFullscreenAd(new AdmobCallback() {

			@Override
			public void onAdOpened(AbstractAdManager _adManager) {
				if (callback != null) {
					callback.onAdOpened(_adManager);
				}
			}

			@Override
			public void onAdClosed(AbstractAdManager _adManager) {
				if (callback != null) {
					callback.onAdClosed(_adManager);
				}
			}

			@Override
			public void onAdFailedToLoad(AbstractAdManager _adManager) {
				if (callback != null) {
					callback.onAdFailedToLoad(_adManager);
				}
			}

			@Override
			public void onTimeoutReached(AbstractAdManager _adManager) {
				if (callback != null) {
					callback.onTimeoutReached(_adManager);
				}
			}

			@Override
			public void onAdsDisabled(AbstractAdManager _adManager) {
				if (callback != null) {
					callback.onAdsDisabled(_adManager);
				}
			}

		});
	}

	private boolean showAd(final AdsWindowActivity adsWindowActivity, final boolean exitOnDismiss, final AdmobCallback callback) {
		boolean result = false;

		// An ads window and a callback are mutually exclusive; passing both throws.
		if (adsWindowActivity != null && callback != null) {
			throw new UnsupportedOperationException("showAd version with adsWindow and callback is not implemented");
		}

		if (isAdsEnabled()) {
			// Replaces any listener set earlier, including one from showFullscreenAdAsync.
			fullscreenAd.setAdListener(new LoadingListener() {
				@Override
				public void onAdOpened() {
					fullscreenAdShowed = true;
					if (callback != null) {
						callback.onAdOpened(AdManager.this);
					}
					super.onAdOpened();
				}

				@Override
				public void onAdClosed() {
					fullscreenAdShowed = false;
					if (callback != null) {
						callback.onAdClosed(AdManager.this);
					}
					if (exitOnDismiss) {
						// Ends the process after the ad closes instead of preloading the next one.
						System.exit(0);
					} else {
						loadAd();
					}
					super.onAdClosed();
				}
			});

			if (isAdReady()) {
				showAd();
				result = true;
			} else {
				// Reports true even though no ad was shown, because the window stands in for it. A
				// load is started for the next call.
				if (adsWindowActivity != null) {
					adsWindowActivity.showAdsWindow();
					loadAd();
					result = true;
				} else if (callback != null) {
					callback.onAdFailedToLoad(AdManager.this);
				}
			}
		} else {
			if (callback != null) {
				callback.onAdsDisabled(AdManager.this);
			}
		}
		return result;
	}

	/**
	 * Method displays the fullscreen ad when it'll be loaded.
	 * 
	 * @param timeout
	 *            - timeout in milliseconds after which the callback is notified
	 * @param callback
	 *            - callback notified about ad events
	 */
	public void showFullscreenAdAsync(long timeout, final AdmobCallback callback) {
		if (isAdsEnabled()) {
			// Bound to the calling thread's Looper, so this must run on a Looper thread.
			final Handler handler = new Handler();
			final Runnable timeoutRunnable = new Runnable() {
				// Only notifies; the listener stays attached, so an ad that loads after the
				// timeout is still shown.
				@Override
				public void run() {
					if (callback != null) {
						callback.onTimeoutReached(AdManager.this);
					}
				}
			};

			handler.postDelayed(timeoutRunnable, timeout);
			AdListener listener = new LoadingListener() {
				// Guards against showing twice, e.g. the direct call below followed by a load
				// event.
				private boolean adLoaded = false;

				private void cancelTimeout() {
					handler.removeCallbacks(timeoutRunnable);
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					cancelTimeout();
					if (callback != null) {
						callback.onAdFailedToLoad(AdManager.this);
					}
					super.onAdFailedToLoad(errorCode);
				}

				@Override
				public synchronized void onAdLoaded() {
					if (!adLoaded) {
						adLoaded = true;
						cancelTimeout();
						boolean shouldShow = true;
						if (callback != null) {
							shouldShow = callback.onAdLoaded(AdManager.this);
						}
						if (shouldShow) {
							showAd();
						}
					}
					super.onAdLoaded();
				}

				@Override
				public void onAdOpened() {
					fullscreenAdShowed = true;
					if (callback != null) {
						callback.onAdOpened(AdManager.this);
					}
					super.onAdOpened();
				}

				@Override
				public void onAdClosed() {
					fullscreenAdShowed = false;
					// Replaced first so a later preload does not trigger this listener's show
					// again.
					fullscreenAd.setAdListener(new LoadingListener());
					loadAd();
					if (callback != null) {
						callback.onAdClosed(AdManager.this);
					}
					super.onAdClosed();
				}
			};
			fullscreenAd.setAdListener(listener);

			if (isAdReady()) {
				// Already loaded, so it is handled as a load right away; loadAd would do nothing
				// new here.
				listener.onAdLoaded();
			} else {
				loadAd();
			}
		} else {
			if (callback != null) {
				callback.onAdsDisabled(AdManager.this);
			}
		}
	}

	/**
	 * Shows the fullscreen ad and allows a new loading to be started.
	 */
	protected synchronized void showAd() {
		fullscreenAd.show();
		// Cleared after showing so the reload after close can request a new ad.
		loadingStarted = false;
	}

	/**
	 * Override to disable ads; here ads are always enabled.
	 */
	protected boolean isAdsEnabled() {
		return true;
	}
}
