// Stand-in for the IronSource Ad Quality SDK (ad-quality monitoring service, not rebuilt): the SDK object (one
// per process). initialize() only records the app key and settings, and setUserConsent() the
// user's choice; nothing watches the ads and nothing is sent anywhere.
package com.ironsource.adqualitysdk.sdk;

import android.app.Activity;
import android.util.Log;

public final class IronSourceAdQuality {
    private static final IronSourceAdQuality INSTANCE = new IronSourceAdQuality();

    private String appKey;
    private ISAdQualityConfig config;
    private boolean userConsent;

    private IronSourceAdQuality() {
    }

    public static IronSourceAdQuality getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Activity activity, String appKey, ISAdQualityConfig config) {
        this.appKey = appKey;
        this.config = config;
        if (config != null && config.logLevel == ISAdQualityLogLevel.INFO)
            Log.i("IronSourceAdQuality", "initialized (stand-in) for user " + config.userId);
    }

    public synchronized void setUserConsent(boolean consent) {
        userConsent = consent;
    }
}
