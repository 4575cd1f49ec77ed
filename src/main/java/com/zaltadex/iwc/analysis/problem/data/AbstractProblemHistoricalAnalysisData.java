/*
 * Extends an analysis result with a start time for historical data, measured in epoch
 * milliseconds. The history runs from that time up to the problem's analysis start time. It offers
 * date-formatted views and a whole-day length of that span. It also builds a day-granular trend
 * chart of one SQL statement's average wait over the span.
 */
package com.zaltadex.iwc.analysis.problem.data;

import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.ChartTitleBuilder;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Used for analysis data that needs to pull up historical data.
 */
public abstract class AbstractProblemHistoricalAnalysisData extends AbstractProblemAnalysisData {

  /**
   * Epoch milliseconds; this is the inclusive start of the history, and the problem's analysis
   * start time is its end.
   */
  private long historicalStartTime;

  public AbstractProblemHistoricalAnalysisData(Problem problem, int analysisRank, double
      problemScoreAdjustment, long historicalStartTime) {

    super(problem, analysisRank, problemScoreAdjustment);

    this.historicalStartTime = historicalStartTime;
  }

  public long getHistoricalStartTime() {
    return historicalStartTime;
  }

  public String getFormattedHistoricalStartTime() {
    // Formats with the JVM's default locale and time zone as a full month name and day, for
    // example "March 5".
    return new SimpleDateFormat("MMMM d").format(new Date(historicalStartTime));
  }

  public String getFormattedHistoricalDateRange() {

    DateFormat historicalDataDateFormatter = new SimpleDateFormat("MMM d");
    String startDate = historicalDataDateFormatter.format(new Date(historicalStartTime));
    // One millisecond is subtracted so that an analysis starting at midnight shows the previous
    // day as the last day of history, not the analysis day itself.
    String endDate = historicalDataDateFormatter.format(new Date(getProblem().getAnalysisStartTime() -
        1L));

    return startDate + " to " + endDate;
  }

  /**
   * Integer division truncates toward zero; a start exactly seven days before the analysis start
   * gives (7*86400000 + 1) / 86400000 = 7.
   */
  public int getHistoricalRangeInDays() {
    // 86400000 milliseconds in a day
    return (int)((getProblem().getAnalysisStartTime() - historicalStartTime + 1L)/ 86400000L);
  }

  /**
   * The problem must be a ProblemSQLStatement, or the cast throws ClassCastException. The chart
   * shows that statement alone, one point per day, from the historical start time to the analysis
   * start time.
   */
  protected ChartProperties getAverageSQLWaitTimeChartProperties() {

    // Create chart properties
    ProblemSQLStatement problemSQLStatement = (ProblemSQLStatement)getProblem();
    TrendChartProperties chartProperties = new TrendChartProperties(problemSQLStatement
        .getDatabase(), TrendChart.ONE_SQL_AVERAGE);

    // Configure parameters
    chartProperties.setFixedParameter(problemSQLStatement.getHash(), problemSQLStatement.getName());
    chartProperties.setTopN(50);
    chartProperties.setShowAllOthers(true);
    chartProperties.setGranularity(TrendDataGranularity.DAY);
    chartProperties.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
    chartProperties.getTemporalProperties().setCustomDateRange(this.getHistoricalStartTime(),
        problemSQLStatement.getAnalysisStartTime());

    // Set title
    chartProperties.setShowSQLStatistics(false);
    // The description line is built from the already configured properties, so it follows all the
    // parameter settings above.
    String titleLine = ChartTitleBuilder.getTitleDescriptionLine(chartProperties);
    chartProperties.getChartAttributes().getChartTitle().addLine(titleLine);

    return chartProperties;
  }
}
