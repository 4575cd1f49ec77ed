package com.zaltadex.iwc.web.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WebTimeUtils {
	public static final long MILLIS_IN_SECOND = 1000;
	public static final long MILLIS_IN_MINUTE = MILLIS_IN_SECOND * 60;
	public static final long MILLIS_IN_HOUR   = MILLIS_IN_MINUTE * 60;
	public static final long MILLIS_IN_DAY    = MILLIS_IN_HOUR   * 24;
	private static final String WEB_SHORT_DATE_FORMAT_PATTERN = "MM/dd/yyyy";
	private static final String WEB_DATE_FORMAT_PATTERN = "MM/dd/yyyy HH:mm:ss";
	
	/**
	 * Tries to parse date with UI formatter or short date format with the given time zone
	 * @param date date in string format to be parsed
	 * @param zone time zone
	 * @return date in milliseconds, or -1 if it cannot be parsed
	 */
	public static final long parseDate(String date, TimeZone zone) {
		// Input shorter than 12 characters is read as a date only, e.g. "03/15/2024" at midnight
		// in the given zone; null falls through to the full pattern and gives -1.
		if (date != null && date.length() < 12) {
			return parseDate(date, getWebShortDateFormat(), zone);
		} else {
			return parseDate(date, getWebDateFormat(), zone);
		}
	}

	/**
	 * Tries to parse date with pattern MM/dd/yyyy HH:mm:ss (or MM/dd/yyyy for short input) with default time zone
	 * @param date date in string format to be parsed
	 * @return date in milliseconds, or -1 if it cannot be parsed
	 */
	public static final long parseDate(String date) {
		return parseDate(date, TimeZone.getDefault());
	}

	public static final long parseDate(String date, String pattern) {
		return parseDate(date, pattern, TimeZone.getDefault());
	}

	public static final long parseDate(String date, String pattern, TimeZone zone) {
		// A new SimpleDateFormat is built on every call because the class is not thread-safe.
		return parseDate(date, new SimpleDateFormat(pattern), zone);
	}

	public static final long parseDate(String date, DateFormat format) {
		return parseDate(date, format, TimeZone.getDefault());
	}

	/**
	 * Changes the zone of the supplied format as a side effect. Any failure, including null input
	 * or an unparseable value, is reported as -1.
	 */
	public static final long parseDate(String date, DateFormat format, TimeZone zone) {
		try {
			format.setTimeZone(zone);
			return format.parse(date).getTime();
		} catch (Exception e) {
			return -1;
		}
	}
	
	public static final String getCurrentDateInWebFormat() {
		// Uses the JVM default time zone.
		return getWebDateFormat().format(new Date());
	}

	private static final DateFormat getWebDateFormat() {
		return new SimpleDateFormat(WEB_DATE_FORMAT_PATTERN);
	}
	
	private static final DateFormat getWebShortDateFormat() {
		return new SimpleDateFormat(WEB_SHORT_DATE_FORMAT_PATTERN);
	}
	
}
