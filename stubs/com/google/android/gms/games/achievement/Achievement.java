// Stand-in for Play Games' Achievement (com.google.android.gms.games.achievement).
package com.google.android.gms.games.achievement;

public interface Achievement {
    int STATE_UNLOCKED = 0;

    String getAchievementId();

    int getState();
}
