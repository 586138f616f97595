/*
 * Runnable that resumes any countdown timer. If the ad was not already PLAYING, it also switches
 * the ad to PLAYING, records "resume" and reports RhythmEvent.AdPlaying.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

final class ResumePlayTask implements Runnable {

    ResumePlayTask(RhythmVideoAdInternal adInternal, String eventData) {
        owner = adInternal;
        payload = eventData;
    }

    public final void run() {
        if (owner.timerView != null)
            owner.timerView.resumeTimer();
        // The state check makes repeated resume signals report only once, while the timer is
        // resumed on every run.
        if (owner.adState != RhythmVideoAdInternal.AdState.PLAYING) {
            owner.adState = RhythmVideoAdInternal.AdState.PLAYING;
            owner.trackEvent("resume");
            RhythmVideoAdInternal.access$10300(owner, RhythmEvent.AdPlaying, payload);
        }
    }

    final RhythmVideoAdInternal owner;
    final String payload;
}
