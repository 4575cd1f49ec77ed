/*
 * Lists the time buckets that trend data can be grouped into, each with an integer id, an SQL date
 * truncation type, a label and a length in milliseconds. The lengths feed the hour and day
 * conversions. AUTO and MONTH carry a length of zero, and AUTO has no truncation type.
 */
package com.zaltadex.iwc.data.trends;

import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.utils.sql.DateTruncationType;

import java.util.ArrayList;
import java.util.List;

public enum TrendDataGranularity {
  AUTO(     -1, null,                     "Auto",        0L),
  MINUTE(    4, DateTruncationType.MINUTE, "Minute",      60 * 1000L),
  HOUR(      0, DateTruncationType.HOUR,   "Hour",        60 * 60 * 1000L),
  DAY(       1, DateTruncationType.DAY,    "Day",         24 * 60 * 60 * 1000L),
  WEEK(      2, DateTruncationType.WEEK,   "Week",        24 * 60 * 60 * 1000L * 7),
  MONTH(     3, DateTruncationType.MONTH,  "Month",       0L);

  private final int id;
  private final DateTruncationType truncType;
  private final String description;
  private final long intervalInMillis;

  private TrendDataGranularity(int id, DateTruncationType truncType, String description, long intervalInMillis) {
    this.id = id;
    this.truncType = truncType;
    this.description = description;
    this.intervalInMillis = intervalInMillis;
  }

  public int getId() {
    return id;
  }

  public int toInt() {
    return id;
  }

  /**
   * Ids do not follow declaration order (MINUTE is 4, HOUR is 0), so the lookup matches on the id
   * field. Unknown ids throw.
   */
  public static TrendDataGranularity fromInt(int arg) {
    for (TrendDataGranularity granularity : TrendDataGranularity.values()) {
      if (granularity.id == arg) {
        return granularity;
      }
    }

    throw new IllegalArgumentException("Invalid TrendDataGranularity Id [" + arg + "]");
  }

  /**
   * Returns every constant except MINUTE, in declaration order, whatever chart is passed.
   */
  public static List<TrendDataGranularity> getGranularitiesForCustomReports(TrendChart chartType) {
    List<TrendDataGranularity> granList = new ArrayList<>();
    for (TrendDataGranularity g : TrendDataGranularity.values()) {
      if(g != TrendDataGranularity.MINUTE) {
        granList.add(g);
      }
    }

    return granList;
  }

  public boolean requiresDetailData() {
    return this == TrendDataGranularity.MINUTE;
  }

  public long getIntervalInMillis() {
    return intervalInMillis;
  }

  /**
   * Converts the length to whole hours by integer division. DAY gives 24 and WEEK gives 168, while
   * MINUTE, AUTO and MONTH give 0.
   */
  public int intervalInMillis() {
    return (int) (intervalInMillis/(60*60*1000L));
  }

  /**
   * Whole days by integer division: WEEK gives 7, DAY gives 1, and HOUR and MINUTE give 0.
   */
  public int getIntervalInDays() {
    return (int) (intervalInMillis / (24 * 60 * 60 * 1000L));
  }

  public String getDescription() {
    return description;
  }

  public DateTruncationType getTruncationType() {
    return truncType;
  }
}
