package com.zaltadex.iwc.charts.builders;

import com.zaltadex.iwc.charts.data.CategoryChartData;
import com.zaltadex.iwc.charts.data.TimeSeriesChartData;

/**
 * Builds charts
 */
public interface ChartBuilder
{

  /**
   * Creates a category chart.
   *
   * @param data   the data.
   * @param imageFileName    the file name for the chart image.
   * @param imageMapFileName the file name for the image map, or null for none.
   * @param uniqueId         an id that would be associated with the chart.
   * @return a result object that has information about the chart produced.
   */
  public ChartBuildResult createChart(CategoryChartData data, String imageFileName, 
                                      String imageMapFileName, String uniqueId);

  /**
   * Creates a time series chart.
   *
   * @param data   the data.
   * @param imageFileName    the file name for the chart image.
   * @param imageMapFileName the file name for the image map, or null for none.
   * @param uniqueId         an id that would be associated with the chart.
   * @return a result object that has information about the chart produced.
   */
  public ChartBuildResult createChart(TimeSeriesChartData data, String imageFileName, 
                                      String imageMapFileName, String uniqueId);

}
