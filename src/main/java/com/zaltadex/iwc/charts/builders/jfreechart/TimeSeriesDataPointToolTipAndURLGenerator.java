package com.zaltadex.iwc.charts.builders.jfreechart;

import com.zaltadex.iwc.charts.builders.IgniteXYDataset;
import com.zaltadex.iwc.charts.data.TimeSeriesChartData;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * Tool tip and URL provider for a time series point.
 */
class TimeSeriesDataPointToolTipAndURLGenerator implements XYToolTipGenerator, XYURLGenerator
{
  private TimeSeriesChartData chartData;

  /**
   * Creates a generator of tool tips and URLs. 
   *
   * @param chartData the data managing the event data.
   */
  public TimeSeriesDataPointToolTipAndURLGenerator(TimeSeriesChartData chartData)
  {
    this.chartData = chartData;
  }

  /**
   * Generates a URL string.
   *
   * @param dataset  the dataset.
   * @param series  the series (zero-based index).
   * @param item  the item (zero-based index).
   *
   * @return A URL string.
   */
  public String generateURL(XYDataset dataset, int series, int item)
  {
    // The cast fails unless the renderer was given an IgniteXYDataset, which is needed to map the
    // series to its index in the chart data.
    IgniteXYDataset dataset1 = (IgniteXYDataset)dataset;
    // The series is mapped through the data set, since series numbers restart at zero in each
    // grouped data set.
    return chartData.getDataPointURL(dataset1.getPlotIndexForSeries(series), item);
  }

  /**
   * Returns a tool tip for an item from a dataset.
   *
   * @param dataset  the dataset.
   * @param series  the series (zero-based index).
   * @param item  the item (zero-based index).
   *
   * @return A tool tip string for the item in the dataset.
   */
  public String generateToolTip(XYDataset dataset, int series, int item)
  {
    IgniteXYDataset dataset1 = (IgniteXYDataset)dataset;
    // Uses the same series mapping as the URL so tool tip and link refer to the same point.
    return chartData.getDataPointToolTip(dataset1.getPlotIndexForSeries(series), item);
  }


}
