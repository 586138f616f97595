/*
 * onLoaded or onFailed ends a load. onFailed can also come after onLoaded when show finds no live
 * activity. onShow comes before the dialog appears and onShown after it. onDismiss and onDismissed
 * come back to back, once per shown ad.
 */
package com.cyreno.mwx2.internal.mraid;

import java.util.Map;

/**
 * Told what a full screen MRAID ad does.
 */
public interface MraidInterstitialListener {
    void onLoaded(MraidInterstitialViewController interstitial);

    void onFailed(MraidInterstitialViewController interstitial);

    void onShow(MraidInterstitialViewController interstitial);

    void onShown(MraidInterstitialViewController interstitial);

    void onClick(MraidInterstitialViewController interstitial);

    void onDismiss(MraidInterstitialViewController interstitial);

    void onDismissed(MraidInterstitialViewController interstitial);

    // a command of the creative that the controller does not handle itself ("MNHideClose", ...)
    void onBridge(MraidInterstitialViewController interstitial, String command, Map<String, String> params);
}
