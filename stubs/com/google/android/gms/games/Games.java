// Stand-in for Google Play Games services v1 (play-services-games; sign-in service, not rebuilt).
// Nothing reaches a server: one local player is signed in while a GoogleApiClient is connected
// (see GoogleApiClient: signed out until connect() is called), and the achievements unlocked or
// incremented and the best score submitted to each leaderboard are kept in memory for the life
// of the process. Every call needs a connected client, else IllegalStateException, as with the
// real service. The Play Games "screens" are Intents for the app to start, restricted to the
// app's own package:
//   achievements  action com.google.android.gms.games.VIEW_ACHIEVEMENTS, extra "unlockedAchievements"
//                 (ArrayList<String> of the unlocked ids)
//   leaderboards  action com.google.android.gms.games.VIEW_LEADERBOARDS, extra "bestScores"
//                 (Bundle: leaderboard id -> best score, long)
//   settings      action com.google.android.gms.games.SHOW_SETTINGS
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Games {

    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Achievements Achievements = new AchievementsImpl();
    public static final Leaderboards Leaderboards = new LeaderboardsImpl();
    public static final Players Players = new PlayersImpl();

    private static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    private static final String ACTION_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    private static final String ACTION_SETTINGS = "com.google.android.gms.games.SHOW_SETTINGS";

    // The one player this stand-in signs in.
    private static final Player LOCAL_PLAYER = new Player() {
        @Override
        public String getPlayerId() {
            return "local-player";
        }

        @Override
        public String getDisplayName() {
            return "Local player";
        }
    };

    // In-memory store of the signed-in player's progress, guarded by STORE.
    private static final Object STORE = new Object();
    private static final Set<String> unlocked = new LinkedHashSet<String>();
    private static final Map<String, Integer> incrementSteps = new LinkedHashMap<String, Integer>();
    private static final Map<String, Long> bestScores = new LinkedHashMap<String, Long>();

    private Games() {
    }

    public static Intent getSettingsIntent(GoogleApiClient client) {
        return screen(client, ACTION_SETTINGS);
    }

    private static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    private static Intent screen(GoogleApiClient client, String action) {
        checkConnected(client);
        Intent intent = new Intent(action);
        intent.setPackage(client.getContext().getPackageName());
        return intent;
    }

    private static final class AchievementsImpl implements Achievements {
        @Override
        public void unlock(GoogleApiClient client, String id) {
            checkConnected(client);
            synchronized (STORE) {
                // Any id is accepted, since nothing here defines the game's achievements; the real
                // service knows only the ids set up for the game.
                unlocked.add(id);
            }
        }

        @Override
        public void increment(GoogleApiClient client, String id, int numSteps) {
            checkConnected(client);
            if (numSteps <= 0)
                throw new IllegalArgumentException("numSteps must be greater than 0");
            synchronized (STORE) {
                Integer steps = incrementSteps.get(id);
                // Steps only add up, with no total: an incremented achievement never moves to
                // unlocked, whereas the real service unlocks it on reaching its step count.
                incrementSteps.put(id, (steps == null ? 0 : steps) + numSteps);
            }
        }

        @Override
        public Intent getAchievementsIntent(GoogleApiClient client) {
            Intent intent = screen(client, ACTION_ACHIEVEMENTS);
            synchronized (STORE) {
                intent.putStringArrayListExtra("unlockedAchievements", new ArrayList<String>(unlocked));
            }
            return intent;
        }

        @Override
        public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
            checkConnected(client);
            final List<Achievement> list = new ArrayList<Achievement>();
            synchronized (STORE) {
                // Only achievements already unlocked or incremented are listed, each with just its
                // id; the real load returns every achievement defined for the game, locked ones
                // too.
                Set<String> ids = new LinkedHashSet<String>(unlocked);
                ids.addAll(incrementSteps.keySet());
                for (final String id : ids)
                    list.add(new Achievement() {
                        @Override
                        public String getAchievementId() {
                            return id;
                        }
                    });
            }
            return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
                private final AchievementBuffer buffer = new AchievementBuffer(list);

                @Override
                public AchievementBuffer getAchievements() {
                    return buffer;
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }
    }

    private static final class LeaderboardsImpl implements Leaderboards {
        @Override
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            checkConnected(client);
            synchronized (STORE) {
                Long best = bestScores.get(leaderboardId);
                // Higher always counts as better here; a real leaderboard can be set so that lower
                // scores rank first.
                if (best == null || score > best)
                    bestScores.put(leaderboardId, score);
            }
        }

        @Override
        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            Intent intent = screen(client, ACTION_LEADERBOARDS);
            Bundle scores = new Bundle();
            synchronized (STORE) {
                for (Map.Entry<String, Long> e : bestScores.entrySet())
                    scores.putLong(e.getKey(), e.getValue());
            }
            intent.putExtra("bestScores", scores);
            return intent;
        }

        @Override
        public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId,
                                                                        int span, int leaderboardCollection, int maxResults) {
            checkConnected(client);
            // Only the signed-in player's own best score is kept, whatever the span or collection.
            final List<LeaderboardScore> list = new ArrayList<LeaderboardScore>();
            final Long best;
            synchronized (STORE) {
                best = bestScores.get(leaderboardId);
            }
            if (best != null && maxResults > 0)
                list.add(new LeaderboardScore() {
                    @Override
                    public Player getScoreHolder() {
                        return LOCAL_PLAYER;
                    }

                    @Override
                    public long getRawScore() {
                        return best;
                    }
                });
            return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
                private final LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(list);

                @Override
                public LeaderboardScoreBuffer getScores() {
                    return buffer;
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }
    }

    private static final class PlayersImpl implements Players {
        @Override
        public Player getCurrentPlayer(GoogleApiClient client) {
            checkConnected(client);
            return LOCAL_PLAYER;
        }
    }
}
