/*
 * Polls Oracle's cursor statistics and turns each returned row into an SQLStatsRow that is handed
 * to insertSQLStats. Each poll first looks for an earlier poll session still running on the
 * server, then checks which instance answers on a RAC database, and only then runs the stats
 * query. The query text is built once, on first use, in one of two forms chosen by a parameter,
 * and is then reused on every later poll. The count of orphaned sessions is kept between polls, so
 * that orphanRetryCountExceeded can report repeated detections.
 */
package com.zaltadex.idc.database.service.statspoll;

import com.zaltadex.idc.core.timing.domain.SqlStatsTiming;
import com.zaltadex.idc.database.domain.SQLStatsRow;
import com.zaltadex.idc.database.exceptions.SQLStatsOrphanedConnectionException;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.logging.PeriodicLogger;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.util.StringUtils;

/**
 * Database Service responsible for gathering stats performance data (SQL Stats / SQL Stats Diff) from Oracle.
 */
public class OracleStatsPollService extends AbstractStatsPollService {
    /**
     * Assigned only when the query is built; until then it is 0, and getCurrentInstanceId reads it
     * to choose its SQL.
     */
    private int majorVersion;
    /**
     * Compared against last_call_et in checkForOrphanedMonitor; a setter can replace the 420
     * second default.
     */
    private int orphanConnectionTime = 420; //seconds
    /**
     * Counts orphan detections since the last check that found none; any check that completes
     * without a match resets it to 0.
     */
    private int orphanedConnectionCount = 0;
    /**
     * Null until the first RAC check stores the instance that answered.
     */
    private Integer lastUsedInstanceId;
    private boolean isRac;

    private static final PeriodicLogger PERIODIC_LOGGER = new PeriodicLogger(OracleStatsPollService.class);

    public void setOrphanConnectionTime(int orphanConnectionTime) {
        this.orphanConnectionTime = orphanConnectionTime;
    }

    /**
     * Reads the RAC flag and then builds either the V2 query or this default form, storing the
     * result in the inherited getSQLStatsQuery field.
     */
    private void initSQLStatsQuery() {
        isRac = getMonitoredDatabaseProperties().getParameter(Parameter.ORACLE_IS_RAC).getBoolean();
        if (getMonitoredDatabaseProperties().getParameter(Parameter.ORACLE_STATS_POLL_V2).getBoolean()) {
            initSQLStatsQueryV2();
            return;
        }
        StringBuffer sb = new StringBuffer();
        String tableOrView = "x$kglcursor";

        majorVersion = getMonitoredDatabaseProperties().getCurrentVersion().getMajorVersionNumber();
        DeploymentLocationType deploymentType = DeploymentLocationType.fromString(getMonitoredDatabaseProperties().getParameter(Parameter.DATABASE_DEPLOYMENT).getValue());

        // Oracle 8 and Amazon deployments read the execution count from kglhdexc instead of kglobt05
        String execTimes = ((majorVersion == 8 || deploymentType == DeploymentLocationType.AMAZON) ? "kglhdexc" : ("kglobt05"));
        if(logger.isTraceEnabled()) {
            String databaseId = getMonitoredDatabaseProperties().getId().toString();
            String databaseName = getMonitoredDatabaseProperties().getName();
            logger.trace("[{}] column is used for execution count in Oracle SQL Stats Poll for database [id={}, name={}].",
                    execTimes, databaseId, databaseName);
        }
        // The aliases h, cn and s1 to s6 (and id below) are read by name in processStatsRow, so
        // renaming one here means changing it there too.
        sb.append("SELECT kglnahsh h, kglobt09 cn, kglobt01 s1, ").append(execTimes).append(" s2, kglobt12 s3, kglobt13 s4, kglobt14 s5, kglobt15 s6");

        // Uses the same 10.0 version test that processStatsRow uses to decide whether it reads the
        // id column.
        if (isSqlIdSupported()) {
            sb.append(", kglobt03 id");
        }
        sb.append(' ');
        // The plain source is swapped for an inline view of only the top-ranked hashes: the
        // innermost query sums the ranking column per kglnahsh and sorts descending, and the
        // rownum filter is applied outside it, so ranking happens before the cut. With limitedRows
        // 100 this keeps the rows of the 100 highest hashes.
        if (limitedStats) {
            String kglobt07 = null; //column kglobt07 can not be used in previous versions of oracle, fallback to formula instead
            if (majorVersion == 8) {
                kglobt07 = "(kglobt13*50)+kglobt14";
            } else {
                kglobt07 = "kglobt07";
            }

            StringBuilder tmp1 = new StringBuilder();

            tmp1.append('(');
            tmp1.append("SELECT s.kglnahsh, s.kglobt09, s.kglobt01, s.").append(execTimes).append(", s.kglobt12, s.kglobt13, s.kglobt14, s.kglobt15, s.inst_id, s.kglhdadr, s.kglhdpar, s.kglobt02 ");

            if (isSqlIdSupported()) {
                tmp1.append(", kglobt03 ");
            }

            tmp1.append("FROM ").append(tableOrView).append(" s ");
            tmp1.append("WHERE s.kglnahsh IN (");
            tmp1.append(" SELECT kglnahsh FROM (");
            tmp1.append("  SELECT kglnahsh, SUM(").append(kglobt07).append(')');
            tmp1.append("  FROM ").append(tableOrView);
            tmp1.append("  WHERE kglhdadr != kglhdpar");
            tmp1.append("  AND kglobt02 != 0");
            // Only the ranking subquery is limited to con_id=1; the outer selection from the
            // source is not.
            if (isCdb()) {
                tmp1.append(" AND con_id=1");
            }
            tmp1.append("  GROUP BY kglnahsh");
            tmp1.append("  ORDER BY 2 DESC)");
            tmp1.append(" WHERE rownum <= ").append(limitedRows).append(')');
            tmp1.append(')');
            tableOrView = tmp1.toString();
        }

        // When appendFromClause returns true, the finished query is logged at warn level below.
        boolean warnUsingHintTable = appendFromClause(sb, "FROM " + tableOrView + " k, v$instance i ");
        // Each cursor row is joined to v$instance by instance number, and the same parent and
        // kglobt02 filters used for ranking are applied again.
        sb.append("WHERE k.inst_id = i.instance_number AND kglhdadr != kglhdpar AND kglobt02 != 0");

        getSQLStatsQuery = sb.toString();

        if (warnUsingHintTable) {
            logger.warn("Fake stats poll query is [{}].", getSQLStatsQuery); //TODO I18n
        }
    }

