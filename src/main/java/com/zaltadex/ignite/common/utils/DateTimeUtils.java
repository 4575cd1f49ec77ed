package com.zaltadex.ignite.common.utils;

import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date and time helpers. Everything that depends on a zone uses the server's default zone (the
 * DPA zone), the zone the repository timestamps are written in.
 */
public class DateTimeUtils {

    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    private static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    private static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;
    private static final long TEN_MINUTES_MILLIS = 10 * MILLIS_PER_MINUTE;

    /**
     * DateTimeFormatter is immutable, so one shared instance serves all threads. "z" prints the
     * short zone name.
     */
    private static final DateTimeFormatter DEFAULT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS z");

    /**
     * Unit of a duration handed to formatTime.
     */
    public enum Format {
        /**
         * Each constant holds the milliseconds in one unit; formatTime multiplies by it and then
         * divides by 1000.
         */
        MILLISECOND_FORMAT(1L),
        SECOND_FORMAT(MILLIS_PER_SECOND);

        private final long millis;

        Format(long millis) {
            this.millis = millis;
        }
    }

    private DateTimeUtils() {
    }

    private static ZoneId dpaZone() {
        // The default zone is read on every call, so changing it at runtime affects all later
        // calls.
        return ZoneId.systemDefault();
    }

    // ---------------------------------------------------------------- conversions

    public static ZonedDateTime zdtFromMillis(long millis) {
        return Instant.ofEpochMilli(millis).atZone(dpaZone());
    }

    public static ZonedDateTime zdtFromMillis(long millis, ZoneId zone) {
        return Instant.ofEpochMilli(millis).atZone(zone);
    }

    public static long zdtToMillis(ZonedDateTime zdt) {
        return zdt.toInstant().toEpochMilli();
    }

    /**
     * Null for null.
     */
    public static ZonedDateTime zdtFromTimestamp(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toInstant().atZone(dpaZone());
    }

    /**
     * Null for null.
     */
    public static Timestamp zdtToTimestamp(ZonedDateTime zdt) {
        return zdt == null ? null : Timestamp.from(zdt.toInstant());
    }

    /**
     * Null for null.
     */
    public static Timestamp toTimestamp(OffsetDateTime dateTime) {
        return dateTime == null ? null : Timestamp.from(dateTime.toInstant());
    }

    /**
     * Null for null.
     */
    public static ZonedDateTime zdtFromDate(Date date) {
        return date == null ? null : Instant.ofEpochMilli(date.getTime()).atZone(dpaZone());
    }

    /**
     * The same instant in the DPA zone; null for null.
     */
    public static ZonedDateTime offsetToDpaZone(OffsetDateTime dateTime) {
        return dateTime == null ? null : dateTime.atZoneSameInstant(dpaZone());
    }

    public static Calendar getCalendar(long millis) {
        // Uses the default zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Null for null.
     */
    public static Calendar getCalendar(Date date) {
        return date == null ? null : getCalendar(date.getTime());
    }

    // ---------------------------------------------------------------- formatting and parsing

    /**
     * For example "2024-03-05 14:07:00.000 CET".
     */
    public static String zdtToString(ZonedDateTime zdt) {
        return zdt == null ? null : DEFAULT_FORMATTER.format(zdt);
    }

    public static String zdtToString(ZonedDateTime zdt, String pattern) {
        return zdt == null ? null : DateTimeFormatter.ofPattern(pattern).format(zdt);
    }

    public static String zdtToString(long millis, String pattern) {
        return zdtToString(zdtFromMillis(millis), pattern);
    }

    /**
     * ISO-8601 with offset, for example "2018-11-20T09:42:00+02:00".
     */
    public static String zdtToIsoOffsetString(ZonedDateTime zdt) {
        return zdt == null ? null : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(zdt);
    }

    public static String millisToIsoOffsetString(long millis) {
        return zdtToIsoOffsetString(zdtFromMillis(millis));
    }

    public static String dateToIsoOffsetString(Date date, ZoneId zone) {
        return date == null ? null : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(date.getTime()).atZone(zone));
    }

