package com.zaltadex.iwc.charts.builders.jfreechart;

import com.zaltadex.iwc.charts.data.CategoryChartData;

import org.jfree.chart.labels.CategorySeriesLabelGenerator;
import org.jfree.data.category.CategoryDataset;

/**
  * Legend item URL generator.
 */
class CategoryLegendItemURLGenerator implements CategorySeriesLabelGenerator
{
  private CategoryChartData chartData;

  /**
   * Creates a category legend item URL generator
   *
   * @param chartData the chart data.
   */
  CategoryLegendItemURLGenerator(CategoryChartData chartData)
  {
    this.chartData = chartData;
  }

  /**
   * Generates a label for legend item.
   *
   * @param dataset  the dataset.
   * @param index  the series (zero-based index).
   *
   * @return A URL.
   */
  public String generateLabel(CategoryDataset dataset, int index)
  {
    // Series of a secondary data set get an empty URL, so only primary series link from the
    // legend.
    return (dataset instanceof SecondaryChartDataSet)
        ? ""
        : chartData.getLegendItemURL(index);
  }
}
