package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.AdParamKeys;
import com.brameno.ad.sdk.util.DeviceUtil;

/**
 * View used to display a timer.
 */
public final class RhythmTimerView
    extends
        RelativeLayout
{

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

    /**Outer container of all the screen component.*/
    private LinearLayout
    outerLayout;

    /**
     * Container for WebView.
     */
    LinearLayout
    webContainer;

    /**
     * Web view inside the timer.
     */
    WebView
    webView = null;


    /**
     * URL of the timer page.
     */
    String
    pageUrl;

    /**
     * The duration for the timer.
     */
    int
    durationMs;

    /**
     * Whether the page reported that the timer was created.
     */
    boolean
    timerCreated = false,

    /**
     * Determines whether the timer is paused.
     * */
    paused = false;

    public
    RhythmTimerView(
        Context context,
        int width,
        int height
        )
    {
        super(context);

        pageUrl = "";
        durationMs = 0;
        viewHeight = height;
        viewWidth = width;

        // Setup the web container
        outerLayout = new LinearLayout(context);
        webContainer = new LinearLayout(context);

        RelativeLayout.LayoutParams outerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(width, height);

        outerLayout.setLayoutParams(outerParams);
        webContainer.setLayoutParams(innerParams);
        webView = new WebView(context);
        webView.setLayoutParams(innerParams);
        webContainer.addView(webView);

        outerLayout.addView(webContainer);
        this.setLayoutParams(outerParams);

        this.addView(outerLayout);

        webView.addJavascriptInterface(new WebTimerInterface(context), bridgeName);
        webView.setWebViewClient(new TimerPageClient());

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollContainer(false);
        webView.getSettings().setNeedInitialFocus(false);
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        DeviceUtil.isTransparencySupported();
        webView.setBackgroundColor(Color.TRANSPARENT);
        this.setBackgroundColor(0);

        webView.setTag(AdParamKeys.TIMER_VIEW_TAG);
   }


    /**
     * Runs a javascript on the UI thread.
     *
     * @param javascript The javascript to run.
     */
    final
    void
    runJavascript(
            final
            String
                javascript
        )
    {
        runOnActivity(new Runnable()
        {
            @Override
            public
            void
            run()
            {
                // The script is run through a javascript: URL, which is why it must be posted to
                // the UI thread.
                webView.loadUrl(String.format("javascript:%s", javascript));
            }
        });
    }

    /** Pauses timer.*/
    public
    final
    void
    pauseTimer()
    {
        // The pause is sent only once and only after the page has confirmed the timer exists.
        // Calls made before that are dropped and are not queued.
        if(
            (timerCreated)&&
            (!paused)
        )
        {
            paused = true;
            runJavascript("net.rnmd.pauseTimer()");
        }
    }

    /** Resumes timer.*/
    public
    final
    void
    resumeTimer()
    {
        // Unlike pause, this has no paused guard, so repeated calls each send resumeTimer to the
        // page.
        if (timerCreated)
        {
            paused = false;
            runJavascript("net.rnmd.resumeTimer()");
        }
    }

    /**
     * Updates remaining time.
     * @param time The new time.
     * */
    public
    final
    void
    updateRemainingTime(
        String
            time
        )
    {
        // The time string is placed straight into the script, so it must already be a valid
        // JavaScript expression such as a number.
        if (timerCreated)
            runJavascript("net.rnmd.updateRemainingTime("+time+")");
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
        // Without an Activity context, none of the timer scripts are ever run.
        if(
            (null != this.getContext())&&
            (this.getContext() instanceof Activity)
        )
        {
            ((Activity) this.getContext()).runOnUiThread(theRunnable);
        }
    }


    /**
     * Processes bridge traffic.
     *
     */
    @SuppressWarnings("unused")
    public
    class WebTimerInterface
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

        @JavascriptInterface
        public
        void
        onBridgeCalls(
                String
                    messageBody
            )
        {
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
                    case createTimer:

                        paramValue = AdUrlParser.getParam(messageBody, "return");
                        // Only a return value of "true" marks the timer as created. A false value
                        // does not reset an earlier true.
                        bool = Boolean.valueOf(Boolean.parseBoolean(paramValue));

                        if (bool)
                            timerCreated = true;
                        // The message is built and then thrown away, so it has no effect.
                        new StringBuilder("=================onBridgeCalls timerCreated ==").append(timerCreated);
                        return;
                }
            }
        }
    }

    /**
     * Handles page changes.
     */
    final
    class TimerPageClient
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

            // create the timer only once the timer page itself has finished loading
            if(pageUrl.equals(url))
            {
                // The duration is cut down to whole seconds. For example, 2500 ms becomes
                // createTimer(2, true), and anything under 1000 ms becomes 0.
                runJavascript("net.rnmd.createTimer("+String.valueOf((durationMs/1000))+", true)");
            }
        }
    }
}
