/*
 * Builds a WebView that is ready for ad markup as soon as it is constructed, so callers only load
 * content, add it to a FrameLayout and size it.
 */
package com.manage.managesdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * WebView set up for ad creatives: JavaScript on, no scroll bars, transparent so the screen behind
 * shows around the creative. It comes with full-size FrameLayout params, which callers resize.
 */
public class AdWebView extends WebView {

    /**
     * Enabling JavaScript raises a lint warning that this annotation silences.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public AdWebView(Context context) {
        super(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Centring matters once a caller sets a size smaller than the parent.
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // Enables the page's localStorage and sessionStorage.
        settings.setDomStorageEnabled(true);
        // Lets creative video and audio start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        setBackgroundColor(Color.TRANSPARENT);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Needed for alert() and console output of creatives.
        setWebChromeClient(new WebChromeClient());
    }
}
