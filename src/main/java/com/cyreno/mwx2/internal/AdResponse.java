/*
 * Read-only view of an ad server answer: DefaultAdResponse fills it, and Banner reads the
 * creative, URLs, network flags and placement from it.
 */
package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;

/**
 * What the MWX2 ad server answered to one ad request: the creative and the headers that go with it.
 */
public interface AdResponse {
    // null when the request brought an ad
    MWXErrorCode getErrorCode();

    String getUrl();

    String getResponse();

    // placement of the bidding network that won (from the custom event data)
    String getPlacement();

    boolean isFANAd();

    boolean isUnityAd();

    /**
     * Banner checks only this flag when choosing between a bidder and its WebView.
     */
    boolean isVungleAd();

    boolean isGoogleAd();

    String getMWXNativeBrowserClick();

    /**
     * Banner pings this URL, with a failreason parameter added, when a bidding network cannot
     * render.
     */
    String getMWX2FailUrl();

    // milliseconds the creative may take to load before it counts as failed
    int getMWX2AdTimeout();

    boolean getPrecacheRequired();

    boolean getMWX2EnableOMViewability();

    String getOMVendorValues();

    String getAdType();

    boolean getVASTVideoPlayer();

    String getImpressionTrackingUrl();

    String getClickTrackingUrl();

    String getMWX2TrackerUrl();

    String getRewardedCurrencyType();

    String getRewardedCurrencyAmount();

    String getCreativeId();
}
