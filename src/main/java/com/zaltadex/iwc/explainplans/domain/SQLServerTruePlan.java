/*
 * Collects the XML of a SQL Server plan, which may arrive in several chunks through
 * appendPlanText, together with its handle, statement offsets and timestamp. Two marker texts
 * stand for an empty plan and a plan too large to return. getPlanExists is true only for non-empty
 * text that is neither marker. The plan is offered only as XML; asking it for rows throws.
 */
package com.zaltadex.iwc.explainplans.domain;

import java.sql.Timestamp;
import java.util.Date;

public class SQLServerTruePlan implements ExplainPlan
{
    /**
     * A plan counts as empty or large only when the whole collected text equals the marker
     * exactly.
     */
    public static String EMPTY_PLAN = "<Empty/>";
    public static String LARGE_PLAN = "<Large/>";
    
    private String planHashValue;
    private Date timestamp;
    private String planHandle;
    private long startOffset;
    private long endOffset;
    private StringBuilder planXML;
    
    public SQLServerTruePlan(String planHashValue)
    {
      this.planHashValue = planHashValue;
    }
    
    /**
     * The buffer is created on the first call, so before any append the plan XML is null rather
     * than an empty string.
     */
    public void appendPlanText(String planText)
    {
        if (planXML == null)
        {
            planXML = new StringBuilder();
        }
        planXML.append(planText);
    }
    
    public boolean getPlanExists()
    {
        return ((planXML != null) && (planXML.length() > 0) && !isEmptyPlan() && !isLargePlan());
    }
    
    public boolean isEmptyPlan()
    {
        return ((planXML != null) && (planXML.toString().equals(EMPTY_PLAN)));
    }
    
    public boolean isLargePlan()
    {
        return ((planXML != null) && (planXML.toString().equals(LARGE_PLAN)));
    }
    
    public String getPlanHash()
    {
      return planHashValue;
    }
    
    public Date getTimestamp()
    {
      return timestamp;
    }
    
    /**
     * The SQL Timestamp is stored and returned as a plain Date.
     */
    public void setTimestamp(Timestamp timestamp)
    {
      this.timestamp = timestamp;
    }
    
    public String getPlanHandle()
    {
      return planHandle;
    }
    
    public void setPlanHandle(String planHandle)
    {
      this.planHandle = planHandle;
    }
    
    public long getStartOffset()
    {
      return startOffset;
    }
    
    public void setStartOffset(long startOffset)
    {
      this.startOffset = startOffset;
    }
    
    public long getEndOffset()
    {
      return endOffset;
    }
    
    public void setEndOffset(long endOffset)
    {
      this.endOffset = endOffset;
    }

  @Override
  public PlanRow[] getPlanRows() {
    throw new UnsupportedOperationException("Plans rows not supported for SQL Server True Plans");
  }

  /**
   * Returns null when nothing was appended, and the same null is passed on by
   * getFormattedPlanText.
   */
  public String getPlanXML()
  {
    return planXML == null? null : planXML.toString();
  }

  @Override
  public String getFormattedPlanText()
  {
    return getPlanXML();
  }
}
