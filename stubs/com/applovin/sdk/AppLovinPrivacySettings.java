// Stand-in for AppLovin MAX (ad service, not rebuilt): the user's consent and "do not sell"
// choices. They are only kept here; nothing is sent anywhere.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private static volatile boolean hasUserConsent;
    private static volatile boolean doNotSell;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean consent, Context context) {
        // Only stored; real MAX forwards consent to ad networks.
        hasUserConsent = consent;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }
}
