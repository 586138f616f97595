// Stand-in for AppLovin MAX (ad service, not rebuilt): told when an ad request starts.
package com.applovin.mediation;

public interface MaxAdRequestListener {
    void onAdRequestStarted(String adUnitId);
}
