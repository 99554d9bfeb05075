/*
 * Event hooks with empty bodies for a caller of an AbstractAdManager. Each hook is passed the
 * manager that raised it, so one callback can serve several managers.
 */
package com.mobile.bizo.ads;

/**
 * Hears what happens to a fullscreen ad; override the events of interest.
 */
public abstract class AdCallback {
	public void onAdOpened(AbstractAdManager adManager) {
	}

	public void onAdClosed(AbstractAdManager adManager) {
	}

	public void onAdFailedToLoad(AbstractAdManager adManager) {
	}

	public void onTimeoutReached(AbstractAdManager adManager) {
	}

	public void onAdsDisabled(AbstractAdManager adManager) {
	}
}
