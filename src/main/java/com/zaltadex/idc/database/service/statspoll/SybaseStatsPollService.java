/*
 * Polls Sybase statement statistics from master..monSysStatement, grouped by procedure, line and
 * database, and inserts one row per result stamped with a one-second time slice. init builds the
 * query only when stats are enabled. getSQLStats retries building it when it is still empty, logs
 * that state once, and skips a poll whose second has already been handled. The fetch itself goes
 * through SybaseStatsHelper, which returns StoredProcedureStat objects whose hash and key may
 * include the database id. Fetch time limits come from thread-local job info when present,
 * otherwise from the base class.
 */
package com.zaltadex.idc.database.service.statspoll;

import com.zaltadex.idc.core.timing.domain.SqlStatsTiming;
import com.zaltadex.idc.database.domain.SQLStatsRow;
import com.zaltadex.idc.database.job.ThreadLocalInterimStatsJobInfo;
import com.zaltadex.idc.database.service.StatsPollService;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.idc.util.SybaseUtils;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.jdbc.core.RowMapper;

public class SybaseStatsPollService extends AbstractStatsPollService implements StatsPollService {

    /**
     * Holds the last formatted current/cutoff pair, so the trace line in isFetchTimeLimitExceeded
     * is not repeated while both times stay the same.
     */
    private String lastLogTimes;
    private SimpleDateFormat df;
    /**
     * The lock makes the compare-and-set on lastStatsDate atomic, so two calls in the same second
     * poll only once.
     */
    private Object lastStatsLock = new Object();
    private AtomicLong lastStatsDate = new AtomicLong();
    /**
     * Records when the initialization failure was first logged, so the recovery message can report
     * how many minutes stats were skipped.
     */
    private long initStartTime;
    private boolean loggedInitError;
    private boolean isIncludeDbIdInHash;

    @Override
    public void init() throws Exception {
        // When stats are disabled, neither super.init nor the query build runs, and getSQLStats
        // returns at once.
        if (isStatsSupported()) {
            super.init();
            isIncludeDbIdInHash = isIncludeDbIdInHash();
            initializeStatsQuery();
        }
    }

    @Override
    public boolean isStatsSupported() {
        return SybaseStatsHelper.isStatsEnabled(getMonitoredDatabaseProperties().getId());
    }

