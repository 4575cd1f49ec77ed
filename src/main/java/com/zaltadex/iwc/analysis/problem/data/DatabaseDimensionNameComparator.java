package com.zaltadex.iwc.analysis.problem.data;

import com.zaltadex.iwc.data.DataDimension;

import java.util.Comparator;

/**
 * A comparator for sorting the list of names of data dimensions.
 */
public class DatabaseDimensionNameComparator implements Comparator<DataDimension> {

  /**
   * Orders by toString text, case-sensitive; a null dimension throws.
   */
  public int compare(DataDimension x, DataDimension y) {
    return x.toString().compareTo(y.toString());
  }

}
