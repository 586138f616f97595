/*
 * Runnable that first pushes the new duration into the timer page through JavaScript, if that page
 * has loaded. It then reports RhythmEvent.AdDurationChange with the event string via access$10300.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class DurationChangeTask implements Runnable {
    DurationChangeTask(RhythmVideoAdInternal adInternal, String durationValue, String eventData) {
        owner = adInternal;
        durationVal = durationValue;
        payload = eventData;
    }

    public final void run() {
        RhythmTimerView timer = owner.timerView;
        String duration = durationVal;
        if (timer.pageLoaded) {
            // The duration string is inserted unquoted, so it must be a plain JavaScript number
            // such as 30 or 12.5; timerView must already be set.
            timer.loadJavascript("net.rnmd.updateDuration(" + duration + ")");
        }
        RhythmVideoAdInternal.access$10300(owner, RhythmEvent.AdDurationChange, payload);
    }

    final RhythmVideoAdInternal owner;
    final String durationVal;
    final String payload;
}
