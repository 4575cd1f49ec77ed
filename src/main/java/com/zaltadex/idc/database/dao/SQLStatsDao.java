package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.domain.SQLStatsRow;

import java.util.Date;
import java.util.List;

/**
 * Statistics are batched per poll, then diffed between polls.
 */
public interface SQLStatsDao {

    void insertSQLStatsBatch(List<SQLStatsRow> rows);

    void insertSQLStatsBatch(List<SQLStatsRow> rows, int tableNumber);

    /**
     * Picks the next temporary table for the given poll time and aggregate interval.
     */
    int getNextSQLStatsTempTable(Date pollTime, long aggregateIntervalMillis);

    /**
     * With useNVL, rows with no old match are counted only while their executions are below the threshold.
     */
    int insertSQLStatsDiff(Date stats_t, int tableNumber, boolean useNVL);

    /**
     * Resets the state this DAO holds between polls.
     */
    void resetDao();

    int insertDeactivatedDatabases(Integer databaseId, List<String> activeDatabaseNames);
}
