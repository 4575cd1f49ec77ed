/*
 * Polls per-digest statement statistics from the MySQL performance_schema digest summary table and
 * stores one SQLStatsRow per digest and schema pair through insertSQLStats. Each poll first
 * checks, through a cached ExpiringObject, whether the performance schema is reported as enabled,
 * and skips the query if it is not. An access-denied error clears that cache so the next poll
 * checks again. The query is built lazily on first use. The poll also reads the overflow row,
 * whose digest and schema are both null, and turns growth in its execution count into a periodic
 * warning about lost statistics. Before the stats diff, queued digests are flushed and hash
 * deduplication runs on its own interval.
 */
package com.zaltadex.idc.database.service.statspoll;

import com.zaltadex.idc.core.timing.domain.SqlStatsTiming;
import com.zaltadex.idc.database.domain.SQLStatsRow;
import com.zaltadex.idc.database.service.PerformanceSchemaService;
import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.ignite.common.utils.ExpiringObject;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;
import com.telletix.dpa.logging.PeriodicLogger;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;

/**
 * SQL Stats collector service.
 *
 */
public class MySQLStatsPollService extends AbstractStatsPollService {

    private static final PeriodicLogger PERIODIC_LOGGER = new PeriodicLogger(MySQLStatsPollService.class);

    /** Tracks reported lost digests.
     *  -1 means no previous counter has been obtained. */
    private long digestLost = -1;

    /**
     * Milliseconds between deduplication runs, read from a system property. The default passed to
     * StringUtils.stringToLong is 60 * 60 * 1000 = 3,600,000, which is one hour.
     */
    private final long nextCleanInterval;

    /**
     * Null before the first check and after an access-denied error. Otherwise it caches the
     * enabled state until it expires after the recheck interval.
     */
    private ExpiringObject<Boolean> sqlStatsSupported;

    private PerformanceSchemaService performanceSchemaService;
    
    /**
     * Lost executions summed since the last warning that was actually written. It is cleared only
     * when logDigestFullWarning returns true.
     */
    private long digestLostTotal = 0L;

    /** Constructor. */
    public MySQLStatsPollService() {
        nextCleanInterval = StringUtils.stringToLong(
                System.getProperty("com.zaltadex.idc.mysqlstatspoll.dedupe.interval"),
                60 * 60 * 1000);
    }

    /**
     * @param performanceSchemaService the performanceSchemaService to set
     */
    public void setPerformanceSchemaService(PerformanceSchemaService performanceSchemaService) {
        this.performanceSchemaService = performanceSchemaService;
    }

    private void initSQLStatsQuery() {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT DIGEST, ")
        .append("SCHEMA_NAME, ")
        .append("SUM(COUNT_STAR) s1, ")
        .append("SUM(SUM_ROWS_SENT+SUM_ROWS_AFFECTED) s2, ")
        .append("SUM(SUM_ROWS_EXAMINED) s3, ")
        .append("SUM(SUM_CREATED_TMP_TABLES) s4, ")
        .append("SUM(SUM_SELECT_FULL_JOIN) s5, ")
        .append("SUM(SUM_SORT_ROWS) s6 ");

        boolean fakeQuery = appendFromClause(
                sb, "FROM performance_schema.events_statements_summary_by_digest ");

        // Grouping with the SUM columns produces one result row per digest and schema pair, the
        // same pair that createKey combines into the row key.
        sb.append("GROUP BY digest, schema_name");

        // With limitedRows set to 200, this appends " ORDER BY SUM(sum_timer_wait) DESC limit
        // 200".
        if (limitedStats) {
            // normalize output order by sum_timer_wait descending order
            sb.append(" ORDER BY SUM(sum_timer_wait) DESC limit ").append(limitedRows);
        }

        getSQLStatsQuery = sb.toString();
        // The flag returned by appendFromClause only controls this warning.
        if (fakeQuery) {
            logger.warn("Fake stats poll query is [{}].", getSQLStatsQuery);
        }
    }

