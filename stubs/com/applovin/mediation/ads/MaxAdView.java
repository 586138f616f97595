// Stand-in for AppLovin MAX (ad service, not rebuilt): a banner for one ad unit. It is a plain
// view, a solid colour with the text "Ad"; loadAd() fetches nothing and tells the listener on the
// main thread that the banner loaded. There is no auto refresh to stop. Extra parameters are only
// kept.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends TextView {
    private final Map<String, String> extraParameters = new HashMap<String, String>();
    private MaxAdViewAdListener listener;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(230, 81, 0));
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    /**
     * Fetches nothing; the real view requests a banner for its ad unit.
     */
    public void loadAd() {
        final MaxAd ad = new MaxAd();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null)
                    listener.onAdLoaded(ad);
            }
        });
    }

    /**
     * Empty: no refresh runs here, unlike the real view, which refreshes banners automatically.
     */
    public void stopAutoRefresh() {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
