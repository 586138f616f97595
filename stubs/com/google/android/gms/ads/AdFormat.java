// Stand-in for Google Mobile Ads (ad service, not rebuilt): the ad formats a signal query is made for.
package com.google.android.gms.ads;

/**
 * Only three formats here; the real AdFormat also has NATIVE, REWARDED_INTERSTITIAL and others.
 */
public enum AdFormat {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
