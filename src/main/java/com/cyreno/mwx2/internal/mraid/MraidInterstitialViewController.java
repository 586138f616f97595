/*
 * Works in two phases that share the WebView, container and dialog. loadHtml builds the views once
 * on the main thread, starts the fail timer and reports onLoaded or onFailed. show then wraps the
 * container in a full screen dialog over the host activity. The loaded, failed and dismissed flags
 * make each listener event fire at most once per load or per show. destroy tears everything down,
 * after which a new loadHtml builds fresh views.
 */
package com.cyreno.mwx2.internal.mraid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.MWX2OMManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts a full screen HTML (MRAID) creative: loads it into a WebView with a fail timer, shows it
 * full screen over the current activity with a close button, and turns the creative's commands
 * into listener calls.
 *
 * Commands come as navigations to "mraid://command?key=value": "close" dismisses the ad, "open"
 * (url=...) is a click that opens the url; any other command is passed to onBridge. Any other
 * navigation made by the creative counts as a click on that url.
 */
public class MraidInterstitialViewController {

    // the close button of a rewarded ad appears only after this delay
    private static final long REWARDED_CLOSE_DELAY = 5000;

    // true while a rewarded ad has not yet said it granted its reward
    public boolean rewarded;

    private final Context context;
    private final MraidInterstitialListener listener;
    private final MWX2OMManager omManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private WebView webView;
    private Button closeButton;
    private FrameLayout container;
    private Dialog dialog;
    private String nativeBrowserClick;
    private String failUrl;
    private boolean loaded;
    private boolean failed;
    private boolean precacheRequired;
    private boolean dismissed;

    /**
     * Fires only if neither markLoaded nor an earlier failure got there first, so an ad that
     * loaded before the timeout is never failed later.
     */
    private final Runnable failTask = new Runnable() {
        public void run() {
            if (!loaded && !failed) {
                failed = true;
                listener.onFailed(MraidInterstitialViewController.this);
            }
        }
    };

    /**
     * Kept as one instance so that removeCallbacks can cancel the delayed reveal on dismiss or
     * destroy.
     */
    private final Runnable showCloseTask = new Runnable() {
        public void run() {
            showCloseButton();
        }
    };

    public MraidInterstitialViewController(Context context, MraidInterstitialListener listener, MWX2OMManager omManager) {
        this.context = context;
        this.listener = listener;
        this.omManager = omManager;
    }

    // "1": clicks open in the device's browser rather than in the app
    public void setMwxNativeBrowserClick(String value) {
        nativeBrowserClick = value;
    }

    public void loadHtml(final String html, final String baseUrl, final String failUrl, final int timeout,
            final boolean precacheRequired) {
        // The flags are reset before the posted work runs, so a show issued in between finds the
        // ad not loaded and does nothing.
        this.failUrl = failUrl;
        this.precacheRequired = precacheRequired;
        loaded = false;
        failed = false;
        runOnMain(new Runnable() {
            public void run() {
                try {
                    createViews();
                    // Restarts the timer for this load. A timeout of zero or less sets no timer,
                    // so then only an exception can fail the load.
                    handler.removeCallbacks(failTask);
                    if (timeout > 0) {
                        handler.postDelayed(failTask, timeout);
                    }
                    webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
                    // without precaching the ad is usable as soon as its markup is in
                    if (!precacheRequired) {
                        markLoaded();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!failed) {
                        failed = true;
                        listener.onFailed(MraidInterstitialViewController.this);
                    }
                }
            }
        });
    }

    private void markLoaded() {
        // Guards both the non-precache path and repeated onPageFinished calls, so onLoaded fires
        // once per load and never after a failure.
        if (loaded || failed) {
            return;
        }
        loaded = true;
        listener.onLoaded(this);
    }

