/*
 * Orders metrics within a category, first by numeric category order and then by display name.
 */
package com.zaltadex.iwc.metrics.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.Comparator;

public class IntraCategoryMetricComparator implements Comparator<Metric>
{
  @Override
  public int compare(Metric metricOne,Metric metricTwo)
  {
    String metricOneOrder=metricOne.getCategoryOrder()!=null ? metricOne.getCategoryOrder() : Metric.CATEGORY_ORDER_DEFAULT;
    String metricTwoOrder=metricTwo.getCategoryOrder()!=null ? metricTwo.getCategoryOrder() : Metric.CATEGORY_ORDER_DEFAULT;

    // A null or non-numeric order falls back to CATEGORY_ORDER_DEFAULT, parsed as 9999. Orders
    // compare as integers, so "2" comes before "10", and defaulted metrics follow any smaller
    // order.
    int defaultOrder=Integer.parseInt(Metric.CATEGORY_ORDER_DEFAULT);
    int metricOneOrdinal=defaultOrder;
    try
    {
      metricOneOrdinal=Integer.parseInt(metricOneOrder);
    }
    catch(NumberFormatException e)
    {
      // Leave defaulted
    }

    int metricTwoOrdinal=defaultOrder;
    try
    {
      metricTwoOrdinal=Integer.parseInt(metricTwoOrder);
    }
    catch(NumberFormatException e)
    {
      // Leave defaulted
    }

    // If different ordinals, sort by them.
    if(metricOneOrdinal!=metricTwoOrdinal)
    {
      return metricOneOrdinal-metricTwoOrdinal;
    }
    else
    {
      // same ordinal value, use display name
      String metricOneDisplayName=metricOne.getDisplayName();
      String metricTwoDisplayName=metricTwo.getDisplayName();
      // When both names have text they compare case-insensitively. If only the first has text, it
      // sorts first; otherwise the first sorts after.
      if(StringUtils.hasText(metricOneDisplayName) && StringUtils.hasText(metricTwoDisplayName))
      {
        return metricOneDisplayName.compareToIgnoreCase(metricTwoDisplayName);
      }
      else
      {
        if(StringUtils.hasText(metricOneDisplayName))
        {
          return -1;
        }
        else
        {
          return 1;
        }
      }
    }
  }
}
