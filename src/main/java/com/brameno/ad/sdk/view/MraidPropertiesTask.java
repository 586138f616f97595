/*
 * Resets the ad to the DEFAULT expand state and sends that state to the page in one
 * mraid.internal.setProperties call. The call also carries the ready and viewable flags, the
 * placement type from access$17000, the screen size and the bounds text from access$10000.
 */
package com.brameno.ad.sdk.view;

final class MraidPropertiesTask implements Runnable {

    MraidPropertiesTask(RhythmVideoAdInternal adInternal) {
        owner = adInternal;
    }

    public final void run() {
        owner.expandState = RhythmVideoAdInternal.ExpandState.DEFAULT;
        // The state is lowercased, so DEFAULT becomes 'default'. The last %s is inserted raw, so
        // its text must already be valid object-literal members.
        String s = String.format("mraid.internal.setProperties({ready:%s,viewable:%s,placementType:'%s',state:'%s',expandWidth: '%s',expandHeight: '%s',%s});", new Object[] {
                Boolean.valueOf(true), Boolean.valueOf(true), RhythmVideoAdInternal.access$17000(), owner.expandState.name().toLowerCase(), String.valueOf(owner.screenWidth), String.valueOf(
                        owner.screenHeight), RhythmVideoAdInternal.access$10000(owner, owner.getBounds())
        });
        owner.evaluateJs(s);
    }

    final RhythmVideoAdInternal owner;
}
