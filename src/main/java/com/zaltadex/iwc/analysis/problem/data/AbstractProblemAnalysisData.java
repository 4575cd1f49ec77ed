/*
 * Holds what every problem analysis result shares: its problem, its rank and its score adjustment.
 * It also turns a result into XML by wrapping the subclass's inner XML in a node named by the
 * subclass. Subclasses supply the summary, the XML node name and inner XML, and whether there is a
 * chart. The chart name and chart properties default to null, so a subclass with a chart must
 * override them. Results sort by ascending rank.
 */
package com.zaltadex.iwc.analysis.problem.data;

import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.charts.ChartProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of a problem analysis is stored in an object for future processing, such as
 * generating a report.
 */
public abstract class AbstractProblemAnalysisData implements ProblemAnalysisData {

  private Problem problem;
  private double problemScoreAdjustment;
  private int analysisRank;

  public AbstractProblemAnalysisData(Problem problem, int analysisRank, double problemScoreAdjustment) {
    this.problem = problem;
    this.analysisRank = analysisRank;
    this.problemScoreAdjustment = problemScoreAdjustment;
  }

  @Override
  public final Problem getProblem() {
    return problem;
  }

  @Override
  public double getProblemScoreAdjustment() {
    return problemScoreAdjustment;
  }

  @Override
  public final int getAnalysisRank() {
    return analysisRank;
  }

  @Override
  public abstract String getAnalysisSummary();

  public abstract String getXMLNodeName();

  public abstract String getInnerXML();

  @Override
  public abstract boolean hasSupportingChart();

  /**
   * Default for analyses without a chart; subclasses whose hasSupportingChart returns true are
   * expected to override this and getChartProperties.
   */
  @Override
  public String getChartName() {
    return null;
  }

  @Override
  public List<ChartProperties> getChartProperties() {
    return null;
  }

  @Override
  public final String toXML() {

    String xmlNodeName = getXMLNodeName();
    // Attribute values are appended as they are, with no escaping; for node "blockingAnalysis",
    // rank 2 and adjustment 0.5 this writes <blockingAnalysis rank="2" adj="0.5"> plus a newline,
    // then the inner XML, then the closing tag.
    StringBuilder xmlStringBuilder = new StringBuilder().append("<").append(xmlNodeName).append(" " +
        "rank=\"").append(getAnalysisRank()).append("\" adj=\"").append(getProblemScoreAdjustment())
        .append("\">\n");

    xmlStringBuilder.append(getInnerXML());

    xmlStringBuilder.append("</").append(xmlNodeName).append(">\n");

    return xmlStringBuilder.toString();
  }

  /**
   * Lower rank sorts first: comparing rank 1 with rank 3 gives 1 - 3 = -2. Equal ranks compare as
   * 0, so the score adjustment plays no part in ordering.
   */
  @Override
  public int compareTo(ProblemAnalysisData analysis) {

    // Compare based on importance
    int rankComparison = this.getAnalysisRank() - analysis.getAnalysisRank();

    return rankComparison;
  }

  /**
   * Returns a list containing the given chart properties.
   *
   * @param chartProperties Chart properties
   * @return A list of chart properties
   */
  protected List<ChartProperties> chartPropertiesAsList(ChartProperties chartProperties) {

    // Builds a mutable list of capacity one, so a single chart can satisfy the list-returning
    // getChartProperties contract.
    List<ChartProperties> chartProperitesList = new ArrayList<>(1);
    chartProperitesList.add(chartProperties);

    return chartProperitesList;
  }
}
