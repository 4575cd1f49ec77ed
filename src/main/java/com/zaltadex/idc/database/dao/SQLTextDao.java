/*
 * Stores SQL text and SQL ids keyed by a Long SQL hash, one at a time or in batches, and reports
 * which of them are already held.
 */
package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.domain.SQLWaitEvent;

import java.util.Map;
import java.util.Set;

public interface SQLTextDao {
    /**
     * These values can come back together in the set that hasSqlTextAndSqlId returns.
     */
    enum SQLTextPollStatus {
        TEXT,
        SQL_ID,
        TEXT_TRUNCATED,
    }

    void insertSqlText(Long sqlHashValue, SQLWaitEvent waitEvent);

    boolean hasSqlText(Long sqlHashValue);

    Set<SQLTextPollStatus> hasSqlTextAndSqlId(Long sqlHashValue);

    void insertSQLTextBatch(Map<Long, SQLWaitEvent> rows);

    void insertSQLIdBatch(Map<Long, String> rows);

}
