/*
 * Holds one named contributor to a file's wait time together with its share of the total as a
 * percentage. Items sort from largest wait time down, and ties are broken by name. One shared
 * formatter renders the share with at most one decimal place and no digit grouping.
 */
package com.zaltadex.iwc.iostats.data;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FileDetailDimensionItem implements Comparable<FileDetailDimensionItem> {

  private static final NumberFormat PERC_FORMATTER = new DecimalFormat();
  private static final String PERCENT_SIGN = "%";
  static {
    PERC_FORMATTER.setGroupingUsed(false);
    PERC_FORMATTER.setMaximumFractionDigits(1);
  }
  private String name;
  private double waitTime;
  private double percentageOfTotalWaitTime;

  public FileDetailDimensionItem(String name, double waitTime, double totalWaitTime) {
    this.name = name;
    this.waitTime = waitTime;
    // The share is computed once, here. For example, waitTime 3 over totalWaitTime 12 gives 25.0.
    // This is double division, so a zero total yields Infinity, or NaN when waitTime is also zero,
    // rather than throwing.
    this.percentageOfTotalWaitTime = 100D * waitTime / totalWaitTime;
  }

  public String getName() {
    return name;
  }

  public double getWaitTime() {
    return waitTime;
  }

  public double getPercentageOfTotalWaitTime() {
    return percentageOfTotalWaitTime;
  }

  /**
   * Comparison based on waitTime first (descending) and name second.
   */
  @Override
  public int compareTo(FileDetailDimensionItem o) {
    if (this.waitTime > o.waitTime) {
      return -1;
    } else if (this.waitTime < o.waitTime) {
      return 1;
    } else {
      // When wait times are equal, names are compared in natural String order. This gives a fixed
      // order for ties, and a null name throws at this point.
      return name.compareTo(o.name);
    }
  }

  public String getFormattedPercentageOfTotalWaitTime() {
    // With a dot as the locale's decimal separator, 33.333 renders as "33.3%" and 25.0 renders as
    // "25%", because no minimum fraction digits are set.
    return PERC_FORMATTER.format(percentageOfTotalWaitTime) + PERCENT_SIGN;
  }

}
