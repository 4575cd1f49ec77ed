package com.zaltadex.iwc.charts.builders.jfreechart;

import com.zaltadex.iwc.charts.builders.IgniteXYDataset;
import com.zaltadex.iwc.charts.data.TimeSeriesChartData;

import org.jfree.chart.labels.XYSeriesLabelGenerator;
import org.jfree.data.xy.XYDataset;

/**
  * Legend item generator for a time series that provides a tooltip string.
 */
class TimeSeriesLegendItemToolTipGenerator implements XYSeriesLabelGenerator
{
  private TimeSeriesChartData chartData;

  /**
   * Creates a time series legend item generator
   *
   * @param chartData the chart data.
   */
  TimeSeriesLegendItemToolTipGenerator(TimeSeriesChartData chartData)
  {
    this.chartData = chartData;
  }

  /**
   * Generates a label for legend item.
   *
   * @param dataset  the dataset.
   * @param index  the series (zero-based index).
   *
   * @return A tool tip.
   */
  public String generateLabel(XYDataset dataset, int index)
  {
    // The cast requires an IgniteXYDataset; other XY data sets throw a ClassCastException.
    IgniteXYDataset dataset1 = (IgniteXYDataset)dataset;
    // The local series index is mapped to the chart data's index before looking up the legend tool
    // tip.
    return chartData.getLegendItemToolTip(dataset1.getPlotIndexForSeries(index));
  }

}
