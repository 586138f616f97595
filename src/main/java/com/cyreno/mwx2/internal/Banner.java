/*
 * Shows one ad at a time in this view, fetching it either straight into display (loadAd) or into a
 * held slot that precacheLoad later shows (precacheAd). A request builds an ad-request URL from
 * the ad unit, the keyword parameters and the view's size, and hands the answer back on callbacks.
 * render replaces whatever is shown, using a Vungle banner when the answer is a Vungle ad and a
 * JavaScript-enabled WebView otherwise. Both paths end in reportLoaded or bidderError, which fire
 * the listener and schedule the next refresh on the main-thread handler. clearBanner cancels
 * refresh and drops all state.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.HashMap;
import java.util.Locale;

/**
 * The MWX2 banner: requests an ad from the server and renders it, either as HTML in a WebView or,
 * when a bidding network won, through that network's banner (MWX2BannerBidder).
 */
public class Banner extends MWXBanner {

    private final String adUnitId;
    private final int refreshSeconds;
    private final HashMap<String, String> parameters;
    /**
     * Main-looper handler, so refreshTask always runs loadAd on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MWXBannerListener listener;
    private String hostname;
    private AdResponse adResponse;
    /**
     * Answer fetched by precacheAd and not yet shown; precacheLoad consumes it exactly once.
     */
    private AdResponse precachedResponse;
    /**
     * Blocks overlapping requests; cleared in both answer callbacks so the next request can start.
     */
    private boolean requestInProgress;
    /**
     * Gates click tracking and opening for both the WebView and the bidder; off again after
     * clearBanner.
     */
    private boolean clicksAllowed;
    /**
     * Keeps onPageFinished, which can fire more than once per page, from reporting one render
     * twice.
     */
    private boolean loadedReported;
    private WebView webView;
    private MWX2BannerBidder bidder;

    /**
     * Refresh always does a full load that renders immediately, never a precache.
     */
    private final Runnable refreshTask = new Runnable() {
        public void run() {
            loadAd();
        }
    };

    public Banner(Activity activity, String adUnitId, int refreshSeconds, HashMap<String, String> parameters) {
        super(activity);
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.refreshSeconds = refreshSeconds;
        this.parameters = parameters;
    }

    @Override
    public void setListener(MWXBannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public AdResponse getAdResponse() {
        // a fetched ad not yet shown is the one the listener's onPrecacheLoaded asks about
        return precachedResponse != null ? precachedResponse : adResponse;
    }

    @Override
    public void allowClicks() {
        clicksAllowed = true;
    }

    @Override
    public void precacheAd() {
        request(true);
    }

    @Override
    public void precacheLoad() {
        // Nothing held: report a plain banner failure rather than rendering null.
        if (precachedResponse == null) {
            if (listener != null) {
                listener.onBannerFailed(this);
            }
            return;
        }
        AdResponse response = precachedResponse;
        // Cleared before render so a second precacheLoad fails instead of showing the same ad
        // again.
        precachedResponse = null;
        render(response);
    }

    @Override
    public void loadAd() {
        request(false);
    }

    private void request(final boolean precache) {
        // A second call while one is pending is dropped, not queued; its caller gets no callback.
        if (requestInProgress) {
            Log.e("MWX2", "banner request already in progress");
            return;
        }
        requestInProgress = true;

        StringBuilder keywords = new StringBuilder();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                // Joins entries as key:value with commas, e.g. {age=30, g=m} gives "age:30,g:m";
                // HashMap order is not fixed, so the order can vary.
                keywords.append(String.format(Locale.US, "%s%s:%s", keywords.length() > 0 ? "," : "", key, parameters.get(key)));
            }
        }
        AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder(getContext(), hostname, adUnitId, keywords.toString());
        HashMap<String, String> size = new HashMap<String, String>();
        // Width and height come from the superclass and are sent as adw and adh.
        size.put("adw", String.valueOf(width));
        size.put("adh", String.valueOf(height));
        urlBuilder.setExtraParams(size);

        DefaultRequestHandler requestHandler = new DefaultRequestHandler(urlBuilder, new AdResponseHandler() {
            public void processResponse(AdResponse response) {
                requestInProgress = false;
                // A precached answer is only stored and announced; nothing is rendered and no
                // refresh is scheduled until it is shown.
                if (precache) {
                    precachedResponse = response;
                    if (listener != null) {
                        listener.onPrecacheLoaded(Banner.this);
                    }
                } else {
                    render(response);
                }
            }

            public void processError(AdResponse response) {
                requestInProgress = false;
                if (listener != null) {
                    if (precache) {
                        listener.onPrecacheFailed(Banner.this);
                    } else {
                        listener.onBannerFailed(Banner.this);
                    }
                }
                // Failures still schedule a refresh so a banner with refreshSeconds > 0 keeps
                // retrying.
                scheduleRefresh();
            }
        }, MWXContextualParamsUtil.AdType.MWX_BANNER);

