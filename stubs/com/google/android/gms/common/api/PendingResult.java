// Stand-in for PendingResult of Google Play services' play-services-base (not rebuilt): the
// answer to a call of the stand-in Games service. The callback gets it on the main thread, once.
// (Result, ResultCallback and Status are the real classes from play-services-basement.)
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the real class, there is no await() or cancel(); the result comes only through
 * setResultCallback.
 */
public class PendingResult<R extends Result> {
    private final R result;
    private boolean delivered;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        synchronized (this) {
            if (delivered)
                throw new IllegalStateException("Result has already been consumed");
            delivered = true;
        }
        if (callback == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
