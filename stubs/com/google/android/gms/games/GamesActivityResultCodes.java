// Stand-in for Google Play Games services v1 (play-services-games; sign-in service, not rebuilt):
// result code a Play Games screen may return.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    /** The screen signed the player out: the app must connect again. */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {
    }
}
