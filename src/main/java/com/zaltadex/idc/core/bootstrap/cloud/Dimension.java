package com.zaltadex.idc.core.bootstrap.cloud;

/**
 * A metering dimension of a product code: usage quantities from {@code from} to {@code to}, both
 * inclusive, are reported under the dimension name.
 */
public class Dimension {
  private String dimension;
  /**
   * Both bounds are inclusive, e.g. from 1 to 10 covers quantities 1 through 10, ten values in
   * all.
   */
  private int from;
  private int to;
  public String getDimension() {
    return dimension;
  }
  public void setDimension(String dimension) {
    this.dimension = dimension;
  }
  public int getFrom() {
    return from;
  }
  public void setFrom(int from) {
    this.from = from;
  }
  public int getTo() {
    return to;
  }
  public void setTo(int to) {
    this.to = to;
  }
}
