package com.valtetor.sudoku.services;

import android.content.Context;

import com.google.android.gms.games.Games;
import com.valtetor.library.CommonUtils;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.GameModeHelper;
import com.valtetor.sudoku3.R;

/**
 * Represents and manages all user progress engine: Coins, Levels, Rewards.
 */
public class GameProgress
{
    private static final String PADDING_STRING = "3" + new String(new char[900]).replace("\0", "0");

    public static void ensureInitialized()
    {
        // The sentinel comes back only when "sp8" is absent, so the 50 starting coins are added
        // once, or again after resetProfile removes "sp8". The null context skips the achievement
        // check.
        if (getCoinsPref(-11111978) == -11111978)
        {
            addCoins(null, 50); // default coins, only once
        }
    }

    /**
     * Changes the user coin total based on the amount passed. A negative value is subtracted from the current total.
     * If the result is lower than zero, the total is not changed and the method returns false.<br>
     *
     * @param context   the Context or Activity calling
     * @param addAmount the amount to add or subtract from the coin total
     * @return true if the action is successful, false otherwise
     */
    public static boolean addCoins(Context context, int addAmount)
    {
        int defValue = 0;// default user coins
        // Starts from 0 when "sp8" is absent, while getCoins shows 50 in that case.
        int totalCoins = getCoinsPref(defValue);
        totalCoins += addAmount;

        // A negative result changes nothing, e.g. 30 coins with addAmount -50 returns false.
        if (totalCoins >= 0)
        {
            if (totalCoins > 100_000)
            {
                // E.g. 99,980 coins plus 50: the total is capped at 100,000 and only 20 counts as
                // added, also toward coins earned. Achievements are checked only for gains
                // reaching 1,000 or more with a context.
                addAmount = 100_000 - (totalCoins - addAmount); // cap the added amount
                totalCoins = 100_000;// edge total
            }

            SoodexApp.getPrefsManager().putInt("sp8", totalCoins);// current total

            // Update total coins earned.
            SoodexApp.getPrefsManager().putInt("sp8f", GameProgress.getTotalCoinsEarned() + Math.max(addAmount, 0));

            // Check achievements when coins are added and the total is past 999.
            if (!(totalCoins <= 999) && addAmount > 0 && context != null)
            {
                (new AchievementManager(context)).unlockAchievements();
            }

            return true;
        }

        return false;
    }

    public static int getCoins()
    {
        int defValue = 50;// default user coins

        return getCoinsPref(defValue);
    }

    /**
     * Get the total number of coins earned, not coins owned.
     */
    public static int getTotalCoinsEarned()
    {
        int defValue = 0;// default for this pref

        return SoodexApp.getPrefsManager().getInt("sp8f", defValue);
    }

    private static int getCoinsPref(int defValue)
    {
        return SoodexApp.getPrefsManager().getInt("sp8", defValue);
    }

    public static int getBestLevel()
    {
        int defValue = 1;

        return SoodexApp.getPrefsManager().getInt("sp8b", defValue);
    }

    public static void updateBestLevel(int level)
    {
        // Only a strictly higher level is saved, and rewards are checked only on a new best.
        if (level > GameProgress.getBestLevel())
        {
            SoodexApp.getPrefsManager().putInt("sp8b", level);

            unlockRewards(level);
        }
    }

