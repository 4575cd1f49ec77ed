/*
 * Unchecked exception carrying a fixed message saying a table size was not set.
 */
package com.zaltadex.idc.database.indexanalysis.exceptions;

public class IndexAnalysisInvalidTableSizeException extends RuntimeException {

  private static final long serialVersionUID = -1537610689259627287L;

  public IndexAnalysisInvalidTableSizeException() {
    super("The table size has not been set.");
  }


}
