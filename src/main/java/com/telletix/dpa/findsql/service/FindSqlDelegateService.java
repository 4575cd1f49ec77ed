package com.telletix.dpa.findsql.service;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.telletix.dpa.findsql.domain.FilteredDimensionDetails;
import com.telletix.dpa.findsql.domain.FindSqlDimension;
import com.telletix.dpa.findsql.domain.FindSqlStatisticsRequest;
import com.telletix.dpa.findsql.domain.ScoredSql;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Storage-specific operations over summarized Find SQL data. FindSqlCommonDelegateService holds
 * the cutoff logic that implementations share.
 */
public interface FindSqlDelegateService {

    /**
     * Search among summarized data using search text and data dimensions.
     *
     * @param dbId       db instance id
     * @param text       search text
     * @param from       filter - from this time
     * @param to         filter - to this time
     * @param dimensions filter - a map with SQL statement related dimensions id filters
     * @param offset     ignore this amount of returned results starting from the beginning
     * @param limit      maximum number of returned results used for pagination
     */
    Collection<ScoredSql> search(int dbId, String text, OffsetDateTime from, OffsetDateTime to,
            Map<FindSqlDimension, Set<Long>> dimensions, int offset, int limit) throws IOException;

    /**
     * Get details for a SQL hash from summarized data by SQL hash and dimensions filter.
     *
     * @param dbId    db instance id
     * @param request request
     */
    FilteredDimensionDetails getSqlDetailsForTimeframe(int dbId, FindSqlStatisticsRequest request)
            throws IOException;

    /**
     * Rename SQL name for the given SQL hash in the given monitored instances.
     *
     * @param databaseTypes map in which keys are monitored instance ids and values are their types
     * @param sqlHash       SQL hash (as text) whose name changes
     * @param newName       new SQL name to be set
     */
    void renameSql(Map<Integer, DatabaseType> databaseTypes, String sqlHash, String newName);

    /**
     * Returns the hours that are currently covered by the summarized data for the particular object.
     *
     * @param dbId db instance id
     */
    List<LocalDateTime> getSummarizedHours(int dbId) throws IOException;

    /**
     * Returns a map containing SQL hash and version of the SQL text which is already stored in the find sql data.
     *
     * @param dbId db instance id
     */
    Map<Long, Integer> getExistingTexts(int dbId) throws IOException;

    /**
     * Returns SQL hash only when it is already stored in the find sql data.
     *
     * @param dbId   db instance id
     * @param hashes to be checked
     */
    Map<Long, Integer> getExistingTexts(int dbId, Set<Long> hashes) throws IOException;

    /**
     * Gets last date for which Find SQL should be backfilled.
     *
     * @param dbId db instance id
     * @return last date for which Find SQL should be backfilled
     */
    LocalDateTime getBackfillCutoff(int dbId);

    /**
     * Gets last date for which existing Find SQL raw data should not be cleaned.
     *
     * @param dbId db instance id
     * @return last date for which existing Find SQL raw data should not be cleaned
     */
    LocalDateTime getCleanerCutoff(int dbId);

}