    /**
     * Parses ISO-8601 text with an offset into the DPA zone; null for empty text.
     */
    public static ZonedDateTime zdtFromIsoOffsetString(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Text without an offset throws DateTimeParseException.
        return OffsetDateTime.parse(text.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).atZoneSameInstant(dpaZone());
    }

    /**
     * Parses text holding a UTC time without zone with the formatter.
     */
    public static ZonedDateTime zdtFromUtcString(String text, DateTimeFormatter formatter) {
        // The text must carry no zone, and null is not handled.
        return LocalDateTime.parse(text, formatter).atZone(ZoneOffset.UTC);
    }

    /**
     * The chart "custom time" text, for example "Mar 05, 2024 2:07PM".
     */
    public static String zdtToCustomTime(ZonedDateTime zdt) {
        return DateFormatFactory.getJavascriptShortDateTimeFormat().format(zdt);
    }

    /**
     * Milliseconds of a stored date: a number of milliseconds, an ISO date-time (with or without
     * offset), "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; local values are read in the DPA zone.
     *
     * @throws IllegalArgumentException when the text has none of these forms
     */
    public static long parseDate(String text) {
        // Null text throws NullPointerException.
        String value = text.trim();
        // Digits alone are taken as milliseconds, so "20240305" gives 20,240,305 ms and not a
        // date.
        if (value.matches("-?\\d+")) {
            return Long.parseLong(value);
        }
        try {
            // This is tried first, so an explicit offset wins over the DPA zone.
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // try the local forms below
        }
        try {
            // Replacing the space accepts "2024-03-05 14:07:00" as well as the ISO "T" form.
            return zdtToMillis(LocalDateTime.parse(value.replace(' ', 'T')).atZone(dpaZone()));
        } catch (DateTimeParseException e) {
            // try a plain date
        }
        try {
            // atStartOfDay gives the first valid time when midnight falls in a daylight saving
            // gap.
            return zdtToMillis(LocalDate.parse(value).atStartOfDay(dpaZone()));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Unparseable date [" + text + "]", e);
        }
    }

    /**
     * A duration in seconds as "hh:mm:ss"; fractions of a second are kept with two digits, for
     * example 3725 gives "01:02:05" and 0.5 gives "00:00:00.50".
     */
    public static String formatTime(float seconds) {
        return formatSeconds(seconds);
    }

    public static String formatTime(double seconds) {
        return formatSeconds(seconds);
    }

    /**
     * A duration in the given unit as "hh:mm:ss".
     */
    public static String formatTime(long time, Format format) {
        // For example, 1500 with MILLISECOND_FORMAT gives 1.5 seconds, shown as "00:00:01.50".
        return formatSeconds((double) (time * format.millis) / MILLIS_PER_SECOND);
    }

    private static String formatSeconds(double seconds) {
        long whole = (long) Math.floor(seconds);
        // Rounding can reach a full second: 59.996 gives 59 and 100 hundredths, which becomes 60
        // and 0, shown as "00:01:00".
        long hundredths = Math.round((seconds - whole) * 100);
        if (hundredths == 100) {
            whole++;
            hundredths = 0;
        }
        // Hours are not capped at 24 and widen past two digits: 360000 seconds give "100:00:00".
        String text = String.format("%02d:%02d:%02d", whole / 3600, (whole % 3600) / 60, whole % 60);
        return hundredths == 0 ? text : text + String.format(".%02d", hundredths);
    }

    public static String dateDifferenceInTime(long startMillis, long endMillis, boolean includeKey, boolean includeMillis) {
        return dateDifferenceInTime(startMillis, endMillis, includeKey, includeMillis, true, true, true, null);
    }

