// Stand-in for Google Mobile Ads (ad service, not rebuilt): banner sizes. SMART_BANNER is as wide as the
// screen and 32, 50 or 90 dp high for a screen up to 400 dp high, up to 720 dp high, or higher.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int widthDp;
    private final int heightDp;

    /**
     * This constructor is private and SMART_BANNER is the only size; the real AdSize has a public
     * constructor and fixed sizes such as BANNER.
     */
    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int dp = heightDp;
        if (heightDp == -2) {
            float screenHeightDp = metrics.heightPixels / metrics.density;
            dp = screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90;
        }
        return Math.round(dp * metrics.density);
    }
}
