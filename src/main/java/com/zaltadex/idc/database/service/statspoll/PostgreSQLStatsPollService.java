/*
 * Reads pg_stat_statements and converts its rows into SQLStatsRow records whose hash comes from
 * normalized query text and whose key hash comes from queryid, userid and dbid. init builds the
 * query once, either grouped per user, database, query id and text or row by row, with an optional
 * top-N ordering by total execution time. On each poll the aggregated mode inserts rows as they
 * arrive. The plain mode gathers rows into a map first, merging those that share a text hash and
 * ids, and inserts the map afterwards. Before the stats diff, queued digests are flushed and a
 * hash deduplication runs at a configurable interval.
 */
package com.zaltadex.idc.database.service.statspoll;

import com.zaltadex.idc.core.timing.domain.SqlStatsTiming;
import com.zaltadex.idc.database.domain.SQLStatsRow;
import com.zaltadex.idc.database.service.postgres.PostgreSQLText;
import com.zaltadex.idc.database.service.postgres.PostgreSQLTextNormalizer;
import com.zaltadex.idc.util.PostgreSqlVersionUtils;
import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.intellij.lang.annotations.Language;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database Service responsible for gathering SQL Stats from PostgreSQL.
 */
public class PostgreSQLStatsPollService extends AbstractStatsPollService {

    /**
     * Common columns that need to be present in the stats poll query
     * <p/>
     */

    @Language("SQL")
    private static final String STATS_POLL_QUERY_BASE_AGGREGATED = " SELECT userid, dbid, queryid, query, SUM(calls) AS calls, SUM(rows) AS rows," +
            " SUM(shared_blks_read) + SUM(local_blks_read) + SUM(temp_blks_read) AS reads," +
            " SUM(shared_blks_written) + SUM(local_blks_written) + SUM(temp_blks_written) AS writes, SUM(shared_blks_hit) + SUM(local_blks_hit) AS hits," +
            " SUM(shared_blks_dirtied) + SUM(local_blks_dirtied) AS dirties ";

    /**
     * Row-level form: each pg_stat_statements row is returned on its own, with reads and writes
     * summed over shared, local and temp blocks.
     */
    private static final String STATS_POLL_QUERY_BASE = " SELECT userid, dbid, queryid, query, calls, rows AS rows," +
            " (shared_blks_read + local_blks_read + temp_blks_read) AS reads," +
            " (shared_blks_written + local_blks_written + temp_blks_written) AS writes, (shared_blks_hit + local_blks_hit) AS hits," +
            " (shared_blks_dirtied + local_blks_dirtied) AS dirties ";
    /**
     * The from clause specifies which part of the field collection will be
     * retrieved
     **/
    private static final String STATS_POLL_QUERY_FROM_CLAUSE = "FROM pg_stat_statements";

    /**
     * grouping by dbid, userid, ... across the whole cluster help reduce duplicates in pg_stat_statements for away with multiple databases on the instance
     */
    private static final String STATS_POLL_QUERY_GROUP_BY = " GROUP BY userid, dbid, queryid, query";

    /**
     * Passed to planNextCleaning each time onBeforeStatsDiff decides a deduplication is due.
     */
    private final long nextCleanInterval = StringUtils.stringToLong(System.getProperty("com.zaltadex.idc.postgresqlstatspoll.dedupe.interval"), 1_000 * 60 * 60);//here the end result is in ms. Default is every 1hour
    /**
     * Must be set before polling, because both row handlers call it on every non-null query text.
     */
    private PostgreSQLTextNormalizer sqlTextNormalizer;

    protected static final Logger logger = LoggerFactory.getLogger(PostgreSQLStatsPollService.class);

    public void setSqlTextNormalizer(PostgreSQLTextNormalizer sqlTextNormalizer) {
        this.sqlTextNormalizer = sqlTextNormalizer;
    }