    /**
     * The time between two instants as colon separated fields, for example "01:02:03.004" with
     * every field. A field left out is carried into the next smaller one shown (75 minutes
     * without hours give "75:00"). With includeKey the key follows, the given one or one built
     * from the fields, such as "(HH:MI:SS.MS)".
     *
     * @throws IllegalArgumentException when the end is before the start
     */
    public static String dateDifferenceInTime(long startMillis, long endMillis, boolean includeKey, boolean includeMillis,
            boolean includeSeconds, boolean includeMinutes, boolean includeHours, String key) {
        // For example, a difference of 3,723,004 ms gives "01:02:03.004 (HH:MI:SS.MS)". Hours are
        // not capped at 24.
        long diff = endMillis - startMillis;
        if (diff < 0) {
            throw new IllegalArgumentException("End time [" + endMillis + "] is before start time [" + startMillis + "]");
        }
        StringBuilder text = new StringBuilder();
        StringBuilder builtKey = new StringBuilder();
        long remaining = diff;
        if (includeHours) {
            text.append(String.format("%02d", remaining / MILLIS_PER_HOUR));
            builtKey.append("HH");
            remaining %= MILLIS_PER_HOUR;
        }
        if (includeMinutes) {
            appendField(text, builtKey, remaining / MILLIS_PER_MINUTE, "MI");
            remaining %= MILLIS_PER_MINUTE;
        }
        if (includeSeconds) {
            appendField(text, builtKey, remaining / MILLIS_PER_SECOND, "SS");
            remaining %= MILLIS_PER_SECOND;
        }
        if (includeMillis) {
            // With millis as the only field there is no separator, and the value is padded to at
            // least three digits.
            if (text.length() > 0) {
                text.append('.');
                builtKey.append('.');
            }
            text.append(String.format("%03d", remaining));
            builtKey.append("MS");
        }
        if (includeKey) {
            text.append(' ').append(key != null ? key : "(" + builtKey + ")");
        }
        return text.toString();
    }

    private static void appendField(StringBuilder text, StringBuilder key, long value, String fieldKey) {
        if (text.length() > 0) {
            text.append(':');
            key.append(':');
        }
        text.append(String.format("%02d", value));
        key.append(fieldKey);
    }

    /**
     * The time between two calendars, "hh:mm:ss" with "N days " in front when a day or more.
     */
    public static String dateDifferenceInDayTime(Calendar start, Calendar end) {
        // The absolute value makes the order of the arguments irrelevant. Days are fixed 24-hour
        // spans, so 90,000,000 ms gives "1 day 01:00:00".
        long diff = Math.abs(end.getTimeInMillis() - start.getTimeInMillis());
        long days = diff / MILLIS_PER_DAY;
        String time = dateDifferenceInTime(0, diff % MILLIS_PER_DAY, false, false);
        if (days == 0) {
            return time;
        }
        return days + (days == 1 ? " day " : " days ") + time;
    }

    /**
     * An hour of the day (0 to 24) as a clock hour, for example 0 gives "12AM", 13 gives "1PM".
     */
    public static String formatHourNumber(int hour) {
        // The remainder makes 24 read as midnight, "12AM".
        int h = hour % 24;
        if (h == 0) {
            return "12AM";
        } else if (h < 12) {
            return h + "AM";
        } else if (h == 12) {
            return "12PM";
        }
        return (h - 12) + "PM";
    }

    /**
     * The name of a Calendar weekday (1 is Sunday).
     */
    public static String getWeekdayName(int weekday) {
        // The US locale keeps the names English whatever the default locale is. Only 1 to 7 are
        // valid; other values throw ArrayIndexOutOfBoundsException.
        return DateFormatSymbols.getInstance(Locale.US).getWeekdays()[weekday];
    }

    /**
     * The first day of the week as a Calendar weekday (1 is Sunday, 2 Monday).
     */
    public static int getFirstDayOfWeekNumber() {
        // This depends on the default locale: Sunday in the US, Monday in much of Europe.
        return Calendar.getInstance().getFirstDayOfWeek();
    }

