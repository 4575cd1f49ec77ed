package com.zaltadex.iwc.analysis.utils;

import java.util.Arrays;

/**
 * A small-footprint version of {@link DataSetStatistics} for collectors that keep many sets in
 * memory: the values are held in a plain array that grows as needed, and only the sum, average
 * and Excel-style percentile are offered.
 */
public class DataSetStatisticsLite {

   private static final int INITIAL_CAPACITY = 16;

   private double[] values = new double[INITIAL_CAPACITY];
   private int numberOfValues;
   private double sum;

   public void addValue(double value) {
      if (numberOfValues == values.length) {
         // Doubles the array when full (16, 32, 64 and so on), so adding stays cheap on average.
         values = Arrays.copyOf(values, values.length * 2);
      }
      values[numberOfValues++] = value;
      // The running sum lets getSum and getAverage answer without a pass over the values.
      sum += value;
   }

   public int getNumberOfValues() {
      return numberOfValues;
   }

   public double getSum() {
      return sum;
   }

   /**
    * The mean of the values, or NaN when there are none.
    */
   public double getAverage() {
      return numberOfValues == 0 ? Double.NaN : sum / numberOfValues;
   }

   /**
    * Returns the value at the given percentile, using the Excel percentile calculation method;
    * 0 when there are no values.
    */
   public double getPercentileExcel(double percentile) {
      // A copy is sorted, so the values keep the order they were added in.
      return AnalysisUtils.getPercentileExcel(percentile, Arrays.copyOf(values, numberOfValues));
   }

   /**
    * Removes all values.
    */
   public void clear() {
      // A new array drops any grown capacity, so a cleared set is back to 16 slots.
      values = new double[INITIAL_CAPACITY];
      numberOfValues = 0;
      sum = 0;
   }

   public String arrayAsString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[");
      // Only the first numberOfValues slots hold values; the rest is spare capacity.
      for (int i = 0; i < numberOfValues; i++) {
         sb.append(values[i]);
         if (i < numberOfValues - 1) {
            sb.append(", ");
         }
      }
      sb.append("]");

      return sb.toString();
   }
}
