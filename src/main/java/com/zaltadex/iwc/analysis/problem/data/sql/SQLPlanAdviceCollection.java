/*
 * Gathers tuning advice for the execution plans of one problem, with one SQLPlanAdviceData entry
 * per plan hash that has advice. Callers add plans through addAdviceForPlan after construction.
 * The plan count, the XML and the details map are all derived from that single list, and no chart
 * is offered.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemAnalysisData;
import com.zaltadex.iwc.explainplans.domain.PlanAdvice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class SQLPlanAdviceCollection extends AbstractProblemAnalysisData
{
   private List<SQLPlanAdviceData> adviceDataList;

   public SQLPlanAdviceCollection(Problem parentProblem, int severityLevel, double severityScore)
   {
      super(parentProblem, severityLevel, severityScore);
      this.adviceDataList = new ArrayList<>();
   }
   
   public int getPlanCount()
   {
      return adviceDataList.size();
   }
   
   /**
    * An empty advice list is dropped, so getPlanCount counts only plans that have advice. A null
    * list throws NullPointerException from isEmpty. Lists that are kept are stored as given.
    */
   public void addAdviceForPlan(String planHash, List<PlanAdvice> adviceList)
   {
      // Avoid creating entries for plans with no advice
      if (!adviceList.isEmpty())
      {
         adviceDataList.add(new SQLPlanAdviceData(planHash, adviceList));
      }
   }
   
   public List<SQLPlanAdviceData> getPlanAdviceData()
   {
      // Read-only view over the live list: later additions show through it, but callers cannot
      // modify it.
      return Collections.unmodifiableList(adviceDataList);
   }

   @Override
   public AnalysisType getAnalysisType()
   {
      return AnalysisType.SQL_PLAN_ADVICE;
   }

   @Override
   public String getAnalysisSummary()
   {
      return "plan(s) include tuning advice";
   }

   @Override
   public Optional<String> getTuningSummary()
   {
      return Optional.of("Has plan(s) that include index advice.");
   }

   @Override
   public String getInnerXML()
   {
      StringBuilder xml = new StringBuilder();

      for (SQLPlanAdviceData data : adviceDataList)
      {
         // Only the plan hash goes into the XML, and the advice itself is reported through
         // getAnalysisDetails. With no plans the result is an empty string.
         xml.append("<plan hash=\"").append(data.getPlanHash()).append("\"/>\n");
      }

      return xml.toString();
   }

   @Override
   public String getXMLNodeName()
   {
      return "planAdviceAnalysis";
   }

   @Override
   public boolean hasSupportingChart()
   {
      return false;
   }

   @Override
   public Map<String,Object> getAnalysisDetails()
   {
      // Maps each plan hash to its advice strings in list order. Collectors.toMap throws
      // IllegalStateException if the same hash was added twice.
      return adviceDataList.stream()
            .collect(Collectors.toMap(SQLPlanAdviceData::getPlanHash, 
                  data -> data.getAdviceList().stream().map(PlanAdvice::getAdviceString).collect(Collectors.toList())));
   }
}
