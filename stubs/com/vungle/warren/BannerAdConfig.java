// Stand-in for the Vungle SDK 6.x "warren" (ad service, not rebuilt): the size and sound setting of a banner.
package com.vungle.warren;

public class BannerAdConfig {
    private AdConfig.AdSize adSize = AdConfig.AdSize.BANNER;
    private boolean muted;

    public void setAdSize(AdConfig.AdSize adSize) {
        this.adSize = adSize;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    AdConfig.AdSize getAdSize() {
        return adSize;
    }
}
