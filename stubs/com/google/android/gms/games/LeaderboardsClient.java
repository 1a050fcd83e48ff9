// Stand-in for Play Games' LeaderboardsClient (com.google.android.gms.games). No server here: the
// player's best score on each leaderboard is kept on this device.
package com.google.android.gms.games;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    private final SharedPreferences store;
    private final String playerId;

    LeaderboardsClient(SharedPreferences store, String playerId) {
        this.store = store;
        this.playerId = playerId;
    }

    // Like a leaderboard whose larger scores are better, only a better score replaces the kept one.
    public void submitScore(String leaderboardId, long score) {
        String key = key(leaderboardId);
        if (!store.contains(key) || score > store.getLong(key, 0L)) {
            store.edit().putLong(key, score).apply();
        }
    }

    // The time span and collection make no difference here: the one score kept is the player's best.
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection) {
        String key = key(leaderboardId);
        LeaderboardScore score = null;
        if (store.contains(key)) {
            final long rawScore = store.getLong(key, 0L);
            score = new LeaderboardScore() {
                @Override
                public long getRawScore() {
                    return rawScore;
                }
            };
        }
        return Tasks.forResult(new AnnotatedData<>(score));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    private String key(String leaderboardId) {
        return "score|" + playerId + "|" + leaderboardId;
    }
}
