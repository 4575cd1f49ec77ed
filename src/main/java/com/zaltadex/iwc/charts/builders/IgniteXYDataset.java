package com.zaltadex.iwc.charts.builders;

import org.jfree.data.xy.XYDataset;

/**
 * XY data set that knows its y value range and maps its series to plot indexes.
 */
public interface IgniteXYDataset extends XYDataset
{

  /**
   * The y range covers all series in the set, so callers can size one axis for the whole data set.
   */
  public double getMinimumYValue();
  public double getMaximumYValue();
  public boolean isAllZeroValues();
  /**
   * Maps a series index local to this data set to the index used by the chart data for tool tips
   * and URLs.
   */
  public int getPlotIndexForSeries(int series);

}
