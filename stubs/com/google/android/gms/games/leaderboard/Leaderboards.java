// Stand-in for Google Play Games services v1 (play-services-games; sign-in service, not rebuilt):
// the leaderboards API reached through Games.Leaderboards. Every call needs a connected client.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Leaderboards {

    interface LoadScoresResult extends Result {
        LeaderboardScoreBuffer getScores();
    }

    void submitScore(GoogleApiClient client, String leaderboardId, long score);

    /** The Intent of the screen listing all leaderboards, to start for a result. */
    Intent getAllLeaderboardsIntent(GoogleApiClient client);

    /** At most maxResults scores around the signed-in player's own. */
    PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId,
                                                             int span, int leaderboardCollection, int maxResults);
}
