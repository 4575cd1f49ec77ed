/*
 * Enumerates time granularities, each carrying a numeric code, an optional TimeSliceInterval and a
 * length in milliseconds. fromValue finds a constant by its code with a linear scan of values(),
 * and the conversion methods map a constant to trend granularity and to metric resolution. Codes
 * are grouped: 0-7 for base units, 10-14 for second multiples, 20-24 for minutes, 30-35 for hours,
 * 40-41 for days, and 61 for six months.
 */
package com.telletix.dpa.swis.dataprovider.utils;

import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.metrics.domain.MetricResolution;

import org.apache.commons.lang3.StringUtils;

/**
 * Enumeration organized so that if values were used to multiple or divide, the
 * resulting value should have the reasonable unit of time/measure. </br>
 * 
 *
 */
public enum TimeUnit {

  /**
   * Both the code and the duration are -1, so a duration used in arithmetic gives a negative
   * result.
   */
  AS_COLLECTED(-1, null, -1L),

  MILLI(0, null, 1L), // Millisecond

  SECOND(1, TimeSliceInterval.ONE_SECOND, 1000L), // Second

  MINUTE(2, TimeSliceInterval.ONE_MINUTE, 60000L), // Minute

  HOUR(3, TimeSliceInterval.ONE_HOUR, 3600000L), // Hour

  DAY(4, TimeSliceInterval.ONE_DAY, 86400000L), // Day

  /**
   * WEEK, MONTH, YEAR, SIX_MONTHS, MILLI and AS_COLLECTED have no TimeSliceInterval, so
   * getTimesliceInterval returns null for them.
   */
  WEEK(5, null, 604800000L), // Week

  /**
   * Fixed lengths: 30 × 86400000 = 2592000000, 365 days = 31536000000, and SIX_MONTHS is 183 days
   * = 15811200000.
   */
  MONTH(6, null, 2592000000L), // 30 days

  YEAR(7, null, 31536000000L), // 365 days

  FIVE_SECONDS(10, TimeSliceInterval.FIVE_SECONDS, 5000L),

  TEN_SECONDS(11, TimeSliceInterval.TEN_SECONDS, 10000L),

  FIFTEEN_SECONDS(12, TimeSliceInterval.FIFTEEN_SECONDS, 15000L),

  TWENTY_SECONDS(13, TimeSliceInterval.TWENTY_SECONDS, 20000L),

  THIRTY_SECONDS(14, TimeSliceInterval.THIRTY_SECONDS, 30000L),

  TWO_MINUTES(20, TimeSliceInterval.TWO_MINUTES, 120000L),

  FIVE_MINUTES(21, TimeSliceInterval.FIVE_MINUTES, 300000L),

  TEN_MINUTES(22, TimeSliceInterval.TEN_MINUTES, 600000L),

  TWENTY_MINUTES(23, TimeSliceInterval.TWENTY_MINUTES, 1200000L),

  THIRTY_MINUTES(24, TimeSliceInterval.THIRTY_MINUTES, 1800000L),

  TWO_HOURS(30, TimeSliceInterval.TWO_HOURS, 7200000L),

  THREE_HOURS(31, TimeSliceInterval.THREE_HOURS, 10800000L),

  FOUR_HOURS(32, TimeSliceInterval.FOUR_HOURS, 14400000L),

  SIX_HOURS(33, TimeSliceInterval.SIX_HOURS, 21600000L),

  EIGHT_HOURS(34, TimeSliceInterval.EIGHT_HOURS, 28800000L),

  TWELVE_HOURS(35, TimeSliceInterval.TWELVE_HOURS, 43200000L),

  TWO_DAYS(40, TimeSliceInterval.TWO_DAYS, 172800000L),

  THREE_DAYS(41, TimeSliceInterval.THREE_DAYS, 259200000L),

  SIX_MONTHS(61, null, 15811200000L);

  private final int value;
  private final TimeSliceInterval timesliceInterval;
  private final long duration; // millis

  private TimeUnit(int value, TimeSliceInterval timesliceInterval, long duration) {
    this.value = value;
    this.timesliceInterval = timesliceInterval;
    this.duration = duration;
  }

  public int getValue() {
    return value;
  }

  public TimeSliceInterval getTimesliceInterval() {
    return timesliceInterval;
  }

  public long getDuration() {
    return duration;
  }

  /**
   * A blank string throws IllegalArgumentException, while non-numeric text throws
   * NumberFormatException from Integer.valueOf; "21" resolves to FIVE_MINUTES.
   */
  public static final TimeUnit fromValue(final String value) {
    if (StringUtils.isBlank(value)) {
      throw new IllegalArgumentException("Value is null, empty or blank: " + value);
    }
    final int intVal = Integer.valueOf(value);
    return fromValue(intVal);
  }

  /**
   * A code with no constant, such as 8 or 25, throws.
   */
  public static final TimeUnit fromValue(final int intValue) {
    for (TimeUnit e : TimeUnit.values()) {
      if (e.value == intValue) {
        return e;
      }
    }
    throw new IllegalArgumentException("Unknown TimeUnit value: " + intValue);
  }

  /**
   * MILLI, SECOND and MINUTE all collapse to MINUTE. YEAR, AS_COLLECTED and every multiple such as
   * FIVE_MINUTES fall through to AUTO.
   */
  public TrendDataGranularity toTrendDataGranularity() {

    switch (this) {
      case MILLI:
      case SECOND:
      case MINUTE:
        return TrendDataGranularity.MINUTE;
      case HOUR:
        return TrendDataGranularity.HOUR;
      case DAY:
        return TrendDataGranularity.DAY;
      case WEEK:
        return TrendDataGranularity.WEEK;
      case MONTH:
        return TrendDataGranularity.MONTH;
      default:
        return TrendDataGranularity.AUTO;
    }

  }

  /**
   * Only four constants have a defined resolution, so TEN_MINUTES maps to TEN_MINUTE while
   * FIVE_MINUTES and every other listed constant give UNKNOWN.
   */
  public MetricResolution toMetricResolution() {

    switch (this) {
      case HOUR:
        return MetricResolution.HOURLY;
      case DAY:
        return MetricResolution.DAILY;
      case AS_COLLECTED:
        return MetricResolution.DETAIL;
      case TEN_MINUTES:
        return MetricResolution.TEN_MINUTE;

      case MILLI:
      case SECOND:
      case MINUTE:
      case WEEK:
      case MONTH:
      case YEAR:

      case FIVE_SECONDS:
      case TEN_SECONDS:
      case FIFTEEN_SECONDS:
      case TWENTY_SECONDS:
      case THIRTY_SECONDS:

      case TWO_MINUTES:
      case FIVE_MINUTES:
      case TWENTY_MINUTES:
      case THIRTY_MINUTES:

      case TWO_HOURS:
      case THREE_HOURS:
      case FOUR_HOURS:
      case SIX_HOURS:
      case EIGHT_HOURS:
      case TWELVE_HOURS:

      case TWO_DAYS:
      case THREE_DAYS:
      case SIX_MONTHS:
      default:
        return MetricResolution.UNKNOWN;
    }
  } // toMetricResolution

}
