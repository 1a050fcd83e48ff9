/*
 * Looks up per-mode constants by indexing fixed tables with the mode, so every table getter throws
 * ArrayIndexOutOfBoundsException for a mode outside 0 to 5. Scores, prices and divisors depend on
 * the mode alone, not on the level, and the flags and the coin divisor are the same in every mode.
 */
package com.valtetor.sudoku.gui.tools;

/**
 * Level numbers, flags, scores and prices of the game modes (1 easy to 5 master). Tables are
 * indexed by mode; mode 0 (the row made before any game was picked) takes the values of mode 1.
 */
public class DifficultyLabels {
    /**
     * Level number of each mode's level 0: mode 1 holds 1-100, 2 101-200, 3 201-300, 4 301-400
     * and 5 401-900.
     */
    private static final int[] LEVEL_OFFSET = {0, 0, 100, 200, 300, 400};
    /**
     * Mode 3 gives a base of 500; in each table index 0 repeats index 1.
     */
    private static final int[] BASE_SCORE = {300, 300, 400, 500, 600, 800};
    private static final int[] MISTAKE_POINTS = {20, 20, 25, 30, 35, 40};
    /**
     * For example, mode 4 charges 18.
     */
    private static final int[] HINT_PRICE = {10, 10, 12, 15, 18, 20};
    /**
     * Points a coin costs, in every mode.
     */
    private static final int SCORE_DIVISOR = 100;
    /**
     * The three flags of a game, joined by '|'.
     */
    private static final String MODE_FLAGS = "true|true|true";

    /**
     * Gets the level number (1 to 900, the row of the level) of a level of a mode. For example,
     * level 7 of mode 2 is 107; mode 0 level 0 gives 0.
     * 
     * @param mode The game mode.
     * @param level The level in the mode, from 1.
     * @return The level number.
     */
    public static int getLevelNumber(int mode, int level) {
        // There is no range check: a level past 100 in modes 1 to 4 runs into the next mode's
        // numbers, so mode 1 level 101 gives 101, as mode 2 level 1 does.
        return LEVEL_OFFSET[mode] + level;
    }

    /**
     * Gets the flags a game of the mode starts with.
     */
    public static String getModeFlags(int mode) {
        // The same string is returned for every mode, so a new game of any mode starts with all
        // three flags true.
        return MODE_FLAGS;
    }

    /**
     * Gets the flags for a stored game whose own flags cannot be read: those of its mode.
     */
    public static String getDefaultFlags(int mode) {
        return getModeFlags(mode);
    }

    /**
     * Gets the base score of a won level; it is also the number of seconds the time bonus lasts.
     */
    public static int getBaseScore(int mode, int level) {
        return BASE_SCORE[mode];
    }

    /**
     * Gets the points a mistake costs (a clean game earns three times as many).
     */
    public static int getMistakePoints(int mode, int level) {
        return MISTAKE_POINTS[mode];
    }

    /**
     * Gets the points that pay one coin.
     */
    public static int getScoreDivisor(int mode, int level) {
        // Always 100, whatever the mode and level.
        return SCORE_DIVISOR;
    }

    /**
     * Gets the coins a hint costs before the game's multiplier.
     */
    public static int getHintPrice(int mode, int level) {
        return HINT_PRICE[mode];
    }

    /**
     * Gets the divisor that turns a score into the coins it paid. The score divisor is the same
     * for every mode and level, and the coin rate leaves it unchanged, so this matches what
     * GameSession paid.
     */
    public static int getCoinDivisor(int coinRate, int level) {
        // coinRate and level do not enter the result; it is always SCORE_DIVISOR, so it agrees
        // with getScoreDivisor for any input.
        return SCORE_DIVISOR;
    }
}
