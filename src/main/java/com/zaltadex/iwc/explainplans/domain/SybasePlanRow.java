/*
 * Holds one row of a Sybase query plan. The display text is the stored row text, not a
 * tree-formatted version.
 */
package com.zaltadex.iwc.explainplans.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

public class SybasePlanRow extends AbstractPlanRow {

  private static final String LINE_FEED = "\n";
  private String formattedRowText;

  public SybasePlanRow(int id, int parentId, int level, String formattedRowText) {
    super(id, parentId, level, formattedRowText);
    this.formattedRowText = formattedRowText;
  }

  /**
   * One trailing line feed is removed. The database qualifier is then stripped, and a Java regex
   * removes "[dbo]" followed by any one character. Example: "Scan [Shop].[dbo].[Orders]\n" with
   * dbName Shop becomes "Scan [Orders]".
   */
  public SybasePlanRow(String rowText, String dbName) {

    String modifiedRowText = rowText;

    if (modifiedRowText.endsWith(LINE_FEED))
      modifiedRowText = modifiedRowText.substring(0, modifiedRowText.length() - LINE_FEED.length());

    String dboRowTextPrefix = "[" + dbName + "].";
    String updatedRowText = StringUtils.replaceAll(modifiedRowText, dboRowTextPrefix, "")
        .replaceAll("\\[dbo\\].", "");
    setRowText(updatedRowText);

    this.formattedRowText = updatedRowText;

  }

  @Override
  String getFormattedRowTextImpl() {
    return formattedRowText;
  }

}
