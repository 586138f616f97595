// Stand-in for AppLovin MAX (ad service, not rebuilt): a loaded ad. The stand-in's ads come from
// AppLovin itself, have a fresh creative ID each and earn nothing (revenue 0, no DSP).
package com.applovin.mediation;

import java.util.UUID;

public class MaxAd {
    private final String creativeId = UUID.randomUUID().toString();

    public MaxAd() {
    }

    public double getRevenue() {
        return 0.0;
    }

    public String getNetworkName() {
        // Fixed here; real MAX names whichever network served the ad.
        return "AppLovin";
    }

    public String getDspId() {
        return null;
    }

    public String getCreativeId() {
        return creativeId;
    }
}
