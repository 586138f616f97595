/*
 * Callbacks fired as an interstitial loads, shows and hides, each passing the interstitial itself.
 */
package com.manage.managesdk.mraid;

public interface MraidInterstitialListener {
    void mraidInterstitialLoaded(MraidInterstitial mraidInterstitial);

    void mraidInterstitialShow(MraidInterstitial mraidInterstitial);

    void mraidInterstitialHide(MraidInterstitial mraidInterstitial);
};
