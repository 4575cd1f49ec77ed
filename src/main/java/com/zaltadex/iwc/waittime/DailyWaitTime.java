package com.zaltadex.iwc.waittime;

import java.util.Date;

/**
 * Represents one day of wait time data.
 *
 */
public class DailyWaitTime {

  private Long timeAtMidnight;
  private double[] cumulativeHourlyWaitTime = new double[24];

  private double[] cumulativeTenMinuteWaitTime = new double[144];

  // Index of most recent hour or ten minutes collected.  -1 indicates that no values have been collected.
  private int lastHourMonitored = -1;

  private int lastTenMinutesMonitored = -1;

  /**
   * Constructor.
   *
   * @param timeAtMidnight the timestamp, in millis, at the beginning of the day (midnight) represented
   *                       by this instance.
   */
  DailyWaitTime(final Long timeAtMidnight) {
    this.timeAtMidnight = timeAtMidnight;
  }

  /**
   * Each Double array slot is the wait time for one period, and a null slot counts as zero. The
   * last period index is the highest non-null slot. The hourly array must be non-null with exactly
   * 24 slots.
   */
  DailyWaitTime(final Long timeAtMidnight, final Double[] hourlyWaitTimes, final Double[] tenMinuteWaitTimes) {

    if (hourlyWaitTimes.length != 24) {
      throw new IllegalArgumentException("Invalid waitTimesByHour array [length=" + hourlyWaitTimes.length + "]");
    }

    this.timeAtMidnight = timeAtMidnight;

    // Calculate hourly cumulative data while iterating through the hourly data.
    double currentHourlyValue = 0;
    for (int i = 0; i < hourlyWaitTimes.length; i++) {
      currentHourlyValue = 0;
      if (hourlyWaitTimes[i] != null) {
        currentHourlyValue = hourlyWaitTimes[i];
        lastHourMonitored = i;
      }
      if (i == 0) {
        cumulativeHourlyWaitTime[i] = currentHourlyValue;
      } else {
        // Each slot holds a running total, e.g. inputs 2, null, 3 become 2, 2, 5.
        cumulativeHourlyWaitTime[i] = cumulativeHourlyWaitTime[i - 1] + currentHourlyValue;
      }
    }

    if (tenMinuteWaitTimes == null) {
      // If the 10-minute data was not loaded, return here and leave the cumulative ten minutes values
      // at 0 and the index of the most recent ten minute value at -1.
      return;
    }

    // A null ten-minute array is allowed, but a non-null one must have exactly 144 slots.
    if (tenMinuteWaitTimes.length != 144) {
      throw new IllegalArgumentException("Invalid waitTimesByMinute array[length=" + tenMinuteWaitTimes.length + "]");
    }

    // Calculate ten minute cumulative data while iterating through the ten minute data.
    double currentTenMinuteValue = 0;
    for (int i = 0; i < tenMinuteWaitTimes.length; i++) {
      currentTenMinuteValue = 0;
      if (tenMinuteWaitTimes[i] != null) {
        currentTenMinuteValue = tenMinuteWaitTimes[i];
        lastTenMinutesMonitored = i;
      }
      if (i == 0) {
        cumulativeTenMinuteWaitTime[i] = currentTenMinuteValue;
      } else {
        cumulativeTenMinuteWaitTime[i] = cumulativeTenMinuteWaitTime[i - 1] + currentTenMinuteValue;
      }
    }
  }

  /**
   * Adds wait time for an hour of the day represented by this instance.
   *
   * @param hour the hour of the day, between 0 and 23 (inclusive)
   * @param waitTimeSeconds the amount of wait time, in seconds, for the hour of the day.
   */
  void addHourlyWaitTime(final int hour, final double waitTimeSeconds) {
    validateHour(hour);

    // Add the seconds to all subsequent hours so they contain the cumulative time.
    for (int i = hour; i < 24; i++) {
      cumulativeHourlyWaitTime[i] += waitTimeSeconds;
    }

    // The value is overwritten, not maxed, so an out-of-order add moves the last hour back.
    lastHourMonitored = hour;
  }

  /**
   * Adds wait time for an 10-minute period of the day represented by this instance.
   *
   * @param tenMinutePeriod the ten minute period of the day; 0 is the first ten minutes, and 143 is the final
   *                        ten minutes of the day
   * @param waitTimeSeconds the amount of wait time, in seconds, for the ten minute period
   */
  void addTenMinuteWaitTime(final int tenMinutePeriod, final double waitTimeSeconds) {
    validateMinute(tenMinutePeriod);

    // Add the seconds to all subsequent ten minutes intervals so they contain the cumulative time.
    for (int i = tenMinutePeriod; i < 144; i++) {
      cumulativeTenMinuteWaitTime[i] += waitTimeSeconds;
    }

    lastTenMinutesMonitored = tenMinutePeriod;
  }

  /**
   * Gets the timestamp (in millis) of midnight for the day represented by this instance.
   *
   * @return a timestamp in millis
   */
  Long getTimeAtMidnight() {
    return timeAtMidnight;
  }

  /**
   * Gets the most recent hour of data monitored for this day.
   *
   * @return an integer between 0 and 23, or -1 if no values have been gathered
   */
  int getLastHourMonitoredAsNumber() {
    return lastHourMonitored;
  }

  /**
   * Returns true if any hourly data points have been gathered yet.
   *
   * @return true if data points exist; false otherwise
   */
  public boolean hasHourlyData() {
    return lastHourMonitored >= 0;
  }