    @Override
    protected void getSQLStats(SqlStatsTiming timing) {
        if (!isStatsSupported()) {
            return;
        }

        Integer monitoredDatabaseId = getMonitoredDatabaseProperties().getId();
        if (StringUtils.isEmpty(getSQLStatsQuery)) {
            // The query rebuild is retried only when no thread-local fetch time limit is set.
            boolean isFirstExecution = ThreadLocalInterimStatsJobInfo.getFetchTimeLimit() == null;
            if (isFirstExecution) {
                initializeStatsQuery();
            }

            if (StringUtils.isEmpty(getSQLStatsQuery)) {
                if (!loggedInitError) {
                    logger.warn("{} has not been initialized correctly for database id {}.", SybaseStatsHelper.class.getSimpleName(), monitoredDatabaseId);
                    loggedInitError = true;
                    initStartTime = System.currentTimeMillis();
                }
                return;
            } else {
                if (loggedInitError) {
                    // The gap is in whole minutes; for example, 150000 ms since the first warning
                    // reports 2.
                    logger.info("SybaseStatsPoll successfully initialized for database id {} at {}. Statistics was not run for {} minutes.", monitoredDatabaseId, new Date(), (System.currentTimeMillis() - initStartTime) / 1000/ 60);
                    loggedInitError = false;
                    initStartTime = 0;
                }
            }
        }

        // Time slice is one second back, truncated to whole seconds
        Calendar timeSlice = Calendar.getInstance();
        // For example, a call at 12:00:05.730 uses the slice 12:00:04.000, and every call within
        // that same second maps to the same value.
        timeSlice.add(Calendar.SECOND, -1);
        timeSlice.set(Calendar.MILLISECOND, 0);
        synchronized(lastStatsLock) {
            if (timeSlice.getTimeInMillis() == lastStatsDate.get()) {
                logger.trace("Already retrieved stats for this time {}",timeSlice.getTime());
                return;
            } else {
                lastStatsDate.set(timeSlice.getTimeInMillis());
            }
        }
        try {
            checkMonitorRunning();
            logger.trace("Sybase Stats poll graph query used {}", getSQLStatsQuery);
            // SybaseStatsHelper runs the query and returns the aggregated per-line stats; any
            // SQLException is handled by the catch below.
            Collection<StoredProcedureStat> stats = SybaseStatsHelper.getStoredProcedureStats(monitoredDatabaseId, getSQLStatsQuery, timing);
            timing.startInsertLoop();
            for (StoredProcedureStat statResult : stats) {
                boolean procedureInfo = SybaseUtils.hasProcedureInfo(statResult.getProcName(), statResult.getLineNumber());
                Long sqlHash = statResult.getSQLHash();
                // Rows with no procedure info or no hash are skipped and never inserted.
                if (procedureInfo && sqlHash != null) {
                    // The database id is part of the key only when it is included in the hash
                    Integer queryDbId = null;
                    if (statResult.isIncludeDbIdInHash()) {
                        queryDbId = statResult.getQueryDbId();
                    }
                    // The database id goes into the key only under the same flag that puts it into
                    // the hash, so the key and the hash use the same inputs.
                    String key = createKey(queryDbId, statResult.getProcName(), statResult.getLineNumber());

                    SQLStatsRow row = new SQLStatsRow();

                    row.setHash(sqlHash);
                    row.setKeyHash(createKeyHash(key));
                    row.setExecs(statResult.getExecutions());
                    row.setDreads(statResult.getPhysicalReads());
                    row.setBgets(statResult.getLogicalReads());
                    row.setRowCount(statResult.getRowCount());
                    row.setSorts(0);
                    // monSysStatement supplies no parse or sort counts here, so both are stored as
                    // zero.
                    row.setParses(0);
                    row.setTimeSlice(timeSlice.getTime());

                    logger.trace("inserting stats row hash= {}, execs={}, pReads={}, lReads={}, rowCount={}",row.getHash(),
                            row.getExecs(), row.getDreads(), row.getBgets(), row.getRowCount());

                    insertSQLStats(row, timing);
                }
            }
            timing.stopInsertLoop();
        } catch (SQLException e) {
            // The insert loop is stopped here because the call after the loop is not reached. On a
            // connection problem the monitor state is re-checked before the exception is
            // translated and rethrown.
            timing.stopInsertLoop();
            if (ExceptionUtils.isConnectionProblem(e)) {
                checkMonitorRunning();
            }
            throw getExceptionTranslator().translate(getSQLStatsQuery, getSQLStatsQuery, e);
        }
    }

    @Override
    protected boolean useDiffTables() {
        return false;
    }

    @Override
    protected boolean isFetchTimeLimitExceeded() {
        Long startTime = ThreadLocalInterimStatsJobInfo.getStartTime();
        Long fetchTimeLimit = ThreadLocalInterimStatsJobInfo.getFetchTimeLimit();
        if (startTime != null && fetchTimeLimit != null) {
            // The limit counts as exceeded only when elapsed time is strictly greater; a start at
            // 10:00:00 with a 30000 ms limit turns true from 10:00:30.001.
            boolean retVal = (System.currentTimeMillis() - startTime) > fetchTimeLimit;
            if (logger.isTraceEnabled()) {
                if (df == null) {
                    df = new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss");
                }
                Date currTime = new Date(System.currentTimeMillis());
                Date cutoffTime = new Date(startTime + fetchTimeLimit);
                String currTimeStr = df.format(currTime);
                String cutoffTimeStr = df.format(cutoffTime);
                String logTimes = currTimeStr + "|" + cutoffTimeStr;
                long runningTime = (System.currentTimeMillis() - startTime)/1000;
                long timeRemaining = (cutoffTime.getTime() - currTime.getTime())/1000;
                // The second-resolution format means the trace line is written at most once per
                // distinct pair of current and cutoff seconds.
                if (!logTimes.equals(lastLogTimes)) {
                    logger.trace("isFetchTimeLimitExceeded: {} - current time: {}, cutoff time: {}, running for {} second(s), time remaining {} second(s)", retVal, currTimeStr, cutoffTimeStr, runningTime, timeRemaining);
                }
                lastLogTimes = logTimes;
            }
            return retVal;
        }
        return super.isFetchTimeLimitExceeded();
    }

