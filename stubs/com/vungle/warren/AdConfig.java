// Stand-in for the Vungle SDK 6.x "warren" (ad service, not rebuilt): play settings and the banner sizes.
package com.vungle.warren;

public class AdConfig {
    /**
     * Only two of the SDK's sizes; it also has BANNER_SHORT and VUNGLE_MREC.
     */
    public enum AdSize {
        BANNER,
        BANNER_LEADERBOARD
    }
}
