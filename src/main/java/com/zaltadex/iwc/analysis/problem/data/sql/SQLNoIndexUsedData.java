/*
 * Holds, for one problem, the share of executions that used no index and the rows examined per
 * execution, together with the thresholds they were judged against. All four values are set
 * through setters after construction and stay 0.0 until then. The summary text and the details map
 * show only the formatted no-index percentage, while the inner XML writes all four raw values. No
 * chart is offered.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemAnalysisData;
import com.zaltadex.iwc.utils.NumberUtils;

import java.util.Collections;
import java.util.Map;

public class SQLNoIndexUsedData extends AbstractProblemAnalysisData
{
   /**
    * Percentage of executions that used no index; both the summary and the details map are built
    * from its formatted form.
    */
   private double noIndexUsedPerExecPct;
   private double rowsExaminedPerExec;
   /**
    * The thresholds are only stored and reported: nothing in this class compares the measured
    * values against them.
    */
   private double noIndexUsedThreshold;
   private double rowsExaminedThreshold;
   
   public SQLNoIndexUsedData(Problem parentProblem, int severityLevel, double severityScore)
   {
      super(parentProblem, severityLevel, severityScore);
   }

   @Override
   public AnalysisType getAnalysisType()
   {
      return AnalysisType.SQL_NO_INDEX_USED;
   }

   @Override
   public String getAnalysisSummary()
   {
      // Uses the same formatted text as the details map entry, so the two always agree.
      return "no index used " + getFmtNoIndexUsedPerExecPct() + "% of the time";
   }
   
   @Override
   public String getXMLNodeName()
   {
      return "sqlNoIndexUsed";
   }

   /**
    * @return the noIndexUsedPerExecPct
    */
   public double getNoIndexUsedPerExecPct()
   {
      return noIndexUsedPerExecPct;
   }
   
   public String getFmtNoIndexUsedPerExecPct()
   {
      return NumberUtils.formatNumber(noIndexUsedPerExecPct, 1);
      
   }

   /**
    * @param noIndexUsedPerExecPct the noIndexUsedPerExecPct to set
    */
   public void setNoIndexUsedPerExecPct(double noIndexUsedPerExecPct)
   {
      this.noIndexUsedPerExecPct = noIndexUsedPerExecPct;
   }

   /**
    * @return the rowsExaminedPerExec
    */
   public double getRowsExaminedPerExec()
   {
      return rowsExaminedPerExec;
   }

   /**
    * @return the formatted rowsExaminedPerExec
    */
   public String getFmtRowsExaminedPerExec()
   {
      return NumberUtils.formatNumber(rowsExaminedPerExec, 1);
   }

   /**
    * @param rowsExaminedPerExec the rowsExaminedPerExec to set
    */
   public void setRowsExaminedPerExec(double rowsExaminedPerExec)
   {
      this.rowsExaminedPerExec = rowsExaminedPerExec;
   }

   /**
    * @return the noIndexUsedThreshold
    */
   public double getNoIndexUsedThreshold()
   {
      return noIndexUsedThreshold;
   }
   
   /**
    * @return the formatted NoIndexUsedThreshold
    */
   public String getFmtNoIndexUsedThreshold()
   {
      return NumberUtils.formatNumber(noIndexUsedThreshold,1);
   }

   /**
    * @param noIndexUsedThreshold the noIndexUsedThreshold to set
    */
   public void setNoIndexUsedThreshold(double noIndexUsedThreshold)
   {
      this.noIndexUsedThreshold = noIndexUsedThreshold;
   }

   /**
    * @return the rowsExaminedThreshold
    */
   public double getRowsExaminedThreshold()
   {
      return rowsExaminedThreshold;
   }

   /**
    * @return the formatted RowsExaminedThreshold
    */
   public String getFmtRowsExaminedThreshold()
   {
      return NumberUtils.formatNumber(rowsExaminedThreshold,1);
   }

   /**
    * @param rowsExaminedThreshold the rowsExaminedThreshold to set
    */
   public void setRowsExaminedThreshold(double rowsExaminedThreshold)
   {
      this.rowsExaminedThreshold = rowsExaminedThreshold;
   }

   @Override
   public String getInnerXML()
   {
      StringBuilder xml = new StringBuilder();
      
      // Appends the raw doubles, so they appear in Java's default double text (for example 12.5,
      // or 1.0E7 for large values) rather than the formatted strings. The percentage attribute is
      // named sqlNoIndexUsedPerExecPct, and anything reading this XML relies on these attribute
      // names.
      xml.append("<sqlNoIndexUsedData sqlNoIndexUsedPerExecPct=\"").append(getNoIndexUsedPerExecPct())
         .append("\" noIndexUsedThreshold=\"").append(getNoIndexUsedThreshold())
         .append("\" rowsExaminedPerExec=\"").append(getRowsExaminedPerExec());
      xml.append("\" rowsExaminedThreshold=\"").append(getRowsExaminedThreshold());
      xml.append("\"/>\n");
      
      return xml.toString();
   }

   @Override
   public boolean hasSupportingChart()
   {
      return false;
   }

   @Override
   public Map<String,Object> getAnalysisDetails()
   {
      // Returns an immutable single-entry map keyed noIndexUsed, so callers cannot add further
      // entries to it.
      return Collections.singletonMap("noIndexUsed", getFmtNoIndexUsedPerExecPct());
   }
}
