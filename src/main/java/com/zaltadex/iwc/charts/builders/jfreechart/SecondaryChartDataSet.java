package com.zaltadex.iwc.charts.builders.jfreechart;

/**
 * Manages the secondary chart set. This is necessary so that the tool tip generator can
 * determine whether or not the generator is being used for a secondary axis.
 */
class SecondaryChartDataSet extends CategoryChartDataset
{
  private static final long serialVersionUID = -6207338067663232025L;

  private int index;

  /**
   * Constructs a SecondaryChartDataSet.
   * @param index the index of the secondary data set tool tips.
   */
  SecondaryChartDataSet(int index)
  {
    super();
    // The index selects the secondary tool tips in the chart data and is not a position in this
    // data set.
    this.index = index;
  }

  /**
   * Returns the index of the data set.
   * @return the index of the data set.
   */
  int getSecondaryDataSetIndex()
  {
    return index;
  }
}
