package com.zaltadex.iwc.waittime;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Represents daily wait time data recorded for one instance.
 *
 */
public class InstanceWaitTime
{

  private final Integer                                 databaseId;

  private String                                        databaseName;

  private final int                                     historicalDaysForBaseline;

  // Key is the beginning of the day, Value is the day's data.
  private final TreeMap<Long, DailyWaitTime>            dailyWaitTimeMap = new TreeMap<>();

  // Locks for the daily wait time date structure.
  private final ReentrantReadWriteLock                  dayMapLock       = new ReentrantReadWriteLock();
  private final ReentrantReadWriteLock.WriteLock        dayMapWriteLock  = dayMapLock.writeLock();
  private final ReentrantReadWriteLock.ReadLock         dayMapReadLock   = dayMapLock.readLock();

  /**
   * Constructor.
   *
   * @param databaseId              the database identifier
   * @param databaseName            the name of the database
   * @param historicalDaysForBaseline the number of historical days to include in calculating the baseline
   */
  InstanceWaitTime(
      final Integer databaseId,
      final String databaseName,
      final int historicalDaysForBaseline)
  {
    this.databaseId = databaseId;
    this.databaseName = databaseName;
    this.historicalDaysForBaseline = historicalDaysForBaseline;
  }

  /**
   * Initiates the wait time map for one day with the two provided arrays of data.
   *
   * @param timeAtMidnight the timeAtMidnight millis
   * @param hourlyWaitTimes the hourly array of wait time data
   * @param tenMinuteWaitTimes the ten minute array of wait time data
   */
  void loadWaitTimeForDay(final Long timeAtMidnight, final Double[] hourlyWaitTimes, final Double[] tenMinuteWaitTimes)
  {
    // This replaces any existing day with the same key. It takes no lock, so it is only safe while
    // no other thread uses this object.
    DailyWaitTime day = new DailyWaitTime(timeAtMidnight, hourlyWaitTimes, tenMinuteWaitTimes);
    dailyWaitTimeMap.put(timeAtMidnight, day);
  }

  /**
   * Updates the wait time map such that the seconds are added to all hours subsequent to the provided hour of the day.
   *
   * @param timeAtMidnight the millis for the beginning of the day represented by this map
   * @param hour the hour of the day, between 0 and 23
   * @param waitTimeSeconds the amount of wait time, in seconds, for the specified hour
   */
  void addHourlyWaitTime(final Long timeAtMidnight, final int hour, final double waitTimeSeconds)
  {
     // Write lock on the wait time dat map.
    dayMapWriteLock.lock();
    try {
      // Look up the wait time map for the day.
      DailyWaitTime day = dailyWaitTimeMap.get(timeAtMidnight);
      if (day == null) {
        // If no values exist, use 0 for this and all previous hours.
        day = new DailyWaitTime(timeAtMidnight);
        dailyWaitTimeMap.put(timeAtMidnight, day);
      }

      // Add the seconds to all subsequent hours so they contain the cumulative time.
      day.addHourlyWaitTime(hour, waitTimeSeconds);
    }
    finally {
      dayMapWriteLock.unlock();
    }
  }

  /**
   * Updates the wait time map such that the seconds are added to all ten minute periods subsequent to the provided
   * ten minutal period of the day.
   *
   * @param timeAtMidnight the millis for the beginning of the day represented by this map
   * @param tenMinutePeriod the minutal period of the day;
   * @param waitTimeSeconds the amount of wait time, in seconds, for the specified minute
   */
  void addTenMinuteWaitTime(final Long timeAtMidnight, final int tenMinutePeriod, final double waitTimeSeconds)
  {
     // Write lock on the wait time dat map.
    dayMapWriteLock.lock();
    try {
      // Look up the wait time map for the day.
      DailyWaitTime day = dailyWaitTimeMap.get(timeAtMidnight);
      if (day == null) {
        // If no values exist, use 0 for this and all previous minutes.
        day = new DailyWaitTime(timeAtMidnight);
        dailyWaitTimeMap.put(timeAtMidnight, day);
      }

      // Add the seconds to all subsequent minutes so they contain the cumulative time.
      day.addTenMinuteWaitTime(tenMinutePeriod, waitTimeSeconds);
    }
    finally {
      dayMapWriteLock.unlock();
    }
  }