    private boolean isCdb() {
        return getMonitoredDatabaseProperties().getParameter(Parameter.ORACLE_IS_CDB).getBoolean();
    }

    /**
     * Unlike the default form, this one asks the current session for its instance id, which is a
     * database round trip, and filters on that single instance instead of joining v$instance.
     */
    private void initSQLStatsQueryV2() {

        StringBuffer sb = new StringBuffer();
        // Being an int, the id is concatenated straight into the WHERE clause without quoting.
        int instId = getCurrentInstanceId();

        String tableOrView = "x$kglcursor";

        majorVersion = getMonitoredDatabaseProperties().getCurrentVersion().getMajorVersionNumber();
        DeploymentLocationType deploymentType = DeploymentLocationType.fromString(getMonitoredDatabaseProperties().getParameter(Parameter.DATABASE_DEPLOYMENT).getValue());

        // Oracle 8 and Amazon deployments read the execution count from kglhdexc instead of kglobt05
        String execTimes = ((majorVersion == 8 || deploymentType == DeploymentLocationType.AMAZON) ? "kglhdexc" : ("kglobt05"));
        if(logger.isTraceEnabled()) {
            String databaseId = getMonitoredDatabaseProperties().getId().toString();
            String databaseName = getMonitoredDatabaseProperties().getName();
            logger.trace("[{}] column is used for execution count in Oracle SQL Stats Poll for database [id={}, name={}].",
                    execTimes, databaseId, databaseName);
        }

        // When limited, kglnahsh needs the k. prefix because the joined derived table l also
        // exposes kglnahsh, which would make the name ambiguous.
        sb.append("SELECT ").append(limitedStats ? "k." : "").append("kglnahsh h, kglobt09 cn, kglobt01 s1, ").append(execTimes).append(" s2, kglobt12 s3, kglobt13 s4, kglobt14 s5, kglobt15 s6");

        if (isSqlIdSupported()) {
            sb.append(", kglobt03 id");
        }

        sb.append(' ');
        if (limitedStats) {
            String kglobt07 = null; //column kglobt07 can not be used in previous versions of oracle, fallback to formula instead
            if (majorVersion == 8) {
                kglobt07 = "(kglobt13*50)+kglobt14";
            } else {
                kglobt07 = "kglobt07";
            }

            StringBuilder tmp1 = new StringBuilder();

            // Builds a comma join of the cursor source k with the ranked hash list l; the join
            // condition is appended after the WHERE clause below.
            tmp1.append("x$kglcursor k, (");
            tmp1.append("SELECT kglnahsh FROM (");
            tmp1.append("SELECT kglnahsh, SUM(").append(kglobt07).append(')');
            tmp1.append(" FROM ").append(tableOrView);
            tmp1.append(" WHERE kglhdadr != kglhdpar");
            tmp1.append(" AND kglobt02 != 0");
            tmp1.append(" GROUP BY kglnahsh");
            tmp1.append(" ORDER BY 2 DESC)");
            tmp1.append(" WHERE rownum <= ").append(limitedRows).append(") l");

            tableOrView = tmp1.toString();
        }

        boolean warnUsingHintTable = appendFromClause(sb, "FROM " + tableOrView + " ");
        sb.append("WHERE inst_id = "+instId+" AND kglhdadr != kglhdpar AND kglobt02 != 0");
        // Keeps only those cursor rows whose hash is in the ranked list.
        if (limitedStats) {
            sb.append(" AND k.kglnahsh = l.kglnahsh ");
        }
        getSQLStatsQuery = sb.toString();

        if (warnUsingHintTable) {
            logger.warn("Fake stats poll query is [{}].", getSQLStatsQuery); //TODO I18n
        }

    }

