/*
 * Static helpers around the game mode stored under "sp_dg001", which defaults to 1. They map a
 * mode to its display name, or to a Play Games leaderboard id string.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.Crashlytics;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku3.R;

import java.security.InvalidParameterException;

public class GameModeHelper extends DialogFragment {

    public static String getGameModeName(Context context) {
        // Mode 0 has a display name but no leaderboard in getLeaderboardId.
        switch (getGameMode()) {
            case 0:
                return context.getString(R.string.GM_map);
            case 1:
                return context.getString(R.string.GM_easy);
            case 2:
                return context.getString(R.string.GM_normal);
            case 3:
                return context.getString(R.string.GM_hard);
            case 4:
                return context.getString(R.string.GM_veryHard);
            case 5:
                return context.getString(R.string.GM_master);
            default:
                // An unknown mode is logged and shown as an empty name, so the caller never gets
                // null here.
                SoodexApp.logException(new IndexOutOfBoundsException("GameMode out of bounds :" + String.valueOf(getGameMode())));
                return "";
        }
    }

    public static int getGameMode() {

        // A missing key and a failing preferences read both give mode 1.
        try {
            return SoodexApp.getPrefsManager().getInt("sp_dg001", 1);
        }  catch (Exception e) {
            // Default game mode
            return 1;
        }
    }

    public static String getLeaderboardId(Context context, int gameMode) {

        // Only modes 1 to 5 have leaderboards. Mode 0 or any other value is reported to
        // Crashlytics and returns null, so callers must check for null.
        switch(gameMode) {
            case 1:
                return context.getString(R.string.leaderboard_best_players_easy);
            case 2:
                return context.getString(R.string.leaderboard_best_players_normal);
            case 3:
                return context.getString(R.string.leaderboard_best_players_hard);
            case 4:
                return context.getString(R.string.leaderboard_best_players_very_hard);
            case 5:
                return context.getString(R.string.leaderboard_best_players_extreme);
            default:
                Crashlytics.logException(new InvalidParameterException("GameMode:" + String.valueOf(gameMode)));
                return null;
        }
    }

}
