/*
 * Holds one hour's ratio of rows examined to rows sent and orders instances highest ratio first,
 * so sorting a list puts the worst hours at the front.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.utils.NumberUtils;

public class SQLRowsExaminedRatioForHour implements Comparable<SQLRowsExaminedRatioForHour>
{
   private int hourNumber;
   private double rowsExaminedRatio;

   public SQLRowsExaminedRatioForHour(int hourNumber, double rowsExaminedRatio)
   {
      this.hourNumber = hourNumber;
      this.rowsExaminedRatio = rowsExaminedRatio;
   }

   public int getHourNumber()
   {
      return this.hourNumber;
   }
   
   public String getFormattedTimePeriod()
   {
      return AnalysisUtils.getFormattedHourRange(hourNumber);
   }

   public double getRowsExaminedRatio()
   {
      return this.rowsExaminedRatio;
   }
   
   public String getFormattedRowsExaminedRatio()
   {
      // Appends :1 to the ratio formatted with precision argument 1, so the text reads as examined
      // rows per sent row.
      return NumberUtils.formatNumber(getRowsExaminedRatio(), 1) + ":1";
   }
   
   @Override
   public String toString()
   {
      return AnalysisUtils.getFormattedHourRange(hourNumber) + " had high ratio of rows examined [" + rowsExaminedRatio + "]";
   }

   @Override
   public int compareTo(SQLRowsExaminedRatioForHour o)
   {
      double diff = this.rowsExaminedRatio - o.rowsExaminedRatio;

      // The comparison is reversed: for ratios 12.0 and 3.5, diff is 8.5, so the result is -1 and
      // the larger ratio sorts first. A NaN ratio fails both tests and compares equal to
      // everything.
      return (diff > 0d) ? -1 : (diff < 0d) ? 1 : 0;
   }
}
