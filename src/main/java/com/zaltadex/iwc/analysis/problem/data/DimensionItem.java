/*
 * A row in response time analysis: one item of a data dimension, with its id, name, wait time and
 * share of the total. Items are ordered by wait time, largest first, and equality and hashing rest
 * solely on the id. Name "N/A" marks the item as not applicable.
 */
package com.zaltadex.iwc.analysis.problem.data;

import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.utils.NumberUtils;

/**
 * A dimension item used in response time analysis.
 */
public class DimensionItem implements Comparable<DimensionItem> {

  private DataDimension dimension;
  private String id;
  private String name;
  private double waitTime;
  private double percentOfTotal;
  private boolean notApplicableItem = false;

  public DimensionItem(DataDimension dimension) {
    this.dimension = dimension;
  }

  public DataDimension getDimension() {
    return dimension;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
    // The name must not be null, or equals throws NullPointerException. Only an exact,
    // case-sensitive "N/A" sets the flag, and any other name clears it.
    this.notApplicableItem = name.equals("N/A");
  }

  public void setWaitTime(double waitTime) {
    this.waitTime = waitTime;
  }

  public double getWaitTime() {
    return waitTime;
  }

  public String getFormattedWaitTime() {
    return AnalysisUtils.getFormattedWaitTime(getWaitTime());
  }

  public void setPercentOfTotal(double percentOfTotal) {
    this.percentOfTotal = percentOfTotal;
  }

  public double getPercentOfTotal() {
    return percentOfTotal;
  }

  public String getFormattedPercentOfTotal() {
    return NumberUtils.formatNumber(getPercentOfTotal());
  }

  /**
   * Sets the id too, so an item marked this way can be hashed and compared even if no id was set
   * before.
   */
  public void setAsNotApplicable() {
    notApplicableItem = true;
    id = "0";
    name = "N/A";
  }

  public boolean isNotApplicable() {
    return notApplicableItem;
  }

  public boolean getNotApplicable() {
    return notApplicableItem;
  }

  /**
   * Two items are equal when their id hash codes match, so the id must be set before items go into
   * sets or maps, or hashCode throws NullPointerException.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof DimensionItem) {
      return (this.hashCode() == o.hashCode());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  /**
   * Sorts by wait time in descending order: 12.5 against 3.0 gives a positive difference and
   * returns -1, so the larger wait comes first.
   */
  public int compareTo(DimensionItem dimension) {

    double difference = waitTime - dimension.waitTime;

    if (difference > 0) {
      return -1;
    } else if (difference < 0) {
      return 1;
    } else {
      return 0;
    }
  }
}
