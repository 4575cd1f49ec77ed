package com.zaltadex.iwc.explainplans.scans;

import com.zaltadex.iwc.explainplans.domain.PlanRowStatistic;

import java.util.Map;

/**
 * This class encapsulates a table scan in a text-based explain plan.
 *
 */
public class TableScanRow extends TableScan {

    /**
     * Instantiates a new table scan row.
     *
     * @param rowIndex the row index
     * @param rowText the row text
     * @param statsMap the map of additional statistics
     */
    public TableScanRow(int rowIndex, String rowText, Map<PlanRowStatistic, String> statsMap) {
        // The row index is the position of the row in the plan's row array, counted from zero, not
        // a database row number.
        super(rowIndex, rowText, statsMap);
    }

    /**
     * Gets the row index.
     *
     * @return the row index
     */
    public int getRowIndex() {
        return this.getIndex();
    }

    /**
     * Gets the row text.
     *
     * @return the row text
     */
    public String getRowText() {
        return this.getText();
    }
}
