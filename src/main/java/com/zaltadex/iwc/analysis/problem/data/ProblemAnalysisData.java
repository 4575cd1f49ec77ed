package com.zaltadex.iwc.analysis.problem.data;

import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.charts.ChartProperties;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Classes implementing this interface store the details of problem analyses for use in reports.
 */
public interface ProblemAnalysisData extends ProblemData, Comparable<ProblemAnalysisData> {

  /**
   * @return The type of analysis
   */
  AnalysisType getAnalysisType();

  /**
   * @return The score adjustment
   */
  double getProblemScoreAdjustment();

  /**
   * @return The importance of the problem
   */
  int getAnalysisRank();

  /**
   * @return A summary of the problem
   */
  String getAnalysisSummary();

  /**
   * A summary of the problem for the tuning summary in the list of recommendations. Unlike other
   * summary methods, this one is optional. For example, a problem is found in the SQL
   * configuration. A user can read about the problem in more detail in the performance analysis.
   *
   * @return The tuning summary, or empty if there is none
   */
  default Optional<String> getTuningSummary() {
    // Appends a period to the summary; a null summary gives an empty Optional.
    return Optional.ofNullable(getAnalysisSummary()).map(s -> s + ".");
  }

  /**
   * @return True if there is a supporting chart
   */
  boolean hasSupportingChart();

  /**
   * @return The name of the supporting chart
   */
  String getChartName();

  /**
   * @return The properties for the supporting chart
   */
  List<ChartProperties> getChartProperties();

  /**
   * @return The details of the analysis
   */
  Map<String, Object> getAnalysisDetails();
}
