/*
 * Runnable that shows the close bar unless the ad is currently PLAYING, and calls stopPlayingCheck
 * in both cases.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

final class ShowCloseBarTask implements Runnable {

    ShowCloseBarTask(RhythmVideoAdInternal adInternal) {
        owner = adInternal;
    }

    public final void run() {
        if (owner.adState != RhythmVideoAdInternal.AdState.PLAYING)
            owner.closeBar.setVisibility(View.VISIBLE);
        owner.stopPlayingCheck();
    }

    final RhythmVideoAdInternal owner;
}
