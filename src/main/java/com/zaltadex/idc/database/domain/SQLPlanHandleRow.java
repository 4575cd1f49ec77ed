package com.zaltadex.idc.database.domain;

import java.util.Map;

/**
 * SQL Server row of computed results for grouping by plan handle.
 */
public class SQLPlanHandleRow extends SQLPlanRow {
    /**
     * Adds nothing to SQLPlanRow; only the type marks the row kind.
     */
    public SQLPlanHandleRow( Long planHash, Map<String, Object> valueMap) {
        super( planHash, valueMap);
    }
}
