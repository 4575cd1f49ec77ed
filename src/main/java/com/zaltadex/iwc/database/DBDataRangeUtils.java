package com.zaltadex.iwc.database;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to maintain information about the ranges of data stored in an IDC database.
 */
public final class DBDataRangeUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(DBDataRangeUtils.class);

  private DBDataRangeUtils() {
  }

  /**
   * Retrieves the date range of wait time and blocking data from the database.
   * @param database The Database to retrieve the date range for.
   */
  public static DataRange getWaitTimeDataRanges(MonitoredDatabase database) {
    LOGGER.trace("getWaitTimeDataRanges(database = [{}])", database);
    // Index 0 is the start and index 1 the end of the detail range, in epoch milliseconds.
    long[] detailedDateRange = database.getDetailedDataDateRange();
    TrendDataRange trendDateRange = database.getTrendDataDateRanges();

    // A latest ten-minute time of zero means no ten-minute data exists.
    long tenMinEndTime = trendDateRange.getLatestTenMinutesData();
    ZonedDateTime rdcEndTime = DateTimeUtils.zdtFromMillis(detailedDateRange[1]);
    // An end time exactly at today's midnight is treated as data that is still current, so the
    // detail range is extended to now.
    if (ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).equals(rdcEndTime)) {
      // We have repo dates at start of day, treat this as current data
      rdcEndTime = ZonedDateTime.now();
    }

    ZonedInterval detail = new ZonedInterval(
        DateTimeUtils.zdtFromMillis(detailedDateRange[0]),
         rdcEndTime);

    // The ten-minute end is moved back by one bucket, 600000 ms; zero is kept as zero so an empty
    // range stays at the epoch.
    ZonedInterval tenMin = new ZonedInterval(
            DateTimeUtils.zdtFromMillis(trendDateRange.getOldestTenMinutesData()),
            DateTimeUtils.zdtFromMillis(tenMinEndTime == 0 ? 0 : tenMinEndTime - 600000));

    ZonedInterval hourly = new ZonedInterval(
        DateTimeUtils.zdtFromMillis(trendDateRange.getOldestHourlyData()),
        DateTimeUtils.zdtFromMillis(trendDateRange.getLatestHourlyData()));

    ZonedInterval daily = new ZonedInterval(
        DateTimeUtils.zdtFromMillis(trendDateRange.getOldestDailyData()),
            DateTimeUtils.zdtFromMillis(trendDateRange.getLatestDailyData()));

    return new DataRange(database.getId(), daily, hourly, tenMin, detail);
  }

  /**
   * Retrieves the date range of other metric data from the database.
   * @param database The Database to retrieve metric range for.
   */
  public static DataRange getMetricDataRanges(MonitoredDatabase database) {
    LOGGER.trace("getMetricDataRanges(database = [{}])", database);
    return database.getMetricDataRange();
  }

}
