/*
 * Gson-mapped shapes of a server reply, keyed by the short JSON names. PuzzleResponse carries an
 * error code and a PuzzleInfo, and PuzzleInfo turns its start date and start time digit strings
 * into a Calendar in the device's default time zone.
 */
package com.valtetor.sudoku.data;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class ServerResponse {

    public static class PuzzleResponse
    {
        @SerializedName("ec")
        public int errorCode;
        @SerializedName("H")
        public PuzzleInfo info;

        /**
         * Throws NullPointerException when the reply had no "H" object.
         */
        public Calendar getCalendar() {
            return info.toCalendar();
        }
    }

    public static class PuzzleInfo{
        @SerializedName("sd")
        public String startDate;
        @SerializedName("st")
        public String startTime;
        @SerializedName("vc")
        public int versionCode;
        @SerializedName("npn")
        public String name;

        /**
         * startDate must hold at least 8 digits (year, month, day) and startTime at least 6 (hour,
         * minute, second); shorter strings throw StringIndexOutOfBoundsException and non-digits
         * throw NumberFormatException.
         */
        public Calendar toCalendar() {
            // The instance starts at the current moment, and set() leaves the millisecond field
            // untouched, so the result keeps the current milliseconds.
            Calendar calendar = Calendar.getInstance();
            // The month has 1 subtracted because Calendar months are zero-based, so "03" becomes
            // 2.
            calendar.set(
                    Integer.valueOf(startDate.substring(0,4)),
                    Integer.valueOf(startDate.substring(4,6)) - 1,
                    Integer.valueOf(startDate.substring(6,8)),
                    Integer.valueOf(startTime.substring(0,2)),
                    Integer.valueOf(startTime.substring(2,4)),
                    Integer.valueOf(startTime.substring(4,6)));
            return calendar;
        }
    }
}
