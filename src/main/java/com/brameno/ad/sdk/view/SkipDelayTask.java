/*
 * Applies the skip or close button delay. When a skip layer exists and skipping is enabled, it
 * reads the delay in seconds from the config and passes it to access$11700. When skipping is
 * disabled, it hides the skip layer instead.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

final class SkipDelayTask implements Runnable {

    SkipDelayTask(RhythmVideoAdInternal adInternal) {
        owner = adInternal;
    }

    public final void run() {
        (new StringBuilder(" ============== Ad is skippable to set delay ")).append(owner.skipButtonEnabled);
        if (owner.skipLayer != null)
            if (owner.skipButtonEnabled) {
                int i = 0;
                // Display ads read the close-button delay key, and video ads read the skip-button
                // one.
                String s2 = owner.isDisplayAd ? "closeDisplayButtonDelaySeconds" : "skipButtonDelaySeconds";
                if (owner.config.containsKey(s2))
                    i = (int)Double.parseDouble((String)owner.config.get(s2));
                RhythmVideoAdInternal.access$11700(owner, i);
            } else {
                owner.skipLayer.setVisibility(View.GONE);
            }
    }

    final RhythmVideoAdInternal owner;
}