    /**
     * Built on the first call and cached afterwards, so the parameters, version and instance id it
     * depends on are read only once.
     */
    private String getSQLStatsQuery() {
        if (getSQLStatsQuery == null) {
            initSQLStatsQuery();
        }
        return getSQLStatsQuery;
    }

    private boolean isSqlIdSupported() {
        return getMonitoredDatabaseProperties().getDatabaseVersion().equalsOrGreater(new int[]{10, 0});
    }

    /**
     * @return A stats key made of the hash, the SQL id and the child number, separated by '|'.
     */
    private String createKey(long hash, String sqlId, String planHashValue) {
        // For example, a hash of 987, sqlId "ab1" and a third value of "0" produce "987|ab1|0".
        return new StringBuilder().append(hash).append('|').append(sqlId).append('|').append(planHashValue).toString();
    }

    @Override
    protected void getSQLStats(SqlStatsTiming timing) {

        // Runs before the stats query; a detected orphan propagates out as
        // SQLStatsOrphanedConnectionException, and the poll stops here.
        checkForOrphanedMonitor();
        // for RAC databases check which instance id we are monitoring
        if (isRac) {
            checkRACInstances();
        }

        // done() runs in the finally block, so the handler is closed even when the query throws.
        OracleStatsRowCallbackHandler callBackHandler = new OracleStatsRowCallbackHandler(timing);
        timing.startQuery();
        try {
            getJdbcTemplate().query(getSQLStatsQuery(), new Object[0], callBackHandler);
        } finally {
            callBackHandler.done();
        }
    }

    /**
     * Version 11 and later use SYS_CONTEXT, and earlier versions use userenv. Unboxing a null
     * result into the int return value throws NullPointerException.
     */
    private int getCurrentInstanceId() throws NullPointerException, DataAccessException {
        if (majorVersion >= 11) {
            return getJdbcTemplate().queryForObject("select SYS_CONTEXT('USERENV', 'INSTANCE') from DUAL", Integer.class);
        } else {
            return getJdbcTemplate().queryForObject("select userenv('Instance') as instance from DUAL", Integer.class);
        }
    }

    /**
     * Remembers the instance that answered last time and warns when a later poll reaches a
     * different one, then records the new id.
     */
    private void checkRACInstances() {
        try {
            int instId = getCurrentInstanceId();
            if (lastUsedInstanceId == null) {
                lastUsedInstanceId = instId;
            } else if (instId != lastUsedInstanceId) {
                // The interval given is 86,400,000 ms, which is 24 hours.
                PERIODIC_LOGGER.atWarn().atInterval(86400000L).withArguments(getMonitoredDatabaseProperties().getId())
                    .log("Monitored database ID: {} is a RAC. Sessions on multiple RAC nodes were detected. Some data may not be valid unless all the RAC nodes are monitored individually."); //todo localize
                lastUsedInstanceId = instId;
            }
        } catch (Exception e) {
            // Any failure is only logged, without the exception itself, and the poll goes on.
            logger.error("Error checking instance ID for RAC database ID: {}.",
                getMonitoredDatabaseProperties().getId());
        }
    }

