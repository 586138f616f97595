/*
 * Runnable that carries one RhythmEvent and its event string, and passes both to access$10300 when
 * run.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class SendEventTask implements Runnable {

    SendEventTask(RhythmVideoAdInternal adInternal, RhythmEvent event, String eventData) {
        owner = adInternal;
        rhythmEvent = event;
        payload = eventData;
    }

    public final void run() {
        RhythmVideoAdInternal.access$10300(owner, rhythmEvent, payload);
    }

    final RhythmVideoAdInternal owner;
    final RhythmEvent rhythmEvent;
    final String payload;
}
