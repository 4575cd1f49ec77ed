/*
 * Accumulates values in a commons-math DescriptiveStatistics and reports count, sum, mean,
 * minimum, maximum, percentiles and threshold values derived from them. Values enter through the
 * addValue methods, and every getter reads the same accumulated set, so each result reflects all
 * values added so far.
 */
package com.zaltadex.iwc.analysis.utils;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

/**
 * Data statistics for a set of values.
 *
 */
public class DataSetStatistics {

   /**
    * Created once in the constructor; getDescriptiveStatistics hands out this same object, so
    * values added through it also count here.
    */
   private DescriptiveStatistics descriptiveStats;

   public DataSetStatistics() {
      descriptiveStats = new DescriptiveStatistics();
   }

   public DescriptiveStatistics getDescriptiveStatistics() {
      return descriptiveStats;
   }

   public void addValues(double[] values) {
      for (int i = 0; i < values.length; i++) {
         addValue(values[i]);
      }
   }

   /**
    * Null entries are skipped, so the count can grow by less than the array length.
    */
   public void addValues(Double[] values) {
      for (int i = 0; i < values.length; i++) {
         if (values[i] != null) {
            addValue(values[i]);
         }
      }
   }

   public void addValue(double value) {
      descriptiveStats.addValue(value);
   }

   public long getNumberOfValues() {
      return descriptiveStats.getN();
   }

   public double getPercentile(double percentile) {
      return descriptiveStats.getPercentile(percentile);
   }

   /**
    * The spread between the 75th and 25th percentiles: a P25 of 10 and a P75 of 30 give 20.
    */
   public double getInnerQuartileRange() {
      double P25 = descriptiveStats.getPercentile(25);
      return descriptiveStats.getPercentile(75) - P25;
   }

   /**
    * The percentile's value scaled by the multiplier: a P90 of 50 with multiplier 2 gives 100.
    */
   public double getLarsonThreshold(double percentile, double multiplier) {
      return descriptiveStats.getPercentile(percentile) * (multiplier);
   }

   /**
    * P75 plus multiplier times the inner quartile range: with P25 10, P75 30 and multiplier 1.5,
    * the result is 30 + 1.5 * 20 = 60.
    */
   public double getUpperBoxplotOutlier(double multiplier) {
      return descriptiveStats.getPercentile(75) + (multiplier * getInnerQuartileRange());
   }

   public double getAverage() {
      return descriptiveStats.getMean();
   }
   
   public double getMedian() {
      return descriptiveStats.getPercentile(50);
   }

   public double getMinimum() {
      return descriptiveStats.getMin();
   }

   public double getMaximum() {
      return descriptiveStats.getMax();
   }

   public double getSum() {
      return descriptiveStats.getSum();
   }

   /**
    * Returns the value at the given percentile, using the Excel percentile calculation method.
    */
   public double getPercentileExcel(double percentile) {
      // Uses the interpolation in AnalysisUtils, which sorts the array it receives, rather than
      // the library's own percentile estimate, so the result can differ from getPercentile on the
      // same data.
      return AnalysisUtils.getPercentileExcel(percentile, descriptiveStats.getValues());
   }

   public String arrayAsString() {
      double[] dataPoints = descriptiveStats.getValues();

      StringBuilder sb = new StringBuilder();
      sb.append("[");
      for (int i = 0; i < dataPoints.length; i++) {
         sb.append(dataPoints[i]);
         // The separator goes after every value except the last, so two values give "[1.0, 2.0]".
         if (i < dataPoints.length - 1) {
            sb.append(", ");
         }
      }
      sb.append("]");

      return sb.toString();
   }
}