    @Override
    public void init() throws Exception {
        // The parent's init runs first, before the query is assembled.
        super.init();

        StringBuffer sb = new StringBuffer();

        // The choice between grouped and row-level select is made once here, from the current
        // parameter value.
        sb.append(aggregateSqlTextOnInstance() ? STATS_POLL_QUERY_BASE_AGGREGATED : STATS_POLL_QUERY_BASE);
        boolean warnUsingHintTable = appendFromClause(sb, STATS_POLL_QUERY_FROM_CLAUSE);
        sb.append(aggregateSqlTextOnInstance() ? STATS_POLL_QUERY_GROUP_BY : "");

        // The total time column comes from a version helper. In the grouped form it has to be
        // wrapped in SUM, and the LIMIT placeholder is bound to limitedRows in queryStats.
        if (limitedStats) {
            String totalTimeColumn = PostgreSqlVersionUtils.getPgStatStatementsTotalExecTimeColumn(monitoredDatabaseProperties.getDatabaseVersion());
            sb.append(" ORDER BY ");
            if (aggregateSqlTextOnInstance()) {
                sb.append(" SUM(").append(totalTimeColumn).append(") ");
            } else {
                sb.append(totalTimeColumn);
            }
            sb.append(" DESC LIMIT ?");
        }

        getSQLStatsQuery = sb.toString();

        if (warnUsingHintTable) {
            logger.warn("Fake stats poll query is [{}].", getSQLStatsQuery); //TODO I18n
        }
    }

    @Override
    protected void onBeforeStatsDiff(SqlStatsTiming timing) {
        // Times how long the queued digests take to flush, and passes the flush result to the stop
        // call.
        timing.startPostgreSqlDigestPersist();
        timing.stopPostgreSqlDigestPersist(digestService.flushQueue());

        // The next cleaning is planned before the deduplication runs; the two pwait callbacks let
        // that run record its own waiting time.
        if (shouldCleanDupes()) {
            planNextCleaning(nextCleanInterval);
            timing.startPostgreSqlDedupe();
            timing.stopPostgreSqlDedupe(runHashDeduplication(timing::startPostgreSqlDedupePwait, timing::stopPostgreSqlDedupePwait));
        }
    }

    @Override
    protected void getSQLStats(SqlStatsTiming timing) {

        // When the extension parameter is off, the poll returns before any timing starts.
        if (!isPgStatStatementsEnabled())
            return;

        AbstractStatsRowCallbackHandler callBackHandler = null;

        timing.startQuery();

        try {
            // The aggregated handler inserts each row as it is read, while the plain handler only
            // collects rows, and postProcessResults inserts them afterwards.
            if (aggregateSqlTextOnInstance()) {
                callBackHandler = new PostgreSQLStatsRowCallbackHandlerAggregated(timing);
                queryStats(callBackHandler);
            } else {
                callBackHandler = new PostgreSQLStatsRowCallbackHandler(timing);
                queryStats(callBackHandler);
                postProcessResults((PostgreSQLStatsRowCallbackHandler) callBackHandler, timing);
            }
        } finally {
            // done() is skipped if constructing the handler failed before it was assigned.
            if (callBackHandler != null)
                callBackHandler.done();
        }
    }

    private void queryStats(AbstractStatsRowCallbackHandler callBackHandler) {
        // The fetch size comes from a system property defaulting to "0"; a non-numeric value
        // throws NumberFormatException before the query runs.
        int fetchSize = Integer.parseInt(System.getProperty("com.zaltadex.idc.database.service.statspoll.postgres.fetchsize", "0"));
        logger.debug("In System.getProperty com.zaltadex.idc.database.service.statspoll.postgres.fetchsize [{}] ", fetchSize);
        getJdbcTemplate().setFetchSize(fetchSize);
        if (limitedStats) {
            // Binds limitedRows to the single LIMIT ? placeholder that init appended.
            getJdbcTemplate().query(getSQLStatsQuery, callBackHandler, limitedRows);
        } else {
            getJdbcTemplate().query(getSQLStatsQuery, callBackHandler);
        }
        // Sets the fetch size back to 0 once the query has returned normally.
        getJdbcTemplate().setFetchSize(0);
    }

