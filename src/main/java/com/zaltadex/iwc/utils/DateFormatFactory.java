/*
 * Holds named date and time pattern strings and turns them into formatters. Every getter and
 * format method ends in a new SimpleDateFormat built from a pattern, optionally with a locale or a
 * time zone, so each call gets its own instance and no formatter state is shared between callers
 * or threads. The format overloads chain downward: a millisecond value becomes a Date, then the
 * Date is formatted by the matching getFormat. Patterns given without an explicit locale or zone
 * follow the JVM defaults.
 */
package com.zaltadex.iwc.utils;

import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Factory for the date formats and patterns used by the application.
 * 
 */
public class DateFormatFactory {

  /**
   * Uses the 24-hour HH clock and zero-padded fields, so every value with a four-digit year has
   * the same width of 19 characters.
   */
  public static final String ORACLE_LONG_DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";

  public static final String LOG_DATE_PATTERN = "yyyy-MM-dd";

  /**
   * Single M and d print month and day without zero padding, so the output length varies from 8 to
   * 10 characters.
   */
  public static final String SHORT_DATE_PATTERN = "M/d/yyyy";

  public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

  public static final String MEDIUM_DAY_PATTERN = "MMMM d, yyyy";

  public static final String MEDIUM_DAY_MONTH_PATTERN = "E, d MMM";

  public static final String LONG_DAY_PATTERN = "EEEE - MMMM dd, yyyy";

  /**
   * Lowercase hh is the 1 to 12 clock hour, paired with the a marker for AM or PM; yy keeps only
   * the last two year digits when formatting.
   */
  public static final String SHORT_DAY_TIME_PATTERN = "MM/dd/yy hh:mm:ss a";

  public static final String SHORT_MEDIUM_DAY_TIME_PATTERN = "MMM d, yyyy h:mm a";

  public static final String MEDIUM_DAY_TIME_PATTERN = "MMMM d, yyyy h:mm a";

  /**
   * Unlike LONG_DAY_PATTERN, this adds the time on the 24-hour clock, so no AM or PM marker is
   * needed.
   */
  public static final String LONG_DAY_TIME_PATTERN = "EEEE - MMMM dd, yyyy HH:mm:ss";

  public static final String SHORT_DAY_PATTERN = "MMM d";

  public static final String SHORT_MONTH_DAY_PATTERN = "MMMM d";

  /**
   * The a marker follows the minutes with no space, giving for example 3:05PM in an English
   * locale.
   */
  public static final String SHORT_MONTH_DAY_TIMESLICE_HOUR_PATTERN = "MMMM d h:mma";

  public static final String LICENSE_KEY_PATTERN = "MMMM d, yyyy";

  public static final String ZALTADEX_LICENSE_KEY_PATTERN = "MM/dd/yyyy";

  public static final String LONG_TIME_PATTERN = "h:mm:ss a";

  /**
   * Same text as SHORT_TIMESLICE_MINUTES_PATTERN; both produce hour, minutes and the AM or PM
   * marker with no separating space.
   */
  public static final String LONG_TIMESLICE_PATTERN = "h:mma";

  public static final String HOUR_MINUTE_AMPM_PATTERN = "h:mm a";

  public static final String SHORT_TIMESLICE_HOUR_PATTERN = "ha";

  public static final String SHORT_TIMESLICE_MINUTES_PATTERN = "h:mma";

  public static final String SHORT_TIMESLICE_SECONDS_PATTERN = "h:mm:ssa";

  public static final String FULL_MONTH_YEAR_PATTERN = "MMMM yyyy";

  /**
   * This and the next constant are aliases, so changing MEDIUM_DAY_PATTERN or LONG_TIME_PATTERN
   * also changes the event annotation formats.
   */
  public static final String EVENT_ANNOTATION_DAY_PATTERN = MEDIUM_DAY_PATTERN;

  public static final String EVENT_ANNOTATION_TIME_PATTERN = LONG_TIME_PATTERN;

  public static final String INSTANCE_CHART_DATE_PATTERN = "M/d";

  /**
   * These and the two sortable patterns below are paired with Locale.US in their getters, so month
   * names and the AM or PM marker come out in English whatever the JVM default locale is.
   */
  public static final String JAVASCRIPT_MEDIUM_DATE_PATTERN = "MMMM dd, yyyy HH:mm";
  public static final String JAVASCRIPT_SHORT_DATE_PATTERN = "MMM dd, yyyy h:mma";

  /**
   * Puts the unpadded day before the abbreviated month name.
   */
  public static final String JAVASCRIPT_YAHOO_SORTABLE_SHORT_DATE_PATTERN = "d MMM yyyy";
  public static final String JAVASCRIPT_YAHOO_SORTABLE_LONG_DATE_PATTERN = "d MMM yyyy HH:mm";

