/*
 * Records which execution plans one SQL statement has used and reports that its plan changed.
 * After construction, callers fill four sources: new plan hashes, recent plan hashes, plan hashes
 * from earlier polling, and one earlier sampled plan with its time range. Where new plans exist,
 * they take precedence over recent ones in the details map, the XML and the chart. Whether plans
 * count as polled depends only on the database version, and that flag decides both whether a chart
 * is offered and which details are reported.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemHistoricalAnalysisData;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.ChartTitleBuilder;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.data.trends.TrendDataParameterSelectionMode;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class SQLPlanStabilityData extends AbstractProblemHistoricalAnalysisData
{
   private List<String> newPlanHashes;
   private String previousSampledPlanHash;
   /**
    * Two elements, start then end, always set together by setPreviousSampledPlan; null until that
    * method is called.
    */
   private long[] previousSampledPlanTimeRange;
   private List<String> previousPolledPlanHashes;
   /**
    * addRecentPlanHashesAsList keeps a list only when it holds two or more hashes, but
    * addRecentPlanHash appends without that check, so this list can end up holding a single hash.
    */
   private List<String> recentPlanHashes;
   
   public SQLPlanStabilityData(Problem parentProblem, int severityLevel, double severityScore, long historicalStartTime)
   {
      super(parentProblem, severityLevel, severityScore, historicalStartTime);
   }

   @Override
   public AnalysisType getAnalysisType()
   {
      return AnalysisType.SQL_PLAN_STABILITY;
   }

   @Override
   public String getAnalysisSummary()
   {
      return "plan has changed";
   }

   @Override
   public Optional<String> getTuningSummary()
   {
      return Optional.of("Is utilizing multiple plans.");
   }

   @Override
   public boolean hasSupportingChart()
   {
      return getPlansArePolled();
   }

   @Override
   public List<ChartProperties> getChartProperties()
   {
      // Returns null, not an empty list, when plans are not polled.
      if (!hasSupportingChart())
      {
         return null;
      }

      ProblemSQLStatement problem = (ProblemSQLStatement)getProblem();
      
      TrendChartProperties trendProperties = new TrendChartProperties(problem.getDatabase(), TrendChart.TOP_PLANS_FOR_SQL);

      trendProperties.setFixedParameter(problem.getHash(), problem.getName());

      // With earlier polled hashes, the chart shows exactly those plans plus either the new plans
      // or, when there are none, the recent plans. The recent branch checks only for null, so a
      // single hash added by addRecentPlanHash is still charted.
      if (previousPolledPlanHashes != null)
      {
         // Specific plans were found
         trendProperties.setParameterSelectionMode(TrendDataParameterSelectionMode.USER_DEFINED);
         
         for(String planHash : previousPolledPlanHashes)
         {
            trendProperties.addUserDefinedParameter(planHash, planHash);
         }

         if (getNewPlansExist())
         {
            for (String planHash : newPlanHashes)
            {
               trendProperties.addUserDefinedParameter(planHash, planHash);
            }
         }
         else if (recentPlanHashes != null)
         {
            for (String planHash : recentPlanHashes)
            {
               trendProperties.addUserDefinedParameter(planHash, planHash);
            }
         }
      }
      else
      {
         // Without earlier polled hashes, the chart falls back to the top 20 plans for the
         // statement.
         trendProperties.setParameterSelectionMode(TrendDataParameterSelectionMode.TOP_PARAMETERS);
         trendProperties.setTopN(20);
      }
      
      trendProperties.setShowAllOthers(false);
      trendProperties.setGranularity(TrendDataGranularity.DAY);
      trendProperties.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
      // The chart spans from the historical start time to the analysis start, at one point per
      // day.
      trendProperties.getTemporalProperties().setCustomDateRange(getHistoricalStartTime(), problem.getAnalysisStartTime());

      String titleDescription = ChartTitleBuilder.getTitleDescriptionLine(trendProperties);
      trendProperties.getChartAttributes().getChartTitle().addLine(titleDescription);

      return chartPropertiesAsList(trendProperties);
   }

   @Override
   public Map<String,Object> getAnalysisDetails()
   {
      Map<String,Object> detailsMap = new HashMap<>();
      
      boolean plansArePolled = getPlansArePolled();
      boolean newPlansExist = getNewPlansExist();
      detailsMap.put("plansPolled", plansArePolled);
      detailsMap.put("newPlansExists", newPlansExist);
      if (plansArePolled)
      {
         // Holds the new plan hashes if any, otherwise the recent ones; the recent array is empty
         // unless at least two recent hashes are set.
         detailsMap.put("plans", getNewOrRecentPlanHashes());
         if (newPlansExist)
         {
            detailsMap.put("newPlanCount", getNumberOfNewPlans());
            // The cast assumes the owning problem is a ProblemSQLStatement, as getChartProperties
            // also does; any other Problem type throws ClassCastException.
            detailsMap.put("averageExecutionTimeIncreased", ((ProblemSQLStatement)getProblem()).getAverageExecutionTimeIncreased());
         }
      }
      else if (newPlansExist)
      {
         // Without polling, the earlier sampled plan is reported only when new plans exist. If
         // setPreviousSampledPlan was never called, the hash is null and the time range is an
         // empty string.
         detailsMap.put("previousSampledPlan", previousSampledPlanHash);
         detailsMap.put("previousSampledPlanTimeRange", getFormattedTimeRangeForPreviousSampledPlanHash());
      }

      return detailsMap;
   }

   public boolean getPlansArePolled()
   {
      DatabaseVersion databaseVersion = getProblem().getDatabase().getDatabaseVersion();
      // A null database version counts as not polled, which also turns the chart off.
      return (databaseVersion != null) ? PlanUtils.isPlanPollSupported(databaseVersion) : false;
   }

   public void addNewPlanHashesAsList(List<String> list)
   {
      // A null or an empty list clears the field, so getNewPlansExist stays false. A non-empty
      // list is stored by reference, so later addNewPlanHash calls append to the caller's list.
      if (list != null && !list.isEmpty())
      {
         this.newPlanHashes = list;
      }
      else
      {
         this.newPlanHashes = null;
      }
   }
   
   public void addNewPlanHash(String planHash)
   {
      if (newPlanHashes == null)
      {
         newPlanHashes = new ArrayList<String>();
      }
      newPlanHashes.add(planHash);
   }
   
   public int getNumberOfNewPlans()
   {
      return (newPlanHashes != null) ? newPlanHashes.size() : 0;
   }
   
   public boolean getNewPlansExist()
   {
      return (newPlanHashes != null && !newPlanHashes.isEmpty());
   }
   
   public String[] getNewPlanHashes()
   {
      if (getNewPlansExist())
      {
         return newPlanHashes.toArray(new String[newPlanHashes.size()]);
      }

      return new String[0];
   }
   
   public String[] getNewOrRecentPlanHashes()
   {
      return (getNewPlansExist()) ? getNewPlanHashes() : getRecentPlanHashes();
   }
   
   public void addPreviouslyPolledPlanHashesAsList(List<String> list)
   {
      // Stored as given, including null or empty. A non-null empty list still switches the chart
      // to user-defined plans, with only the new or recent plans added.
      this.previousPolledPlanHashes = list;
   }

   public void addPreviouslyPolledPlanHash(String planHash)
   {
      if (previousPolledPlanHashes == null)
      {
         previousPolledPlanHashes = new ArrayList<>();
      }
      
      previousPolledPlanHashes.add(planHash);
   }

   public void setPreviousSampledPlan(String hash, long startTime, long endTime)
   {
      this.previousSampledPlanHash = hash;
      // Both ends are always written together, so getInnerXML can index the array whenever a hash
      // was set here.
      this.previousSampledPlanTimeRange = new long[] { startTime, endTime };
   }
   
   public String getPreviousSampledPlanHash()
   {
      return this.previousSampledPlanHash;
   }
   
   public String getFormattedTimeRangeForPreviousSampledPlanHash()
   {
      String formattedTimeRange = "";
      // Both times must be positive, or the result is an empty string. For example, a start of 0
      // yields "", while two positive times give "(start to end)" in the short day format.
      if (previousSampledPlanTimeRange != null && previousSampledPlanTimeRange.length > 1
            && previousSampledPlanTimeRange[0] > 0 && previousSampledPlanTimeRange[1] > 0)
      {
         DateFormat shortDateFormat = DateFormatFactory.getShortDayFormat();
         formattedTimeRange = "(" + shortDateFormat.format(new Date(previousSampledPlanTimeRange[0])) + " to " +
               shortDateFormat.format(new Date(previousSampledPlanTimeRange[1])) + ")";
      }
      
      return formattedTimeRange;
   }
   
   public void addRecentPlanHashesAsList(List<String> list)
   {
      // A list of zero or one hash clears the field. For example, a single-element list leaves
      // recentPlanHashes null, so getMultiplePlansDetected returns false.
      if (list != null && list.size() > 1)
      {
         this.recentPlanHashes = list;
      }
      else
      {
         this.recentPlanHashes = null;
      }
   }
   
   public void addRecentPlanHash(String planHash)
   {
      if (recentPlanHashes == null)
      {
         recentPlanHashes = new ArrayList<String>();
      }
      recentPlanHashes.add(planHash);
   }
   
   public boolean getMultiplePlansDetected()
   {
      return (recentPlanHashes != null && recentPlanHashes.size() > 1);
   }
   
   public String[] getRecentPlanHashes()
   {
      if (getMultiplePlansDetected())
      {
         return recentPlanHashes.toArray(new String[recentPlanHashes.size()]);
      }

      return new String[0];
   }

   @Override
   public String getXMLNodeName()
   {
      return "planStabilityAnalysis";
   }

   @Override
   public String getInnerXML()
   {
      // Output is empty when there are neither new plans nor at least two recent plans, even if a
      // previous sampled or polled plan was recorded.
      if (!getNewPlansExist() && (!getMultiplePlansDetected()))
      {
         return "";
      }

      StringBuilder xml = new StringBuilder();
      xml.append("<planList historicalStartTime=\"").append(getHistoricalStartTime()).append("\">\n");
      
      // New plans win over recent plans, and the element name tells readers which set was written.
      List<String> planHashList = newPlanHashes;
      String nodeName = "newPlan";
      if (!getNewPlansExist())
      {
         planHashList = recentPlanHashes;
         nodeName = "recentPlan";
      }

      for (String planHash : planHashList)
      {
         xml.append("<").append(nodeName).append(" hash=\"").append(planHash).append("\"/>\n");
      }

      // Written only when the hash has text. The times go out as raw milliseconds, unlike the
      // formatted range in the details map.
      if (StringUtils.hasText(previousSampledPlanHash))
      {
         xml.append("<previousSampledPlan hash=\"").append(previousSampledPlanHash)
               .append("\" startTime=\"").append(previousSampledPlanTimeRange[0])
               .append("\" endTime=\"").append(previousSampledPlanTimeRange[1]).append("\"/>\n");
      }
      
      if (previousPolledPlanHashes != null)
      {
         for (String planHash : previousPolledPlanHashes)
         {
            xml.append("<previousPolledPlan hash=\"").append(planHash).append("\"/>\n");
         }
      }
      
      xml.append("</planList>\n");

      return xml.toString();
   }

}
