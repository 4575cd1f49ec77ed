/*
 * Enumerates how days are included in a baseline, with each constant carrying a fixed integer id;
 * fromId turns a stored id back into its constant.
 */
package com.zaltadex.iwc.baselines;

/** BaselineCalculation Enum Defines the methods of including days in a Baseline calculation. */
public enum BaselineCalculation {

  ALL_DAYS(1),
  WEEK_DAYS_ONLY(2),
  SAME_DAY_OF_WEEK(3);

  private final int id;

  BaselineCalculation(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public static BaselineCalculation getDefaultCalculation() {
    return WEEK_DAYS_ONLY;
  }

  /**
   * Scans values() in order, so fromId(3) returns SAME_DAY_OF_WEEK, while fromId(0) throws
   * IllegalArgumentException.
   */
  public static BaselineCalculation fromId(int id) {
    for (var calculation : BaselineCalculation.values()) {
      if (calculation.getId() == id) {
        return calculation;
      }
    }
    throw new IllegalArgumentException("Invalid BaselineCalculation ID [" + id + "]");
  }
}
