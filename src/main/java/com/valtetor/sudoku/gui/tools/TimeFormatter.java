/*
 * Splits milliseconds into whole hours, minutes and seconds by integer division and prints them
 * with a fixed locale.
 */
package com.valtetor.sudoku.gui.tools;

import java.util.Locale;

/**
 * Formats an elapsed time for the game clock: "mm:ss" below one hour, "h:mm:ss" from one hour on.
 * For example, 75000 ms gives "01:15" and 3725000 ms gives "1:02:05".
 */
public class TimeFormatter {

    public String format(long elapsedMs) {
        // Integer division drops part seconds, so 1999 ms shows 00:01.
        long seconds = elapsedMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        // Locale.US keeps the digits Latin whatever the app's language.
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes % 60, seconds % 60);
        return String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
    }
}
