/*
 * Read-only access to one plan row: its ids, nesting level, text forms and per-statistic values
 * keyed by PlanRowStatistic.
 */
package com.zaltadex.iwc.explainplans.domain;

import java.util.Map;

public interface PlanRow {
    // Returns the inline plan row text.
    public String getRowText();

    public String getFormattedRowText();

    public int getId();

    public int getParentId();

    public int getLevel();

    public String getRowStatistic(PlanRowStatistic statistic);

    public Map<PlanRowStatistic, String> getRowStatisticsMap();

}
