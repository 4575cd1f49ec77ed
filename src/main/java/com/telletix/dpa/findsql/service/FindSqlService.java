/*
 * Declares the Find SQL operations offered to callers: search with optional CSV export, per-SQL
 * statistics, dimension listings and name lookups, summarized-hour and backfill queries, and the
 * feature switches. FindSqlServiceImpl backs it with an index delegate for the data and stored
 * parameters for the switches.
 */
package com.telletix.dpa.findsql.service;

import com.telletix.dpa.findsql.domain.FindSqlDimension;
import com.telletix.dpa.findsql.domain.FindSqlDimensionsResult;
import com.telletix.dpa.findsql.domain.FindSqlSearchRequest;
import com.telletix.dpa.findsql.domain.FindSqlSearchResultItem;
import com.telletix.dpa.findsql.domain.FindSqlStatisticsRequest;
import com.telletix.dpa.findsql.domain.FindSqlStatisticsResult;

import java.io.IOException;
import java.io.Writer;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface FindSqlService {

    void searchExportCsv(FindSqlSearchRequest request, Writer writer);

    /**
     * When highlight is true, the implementation marks matches of the processed search text in the
     * returned items.
     */
    List<FindSqlSearchResultItem> search(FindSqlSearchRequest request, boolean highlight);

    FindSqlStatisticsResult getSqlStatistics(int dbId, FindSqlStatisticsRequest request);

    FindSqlDimensionsResult getDimensionsForTimeframe(int dbId, OffsetDateTime start, OffsetDateTime end);

    Map<FindSqlDimension, List<String>> lookupDimensionName(Map<FindSqlDimension, Set<Long>> dimensionIds, int dbId);

    LocalDateTime getBackfillCutoff(int dbId);

    List<LocalDateTime> getSummarizedHours(int dbId) throws IOException;

    Map<Long, Integer> getExistingTexts(int dbId, Set<Long> hashes) throws IOException;

    /**
     * Reads the per-database FIND_SQL_ENABLED parameter.
     */
    boolean isFindSqlEnabled(int dbId);

    boolean isDisplayOracleSqlIdEnabled(int dbId);

    /**
     * Counts monitored databases whose per-database flag is false.
     */
    long getDisabledInstancesCount();

    void enableForDb(int dbId);

    /**
     * Writes the repository-level flag and copies the same value to each monitored database.
     */
    void setEnableGlobal(boolean find_sql_enabled);

}
