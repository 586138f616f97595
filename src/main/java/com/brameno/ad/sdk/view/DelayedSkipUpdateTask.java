/*
 * Blocks whatever thread runs it for a set number of milliseconds, then has the owning ad refresh
 * its skip visibility.
 */
package com.brameno.ad.sdk.view;

final class DelayedSkipUpdateTask implements Runnable {

    DelayedSkipUpdateTask(RhythmVideoAdInternal adInternal, int i) {
        owner = adInternal;
        delayMs = i;
    }

    public final void run() {
        try {
            // An interrupt ends the wait early; the exception is swallowed and the refresh below
            // still runs.
            Thread.sleep(delayMs);
        } catch (InterruptedException interruptedexception) { }
        RhythmVideoAdInternal.access$7700(owner);
        owner.updateSkipVisibility();
    }

    final RhythmVideoAdInternal owner;
    final int delayMs;
}
