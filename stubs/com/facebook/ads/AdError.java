// Stand-in for the Facebook Audience Network SDK (ad service, not rebuilt): blank ads that let the app run.
package com.facebook.ads;

/**
 * Has no code or message, unlike the SDK's AdError.
 */
public class AdError {
}
