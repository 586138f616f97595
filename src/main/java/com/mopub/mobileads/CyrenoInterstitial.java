/*
 * Extends the MoPub interstitial so that its ad requests go to a host chosen by the caller, or to
 * a fixed default. The constructor builds a custom interstitial view whose controller builds ad
 * URLs for that host, gives the view the ad unit id and installs it in the parent. setHostName
 * passes a new host to the view, which replaces its controller.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

public final class CyrenoInterstitial extends MoPubInterstitial {
    /**
     * Used by the two-argument constructor when the caller gives no host.
     */
    private static final String DEFAULT_SERVER_HOSTNAME = "adserver.example";

    private String serverHostname;

    private CyrenoInterstitialView moPubInterstitialView;

    public CyrenoInterstitial(Activity activity, String adUnitId) {
        this(activity, adUnitId, DEFAULT_SERVER_HOSTNAME);
    }

    public CyrenoInterstitial(Activity activity, String adUnitId,
            String serverHostname) {
        super(activity, adUnitId);
        // setHostName changes only the view's controller, so this field keeps the host given here.
        this.serverHostname = serverHostname;
        moPubInterstitialView = new CyrenoInterstitialView(activity, serverHostname);
        moPubInterstitialView.setAdUnitId(adUnitId);
        super.setInterstitialView(moPubInterstitialView);
    }

    public void setHostName(String serverHostname) {
        moPubInterstitialView.setServerHostName(serverHostname);
    }

    public String getBuildVersion() {
        return "4.5.1.7";
    }

    public final class CyrenoInterstitialView extends MoPubInterstitialView {
        private Context context;

        public CyrenoInterstitialView(Context context, String serverHostname) {
            super(context);
            super.setAutorefreshEnabled(false);
            // This overwrites the controller that the parent constructor set up, so ad URLs are
            // built for the given host instead.
            mAdViewController = new CyrenoAdViewController(context, this, serverHostname);
            this.context = context;
        }

        public void setServerHostName(String serverHostname) {
            // This replaces the whole controller instead of changing its host; the ad unit id is
            // carried over, but any other state held by the old controller is dropped.
            String adUnitId = getAdUnitId();
            mAdViewController = new CyrenoAdViewController(context, this, serverHostname);
            setAdUnitId(adUnitId);
        }
    }
}
