/*
 * Click listener that sends every click on the view it is attached to into the owning ad's
 * onUserClose method.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

final class CloseClickListener implements android.view.View.OnClickListener {
    CloseClickListener(RhythmVideoAdInternal adInternal) {
        owner = adInternal;
    }

    public final void onClick(View view) {
        owner.onUserClose();
    }

    final RhythmVideoAdInternal owner;
}
