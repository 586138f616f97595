/*
 * Runnable that carries a RhythmVideoAdInternal and an event string, and passes both to
 * RhythmVideoAdInternal.access$14200 when run.
 */
package com.brameno.ad.sdk.view;

final class AdStringTaskC implements Runnable {

    AdStringTaskC(RhythmVideoAdInternal adInternal, String eventData) {
        owner = adInternal;
        payload = eventData;
    }

    public final void run() {
        RhythmVideoAdInternal.access$14200(owner, payload);
    }

    final RhythmVideoAdInternal owner;
    final String payload;
}
