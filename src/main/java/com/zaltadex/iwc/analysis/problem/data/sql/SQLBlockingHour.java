/*
 * Holds one hour's total wait time and its blocked wait time, plus formatted views and the blocked
 * percentage. Hours sort by blocked time, largest first.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.iwc.analysis.utils.AnalysisUtils;

/**
 * Details on the blocking for a given hour
 */
public class SQLBlockingHour implements Comparable<SQLBlockingHour> {

  private int hourNumber;
  private double totalWaitTime;
  private double blockedWaitTime;

  /**
   * The first argument is stored as the hour number used for the formatted time period and for the
   * XML.
   */
  public SQLBlockingHour(int longestOverheadHourNumber, double hourWaitTime, double hourBlockedTime) {
    this.hourNumber = longestOverheadHourNumber;
    this.totalWaitTime = hourWaitTime;
    this.blockedWaitTime = hourBlockedTime;
  }

  public int getHourNumber() {
    return hourNumber;
  }

  public String getFormattedTimePeriod() {
    return AnalysisUtils.getFormattedHourRange(hourNumber);
  }

  public double getTotalWaitTime() {
    return totalWaitTime;
  }

  public String getFormattedTotalWaitTime() {
    return AnalysisUtils.getFormattedWaitTime(totalWaitTime);
  }

  public double getBlockedWaitTime() {
    return blockedWaitTime;
  }

  public String getFormattedBlockedWaitTime() {
    return AnalysisUtils.getFormattedWaitTime(blockedWaitTime);
  }

  /**
   * A zero or negative total wait yields 0 instead of dividing by it; 15 blocked out of 60 total
   * gives (15/60)*100 = 25.
   */
  public double getPercentOfTimeBlocked() {

    double percentOfTimeBlocked = 0;

    if (totalWaitTime > 0) {
      percentOfTimeBlocked = (blockedWaitTime/totalWaitTime)*100;
    }

    return percentOfTimeBlocked;
  }

  /**
   * Descending by blocked time, so the most blocked hour comes first when the list is sorted.
   */
  public int compareTo(SQLBlockingHour blockingInfo) {

    double difference = getBlockedWaitTime() - blockingInfo.getBlockedWaitTime();

    if (difference > 0) {
      return -1;
    } else if (difference < 0) {
      return 1;
    } else {
      return 0;
    }
  }

}
