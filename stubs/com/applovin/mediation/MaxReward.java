// Stand-in for AppLovin MAX (ad service, not rebuilt): the reward a rewarded ad grants. The
// callers only need to hear that it was granted.
package com.applovin.mediation;

public class MaxReward {
    public MaxReward() {
    }
}
