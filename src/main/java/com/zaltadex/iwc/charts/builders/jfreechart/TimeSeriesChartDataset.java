/*
 * Time series collection for one group of series, holding the group index, a list mapping each
 * series position to its plot index, and y bounds and a minimum time gap that the caller sets
 * rather than values computed from the series.
 */
package com.zaltadex.iwc.charts.builders.jfreechart;

import com.zaltadex.iwc.charts.builders.IgniteXYDataset;

import java.util.List;

import org.jfree.data.time.TimeSeriesCollection;

/**
 * Time series time data set.
 */
class TimeSeriesChartDataset extends TimeSeriesCollection implements IgniteXYDataset
{
  private static final long serialVersionUID = 5594248853901984448L;

  private int groupIndex;
  private List<Integer> seriesIndexes;

  private double minValue, maxValue;
  /**
   * Zero means no gap is known, and the bar data set then keeps its default bar width.
   */
  private long minimumTimeGap = 0L;


  TimeSeriesChartDataset(int groupIndex, List<Integer> seriesIndexes)
  {
    this.groupIndex = groupIndex;
    this.seriesIndexes = seriesIndexes;
  }

  public int getGroupIndex()
  {
    return groupIndex;
  }
  
  public List<Integer> getSeriesIndexes()
  {
    return seriesIndexes;
  }

  public int getPlotIndexForSeries(int series)
  {
    return seriesIndexes.get(series);
  }

  public void setMinimumYValue(double minValue)
  {
    this.minValue = minValue;
  }

  public double getMinimumYValue()
  {
    return minValue;
  }

  public void setMaximumYValue(double maxValue)
  {
    this.maxValue = maxValue;
  }

  public double getMaximumYValue()
  {
    return maxValue;
  }

  /**
   * Both bounds start at zero, so this stays true until a caller sets a nonzero bound.
   */
  public boolean isAllZeroValues()
  {
    return minValue == 0.0 && maxValue == 0.0;
  }

  void setMinimumTimeGap(long minimumTimeGap)
  {
    this.minimumTimeGap = minimumTimeGap;
  }

  public long getMinimumTimeGap()
  {
    return minimumTimeGap;
  }
}
