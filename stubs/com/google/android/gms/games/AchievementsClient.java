// Stand-in for Play Games' AchievementsClient (com.google.android.gms.games). No server here: the
// player's unlocked achievements are kept on this device, and load() gives those.
package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AchievementsClient {
    private final SharedPreferences store;
    private final String key;

    AchievementsClient(SharedPreferences store, String playerId) {
        this.store = store;
        this.key = "achievements|" + playerId;
    }

    public void unlock(String id) {
        Set<String> unlocked = new HashSet<>(store.getStringSet(key, new HashSet<String>()));
        unlocked.add(id);
        store.edit().putStringSet(key, unlocked).apply();
    }

    /**
     * forceReload is ignored, and only unlocked ids are listed, while Play Games lists every
     * achievement of the game with its state.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> achievements = new ArrayList<>();
        for (final String id : store.getStringSet(key, new HashSet<String>())) {
            achievements.add(new Achievement() {
                @Override
                public String getAchievementId() {
                    return id;
                }

                @Override
                public int getState() {
                    return STATE_UNLOCKED;
                }
            });
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
