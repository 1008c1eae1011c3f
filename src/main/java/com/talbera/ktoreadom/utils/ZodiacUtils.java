/*
 * Maps a dotted day.month date string to the zodiac sign name held in string resources. It parses
 * the day and month, then compares the day against that month's cutoff. Days up to the cutoff
 * belong to the earlier sign and later days to the next sign.
 */
package com.talbera.ktoreadom.utils;

import android.content.Context;

import com.talbera.ktoreadom.R;

public class ZodiacUtils {

    /**
     * Months are numbered from 1, as in the date text, unlike the zero-based months of
     * java.util.Calendar.
     */
    public final static int January = 1;
    public final static int February = 2;
    public final static int March = 3;
    public final static int April = 4;
    public final static int May = 5;
    public final static int June = 6;
    public final static int July = 7;
    public final static int August = 8;
    public final static int September = 9;
    public final static int October = 10;
    public final static int November = 11;
    public final static int December = 12;

    public static String getZodiac(Context context, String s) {
        // The dot is escaped because split takes a regex. Any year after the second part is
        // ignored.
        String[] split = s.split("\\.");
        // Non-numeric parts throw NumberFormatException, and text with no dot throws
        // ArrayIndexOutOfBoundsException. The day is never range-checked, so "45.3" passes the
        // March cutoff and gives zodiac_utils_oven.
        int day = Integer.parseInt(split[0]);
        int month = Integer.parseInt(split[1]);

        switch (month) {
            case January:
                // Example "20.1.1990": day 20, month 1, and 20 > 19, so the result is
                // zodiac_utils_vodoley.
                if (day <= 19) {
                    return context.getString(R.string.zodiac_utils_kozerog);
                } else {
                    return context.getString(R.string.zodiac_utils_vodoley);
                }
            case February:
                if (day <= 18) {
                    return context.getString(R.string.zodiac_utils_vodoley);
                } else {
                    return context.getString(R.string.zodiac_utils_fish);
                }
            case March:
                if (day <= 20) {
                    return context.getString(R.string.zodiac_utils_fish);
                } else {
                    return context.getString(R.string.zodiac_utils_oven);
                }
            case April:
                if (day <= 19) {
                    return context.getString(R.string.zodiac_utils_oven);
                } else {
                    return context.getString(R.string.zodiac_utils_telec);
                }
            case May:
                if (day <= 20) {
                    return context.getString(R.string.zodiac_utils_telec);
                } else {
                    return context.getString(R.string.zodiac_utils_blizneci);
                }
            case June:
                if (day <= 20) {
                    return context.getString(R.string.zodiac_utils_blizneci);
                } else {
                    return context.getString(R.string.zodiac_utils_cancer);
                }
            case July:
                if (day <= 22) {
                    return context.getString(R.string.zodiac_utils_cancer);
                } else {
                    return context.getString(R.string.zodiac_utils_lion);
                }
            case August:
                if (day <= 22) {
                    return context.getString(R.string.zodiac_utils_lion);
                } else {
                    return context.getString(R.string.zodiac_utils_deva);
                }
            case September:
                if (day <= 22) {
                    return context.getString(R.string.zodiac_utils_deva);
                } else {
                    return context.getString(R.string.zodiac_utils_veci);
                }
            case October:
                if (day <= 22) {
                    return context.getString(R.string.zodiac_utils_veci);
                } else {
                    return context.getString(R.string.zodiac_utils_scorpion);
                }
            case November:
                if (day <= 21) {
                    return context.getString(R.string.zodiac_utils_scorpion);
                } else {
                    return context.getString(R.string.zodiac_utils_strelec);
                }
            case December:
                if (day <= 21) {
                    return context.getString(R.string.zodiac_utils_strelec);
                } else {
                    // Late December wraps back to the same sign as early January.
                    return context.getString(R.string.zodiac_utils_kozerog);
                }
            default:
                // Reached only for a month number outside 1–12, such as "5.13".
                return context.getString(R.string.zodiac_utils_undefined);
        }
    }
}
