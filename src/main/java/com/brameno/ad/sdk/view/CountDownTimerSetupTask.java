/*
 * Builds the countdown timer view from the ad's config map. It sets the visibility flag, then
 * parses the "countDownTimerSize" JSON. It turns the width and height strings into pixels against
 * the screen size through access$9300 and access$11400, creates a RhythmTimerView of that size and
 * hands it to access$14500. The timer page is loaded with the timer URL and the video duration
 * only when both sizes are positive. A missing size key or malformed JSON leaves timerView
 * unchanged.
 */
package com.brameno.ad.sdk.view;

import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

final class CountDownTimerSetupTask implements Runnable {

    CountDownTimerSetupTask(RhythmVideoAdInternal adInternal) {
        owner = adInternal;
    }

    public final void run() {
        // Boolean.parseBoolean returns false for a missing (null) value and for any text other
        // than "true" in any letter case, so timerVisible is false unless the config says "true".
        owner.timerVisible = Boolean.parseBoolean((String)owner.config.get("countDownTimerVisible"));
        (new StringBuilder("=============isCountDownTimerSetVisible============")).append(owner.timerVisible);
        DisplayMetrics displaymetrics = owner.context.getResources().getDisplayMetrics();
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        // Without a size entry no timer view is built, but timerVisible has already been set
        // above.
        if (!owner.config.containsKey("countDownTimerSize")) {
            return;
        }
        try {
            JSONObject obj = new JSONObject((String)owner.config.get("countDownTimerSize"));
            int i = 0;
            int k = 0;
            String s2;
            if (obj.has("width")) {
                s2 = obj.getString("width").trim();
                // The screen width is passed so that access$9300 can resolve the string against
                // it; an absent key leaves the width at 0.
                i = RhythmVideoAdInternal.access$9300(owner, s2, width);
            } else {
                i = 0;
            }
            if (obj.has("height")) {
                s2 = obj.getString("height").trim();
                k = RhythmVideoAdInternal.access$11400(owner, s2, height);
            } else {
                k = 0;
            }
            (new StringBuilder("=============TIMER WIDTH and Height ============")).append(i).append(",").append(k);
            owner.timerView = new RhythmTimerView(owner.context, i, k);
            RhythmVideoAdInternal.access$14500(owner);
            // A zero width or height still creates and attaches the view but skips loading its
            // content; for example, a size JSON with only "width" gives a height of 0.
            if (i > 0 && k > 0) {
                RhythmTimerView timerView = owner.timerView;
                int duration = owner.videoSession.duration;
                String timerUrl = (String)owner.config.get("countDownTimerUrl");
                timerView.runTask(new TimerLoadTask(timerView, timerUrl, duration));
            }
        }

            catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }
    }

    final RhythmVideoAdInternal owner;
}
