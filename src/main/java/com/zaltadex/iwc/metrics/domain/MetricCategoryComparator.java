/*
 * Sorts category names by their position in a fixed list. Unlisted names go after all listed ones
 * and compare case-insensitively among themselves.
 */
package com.zaltadex.iwc.metrics.domain;

import java.util.Comparator;
import java.util.List;

public class MetricCategoryComparator implements Comparator<String>
{
  private static final List<String> METRIC_CATEGORY_ORDER=List.of(
      "DTU",
      "CPU",
      "Memory",
      "Disk",
      "Disk Device",
      "Network",
      "Sessions",
      "Exadata",
      "RAC",
      "ASM",
      "Waits",
      "Connections",
      "License Compliance",
      "Rows",
      "Vacuum",
      "Checkpoints",
      "Buffers",
      "Replication"
  );

  @Override
  public int compare(String categoryOne,String categoryTwo)
  {
    // indexOf matches case-sensitively, so "cpu" is unlisted. For example, "Memory" against "CPU"
    // gives positions 2 and 1, so CPU comes first.
    int posCategoryOne=METRIC_CATEGORY_ORDER.indexOf(categoryOne);
    int posCategoryTwo=METRIC_CATEGORY_ORDER.indexOf(categoryTwo);
    // Two unknowns so do a string compare
    if(posCategoryOne==-1 && posCategoryTwo==-1)
    {
      return categoryOne.compareToIgnoreCase(categoryTwo);
    }
    if(posCategoryOne==-1)
    {
      return 1;
    }
    if(posCategoryTwo==-1)
    {
      return -1;
    }
    else
    {
      return Integer.compare(posCategoryOne,posCategoryTwo);
    }
  }
}
