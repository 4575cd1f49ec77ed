/*
 * Adds the SQL text matched to a statement's hash to a dimension item, keeping the same percentage
 * and ordering rules.
 */
package com.zaltadex.iwc.iostats.data;

import com.zaltadex.iwc.sqlstatement.SQLText;

public class FileDetailSqlItem extends FileDetailDimensionItem {
  
  /**
   * Null when no text was found for the statement's hash.
   */
  private SQLText sqlText;

  public FileDetailSqlItem(String name, double waitTime, double totalWaitTime, SQLText sqlText) {
    super(name, waitTime, totalWaitTime);
    this.sqlText = sqlText;
  }

  public SQLText getSqlText() {
    return sqlText;
  }
  

}
