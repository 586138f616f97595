/*
 * Runs when the ad starts. It hands the event string to handleAdStarted, disarms and cancels the
 * pending timeout, and marks the ad PLAYING. It then records "start", reports
 * RhythmEvent.AdVideoStart, and calls access$7800 and access$7900. Finally it starts the countdown
 * timer page if it has loaded and shows the timer view.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class StartPlaybackTask implements Runnable {

    StartPlaybackTask(RhythmVideoAdInternal adInternal, String eventData) {
        owner = adInternal;
        payload = eventData;
    }

    public final void run() {
        owner.handleAdStarted(payload);
        owner.timeoutArmed = false;
        owner.cancelTimeout();
        owner.adState = RhythmVideoAdInternal.AdState.PLAYING;
        owner.trackEvent("start");
        RhythmVideoAdInternal.access$10300(owner, RhythmEvent.AdVideoStart, payload);
        RhythmVideoAdInternal.access$7800(owner);
        RhythmVideoAdInternal.access$7900(owner);
        RhythmTimerView timer = owner.timerView;
        // timerView must already be set when this runs, and the start call reaches the page only
        // after the page has loaded.
        if (timer.pageLoaded) {
            timer.loadJavascript("net.rnmd.startTimer()");
        }
        owner.showTimerView();
    }

    final RhythmVideoAdInternal owner;
    final String payload;
}
