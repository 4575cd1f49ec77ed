/*
 * Lists the choices for which dates a trend covers, each with a stable integer id, a display label
 * and three flags. The dynamic flag tells whether the range is worked out again from the clock or
 * from the data on each run. The week and month flags mark periods built from calendar weeks, or
 * from months, quarters and years.
 */
package com.zaltadex.iwc.data.trends;

import com.zaltadex.iwc.charts.types.TrendChart;

import java.util.ArrayList;
import java.util.List;

public enum TrendDataDuration {
  DETAILED_RANGE(      -1,        "Detailed Data Range",       true,   false, false),
  ALL_DATA(             0,        "All Available Data",        true,   false, false),
  USER_DEFINED(         1,        "Custom Date Range",         false,  false, false),
  LAST_N_DAYS(          2,        "Last N Days",               true,   false, false),

  CURRENT_WEEK(         3,        "Current Week",              true,   true,  false),
  CURRENT_MONTH(        4,        "Current Month",             true,   false, true),
  CURRENT_QUARTER(      5,        "Current Quarter",           true,   false, true),

  PREVIOUS_WEEK(        6,        "Previous Week",             true,   true,  false),
  PREVIOUS_MONTH(       7,        "Previous Month",            true,   false, true),
  PREVIOUS_QUARTER(     8,        "Previous Quarter",          true,   false, true),

  SPECIFIC_DAY(         9,        "Specific Day",              false,  false, false),
  SPECIFIC_WEEK(       10,        "Specific Week",             false,  true,  false),
  SPECIFIC_MONTH(      11,        "Specific Month",            false,  false, true),
  SPECIFIC_QUARTER(    12,        "Specific Quarter",          false,  false, true),
  SPECIFIC_YEAR(       13,        "Specific Year",             false,  false, true);

  /**
   * Searches the constants one by one for a matching id. An id with no match, such as 14, throws
   * instead of returning null.
   */
  public static TrendDataDuration fromInt(int arg) {
    for (TrendDataDuration duration : values()) {
      if (duration.getId() == arg) {
        return duration;
      }
    }

    throw new IllegalArgumentException("[" + arg + "] is not a valid ReportDuration identifier");
  }

  public static TrendDataDuration[] getDurations() {
    return values();
  }

  /**
   * Filters with supportChartType, which returns true for every constant. The result therefore
   * holds all constants in declaration order, for any chart and for null.
   */
  public static TrendDataDuration[] getDurations(TrendChart chart) {
    List<TrendDataDuration> durations = new ArrayList<>();
    for(TrendDataDuration duration : values()) {
      if(chart == null || duration.supportChartType(chart)) {
        durations.add(duration);
      }
    }

    return durations.toArray(new TrendDataDuration[durations.size()]);
  }

  private final int id;
  private final String description;

  /**
   * Every constant passes its own flag values to the constructor, so these initial defaults are
   * always overwritten.
   */
  private boolean dynamicDateRange = true;  //Value will be re-calculated every time trend is run
                                            //Otherwise date range is fixed on the selected start and end dates.
  private boolean weekBased = false;
  private boolean monthBased = false;

  private TrendDataDuration(
      int id,
      String description,
      boolean dynamicRange,
      boolean weekBased,
      boolean monthBased) {
    this.id = id;
    this.description = description;
    this.dynamicDateRange = dynamicRange;
    this.weekBased = weekBased;
    this.monthBased = monthBased;
  }

  private boolean supportChartType(TrendChart chartType) {
    return true;
  }

  public int getId() {
    return id;
  }

  /**
   * Same value as getId. Ids run from -1 to 13 and are not ordinal positions: ALL_DATA has id 0
   * but ordinal 1.
   */
  public int toInt() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public boolean isWeekBased() {
    return weekBased;
  }

  public boolean isMonthBased() {
    return monthBased;
  }

  public boolean isDateRangeDynamic() {
    return dynamicDateRange;
  }

}