  /**
   * Format the given timestamp using the given pattern.
   * 
   * @param pattern
   * @param time
   *          milliseconds since epoch
   * @return the formatted string
   */
  public static String format(final String pattern, final long time) {
    // The long is taken as milliseconds since the epoch; with no zone given, the instant is
    // rendered in the JVM default time zone.
    return DateFormatFactory.format(pattern, new Date(time));
  }

  /**
   * Format the given timestamp using the given pattern and TimeZone.
   * 
   * @param pattern
   * @param time
   *          milliseconds since epoch
   * @param timeZone
   *          the Timezone to use
   * @return the formatted string
   */
  public static String format(final String pattern, final long time, final TimeZone timeZone) {
    // Same conversion as the overload above, but the instant is rendered in the given zone instead
    // of the default.
    return DateFormatFactory.format(pattern, new Date(time), timeZone);
  }

  /**
   * Format the given Date using the given pattern.
   * 
   * @param pattern
   * @param date
   * @return the formatted string
   */
  public static String format(final String pattern, final Date date) {
    // Builds a fresh formatter on each call, so formatting many values in a loop creates one
    // formatter object per value.
    return DateFormatFactory.getFormat(pattern).format(date);
  }

  /**
   * Format the given Date using the given pattern and TimeZone.
   * 
   * @param pattern
   * @param date
   * @param timeZone
   *          the Timezone to use
   * @return the formatted string
   */
  public static String format(final String pattern, final Date date, final TimeZone timeZone) {
    // The zone is set on the new formatter before formatting, so the Date instant is shown as
    // local time in that zone.
    return DateFormatFactory.getFormat(pattern, timeZone).format(date);
  }

  /**
   * Get a SimpleDateFormat for the given pattern
   * 
   * @param pattern
   * @return the associated SimpleDateFormat
   */
  public static SimpleDateFormat getFormat(final String pattern) {
    // A pattern with an unknown letter makes the constructor throw IllegalArgumentException, and a
    // null pattern throws NullPointerException; month and day names follow the default locale.
    return new SimpleDateFormat(pattern);
  }

  /**
   * @param pattern
   * @param locale
   * @return
   */
  public static SimpleDateFormat getFormat(final String pattern, final Locale locale) {
    // The locale decides the language of month names, day names and the AM or PM marker.
    return new SimpleDateFormat(pattern, locale);
  }

  /**
   * Get a SimpleDateFormat for the given pattern and TimeZone.
   * 
   * @param pattern
   * @param timeZone
   * @return the associated SimpleDateFormat
   */
  public static SimpleDateFormat getFormat(final String pattern, final TimeZone timeZone) {
    SimpleDateFormat sdf = DateFormatFactory.getFormat(pattern);
    // setTimeZone changes only this new instance, so formatters returned by other calls keep the
    // default zone.
    sdf.setTimeZone(timeZone);
    return sdf;
  }

  /**
   * Returns a java.time formatter rather than a SimpleDateFormat; DateTimeFormatter is immutable,
   * can be shared between threads and formats java.time types, not Date.
   */
  public static DateTimeFormatter getFormatter(final String pattern, final Locale locale) {
    return DateTimeFormatter.ofPattern(pattern, locale);
  }

  public static SimpleDateFormat getFullMonthYearFormat() {
    return DateFormatFactory.getFormat(FULL_MONTH_YEAR_PATTERN);
  }

  /**
   * Uses the default locale, unlike the JavaScript getters further down, which fix Locale.US.
   */
  public static SimpleDateFormat getLongTimeSliceFormat() {
    return DateFormatFactory.getFormat(LONG_TIMESLICE_PATTERN);
  }

  public static SimpleDateFormat getHourMinuteAMPMFormat() {
    return DateFormatFactory.getFormat(HOUR_MINUTE_AMPM_PATTERN);
  }

  public static SimpleDateFormat getLongTimeFormat() {
    return DateFormatFactory.getFormat(LONG_TIME_PATTERN);
  }

  public static SimpleDateFormat getShortDateFormat() {
    return DateFormatFactory.getFormat(SHORT_DATE_PATTERN);
  }

  public static SimpleDateFormat getShortMonthDayTimeSliceHourFormat() {
    return DateFormatFactory.getFormat(SHORT_MONTH_DAY_TIMESLICE_HOUR_PATTERN);
  }

  public static SimpleDateFormat getShortTimeSliceHourFormat() {
    return DateFormatFactory.getFormat(SHORT_TIMESLICE_HOUR_PATTERN);
  }

  public static SimpleDateFormat getShortTimeSliceMinuteFormat() {
    return DateFormatFactory.getFormat(SHORT_TIMESLICE_MINUTES_PATTERN);
  }

