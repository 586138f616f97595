/*
 * Public interstitial type whose instances come from Interstitial.getInterstitial. Apps set a
 * listener and tokens, load an ad, can check isAdReady and show it, while the network showing the
 * ad reports back through the last four methods.
 */
package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Interstitial;

import java.util.Map;

/**
 * A full screen ad from the MWX2 ad server; the bidder tokens are set through MWXFullscreenAd.
 */
public abstract class MWXInterstitial extends MWXFullscreenAd {

    /**
     * Construction is left to Interstitial.getInterstitial, so callers depend only on this
     * abstract type.
     */
    public static MWXInterstitial getInterstitial(Context context, String adUnitId, Map<String, String> parameters) {
        return Interstitial.getInterstitial(context, adUnitId, parameters);
    }

    public abstract void setListener(MWXInterstitialListener listener);

    public abstract void setHostname(String hostname);

    public abstract void loadAd();

    public abstract void loadAdFromActivity(Activity activity);

    public abstract AdResponse getAdResponse();

    public abstract boolean isAdReady();

    public abstract void showAd();

    // the network showing the ad reports back through these
    public abstract void impression();

    public abstract void fail(String error);

    public abstract void click();

    public abstract void dismissed();
}