    /**
     * A VB date (days since 30 December 1899, the fraction the time of day) as local
     * milliseconds.
     */
    public static long convertVBDateToJavaTime(double vbDate) {
        long days = (long) Math.floor(vbDate);
        // For example, 45356.5 gives 5 March 2024 at 12:00 in the DPA zone.
        long dayMillis = Math.round((vbDate - days) * MILLIS_PER_DAY);
        // The time of day is added as elapsed milliseconds from local midnight.
        return zdtToMillis(LocalDate.of(1899, 12, 30).plusDays(days).atStartOfDay(dpaZone()).plus(dayMillis, ChronoUnit.MILLIS));
    }

    // ---------------------------------------------------------------- comparisons

    public static boolean isAfterOrEqual(ZonedDateTime first, ZonedDateTime second) {
        // This compares instants, so equal instants in different zones count as equal.
        return !first.isBefore(second);
    }

    public static boolean isBeforeOrEqual(ZonedDateTime first, ZonedDateTime second) {
        return !first.isAfter(second);
    }

    public static boolean inSameDay(long first, long second) {
        // Both days are taken in the DPA zone.
        return getTimeAtMidnight(first) == getTimeAtMidnight(second);
    }

    public static boolean isInSameTimeSlice(ZonedDateTime start, ZonedDateTime end, TimeSliceInterval interval) {
        return isInSameTimeSlice(start, end, interval, false);
    }

    /**
     * True when both times round down to the same slice start. With endExclusive the end is
     * taken as the first instant after the range, so a range ending exactly on the next slice
     * boundary is still one slice.
     */
    public static boolean isInSameTimeSlice(ZonedDateTime start, ZonedDateTime end, TimeSliceInterval interval, boolean endExclusive) {
        // The isAfter guard keeps an empty range from moving before its start. For example, with
        // ten-minute slices, 10:00 to 10:10 exclusive ends at 10:09:59.999, which is one slice.
        ZonedDateTime effectiveEnd = endExclusive && end.isAfter(start) ? end.minus(1, ChronoUnit.MILLIS) : end;
        long intervalMillis = interval.getIntervalInMillis();
        return roundTime(start, intervalMillis, false).isEqual(roundTime(effectiveEnd, intervalMillis, false));
    }

    // ---------------------------------------------------------------- rounding of ZonedDateTime

    /**
     * Rounds down (or up) to a multiple of the interval counted from local midnight, so hour and
     * day intervals follow the wall clock of the time's zone. A time already on a boundary is
     * returned as it is.
     */
    public static ZonedDateTime roundTime(ZonedDateTime time, long intervalMillis, boolean roundUp) {
        LocalDateTime local = time.toLocalDateTime();
        // The wall-clock time is read as if it were UTC, so slices are counted from local
        // midnight. For example, 14:07+01:00 rounded down to the hour gives 14:00 local, not a UTC
        // hour. Intervals that do not divide a day align to local midnight of 1 January 1970.
        long localMillis = local.toInstant(ZoneOffset.UTC).toEpochMilli();
        // floorDiv keeps times before 1970 rounding down. An interval of 0 throws
        // ArithmeticException.
        long rounded = Math.floorDiv(localMillis, intervalMillis) * intervalMillis;
        if (roundUp && rounded != localMillis) {
            rounded += intervalMillis;
        }
        LocalDateTime roundedLocal = LocalDateTime.ofInstant(Instant.ofEpochMilli(rounded), ZoneOffset.UTC);
        // Passing the old offset as preferred keeps it in a daylight saving overlap. A time in a
        // gap is moved forward.
        return ZonedDateTime.ofLocal(roundedLocal, time.getZone(), time.getOffset());
    }

    public static long roundTime(long millis, long intervalMillis, boolean roundUp) {
        return zdtToMillis(roundTime(zdtFromMillis(millis), intervalMillis, roundUp));
    }

    /**
     * Rounds to the nearest multiple of the given minutes, half up; seconds are dropped.
     */
    public static ZonedDateTime roundToMinute(ZonedDateTime time, int minutes) {
        long intervalMillis = minutes * MILLIS_PER_MINUTE;
        ZonedDateTime down = roundTime(time, intervalMillis, false);
        long sinceDown = zdtToMillis(time) - zdtToMillis(down);
        // Half up: with 5 minutes, 14:07:40 is 160 s past 14:05, and 320 s is at least 300 s, so
        // it gives 14:10. Exactly 14:07:30 also rounds up.
        return sinceDown * 2 >= intervalMillis ? roundTime(time, intervalMillis, true) : down;
    }

