/*
 * Runnable that waits a fixed 500 milliseconds on the thread running it, then reports an ad error
 * with an empty message through handleAdError.
 */
package com.brameno.ad.sdk.view;

final class ErrorDelayTask implements Runnable {

    ErrorDelayTask(RhythmVideoAdInternal adInternal) {
        owner = adInternal;
        delayMs = 500;
    }

    public final void run() {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException interruptedexception) { }
        owner.handleAdError("");
    }

    final RhythmVideoAdInternal owner;
    final int delayMs;
}
