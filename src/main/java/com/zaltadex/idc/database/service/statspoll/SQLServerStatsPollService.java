/*
 * Polls SQL Server and Azure SQL per-statement statistics from the dm_exec_query_stats view and
 * hands each result row to the shared stats insert path. init builds the query text once. It
 * chooses raw columns or SUM aggregation, whether total_rows is read, whether the view is
 * qualified with master, and whether a top-N-by-elapsed-time subquery limits the rows. getSQLStats
 * runs that stored query and streams rows through an inner callback handler. The handler turns
 * byte offsets into character offsets, computes the SQL hash and a plan-level key, and passes a
 * SQLStatsRow to insertSQLStats. init must run first, since the query string is only set there.
 */
package com.zaltadex.idc.database.service.statspoll;

import com.zaltadex.idc.core.timing.domain.SqlStatsTiming;
import com.zaltadex.idc.database.domain.SQLStatsRow;
import com.zaltadex.idc.database.service.StatsPollService;
import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SQLServerStatsPollService extends AbstractStatsPollService implements StatsPollService {

    /**
     * Read once in init; when true the hash is taken from the raw SQL handle bytes alone,
     * otherwise from the hex handle together with both character offsets.
     */
    private boolean useLegacyHashAlgorithm;
    /**
     * Set in init and read both when building the query and when reading rows, so sum_total_rows
     * is requested and read under the same condition; it stays false for any database type other
     * than the three checked here.
     */
    private boolean totalRowsSupported;

    @Override
    public void init() throws Exception {
        super.init();

        useLegacyHashAlgorithm = useLegacyHashAlgorithm();

        // In V2 mode raw per-row columns are aliased with the sum_ names, so the handler reads the
        // same column names whether or not the query aggregates.
        boolean statsPollV2 = getMonitoredDatabaseProperties().getParameter(Parameter.SQLSERVER_STATS_POLL_V2).getBoolean();

        // Azure SQL Database and Managed Instance read the view unqualified; only on-premises SQL
        // Server uses the master-qualified name.
        boolean useMaster = true;
        if (getMonitoredDatabaseProperties().getDatabaseType() == DatabaseType.SQLSERVER) {
            // total_rows is only requested from SQL Server 10.50.2500 upward; for example, version
            // 10.50.1600 leaves it false and rows get a zero row count.
            totalRowsSupported = getMonitoredDatabaseProperties().getDatabaseVersion().equalsOrGreater(new int[]{10, 50, 2500});
        } else if (getMonitoredDatabaseProperties().getDatabaseType() == DatabaseType.AZURESQLDB || getMonitoredDatabaseProperties().getDatabaseType() == DatabaseType.AZURESQLMI) {
            totalRowsSupported = true;
            useMaster = false;
        }

        StringBuffer buffer = new StringBuffer(500);
        buffer.append("SELECT sql_handle, statement_start_offset, statement_end_offset, plan_generation_num, plan_handle, ");
        if (statsPollV2) {
            buffer.append("execution_count as sum_execution_count, total_logical_writes as sum_total_logical_writes, ");
            buffer.append("total_physical_reads as sum_total_physical_reads, total_logical_reads as sum_total_logical_reads");
        } else {
            buffer.append("SUM(execution_count) sum_execution_count, SUM(total_logical_writes) sum_total_logical_writes, ");
            buffer.append("SUM(total_physical_reads) sum_total_physical_reads, SUM(total_logical_reads) sum_total_logical_reads");
        }
        if (totalRowsSupported) {
            if (statsPollV2) {
                buffer.append(", total_rows as sum_total_rows");
            } else {
                buffer.append(", SUM(total_rows) sum_total_rows");
            }
        }
        // The trailing space separates the column list from the FROM clause appended below.
        buffer.append(" ");

        String statsTable = useMaster ? "master.sys.dm_exec_query_stats" : "sys.dm_exec_query_stats";
        String fromClause;
        // The derived table t2 keeps only rows whose handle+start+end string key is among the top
        // limitedRows keys ranked by summed total_elapsed_time; the keys are concatenated into one
        // string because IN compares a single value.
        if (limitedStats) {
            StringBuffer limitedStatsBuffer = new StringBuffer();
            limitedStatsBuffer.append('(');
            limitedStatsBuffer.append("SELECT s1.sql_handle, s1.statement_start_offset, s1.statement_end_offset, s1.plan_generation_num, s1.plan_handle, ");
            limitedStatsBuffer.append("s1.execution_count, s1.total_logical_writes, s1.total_physical_reads, s1.total_logical_reads");
            if (totalRowsSupported) {
                limitedStatsBuffer.append(", s1.total_rows");
            }
            limitedStatsBuffer.append(" ");
            // Keep only the statements with the highest total elapsed time
            limitedStatsBuffer.append("FROM ").append(statsTable).append(" s1 WITH (NOLOCK) ");
            limitedStatsBuffer.append("WHERE CONVERT(VARCHAR(64),s1.sql_handle)+'+'+CONVERT(VARCHAR(32),s1.statement_start_offset)+'+'+CONVERT(VARCHAR(32),s1.statement_end_offset) IN (");
            limitedStatsBuffer.append(" SELECT k FROM (");
            limitedStatsBuffer.append(" SELECT TOP ").append(limitedRows);
            limitedStatsBuffer.append(" (CONVERT(VARCHAR(64),s2.sql_handle)+'+'+CONVERT(VARCHAR(32),s2.statement_start_offset)+'+'+CONVERT(VARCHAR(32),s2.statement_end_offset)) k, SUM(s2.total_elapsed_time) e");
            limitedStatsBuffer.append(" FROM ").append(statsTable).append(" s2 WITH (NOLOCK) ");
            limitedStatsBuffer.append(" GROUP BY (CONVERT(VARCHAR(64),s2.sql_handle)+'+'+CONVERT(VARCHAR(32),s2.statement_start_offset)+'+'+CONVERT(VARCHAR(32),s2.statement_end_offset))");
            limitedStatsBuffer.append(" ORDER BY SUM(s2.total_elapsed_time) DESC) as t1");
            limitedStatsBuffer.append(')');
            // The inner parenthesis closes the IN list and the outer one the derived table,
            // aliased t2 so the outer SELECT can read from it.
            limitedStatsBuffer.append(") as t2");

            fromClause = limitedStatsBuffer.toString();
        } else {
            fromClause = statsTable + " WITH (NOLOCK)";
        }
        // The inherited appendFromClause writes the FROM text; its boolean result is kept only to
        // trigger the warning at the end of init.
        boolean fakeQuery = appendFromClause(buffer, "FROM " + fromClause + " ");

        // Grouping is needed only when the columns are summed; in V2 mode each view row is
        // returned as is.
        if (!statsPollV2) {
            buffer.append("GROUP BY sql_handle, statement_start_offset, statement_end_offset, plan_generation_num, plan_handle");
        }

        getSQLStatsQuery = buffer.toString();

        if (fakeQuery) {
            logger.warn("Fake stats poll query is [{}]", getSQLStatsQuery);
        }
    }

    @Override
    protected void getSQLStats(SqlStatsTiming timing) {
        // Read on every poll, so a change to the logging parameter takes effect on the next run.
        Set<Long> sqlHashesForLogging = getSqlHashesForLogging();
        MsSqlStatsRowCallbackHandler handler = new MsSqlStatsRowCallbackHandler(timing, sqlHashesForLogging);
        timing.startQuery();
        try {
            // The query takes no bind arguments; done() sits in finally so the handler is closed
            // even when the query throws.
            getJdbcTemplate().query(getSQLStatsQuery, new Object[]{}, handler);
        }
        finally {
            handler.done();
        }
    }

    @Override
    public boolean isStatsSupported() {
        // Not supported on version 8.x servers
        return super.isStatsSupported() && !getMonitoredDatabaseProperties().getCurrentVersionString().startsWith("8");
    }

    /**
     * Joins the parts with '|'; for example, handle "AB", offsets 10 and 25, generation 1 and plan
     * "CD" give "AB|10|25|1|CD". A null generation number is appended as "null".
     */
    private String createKey(String sqlHandleHex, int statementStartOffset, int statementEndOffset, Object planGenerationNumber, String planHandleHex) {
        return new StringBuffer(sqlHandleHex).append('|').append(statementStartOffset).append('|').append(statementEndOffset).append('|').append(planGenerationNumber).append('|').append(planHandleHex).toString();
    }

    /**
     * Splits the comma list, trims each entry and keeps only all-digit ones: " 12, abc ,34" gives
     * {12, 34}. Signed values are dropped by isNumeric, and a digit string too large for a long
     * makes the whole result empty.
     */
    private Set<Long> getSqlHashesForLogging() {
        ParameterValue databaseParameterValue = parameterService.getDatabaseParameterValue(getMonitoredDatabaseProperties().getId(), Parameter.LOG_SQLSTATS_INFO_FOR_SQLHASH);
        if (databaseParameterValue != null && !databaseParameterValue.isEmpty()) {
            try {
                return Arrays.stream(databaseParameterValue.getString().trim().split(",")).map(String::trim).filter(StringUtils::isNumeric).map(Long::parseLong).collect(Collectors.toSet());
            } catch (NumberFormatException e) {
                logger.debug("SQL_HASH values set in LOG_SQLSTATS_INFO_FOR_SQLHASH for logging SQL stats information are in invalid format: {}", databaseParameterValue.getString(), e);
                return Collections.emptySet();
            }
        }
        return Collections.emptySet();
    }

    private class MsSqlStatsRowCallbackHandler extends AbstractStatsRowCallbackHandler {
        private final Set<Long> sqlHashesForLogging;

        public MsSqlStatsRowCallbackHandler(SqlStatsTiming timing, Set<Long> sqlHashesForLogging) {
            super(timing, true);
            this.sqlHashesForLogging = sqlHashesForLogging;
        }

        @Override
        public void processStatsRow(ResultSet rs) throws SQLException {
            byte[] sqlHandle = rs.getBytes("sql_handle");
            String sqlHandleHex = com.zaltadex.ignite.common.utils.StringUtils.toHexString(sqlHandle);
            int statementStartOffset = rs.getInt("statement_start_offset");
            // The view reports offsets in bytes of Unicode text, two bytes per character, so
            // halving gives character positions (84 becomes 42). Zero and negative values such as
            // -1 are left as they are.
            if (statementStartOffset > 0) {
                statementStartOffset /= 2;
            }
            int statementEndOffset = rs.getInt("statement_end_offset");
            if (statementEndOffset > 0) {
                statementEndOffset /= 2;
            }
            // Setting -1 here makes a 0/0 row produce the same key and hash as a row that already
            // reports start 0 and end -1.
            if (statementStartOffset == 0 && statementEndOffset == 0) {
                // Both offsets zero: mark the end offset as -1
                statementEndOffset = -1;
            }
            // Rows without a SQL handle are skipped
            if (sqlHandleHex != null) {
                Long sqlHash = null;
                if (useLegacyHashAlgorithm) {
                    sqlHash = SQLHashUtils.getSQLHashForSQLServer(sqlHandle);
                } else {
                    sqlHash = SQLHashUtils.getSQLHashForSQLServer(sqlHandleHex, statementStartOffset, statementEndOffset);
                }
                Object planGenerationNumber = rs.getObject("plan_generation_num");
                String planHandleHex = com.zaltadex.ignite.common.utils.StringUtils.toHexString(rs.getBytes("plan_handle"));
                // The hash identifies the statement, while this key also separates plan
                // generations and plan handles, so one statement with several plans yields several
                // key hashes.
                String key = createKey(sqlHandleHex, statementStartOffset, statementEndOffset, planGenerationNumber, planHandleHex);

                SQLStatsRow row = new SQLStatsRow();
                row.setKeyHash(createKeyHash(key));
                row.setHash(sqlHash);
                row.setExecs(rs.getLong("sum_execution_count"));
                // Logical writes are stored in the row's parses slot and sorts are fixed at zero;
                // the other counters map to execs, dreads and bgets.
                row.setParses(rs.getLong("sum_total_logical_writes"));
                row.setDreads(rs.getLong("sum_total_physical_reads"));
                row.setBgets(rs.getLong("sum_total_logical_reads"));
                row.setSorts(0);
                if (totalRowsSupported) {
                    row.setRowCount(rs.getLong("sum_total_rows"));
                } else {
                    row.setRowCount(0);
                }
                // Only hashes listed in the LOG_SQLSTATS_INFO_FOR_SQLHASH parameter produce this
                // debug line, letting one statement be traced without logging every row.
                if (sqlHashesForLogging.contains(sqlHash)) {
                    logger.debug("Stats poll entry stored in CONTSS1 and CONTSS2 tables: sqlHash = [{}], sqlHandle = [{}], planHandle " +
                            "= [{}], planGenerationNumber = [{}], statementStartOffset = [{}], statementEndOffset = " +
                            "[{}], sqlStatsRow = [{}]", sqlHash, sqlHandleHex, planHandleHex, planGenerationNumber, statementStartOffset, statementEndOffset, row);
                }
                insertSQLStats(row, statsTiming);
            }
        }
    }
}
