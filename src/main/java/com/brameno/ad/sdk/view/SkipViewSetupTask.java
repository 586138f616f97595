/*
 * Builds the skip button, or the close button for display ads, from the config. It stores the skip
 * and back-button flags and picks the size and URL keys by ad type. It converts the JSON width and
 * height strings to pixels against the screen through access$9300 and access$11400, creates a
 * RhythmSkipView and hands it to access$14000. The button content is loaded only when both sizes
 * are positive.
 */
package com.brameno.ad.sdk.view;

import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

final class SkipViewSetupTask implements Runnable {

    SkipViewSetupTask(RhythmVideoAdInternal adInternal) {
        owner = adInternal;
    }

    public final void run() {
        owner.skipButtonEnabled = owner.isSkipEnabled();
        // parseBoolean gives false for a missing key, so backButtonEnabled stays false unless the
        // value is "true".
        owner.backButtonEnabled = Boolean.parseBoolean((String)owner.config.get("allowDeviceBackButtonPress"));
        (new StringBuilder("=============SKIP and Back press============")).append(owner.skipButtonEnabled).append(",").append(owner.backButtonEnabled);
        // Display ads use the close-button keys, and the same view class serves both ad types.
        String skipButtonSize = owner.isDisplayAd ? "closeDisplayButtonSize" : "skipButtonSize";
        String skipButtonUrl = owner.isDisplayAd ? "closeDisplayButtonUrl" : "skipButtonUrl";
        (new StringBuilder("=============isDisplayAd ================= ")).append(owner.isDisplayAd);
        DisplayMetrics displaymetrics = owner.context.getResources().getDisplayMetrics();
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        // With no size entry, no skip view is created and skipView keeps its earlier value.
        if (owner.config.containsKey(skipButtonSize)) {
            try {
                JSONObject jsonobject = new JSONObject((String)owner.config.get(skipButtonSize));
                int i = 0;
                int k = 0;
                String s1;
                if (jsonobject.has("width")) {
                    s1 = jsonobject.getString("width").trim();
                    i = RhythmVideoAdInternal.access$9300(owner, s1, width);
                } else {
                    i = 0;
                }
                if (jsonobject.has("height")) {
                    s1 = jsonobject.getString("height").trim();
                    k = RhythmVideoAdInternal.access$11400(owner, s1, height);
                } else {
                    k = 0;
                }
                owner.skipView = new RhythmSkipView(owner.context, owner, i, k);
                RhythmVideoAdInternal.access$14000(owner);
                // A zero size, such as when the width key is absent, keeps the view but skips
                // loading it; buttonUrl is assigned only on this path.
                if (i > 0 && k > 0) {
                    RhythmSkipView skipView = owner.skipView;
                    String skipUrl = skipView.buttonUrl = (String)owner.config.get(skipButtonUrl);
                    skipView.runTask(new SkipButtonLoadTask(skipView, skipUrl));
                }
            }
            catch (JSONException jsonexception) {
                // Malformed size JSON is printed and leaves skipView as it was.
                jsonexception.printStackTrace();
            }
        }
    }

    final RhythmVideoAdInternal owner;
}
