// Stand-in for Google Play services' play-services-tasks (not rebuilt): the answer to an
// asynchronous call, completed once through its TaskCompletionSource with a result or an
// exception. Listeners are called on the main thread, also when added after completion.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete here, with only the two listener methods; the library's Task is abstract and also has
 * getResult, isComplete, isSuccessful and continuation methods, which this stub lacks.
 */
public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<OnSuccessListener<? super TResult>>();
    private final List<OnFailureListener> failureListeners = new ArrayList<OnFailureListener>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (exception == null)
            postSuccess(listener);
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        synchronized (this) {
            if (!complete) {
                failureListeners.add(listener);
                return this;
            }
        }
        if (exception != null)
            postFailure(listener);
        return this;
    }

    // Called once by TaskCompletionSource; false when the task was already complete.
    boolean complete(TResult value, Exception error) {
        List<OnSuccessListener<? super TResult>> toSucceed;
        List<OnFailureListener> toFail;
        synchronized (this) {
            if (complete)
                return false;
            complete = true;
            result = value;
            exception = error;
            toSucceed = new ArrayList<OnSuccessListener<? super TResult>>(successListeners);
            toFail = new ArrayList<OnFailureListener>(failureListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        if (error == null) {
            for (OnSuccessListener<? super TResult> l : toSucceed)
                postSuccess(l);
        } else {
            for (OnFailureListener l : toFail)
                postFailure(l);
        }
        return true;
    }

    private void postSuccess(final OnSuccessListener<? super TResult> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
    }

    private void postFailure(final OnFailureListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(exception);
            }
        });
    }
}
