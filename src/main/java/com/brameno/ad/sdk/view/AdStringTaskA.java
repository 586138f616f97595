/*
 * Runnable that carries a RhythmVideoAdInternal and an event string, and passes both to
 * RhythmVideoAdInternal.access$15800 when run.
 */
package com.brameno.ad.sdk.view;

final class AdStringTaskA implements Runnable {

    AdStringTaskA(RhythmVideoAdInternal adInternal, String eventData) {
        owner = adInternal;
        payload = eventData;
    }

    public final void run() {
        RhythmVideoAdInternal.access$15800(owner, payload);
    }

    final RhythmVideoAdInternal owner;
    final String payload;
}
