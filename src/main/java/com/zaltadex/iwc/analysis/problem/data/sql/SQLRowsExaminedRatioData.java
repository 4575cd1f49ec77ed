/*
 * Reports the hours in which one SQL statement examined many rows for each row it sent. Callers
 * add one SQLRowsExaminedRatioForHour per flagged hour, then set the number of hours over the
 * threshold and the threshold itself. The summary uses that count, while the XML and the details
 * map list the individual hours. Two hourly charts, one of rows examined and one of rows sent,
 * support the analysis.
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
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SQLRowsExaminedRatioData extends AbstractProblemAnalysisData
{
   /**
    * Kept in insertion order until getTopHoursByRowsExaminedRatio sorts it in place; the XML and
    * the details map use whatever order the list holds at that moment.
    */
   private List<SQLRowsExaminedRatioForHour> topHoursByRowsExaminedRatio = new ArrayList<>();
   private int numberOfHoursExceedingThreshold;
   private double rowsExaminedToRowsSentThreshold;

   public SQLRowsExaminedRatioData(Problem parentProblem, int severityLevel, double severityScore)
   {
      super(parentProblem, severityLevel, severityScore);
   }

   @Override
   public AnalysisType getAnalysisType()
   {
      return AnalysisType.SQL_ROWS_EXAMINED_RATIO;
   }

   @Override
   public String getAnalysisSummary()
   {
      // The count comes from setNumberOfHoursExceedingThreshold, not from the size of the hour
      // list, so the two can differ.
      return this.getNumberOfHoursWithExecutions() + " hours had excessive rows examined";
   }
   
   @Override
   public String getXMLNodeName()
   {
      return "rowsExaminedRatioAnalysis";
   }

   public void addRowsExaminedRatioForHour(SQLRowsExaminedRatioForHour rowsExaminedRatioForHour)
   {
      topHoursByRowsExaminedRatio.add(rowsExaminedRatioForHour);
   }
   
   public List<SQLRowsExaminedRatioForHour> getTopHoursByRowsExaminedRatio()
   {
      // Sorts the shared list in place, highest ratio first, and returns the list itself rather
      // than a copy, so a caller's changes affect this object.
      Collections.sort(topHoursByRowsExaminedRatio);
      return topHoursByRowsExaminedRatio;
   }
   
   public int getNumberOfHoursWithExecutions()
   {
      return numberOfHoursExceedingThreshold;
   }

   public void setNumberOfHoursExceedingThreshold(int numberOfHoursExceedingThreshold)
   {
      this.numberOfHoursExceedingThreshold = numberOfHoursExceedingThreshold;
   }

   /**
    * @return the rowsExaminedToRowsSentThreshold
    */
   public double getRowsExaminedToRowsSentThreshold()
   {
      return rowsExaminedToRowsSentThreshold;
   }

   /**
    * @param rowsExaminedToRowsSentThreshold the rowsExaminedToRowsSentThreshold to set
    */
   public void setRowsExaminedToRowsSentThreshold(double rowsExaminedToRowsSentThreshold)
   {
      this.rowsExaminedToRowsSentThreshold = rowsExaminedToRowsSentThreshold;
   }

   @Override
   public String getInnerXML()
   {
      StringBuilder xml = new StringBuilder();
      
      // The threshold and the ratios are written as raw doubles, and each hour element carries its
      // hour number and ratio.
      xml.append("<rowsExaminedData numHoursExceed=\"").append(numberOfHoursExceedingThreshold).append("\"");
      xml.append(" threshold=\"").append(rowsExaminedToRowsSentThreshold).append("\"");
      xml.append(">\n");
      
      for (SQLRowsExaminedRatioForHour ratioForHour : topHoursByRowsExaminedRatio)
      {
         xml.append("<hour number=\"").append(ratioForHour.getHourNumber()).append("\"")
               .append(" rowsExaminedToRowsSent=\"").append(ratioForHour.getRowsExaminedRatio()).append("\"").append("/>\n");
      }
      
      xml.append("</rowsExaminedData>\n");
      
      return xml.toString();
   }

   @Override
   public boolean hasSupportingChart()
   {
      return true;
   }
 
   @Override
   public List<ChartProperties> getChartProperties()
   {
      TrendChartProperties chartProperties;
      List<ChartProperties> chartPropertiesList = new ArrayList<>();
      
      ProblemSQLStatement problem = (ProblemSQLStatement)getProblem();

      // Computed once and applied to both charts; when it is null, neither chart gets an hour
      // range.
      int[] analysisHourRange = AnalysisUtils.getTrendDataHourRange(problem.getAnalysisEndTime());

      chartProperties = new TrendChartProperties(problem.getDatabase(), TrendChart.ONE_SQL_STATISTIC);
      chartProperties.setFixedParameter(problem.getHash(), problem.getName());
      chartProperties.setSQLStatisticType(SQLStatisticType.ROWS_EXAMINED);
      chartProperties.setShowAllHours(true);
      
      chartProperties.setGranularity(TrendDataGranularity.HOUR);
      chartProperties.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
      // On both charts, the start and end of the custom date range are both the analysis start
      // time.
      chartProperties.getTemporalProperties().setCustomDateRange(problem.getAnalysisStartTime(), problem.getAnalysisStartTime());
      if (analysisHourRange != null)
      {
         chartProperties.getTemporalProperties().setHourRange(analysisHourRange[0], analysisHourRange[1]);
      }

      ChartTitleBuilder.addTitle(chartProperties, false, true, true);
      
      chartPropertiesList.add(chartProperties);
      
      chartProperties = new TrendChartProperties(problem.getDatabase(), TrendChart.ONE_SQL_STATISTIC);
      chartProperties.setFixedParameter(problem.getHash(), problem.getName());
      // The second chart repeats the first chart's setup for rows sent; only the statistic and the
      // value-axis multiplier differ.
      chartProperties.setSQLStatisticType(SQLStatisticType.ROWS_SENT);
      chartProperties.setShowAllHours(true);
      
      chartProperties.setGranularity(TrendDataGranularity.HOUR);
      chartProperties.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
      chartProperties.getTemporalProperties().setCustomDateRange(problem.getAnalysisStartTime(), problem.getAnalysisStartTime());
      chartProperties.getChartAttributes().setValueAxisMultiplier(0, 5.0);
      if (analysisHourRange != null)
      {
         chartProperties.getTemporalProperties().setHourRange(analysisHourRange[0], analysisHourRange[1]);
      }

      ChartTitleBuilder.addTitle(chartProperties, false, true, true);
      
      chartPropertiesList.add(chartProperties);

      return chartPropertiesList;
   }

   @Override
   public Map<String,Object> getAnalysisDetails()
   {
      // LinkedHashMap keeps the list's current order. If two hours format to the same period, the
      // merge function keeps the first one instead of letting toMap throw.
      return topHoursByRowsExaminedRatio.stream()
            .collect(Collectors.toMap(SQLRowsExaminedRatioForHour::getFormattedTimePeriod, 
                  SQLRowsExaminedRatioForHour::getFormattedRowsExaminedRatio, (v1, v2) -> v1, LinkedHashMap::new));
   }

   @Override
   public String getChartName()
   {
      return "Rows Examined to Rows Sent";
   }
}
