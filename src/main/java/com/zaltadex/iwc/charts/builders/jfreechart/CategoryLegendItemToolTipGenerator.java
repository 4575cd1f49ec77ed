package com.zaltadex.iwc.charts.builders.jfreechart;

import com.zaltadex.iwc.charts.data.CategoryChartData;

import org.jfree.chart.labels.CategorySeriesLabelGenerator;
import org.jfree.data.category.CategoryDataset;

/**
  * Legend item tool tip generator.
 */
class CategoryLegendItemToolTipGenerator implements CategorySeriesLabelGenerator
{
  private CategoryChartData chartData;

  /**
   * Creates a category legend item tool tip generator
   *
   * @param chartData the chart data.
   */
  CategoryLegendItemToolTipGenerator(CategoryChartData chartData)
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
  public String generateLabel(CategoryDataset dataset, int index)
  {
    // Series of a secondary data set get an empty tool tip, so only primary series show legend
    // tool tips.
    return (dataset instanceof SecondaryChartDataSet)
        ? ""
        : chartData.getLegendItemToolTip(index);
  }
}