    private void postProcessResults(PostgreSQLStatsRowCallbackHandler callBackHandler, SqlStatsTiming timing) {
        Map<Long,SQLStatsRow> rows = callBackHandler.getRecords();

        // The insert loop is timed separately from the query, and rows are inserted in the map's
        // iteration order.
        timing.startInsertLoop();
        rows.values().forEach(r -> insertSQLStats(r, timing));
    }

    private SQLStatsRow sqlStatsRowFromResultSet(ResultSet rs, PostgreSQLText text, long queryId, long userId, long dbId) throws SQLException {
        SQLStatsRow row = new SQLStatsRow();

        // The hash depends only on normalized text, while the key hash depends on the three ids,
        // so the same text run by two users gives two keys.
        row.setHash(SQLHashUtils.getSQLHashForPostgreSQL(text.getSqlTextForSqlHash()));
        row.setKeyHash(SQLHashUtils.getStatsPollKeyHashForPostgreSQL(queryId, userId, dbId));

        row.setExecs(getBigLongPrimitive(rs, "calls", true));

        row.setRowCount(getBigLongPrimitive(rs, "rows", true));
        row.setDreads(getBigLongPrimitive(rs, "reads", true));
        row.setBgets(getBigLongPrimitive(rs, "hits", true));
        // The writes column is stored in parses, and dirties in sorts.
        row.setParses(getBigLongPrimitive(rs, "writes", true));
        row.setSorts(getBigLongPrimitive(rs, "dirties", true));

        return row;
    }

    private long getHashForStatsAggregation(long textHash, long queryId, long userId, long dbId) {
        // Objects.hash returns an int, so the aggregation key is an int widened to long.
        return Objects.hash(textHash, queryId, userId, dbId);
    }

    private boolean isPgStatStatementsEnabled() {

        return parameterService.getDatabaseParameterValue(getDatabaseId(),Parameter.POSTGRESQL_STAT_STATEMENTS_ENABLED).getBoolean();

    }

    private boolean aggregateSqlTextOnInstance() {

        return parameterService.getDatabaseParameterValue(getDatabaseId(),Parameter.POSTGRESQL_AGGREGATE_SQLTEXT_ON_INSTANCE).getBoolean();

    }

    private class PostgreSQLStatsRowCallbackHandlerAggregated extends AbstractStatsRowCallbackHandler {
        PostgreSQLStatsRowCallbackHandlerAggregated(SqlStatsTiming timing) {super(timing, true);}

        @Override
        public void processStatsRow(ResultSet rs) throws SQLException {

            // Rows without query text are ignored.
            if (rs.getString("query") == null) {
                return;
            }

            PostgreSQLText text = sqlTextNormalizer.normalize(rs.getString("query"), getDatabaseId());
            long queryId = rs.getLong("queryid");

            long userId = rs.getLong("userid");

            long dbId = rs.getLong("dbid");


            SQLStatsRow row = sqlStatsRowFromResultSet(rs, text, queryId, userId, dbId);

            insertSQLStats(row, statsTiming);
        }
    }
    private class PostgreSQLStatsRowCallbackHandler extends AbstractStatsRowCallbackHandler {

        /**
         * Holds one row per aggregation key until postProcessResults inserts them.
         */
        Map<Long,SQLStatsRow> records = new HashMap<>();
        PostgreSQLStatsRowCallbackHandler(SqlStatsTiming timing) {super(timing, false);}

        @Override
        public void processStatsRow(ResultSet rs) throws SQLException {

            if (rs.getString("query") == null) {
                return;
            }

            PostgreSQLText text = sqlTextNormalizer.normalize(rs.getString("query"), getDatabaseId());
            long queryId = rs.getLong("queryid");

            long userId = rs.getLong("userid");

            long dbId = rs.getLong("dbid");

            SQLStatsRow row = sqlStatsRowFromResultSet(rs, text, queryId, userId, dbId);

            long key = getHashForStatsAggregation(row.getHash(), queryId, userId, dbId);

            // Rows that share a text hash and the three ids are merged into the first row stored
            // for that key.
            if (records.containsKey(key)) {
                records.get(key).merge(row);
            } else {
                records.put(key, row);
            }
        }

        public Map<Long, SQLStatsRow> getRecords() {return records;}
    }
}
