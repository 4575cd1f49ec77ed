/*
 * Holds a plan hash and a map of named computed values for one result row; the plan-handle,
 * plan-attribute and advice row classes extend it without adding anything.
 */
package com.zaltadex.idc.database.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * SQL Server row of computed results for grouping by plan handle and also plan attributes
 */
public class SQLPlanRow {
    private Long planHash;
    private Map<String, Object> valueMap = new HashMap<>();

    public SQLPlanRow( Long planHash, Map<String, Object> valueMap) {
        this.planHash = planHash;
        // The caller's map is stored as is, not copied, so later changes to it show through
        // getValueMap.
        this.valueMap = valueMap;
    }

    public Long getPlanHash() {
        return planHash;
    }

    public void setPlanHash( Long planHash) {
        this.planHash = planHash;
    }

    public Map<String, Object> getValueMap() {
        return valueMap;
    }

    public void setValueMap( Map<String, Object> valueMap) {
        this.valueMap = valueMap;
    }

    @Override
    public String toString() {
        return "SQLPlanRow [planHash=" + planHash + ", valueMap=" + valueMap + "]";
    }
}
