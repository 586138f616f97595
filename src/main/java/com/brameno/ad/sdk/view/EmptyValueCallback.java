/*
 * ValueCallback that discards every value it receives; it only keeps a reference to its owning ad.
 */
package com.brameno.ad.sdk.view;

import android.webkit.ValueCallback;

final class EmptyValueCallback implements ValueCallback {

    EmptyValueCallback(RhythmVideoAdInternal adInternal) {
        owner = adInternal;
    }

    public final void onReceiveValue(Object obj) {
    }

    final RhythmVideoAdInternal owner;
}