    /**
     * Unlock Coins/Achievements rewards.
     */
    private static void unlockRewards(int level)
    {
        // Tier bands: 1 up to level 100, 2 for 101-200, 3 for 201-300, 4 for 301-400, 5 above 400.
        // The tier never goes down. Each flag is set only when the new best is exactly the first
        // level of its band, e.g. going from 100 to 102 raises the tier to 2 without setting
        // "sp_gdf001".
        int tier = SoodexApp.getPrefsManager().getInt("sp8a", 1);
        if (level > 100 && level <= 200 && tier < 2)
        {
            SoodexApp.getPrefsManager().putInt("sp8a", 2);

            if (level == 101)
            {
                SoodexApp.getPrefsManager().putBoolean("sp_gdf001", true);
            }
        }
        if (level > 200 && level <= 300 && tier < 3)
        {
            SoodexApp.getPrefsManager().putInt("sp8a", 3);

            if (level == 201)
            {
                SoodexApp.getPrefsManager().putBoolean("sp_gdf002", true);
            }
        }
        if (level > 300 && level <= 400 && tier < 4)
        {
            SoodexApp.getPrefsManager().putInt("sp8a", 4);

            if (level == 301)
            {
                SoodexApp.getPrefsManager().putBoolean("sp_gdf003", true);
            }
        }
        if (level > 400 && tier < 5)
        {
            SoodexApp.getPrefsManager().putInt("sp8a", 5);

            if (level == 401)
            {
                SoodexApp.getPrefsManager().putBoolean("sp_gf001", true);
            }
        }
    }

    public static int getUnlockTier()
    {
        int defValue = 1;

        return SoodexApp.getPrefsManager().getInt("sp8a", defValue);
    }

    /**
     * GAME DATA: leaderboard scores and profile data
     */

    public static int getLeaderboardScore(int rankType)
    {
        // rankType 1-5 maps to slots 0-4; anything else reads as 0 here. updateScore and
        // submitScore need it in that range.
        if (rankType >= 1 && rankType <= 5)
        {
            int[] scoreRanks = new int[5];

            // Scores are kept as one string of five pipe-separated ints, e.g. "0|120|0|0|0".
            CommonUtils.fillInts(SoodexApp.getPrefsManager().getString("sp8d", "0|0|0|0|0"), scoreRanks);

            return scoreRanks[rankType - 1];
        }
        else
        {
            return 0;
        }
    }

    public static boolean updateScore(int rankType, int score)
    {
        int[] scoreRanks = new int[5];

        CommonUtils.fillInts(SoodexApp.getPrefsManager().getString("sp8d", "0|0|0|0|0"), scoreRanks);

        if(scoreRanks[rankType - 1] < score)
        {
            scoreRanks[rankType - 1] = score;

            String newRanks = CommonUtils.joinInts(scoreRanks);

            SoodexApp.getPrefsManager().putString("sp8d", newRanks);

            return true;
        }

        return false;
    }

    /**
     * Submits a corresponding score to the player's high scores.
     */
    public static void submitScore(Context context, int rankType, int score)
    {
        int[] scoreRanks = new int[5];

        CommonUtils.fillInts(SoodexApp.getPrefsManager().getString("sp8d", "0|0|0|0|0"), scoreRanks);

        // The leaderboard is only contacted when the score beats the stored best for that rank.
        if (scoreRanks[rankType - 1] < score)
        {
            scoreRanks[rankType - 1] = score;

            String newRanks = CommonUtils.joinInts(scoreRanks);

            SoodexApp.getPrefsManager().putString("sp8d", newRanks);

            String leaderboardId = null;

            switch (rankType)
            {
                case 1: // Easy
                    leaderboardId = SoodexApp.getAppContext().getString(R.string.leaderboard_best_players_easy);
                    break;
                case 2: // Normal
                    leaderboardId = SoodexApp.getAppContext().getString(R.string.leaderboard_best_players_normal);
                    break;
                case 3: // Hard
                    leaderboardId = SoodexApp.getAppContext().getString(R.string.leaderboard_best_players_hard);
                    break;
                case 4: // Very Hard
                    leaderboardId = SoodexApp.getAppContext().getString(R.string.leaderboard_best_players_very_hard);
                    break;
                case 5: // Extreme
                    leaderboardId = SoodexApp.getAppContext().getString(R.string.leaderboard_best_players_extreme);
                    break;
            }

            try
            {
                // Without a signed-in account the score is kept only locally.
                if (leaderboardId != null && SoodexApp.getSignedInAccount() != null)
                    Games.getLeaderboardsClient(context, SoodexApp.getSignedInAccount()).submitScore(leaderboardId, score);
            }
            catch (Exception e)
            {
                SoodexApp.logException(e);
            }
        }
    }

