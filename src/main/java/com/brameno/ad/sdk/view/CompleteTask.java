/*
 * Runnable for the video-complete event. It first records the "complete" tracking event, then
 * passes RhythmEvent.AdVideoComplete and the event string to access$10300.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class CompleteTask implements Runnable {
    CompleteTask(RhythmVideoAdInternal adInternal, String eventData) {
        owner = adInternal;
        payload = eventData;
    }

    public final void run() {
        owner.trackEvent("complete");
        RhythmVideoAdInternal.access$10300(owner, RhythmEvent.AdVideoComplete, payload);
    }

    final RhythmVideoAdInternal owner;
    final String payload;
}
