/*
 * Collects blocking results for one SQL statement: overall wait and blocked time, plus one entry
 * per hour flagged for high blocking. The analysis adds hours with addProblemHour and sets the
 * totals with the setters. The hour count then drives both summaries, and each hour feeds the
 * analysis details map and the XML. The hours share one list, so sorting it in getProblemHours
 * also changes the order that the XML and the details map use afterward. The supporting chart is
 * an hourly top-waits trend for this statement.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemAnalysisData;
import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.ChartTitleBuilder;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Blocking details to be used in the report.
 */
public class SQLBlockingWaitTime extends AbstractProblemAnalysisData {

  private double totalWaitTime;
  private double totalBlockedTime;
  /**
   * Keeps insertion order until getProblemHours sorts it in place.
   */
  private List<SQLBlockingHour> blockedHourList;

  public SQLBlockingWaitTime(Problem problem, int analysisRank, double problemScoreAdjustment) {
    super(problem, analysisRank, problemScoreAdjustment);
    blockedHourList = new ArrayList<SQLBlockingHour>();
  }

  @Override
  public AnalysisType getAnalysisType() {
    return AnalysisType.SQL_BLOCKING;
  }

  /**
   * Returns null when no hours were added, so the report shows no summary line. The tuning summary
   * below uses its own wording instead of appending a period to this text.
   */
  @Override
  public String getAnalysisSummary() {

    int problemHours = getNumberOfProblemHours();
    if (problemHours > 0) {
      return problemHours + " hours had high amounts of blocking";
    }

    return null;
  }

  @Override
  public Optional<String> getTuningSummary() {
    // With no problem hours this gives an empty Optional instead of a summary.
    if (getNumberOfProblemHours() > 0)
      return Optional.of("Had " + getNumberOfProblemHours() + " hours with high amounts of " +
              "blocking.");
    return Optional.empty();
  }

  public void addProblemHour(SQLBlockingHour problemHour) {
    blockedHourList.add(problemHour);
  }

  public void setTotalWaitTime(double totalWaitTime) {
    this.totalWaitTime = totalWaitTime;
  }

  public double getTotalWaitTime() {
    return totalWaitTime;
  }

  public void setBlockedWaitTime(double blockingTime) {
    this.totalBlockedTime = blockingTime;
  }

  public double getBlockedWaitTime() {
    return totalBlockedTime;
  }

  /**
   * A zero total gives 0 instead of dividing by zero; 30 blocked out of 120 total gives 25.
   */
  public double getPercentOfTimeBlocked() {

    double percentOfTimeBlocked = 0;

    if (totalWaitTime > 0) {
      percentOfTimeBlocked = (totalBlockedTime/totalWaitTime)*100;
    }

    return percentOfTimeBlocked;
  }

  public int getNumberOfProblemHours() {
    return blockedHourList.size();
  }

  /**
   * Sorts the shared list in place by blocked time, largest first, so later calls to getInnerXML
   * and getAnalysisDetails see the sorted order too.
   */
  public SQLBlockingHour[] getProblemHours() {

    Collections.sort(blockedHourList);

    return blockedHourList.toArray(new SQLBlockingHour[blockedHourList.size()]);
  }

  @Override
  public boolean hasSupportingChart() {
    return true;
  }

  @Override
  public String getChartName() {
    return "Top Waits for SQL";
  }

  @Override
  public List<ChartProperties> getChartProperties() {

    // Create chart properties
    ProblemSQLStatement problemSQLStatement = (ProblemSQLStatement)getProblem();
    MonitoredDatabase database = problemSQLStatement.getDatabase();
    TrendChartProperties chartProperties = new TrendChartProperties(database.getRepository(),
        database, TrendChart.TOP_WAITS_FOR_SQL);

    // Configure parameters
    chartProperties.setFixedParameter(problemSQLStatement.getHash(), problemSQLStatement.getName
        ());
    chartProperties.setTopN(50);
    chartProperties.setShowAllOthers(true);
    chartProperties.setShowAllHours(true);
    chartProperties.setGranularity(TrendDataGranularity.HOUR);
    chartProperties.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
    // Start and end are both the analysis start time, so the user-defined range covers a single
    // point in time, at hourly granularity.
    chartProperties.getTemporalProperties().setCustomDateRange(problemSQLStatement
        .getAnalysisStartTime(), problemSQLStatement.getAnalysisStartTime());

    // Set title
    chartProperties.setShowSQLStatistics(false);
    // When the helper returns null, the chart keeps its default hour range and no hour limit is
    // applied.
    int[] trendDataHours = AnalysisUtils.getTrendDataHourRange(problemSQLStatement
        .getAnalysisEndTime());
    if (trendDataHours != null) {
      chartProperties.getTemporalProperties().setHourRange(trendDataHours[0], trendDataHours[1]);
    }
    ChartTitleBuilder.addTitle(chartProperties, false, true, true);

    return chartPropertiesAsList(chartProperties);
  }

  @Override
  public Map<String, Object> getAnalysisDetails() {
    // Keys are formatted time periods and values are blocked wait times. The LinkedHashMap keeps
    // the list's current order, and if two hours format to the same period the first one is kept.
    return blockedHourList
        .stream()
        .collect(Collectors.toMap(SQLBlockingHour::getFormattedTimePeriod, SQLBlockingHour::getBlockedWaitTime, (o, o1) -> o, LinkedHashMap::new));
  }

  public String getXMLNodeName() {
    return "blockingAnalysis";
  }

  public String getInnerXML() {

    // Totals and each hour's values are written as raw doubles; the formatted views are not used
    // in the XML.
    StringBuilder xmlStringbuilder = new StringBuilder("<blockingData totalWaitTime=\"").append
        (totalWaitTime).
        append("\" timeBlocked=\"").append(totalBlockedTime).append("\">\n");

    for (SQLBlockingHour blockingHour: blockedHourList) {
      xmlStringbuilder.append("<blockedHour hourNumber=\"")
          .append(blockingHour.getHourNumber())
          .append("\" waitTime=\"") .append(blockingHour.getTotalWaitTime())
          .append("\" timeBlocked=\"")
          .append(blockingHour.getBlockedWaitTime())
          .append("\"/>\n");
    }

    xmlStringbuilder.append("</blockingData>\n");

    return xmlStringbuilder.toString();
  }
}
