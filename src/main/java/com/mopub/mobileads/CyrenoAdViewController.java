/*
 * Extends the ad view controller so that ad requests go to a server host chosen by the caller. The
 * URL generator is built once in the constructor. Each generateAdUrl call fills in the current ad
 * unit id, keywords and location and builds the URL against that host, or against the MoPub host
 * when it is null.
 */
package com.mopub.mobileads;

import android.content.Context;

import com.mopub.mraid.MraidNativeCommandHandler;

public final class CyrenoAdViewController extends AdViewController {
    private String serverHostname;

    private WebViewAdUrlGenerator adUrlGenerator;

    public CyrenoAdViewController(Context context, MoPubView view, String serverHostname) {
        super(context, view);
        this.serverHostname = serverHostname;
        adUrlGenerator = new WebViewAdUrlGenerator(context.getApplicationContext(),
                MraidNativeCommandHandler.isStorePictureSupported(context));

    }

    @Override
    String generateAdUrl() {
        return adUrlGenerator
                .withAdUnitId(super.getAdUnitId())
                .withKeywords(super.getKeywords())
                .withLocation(super.getLocation())
                .generateUrlString(getServerHostname());
    }

    private String getServerHostname() {
        return (serverHostname != null ? serverHostname : "ads.mopub.com");
    }
}
