/*
 * Tracks one measurement session per manager with plain flags. activate decides whether this
 * manager may track at all. A create call opens a video or display session and resets its
 * progress, and the matching start call marks it started. The first impression of the matching
 * kind is then logged once. Calls must come in that order; calls made out of order or on an
 * inactive manager are ignored.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

/**
 * Open Measurement (viewability) sessions for MWX2 ads. The IAB measurement SDK is not part of
 * this build, so a session is only tracked here: which kind it is, whether it started and which
 * impression was recorded; nothing is measured or reported to a vendor.
 */
public class MWX2OMManager {

    /**
     * Shared by every manager and on by default, so only the ad param can switch it off.
     */
    private static boolean enableOMFromOptions = true;

    private final Context context;
    private boolean omEnabled;
    private String vendorValues;
    private String adType;
    private boolean active;
    private WebView sessionView;
    private View closeButton;
    private boolean videoSession;
    private boolean started;
    private boolean impressionRecorded;

    public MWX2OMManager(Context context) {
        this.context = context;
    }

    // the "MWX2OM" ad param switches measurement on or off for the whole app
    public static void setEnableOMFromOptions(boolean enable) {
        enableOMFromOptions = enable;
    }

    public void setOmEnabled(boolean enabled) {
        omEnabled = enabled;
    }

    public void setVendorValues(String values) {
        vendorValues = values;
    }

    public void setAdType(String type) {
        adType = type;
    }

    private boolean usable() {
        return enableOMFromOptions && omEnabled;
    }

    /**
     * Takes a snapshot of both switches: a later change of either has no effect until activate
     * runs again, and the create calls check only this flag.
     */
    public void activate() {
        active = usable();
    }

    public void createVideoSession(WebView webView, View closeButton, String version) {
        if (!active) {
            return;
        }
        sessionView = webView;
        this.closeButton = closeButton;
        videoSession = true;
        started = false;
        impressionRecorded = false;
    }

    public void startVideoSession() {
        if (active && sessionView != null && videoSession) {
            started = true;
        }
    }

    public void createDisplaySession(WebView webView, String version) {
        if (!active) {
            return;
        }
        sessionView = webView;
        videoSession = false;
        started = false;
        impressionRecorded = false;
    }

    public void startDisplaySession(WebView webView, View closeButton) {
        // A display session starts only on the same WebView it was created with; a different view,
        // or a video session, leaves it unstarted.
        if (active && sessionView != null && sessionView == webView && !videoSession) {
            this.closeButton = closeButton;
            started = true;
        }
    }

    public void recordNativeImpressionEvent() {
        recordImpression(true);
    }

    public void recordWebImpressionEvent() {
        recordImpression(false);
    }

    private void recordImpression(boolean video) {
        // Native events count only for video sessions and web events only for display ones. For
        // example, recordNativeImpressionEvent on a started display session does nothing. A second
        // matching event is also dropped.
        if (started && !impressionRecorded && videoSession == video) {
            impressionRecorded = true;
            Log.d("MWX2", "OM impression " + (video ? "video" : "display") + " adType=" + adType);
        }
    }
}
