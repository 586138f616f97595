// Stand-in for the BidMachine SDK (ad service, not rebuilt): told how loading a BannerView went; every
// method does nothing unless overridden.
package io.bidmachine.banner;

import io.bidmachine.utils.BMError;

public abstract class SimpleBannerListener {
    public void onAdLoaded(BannerView ad) {
    }

    public void onAdLoadFailed(BannerView ad, BMError error) {
    }
}
