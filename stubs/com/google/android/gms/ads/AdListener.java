// Stand-in for Google Mobile Ads (ad service, not rebuilt): told how loading a banner (AdView) went.
// This is the older listener with the int error code. The stand-in always has a banner to give,
// so it calls onAdLoaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
