// Stand-in for AppLovin MAX (ad service, not rebuilt): the SDK settings (logging, sound, extra
// parameters). They are only kept here; nothing is sent anywhere.
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdkSettings {
    private final Map<String, String> extraParameters = new HashMap<String, String>();
    private boolean verboseLogging;
    private boolean muted;

    AppLovinSdkSettings() {
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public synchronized void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setMuted(boolean muted) {
        // Only stored; real MAX mutes video ads with this.
        this.muted = muted;
    }
}
