package com.zaltadex.ignite.common.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

/**
 * java.util.Date arithmetic in the server's default zone.
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * Commons Lang returns a new Date and throws IllegalArgumentException for a null date; the
     * Date passed in is not changed.
     */
    public static Date addDays(Date date, int days) {
        return DateUtils.addDays(date, days);
    }

    public static Date addMinutes(Date date, int minutes) {
        return DateUtils.addMinutes(date, minutes);
    }

    public static Date addMilliseconds(Date date, int milliseconds) {
        return DateUtils.addMilliseconds(date, milliseconds);
    }

    /**
     * Midnight at the start of the date's day.
     */
    public static Date setToBeginOfDay(Date date) {
        return DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
    }

    /**
     * The hours of the day (0 to 23) that the range from start to end (both inclusive) touches,
     * in ascending order; every hour when the range spans a day or more.
     */
    public static List<Integer> getHoursOfDayInDateRange(long startMillis, long endMillis) {
        boolean[] touched = new boolean[24];
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startMillis);
        DateTimeUtils.roundDownHour(calendar);
        int count = 0;
        // Stops once all 24 hours are marked, so a range of months still takes only about a day of
        // one-hour steps.
        while (calendar.getTimeInMillis() <= endMillis && count < 24) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (!touched[hour]) {
                touched[hour] = true;
                count++;
            }
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
        // Collecting from 0 to 23 sorts the result, so a range over midnight lists the small hours
        // before the evening ones.
        List<Integer> hours = new ArrayList<>();
        for (int hour = 0; hour < 24; hour++) {
            if (touched[hour]) {
                hours.add(hour);
            }
        }
        return hours;
    }
}
