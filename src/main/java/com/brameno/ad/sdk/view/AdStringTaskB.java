/*
 * Runnable that carries a RhythmVideoAdInternal and an event string, and passes both to
 * RhythmVideoAdInternal.access$16000 when run.
 */
package com.brameno.ad.sdk.view;

final class AdStringTaskB implements Runnable {

    AdStringTaskB(RhythmVideoAdInternal adInternal, String eventData) {
        owner = adInternal;
        payload = eventData;
    }

    public final void run() {
        RhythmVideoAdInternal.access$16000(owner, payload);
    }

    final RhythmVideoAdInternal owner;
    final String payload;
}
