/*
 * Presents a TimeSeriesChartDataset as bars on an XY plot, copying its group index and
 * series-to-plot mapping and passing y range and all-zero checks through to the wrapped data set.
 */
package com.zaltadex.iwc.charts.builders.jfreechart;

import com.zaltadex.iwc.charts.builders.IgniteXYDataset;
import com.zaltadex.iwc.charts.data.TimeSeriesChartData;

import java.util.List;

import org.jfree.data.xy.XYBarDataset;

/**
 * Time series bar data set.
 */
class TimeSeriesBarChartDataset extends XYBarDataset implements IgniteXYDataset
{
  private static final long serialVersionUID = 7832264817178598938L;

  private int groupIndex;
  private List<Integer> seriesIndexes;

  TimeSeriesBarChartDataset(TimeSeriesChartDataset dataset, TimeSeriesChartData chartData)
  {
    super(dataset, 1.0);
    groupIndex = dataset.getGroupIndex();
    seriesIndexes = dataset.getSeriesIndexes();
    // Bars default to 1% of the chart's time span, narrowed to half the smallest gap between
    // points when one is known; e.g. a 100000 ms span with a 600 ms gap gives min(300, 1000) =
    // 300.
    double defaultBarWidth = ((double)(chartData.getEndTime() - chartData.getStartTime())) * 0.01;
    double barWidth = defaultBarWidth;
    if (dataset.getMinimumTimeGap() > 0)
    {
      barWidth = Math.min(((double)dataset.getMinimumTimeGap()) * 0.5, defaultBarWidth);
    }
    setBarWidth(barWidth);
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
    // Maps a series position in this data set to its plot index; a position outside the list
    // throws from List.get.
    return seriesIndexes.get(series);
  }

  public double getMinimumYValue()
  {
    return ((IgniteXYDataset)getUnderlyingDataset()).getMinimumYValue();
  }

  public double getMaximumYValue()
  {
    return ((IgniteXYDataset)getUnderlyingDataset()).getMaximumYValue();
  }

  public boolean isAllZeroValues()
  {
    return ((IgniteXYDataset)getUnderlyingDataset()).isAllZeroValues();
  }

}
