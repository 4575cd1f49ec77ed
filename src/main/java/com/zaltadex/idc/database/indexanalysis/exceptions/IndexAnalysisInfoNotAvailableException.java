/*
 * Checked exception whose message names the table and the equality, inequality and include column
 * strings taken from the given plan data.
 */
package com.zaltadex.idc.database.indexanalysis.exceptions;

import com.zaltadex.idc.database.indexanalysis.domain.IndexAnalysisPlanData;
import com.zaltadex.iwc.core.exceptions.IgniteException;

public class IndexAnalysisInfoNotAvailableException extends Exception implements IgniteException {

  private static final long serialVersionUID = -493017142701464906L;

  public IndexAnalysisInfoNotAvailableException(IndexAnalysisPlanData planData) {
    // Plan data must be non-null, since its getters are called while the message is built.
    super("The missing index data in SQL Server is missing for table "
        + planData.getFullyQualifiedTableName() + " and columns: "
        + planData.getEqualityColumnsStr() + ", " + planData.getInEqualityColumnsStr()
        + " and include columns: " + planData.getIncludeColumnsStr());
  }

}
