// Stand-in for the Vungle SDK 6.x "warren" (ad service, not rebuilt): a banner. It is a plain view, a solid colour
// with the text "Ad", as high as its banner size (50 dp, or 90 dp for a leaderboard). destroyAd()
// hides it; the owner takes it out of its layout.
package com.vungle.warren;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class VungleBanner extends TextView {
    VungleBanner(Context context, AdConfig.AdSize adSize) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0, 150, 136));
        int heightDp = adSize == AdConfig.AdSize.BANNER_LEADERBOARD ? 90 : 50;
        setMinHeight(Math.round(heightDp * context.getResources().getDisplayMetrics().density));
    }

    public void destroyAd() {
        setVisibility(GONE);
    }
}
