// Stand-in for Google Play Games services v1 (play-services-games; sign-in service, not rebuilt):
// which time span and which players a leaderboard query covers.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {
    int TIME_SPAN_ALL_TIME = 2;
    int COLLECTION_PUBLIC = 0;
}