        // Each network's placement settings are sent only when that network's token is set.
        if (googleToken != null) {
            requestHandler.setGoogleToken(googleToken);
            requestHandler.setGooglePlacement(googlePlacement);
            requestHandler.setGoogleHybrid(googleHybrid);
        }
        if (vungleToken != null) {
            requestHandler.setVungleToken(vungleToken);
            requestHandler.setVungleAppID(vungleAppID);
            requestHandler.setVunglePlacement(vunglePlacement);
        }
        requestHandler.execute(RequestData.getInstance(getContext()));
    }

    private void render(AdResponse response) {
        adResponse = response;
        // Reset so the new ad reports loaded once.
        loadedReported = false;
        removeCurrent();
        if (response.isVungleAd()) {
            MWX2VungleBanner vungle = new MWX2VungleBanner();
            vungle.banner = this;
            vungle.payload = response.getResponse();
            // A placement in the answer wins over the one configured on this banner.
            vungle.placement = response.getPlacement() != null ? response.getPlacement() : vunglePlacement;
            vungle.width = width;
            bidder = vungle;
            // A payload the bidder rejects goes through the same failure path as a later bidder
            // error.
            if (!bidder.processPayload()) {
                bidderError("bidder could not process payload");
            }
            return;
        }

        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                reportLoaded();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (clicksAllowed) {
                    openClick(url);
                }
                // Returning true keeps every navigation out of the WebView; a link opens
                // externally only once clicks are allowed.
                return true;
            }
        });
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Uri uri = Uri.parse(response.getUrl() == null ? "" : response.getUrl());
        // The base URL is https plus the host of the answer's URL, so relative references in the
        // HTML resolve against that host.
        webView.loadDataWithBaseURL(String.format(Locale.US, "%s://%s", "https", uri.getHost()),
                response.getResponse(), "text/html", "UTF-8", null);
    }

    private void reportLoaded() {
        if (loadedReported) {
            return;
        }
        loadedReported = true;
        // Tracks the impression, then tells the listener, then starts the refresh timer for this
        // ad.
        if (adResponse != null) {
            TrackerRequestHandler.track(adResponse.getImpressionTrackingUrl(),
                    RequestData.getInstance(getContext()).getUserAgent(), null);
        }
        if (listener != null) {
            listener.onBannerLoaded(this);
        }
        scheduleRefresh();
    }

    private void openClick(String url) {
        clicked();
        // Click tracking and the listener have already run; if no activity can open the URL, the
        // failure is only printed.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed because getContext() need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void clicked() {
        if (adResponse != null) {
            TrackerRequestHandler.track(adResponse.getClickTrackingUrl(),
                    RequestData.getInstance(getContext()).getUserAgent(), null);
        }
        if (listener != null) {
            listener.onBannerClicked(this);
        }
    }

    private void scheduleRefresh() {
        // Removing first keeps at most one refresh pending; refreshSeconds <= 0 disables refresh,
        // and 30 gives 30000 ms, computed as a long.
        handler.removeCallbacks(refreshTask);
        if (refreshSeconds > 0) {
            handler.postDelayed(refreshTask, refreshSeconds * 1000L);
        }
    }

    // the bidding network rendered its banner into this view
    public void bidderLoaded() {
        // Shares the once-per-render guard with the WebView path.
        reportLoaded();
    }

    public void bidderError(String error) {
        Log.e("MWX2", "banner bidder error " + error);
        if (adResponse != null && adResponse.getMWX2FailUrl() != null && adResponse.getMWX2FailUrl().length() > 0) {
            String failUrl = adResponse.getMWX2FailUrl();
            if (error != null) {
                // The reason is URL-encoded and appended with &, e.g. "no fill" becomes
                // &failreason=no%20fill.
                failUrl += "&failreason=" + Uri.encode(error);
            }
            TrackerRequestHandler.track(failUrl, RequestData.getInstance(getContext()).getUserAgent(), null);
        }
        if (listener != null) {
            listener.onBannerFailed(this);
        }
        scheduleRefresh();
    }

    public void bidderClicked() {
        // Same gate as WebView clicks, so a bidder click before allowClicks is ignored.
        if (clicksAllowed) {
            clicked();
        }
    }

    private void removeCurrent() {
        if (bidder != null) {
            bidder.clearBanner();
            bidder = null;
        }
        if (webView != null) {
            removeView(webView);
            webView.destroy();
            webView = null;
        }
        // Also drops any child views a bidder added directly to this layout.
        removeAllViews();
    }

    @Override
    public void clearBanner() {
        handler.removeCallbacks(refreshTask);
        removeCurrent();
        adResponse = null;
        precachedResponse = null;
        // Clicks must be allowed again after a clear.
        clicksAllowed = false;
    }
}
