package com.zaltadex.idc.database.domain;

import java.util.Map;

/**
 * SQL Server row of computed results for plan attributes associated with statements with duplicates plan hashes
 */
public class SQLPlanAttributeRow extends SQLPlanRow {
    /**
     * Adds nothing to SQLPlanRow; only the type marks the row kind.
     */
    public SQLPlanAttributeRow( Long planHash, Map<String, Object> valueMap) {
        super( planHash, valueMap);
    }
}
