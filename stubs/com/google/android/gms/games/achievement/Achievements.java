// Stand-in for Google Play Games services v1 (play-services-games; sign-in service, not rebuilt):
// the achievements API reached through Games.Achievements. Every call needs a connected client.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Achievements {

    interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    void unlock(GoogleApiClient client, String id);

    void increment(GoogleApiClient client, String id, int numSteps);

    /** The Intent of the achievements screen, to start for a result. */
    Intent getAchievementsIntent(GoogleApiClient client);

    PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);
}
