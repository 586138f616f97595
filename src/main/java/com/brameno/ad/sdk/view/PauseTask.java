/*
 * Runnable that records the "pause" tracking event and then reports RhythmEvent.AdPaused with the
 * event string through access$10300.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class PauseTask implements Runnable {
    PauseTask(RhythmVideoAdInternal adInternal, String eventData) {
        owner = adInternal;
        payload = eventData;
    }

    public final void run() {
        owner.trackEvent("pause");
        RhythmVideoAdInternal.access$10300(owner, RhythmEvent.AdPaused, payload);
    }

    final RhythmVideoAdInternal owner;
    final String payload;
}
