package com.zaltadex.iwc.charts.builders.jfreechart;

import com.zaltadex.iwc.charts.data.CategoryChartData;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.data.category.CategoryDataset;

/**
  * Data point tool tip and URL generator.
 */
class CategoryDataPointToolTipAndURLGenerator implements CategoryToolTipGenerator, CategoryURLGenerator
{
  private CategoryChartData chartData;

  /**
   * Creates a category data point tool tip generator
   *
   * @param chartData the chart data managing the point data.
   */
  CategoryDataPointToolTipAndURLGenerator(CategoryChartData chartData)
  {
    this.chartData = chartData;
  }

  /**
   * Returns a tool tip string for an item from a dataset.
   *
   * @param dataset  the dataset.
   * @param row  the row index.
   * @param column  the column index.
   *
   * @return A tool tip string for the item in the dataset.
   */
  public String generateToolTip(CategoryDataset dataset, int row, int column)
  {
    // Secondary data sets carry their own tool tips, looked up by their index instead of the main
    // data points.
    if (dataset instanceof SecondaryChartDataSet)
    {
      int secondaryDataSetIndex = ((SecondaryChartDataSet)dataset).getSecondaryDataSetIndex();
      // The chart data takes column before row, the reverse of the dataset's row and column order.
      return chartData.getSecondaryDataSetMarkerTooltip(secondaryDataSetIndex, column, row);
    }
    else
    {
      // The column is passed first, matching how the chart data indexes its points.
      return chartData.getDataPointToolTip(column, row);
    }
  }

  /**
   * Generates a URL string.
   *
   * @param dataset  the dataset.
   * @param row  the row index.
   * @param column  the column index.
   *
   * @return The generated URL.
   */
  public String generateURL(CategoryDataset dataset, int row, int column)
  {
    if (dataset instanceof SecondaryChartDataSet)
    {
      // Points of a secondary data set get an empty URL rather than a link.
      return "";
    }
    else
    {
      return chartData.getDataPointURL(column, row);
    }
  }

}
