package com.zaltadex.idc.database.domain;

import java.util.Map;

/**
 * SQL Server row of SQL Advice for a SQL statement excution
 */
public class SQLServerAdviceRow extends SQLPlanRow {
    /**
     * Adds nothing to SQLPlanRow; only the type marks the row kind.
     */
    public SQLServerAdviceRow( Long planHash, Map<String, Object> valueMap) {
        super( planHash, valueMap);
    }
}
