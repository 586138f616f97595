// Stand-in for Google Play Games services v1 (play-services-games; sign-in service, not rebuilt):
// the player API reached through Games.Players.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Players {
    /** The signed-in player; the client must be connected. */
    Player getCurrentPlayer(GoogleApiClient client);
}