    @Override
    protected void getSQLStats(SqlStatsTiming sqlStatsTiming) {

        // While the performance schema is not reported as enabled, no query runs and no rows are
        // recorded.
        if (isSqlStatsSupported()) {
            MySqlStatsRowCallbackHandler rowCallbackHandler = new MySqlStatsRowCallbackHandler(
                    sqlStatsTiming);

            try {
                sqlStatsTiming.startQuery();
                try {
                    getJdbcTemplate().query(getSQLStatsQuery(), new Object[] {}, rowCallbackHandler);
                } finally {
                    rowCallbackHandler.done();
                }

                // nullExecs stays null when no overflow row came back, leaving digestLost
                // unchanged. Because the overflow count is cumulative, only its growth is counted.
                // For example, a previous value of 1000 and a current value of 1300 give a delta
                // of 300, which is added to digestLostTotal. A lower value only resets the
                // baseline.
                if (rowCallbackHandler.nullExecs != null) {
                    if (digestLost < 0) {
                        // first run after restart
                        digestLost = rowCallbackHandler.nullExecs;
                    } else {
                        long digestLostDelta = rowCallbackHandler.nullExecs - digestLost;
                        digestLost = rowCallbackHandler.nullExecs;

                        if (digestLostDelta > 0) {
                            digestLostTotal += digestLostDelta;
                            // The total is cleared only when the throttled warning was actually
                            // written. Losses between warnings are therefore added to the next
                            // one.
                            if (logDigestFullWarning()) {
                                digestLostTotal = 0;
                            }

                        }
                    }
                }
            } catch (DataAccessException e) {
                // Clearing the cached state forces a recheck of the performance schema on the next
                // poll, logged through the first-check path. Other data access errors propagate.
                if (MySQLUtils.isAccessDeniedError(e)) {
                    sqlStatsSupported = null;
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Builds the query on the first call and reuses the stored string afterwards.
     */
    private String getSQLStatsQuery() {
        if (getSQLStatsQuery == null) {
            initSQLStatsQuery();
        }
        return getSQLStatsQuery;
    }

    /** {@inheritDoc} */
    @Override
    protected void onBeforeStatsDiff(SqlStatsTiming timing) {
        // first perform digest persisting
        timing.startMySqlDigestPersist();
        // The result of flushQueue is recorded through stopMySqlDigestPersist.
        timing.stopMySqlDigestPersist(digestService.flushQueue());

        // remove dupes
        if (shouldCleanDupes()) {
            // set next cleaning period ahead of time
            planNextCleaning(nextCleanInterval);
            timing.startMySqlDedupe();
            // runHashDeduplication is given the timing's pwait start and stop methods as
            // callbacks, and its result is recorded through stopMySqlDedupe.
            timing.stopMySqlDedupe(
                    runHashDeduplication(
                            timing::startMySqlDedupePwait,
                            timing::stopMySqlDedupePwait));
        }

    }

    /**
     * @param hash digest
     * @param schemaName schema name
     * @return key
     */
    private String createKey(String hash, String schemaName) {
        // Produces "digest|schema". A null schema name becomes the text "null", for example
        // "abc123|null".
        return hash + "|" + schemaName;
    }

    /** Hashes the given digest or key. */
    protected long getHash(String string) {
        // Applied both to the bare digest and to the digest-plus-schema key. Rows that differ only
        // by schema therefore share a hash but get different key hashes.
        return MySQLUtils.getDigestHash(string);
    }

    private boolean isSqlStatsSupported() {
        // The enabled state is fetched again only when nothing is cached or the cached value has
        // expired. logStateChange is called before the assignment so it can compare the new state
        // with the old one.
        if (sqlStatsSupported == null || sqlStatsSupported.isExpired()) {
            boolean enabled = performanceSchemaService.getPerformanceSchemaState(getDatabaseId())
                    == PerformanceSchemaState.ENABLED;
            ExpiringObject<Boolean> sqlStatsState = new ExpiringObject<>(
                    enabled, performanceSchemaService.getRecheckInterval());
            logStateChange(sqlStatsState);
            sqlStatsSupported = sqlStatsState;
        }
        return sqlStatsSupported.getValue();
    }

    private void logStateChange(ExpiringObject<Boolean> newState) {
        // On the first check, only a disabled state is logged. Later checks log only when
        // ExpiringObject.equals reports that the new state differs from the cached one.
        if (sqlStatsSupported == null) {
            if (!newState.getValue()) {
                logger.info("MySQL Stats is disabled for {}, "
                        + "performance_schema, global_instrumentation and thread_instrumentation are "
                        + "not enabled or not readable.",
                        getMonitoredDatabaseProperties().getName());
            }
        } else if (!newState.equals(sqlStatsSupported)) {
            if (newState.getValue()){
                logger.info("MySQL Stats is enabled for {}", getMonitoredDatabaseProperties().getName());
            } else {
                logger.info("MySQL Stats is disabled for {}, "
                        + "performance_schema, global_instrumentation and thread_instrumentation are "
                        + "not enabled or not readable.",
                        getMonitoredDatabaseProperties().getName());
            }
        }
    }

    /** stats callback handler. */
    private class MySqlStatsRowCallbackHandler extends AbstractStatsRowCallbackHandler {

        /**
         * Holds the s1 value from the overflow row, or null when the result has no such row.
         */
        private Long nullExecs = null;

        public MySqlStatsRowCallbackHandler(SqlStatsTiming sqlStatsTiming) {
            super(sqlStatsTiming, true);
        }

        @Override
        void processStatsRow(ResultSet rs) throws SQLException {
            String schemaName = rs.getString("schema_name");
            String hash = rs.getString("digest");
            // when performance schema runs out of slots, results are aggregated into dummy
            // records with all columns null
            if (schemaName == null && hash == null) {
                // The overflow row's execution count is kept for getSQLStats to compare and is not
                // stored as a statistic.
                nullExecs = rs.getLong("s1");
            } else {
                SQLStatsRow row = new SQLStatsRow();
                String key = createKey(hash, schemaName);

                final long hashInteger = getHash(hash);
                final long keyInteger = getHash(key);

                row.setHash(hashInteger);
                row.setKeyHash(keyInteger);
                // Column mapping: s1 goes to execs, s2 (rows sent plus rows affected) to rowCount,
                // s3 (rows examined) to dreads, s4 (temporary tables created) to bgets, s5 (full
                // joins) to parses, and s6 (sorted rows) to sorts.
                row.setExecs(rs.getLong("s1"));
                row.setRowCount(rs.getLong("s2"));
                row.setDreads(rs.getLong("s3"));
                row.setBgets(rs.getLong("s4"));
                row.setParses(rs.getLong("s5"));
                row.setSorts(rs.getLong("s6"));

                insertSQLStats(row, statsTiming);
            }
        }

    }

    private boolean logDigestFullWarning() {

        // Minimum gap between warnings, read from a system property on every call, with 24 * 60 *
        // 60 * 1000 = 86,400,000 ms (one day) as the default.
        long logFrequency = StringUtils.stringToLong(System.getProperty("com.zaltadex.idc.mysql.missing.stats.log.frequency"), 
                24 * 60 * 60 * 1000);

        // Returns the result of the periodic logger's log call, which getSQLStats uses to decide
        // whether to clear digestLostTotal.
        return PERIODIC_LOGGER.atWarn()
            .atInterval(logFrequency)
            .withId(getDatabaseId())
            .withArguments(digestLostTotal)
            .log(("The performance_schema.events_statements_summary_by_digest table is full, some statistics [{} executions] will be lost. "
                    + "Please see the following KB article for more information, https://www.telletix.com/documentation/kbloader.aspx?kb=6421"));
    }

}
