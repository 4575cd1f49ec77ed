/*
 * Reports how many temporary tables on disk a SQL statement created per execution, together with a
 * threshold value. Both summaries are always present and use the formatted per-execution count.
 * The XML holds the raw count and threshold. The details map holds only the formatted count, as a
 * string.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemAnalysisData;
import com.zaltadex.iwc.utils.NumberUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class SQLCreatedTmpDiskTablesData extends AbstractProblemAnalysisData {

  private double createdTmpDiskTablesPerExec;
  private double createdTmpDiskTablesThreshold;

  public SQLCreatedTmpDiskTablesData(Problem problem, int analysisRank, double
      problemScoreAdjustment) {
    super(problem, analysisRank, problemScoreAdjustment);
  }

  @Override
  public AnalysisType getAnalysisType() {
    return AnalysisType.SQL_CREATED_TMP_DISK_TABLES;
  }

  @Override
  public String getAnalysisSummary() {
    // Unlike the blocking analysis, this never returns null, so a summary always appears even when
    // the count is zero.
    return getFmtCreatedTmpDiskTablesPerExec() + " temp tables on disk created";
  }

  @Override
  public Optional<String> getTuningSummary() {
    // Overrides the default, which would append a period to the analysis summary, to give wording
    // phrased per execution.
    return Optional.of("Created " + getFmtCreatedTmpDiskTablesPerExec() + " temp tables on disk " +
            "per execution.");
  }

  @Override
  public String getXMLNodeName() {
    return "sqlCreatedTmpDiskTables";
  }

  public double getCreatedTmpDiskTablesPerExec() {
    return createdTmpDiskTablesPerExec;
  }

  public void setCreatedTmpDiskTablesPerExec(double createdTmpDiskTablesPerExec) {
    this.createdTmpDiskTablesPerExec = createdTmpDiskTablesPerExec;
  }

  public String getFmtCreatedTmpDiskTablesPerExec() {
    // The threshold getter below formats the same way, so the count and threshold display alike.
    return NumberUtils.formatNumber(createdTmpDiskTablesPerExec, 1);
  }

  public double getCreatedTmpDiskTablesThreshold() {
    return createdTmpDiskTablesThreshold;
  }

  public void setCreatedTmpDiskTablesThreshold(double createdTmpDiskTablesThreshold) {
    this.createdTmpDiskTablesThreshold = createdTmpDiskTablesThreshold;
  }

  public String getFmtThreshold() {
    return NumberUtils.formatNumber(createdTmpDiskTablesThreshold, 1);
  }

  @Override
  public String getInnerXML() {
    StringBuilder xmlStringBuilder = new StringBuilder();
    // This element is nested inside the outer node of the same name that toXML writes. The
    // threshold appears here and in getFmtThreshold but in neither summary.
    xmlStringBuilder.append("<sqlCreatedTmpDiskTables sqlCreatedTmpDiskTablesPerExec=\"")
        .append(getCreatedTmpDiskTablesPerExec()).append("\"")
        .append(" sqlCreatedTmpDiskTablesThreshold=\"").append(getCreatedTmpDiskTablesThreshold())
        .append("\"/>\n");
    return xmlStringBuilder.toString();
  }

  @Override
  public boolean hasSupportingChart() {
    return false;
  }

  @Override
  public Map<String, Object> getAnalysisDetails() {
    // The value is the formatted string, not the raw double, so consumers of the details map get
    // display text.
    return
        Collections
            .singletonMap("tmpDiskTablesCreated", getFmtCreatedTmpDiskTablesPerExec());
  }

}
