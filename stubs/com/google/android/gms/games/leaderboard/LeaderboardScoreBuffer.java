// Stand-in for Google Play Games services v1 (play-services-games; sign-in service, not rebuilt):
// the scores a leaderboard load returned; readable until closed.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Not Iterable, unlike the library's buffer, and built from a list, not a DataHolder.
 */
public final class LeaderboardScoreBuffer {
    private final List<LeaderboardScore> scores;
    private boolean closed;

    public LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        this.scores = new ArrayList<LeaderboardScore>(scores);
    }

    public int getCount() {
        return closed ? 0 : scores.size();
    }

    public LeaderboardScore get(int position) {
        if (closed)
            throw new IllegalStateException("LeaderboardScoreBuffer is closed");
        return scores.get(position);
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
