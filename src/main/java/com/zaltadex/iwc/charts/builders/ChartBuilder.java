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
   * @param id         an id that would be associated with the chart.
   * @param dataName   the name of the data.
   * @param valueName  the name of the value.
   * @return a result object that has information about the chart produced.
   */
  public ChartBuildResult createChart(CategoryChartData data, String id, 
                                      String dataName, String valueName);

  /**
   * Creates a time series chart.
   *
   * @param data   the data.
   * @param id         an id that would be associated with the chart.
   * @param dataName   the name of the data.
   * @param valueName  the name of the value.
   * @return a result object that has information about the chart produced.
   */
  public ChartBuildResult createChart(TimeSeriesChartData data, String id, 
                                      String dataName, String valueName);

}