    /**
     * The start of the hour of the time (rounded down).
     */
    public static ZonedDateTime roundToHour(ZonedDateTime time) {
        return time.truncatedTo(ChronoUnit.HOURS);
    }

    public static ZonedDateTime roundToHour(long millis) {
        return roundToHour(zdtFromMillis(millis));
    }

    public static ZonedDateTime roundDownTenMinuteStart(ZonedDateTime time) {
        return roundTime(time, TEN_MINUTES_MILLIS, false);
    }

    public static ZonedDateTime roundToBeginningOfDay(ZonedDateTime time) {
        // atStartOfDay handles zones where midnight does not exist by taking the first valid time.
        return time.toLocalDate().atStartOfDay(time.getZone());
    }

    public static ZonedDateTime roundToBeginningOfDay(long millis) {
        return roundToBeginningOfDay(zdtFromMillis(millis));
    }

    /**
     * Midnight at the start of the day after the time's day.
     */
    public static ZonedDateTime roundToBeginningOfNextDay(ZonedDateTime time) {
        return time.toLocalDate().plusDays(1).atStartOfDay(time.getZone());
    }

    public static ZonedDateTime roundToBeginningOfNextDay(long millis) {
        return roundToBeginningOfNextDay(zdtFromMillis(millis));
    }

    public static ZonedDateTime getBeginningOfDay() {
        return LocalDate.now(dpaZone()).atStartOfDay(dpaZone());
    }

    public static ZonedDateTime getCurrentHour() {
        return ZonedDateTime.now(dpaZone()).truncatedTo(ChronoUnit.HOURS);
    }