  /**
   * Gets the most recent ten minutes of data monitored for this day.
   *
   * @return an integer between 0 and 143, or -1 if no values have been gathered
   */
  int getLastTenMinutesMonitored() {
    return lastTenMinutesMonitored;
  }

  /**
   * Returns true if any ten minute data points have been gathered yet.
   *
   * @return true if data points exist; false otherwise
   */
  public boolean hasTenMinuteData() {
    return lastTenMinutesMonitored >= 0;
  }

  /**
   * Gets the total hourly wait time represented by this day. The total value includes the time through the last
   * hour monitored.
   *
   * @return an amount of wait time, in seconds
   */
  double getTotalHourlyWaitTime() {
    // Slot 23 is the full-day total, because empty hours add nothing to the running sum.
    return cumulativeHourlyWaitTime[23];
  }

  /**
   * Gets the amount of wait time in the specified hour.
   *
   * @param hour an integer between 0 and 23 (inclusive)
   * @return amount of wait time, in seconds
   */
  double getWaitTimeInHour(final int hour) {
    validateHour(hour);

    double hourlyWaitTime = 0;
    if (hour == 0) {
      hourlyWaitTime = cumulativeHourlyWaitTime[0];
    } else {
      // The wait time for a single hour is the difference of neighbouring running totals, e.g. 5 -
      // 2 = 3.
      hourlyWaitTime = cumulativeHourlyWaitTime[hour] - cumulativeHourlyWaitTime[hour - 1];
    }

    return hourlyWaitTime;
  }

  /**
   * Gets the amount of wait time in the specified ten minute period of the day.
   *
   * @param tenMinutePeriod an integer between 0 and 143 (inclusive)
   * @return amount of wait time, in seconds
   */
  double getWaitTimeInTenMinute(final int tenMinutePeriod) {
    validateMinute(tenMinutePeriod);

    double minutalWaitTime = 0;
    if (tenMinutePeriod == 0) {
      minutalWaitTime = cumulativeTenMinuteWaitTime[0];
    } else {
      minutalWaitTime = cumulativeTenMinuteWaitTime[tenMinutePeriod] - cumulativeTenMinuteWaitTime[tenMinutePeriod - 1];
    }

    return minutalWaitTime;
  }

  /**
   * Gets the cumulative wait time for the day through the specified hour. If there are no data points at all
   * for the hour or in previous hours, the data will be zero.
   *
   * @param hour the hour of the day, from 0 to 23 (inclusive)
   * @return number of seconds of wait time, from midnight through the end of the specified hour
   */
  public double getCumulativeHourlyWaitTime(final int hour) {
    validateHour(hour);
    return cumulativeHourlyWaitTime[hour];
  }

  /**
   * Gets the cumulative wait time for the day through the specified ten minute period. If there are no data
   * for the period or in previous periods, the data will be zero.
   *
   * @param tenMinutePeriod the intervals; 0 is the first ten minutes, and 143 is the final ten minutes of the day
   * @return number of seconds of wait time, from midnight through the end of the specified ten minute period
   */
  public double getCumulativeTenMinuteWaitTime(final int tenMinutePeriod) {
    validateMinute(tenMinutePeriod);
    return cumulativeTenMinuteWaitTime[tenMinutePeriod];
  }

  /**
   * Validates that the specified hour is between zero and 23 (inclusive). Throws an {@link IllegalArgumentException}
   * if not.
   *
   * @param hour the hour of the day, from 0 to 23 (inclusive)
   */
  private void validateHour(final int hour) {
    if (hour > 23 || hour < 0) {
      throw new IllegalArgumentException("Invalid hour: " + hour);
    }
  }

  /**
   * Validates that the specified ten minutes is between zero and 143 (inclusive). Throws an {@link IllegalArgumentException}
   * if not.
   *
   * @param tenMinutePeriod an integer between 0 and 143 (inclusive)
   */
  private void validateMinute(final int tenMinutePeriod) {
    if (tenMinutePeriod > 143 || tenMinutePeriod < 0) {
      throw new IllegalArgumentException("Invalid ten minute period: " + tenMinutePeriod);
    }
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Throws if timeAtMidnight is null.
    sb.append("timeAtMidnight=").append(timeAtMidnight.longValue()).append(" (").append(new Date(timeAtMidnight.longValue())).append(")");
    sb.append(", lastHourMonitored=").append(lastHourMonitored);
    sb.append(", lastTenMinutesMonitored=").append(lastTenMinutesMonitored);
    sb.append(System.lineSeparator()).append("            cumulativeHourlyWaitTime=[");
    for (int i = 0; i < cumulativeHourlyWaitTime.length; i++) {
      sb.append(i).append(": ");
      sb.append(cumulativeHourlyWaitTime[i]);
      if (i + 1 < cumulativeHourlyWaitTime.length) {
        sb.append(", ");
      }
    }
    sb.append("]");
    sb.append(System.lineSeparator()).append("            cumulativeTenMinuteWaitTime=[");
    for (int i = 0; i < cumulativeTenMinuteWaitTime.length; i++) {
      sb.append(i).append(": ");
      sb.append(cumulativeTenMinuteWaitTime[i]);
      if (i + 1 < cumulativeTenMinuteWaitTime.length) {
        sb.append(",  ");
      }
    }

    sb.append("]");

    return sb.toString();
  }

}