    /**
     * The session query runs only on 10.0 and later; on older versions the method goes straight to
     * resetting the counter.
     */
    private void checkForOrphanedMonitor() {
        // check for previous sessions that didn't terminate
        try {
            if (getMonitoredDatabaseProperties().getDatabaseVersion().equalsOrGreater(new int[]{10, 0})) {
                // Matches active sessions with the given program name that have been in their
                // current call longer than orphanConnectionTime seconds and whose SQL text
                // contains FROM x$kglcursor, that is, an earlier stats poll. With 420, a call
                // running for 421 seconds matches.
                String sql = "SELECT a.sql_id, a.event, a.p1text, a.p1, a.p2text, a.p2, a.last_call_et, a.status, a.state FROM v$session a, v$sql b "
                        + "WHERE a.program = 'IgniteMonitor' AND a.sql_id = b.sql_id AND a.status = 'ACTIVE' AND a.last_call_et > " + orphanConnectionTime
                        + " AND b.sql_text like '%FROM x$kglcursor%'";

                getJdbcTemplate().query(sql, new Object[0], new RowCallbackHandler() {
                    @Override
                    public void processRow(ResultSet row) throws SQLException {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Detected orphaned ignite stats poll on database ").append(getDatabaseMonitor().getName()).append(" (")
                                .append(getDatabaseMonitor().getDatabaseId()).append(") - ");
                        sb.append("EVENT=").append(row.getString("EVENT")).append(", P1TEXT=" + row.getString("P1TEXT"))
                                .append(", P1=" + row.getString("P1")).append(", P2TEXT=" + row.getString("P2TEXT"))
                                .append(", P2=" + row.getString("P2")).append(", LAST_CALL_ET=" + row.getString("LAST_CALL_ET"))
                                .append(", STATUS=" + row.getString("STATUS")).append(", STATE=" + row.getString("STATE"));

                        // Throwing on the first matching row ends the query, so at most one orphan
                        // is reported per check.
                        throw new SQLStatsOrphanedConnectionException(sb.toString());
                    }
                });
            }

            // Reached only when no row matched or the version is below 10.0.
            orphanedConnectionCount = 0;

        } catch (SQLStatsOrphanedConnectionException orphan) {
            // Counts the detection and rethrows, so the caller still sees the orphan.
            orphanedConnectionCount++;
            throw orphan;
        } catch (Exception e) {
            // Checking for orphaned connections is a best effort exercise, log the error and move on
            logger.debug("Unexpected error occurred checking for orphaned monitor: {}", e.toString());
        }
    }

    @Override
    protected boolean orphanRetryCountExceeded() {
        // With the default of 2, the second consecutive detection makes this return true.
        return (orphanedConnectionCount >= getOrphanRetryCount());
    }

    private int getOrphanRetryCount() {
        // This default of 2 stays in effect if the parameter lookup throws.
        int orphanRetryCount = 2;

        try {
            orphanRetryCount = this
                    .getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.ORACLE_STATS_POLL_ORPHAN_RETRY_COUNT)
                    .getInteger();
        } catch (Exception e) {
            logger.debug("Error retrieving {} parameter, using default value {}", Parameter.ORACLE_STATS_POLL_ORPHAN_RETRY_COUNT,
                    orphanRetryCount, e);
        }

        return orphanRetryCount;
    }

    /**
     * Per-row handler for the Oracle stats query; it reads the aliases set when the query was
     * built.
     */
    private class OracleStatsRowCallbackHandler extends AbstractStatsRowCallbackHandler {
        public OracleStatsRowCallbackHandler(SqlStatsTiming timing) {
            super(timing, true);
        }

        @Override
        void processStatsRow(ResultSet rs) throws SQLException {
            long planHashValue = getBigLongPrimitive(rs, "h", false);
            String childNumber = rs.getString("cn");
            // Before 10.0 the query has no id column, so an empty string takes its place in the
            // key.
            String sqlId = isSqlIdSupported() ? rs.getString("id") : "";

            // Rows whose h value is not positive, or whose cn is null or blank, are skipped.
            if (planHashValue > 0 && StringUtils.hasText(childNumber)) {
                // The arguments go in as hash, sqlId and child number, in the order the key is
                // joined.
                String key = createKey(planHashValue, sqlId, childNumber);

                SQLStatsRow row = new SQLStatsRow();
                row.setKeyHash(createKeyHash(key));
                row.setHash(planHashValue);

                // The aliases map as follows: s1 to sorts, s2 to execs, s3 to parses, s4 to
                // dreads, s5 to bgets and s6 to row count.
                row.setSorts(getBigLongPrimitive(rs, "s1", true));
                row.setExecs(getBigLongPrimitive(rs, "s2", true));
                row.setParses(getBigLongPrimitive(rs, "s3", true));
                row.setDreads(getBigLongPrimitive(rs, "s4", true));
                row.setBgets(getBigLongPrimitive(rs, "s5", true));
                row.setRowCount(getBigLongPrimitive(rs, "s6", true));

                insertSQLStats(row, statsTiming);
            }
        }
    }
}
