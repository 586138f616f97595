// Stand-in for Google Play services' play-services-tasks (not rebuilt): told a Task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