    /**
     * Goes back the given number of weekdays (Monday to Friday) from the time.
     */
    public static ZonedDateTime weekdaysBefore(ZonedDateTime time, int weekdays) {
        ZonedDateTime result = time;
        int counted = 0;
        while (counted < weekdays) {
            // The starting day is never counted, so one weekday before a Monday gives the previous
            // Friday. Zero or a negative count returns the time unchanged.
            result = result.minusDays(1);
            DayOfWeek day = result.getDayOfWeek();
            if (day != DayOfWeek.SATURDAY && day != DayOfWeek.SUNDAY) {
                counted++;
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- rounding of milliseconds

    public static long getTimeAtMidnight(long millis) {
        return zdtToMillis(roundToBeginningOfDay(millis));
    }

    /**
     * Midnight of a day of the year (1 is 1 January).
     */
    public static long getTimeAtMidnight(int dayOfYear, int year) {
        // A day beyond the year's length, such as 366 in a common year, throws DateTimeException.
        return zdtToMillis(LocalDate.ofYearDay(year, dayOfYear).atStartOfDay(dpaZone()));
    }

    /**
     * The same time of day the given number of days later (earlier when negative).
     */
    public static long addDays(long millis, int days) {
        // plusDays keeps the local time, so across a daylight saving change the result is 23 or 25
        // hours away.
        return zdtToMillis(zdtFromMillis(millis).plusDays(days));
    }

    public static long addDays(ZonedDateTime time, int days) {
        return zdtToMillis(time.plusDays(days));
    }

    public static Date addDays(Date date, int days) {
        return new Date(addDays(date.getTime(), days));
    }

    public static long truncateSeconds(long millis) {
        return zdtToMillis(zdtFromMillis(millis).truncatedTo(ChronoUnit.MINUTES));
    }

    public static long truncateToTopOfHour(long millis) {
        return zdtToMillis(zdtFromMillis(millis).truncatedTo(ChronoUnit.HOURS));
    }

    public static long truncateToTenMinuteBoundary(long millis) {
        return zdtToMillis(roundDownTenMinuteStart(zdtFromMillis(millis)));
    }

    /**
     * The hour of the day (0 to 23).
     */
    public static int getHourNumber(long millis) {
        return zdtFromMillis(millis).getHour();
    }

    public static int getHourNumber(ZonedDateTime time) {
        return time.getHour();
    }

    /**
     * {day of year (1 based), month (0 based, as Calendar), quarter (0 based), year}.
     */
    public static int[] getDateValues(long millis) {
        ZonedDateTime time = zdtFromMillis(millis);
        int month = time.getMonthValue() - 1;
        // The quarter runs 0 to 3.
        return new int[] { time.getDayOfYear(), month, month / 3, time.getYear() };
    }

    /**
     * Midnight of the first day of the week holding the time (the locale's first weekday).
     */
    public static long getFirstDayOfWeek(long millis) {
        LocalDate date = zdtFromMillis(millis).toLocalDate();
        // DayOfWeek numbers Monday as 1 and Sunday as 7; "% 7 + 1" turns that into Calendar
        // numbering, with Sunday as 1 and Monday as 2. For example, on a Wednesday (4) with Monday
        // (2) first, the shift is 2 days.
        int shift = (date.getDayOfWeek().getValue() % 7 + 1 - getFirstDayOfWeekNumber() + 7) % 7;
        return zdtToMillis(date.minusDays(shift).atStartOfDay(dpaZone()));
    }

    /**
     * Midnight of the last day of the week holding the time.
     */
    public static long getLastDayOfWeek(long millis) {
        // This adds calendar days, so the result is still midnight across a daylight saving
        // change.
        return addDays(getFirstDayOfWeek(millis), 6);
    }

    /**
     * {midnight of the first day, midnight of the last day} of the week holding the time.
     */
    public static long[] getFirstAndLastDayOfWeek(long millis) {
        return new long[] { getFirstDayOfWeek(millis), getLastDayOfWeek(millis) };
    }

    public static long getFirstDayOfMonth(long millis) {
        return zdtToMillis(zdtFromMillis(millis).toLocalDate().withDayOfMonth(1).atStartOfDay(dpaZone()));
    }

    public static long getLastDayOfMonth(long millis) {
        LocalDate date = zdtFromMillis(millis).toLocalDate();
        return zdtToMillis(date.withDayOfMonth(date.lengthOfMonth()).atStartOfDay(dpaZone()));
    }

    public static long[] getFirstAndLastDayOfMonth(long millis) {
        return new long[] { getFirstDayOfMonth(millis), getLastDayOfMonth(millis) };
    }

    /**
     * The month is 0 based, as Calendar.MONTH.
     */
    public static long[] getFirstAndLastDayOfMonth(int month, int year) {
        // A month of 12 or more throws DateTimeException.
        return getFirstAndLastDayOfMonth(zdtToMillis(LocalDate.of(year, month + 1, 1).atStartOfDay(dpaZone())));
    }

    public static long getFirstDayOfQuarter(long millis) {
        LocalDate date = zdtFromMillis(millis).toLocalDate();
        // For example, August (8) gives (7 / 3) * 3 + 1 = 7, which is July.
        int firstMonth = ((date.getMonthValue() - 1) / 3) * 3 + 1;
        return zdtToMillis(LocalDate.of(date.getYear(), firstMonth, 1).atStartOfDay(dpaZone()));
    }

    public static long[] getFirstAndLastDayOfQuarter(long millis) {
        LocalDate first = zdtFromMillis(getFirstDayOfQuarter(millis)).toLocalDate();
        // For example, 1 July gives 30 September.
        LocalDate last = first.plusMonths(3).minusDays(1);
        return new long[] { zdtToMillis(first.atStartOfDay(dpaZone())), zdtToMillis(last.atStartOfDay(dpaZone())) };
    }

    /**
     * The quarter is 0 based.
     */
    public static long[] getFirstAndLastDayOfQuarter(int quarter, int year) {
        return getFirstAndLastDayOfQuarter(zdtToMillis(LocalDate.of(year, quarter * 3 + 1, 1).atStartOfDay(dpaZone())));
    }

    public static long[] getFirstAndLastDayOfYear(int year) {
        return new long[] { zdtToMillis(LocalDate.of(year, 1, 1).atStartOfDay(dpaZone())),
                zdtToMillis(LocalDate.of(year, 12, 31).atStartOfDay(dpaZone())) };
    }

    /**
     * The start of every hour of the day holding the date (23 or 25 on a daylight saving change).
     */
    public static List<Timestamp> getHoursInDay(Date date) {
        ZonedDateTime hour = roundToBeginningOfDay(date.getTime());
        ZonedDateTime end = roundToBeginningOfNextDay(hour);
        List<Timestamp> hours = new ArrayList<>();
        while (hour.isBefore(end)) {
            hours.add(zdtToTimestamp(hour));
            hour = hour.plusHours(1);
        }
        return hours;
    }

    // ---------------------------------------------------------------- Calendar helpers

    /**
     * Sets the calendar to midnight of its day.
     */
    public static void truncateTime(Calendar calendar) {
        // The calendar's own zone applies, which is not necessarily the DPA zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static void roundToMidnight(Calendar calendar) {
        truncateTime(calendar);
    }

    /**
     * Sets the calendar to the start of its hour.
     */
    public static void roundDownHour(Calendar calendar) {
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Sets the calendar to the start of its ten-minute slice.
     */
    public static void roundDownTenMinuteStart(Calendar calendar) {
        // For example, minute 37 becomes 30.
        calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) / 10) * 10);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Sets the calendar to the start of its summary period: 'T' ten minutes, 'H' hour, 'D' day.
     */
    public static void roundDownByPeriod(Calendar calendar, char period) {
        switch (period) {
            case 'T':
                roundDownTenMinuteStart(calendar);
                break;
            case 'H':
                roundDownHour(calendar);
                break;
            case 'D':
                truncateTime(calendar);
                break;
            default:
                // An unknown period throws before the calendar is changed.
                throw new IllegalArgumentException("Unknown summary period [" + period + "]");
        }
    }

    /**
     * A calendar at the last millisecond of the day holding the time.
     */
    public static Calendar rollDateToEndOfDay(long millis) {
        Calendar calendar = getCalendar(millis);
        truncateTime(calendar);
        // Adding a calendar day and going back one millisecond lands on the last instant before
        // the next midnight even on a 23- or 25-hour day, for example 23:59:59.999.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar;
    }

    public static Calendar getTodayStart() {
        Calendar calendar = Calendar.getInstance();
        truncateTime(calendar);
        return calendar;
    }

    public static Calendar getTodayEnd() {
        return rollDateToEndOfDay(System.currentTimeMillis());
    }

    public static Calendar getYesterdayStart() {
        Calendar calendar = getTodayStart();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar;
    }

    public static Calendar getYesterdayEnd() {
        Calendar calendar = getTodayStart();
        // One millisecond before today's midnight.
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar;
    }

    /**
     * The start of the last complete hour.
     */
    public static Calendar getLastHourStart() {
        Calendar calendar = Calendar.getInstance();
        roundDownHour(calendar);
        // At 14:07 this gives 13:00, and getLastHourEnd gives 13:59:59.999.
        calendar.add(Calendar.HOUR_OF_DAY, -1);
        return calendar;
    }

    /**
     * The last millisecond of the last complete hour.
     */
    public static Calendar getLastHourEnd() {
        Calendar calendar = Calendar.getInstance();
        roundDownHour(calendar);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar;
    }

    /**
     * The start of the last complete ten-minute slice.
     */
    public static Calendar getLastTenMinuteStart() {
        Calendar calendar = Calendar.getInstance();
        roundDownTenMinuteStart(calendar);
        // At 14:07 this gives 13:50, the start of the slice that ended at 14:00.
        calendar.add(Calendar.MINUTE, -10);
        return calendar;
    }

    /**
     * The last millisecond of the last complete ten-minute slice.
     */
    public static Calendar getLastTenMinuteEnd() {
        Calendar calendar = Calendar.getInstance();
        roundDownTenMinuteStart(calendar);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar;
    }
}
