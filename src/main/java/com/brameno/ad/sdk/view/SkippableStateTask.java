/*
 * Display ads are always treated as skippable by passing "true" to access$12400. Video ads instead
 * ask the page for its skippable state through JavaScript.
 */
package com.brameno.ad.sdk.view;

public final class SkippableStateTask implements Runnable
{
    public SkippableStateTask(RhythmVideoAdInternal adInternal) {
        owner = adInternal;
    }

    final RhythmVideoAdInternal owner;

    public final void run() {
        if (owner.isDisplayAd == true) {
            RhythmVideoAdInternal.access$12400(owner, "true");
        } else {
            owner.evaluateJs("net.rnmd.vpaid.getAdSkippableState();");
        }
    }
}
