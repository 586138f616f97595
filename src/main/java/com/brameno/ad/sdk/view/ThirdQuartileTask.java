/*
 * Reports the third quartile of video playback: tracks the event by name, then forwards the stored
 * payload with AdVideoThirdQuartile.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class ThirdQuartileTask implements Runnable {
    ThirdQuartileTask(RhythmVideoAdInternal adInternal, String eventData) {
        owner = adInternal;
        payload = eventData;
    }

    public final void run() {
        // Runs before the owner's static helper.
        owner.trackEvent("thirdQuartile");
        RhythmVideoAdInternal.access$10300(owner, RhythmEvent.AdVideoThirdQuartile, payload);
    }

    final RhythmVideoAdInternal owner;
    final String payload;
}
