// Stand-in for Google Play Games services v1 (play-services-games; sign-in service, not rebuilt):
// one achievement the player has unlocked or made progress on.
package com.google.android.gms.games.achievement;

public interface Achievement {
    String getAchievementId();
}
