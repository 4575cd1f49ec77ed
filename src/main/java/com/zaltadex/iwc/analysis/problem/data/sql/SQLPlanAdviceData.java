/*
 * Pairs one plan hash with the advice found for it; the constructor keeps the caller's list
 * reference, so later changes to that list show through getAdviceList.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.explainplans.domain.PlanAdvice;

import java.util.List;

public class SQLPlanAdviceData
{
   private String planHash;
   private List<PlanAdvice> adviceList;
   
   public SQLPlanAdviceData(String planHash, List<PlanAdvice> adviceList)
   {
      this.planHash = planHash;
      this.adviceList = adviceList;
   }

   public String getPlanHash()
   {
      return planHash;
   }

   public List<PlanAdvice> getAdviceList()
   {
      return adviceList;
   }
   
}
