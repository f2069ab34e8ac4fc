/*
 * Turns Calendar field values into localized names read from string-array resources, and compares
 * two Calendars by calendar day.
 */
package pt.beware.buscore.utils;

import android.content.Context;

import java.util.Calendar;

import pt.beware.buscore.R;

public class CalendarUtils {

    /** dayOfWeek as Calendar.DAY_OF_WEEK (Calendar.SUNDAY = 1). */
    public static String getCompleteWeekday(Context context, int dayOfWeek) {
        // Subtracting Calendar.SUNDAY turns the 1-based field into a 0-based index, so SUNDAY (1)
        // reads element 0 and SATURDAY (7) element 6; the resource array must therefore start with
        // Sunday.
        return context.getResources().getStringArray(R.array.calendar_weekdays)[dayOfWeek - Calendar.SUNDAY];
    }

    /** month as Calendar.MONTH (Calendar.JANUARY = 0). */
    public static String getCompleteMonth(Context context, int month) {
        return context.getResources().getStringArray(R.array.calendar_months)[month - Calendar.JANUARY];
    }

    public static boolean isDifferentDay(Calendar first, Calendar second) {
        // A day matches only if both the year and the day of year match; DAY_OF_YEAR alone would
        // treat 1 March of two different years as the same day.
        return first.get(Calendar.YEAR) != second.get(Calendar.YEAR)
                || first.get(Calendar.DAY_OF_YEAR) != second.get(Calendar.DAY_OF_YEAR);
    }
}
