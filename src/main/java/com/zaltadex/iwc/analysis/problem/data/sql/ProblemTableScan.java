/*
 * Holds one table scan: its position number, its text, and a statistic with a description. Scans
 * sort by statistic value, largest first.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

/**
 * Details regarding a table scan
 */
public class ProblemTableScan implements Comparable<ProblemTableScan> {

  private int index;
  private String text;
  private String statisticDescription;
  private double statisticValue;

  public ProblemTableScan(int indexNumber, String scanText, String statisticDescription, double
      statisticValue) {
    this.index = indexNumber;
    this.text = scanText;
    this.statisticDescription = statisticDescription;
    this.statisticValue = statisticValue;
  }

  public int getIndex() {
    return index;
  }

  public String getText() {
    return text;
  }

  public String getScanStatisticDescription() {
    return statisticDescription;
  }

  public double getScanStatisticValue() {
    return statisticValue;
  }

  /**
   * Example: a scan with value 40 against one with 10 gives difference 30, returns -1 and comes
   * first; equal values return 0.
   */
  public int compareTo(ProblemTableScan scan) {

    double difference = getScanStatisticValue() - scan.getScanStatisticValue();

    if (difference > 0) {
      return -1;
    } else if (difference < 0) {
      return 1;
    } else {
      return 0;
    }
  }
}
