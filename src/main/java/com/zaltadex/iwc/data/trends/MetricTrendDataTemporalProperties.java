/*
 * Works out the metric trend chart's date ranges from the bounds of the chart's monitored
 * database. It pushes each newly calculated range onto the chart as a fixed date axis. The base
 * class calls these hooks while it calculates the range lazily.
 */
package com.zaltadex.iwc.data.trends;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.charts.metrics.MetricTrendChartProperties;
import com.zaltadex.iwc.data.TrendDataUtils;
import com.zaltadex.iwc.database.DataRange;
import com.zaltadex.iwc.database.MonitoredDatabase;

public class MetricTrendDataTemporalProperties extends TrendDataTemporalProperties {

  private MetricTrendChartProperties chartProperties;

  public MetricTrendDataTemporalProperties(MetricTrendChartProperties chartProperties) {
    this.chartProperties = chartProperties;
  }

  /**
   * Only marks the range stale. The next start or end time request recalculates the range and
   * pushes it to the chart again.
   */
  public void resolutionChanged() {
    dateRangeInitialized = false;
  }

  @Override
  protected void dateRangeCalculated(long[] dateRanges) {
    // The axis starts one millisecond before the range start, and its end is used as given.
    chartProperties.getChartAttributes()
        .setFixedDateAxisRange(dateRanges[0] - 1, dateRanges[1]);

  }

  @Override
  protected MonitoredDatabase getDatabase() {
    return chartProperties.getDatabase();
  }

  @Override
  protected long[] calculateCustomDateRange() {
    long[] userDefinedRange = getCustomDateRange();

    // Both ends snap to midnight before the end is pushed forward. The base class skips its own
    // end extension for USER_DEFINED, so for custom ranges it happens only here.
    long[] retVal = new long[]{
        DateTimeUtils.getTimeAtMidnight(userDefinedRange[0]),
        DateTimeUtils.getTimeAtMidnight(userDefinedRange[1])
    };

    // extend the end to the last second of its day
    retVal[1] += (86400000L - 1000);

    return retVal;
  }

  @Override
  protected long[] getDetailDataDateRange() {
    return getDatabase().getDetailedDataDateRange();
  }

  @Override
  protected long[] getTrendDataDateRange() {
    return TrendDataUtils.getTrendDataRanges(getDatabase());
  }

  @Override
  protected long[] getDateRangeForAllData() {
    DataRange dataRange = getDatabase().getMetricDataRange();
    Long earliestDate = dataRange.getOldestDataTimestamp();
    Long latestDate = dataRange.getLatestDataTimestamp();

    long[] retVal = new long[2];
    // With no oldest or latest timestamp, both ends fall back to the current time, which gives a
    // range of a single moment.
    if (earliestDate != null && latestDate != null) {
      retVal[0] = earliestDate.longValue();
      retVal[1] = latestDate.longValue();
    } else {
      retVal[0] = retVal[1] = System.currentTimeMillis();
    }

    return retVal;
  }
}
