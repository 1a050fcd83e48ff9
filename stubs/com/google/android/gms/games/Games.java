// Stand-in for Play Games' Games (com.google.android.gms.games): the clients for a signed-in
// account. No server here: the player is the account, and scores and unlocked achievements are
// kept per player on this device (SharedPreferences).
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    private Games() {
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(store(context), playerId(account));
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(store(context), playerId(account));
    }

    static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("play-games", Context.MODE_PRIVATE);
    }

    // An account signed in without the ID option has only its email.
    static String playerId(GoogleSignInAccount account) {
        return account.getId() != null ? account.getId() : account.getEmail();
    }
}
