// Stand-in for Google Play services app set ID (play-services-appset, not rebuilt): the app set ID is a
// random UUID made on this device the first time it is asked for and kept in the app's
// SharedPreferences, so it stays the same until the app's data is cleared. Nothing is asked of
// Google Play services; the Task completes with the ID at once.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class AppSetIdClient {
    private static final String PREFS = "com.google.android.gms.appset";
    private static final String KEY_ID = "app_set_id";

    private final Context context;

    AppSetIdClient(Context context) {
        this.context = context;
    }

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        TaskCompletionSource<AppSetIdInfo> source = new TaskCompletionSource<AppSetIdInfo>();
        try {
            source.setResult(new AppSetIdInfo(readOrCreateId()));
        } catch (RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private synchronized String readOrCreateId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }
}
