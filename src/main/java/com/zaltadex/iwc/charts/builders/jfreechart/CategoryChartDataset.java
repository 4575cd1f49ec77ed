/*
 * Category data set that records the smallest and largest non-null values passed through
 * addDataPoint; both bounds start at zero, so the tracked range always includes zero.
 */
package com.zaltadex.iwc.charts.builders.jfreechart;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Default implementation of a category data set with the minimum and maximum values.
 */
class CategoryChartDataset extends DefaultCategoryDataset
{
  private static final long serialVersionUID = -5095610816506201622L;

  private double minValue = 0.0, maxValue = 0.0;

  double getMinValue()
  {
    return minValue;
  }
  
  double getMaxValue()
  {
    return maxValue;
  }

  boolean isAllZeroValues()
  {
    return minValue == 0.0 && maxValue == 0.0;
  }

  void addDataPoint(Float value, String rowKey, String columnKey)
  {
    // A null value is still stored but leaves the range alone; adding 5 then -2 gives min -2 and
    // max 5.
    if (value != null)
    {
      double doubleValue = value.doubleValue();
      minValue = doubleValue < minValue ? doubleValue : minValue;
      maxValue = doubleValue > maxValue ? doubleValue : maxValue;
    }
    addValue(value, rowKey, columnKey);
  }
}