  public static SimpleDateFormat getShortTimeSliceSecondFormat() {
    return DateFormatFactory.getFormat(SHORT_TIMESLICE_SECONDS_PATTERN);
  }

  public static SimpleDateFormat getDateTimeFormat() {
    return DateFormatFactory.getFormat(DATE_TIME_PATTERN);
  }

  public static SimpleDateFormat getOracleLongDateFormat() {
    return DateFormatFactory.getFormat(ORACLE_LONG_DATE_PATTERN);
  }

  public static SimpleDateFormat getLogDateFormat() {
    return DateFormatFactory.getFormat(LOG_DATE_PATTERN);
  }

  public static SimpleDateFormat getShortDayFormat() {
    return DateFormatFactory.getFormat(SHORT_DAY_PATTERN);
  }

  /**
   * Prints the full month name and the unpadded day, with no time part.
   */
  public static SimpleDateFormat getShortHourDayFormat() {
    return DateFormatFactory.getFormat(SHORT_MONTH_DAY_PATTERN);
  }

  public static SimpleDateFormat getMediumDayFormat() {
    return DateFormatFactory.getFormat(MEDIUM_DAY_PATTERN);
  }

  public static SimpleDateFormat getMediumDayMonthFormat() {
    return DateFormatFactory.getFormat(MEDIUM_DAY_MONTH_PATTERN);
  }

  public static SimpleDateFormat getLongDayFormat() {
    return DateFormatFactory.getFormat(LONG_DAY_PATTERN);
  }

  public static SimpleDateFormat getShortDayTimeFormat() {
    return DateFormatFactory.getFormat(SHORT_DAY_TIME_PATTERN);
  }

  public static SimpleDateFormat getShortMediumDayTimeFormat() {
    return DateFormatFactory.getFormat(SHORT_MEDIUM_DAY_TIME_PATTERN);
  }

  public static SimpleDateFormat getMediumDayTimeFormat() {
    return DateFormatFactory.getFormat(MEDIUM_DAY_TIME_PATTERN);
  }

  public static SimpleDateFormat getLongDayTimeFormat() {
    return DateFormatFactory.getFormat(LONG_DAY_TIME_PATTERN);
  }

  public static SimpleDateFormat getLicenseKeyFormat() {
    return DateFormatFactory.getFormat(LICENSE_KEY_PATTERN);
  }

  /**
   * Zero-padded month and day with a four-digit year, so the output is 10 characters for
   * four-digit years.
   */
  public static SimpleDateFormat getZaltadexLicenseKeyFormat() {
    return DateFormatFactory.getFormat(ZALTADEX_LICENSE_KEY_PATTERN);
  }

  public static SimpleDateFormat getEventAnnotationDayFormat() {
    return DateFormatFactory.getFormat(EVENT_ANNOTATION_DAY_PATTERN);
  }

  public static SimpleDateFormat getEventAnnotationTimeFormat() {
    return DateFormatFactory.getFormat(EVENT_ANNOTATION_TIME_PATTERN);
  }

  public static SimpleDateFormat getDashboardInstanceChartDateFormat() {
    return DateFormatFactory.getFormat(INSTANCE_CHART_DATE_PATTERN);
  }

  /**
   * Fixes Locale.US and the 24-hour clock, so the output has the full English month name and no AM
   * or PM marker.
   */
  public static SimpleDateFormat getJavascriptMediumDateFormat() {
    return DateFormatFactory.getFormat(JAVASCRIPT_MEDIUM_DATE_PATTERN, Locale.US);
  }

  public static SimpleDateFormat getJavascriptShortDateFormat() {
    return DateFormatFactory.getFormat(JAVASCRIPT_SHORT_DATE_PATTERN, Locale.US);
  }

  /**
   * Same pattern and locale as getJavascriptShortDateFormat, but as an immutable java.time
   * formatter for values such as LocalDateTime or ZonedDateTime.
   */
  public static DateTimeFormatter getJavascriptShortDateTimeFormat() {
    return DateFormatFactory.getFormatter(JAVASCRIPT_SHORT_DATE_PATTERN, Locale.US);
  }

  public static SimpleDateFormat getJavascriptYahooSortableLongDateFormat() {
    return DateFormatFactory.getFormat(JAVASCRIPT_YAHOO_SORTABLE_LONG_DATE_PATTERN, Locale.US);
  }

  /**
   * Day, abbreviated English month and year only; the long variant above adds hours and minutes on
   * the 24-hour clock.
   */
  public static SimpleDateFormat getJavascriptYahooSortableShortDateFormat() {
    return DateFormatFactory.getFormat(JAVASCRIPT_YAHOO_SORTABLE_SHORT_DATE_PATTERN, Locale.US);
  }

}
