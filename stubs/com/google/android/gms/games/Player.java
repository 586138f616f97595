// Stand-in for Google Play Games services v1 (play-services-games; sign-in service, not rebuilt):
// the signed-in player.
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();
    String getDisplayName();
}
