/*
 * Runnable that makes the close bar visible only if heartbeatWanted is still set on the ad when it
 * runs; otherwise it changes nothing.
 */
package com.brameno.ad.sdk.view;

final class HeartbeatTimeoutTask implements Runnable {

    HeartbeatTimeoutTask(RhythmVideoAdInternal adInternal) {
        owner = adInternal;
    }

    public final void run() {
        if (owner.heartbeatWanted) {
            StringBuilder stringbuilder = new StringBuilder(" =========== showToolBar() heart beat event did not return within 1 sec======= ");
            stringbuilder.append(owner.bridgeAlive);
            // The value 0 is View.VISIBLE.
            owner.closeBar.setVisibility(0);
        }
    }

    final RhythmVideoAdInternal owner;
}