    private void createViews() {
        // Views are built once and reused by later loads until destroy clears the WebView.
        if (webView != null) {
            return;
        }
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.BLACK);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This is where a precached ad counts as loaded, once its markup has finished
                // loading.
                markLoaded();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });

        closeButton = new Button(context);
        closeButton.setText("X");
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });

        container = new FrameLayout(context);
        container.setBackgroundColor(Color.BLACK);
        container.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    private boolean handleUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if ("mraid".equals(uri.getScheme())) {
            String command = uri.getHost();
            Map<String, String> params = new HashMap<String, String>();
            for (String name : uri.getQueryParameterNames()) {
                // For a repeated parameter name, only its first value is kept.
                params.put(name, uri.getQueryParameter(name));
            }
            if ("close".equals(command)) {
                close();
            } else if ("open".equals(command)) {
                click(params.get("url"));
            } else {
                listener.onBridge(this, command, params);
            }
            return true;
        }
        // Returning true for every non-null url keeps the creative's page in place and hands the
        // link to the system instead; a null url is left to the WebView.
        click(url);
        return true;
    }

    private void click(String url) {
        listener.onClick(this);
        if (url == null || url.length() == 0) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The new-task flag is needed because the stored context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the ad over the activity the ads were requested from.
     */
    public void show() {
        runOnMain(new Runnable() {
            public void run() {
                // Calling show before the ad has loaded, or after destroy cleared the container,
                // does nothing.
                if (!loaded || container == null) {
                    return;
                }
                Context host = MWXSettings.context;
                // A missing or finishing host activity fails the ad even though onLoaded was
                // already sent.
                if (!(host instanceof Activity) || ((Activity) host).isFinishing()) {
                    failed = true;
                    listener.onFailed(MraidInterstitialViewController.this);
                    return;
                }
                listener.onShow(MraidInterstitialViewController.this);
                dismissed = false;
                // A view can have only one parent, so a container still held by an earlier dialog
                // is detached before this one takes it.
                if (container.getParent() != null) {
                    ((ViewGroup) container.getParent()).removeView(container);
                }
                dialog = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(container);
                // Cancelable lets the back key dismiss the dialog, which then reaches
                // finishDismiss through the listener, just as the close button does.
                dialog.setCancelable(true);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface d) {
                        finishDismiss();
                    }
                });
                // A rewarded ad starts with the close button hidden and reveals it after 5000 ms,
                // unless it is dismissed or destroyed first; other ads show the button at once.
                if (rewarded) {
                    hideCloseButton();
                    handler.postDelayed(showCloseTask, REWARDED_CLOSE_DELAY);
                } else {
                    showCloseButton();
                }
                dialog.show();
                listener.onShown(MraidInterstitialViewController.this);
            }
        });
    }

    private void close() {
        // Dismissing a showing dialog triggers its dismiss listener, which calls finishDismiss.
        // With no dialog showing, the events are sent directly instead.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else {
            finishDismiss();
        }
    }

    private void finishDismiss() {
        // show resets this flag, so the pair of dismiss events fires once per show.
        if (dismissed) {
            return;
        }
        dismissed = true;
        handler.removeCallbacks(showCloseTask);
        listener.onDismiss(this);
        listener.onDismissed(this);
    }

    public void stopFailTimer() {
        handler.removeCallbacks(failTask);
    }

    public WebView getWebView() {
        return webView;
    }

    public View getCloseButton() {
        return closeButton;
    }

    public void hideCloseButton() {
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }
    }

    public void showCloseButton() {
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    public void destroy() {
        runOnMain(new Runnable() {
            public void run() {
                stopFailTimer();
                handler.removeCallbacks(showCloseTask);
                if (dialog != null) {
                    // Removing the listener first keeps destroy from sending onDismiss and
                    // onDismissed for a dialog that is still on screen.
                    dialog.setOnDismissListener(null);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = null;
                }
                if (webView != null) {
                    webView.stopLoading();
                    webView.destroy();
                    webView = null;
                }
                // With webView null again, the next loadHtml builds new views.
                container = null;
                closeButton = null;
            }
        });
    }

    private void runOnMain(Runnable task) {
        // On the main thread the task runs inline, so listener calls can happen before the public
        // method returns; from other threads the task is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