  /**
   * Removes every day whose midnight is strictly before the cutoff. A day starting exactly at the
   * cutoff is kept.
   */
  void purgeDays(final long cutoffTime) {
    dayMapWriteLock.lock();
    try {
      dailyWaitTimeMap.headMap(cutoffTime).clear();
    }
    finally {
      dayMapWriteLock.unlock();
    }
  }

  void updateDatabaseName(final String databaseName) {
    // Blank or null names are ignored, so the previous name is kept.
    if (StringUtils.hasText(databaseName)) {
      this.databaseName = databaseName;
    }
  }

  public Integer getDatabaseId() {
    return databaseId;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public int getHistoricalDaysForBaseline() {
    return historicalDaysForBaseline;
  }

  public Long getMostRecentDay()
  {
    dayMapReadLock.lock();
    try {
      if (dailyWaitTimeMap.isEmpty()) {
        return null;
      }

      return dailyWaitTimeMap.lastKey();
    }
    finally {
      dayMapReadLock.unlock();
    }
  }

  public Long getMostRecentTime()
  {
    dayMapReadLock.lock();
    try {
      if (dailyWaitTimeMap.isEmpty()) {
        return null;
      }

      Long latestDayKey = dailyWaitTimeMap.lastKey();
      DailyWaitTime latestDay = dailyWaitTimeMap.get(latestDayKey);
      Long dayAtMidnight = latestDay.getTimeAtMidnight();
      if (dayAtMidnight == null) {
        return null;
      }

      // When ten-minute data exists, that period takes precedence over the last hour recorded.
      int tenMinutePeriod = latestDay.getLastTenMinutesMonitored();

      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(dayAtMidnight);
      if (tenMinutePeriod == -1) {
        // Values up to this hour are considered recorded.
        cal.set(Calendar.HOUR_OF_DAY, latestDay.getLastHourMonitoredAsNumber());
      }
      else {
        // The MINUTE field is set on the midnight calendar, e.g. period 87 gives 870 minutes,
        // which the lenient Calendar rolls over to 14:30.
        cal.set(Calendar.MINUTE, tenMinutePeriod * 10);
      }

      return cal.getTimeInMillis();
    }
    finally {
      dayMapReadLock.unlock();
    }
  }

  /**
   * Returns a map which contains every day, between the two provided times (inclusive), for which wait time data is available.
   * The map values are the cumulative wait time, recorded through the entire day, for each day.
   *
   * @param beginningOfFirstDay the beginning (from midnight at the beginning of the day) of the first day
   * @param beginningOfLastDay the beginning of the last day
   *
   * @return a map; keys are timestamps at the beginning of each day and the values are the cumulative wait time, in seconds
   */
  public Map<Long, Double> getWaitTimeMap(final long beginningOfFirstDay, final long beginningOfLastDay) {
    dayMapReadLock.lock();
    try {
      Map<Long, DailyWaitTime> dayMap = getDailyWaitTimeMap(beginningOfFirstDay, beginningOfLastDay);
      Map<Long, Double> resultsMap = new LinkedHashMap<>();
      for (Map.Entry<Long, DailyWaitTime> entry: dayMap.entrySet()) {
        Double totalHourlyWaitTime = entry.getValue().getTotalHourlyWaitTime();
        // The total is a primitive double that has been boxed, so it is never null and every day
        // in range is included.
        if (totalHourlyWaitTime != null) {
          resultsMap.put(entry.getKey(), totalHourlyWaitTime);
        }
      }

      return resultsMap;
    }
    finally {
      dayMapReadLock.unlock();
    }
  }

  /**
   * Returns a map of wait time values for every hour, from the start time (inclusive) to the end time (exclusive),
   * for which time data is available.
   *
   * @param startTime the start time
   * @param endTime the end time
   *
   * @return a map; keys are timestamps of each hour and values are the wait time, in seconds, recorded in the hour
   */
  public final Map<Long, Double> getHourlyWaitTimeMap(final long startTime, final long endTime) {
    dayMapReadLock.lock();
    try {
      // Look from beginning of first day until end of last day to catch all of the hours.
      LocalDate firstMidnight = DateTimeUtils.zdtFromMillis(startTime).toLocalDate();
      // The range is widened to whole days in the system zone so that no day holding an hour in
      // the range is missed.
      long beginningOfFirstDay = firstMidnight.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
      LocalDate lastMidnight = DateTimeUtils.zdtFromMillis(endTime).toLocalDate();
      // 86400000 ms is one day. The result assumes a 24-hour day and is the last millisecond
      // before the next midnight.
      long endOfLastDay = lastMidnight.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()+
          86400000L - 1;

      // Build map of millis keyed to hour values for every hour in the range, and include only present values.
      Map<Long, Double> resultsMap = new LinkedHashMap<>();
      Map<Long, DailyWaitTime> dayMap = getDailyWaitTimeMap(beginningOfFirstDay, endOfLastDay);
      for (Long dayMillis: dayMap.keySet()) {
        DailyWaitTime day = dayMap.get(dayMillis);
        Long hourMillis = dayMillis;
        for (int i = 0; i < 24; i++) {
          // The start time is inclusive and the end time exclusive. Each hour key is midnight plus
          // i hours, which is off by one on days with a DST change.
          if (hourMillis >= startTime && hourMillis < endTime) {
            Double hourlyWaitTime = day.getWaitTimeInHour(i);
            if (hourlyWaitTime != null) {
              // Include value for the hour.
              resultsMap.put(hourMillis, hourlyWaitTime);
            }
          }

          // Increment the hour.
          hourMillis += 3600000L;
        }
      }

      return resultsMap;
    }
    finally {
      dayMapReadLock.unlock();
    }
  }

  /**
   * Returns the average of wait times for days between the two provided times, inclusive.
   *
   * @param beginningOfFirstDay the beginning (from midnight at the beginning of the day) of the first day
   * @param beginningOfLastDay the beginning of the last day
   *
   * @return a time, in seconds
   */
  public double getAverageDailyWaitTime(final long beginningOfFirstDay, final long beginningOfLastDay) {
    dayMapReadLock.lock();
    try {
      Map<Long, DailyWaitTime> dayMap = getDailyWaitTimeMap(beginningOfFirstDay, beginningOfLastDay);
      int days = dayMap.size();

      double totalHourlyWaitTime = 0.0d;
      for (DailyWaitTime day: dayMap.values()) {
        Double timeForDay = day.getTotalHourlyWaitTime();
        if (timeForDay != null) {
          totalHourlyWaitTime += timeForDay;
        }
      }

      double average = 0.0d;
      // The average divides by the number of days present in range, including days with no data,
      // e.g. 300 s over 3 days gives 100.
      if (totalHourlyWaitTime > 0.0d && days > 0) {
        average = totalHourlyWaitTime / days;
      }

      return average;
    }
    finally {
      dayMapReadLock.unlock();
    }
  }

  /**
   * Returns each day's running total through the given hour, skipping days with no hourly data.
   * hour must be between 0 and 23 or the call throws.
   */
  public List<Double> getDailyWaitTime(final long beginningOfFirstDay, final long beginningOfLastDay, final int hour)
  {
    dayMapReadLock.lock();
    try {
      List<Double> timesList = new ArrayList<>();
      Map<Long, DailyWaitTime> dayMap = getDailyWaitTimeMap(beginningOfFirstDay, beginningOfLastDay);
      for (DailyWaitTime day: dayMap.values()) {
        if (day.hasHourlyData()) {
          double dayWaitTime = day.getCumulativeHourlyWaitTime(hour);
          timesList.add(Double.valueOf(dayWaitTime));
        }
      }

      return timesList;
    }
    finally {
      dayMapReadLock.unlock();
    }
  }

  /**
   * Returns each day's running total through the given ten-minute period, skipping days with no
   * ten-minute data. tenMinutePeriod must be between 0 and 143.
   */
  public List<Double> getDailyTenMinuteWaitTime(final long beginningOfFirstDay, final long beginningOfLastDay, final int tenMinutePeriod)
  {
    dayMapReadLock.lock();
    try {
      List<Double> timesList = new ArrayList<>();
      Map<Long, DailyWaitTime> dayMap = getDailyWaitTimeMap(beginningOfFirstDay, beginningOfLastDay);
      for (DailyWaitTime day: dayMap.values()) {
        if (day.hasTenMinuteData()) {
          double tenMinuteWaitTime = day.getCumulativeTenMinuteWaitTime(tenMinutePeriod);
          timesList.add(Double.valueOf(tenMinuteWaitTime));
        }
      }

      return timesList;
    }
    finally {
      dayMapReadLock.unlock();
    }
  }

  /**
   * Returns the map of daily wait time information for days between the two provided times, inclusive.
   * Data exists for each day, between these two provided times, for which data was collected for this
   * instance. A last day of zero or less means no upper bound. The map is a copy taken under the read lock,
   * so callers can iterate it while days are added or purged.
   *
   * @param beginningOfFirstDay the beginning (from midnight at the beginning of the day) of the first day
   * @param beginningOfLastDay the beginning of the last day
   * @return a map of the daily wait time information
   */
  public Map<Long, DailyWaitTime> getDailyWaitTimeMap(final long beginningOfFirstDay, final long beginningOfLastDay)
  {
    dayMapReadLock.lock();
    try {
      SortedMap<Long, DailyWaitTime> sessionMap = dailyWaitTimeMap.tailMap(beginningOfFirstDay);

      if (!sessionMap.isEmpty()) {
        if (beginningOfLastDay > 0L) {
          // Adding 1 makes headMap include a day keyed exactly at beginningOfLastDay.
          return Collections.unmodifiableMap(new TreeMap<>(sessionMap.headMap(beginningOfLastDay + 1)));
        }

        return Collections.unmodifiableMap(new TreeMap<>(sessionMap));
      }

      return Collections.emptyMap();
    }
    finally {
      dayMapReadLock.unlock();
    }
  }

  /**
   * Gets the cumulative hourly wait time from the hour of the start time through the hour of the end time.
   * If there are no values for the hour or previous hours, no wait time will be counted.
   *
   * @param startTime the start time
   * @param endTime   the end time
   * @return the number of seconds of wait time from the start hour of the first day through the beginning of the
   *         end hour of the last day.
   */
  public double getCumulativeHourlyWaitTime(final long startTime, final long endTime)
  {
    dayMapReadLock.lock();
    try {
    final long beginningOfFirstDay = DateTimeUtils.zdtToMillis(DateTimeUtils.roundToBeginningOfDay(startTime));
    final long beginningOfLastDay = DateTimeUtils.zdtToMillis(DateTimeUtils.roundToBeginningOfDay(endTime));
    final Map<Long, DailyWaitTime> dayMap = getDailyWaitTimeMap(beginningOfFirstDay, beginningOfLastDay);
    final int hourInFirstDay = DateTimeUtils.zdtFromMillis(startTime).getHour();
    // Don't round up to the next hour; the partial end hour is not included.
    final int hourInLastDay = DateTimeUtils.zdtFromMillis(endTime).getHour();

    double cumulativeHourlyWaitTime = 0d;
    // When both times fall on the same day, only the hours strictly between them are summed.
    final boolean multipleDays = beginningOfFirstDay != beginningOfLastDay;
    for (Map.Entry<Long, DailyWaitTime> entry: dayMap.entrySet()) {
      DailyWaitTime dailyWaitTime = entry.getValue();
      if (!dailyWaitTime.hasHourlyData()) {
        // Nothing to add, so don't include data.
        continue;
      }

      if (dailyWaitTime.getTimeAtMidnight().longValue() == beginningOfFirstDay) {
        if (multipleDays) {
          // The first day with multiple days included.
          double subtractedValue = 0d;
          if (hourInFirstDay > 0) {
            // The running total through the hour before the start is subtracted, so the start hour
            // is counted in full, e.g. a start of 09:xx keeps hours 9 to 23.
            subtractedValue =  dailyWaitTime.getCumulativeHourlyWaitTime(hourInFirstDay-1);
          }
          double dayValue = dailyWaitTime.getCumulativeHourlyWaitTime(23) - subtractedValue;
          cumulativeHourlyWaitTime += dayValue;
        }
        else {
          // Just get the individual hours contained in the time range.
          // Reporting regions are inclusive on the start and exclusive on the end, so don't include the
          // last hour that was blocked by the report range.
          for (int i = hourInFirstDay; i < hourInLastDay; i++) {
            cumulativeHourlyWaitTime += dailyWaitTime.getWaitTimeInHour(i);
          }
        }
      }
      else if (dailyWaitTime.getTimeAtMidnight().longValue() == beginningOfLastDay) {
        // When the end falls in hour 0, nothing from the last day is counted.
        if (hourInLastDay > 0) {
          // The last day only counts wait time up to the previous hour. Values for the current partial hour
          // are not considered complete yet, so don't include them.
          cumulativeHourlyWaitTime += dailyWaitTime.getCumulativeHourlyWaitTime(hourInLastDay - 1);
        }
      }
      else {
        // The day is between the endpoints, so just add it.
        cumulativeHourlyWaitTime += dailyWaitTime.getCumulativeHourlyWaitTime(23);
      }
    }

    return cumulativeHourlyWaitTime;
    }
    finally {
      dayMapReadLock.unlock();
    }
  }

  /**
   * Gets the cumulative ten minute wait time from the ten minute period of the start time through the ten minute
   * period of the end time. If there are no values for the period or previous periods, no wait time will be counted.
   *
   * @param startTime start time
   * @param endTime   end time
   * @return the number of seconds of wait time from the start period of the first day through the beginning of the
   *         end period of the last day.
   */
  public double getCumulativeTenMinuteWaitTime(final long startTime, final long endTime)
  {
    dayMapReadLock.lock();
    try {
    final long beginningOfFirstDay = DateTimeUtils.zdtToMillis(DateTimeUtils.roundToBeginningOfDay(startTime));
    final long beginningOfLastDay = DateTimeUtils.zdtToMillis(DateTimeUtils.roundToBeginningOfDay(endTime));
    final Map<Long, DailyWaitTime> dayMap = getDailyWaitTimeMap(beginningOfFirstDay, beginningOfLastDay);

    // Make sure the ten minute values are on boundaries.
    ZonedDateTime zdt = DateTimeUtils.zdtFromMillis(startTime);
    ZonedDateTime roundedZdt = DateTimeUtils.roundDownTenMinuteStart(zdt);
    // Periods are six per hour, e.g. 14:37 rounds to 14:30, giving 3 + 14*6 = 87.
    final int minuteInFirstDay = roundedZdt.getMinute() / 10 + roundedZdt.getHour() * 6;

    // Don't round up to the next ten minute period; the partial end period is not included.
    zdt = DateTimeUtils.zdtFromMillis(endTime);
    roundedZdt = DateTimeUtils.roundDownTenMinuteStart(zdt);
    final int minuteInLastDay = roundedZdt.getMinute() / 10 + roundedZdt.getHour() * 6;

    double cumulativeTenMinuteWaitTime = 0.0d;
    final boolean multipleDays = beginningOfFirstDay != beginningOfLastDay;
    for (Map.Entry<Long, DailyWaitTime> entry: dayMap.entrySet()) {
      DailyWaitTime dailyWaitTime = entry.getValue();
      if (!dailyWaitTime.hasTenMinuteData()) {
        // Nothing to add, so don't include data.
        continue;
      }

      if (dailyWaitTime.getTimeAtMidnight().longValue() == beginningOfFirstDay) {
        if (multipleDays) {
          // The first day with multiple days included.
          double subtractedValue = 0d;
          if (minuteInFirstDay > 0) {
            subtractedValue =  dailyWaitTime.getCumulativeTenMinuteWaitTime(minuteInFirstDay-1);
          }
          double dayValue = dailyWaitTime.getCumulativeTenMinuteWaitTime(143) - subtractedValue;
          cumulativeTenMinuteWaitTime += dayValue;
        }
        else {
          // Just get the individual minutes contained in the time range.
          // Reporting regions are inclusive on the start and exclusive on the end, so don't include the
          // last minute that was blocked by the report range.
          for (int i = minuteInFirstDay; i < minuteInLastDay; i++) {
            cumulativeTenMinuteWaitTime += dailyWaitTime.getWaitTimeInTenMinute(i);
          }
        }
      }
      else if (dailyWaitTime.getTimeAtMidnight().longValue() == beginningOfLastDay) {
        if (minuteInLastDay > 0) {
          // The last day only counts wait time up to the previous ten minutes. Values for the current partial
          // ten minutes are not considered complete yet, so don't include them.
          cumulativeTenMinuteWaitTime += dailyWaitTime.getCumulativeTenMinuteWaitTime(minuteInLastDay - 1);
        }
      }
      else {
        // The day is between the endpoints, so just add it.
        cumulativeTenMinuteWaitTime += dailyWaitTime.getCumulativeTenMinuteWaitTime(143);
      }
    }

    return cumulativeTenMinuteWaitTime;
    }
    finally {
      dayMapReadLock.unlock();
    }
  }

  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("databaseId=").append(databaseId);
    sb.append(", historicalDaysForBaseline=").append(historicalDaysForBaseline);

    for (Map.Entry<Long, DailyWaitTime> entry: dailyWaitTimeMap.entrySet()) {
      Long dayKey = entry.getKey();
      DailyWaitTime dailyWaitTime = entry.getValue();
      sb.append(System.lineSeparator()).append("    key   = ").append(dayKey.toString()).append(" (").append(new Date(dayKey.longValue())).append(')');
      sb.append(System.lineSeparator()).append("    value = ").append(dailyWaitTime.toString());
    }

    return sb.toString();

  }

}
