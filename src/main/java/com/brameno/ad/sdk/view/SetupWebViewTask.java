/*
 * Replaces everything in the ad layout with a new AdWebView. It records the web view's default
 * user agent and the template URL from settings. It sizes the web view and its custom view
 * container to fill the parent on a black background, and adds the view returned by access$12000.
 * The web view is left hidden, with a JavaScript bridge named rnmdBridgeCalls attached.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.settings.AdSettings;
import com.brameno.ad.sdk.util.AdParamKeys;

final class SetupWebViewTask implements Runnable {
    SetupWebViewTask(RhythmVideoAdInternal adInternal) {
        owner = adInternal;
    }

    public final void run() {
        owner.removeAllViews();
        owner.webView = new AdWebView(owner.context);
        owner.webView.setTag(AdParamKeys.WEB_VIEW_TAG);
        // The agent is captured here so that VpaidLoadTask can set the same string on this view
        // again.
        owner.userAgent = owner.webView.getSettings().getUserAgentString();
        owner.vpaidTemplateUrl = AdSettings.vpaidTemplateUrl;
        // Both -1 values are MATCH_PARENT, and the container shares this same params object.
        android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(-1, -1);
        owner.webView.setLayoutParams(layoutparams);
        owner.webView.customViewContainer.setLayoutParams(layoutparams);
        owner.webView.setBackgroundColor(0xff000000);
        owner.webView.customViewContainer.setBackgroundColor(0xff000000);
        owner.addView(RhythmVideoAdInternal.access$12000(owner));
        owner.webView.setBackgroundColor(0xff000000);
        // The value 8 is View.GONE; VpaidLoadTask makes the view visible later.
        owner.webView.setVisibility(8);
        owner.webView.addJavascriptInterface(owner.new WebAppInterface(owner.context), "rnmdBridgeCalls");
    }

    final RhythmVideoAdInternal owner;
}
