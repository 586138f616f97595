// Stand-in for Google Play services app set ID (play-services-appset, not rebuilt): hands out the
// client that tells this app's app set ID.
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet {
    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient(context.getApplicationContext());
    }
}