    /**
     * Sets the profile code. A different profile resets the stored progress of the previous one.
     */
    public static boolean setProfile(String profile)
    {
        if (profile == null)
        {
            SoodexApp.logException(new NullPointerException("Profile NULL!"));

            return false;
        }

        String oldProfile = getProfile();

        // Same profile: nothing changes and false is returned. Order matters: resetProfile removes
        // "sp_us033", so markProfileUpdated must follow it.
        if (!profile.equals(oldProfile))
        {
            // A first profile keeps existing progress; only switching away from an earlier profile
            // wipes it.
            if (oldProfile != null)
            {
                resetProfile();
            }

            markProfileUpdated();
            SoodexApp.getPrefsManager().putString("sp8e", profile);

            return true;
        }

        return false;
    }

    public static String getProfile()
    {
        return SoodexApp.getPrefsManager().getString("sp8e", null);
    }

    /**
     * Returns the stored profile type, 0 by default. Type 0 is reported to the server as a connected user.
     */
    public static int getProfileType()
    {
        int defValue = 0;

        return SoodexApp.getPrefsManager().getInt("sp_us002", defValue);
    }

    /**
     * Set the player display name. Ignored when no profile is set.
     */
    public static void setProfileName(String name)
    {
        // Saved only when a profile exists; a null name is ignored.
        if (getProfile() == null)
        {
            return;//do not execute
        }

        if(name != null)
            SoodexApp.getPrefsManager().putString("sp_us001x", name);
    }

    /**
     * Get the player display name.
     */
    public static String getProfileName()
    {
        return SoodexApp.getPrefsManager().getString("sp_us001x", null);
    }


    public static void resetProfile()
    {
        // Clears profile, coins, level, tier, scores and win counters; language and sound settings
        // are kept.
        PrefsManager prefs = SoodexApp.getPrefsManager();

        prefs.remove("sp8e");
        prefs.remove("sp_us002");
        prefs.remove("sp_us001x");
        prefs.remove("sp8");
        prefs.remove("sp8f");
        prefs.remove("sp8a");
        prefs.remove("sp8b");// best level
        prefs.remove("sp8c");
        prefs.remove("sp8d");// scores
        prefs.remove("sp_cg007");
        prefs.remove("sp_cg008");
        prefs.remove("sp8g");
        prefs.remove("sp_us033");

        AchievementManager.clearSaved();
    }

    public static void markProfileUpdated()
    {
        SoodexApp.getPrefsManager().putBoolean("sp_us033", true);
    }

    public static void incrementCycleCount()
    {
        SoodexApp.getPrefsManager().putInt("sp_cg007", (SoodexApp.getPrefsManager().getInt("sp_cg007", 0) + 1));
    }

    public static int getCycleCount()
    {
        return SoodexApp.getPrefsManager().getInt("sp_cg007", 0);
    }

    /**
     * Records a game won - called when the player wins a game.
     */
    public static void recordGamesWon()
    {
        int counter = SoodexApp.getPrefsManager().getInt("sp_cg008", 0) + 1;

        SoodexApp.getPrefsManager().putInt("sp_cg008", counter);

        // The counter covers every mode, but this event is sent only in mode 0 and for the first
        // 99 wins.
        if (GameModeHelper.getGameMode() == 0 &&
                counter < 100)// keep for only 99 levels
        {
            SoodexApp.getAnalyticsManager().trackEvent(AnalyticsManager.HitCategory.GAME_LEVELS, "Level("+String.valueOf(counter)+")");
        }

        // Milestone events fire only for the counts listed.
        switch (counter)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 25:
            case 50:
            case 100:
                break;

            default:
                return;
        }

        // counter: 1-10, 25, 50, 100
        SoodexApp.logEventWithBundle("sdx_gamesWon_" + String.valueOf(counter), null);
    }

    /**
     * Returns the total number of games won so far.
     */
    public static int getGamesWon()
    {
        // Reads the same counter that recordGamesWon increments.
        return SoodexApp.getPrefsManager().getInt("sp_cg008", 0);
    }
}
