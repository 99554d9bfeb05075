/*
 * Contract for a fullscreen ad source: callers check readiness, then try to show an ad, optionally
 * passing event callbacks.
 */
package com.mobile.bizo.ads;

public interface AbstractAdManager {
	boolean isAdReady();

	boolean showFullscreenAd();

	boolean showFullscreenAd(AdCallback callback);
}
