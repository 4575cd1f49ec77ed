package com.zaltadex.iwc.explainplans.scans;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.explainplans.domain.PlanRowStatistic;

import java.util.Map;

/**
 * This is an abstract base class for table scans contained in an execution plan.
 *
 */
public abstract class TableScan {

    /** The index. */
    private int index;
    
    /** The text. */
    private String text;

    /** Map of additional plan statistics for the row */
    public Map<PlanRowStatistic, String> statsMap;

    /**
     * Instantiates a new table scan.
     *
     * @param index the index
     * @param text the text
     * @param statsMap the map of additional statistics
     */
    public TableScan(int index, String text, Map<PlanRowStatistic, String> statsMap) {
        // The map is stored as given, not copied, so later changes by the caller show through
        // getStatisticValue.
        this.index = index;
        this.text = text;
        this.statsMap = statsMap;
    }

    /**
     * Gets the index.
     *
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Gets the text.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Gets the value of the specified plan statistic.
     *
     * @param stat the stat
     * @return the statistic value or null if it is not present
     */
    public String getStatisticValue(PlanRowStatistic stat) {
        if (statsMap != null) {
            String v = statsMap.get(stat);
            // A present but blank value is reported as null, the same as a missing one, so callers
            // need only a null check.
            return (StringUtils.hasText(v)) ? v : null;
        }
        else {
            return null;
        }
    }
}
