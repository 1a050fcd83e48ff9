// Stand-in for Play Games' LeaderboardScore (com.google.android.gms.games.leaderboard): a player's
// score on a leaderboard.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
    long getRawScore();
}
