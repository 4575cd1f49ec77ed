package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.domain.SQLStatsRow;

import java.util.Date;
import java.util.List;

/**
 * Statistics are batched per poll, then diffed between polls.
 */
public interface SQLStatsDao {

    void insertSQLStatsBatch(List<SQLStatsRow> rows);

    void insertSQLStatsBatch(List<SQLStatsRow> rows, int dbType);

    /**
     * Picks the next temporary table for the given poll time and database type.
     */
    int getNextSQLStatsTempTable(Date pollTime, long dbType);

    /**
     * The recovery flag tells the diff to run in recovery mode.
     */
    int insertSQLStatsDiff(Date firstPoll, int dbType, boolean recovery);

    /**
     * Resets the state this DAO holds between polls.
     */
    void resetDao();

    int insertDeactivatedDatabases(Integer dbType, List<String> databases);
}