    @Override
    protected int getStatsFetchTimeLimit() {
        Long fetchTimeLimit = ThreadLocalInterimStatsJobInfo.getFetchTimeLimit();
        if (fetchTimeLimit == null) {
            return super.getStatsFetchTimeLimit();
        }
        // Converts milliseconds to rounded seconds, clamped at zero: 2500 gives 3 and -400 gives
        // 0.
        return Math.max((int)Math.round((double)fetchTimeLimit / 1000d), 0);
    }

    private void initializeStatsQuery() {
        Integer monitoredDatabaseId = getMonitoredDatabaseProperties().getId();
        // Without an initialized helper the query stays unset, which makes getSQLStats warn and
        // retry later.
        if (!isStatsSupported() || !SybaseStatsHelper.isInitialized(monitoredDatabaseId)) {
            return;
        }

        StringBuilder sql = new StringBuilder();
        if (isLimitedStats()) {
            // SET ROWCOUNT caps the result at limitedRows, the order by waitTime keeps the
            // heaviest lines, and the trailing SET ROWCOUNT 0 lifts the cap again for later
            // statements.
            sql.append("SET ROWCOUNT " + limitedRows +"\n");
        }

        sql.append("select * from (");
        // The procedure name is aliased confioignite; the outer filters drop lines whose name is
        // null or starts with '*'.
        sql.append("select object_name(ProcedureID, DBID) as confioignite, ");
        sql.append("LineNumber as lineNumber, ");
        sql.append("count(1) as executions, ");
        sql.append("sum(convert(DECIMAL(38,0),PhysicalReads)) as physicalReads, ");
        sql.append("sum(LogicalReads) as logicalReads, ");
        if (SybaseStatsHelper.rowsAffectedExists(monitoredDatabaseId)) {
            sql.append("sum(RowsAffected) as numberOfRows ");
        } else {
            //if the column does not exist, just return 0
            sql.append("0 as numberOfRows ");
        }
        // DBID is selected only when it is part of the hash.
        if(isIncludeDbIdInHash) {
            sql.append(", DBID ");
        }
        if (isLimitedStats()) {
            sql.append(", sum(WaitTime) as waitTime ");
        }
        sql.append("from master..monSysStatement ");
        sql.append("where ProcedureID > 0 ");
        // Grouping always includes DBID, so one procedure line run in two databases returns two
        // rows even when DBID is not selected.
        sql.append("group by ProcedureID, LineNumber, DBID");
        sql.append(") a ");
        sql.append("where confioignite is not null ");
        sql.append("and confioignite not like ('*%')");
        if (isLimitedStats()) {
            sql.append(" order by waitTime desc");
            sql.append("\nSET ROWCOUNT 0");
        }

        getSQLStatsQuery = sql.toString();
    }

    /**
     * For example, ("p", 12, null) gives "p|12" and ("p", 12, 5) gives "p|12|5".
     */
    private String createKey(Integer dbId, String procName, Integer lineNumber) {
        StringBuilder sb = new StringBuilder(procName).append('|').append(lineNumber);
        if (dbId != null) {
            sb.append('|').append(dbId);
        }
        return sb.toString();
    }

    /**
     * RowMapper that maps each row to its "name" column.
     */
    static class DbNamesRowMapper implements RowMapper<String> {

        @Override
        public String mapRow(ResultSet rs, int rowNum) throws SQLException {
            return rs.getString("name");
        }
    }

    /**
     * Reads the per-database SYBASE_INCLUDE_DBID_IN_HASH parameter on each call; init stores the
     * result in isIncludeDbIdInHash.
     */
    protected boolean isIncludeDbIdInHash() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SYBASE_INCLUDE_DBID_IN_HASH).getBoolean();
    }
}
