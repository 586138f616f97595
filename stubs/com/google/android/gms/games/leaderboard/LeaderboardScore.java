// Stand-in for Google Play Games services v1 (play-services-games; sign-in service, not rebuilt):
// one score on a leaderboard.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public interface LeaderboardScore {
    Player getScoreHolder();
    long getRawScore();
}
