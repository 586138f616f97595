// Stand-in for Unity Ads (ad service, not rebuilt): privacy and other settings the app hands to
// the SDK (e.g. "gdpr.consent"). set() collects values, commit() keeps them in MetaData.committed;
// nothing is sent anywhere.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    static final Map<String, Object> committed = new HashMap<String, Object>();

    private final Map<String, Object> values = new HashMap<String, Object>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        if (key == null || key.isEmpty())
            return false;
        values.put(key, value);
        return true;
    }

    public void commit() {
        synchronized (committed) {
            committed.putAll(values);
        }
    }
}
