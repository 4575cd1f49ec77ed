/*
 * Holds one database's time ranges for four granularities: detail, ten-minute, hourly and daily.
 * Each range defaults to NO_DATA, an interval from epoch millis 0 to 0, and the full constructor
 * replaces null arguments with it, so none of the getters returns null. The setters build new
 * intervals from epoch millis. Whether data exists and the latest timestamp are read from the
 * detail range only, while the oldest timestamp is the first start above zero, checked from the
 * coarsest granularity to the finest.
 */
package com.zaltadex.iwc.database;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;

/**
 * Data Range feature allows clients to know what is the latest data available
 *   and what is the earliest data available.
 * This class currently supports
 * 1) Retrieving latest data timestamp.
 * 2) If data exists.
 * 3) Retrieving earliest data timestamp.
 */
public class DataRange {

  private final Integer databaseId;
  /**
   * NO_DATA is declared below, but as a static field it is initialized when the class loads,
   * before any instance exists, so these initializers never see null.
   */
  private ZonedInterval detailDataRange = NO_DATA;
  private ZonedInterval tenMinuteDataRange = NO_DATA;
  private ZonedInterval hourlyDataRange = NO_DATA;
  private ZonedInterval dailyDataRange = NO_DATA;

  public static final ZonedInterval NO_DATA = new ZonedInterval(
          DateTimeUtils.zdtFromMillis(0), DateTimeUtils.zdtFromMillis(0)
  );

  /**
   * All four ranges stay NO_DATA until the setters are called.
   */
  public DataRange(Integer databaseId) {
    this.databaseId = databaseId;
  }

  public DataRange(
          Integer databaseId,
          ZonedInterval dailyDataRange,
          ZonedInterval hourlyDataRange,
          ZonedInterval tenMinuteDataRange,
          ZonedInterval detailDataRange
  ) {
    this.databaseId = databaseId;
    this.detailDataRange = detailDataRange != null ? detailDataRange : NO_DATA;
    this.tenMinuteDataRange = tenMinuteDataRange != null ? tenMinuteDataRange : NO_DATA;
    this.hourlyDataRange = hourlyDataRange != null ? hourlyDataRange : NO_DATA;
    this.dailyDataRange = dailyDataRange != null ? dailyDataRange : NO_DATA;
  }

  public Integer getDatabaseId() {
    return databaseId;
  }

  public ZonedInterval getDetailDataRange() {
    return detailDataRange;
  }

  public void setDetailDataRange(long millisFrom, long millisTo) {
    this.detailDataRange = new ZonedInterval(
            DateTimeUtils.zdtFromMillis(millisFrom),
            DateTimeUtils.zdtFromMillis(millisTo)
    );
  }

  public ZonedInterval getTenMinuteDataRange() {
    return tenMinuteDataRange;
  }

  public void setTenMinuteDataRange(long millisFrom, long millisTo) {
    this.tenMinuteDataRange = new ZonedInterval(
            DateTimeUtils.zdtFromMillis(millisFrom),
            DateTimeUtils.zdtFromMillis(millisTo)
    );
  }

  public ZonedInterval getHourlyDataRange() {
    return hourlyDataRange;
  }

  public void setHourlyDataRange(long millisFrom, long millisTo) {
    this.hourlyDataRange = new ZonedInterval(
            DateTimeUtils.zdtFromMillis(millisFrom),
            DateTimeUtils.zdtFromMillis(millisTo)
    );
  }

  public ZonedInterval getDailyDataRange() {
    return dailyDataRange;
  }

  public void setDailyDataRange(long millisFrom, long millisTo) {
    this.dailyDataRange = new ZonedInterval(
            DateTimeUtils.zdtFromMillis(millisFrom),
            DateTimeUtils.zdtFromMillis(millisTo)
    );
  }

  /**
   * Only the detail range decides this, so a database that has only daily data reports false.
   */
  public boolean getDataExists() {
    return detailDataRange.getStartTimeMillis() > 0;
  }

  /**
   * Returns null when the detail end is 0, as with NO_DATA; the coarser ranges are not consulted.
   */
  public Long getLatestDataTimestamp() {
    if (detailDataRange.getEndTimeMillis() > 0) {
      return detailDataRange.getEndTimeMillis();
    }
    return null;
  }

  /**
   * Example: a daily start of 0 and an hourly start of 1000 return 1000, since daily is skipped
   * and hourly is checked next.
   */
  public Long getOldestDataTimestamp() {

    if (dailyDataRange.getStartTimeMillis() > 0) {
      return dailyDataRange.getStartTimeMillis();
    }
    if (hourlyDataRange.getStartTimeMillis() > 0) {
      return hourlyDataRange.getStartTimeMillis();
    }
    if (tenMinuteDataRange.getStartTimeMillis() > 0) {
      return tenMinuteDataRange.getStartTimeMillis();
    }
    if (detailDataRange.getStartTimeMillis() > 0) {
      return detailDataRange.getStartTimeMillis();
    }
    return null;
  }
}
