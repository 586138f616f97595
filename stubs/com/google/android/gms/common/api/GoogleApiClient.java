// Stand-in for GoogleApiClient of Google Play services' play-services-base (not rebuilt): the
// connection to the stand-in Play Games sign-in service (com.google.android.gms.games.Games).
// It is signed out until connect() is called; connect() signs the local player in and, on the
// main thread, calls onConnected on every ConnectionCallbacks. disconnect() signs out. Sign-in
// never fails here, so OnConnectionFailedListeners are never called; scopes and popup gravity
// change nothing.
// (ConnectionResult and Scope are the real classes from play-services-basement.)
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context) {
            if (context == null)
                throw new NullPointerException("Context must not be null");
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            // A null callback is stored here and fails only when connect() loops over the list;
            // the real builder rejects a null listener at once.
            callbacks.add(c);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setGravityForPopups(int gravity) {
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty())
                throw new IllegalStateException("must call addApi() to add at least one API");
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connecting;
    private volatile boolean connected;

    private GoogleApiClient(Builder b) {
        context = b.context;
        callbacks = Collections.unmodifiableList(new ArrayList<ConnectionCallbacks>(b.callbacks));
    }

    /** Signs in; the callbacks hear of it on the main thread. */
    public void connect() {
        if (connected || connecting)
            return;
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting)
                    return; // disconnect() came first
                connecting = false;
                connected = true;
                for (ConnectionCallbacks c : callbacks)
                    c.onConnected(null);
            }
        });
    }

    /** Signs out at once; as with the real client, no callback is told. */
    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** The Context the client was built with (the stand-in Games service uses it for Intents). */
    public Context getContext() {
        return context;
    }
}
