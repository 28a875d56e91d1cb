/*
 * Builds dates from day, month and year, gives today's date minus 18 years, and compares Calendar
 * values by era, year, day of year, week, hour and minute. Most relative checks compare against a
 * fresh Calendar.getInstance() in the default time zone, so their result depends on the moment of
 * the call.
 */
package com.m123.chat.android.library.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * Month is 1-based; month and day are zero-padded to two digits and read as yyyyMMdd, so (5,
     * 3, 2001) becomes "20010305". A date that does not exist returns null after the stack trace
     * is printed.
     */
    public static Date convertDate(int day, int month, int year) {
        final String dateWithoutSeparator = Integer.toString(year)
                + ((month < 10) ? "0" + month : month)
                + ((day < 10) ? "0" + day : day);
        try {
            final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            // Strict parsing rejects "20200231" rather than rolling it over into March.
            dateFormat.setLenient(false);
            return dateFormat.parse(dateWithoutSeparator);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns [day, month 1-12, year] for the current date 18 years back; Calendar.add turns Feb
     * 29 into Feb 28 when the target year is not a leap year.
     */
    public static ArrayList<Integer> getTodayMinusEighteeYears() {
        final ArrayList<Integer> dateMinus18Years = new ArrayList<>();

        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -18);

        dateMinus18Years.add(calendar.get(Calendar.DAY_OF_MONTH));
        // Calendar months start at 0, so 1 is added.
        dateMinus18Years.add(calendar.get(Calendar.MONTH) + 1);
        dateMinus18Years.add(calendar.get(Calendar.YEAR));

        return dateMinus18Years;
    }

    /**
     * True only for the calendar day exactly two days before today; three or more days back
     * returns false.
     */
    public static boolean isBeforeYesterday(Calendar calendarToBeTested) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -2);
        return isSameDay(yesterday, calendarToBeTested);
    }

    /**
     * Same day and hour as now, and minute of the hour at most 5 below now: at 14:07, 14:02
     * passes, 14:01 fails, and 13:58 fails on the hour. A later minute in the same hour also
     * passes, since the difference is negative.
     */
    public static boolean isLessThanFiveMinutesAgo(Calendar calendarToBeTested) {
        Calendar now = Calendar.getInstance();
        return isSameDay(now, calendarToBeTested)
                && isSameHour(now, calendarToBeTested)
                && (now.get(Calendar.MINUTE) - calendarToBeTested.get(Calendar.MINUTE) <= 5);
    }

    /**
     * True when the calendar falls in the clock hour one hour before now, on the same day: at
     * 10:20, any time from 9:00 to 9:59 today matches.
     */
    public static boolean isOneHourAgo(Calendar calendarToBeTested) {
        final Calendar oneHourAgo = Calendar.getInstance();
        oneHourAgo.add(Calendar.HOUR_OF_DAY, -1);
        return isSameHour(oneHourAgo, calendarToBeTested);
    }

    /**
     * Null arguments raise IllegalArgumentException, as in the other two-argument comparisons.
     */
    private static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    public static boolean isSameHour(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        return isSameDay(cal1, cal2)
                && cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY);
    }

    public static boolean isSameHour(Calendar calendarToBeTested) {
        return isSameHour(calendarToBeTested, Calendar.getInstance());
    }

    public static boolean isSameMinute(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        return isSameDay(cal1, cal2)
                && isSameHour(cal1, cal2)
                && cal1.get(Calendar.MINUTE) == cal2.get(Calendar.MINUTE);
    }

    public static boolean isSameMonth(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    /**
     * Compares only the year and the locale-dependent WEEK_OF_YEAR, without the era.
     */
    public static boolean isSameWeek(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Today, in the current hour, and more than five minutes back by minute of the hour: at 14:20,
     * 14:10 qualifies but 14:16 does not.
     */
    public static boolean isSeveralMinutesAgo(Calendar calendarToBeTested) {
        return isToday(calendarToBeTested) &&
                isSameHour(calendarToBeTested) &&
                !isLessThanFiveMinutesAgo(calendarToBeTested);
    }

    public static boolean isToday(Calendar calendarToBeTested) {
        return isSameDay(calendarToBeTested, Calendar.getInstance());
    }

    /**
     * Any time on the calendar day before today.
     */
    public static boolean isYesterday(Calendar calendarToBeTested) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(yesterday, calendarToBeTested);
    }
}
