// Stand-in for Google Mobile Ads (ad service, not rebuilt): the reward a rewarded ad grants. The
// callers take the amount and type from their own ad response, so the item carries nothing more.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    RewardItem() {
    }
}
