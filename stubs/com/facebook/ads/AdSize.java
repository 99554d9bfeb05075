// Stand-in for the Facebook Audience Network SDK (ad service, not rebuilt): blank ads that let the app run.
package com.facebook.ads;

public enum AdSize {
	BANNER_HEIGHT_50(50);

	private final int height;

	AdSize(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}
}
