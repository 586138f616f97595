// Stand-in for Google Play services' play-services-tasks (not rebuilt): told why a Task failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
