// Stand-in for the Fyber / Inneractive (Digital Turbine) Marketplace SDK (ad service, not rebuilt):
// initialize() starts nothing external and reports SUCCESSFULLY on the main thread. Connection,
// privacy and sound settings are only kept here; nothing is sent anywhere.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InneractiveAdManager {
    private static boolean secureConnections;
    private static boolean gdprConsent;
    private static String gdprConsentString;
    private static String usPrivacyString;
    private static boolean muteVideo;

    private InneractiveAdManager() {
    }

    /**
     * The context and app ID are ignored and the status is always SUCCESSFULLY, whereas the real
     * SDK can report a failed status.
     */
    public static void initialize(Context context, String appId, final OnFyberMarketplaceInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY);
            }
        });
    }

    public static synchronized void useSecureConnections(boolean secure) {
        secureConnections = secure;
    }

    public static synchronized void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static synchronized void setGdprConsentString(String consentString) {
        gdprConsentString = consentString;
    }

    public static synchronized void setUSPrivacyString(String privacyString) {
        usPrivacyString = privacyString;
    }

    public static synchronized void setMuteVideo(boolean mute) {
        muteVideo = mute;
    }

    /**
     * This is a fixed label, not the SDK version number that the real call returns.
     */
    public static String getVersion() {
        return "stand-in";
    }
}
