/*
 * Builds a fixed-size web view inside two nested layouts, shows a skip page in it and listens to
 * that page through a JavaScript bridge. The constructor wires the bridge object and a page client
 * onto the web view and sets it up to run script. When a finished load's URL equals pageUrl, the
 * client tells the page to start its skip control on the Activity's UI thread. The page reports a
 * skip back through onBridgeCalls, which closes the expanded state or the whole ad through the
 * shared adInternal.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.AdParamKeys;
import com.brameno.ad.sdk.util.DeviceUtil;

/**
 * View hosting the skip control page.
 */
public final class RhythmSkipView
    extends
        RelativeLayout
{

    /**
     * The bridge object is exposed to page script under this name, so the page calls
     * rnmdBridgeCalls.onBridgeCalls(message).
     */
    private final String
    /**
     * Name of the bridge for Javascript call.
     */
    bridgeName = "rnmdBridgeCalls";

    /**Adjusted view height.*/
    int
    viewHeight;

    /**Adjusted view width.*/
    int
    viewWidth;

    /**
     * Container for WebView.
     */
    LinearLayout
    webContainer;

    /**Outer container of all the screen component.*/
    private LinearLayout
    outerLayout;

    /**
     * The ad this skip view belongs to.
     */
    private RhythmVideoAdInternal
    adInternal;

    /**
     * URL of the skip page.
     */
    String
    pageUrl;

    /**
     * Web view showing the skip page.
     */
    WebView
    webView = null;

    /**
     * Width and height fix the size of both the container and the web view, while the outer
     * layouts wrap their content, so these two numbers decide the size of the whole view.
     */
    public
    RhythmSkipView(
        Context
            context,
        RhythmVideoAdInternal
            theAdInternal,
        int
            width,
        int
            height
        )
    {
        super(context);

        // While pageUrl is empty, no finished load matches it in onPageFinished, so initSkip is
        // not sent until a page URL is stored here.
        pageUrl = "";
        viewHeight = height;
        viewWidth = width;
        adInternal = theAdInternal;

        // Setup the web container
        outerLayout = new LinearLayout(context);
        webContainer = new LinearLayout(context);

        RelativeLayout.LayoutParams outerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The same params object sizes both webContainer and webView, so 320 by 50 gives each
        // exactly 320 by 50 pixels.
        LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(width, height);

        outerLayout.setLayoutParams(outerParams);
        webContainer.setLayoutParams(innerParams);
        webView = new WebView(context);
        webView.setLayoutParams(innerParams);
        webContainer.addView(webView);

        outerLayout.addView(webContainer);
        this.setLayoutParams(outerParams);

        this.addView(outerLayout);

        // The bridge is registered before any page loads, because a page only sees interface
        // objects that were present when it loaded.
        webView.addJavascriptInterface(new WebTimerInterface(context), bridgeName);
        webView.setWebViewClient(new SkipPageClient());

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollContainer(false);
        webView.getSettings().setNeedInitialFocus(false);
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString());
        // Script must be on for the page to call the bridge and for the javascript: URL sent in
        // onPageFinished to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        DeviceUtil.isTransparencySupported();
        // Colour 0 is fully transparent ARGB, so whatever lies behind the view shows through empty
        // areas of the page.
        webView.setBackgroundColor(0);

        // The tag lets other code find this web view by that key.
        webView.setTag(AdParamKeys.SKIP_VIEW_TAG);
   }

    /**
     * Use this method to run Runnable on UI thread, only when there is an Activity as the context.
     *
     * @param theRunnable The Runnable that to be run on the Activity.
     */
    final
    void
    runOnActivity(
            Runnable
                theRunnable
        )
    {
        // With no Activity context the runnable is dropped, not run, so nothing queued through
        // here ever executes.
        if(
            (null != this.getContext())&&
            (this.getContext() instanceof Activity)
        )
        {
            ((Activity) this.getContext()).runOnUiThread(theRunnable);
        }
    }

    /**
     * Receives calls from the page's Javascript bridge.
     */
    @SuppressWarnings("unused")
    public class WebTimerInterface
    {
        Context
        context;

        WebTimerInterface(
            Context
                context
            )
        {
            this.context = context;
        }

        /**
         * WebView calls this on its own background thread, not on the UI thread, so any work here
         * that touches views has to be posted to the UI thread.
         */
        @JavascriptInterface
        public
        void
        onBridgeCalls(
                String
                    messageBody
            )
        {
            // A null command means the message was not understood, and it is then ignored.
            AdUrlParser.BridgeCommand
            command = new AdUrlParser().parseCommand(messageBody);
            if(null != command)
            {
                String
                paramValue;
                Boolean
                bool;
                switch (command)
                {
                    // clickSkip is the only command handled; any other command leaves the switch
                    // and does nothing.
                    case clickSkip:

                        paramValue = AdUrlParser.getParam(messageBody, "skipped");
                        // parseBoolean is true only for "true" in any case, so any other value,
                        // including null, leaves the ad open.
                        bool = Boolean.valueOf(Boolean.parseBoolean(paramValue));

                        if (bool)
                        {
                            // An expandable ad whose state is not DEFAULT only has its expanded
                            // state closed; in every other case the whole ad is closed with an
                            // empty argument.
                            if ((adInternal.expandable) && (adInternal.expandState != RhythmVideoAdInternal.ExpandState.DEFAULT))
                                adInternal.closeExpanded();
                            else
                                adInternal.close("");
                        }
                        return;
                }
            }
        }
    }

    /**
     * Handles internal page changes.
     *
     */
    final
    class SkipPageClient
        extends
            WebViewClient
    {
        @Override
        public
        final
        void
        onPageStarted(
                WebView
                    webView,
                String
                    url,
                Bitmap
                    favicon
            )
        {

        }

        @Override
        public
        final
        boolean
        shouldOverrideUrlLoading(
                WebView
                    webView,
                String
                    url
            )
        {

            // Returning false lets the web view load every navigation itself instead of handing
            // the URL to another app.
            return false;
        }


        @Override
        public
        final
        void
        onPageFinished(
                WebView
                    webView,
                String
                    url
            )
        {
            super.onPageFinished(webView, url);

            // run initSkip() only once the skip page itself has finished loading
            if (url.equals(pageUrl)) {
                // If the context is not an Activity, runOnActivity drops the runnable, so initSkip
                // is never sent to the page.
                runOnActivity(new Runnable()
                {
                    @Override
                    public
                    void
                    run()
                    {
                        // The javascript: prefix makes loadUrl run the text as script in the
                        // current page instead of navigating away from it.
                        String
                        jsCall = String.format(
                            "javascript:%s",
                            "net.rnmd.initSkip(true)"
                        );
                        RhythmSkipView.this.webView.loadUrl(jsCall);
                    }
                });
            }
        }
    }
}
