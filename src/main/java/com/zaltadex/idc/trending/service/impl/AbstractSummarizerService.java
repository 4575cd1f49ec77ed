/*
 * Rolls detail rows in the repository up into ten-minute, hourly and daily summary tables, plus
 * deadlock summaries, for one database id at a time; each table name ends in that id. Each public
 * summarize call takes a per-database lock of its period family with tryLock, works out the next
 * unsummarized interval and the limit, then walks forward one fixed period at a time. Each period
 * runs in its own repository transaction, so a failure rolls back only that period. Most SQL goes
 * through executeTrendingQuery, which treats a DataIntegrityViolationException as work already
 * done and rethrows other data access errors. Subclasses supply the dialect-specific queries, and
 * setRepositoryDataSource must run before init.
 */
package com.zaltadex.idc.trending.service.impl;

import com.zaltadex.idc.core.time.ClockService;
import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.blocking.BlockerRowResultSetExtractor;
import com.zaltadex.idc.database.blocking.RootBlockerUtils;
import com.zaltadex.idc.database.blocking.domain.RootBlockerDimensionTime;
import com.zaltadex.idc.database.service.ServiceListener;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.trending.TrendSummaryListener;
import com.zaltadex.idc.trending.service.SummarizerService;
import com.zaltadex.idc.util.UpgradeUtils;
import com.zaltadex.idc.util.sql.TimestampResultSetExtractor;
import com.zaltadex.ignite.common.dao.DaoUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.SQLUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;

/**
 * Summarizes data in the repo for viewing in charts.
 */
public abstract class AbstractSummarizerService extends ServiceSupport implements SummarizerService {

    /**
     * Built in setRepositoryDataSource and used for every query here; it stays null until a data
     * source is set.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Wraps the same JdbcTemplate, so both share its data source and settings; nothing in this
     * class calls it.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private MessageSourceAccessor messageAccessor;
    private RepositoryDao repositoryDao;
    private TransactionTemplate repositoryTransactionTemplate;
    private DatabaseManager databaseManager;
    private ClockService clockService;
    /**
     * Three states: null before init runs the probe, TRUE if the repository ran a ROW_NUMBER
     * window query, FALSE if the probe threw.
     */
    private Boolean rowNumberSupported;
    /**
     * Locks for the ten-minute family, keyed by database id. Every ten-minute CONSW, wait-time and
     * metrics run takes the lock stored here, so two such runs for one database never overlap. The
     * map is a plain HashMap, so it is only touched while synchronized on itself.
     */
    private final Map<Integer, Lock> databaseTenMinuteLocks = new HashMap<>();
    /**
     * Locks for the hourly family. Hourly summarization and both deadlock summarizations take the
     * lock stored here, because deadlock runs ask for it under HOUR_DEADLOCK.
     */
    private final Map<Integer, Lock> databaseHourlyLocks = new HashMap<>();
    /**
     * Locks for the daily family, shared by daily detail, daily metrics and the repair run for the
     * same database.
     */
    private final Map<Integer, Lock> databaseDailyLocks = new HashMap<>();
    /**
     * Filled by addServiceListeners and read by notifySummaryListeners after a ten-minute CONSW,
     * ten-minute wait-time or hourly period has been written.
     */
    private final List<TrendSummaryListener> summaryListeners = new ArrayList<>();
    /**
     * Receives each transaction or data access exception the summarizers catch, before it is
     * logged or rethrown. Integrity violations that are otherwise swallowed are passed here too.
     * The default does nothing, and it is called without a null check, so it must not be set to
     * null.
     */
    private Consumer<Throwable> exceptionHandler = t -> {};

    @Override
    public void init() throws Exception {
        // The parent init runs first, then the ROW_NUMBER probe. The probe needs jdbcTemplate; if
        // no data source was set yet, the NullPointerException is caught inside the probe and the
        // flag ends up FALSE.
        super.init();
        testRowNumberFunction();
    }

    private void testRowNumberFunction() {
        try {
            // The condition 1 = 2 returns no rows, so the statement only tests whether the
            // repository accepts a ROW_NUMBER window function over COND. Any exception, whatever
            // its cause, is read as "not supported" and only logged at trace level.
            jdbcTemplate.queryForRowSet("select ROW_NUMBER() over (PARTITION BY DB_TYPE order by ID) x from COND where 1 = 2");
            rowNumberSupported = Boolean.TRUE;
        } catch (Exception e) {
            logger.trace("Exception caught", e);
            rowNumberSupported = Boolean.FALSE;
        }
    }
    
    /**
     * Returns false both before init has run (flag still null) and when the probe failed, so
     * callers need no null check.
     */
    boolean isRowNumberSupported() {
        return rowNumberSupported != null && rowNumberSupported; 
    }

    
    @Override
    public void setRepositoryDataSource(DataSource ds) {
        super.setRepositoryDataSource(ds);
        // Each call replaces both templates with new ones bound to the given data source.
        jdbcTemplate = new JdbcTemplate(ds);
        namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    @Override
    public void addServiceListeners(List<ServiceListener> listeners) {
        // A null list is ignored. Removing before adding keeps a listener from being registered
        // twice (by equals) and moves it to the end of the order. Each element is cast to
        // TrendSummaryListener, so any other ServiceListener makes the cast throw
        // ClassCastException, and listeners earlier in the list stay added.
        if (listeners != null) {
            for (ServiceListener listener : listeners) {
                summaryListeners.remove(listener);
                summaryListeners.add((TrendSummaryListener)listener);
            }
        }
    }
    
    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    
    public MessageSourceAccessor getMessageAccessor() {
        return messageAccessor;
    }
    
    public void setMessageAccessor(MessageSourceAccessor messageAccessor) {
        this.messageAccessor = messageAccessor;
    }

    public RepositoryDao getRepositoryDao() {
        return repositoryDao;
    }

    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    public TransactionTemplate getRepositoryTransactionTemplate() {
        return repositoryTransactionTemplate;
    }

    public void setRepositoryTransactionTemplate(TransactionTemplate repositoryTransactionTemplate) {
        this.repositoryTransactionTemplate = repositoryTransactionTemplate;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public ClockService getClockService() {
        return clockService;
    }

    public void setClockService(ClockService clockService) {
        this.clockService = clockService;
    }

    @Override
    public ParameterValue getRepoParameter(Parameter p) {
        // Reads the value at repository scope; the scope id is null because the repository scope
        // needs none.
        return getParameterService().getParameterValue(p, ParameterScope.REPOSITORY, null);
    }

    @Override
    public ParameterValue getDatabaseParameter(Parameter p, int databaseId) {
        // Reads the value at database scope for the given database id.
        return getParameterService().getParameterValue(p, ParameterScope.DATABASE, databaseId);
    }

    public void setExceptionHandler(Consumer<Throwable> exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Maps a summary type to its lock family and returns that database's lock.
     * TEN_MINUTE_WAIT_TIME and any type not listed throw IllegalArgumentException, which is why
     * callers pass TEN_MINUTE_CONSW or HOUR_DEADLOCK as the key.
     */
    private Lock getDatabaseLock(SummaryType summaryType, Integer databaseIdObj) {
        Lock databaseLock;
        switch (summaryType) {
        case TEN_MINUTE_CONSW:
        case TEN_MINUTE_METRICS:
        case TEN_MINUTE_DEADLOCK:
            // computeIfAbsent on a HashMap is not thread-safe, so the map's own monitor guards the
            // lookup. Two threads asking for the same database then get the same Lock object.
            synchronized (databaseTenMinuteLocks) {
                databaseLock = getDatabaseLock(databaseTenMinuteLocks, databaseIdObj);
            }
            break;
        case HOUR:
        case HOUR_DEADLOCK:
        case HOUR_DIMENSION:
            synchronized (databaseHourlyLocks) {
                databaseLock = getDatabaseLock(databaseHourlyLocks, databaseIdObj);
            }
            break;
        case DAY:
            synchronized (databaseDailyLocks) {
                databaseLock = getDatabaseLock(databaseDailyLocks, databaseIdObj);
            }
            break;
        default:
            throw new IllegalArgumentException("Summary type not supported: " + summaryType);
        }
        return databaseLock;
    }

    private Lock getDatabaseLock(Map<Integer, Lock> databaseLocks, Integer databaseId) {
        // Creates a ReentrantLock the first time an id is seen and keeps it in the map from then
        // on, so every later call for that id gets the same lock.
        return databaseLocks.computeIfAbsent(databaseId, id -> new ReentrantLock());
    }

    // ========= 10 MINUTE ====================
    @Override
    public void summarizeTenMinutes(int databaseId) {
        // The CONSW-based summary runs only when its repository flag is on. The extended flag then
        // picks the wait-time variant instead of the plain one. Metrics are summarized in every
        // case, afterwards, in a separate call that takes the same ten-minute lock again.
        if (isTenMinuteConswSummaryEnabled()) {
            if (isTenMinuteSampleExtendedEnabled()) {
                summarizeTenMinuteOrHourly(SummaryType.TEN_MINUTE_WAIT_TIME, databaseId);
            } else {
                summarizeTenMinuteOrHourly(SummaryType.TEN_MINUTE_CONSW, databaseId);
            }
        }
        summarizeTenMinuteOrHourly(SummaryType.TEN_MINUTE_METRICS, databaseId);
    }

    @Override
    public void summarizeHourly(int databaseId) {
        // Hourly summarization uses the same catch-up loop as the ten-minute path, with one-hour
        // steps and the hourly lock.
        summarizeTenMinuteOrHourly(SummaryType.HOUR, databaseId);
    }

    private void summarizeTenMinuteOrHourly(SummaryType summaryType, int databaseId) {
        // Both instants start at EPOCH, so the first slice always differs from
        // lastSummaryTimestamp. Later, each slice's start replaces the current value, and the
        // guard only skips a slice whose start equals the one before it.
        Instant lastSummaryTimestamp = Instant.EPOCH;
        Instant currSummaryTimestamp = Instant.EPOCH;
        Integer databaseIdObj = Integer.valueOf(databaseId);
        final Lock databaseLock;
        final String badgeName;
        switch (summaryType) {
        case TEN_MINUTE_CONSW:
        case TEN_MINUTE_METRICS:
        case TEN_MINUTE_WAIT_TIME:
            // All three ten-minute variants take the TEN_MINUTE_CONSW lock key, since
            // getDatabaseLock rejects TEN_MINUTE_WAIT_TIME. A wait-time run and a metrics run for
            // one database therefore exclude each other.
            databaseLock = getDatabaseLock(SummaryType.TEN_MINUTE_CONSW, databaseIdObj);
            badgeName = messageAccessor.getMessage("repo.trending.tenMinute");
            break;
        case HOUR:
            databaseLock = getDatabaseLock(SummaryType.HOUR, databaseIdObj);
            badgeName = messageAccessor.getMessage("repo.trending.hourly");
            break;
        default:
            // Any other type is logged and ignored before a lock is taken or a query runs.
            logger.error("Can't summarize metrics, unknown summary type: {}", summaryType);
            return;
        }
        // tryLock does not wait. If another thread is still summarizing this database in the same
        // family, the call returns with nothing done, and the next scheduled call catches up from
        // the stored start point. The finally below unlocks only on this acquired path.
        if (databaseLock.tryLock()) {
            try {
                if (logger.isTraceEnabled()) {
                    logger.trace(messageAccessor.getMessage("repo.trending.debugStartMessage", new Object[] { badgeName, databaseIdObj }));
                }

                // A result of -1 means no start point was found (no data yet), so the whole loop
                // is skipped.
                long summaryStartTime = getTenMinuteOrHourlySummaryStartTime(summaryType, databaseId);
                if (summaryStartTime > 0) {
                    // The end is the earlier of the last complete period and the end of the newest
                    // detail minute or hour; see getTenMinuteOrHourlySummaryEndTime.
                    long summaryEndTime = getTenMinuteOrHourlySummaryEndTime(summaryType, databaseId);

                    // Figure out how much to increment the summary start time at each iteration
                    long incrementAmount = 0;
                    switch (summaryType) {
                    case TEN_MINUTE_CONSW:
                    case TEN_MINUTE_METRICS:
                    case TEN_MINUTE_WAIT_TIME:
                        // 600000 ms is ten minutes; 3600000 ms is one hour. Each slice covers
                        // [time, time + incrementAmount).
                        incrementAmount = 600000L;
                        break;
                    case HOUR:
                        incrementAmount = 3600000L;
                        break;
                    default:
                        break;
                    }
                    // For example, with start 10:00:00.000 and end 10:39:59.999 in ten-minute
                    // steps, the loop writes slices starting at 10:00, 10:10, 10:20 and 10:30. The
                    // last one runs while 10:30 is still below the end, and its upper bound is
                    // 10:40:00.000.
                    for (long time = summaryStartTime; time < summaryEndTime; time = time + incrementAmount) {
                        Timestamp startTimestamp = new Timestamp(time);
                        Timestamp endTimestamp = new Timestamp(time + incrementAmount);
                        switch (summaryType) {
                        case TEN_MINUTE_CONSW:
                        case TEN_MINUTE_METRICS:
                        case HOUR:
                        case TEN_MINUTE_WAIT_TIME:
                            currSummaryTimestamp = Instant.ofEpochMilli(time);
                            break;
                        default:
                            break;
                        }

                        if (!lastSummaryTimestamp.equals(currSummaryTimestamp)) {
                            // Element 0 is the number of published CONTT rows in the slice and
                            // element 1 their summed CNT. A slice with no rows writes nothing and
                            // notifies no one, but lastSummaryTimestamp still moves past it.
                            long[] timeSlicesCounts = getTimeSlicesCounts(databaseId, startTimestamp, endTimestamp);
                            if (timeSlicesCounts[0] > 0) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace(messageAccessor.getMessage("repo.trending.rangeMessage",
                                            new Object[] { badgeName, databaseIdObj.toString(), startTimestamp, endTimestamp }));
                                }

                                // A one-element array lets the transaction lambda hand the wait
                                // time back, since locals captured by a lambda must be effectively
                                // final.
                                final Double[] databaseWaitTimePerHour = new Double[1];
                                // Each slice commits in its own transaction. If a query throws,
                                // only this slice is rolled back, earlier slices stay committed,
                                // and the exception leaves the loop, so later slices wait for the
                                // next call.
                                repositoryTransactionTemplate.execute((status) -> {
                                    switch (summaryType) {
                                    case TEN_MINUTE_CONSW:
                                        summarizeSingleTenMinutesOrHour(SummaryType.TEN_MINUTE_CONSW, databaseId, startTimestamp, endTimestamp, timeSlicesCounts[1]);
                                        break;
                                    case TEN_MINUTE_METRICS:
                                        summarizeSingleTenMinutesOrHour(SummaryType.TEN_MINUTE_METRICS, databaseId, startTimestamp, endTimestamp, timeSlicesCounts[1]);
                                        break;
                                    case HOUR:
                                        databaseWaitTimePerHour[0] = summarizeSingleTenMinutesOrHour(SummaryType.HOUR, databaseId, startTimestamp, endTimestamp, timeSlicesCounts[1]);
                                        break;
                                    case TEN_MINUTE_WAIT_TIME:
                                        databaseWaitTimePerHour[0] = summarizeSingleTenMinutesOrHour(SummaryType.TEN_MINUTE_WAIT_TIME, databaseId, startTimestamp, endTimestamp, timeSlicesCounts[1]);
                                        break;
                                    default:
                                        break;
                                    }
                                    return null;
                                });

                                if (logger.isTraceEnabled()) {
                                    logger.trace(messageAccessor.getMessage("repo.trending.finishMessage", new Object[] { badgeName, databaseIdObj }));
                                }
                                // Listeners are told only after the slice's transaction has
                                // returned. notifySummaryListeners itself drops the metrics type,
                                // so a metrics slice notifies no one.
                                notifySummaryListeners(databaseId, summaryType, startTimestamp, databaseWaitTimePerHour[0]);
                            }
                            lastSummaryTimestamp = currSummaryTimestamp;
                        }
                    }
                }
            } catch (TransactionException | DataAccessException exc) {
                // Only transaction and data access failures are handled here. Other runtime
                // exceptions, such as the IllegalStateException from an empty count query,
                // propagate, but the finally still releases the lock.
                exceptionHandler.accept(exc);
                logger.error("{} summarization failed due to [{}]", badgeName, exc.getMessage(), exc);
            } finally {
                databaseLock.unlock();
            }
        }
    }

    /* Try to keep this method single transactional */
    private Double summarizeSingleTenMinutesOrHour(SummaryType summaryType, int databaseId, final Timestamp startTimestamp, final Timestamp endTimestamp, long totalEventsPerSlice) {
        // Writes every summary row for one slice and returns the database wait time that was read
        // for it. The result is null for the metrics type and when totalEventsPerSlice paths read
        // nothing. It must run inside the caller's transaction so the slice's inserts and the
        // root-blocker updates commit or roll back together.
        Double databaseWaitTimePerHour = null;
        long start = TimingService.getStartTime();
        Integer databaseIdObj = Integer.valueOf(databaseId);
        try {
            // In the usual layout the first placeholder is the DATEHOUR value (the slice start),
            // followed by the range start and end. The blocking queries take one more start value
            // as a fourth placeholder.
            Object [] params = new Object[]{startTimestamp, startTimestamp, endTimestamp};
            Object [] blockingParams = new Object [] {startTimestamp, startTimestamp, endTimestamp, startTimestamp};
            String sql;
            switch (summaryType) {
            case TEN_MINUTE_CONSW:
            case TEN_MINUTE_WAIT_TIME:
                // totalEventsPerSlice is the summed CNT for the slice. With zero, the SQL,
                // dimension and blocking summaries are skipped, but the sample rows below are
                // still written.
                if (totalEventsPerSlice > 0) {
                    summarizeTenMinuteSQLPlanDataStats(databaseId, startTimestamp, endTimestamp, databaseIdObj);

                    // Period 'T' makes getBlockingTableName choose the ten-minute blocking table,
                    // so idle blockers land next to the ten-minute SQL blocking rows that the
                    // root-blocker step reads later.
                    sql = getIdleBlockingDimensionSummaryQueryUsingConsw(BlockingDimensionType.IDLE_BLOCKER, databaseId, 'T');
                    if (logger.isTraceEnabled()) {
                        String debugSQL = SQLUtils.getSqlString(sql, params, getRepositoryDatabaseType());
                        logger.trace("{}*** Ten Minute Idle Blockers Summary{}{}", System.lineSeparator(), System.lineSeparator(), debugSQL);
                    }
                    executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_IDLE_BLOCKERS_SUM, sql, databaseIdObj, params);

                    // Each dimension summary passes a target table, its id column and a data
                    // column name to the subclass query, and all of them bind the three-value
                    // params layout.
                    sql = getTenMinuteDimensionSummaryQuery("CON_EVENT_TEN_MINUTE", "EVENTID", "KEEQ", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_EVENT_SUM, sql, databaseIdObj, params);

                    sql = getTenMinuteDimensionSummaryQuery("CON_PROGRAM_TEN_MINUTE", "PROGRAMID", "UDPW", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_PROGRAM_SUM, sql, databaseIdObj, params);

                    sql = getTenMinuteDimensionSummaryQuery("CON_OSUSER_TEN_MINUTE", "OSUSERID", "IXOY", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_OSUSER_SUM, sql, databaseIdObj, params);

                    sql = getTenMinuteDimensionSummaryQuery("CON_DBUSER_TEN_MINUTE", "DBUSERID", "XCUW", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_DBUSER_SUM, sql, databaseIdObj, params);

                    sql = getTenMinuteDimensionSummaryQuery("CON_MACHINE_TEN_MINUTE", "MACHINEID", "PWMY", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_MACHINE_SUM, sql, databaseIdObj, params);

                    sql = getTenMinuteDimensionSummaryQuery("CON_MODULE_TEN_MINUTE", "MODULEID", "DBML", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_MODULE_SUM, sql, databaseIdObj, params);

                    sql = getTenMinuteDimensionSummaryQuery("CON_ACTION_TEN_MINUTE", "ACTIONID", "RMAL", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_ACTION_SUM, sql, databaseIdObj, params);

                    sql = getTenMinuteDimensionSummaryQuery("CON_OBJECT_TEN_MINUTE", "OBJECTID", "HGOB", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_OBJECT_SUM, sql, databaseIdObj, params);

                    sql = getTenMinuteDimensionSummaryQuery("CON_FILE_TEN_MINUTE", "FILEID", "CTFL", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_FILE_SUM, sql, databaseIdObj, params);

                    // The SQL blocking summary must be written before
                    // executeRootBlockersSummaryQueries, which reads this table's rows for the
                    // same DATEHOUR in the same transaction and then updates them.
                    sql = getTenMinuteBlockingDimensionSummaryQuery(BlockingDimensionType.SQL, "IZHO", databaseId);
                    if (logger.isTraceEnabled()) {
                        String debugSQL = SQLUtils.getSqlString(sql, blockingParams, getRepositoryDatabaseType());
                        logger.trace("{}*** Ten Minute SQL Blockers Summary{}{}", System.lineSeparator(), System.lineSeparator(), debugSQL);
                    }
                    executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_SQL_BLOCKING_SUM, sql, databaseIdObj, blockingParams);

                    // Ten-minute root-blocker analysis covers only the SQL dimension; see the
                    // dimension choice inside executeRootBlockersSummaryQueries.
                    executeRootBlockersSummaryQueries(TimingEvent.TREND_TEN_MINUTE_ROOT_BLOCKERS_SUM, databaseId, SummaryType.TEN_MINUTE_CONSW, startTimestamp, endTimestamp);
                }

                // The wait time is read first because the sample queries paste it into their SQL
                // text as a literal. rs.getDouble gives 0.0 for SQL NULL, so the value is never
                // null here.
                databaseWaitTimePerHour = getDatabaseWaitTimeInTenMinutes(databaseId, startTimestamp);
                sql = getTenMinuteSampleSummaryQuery(databaseId, databaseWaitTimePerHour);
                executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_SAMPLE_SUM, sql, databaseIdObj, params);

                // The extended sample table is written for both the plain CONSW and the wait-time
                // variant, with the same wait time.
                sql = getTenMinuteSampleSummaryExtendedQuery(databaseId, databaseWaitTimePerHour);
                executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_SAMPLE_SUM_EXTENDED, sql, databaseIdObj, params);
                break;
            case TEN_MINUTE_METRICS:
                // The metrics path writes only the ten-minute metrics rows and returns null, since
                // no wait time is read.
                sql = getTenMinuteMetricsSummaryQuery(databaseId);
                executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_METRICS, sql, databaseIdObj, params);
                break;
            case HOUR:
                // The hourly path mirrors the ten-minute one, but it runs a blocking summary for
                // each dimension and writes to the hourly tables.
                if (totalEventsPerSlice > 0) {
                    summarizeHourlySQLPlanDataStats(databaseId, startTimestamp, endTimestamp, databaseIdObj);

                    // Period 'H' makes getBlockingTableName choose CON_BLOCKING_SUM, which is also
                    // the table the hourly root-blocker step reads and updates.
                    sql = getIdleBlockingDimensionSummaryQueryUsingConsw(BlockingDimensionType.IDLE_BLOCKER, databaseId, 'H');
                    if (logger.isTraceEnabled()) {
                        String debugSQL = SQLUtils.getSqlString(sql, params, getRepositoryDatabaseType());
                        logger.trace("{}*** Hour Minute Idle Blockers Summary{}{}", System.lineSeparator(), System.lineSeparator(), debugSQL);
                    }
                    executeTrendingQuery(TimingEvent.TREND_HOUR_IDLE_BLOCKERS_SUM, sql, databaseIdObj, params);

                    sql = getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType.SQL, "IZHO", databaseId);
                    if (logger.isTraceEnabled()) {
                        String debugSQL = SQLUtils.getSqlString(sql, blockingParams, getRepositoryDatabaseType());
                        logger.trace("{}*** Hour Minute SQL Blockers Summary{}{}", System.lineSeparator(), System.lineSeparator(), debugSQL);
                    }
                    executeTrendingQuery(TimingEvent.TREND_HOUR_SQL_BLOCKING_SUM, sql, databaseIdObj, blockingParams);

                    // Plan blocking uses the blocking query with the PLAN dimension type and the
                    // four-value blockingParams layout.
                    sql = getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType.PLAN, "ORPH", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_SQL_PLAN_SUM, sql, databaseIdObj, blockingParams);

                    // From here on, each dimension is written twice: once as a plain hourly sum
                    // with params, then as a blocking sum with blockingParams.
                    sql = getHourlyDimensionSummaryQuery("CON_EVENT_SUM", "EVENTID", "KEEQ", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_EVENT_SUM, sql, databaseIdObj, params);

                    sql = getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType.EVENT, "KEEQ", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_EVENT_BLOCKING_SUM, sql, databaseIdObj, blockingParams);

                    sql = getHourlyDimensionSummaryQuery("CON_PROGRAM_SUM", "PROGRAMID", "UDPW", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_PROGRAM_SUM, sql, databaseIdObj, params);

                    sql = getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType.PROGRAM, "UDPW", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_PROGRAM_BLOCKING_SUM, sql, databaseIdObj, blockingParams);

                    sql = getHourlyDimensionSummaryQuery("CON_OSUSER_SUM", "OSUSERID", "IXOY", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_OSUSER_SUM, sql, databaseIdObj, params);

                    sql = getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType.OSUSER, "IXOY", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_OSUSER_BLOCKING_SUM, sql, databaseIdObj, blockingParams);

                    sql = getHourlyDimensionSummaryQuery("CON_DBUSER_SUM", "DBUSERID", "XCUW", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_DBUSER_SUM, sql, databaseIdObj, params);

                    sql = getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType.DBUSER, "XCUW", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_DBUSER_BLOCKING_SUM, sql, databaseIdObj, blockingParams);

                    sql = getHourlyDimensionSummaryQuery("CON_MACHINE_SUM", "MACHINEID", "PWMY", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_MACHINE_SUM, sql, databaseIdObj, params);

                    sql = getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType.MACHINE, "PWMY", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_MACHINE_BLOCKING_SUM, sql, databaseIdObj, blockingParams);

                    sql = getHourlyDimensionSummaryQuery("CON_MODULE_SUM", "MODULEID", "DBML", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_MODULE_SUM, sql, databaseIdObj, params);

                    sql = getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType.MODULE, "DBML", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_MODULE_BLOCKING_SUM, sql, databaseIdObj, blockingParams);

                    sql = getHourlyDimensionSummaryQuery("CON_ACTION_SUM", "ACTIONID", "RMAL", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_ACTION_SUM, sql, databaseIdObj, params);

                    sql = getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType.ACTION, "RMAL", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_ACTION_BLOCKING_SUM, sql, databaseIdObj, blockingParams);

                    sql = getHourlyDimensionSummaryQuery("CON_OBJECT_SUM", "OBJECTID", "HGOB", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_OBJECT_SUM, sql, databaseIdObj, params);

                    sql = getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType.OBJECT, "HGOB", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_OBJECT_BLOCKING_SUM, sql, databaseIdObj, blockingParams);

                    sql = getHourlyDimensionSummaryQuery("CON_FILE_SUM", "FILEID", "CTFL", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_FILE_SUM, sql, databaseIdObj, params);

                    sql = getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType.FILE, "CTFL", databaseId);
                    executeTrendingQuery(TimingEvent.TREND_HOUR_FILE_BLOCKING_SUM, sql, databaseIdObj, blockingParams);

                    // Hourly root blockers use every BlockingDimensionType, so all the blocking
                    // rows above must already be in place.
                    executeRootBlockersSummaryQueries(TimingEvent.TREND_HOUR_ROOT_BLOCKERS_SUM, databaseId, SummaryType.HOUR, startTimestamp, endTimestamp);
                }

                // Hourly metrics and the hourly sample row are written even when
                // totalEventsPerSlice is zero.
                sql = getHourlyMetricsSummaryQuery(databaseId);
                executeTrendingQuery(TimingEvent.TREND_HOUR_METRICS, sql, databaseIdObj, params);

                // The hourly wait time is read first and pasted into the sample query as a
                // literal. It is also returned, so listeners receive it.
                databaseWaitTimePerHour = getDatabaseWaitTimeInHour(databaseId, startTimestamp);
                sql = getHourlySampleSummaryQuery(databaseId, databaseWaitTimePerHour);
                executeTrendingQuery(TimingEvent.TREND_HOUR_SAMPLE_SUM, sql, databaseIdObj, params); 
                break;
            default:
                break;
            }
        } finally {
            // Timing is recorded in finally, so a failed slice still shows up. The wait-time
            // variant records both its own event and the plain ten-minute CONSW event with the
            // same start time.
            switch (summaryType) {
            case TEN_MINUTE_CONSW:
                TimingService.end(TimingEvent.TREND_TEN_MINUTE_CONSW, start, databaseIdObj);
                break;
            case TEN_MINUTE_METRICS:
                TimingService.end(TimingEvent.TREND_TEN_MINUTE_METRICS, start, databaseIdObj);
                break;
            case HOUR:
                TimingService.end(TimingEvent.TREND_HOUR, start, databaseIdObj);
                break;
            case TEN_MINUTE_WAIT_TIME:
                TimingService.end(TimingEvent.TREND_TEN_MINUTE_SAMPLE_EXTENDED, start, databaseIdObj);
                TimingService.end(TimingEvent.TREND_TEN_MINUTE_CONSW, start, databaseIdObj);
                break;
            default:
                break;
            }
        }
        return databaseWaitTimePerHour;
    }

    /**
     * Convenience overload that uses an empty sub-type, so the timing activity ends with a bare
     * underscore.
     */
    int executeTrendingQuery(TimingEvent summarizeEvent, String query, Integer databaseId, Object[] params) {
        return executeTrendingQuery(summarizeEvent, "", query, databaseId, params);
    }

    /**
     * Runs one insert, update or delete and returns its row count. A
     * DataIntegrityViolationException is taken to mean the period was already summarized: it is
     * passed to the handler, logged, and returns 0 without stopping the caller. Any other
     * DataAccessException is rethrown, which rolls back the enclosing transaction.
     */
    int executeTrendingQuery(TimingEvent summarizeEvent, String summarySubType, String sql, Integer databaseId, Object[] params) {
        int summaryRowCount = 0;
        long start = TimingService.getStartTime();
        try {
            summaryRowCount = jdbcTemplate.update(sql, params);
        } catch (DataIntegrityViolationException ex) {
            exceptionHandler.accept(ex);
            logger.debug("{}_{} for database ID [{}] already completed for period beginning [{}]. " + "You can safely ignore this message.", 
                         summarizeEvent.getActivity(), summarySubType, databaseId, params[0]);
            logger.trace("Exception caught", ex);
        } catch (DataAccessException exc) {
            exceptionHandler.accept(exc);
            logger.debug("{}_{} for database ID [{}] failed while executing SQL [{}] with parameters {} due to [{}].", 
                         summarizeEvent.getActivity(), summarySubType, databaseId, sql, Arrays.asList(params), exc.getMessage());
            // Rethrowing keeps a partial period from committing, since the caller's transaction
            // template rolls back on this runtime exception.
            throw exc;
        } finally {
            // Timing always ends here with the rows affected, or 0 on failure, and the sub-type
            // gets an underscore prefix for the activity name.
            TimingService.end(summarizeEvent, null, "_" +summarySubType, start, databaseId, summaryRowCount);
        }
        return summaryRowCount;
    }

    /**
     * Finds root blockers for one summary period and writes their impact into the blocking summary
     * rows for that DATEHOUR. It reads the blocking dimension ids and a row estimate, splits the
     * period into sub-intervals, and extracts blocker rows from CONSW for each one. The
     * per-interval results are then combined and the matching rows updated in one batch. It
     * returns the batch size.
     */
    private int executeRootBlockersSummaryQueries(TimingEvent summarizeEvent, int databaseId, SummaryType summaryType, final Timestamp startTimestamp, final Timestamp endTimestamp) {
        // Null arguments fail fast with IllegalArgumentException, before any timing or query.
        if (summaryType == null) {
            throw new IllegalArgumentException("The summaryType can't be null.");
        }
        if (startTimestamp == null) {
            throw new IllegalArgumentException("The startTimestamp list can't be null.");
        }
        if (endTimestamp == null) {
            throw new IllegalArgumentException("The endTimestamp can't be null.");
        }

        int summaryRowCount = 0;
        long start = TimingService.getStartTime();
        String sql = "";
        // Declared outside the try so both catch blocks can log it. Its two slots are overwritten
        // for each sub-interval, so after a failure they hold the last interval tried.
        Object [] params = new Object [2];
        try {
            List<List<RootBlockerDimensionTime>> rootBlockerListFromEachInterval = new ArrayList<>();

            // Reads the blocking summary rows that this same transaction has just inserted for the
            // period's DATEHOUR and period code.
            sql = getBlockingSumDimensionIdsByDateHourQuery(databaseId, summaryType.getPeriod());
            Map<BlockingDimensionType, HashSet<Long>> blockingSumDimensionIdsByDateHour = getBlockingSumDimensionIdsByDateHour(startTimestamp, sql, databaseId);
            // The map always holds a null key for the row estimate. The size test therefore asks
            // for at least one real dimension type in ten-minute runs and at least two in hourly
            // runs before any work is done.
            int nonNullDimensionCount = ((summaryType == SummaryType.TEN_MINUTE_CONSW) ? 2 : 3);
            
            // Returning here skips every update, yet the finally still records timing with a count
            // of 0.
            if (blockingSumDimensionIdsByDateHour.size() < nonNullDimensionCount) {
                logger.trace("No Blocking Summary data for db id {} from {} to {}", 
                             databaseId, startTimestamp, endTimestamp);
                return 0;
            }
            
            long estimatedBlockingRecords = 0;
            // The null-keyed set is always created by getBlockingSumDimensionIdsByDateHour and
            // holds exactly one value, the estimated count, so get never returns null here.
            HashSet<Long> longList = blockingSumDimensionIdsByDateHour.get(null);
            if (!longList.isEmpty()) {
                Long longNumber = longList.iterator().next();
                if (longNumber != null) {
                    estimatedBlockingRecords = longNumber;
                }
            }
            
            logger.trace("Summarizing Root Blockers for db id {} from {} to {}", databaseId, startTimestamp, endTimestamp);
            logger.trace("\testimated number of blocking records: {}", estimatedBlockingRecords);
            
            // A value of 0 lets BlockingSummarizationUtils size the sub-intervals from the
            // estimated row count. Any other value fixes their length in minutes.
            final int rootBlockerSummarizationSubIntervalInMinutes = getDatabaseParameter(databaseId, Parameter.ROOT_BLOCKER_SUMMARIZATION_SUBINTERVAL_IN_MINUTES).getInteger();
            long subIntervalTime = 0;
            
            if (rootBlockerSummarizationSubIntervalInMinutes == 0) {
                subIntervalTime = BlockingSummarizationUtils.getSubIntervalTimeInMillis(estimatedBlockingRecords, summaryType);
            } else {
                // For example, 5 minutes gives 5 * 60000 = 300000 ms. The long literal keeps the
                // product from overflowing int arithmetic.
                subIntervalTime = rootBlockerSummarizationSubIntervalInMinutes * 60000L;
            }
            // Splits [start, end) into consecutive sub-intervals of about subIntervalTime ms, so
            // each blocker query reads a bounded slice of CONSW.
            List<Timestamp[]> startAndEndTimeList = BlockingSummarizationUtils.getSubIntervalStartEndTimeList(startTimestamp.getTime(), endTimestamp.getTime(), subIntervalTime);
            
            if (logger.isTraceEnabled()) {
                logger.trace("\tsubIntervalTime: {}", subIntervalTime);
                logger.trace("\tStart and End Time Parameters");
                startAndEndTimeList.forEach(timestamps -> {
                    logger.trace("\t\tStart Time: {} End Time: {}", timestamps[0], timestamps[1]);
                });
            }

            final String blockingRowsForRootBlockersSql;
            List<BlockingDimensionType> dimensionTypesToUse;
            // The dimension list decides both which columns the blocker query selects and what
            // BlockerRowResultSetExtractor reads, so the two must stay the same list.
            if (summaryType == SummaryType.TEN_MINUTE_CONSW) {
                // For 10-minute CONSW processing we are only processing SQL root blockers
                dimensionTypesToUse = new ArrayList<>();
                dimensionTypesToUse.add(BlockingDimensionType.SQL);
            } else {
                // For hourly processing we are processing all blocking dimensions for root blocking.
                dimensionTypesToUse = Arrays.asList(BlockingDimensionType.values());
            }
            // The SQL is built once; only the two bound timestamps change per sub-interval.
            blockingRowsForRootBlockersSql = getBlockingRowsForRootBlockersQuery(databaseId, dimensionTypesToUse);
             
            // Sub-intervals are handled one after another on this thread, and each adds one list
            // of root blockers in interval order for the combine step.
            startAndEndTimeList.forEach(timestamps -> {
                params[0] = timestamps[0];
                params[1] = timestamps[1];
                
                // The extractor result is cast to a raw List because RootBlockerUtils takes the
                // untyped blocker rows.
                List blockerRows = (List) jdbcTemplate.query(blockingRowsForRootBlockersSql, params, new BlockerRowResultSetExtractor(dimensionTypesToUse));
                List<RootBlockerDimensionTime> rootBlockerDimensionTimeListForRootRowList = RootBlockerUtils.getRootBlockerDimensionTimeList(blockerRows);
                
                // Add all the root blockers found for the sub interval
                rootBlockerListFromEachInterval.add(rootBlockerDimensionTimeListForRootRowList);
            });
            // Merges the per-interval lists into one list of dimension and time entries. The batch
            // handler below then filters this same list in place.
            List<RootBlockerDimensionTime> roolBlockerDimensionTimeListCombined = BlockingSummarizationUtils.combineRootBlockerDimTimeList(rootBlockerListFromEachInterval);
            
            sql = getRootBlockerDimensionUpdateQuery(databaseId, summaryType.getPeriod());
            // The handler's constructor drops entries that have no matching summary row, so each
            // remaining statement targets a row read above.
            int[] rowsUpdated = jdbcTemplate.batchUpdate(sql, new RootBlockerDimensionTimeBatchHandler(roolBlockerDimensionTimeListCombined, blockingSumDimensionIdsByDateHour, startTimestamp));

            // The count is the number of batch statements, not the sum of updated rows.
            summaryRowCount = rowsUpdated.length;

            // Checks the per-statement results against the number of filtered entries, since the
            // handler's constructor has already shrunk the list.
            DaoUtils.verifyBatchInsertResults(rowsUpdated, roolBlockerDimensionTimeListCombined.size());
            
        } catch (DataIntegrityViolationException ex) {
            exceptionHandler.accept(ex);
            // Here the timing event itself, not its activity, is logged; params[0] is the start of
            // the last sub-interval tried.
            logger.debug("{} for database ID [{}] already completed for period beginning [{}]. " + "You can safely ignore this message.", summarizeEvent, databaseId, params[0]);
            logger.trace("Exception caught", ex);
        } catch (DataAccessException exc) {
            exceptionHandler.accept(exc);
            logger.debug("{} for database ID [{}] failed while executing SQL [{}] with parameters {} due to [{}].", summarizeEvent, databaseId, sql, Arrays.asList(params), exc.getMessage());
            throw exc;
        } finally {
            TimingService.end(summarizeEvent, start, databaseId, summaryRowCount);
        }
        return summaryRowCount;
    }

    /**
     * Groups the blocking summary rows for one DATEHOUR into dimension type → set of dimension
     * ids. It also adds a null key holding one estimated count of blocking sample rows, which
     * decides how finely the period is split.
     */
    private Map<BlockingDimensionType, HashSet<Long>> getBlockingSumDimensionIdsByDateHour(final Timestamp startTimestamp, String sql, int databaseId) {
        Object[] params = new Object[] {startTimestamp};
        int[] types = new int[]{(Types.TIMESTAMP)};
        return jdbcTemplate.query(sql, params, types, resultSet -> {
            Map<BlockingDimensionType, HashSet<Long>> blockingDimensionTypeHashMapHashMap = new HashMap<>();
            long estimatedDeactiveRowCount = 0;
            // The poll parameter is a percentage turned into a fraction. For example, 50 gives
            // 0.5, so a row with 30 blocked seconds adds 30 / 0.5 = 60 estimated rows. A parameter
            // of 0 gives division by zero in double arithmetic, which yields infinity and casts to
            // Long.MAX_VALUE.
            final double pollIntervalPercentage = getDatabaseParameter(databaseId, Parameter.QUICK_POLL_INTERVAL).getDouble() / 100.0;

            while (resultSet.next()) {
                // Rows with a null or empty DIMENSIONTYPE are skipped. Only the first character is
                // used as the type key.
                String dimensionTypeStr = resultSet.getString("DIMENSIONTYPE");
                if (dimensionTypeStr != null && !dimensionTypeStr.isEmpty()) {
                    BlockingDimensionType dimensionType = BlockingDimensionType.fromKey(dimensionTypeStr.charAt(0));
                    String dimensionIdStr = resultSet.getString("DIMENSIONID");

                    // A null DIMENSIONID is kept as a null element of the set. A non-numeric one
                    // throws NumberFormatException, which is not a DataAccessException.
                    Long dimensionId = (dimensionIdStr == null) ? null : Long.valueOf(dimensionIdStr);
                    blockingDimensionTypeHashMapHashMap.computeIfAbsent(dimensionType, type -> new HashSet()).add(dimensionId);
                    // Only SQL-dimension rows add to the estimate, so the other dimensions do not
                    // count the same blocked time again.
                    if (dimensionType == BlockingDimensionType.SQL) {
                        long seconds = resultSet.getLong("BLEETIMESECS");
                        
                        // Approximate the number of blocking sample rows from the blocked wait time
                        // and the quick poll interval.
                        estimatedDeactiveRowCount += (long)((double)seconds / pollIntervalPercentage);
                    }
                }
            }
            // The estimated row count is stored under the null key
            blockingDimensionTypeHashMapHashMap.computeIfAbsent(null, type -> new HashSet()).add(Long.valueOf(estimatedDeactiveRowCount));

            // Holds at least the null key, even when the query returned no rows.
            return blockingDimensionTypeHashMapHashMap;
        });
    }

    /**
     * Feeds the root-blocker update batch. Its constructor filters the shared list so that every
     * statement matches a blocking summary row for the period.
     */
    private class RootBlockerDimensionTimeBatchHandler implements BatchPreparedStatementSetter {
        private final List<RootBlockerDimensionTime> rootBlockerDimTimeList;
        private final Timestamp dateHour;

        /**
         * Removes from the given list, in place, idle-blocker entries with almost no impact and
         * entries whose type or id is missing from the summary map. A null map removes every
         * entry.
         */
        private RootBlockerDimensionTimeBatchHandler(List<RootBlockerDimensionTime> rootBlockerDimTimeList, Map<BlockingDimensionType, HashSet<Long>> map, Timestamp dateHour) {
            this.rootBlockerDimTimeList = rootBlockerDimTimeList;
            List<RootBlockerDimensionTime> dimensionsToRemove = new ArrayList<>();
            for (RootBlockerDimensionTime rootBlockerDimensionTime : this.rootBlockerDimTimeList) {
                // Impact below 1e-9 s counts as zero. Such idle blockers are dropped, and one may
                // be added to the removal list twice, which removeAll handles.
                if (rootBlockerDimensionTime.getType() == BlockingDimensionType.IDLE_BLOCKER && rootBlockerDimensionTime.getImpactTime() < 1.0E-9D) {
                    dimensionsToRemove.add(rootBlockerDimensionTime);
                }
                HashSet dimensionIds = null;
                if (map != null) {
                    dimensionIds = map.get(rootBlockerDimensionTime.getType());
                }
                Long dimensionId = rootBlockerDimensionTime.getId();
                // An entry whose id was not read back from the blocking summary for its type has
                // no row to update, so it is dropped.
                if (dimensionIds == null || !dimensionIds.contains(dimensionId)) {
                    dimensionsToRemove.add(rootBlockerDimensionTime);
                }
            }
            // Remove idle blockers with no impact and dimensions missing from the blocking summary
            this.rootBlockerDimTimeList.removeAll(dimensionsToRemove);
            this.dateHour = dateHour;
        }

        /**
         * The size of the filtered list, which is also the count checked by
         * verifyBatchInsertResults.
         */
        public int getBatchSize() {
            return rootBlockerDimTimeList.size();
        }

        /**
         * Binds in the order of getRootBlockerDimensionUpdateQuery: impact seconds, blocker
         * seconds, DATEHOUR, type key, dimension id.
         */
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            final RootBlockerDimensionTime rootBlockerDimensionTime = rootBlockerDimTimeList.get(i);
            ps.setDouble(1, rootBlockerDimensionTime.getImpactTime());
            if(rootBlockerDimensionTime.getType() == BlockingDimensionType.IDLE_BLOCKER) {
                // Idle blockers store no ROOTBLERSECS; setString with null writes an SQL NULL.
                ps.setString(2, null);
            } else {
                ps.setDouble(2, rootBlockerDimensionTime.getBlockingTime());
            }
            ps.setTimestamp(3, dateHour);
            // The type key is bound as a one-character string to match the DIMENSIONTYPE column.
            ps.setString(4, String.valueOf(rootBlockerDimensionTime.getType().getKey()));
            ps.setLong(5, rootBlockerDimensionTime.getId());
        }
    }

    /**
     * Returns the epoch millis of the first period still to summarize, or -1 when there is nothing
     * to start from. Each type resumes one period after its newest summary row, or picks a
     * first-run start when none exists.
     */
    private long getTenMinuteOrHourlySummaryStartTime(SummaryType summaryType, int databaseId) {
        Timestamp databaseMinConttDate = null;
        switch(summaryType) {
        case TEN_MINUTE_CONSW:
        case TEN_MINUTE_WAIT_TIME:
            // Resumes ten minutes after the newest CON_SAMPLE_TEN_MINUTE row. The Timestamp
            // returned by the query is changed in place.
            String maxConSampleTenMinuteDateSql = getMaxConSampleTenMinuteDateSql(databaseId);
            databaseMinConttDate = jdbcTemplate.query(maxConSampleTenMinuteDateSql, new TimestampResultSetExtractor());
            if (databaseMinConttDate != null) {
                Calendar prevSummarized = Calendar.getInstance();
                prevSummarized.setTimeInMillis(databaseMinConttDate.getTime());
                prevSummarized.add(Calendar.MINUTE, 10);
                databaseMinConttDate.setTime(prevSummarized.getTimeInMillis());
            } else {
                // With no ten-minute summary yet, summarizing starts at the most recent ten-minute
                // boundary from DateTimeUtils, and detail rows older than that are not summarized
                // by this path.
                Calendar prevSummarized = DateTimeUtils.getLastTenMinuteStart();
                databaseMinConttDate = new Timestamp(prevSummarized.getTimeInMillis());
            }
            break;
        // Metrics resume from the newest ten-minute metrics row, or on a first run from the first
        // CONTT date that has metrics data.
        case TEN_MINUTE_METRICS:
            String maxConMetricsTenMinuteDateSql = getMaxConMetricsTenMinuteDateSql(databaseId);
            Timestamp previousMetricDate = jdbcTemplate.query(maxConMetricsTenMinuteDateSql, new TimestampResultSetExtractor());
            if (previousMetricDate != null) {
                Calendar prevSummarized = Calendar.getInstance();
                prevSummarized.setTimeInMillis(previousMetricDate.getTime());
                prevSummarized.add(Calendar.MINUTE, 10);
                previousMetricDate.setTime(prevSummarized.getTimeInMillis());
                // Jumps to the first detail row at or after the next period, so empty stretches
                // are skipped. A null result ends with -1 and nothing to do.
                String minConMetricsDetailsDateAfterDateSql = getMinConMetricsDetailsDateAfterDateSql(databaseId);
                databaseMinConttDate = jdbcTemplate.query(minConMetricsDetailsDateAfterDateSql, new Object[] {previousMetricDate}, new TimestampResultSetExtractor());
            } else {
                String minConttDateHavingMetricsDataSql = getMinConttDateHavingMetricsDataSql(databaseId);
                databaseMinConttDate = jdbcTemplate.query(minConttDateHavingMetricsDataSql, new TimestampResultSetExtractor());
                if (databaseMinConttDate != null) {
                    // Don't start summarizing metrics before the repo upgrade date
                    Date repoUpgradeDate = UpgradeUtils.getRepoUpgradeDate(106115L);
                    if (repoUpgradeDate != null && 
                        (databaseMinConttDate.getTime() < repoUpgradeDate.getTime()) ) {
                        databaseMinConttDate.setTime(repoUpgradeDate.getTime());
                    }
                }
            }
            // Rounds down to a ten-minute boundary; for example, 10:07:31 becomes 10:00:00.000.
            if(databaseMinConttDate != null) {
                Calendar prevSummarized = Calendar.getInstance();
                prevSummarized.setTimeInMillis(databaseMinConttDate.getTime());
                DateTimeUtils.roundDownTenMinuteStart(prevSummarized);
                databaseMinConttDate.setTime(prevSummarized.getTimeInMillis());
            }
            break;
        case HOUR:
            // Hourly resumes one hour after the newest CON_SAMPLE_SUM DATEHOUR, or on a first run
            // at the earliest hourly CONTT date.
            String maxConSampleSumDateSql = getMaxConSampleSumDateSql(databaseId);
            databaseMinConttDate = jdbcTemplate.query(maxConSampleSumDateSql, new TimestampResultSetExtractor());
            if (databaseMinConttDate != null) {
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTimeInMillis(databaseMinConttDate.getTime());
                cal.add(Calendar.HOUR_OF_DAY, 1);
                databaseMinConttDate.setTime(cal.getTimeInMillis());
            } else {
                String minConttDateSql = getMinConttDateSql(databaseId, true);
                databaseMinConttDate = jdbcTemplate.query(minConttDateSql, new TimestampResultSetExtractor());
            }
            break;
        default:
            break;
        }
        
        // Null in every branch maps to -1, which summarizeTenMinuteOrHourly treats as "nothing to
        // do".
        return(databaseMinConttDate != null ? databaseMinConttDate.getTime() : -1);
    }

    
    /**
     * Returns the exclusive upper bound for the catch-up loop: the end of the newest detail minute
     * or hour, capped at the end of the last complete period from DateTimeUtils.
     */
    private long getTenMinuteOrHourlySummaryEndTime(SummaryType summaryType, int databaseId) {
        // An unlisted type keeps this calendar, which is the current time, as the limit.
        Calendar sampleDataLimitCalendar = new GregorianCalendar();
        switch(summaryType) {
        case TEN_MINUTE_CONSW:
        case TEN_MINUTE_METRICS:
        case TEN_MINUTE_WAIT_TIME:
            sampleDataLimitCalendar = DateTimeUtils.getLastTenMinuteEnd();
            break;
        case HOUR:
            sampleDataLimitCalendar = DateTimeUtils.getLastHourEnd();
            break;
        default:
            break;
        }
        
        long sampleDataLimit = sampleDataLimitCalendar.getTimeInMillis();
        long endTime = -1;

        switch (summaryType) {
        case TEN_MINUTE_CONSW:
        case TEN_MINUTE_METRICS:
        case TEN_MINUTE_WAIT_TIME:
            // Ten-minute ends come from the newest CONTT date, read with the non-hourly query
            // variant.
            String maxConDateSqlTenMinute = getMaxConttDateSql(databaseId, false);
            Timestamp maxConttDate = jdbcTemplate.query(maxConDateSqlTenMinute, new TimestampResultSetExtractor());
            if (maxConttDate != null) {
                // Get last millisecond of the minute
                Calendar cal = Calendar.getInstance();
                cal.setTime(maxConttDate);
                // For example, 10:37:12.400 becomes 10:37:59.999, so rows anywhere in that last
                // minute fall inside the range.
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 999);
                endTime = cal.getTimeInMillis();
            }
            break;
        case HOUR:
            // MAX data sample interval date
            String maxConDateSqlHour = getMaxConttDateSql(databaseId, true);
            Timestamp hourMaxConttDate = jdbcTemplate.query(maxConDateSqlHour, new TimestampResultSetExtractor());
            if (hourMaxConttDate != null) {
                // Adding 3599999 ms gives the last millisecond of the hour that starts at that
                // date; for example, 09:00:00.000 becomes 09:59:59.999.
                endTime = hourMaxConttDate.getTime() + 3599999L;
            }
            break;
        default:
            break;
        }
        // Whichever is earlier wins. With no detail date (-1), the limit alone is used, so the
        // loop never runs into a period that has not finished.
        return(endTime > 0 && endTime < sampleDataLimit ? endTime : sampleDataLimit);
    }

    /**
     * Runs the count query for one slice and returns {row count, summed CNT}. An empty result
     * raises IllegalStateException through Assert.state; a SQL NULL sum reads as 0 through
     * getLong.
     */
    private long[] getTimeSlicesCounts(int databaseId, Timestamp startTimestamp, Timestamp endTimestamp) {
        String sql2 = getTimeSlicesCountsQuery(databaseId);
        ResultSetExtractor<long[]> rse = rs -> {
            Assert.state(rs.next(), "Query [" + sql2 + "] returned empty result set!");
            return new long[] { rs.getLong(1), rs.getLong(2) };
        };
        return jdbcTemplate.query(sql2, new Object[] { startTimestamp, endTimestamp }, new int[] { Types.TIMESTAMP, Types.TIMESTAMP }, rse);
    }

    @Language("SQL")
    private String getTimeSlicesCountsQuery(int databaseId) {
        // Only published rows (PUB = 'Y') with IEDX in the half-open range [start, end) are
        // counted.
        return "select count(1), sum(CNT) from CONTT_" + databaseId + " where " +
        "IEDX >= ? and IEDX < ? and PUB = 'Y'";
    }

    /**
     * One timestamp parameter, the slice start. The first column is read with getDouble, which
     * turns SQL NULL into 0.0.
     */
    private Double getDatabaseWaitTimeInTenMinutes(int databaseId, Timestamp startTimestamp) {
        String sql = getDatabaseWaitTimeInTenMinutesQuery(databaseId);
        ResultSetExtractor<Double> rse = rs -> {
            Assert.state(rs.next(), "Query [" + sql + "] returned empty result set!");
            return rs.getDouble(1);
        };
        return jdbcTemplate.query(sql, new Object[] { startTimestamp }, new int[] { Types.TIMESTAMP }, rse);
    }

    /**
     * Same as the ten-minute version but with the subclass's hourly query, bound to the hour's
     * start.
     */
    private Double getDatabaseWaitTimeInHour(int databaseId, Timestamp startTimestamp) {
        String sql = getDatabaseWaitTimeInHourQuery(databaseId);
        ResultSetExtractor<Double> rse = rs -> {
            Assert.state(rs.next(), "Query [" + sql + "] returned empty result set!");
            return rs.getDouble(1);
        };
        return jdbcTemplate.query(sql, new Object[] { startTimestamp }, new int[] { Types.TIMESTAMP }, rse);
    }

    /**
     * Binds both day bounds; getDouble turns SQL NULL into 0.0.
     */
    private Double getDatabaseWaitTimeInDay(int databaseId, Timestamp startTimestamp, Timestamp endTimestamp) {
        String sql = getDatabaseWaitTimeInDayQuery(databaseId);
        ResultSetExtractor<Double> rse = rs -> {
            Assert.state(rs.next(), "Query [" + sql + "] returned empty result set!");
            return rs.getDouble(1);
        };
        return jdbcTemplate.query(sql, new Object[] { startTimestamp, endTimestamp }, new int[] { Types.TIMESTAMP, Types.TIMESTAMP }, rse);
    }

    @Language("SQL")
    private String getTenMinuteSampleSummaryQuery(int databaseId, Double databaseWaitTime) {
        // Placeholders are DATEHOUR, range start and range end. The wait time is pasted in as a
        // literal in Double.toString form, not bound.
        return "insert into CON_SAMPLE_TEN_MINUTE_" + databaseId + " (DATEHOUR, PERIOD, PERCENTUP, TIMESECS) " + 
        "select ? DATEHOUR, 'T' PERIOD, NULL PERCENTUP, " + databaseWaitTime + " TIMESECS from CONTT_" + databaseId + 
        " where IEDX >= ? and IEDX < ? and PUB='Y'";
    }

    @Language("SQL")
    private String getTenMinuteSampleSummaryExtendedQuery(int databaseId, Double databaseWaitTime) {
        // Same shape as the plain ten-minute sample insert, without PERCENTUP, into the extended
        // table.
        return "insert into CON_SAMPLE_TEN_MIN_EXT_" + databaseId + " (DATEHOUR, PERIOD, TIMESECS) " + 
        "select ? DATEHOUR, 'T' PERIOD," + databaseWaitTime + " TIMESECS from CONTT_" + databaseId + 
        " where IEDX >= ? and IEDX < ? and PUB='Y'";
    }

    @Language("SQL")
    private String getHourlySampleSummaryQuery(int databaseId, Double databaseWaitTime) {
        // PERCENTUP is the summed SP divided by the 3600 seconds of an hour. For example, an SP
        // total of 1800 gives 0.5.
        return "insert into CON_SAMPLE_SUM_" + databaseId + " (DATEHOUR, PERIOD, PERCENTUP, TIMESECS) " +
        "select ? DATEHOUR, 'H' period, (sum(SP)/3600) PERCENTUP, " + databaseWaitTime + " TIMESECS " +
        "from CONTT_" + databaseId + " where IEDX >= ? and IEDX < ? and PUB='Y'";
    }

    // ========= END 10 MINUTE ====================

    // ========= DAILY ====================
    @Override
    public void summarizeDaily(int databaseId) {
        // Detail runs before metrics. Each takes the daily lock on its own, so one can be skipped
        // while the other runs.
        summarizeDailyDetail(databaseId);
        summarizeDailyMetrics(databaseId);
    }

    // ========= DEADLOCK ====================

    @Override
    public void summarizeDeadlockTenMinutes(int databaseId) {
        // Ten-minute deadlock summaries use TEN_MINUTE_DEADLOCK for their tables, period and step,
        // but still take the hourly-family lock.
        summarizeDeadlock(databaseId, SummaryType.TEN_MINUTE_DEADLOCK);
    }

    @Override
    public void summarizeDeadlockHourly(int databaseId) {
        // Hourly deadlock summaries share the hourly-family lock with summarizeHourly for the same
        // database.
        summarizeDeadlock(databaseId, SummaryType.HOUR_DEADLOCK);
    }

    /**
     * Summarizes deadlocks from the stored start point up to, but not past, the configured cutoff
     * time. After each period commits, the period's end is saved as the next start.
     */
    private void summarizeDeadlock(int databaseId, SummaryType summaryType) {
        Integer databaseIdObj = Integer.valueOf(databaseId);
        boolean isTenMinute = summaryType == SummaryType.TEN_MINUTE_DEADLOCK;
        logger.trace("summarizeDeadlock invoked: databaseId={}, summaryType={}", databaseId, summaryType);
        // The ten-minute deadlock summary follows the ten-minute CONSW flag; the hourly one has no
        // flag.
        if (isTenMinute && !isTenMinuteDeadlockSummaryEnabled()) {
            logger.trace("10minute deadlock sums not enabled");
            return; // nothing to do
        }
        // Without a cutoff parameter nothing is summarized. An empty value gives a null cutoff and
        // an early return.
        ParameterValue deadlockCutoff = parameterService.getDatabaseParameterValue(databaseIdObj, Parameter.DEADLOCK_SUMMARY_CUTOFF_TIME);
        @SuppressWarnings("null")
        final ZonedDateTime deadlockSummaryCutoffTime = deadlockCutoff.isEmpty() ? null : DateTimeUtils.zdtFromDate(deadlockCutoff.getDate());
        if (deadlockSummaryCutoffTime == null) {
            logger.trace("Deadlock Summary Cutoff Time not set");
            return; // nothing to do
        }

        // Both deadlock types pass HOUR_DEADLOCK, because getDatabaseLock does not accept
        // TEN_MINUTE_DEADLOCK, so they share the hourly lock.
        final Lock databaseLock = getDatabaseLock(SummaryType.HOUR_DEADLOCK, databaseIdObj);
        final String badgeName = messageAccessor.getMessage(isTenMinute ? "repo.trending.deadlock.tenMinute" : "repo.trending.deadlock.hourly");
        // don't do anything if prior attempt is still running
        if (databaseLock.tryLock()) {
            try {
                if (logger.isTraceEnabled()) {
                    logger.trace(messageAccessor.getMessage("repo.trending.debugStartMessage", new Object[] { badgeName, databaseIdObj }));
                }
                long deadlockSummaryStartTime = getDeadlockSummaryStartTime(databaseId, summaryType, deadlockSummaryCutoffTime);
                logger.trace("deadlockSummaryStartTime={}", deadlockSummaryStartTime);
                if (deadlockSummaryStartTime > 0) {
                    long cutoffDateMilli = DateTimeUtils.zdtToMillis(deadlockSummaryCutoffTime);
                    long deadlockSummaryEndTime = getDeadlockSummaryEndTime(summaryType, cutoffDateMilli);
                    logger.trace("deadlockSummaryEndTime={}", deadlockSummaryEndTime);
                    // Steps one period at a time; for example, ten-minute steps starting at 11:30
                    // give slices at 11:30, 11:40 and 11:50 when the end is 11:59:59.999.
                    for (long time = deadlockSummaryStartTime; time < deadlockSummaryEndTime; time = time + summaryType.getTimeInMillis()) {
                        Timestamp startTimestamp = new Timestamp(time);
                        Timestamp endTimestamp = new Timestamp(time + summaryType.getTimeInMillis());
                        logger.trace("Summarize interval: {} - {}", startTimestamp, endTimestamp);
                        // A slice is written only if it ends strictly before the cutoff. Otherwise
                        // it is logged and skipped without moving the stored start.
                        if (endTimestamp.getTime() < cutoffDateMilli) {
                            if (logger.isTraceEnabled()) {
                                logger.trace(messageAccessor.getMessage("repo.trending.rangeMessage", new Object[] { badgeName, databaseIdObj.toString(), startTimestamp, endTimestamp }));
                            }
                            // Each slice runs in its own transaction; the Integer it returns is
                            // unboxed to int.
                            int summaryRowCount = repositoryTransactionTemplate.execute(status -> summarizeSingleDeadlock(databaseId, startTimestamp, endTimestamp, summaryType));
                            logger.trace("rows inserted: {}", summaryRowCount);
                            // The next start is stored after the slice's transaction returns, so a
                            // failed slice leaves the parameter at that slice's start.
                            updateDeadlockSummaryStartParameter(databaseId, summaryType, new Date(endTimestamp.getTime()));
                            if (logger.isTraceEnabled()) {
                                logger.trace(messageAccessor.getMessage("repo.trending.finishMessage", new Object[] { badgeName, databaseIdObj }));
                            }
                        } else {
                            logger.trace("endTimestamp lower than deadlockSummaryCutoffTime: endTimestamp={}, deadlockSummaryCutoffTime={}", endTimestamp, deadlockSummaryCutoffTime);
                        }
                    }
                }
            } catch (TransactionException | DataAccessException exc) {
                exceptionHandler.accept(exc);
                logger.error("{} deadlock summarization failed due to [{}]", badgeName, exc.getMessage(), exc);
            } finally {
                databaseLock.unlock();
            }
        }
        logger.trace("summarizeDeadlock finished: databaseId={}, summaryType={}", databaseId, summaryType);
    }

    /* Try to keep this method mostly transactional */
    private int summarizeSingleDeadlock(int databaseId, Timestamp startTimestamp, Timestamp endTimestamp, SummaryType summaryType) {
        // Placeholders are DATEHOUR, the period code as a string, and the range start and end,
        // shared by both deadlock inserts.
        Object[] params = new Object[] { startTimestamp, Character.toString(summaryType.getPeriod()), startTimestamp, endTimestamp };

        TimingEvent sampleEvent;
        TimingEvent victimImpactEvent;
        TimingEvent rolledupDeadlockEvent;

        switch(summaryType) {
        case TEN_MINUTE_DEADLOCK:
            sampleEvent = TimingEvent.TREND_TENMINUTE_DEADLOCK_SAMPLE_SUM;
            victimImpactEvent = TimingEvent.TREND_TENMINUTE_DEADLOCK_VICTIM_IMPACT_SUM;
            rolledupDeadlockEvent = TimingEvent.TREND_TENMINUTE_DEADLOCK;
            break;
        case HOUR_DEADLOCK:
            sampleEvent = TimingEvent.TREND_HOUR_DEADLOCK_SAMPLE_SUM;
            victimImpactEvent = TimingEvent.TREND_HOUR_DEADLOCK_VICTIM_IMPACT_SUM;
            rolledupDeadlockEvent = TimingEvent.TREND_HOUR_DEADLOCK;
            break;
        default:
            throw new IllegalArgumentException("Unsupported summary type: " + summaryType);
        }


        int summaryRowCount = 0;
        long start = TimingService.getStartTime();
        try {
            String sql1 = getDeadlockSummaryQuery(databaseId, summaryType);
            // The returned total adds the rows from both inserts; a duplicate period counts as 0
            // through executeTrendingQuery.
            summaryRowCount += executeTrendingQuery(sampleEvent, sql1, databaseId, params);

            String sql2 = getDeadlockVictimImpactSummaryQuery(databaseId, summaryType);
            summaryRowCount += executeTrendingQuery(victimImpactEvent, sql2, databaseId, params);

        } finally {
            TimingService.end(rolledupDeadlockEvent, start, databaseId, summaryRowCount);
        }
        return summaryRowCount;
    }

    @VisibleForTesting
    long getDeadlockSummaryStartTime(int databaseId, SummaryType summaryType, ZonedDateTime deadlockSummaryCutoffTime) {
        OptionalLong rollupStartFromRepo = getDeadlockSummaryStartFromRepo(databaseId, summaryType);
        long deadlockSummaryStartTime;
        if (rollupStartFromRepo.isPresent()) {
            // summaries already exist in the repo: a start time stored in the parameter takes precedence
            Date sumCutoffTime = getDeadlockSummaryStartFromParameter(databaseId, summaryType);
            if (sumCutoffTime == null) {
                deadlockSummaryStartTime = rollupStartFromRepo.getAsLong();
            } else {
                deadlockSummaryStartTime = sumCutoffTime.getTime();
            }
        } else {
            // no summary data in repo yet
            deadlockSummaryStartTime = getDeadlockSummaryStartDefault(databaseId, summaryType, deadlockSummaryCutoffTime);
        }
        return deadlockSummaryStartTime;
    }

    @VisibleForTesting
    Date getDeadlockSummaryStartFromParameter(int databaseId, SummaryType summaryType) {
        final Date ret;
        switch(summaryType) {
        case TEN_MINUTE_DEADLOCK:
            ret = parameterService.getDatabaseParameterValue(databaseId, Parameter.DEADLOCK_TEN_MINUTE_SUMMARY_TIME).getDate(); 
            break;
        case HOUR_DEADLOCK:
            ret = parameterService.getDatabaseParameterValue(databaseId, Parameter.DEADLOCK_HOURLY_SUMMARY_TIME).getDate();
            break;
        default:
            throw new IllegalArgumentException("Unsupported summary type: " + summaryType);
        }
        return ret;
    }

    /**
     * Writes the next-start date for the given deadlock type; other types throw
     * IllegalArgumentException.
     */
    private void updateDeadlockSummaryStartParameter(int databaseId, SummaryType summaryType, Date newDate) {
        logger.trace("updateDeadlockSummaryStartParameter(databaseId={}, summaryType={}, date={})", databaseId, summaryType, newDate);
        switch(summaryType) {
        case TEN_MINUTE_DEADLOCK:
            parameterService.updateDatabaseParameterValue(databaseId, Parameter.DEADLOCK_TEN_MINUTE_SUMMARY_TIME, new ParameterValue(newDate)); 
            break;
        case HOUR_DEADLOCK:
            parameterService.updateDatabaseParameterValue(databaseId, Parameter.DEADLOCK_HOURLY_SUMMARY_TIME, new ParameterValue(newDate));
            break;
        default:
            throw new IllegalArgumentException("Unsupported summary type: " + summaryType);
        }
    }

    @VisibleForTesting
    OptionalLong getDeadlockSummaryStartFromRepo(int databaseId, SummaryType summaryType) {
        String sql = getMaxConDeadlockSampleSumDateSql(databaseId, summaryType);
        Timestamp maxSumTime = jdbcTemplate.query(sql, new TimestampResultSetExtractor());
        OptionalLong rollupStartFromRepo;
        if (maxSumTime != null) {
            // add one period to get the following interval
            rollupStartFromRepo = OptionalLong.of(maxSumTime.getTime() + summaryType.getTimeInMillis());
        } else {
            rollupStartFromRepo = OptionalLong.empty();
        }
        return rollupStartFromRepo;
    }

    @VisibleForTesting
    long getDeadlockSummaryStartDefault(int databaseId, SummaryType summaryType, ZonedDateTime deadlockSummaryCutoffTime) {
        final long deadlockSummaryStartTime;
        switch(summaryType) {
        case TEN_MINUTE_DEADLOCK:
            Calendar c = GregorianCalendar.from(deadlockSummaryCutoffTime.minusMinutes(10));
            DateTimeUtils.roundDownTenMinuteStart(c);
            deadlockSummaryStartTime = c.getTimeInMillis();
            break;
        case HOUR_DEADLOCK:
            String minConDeadlockDate = getMinConDeadlockDateSql(databaseId);
            Timestamp databaseMinDeadlockDate = jdbcTemplate.query(minConDeadlockDate, new TimestampResultSetExtractor());
            if (databaseMinDeadlockDate != null) {
                Calendar firstDeadlock = Calendar.getInstance();
                firstDeadlock.setTime(databaseMinDeadlockDate);
                DateTimeUtils.roundDownHour(firstDeadlock);
                deadlockSummaryStartTime = firstDeadlock.getTimeInMillis();
            } else {
                deadlockSummaryStartTime = -1;
            }
            break;
        default:
            throw new IllegalArgumentException("Unsupported summary type: " + summaryType);
        }
        return deadlockSummaryStartTime;
    }

    @VisibleForTesting
    long getDeadlockSummaryEndTime(SummaryType summaryType, long deadlockParameterEndTime) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(deadlockParameterEndTime);
        // round down to the start of the period that "deadlockParameterEndTime" belongs to
        DateTimeUtils.roundDownByPeriod(c, summaryType.getPeriod());
        // this is the very last millisecond of the previous period
        long truncatedEndWithMaxPrecision = c.getTimeInMillis() - 1;
        long serverCurrTime = new GregorianCalendar().getTimeInMillis();
        // never go past the current time, in case the cutoff lies in the future
        return(truncatedEndWithMaxPrecision > 0 && (truncatedEndWithMaxPrecision < serverCurrTime) ? truncatedEndWithMaxPrecision : serverCurrTime);
    }

    /**
     * Returns {start, start + 1 calendar day}. Adding DAY_OF_MONTH keeps the wall-clock time, so a
     * day across a daylight-saving change spans 23 or 25 hours.
     */
    private Object[] getStatsDaySumInsertParameters(Date date) {
        Timestamp startTimeStamp = new Timestamp(date.getTime());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date.getTime());
        cal.add(Calendar.DAY_OF_MONTH, 1);
        Timestamp endTimeStamp = new Timestamp(cal.getTimeInMillis());
        return new Object[] { startTimeStamp, endTimeStamp };
    }

    /**
     * The insert for one day of stats; it is bound with the {day start, next day start} pair from
     * getStatsDaySumInsertParameters.
     */
    protected abstract String getStatsDaySumInsertQuery(int databaseId);

    /**
     * Under the daily lock, summarizes each pending day in its own transaction, then fills daily
     * stats for the days the subclass lists, stopping after five days that inserted rows.
     */
    private void summarizeDailyDetail(int databaseId) {
        Integer databaseIdObj = Integer.valueOf(databaseId);
        final Lock databaseLock = getDatabaseLock(SummaryType.DAY, databaseIdObj);
        if (databaseLock.tryLock()) {
            try {
                if (logger.isTraceEnabled()) {
                    logger.trace(messageAccessor.getMessage("repo.trending.dailyStartMessage", new Object[] { databaseIdObj }));
                }

                String sql = getDailySummaryDateSQL(databaseId);
                if (logger.isTraceEnabled()) {
                    logger.trace(messageAccessor.getMessage("repo.trending.dailySQL", new Object[] { "dailySummaryDateSQL", sql }));
                }

                ResultSetExtractor<ArrayList<Timestamp>> extractor = getDailyTimestampExtractor();
                // The subclass query takes no parameters and lists the start of each day still to
                // summarize.
                final ArrayList<Timestamp> dailySummarizedDates = jdbcTemplate.query(sql, extractor);
                if (!dailySummarizedDates.isEmpty()) {
                    GregorianCalendar cal = new GregorianCalendar();
                    for (Timestamp nextDate : dailySummarizedDates) {
                        // The end bound is the start plus one calendar day; the reused calendar is
                        // reset from each date.
                        cal.setTimeInMillis(nextDate.getTime());
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                        Timestamp endtimeStamp = new Timestamp(cal.getTimeInMillis());
                        repositoryTransactionTemplate.execute((status) -> {
                            summarizeSingleDayDetail(databaseId, nextDate, endtimeStamp);
                            return null;
                        });
                    }
                }

                // Summarize daily stats for the dates to summarize; stop after 5 days that inserted rows.
                int statsDaysLimit = getStatsDaysLimit(databaseId);
                // The look-back is the detail retention days plus the extra stats days; for
                // example, 7 + 3 lets the subclass consider 10 days.
                List<Date> statsDaySummaryDates = getDatesToSummarize(databaseId, statsDaysLimit);
                // Days that insert no rows do not count toward the limit; for example, with three
                // empty days first, eight days are queried before the fifth non-empty one stops
                // the loop.
                int maxDaysAtOnce = 5;
                int daysSummarized = 0;
                for (Date nextDate : statsDaySummaryDates) {
                    String statsDaySumInsertQuery = getStatsDaySumInsertQuery(databaseId);
                    Object[] statsDaySumInsertParameters = getStatsDaySumInsertParameters(nextDate);
                    // Stats inserts run through executeTrendingQuery directly, not inside
                    // repositoryTransactionTemplate, and a duplicate day returns 0.
                    int rowsInserted = executeTrendingQuery(TimingEvent.TREND_STATS_DAY_SUM, statsDaySumInsertQuery, databaseIdObj, statsDaySumInsertParameters);
                    // The counter moves only when rows were inserted, because && skips the
                    // pre-increment otherwise.
                    if ((rowsInserted > 0) && (++daysSummarized >= maxDaysAtOnce)) {
                        break;
                    }
                }
            } catch (TransactionException | DataAccessException exc) {
                exceptionHandler.accept(exc);
                logger.error("Daily detail summarization failed due to [{}]", exc.getMessage(), exc);
            } finally {
                databaseLock.unlock();
            }
        }
    }

    /**
     * Returns the days whose stats should be summarized, within the given number of days.
     */
    protected abstract List<Date> getDatesToSummarize(int databaseId, int statsDaysLimit);

    private int getStatsDaysLimit(int databaseId) {
        // Both parameters must be set for this database, since getInteger is called on each result
        // directly.
        int statsDaysLimit = getDatabaseParameter(databaseId, Parameter.CLEAN_DAYS_OF_DETAIL).getInteger() + getDatabaseParameter(databaseId, Parameter.STATS_DAY_SUM_EXTRA_DAYS).getInteger();
        return statsDaysLimit;
    }

    /**
     * Daily metrics, under the same daily lock as detail, so they run only if detail released it
     * or was not running.
     */
    private void summarizeDailyMetrics(int databaseId) {
        Integer databaseIdObj = Integer.valueOf(databaseId);
        final Lock databaseLock = getDatabaseLock(SummaryType.DAY, databaseIdObj);
        if (databaseLock.tryLock()) {
            try {
                if (logger.isTraceEnabled()) {
                    logger.trace(messageAccessor.getMessage("repo.trending.dailyStartMessage", new Object[] { databaseIdObj }));
                }

                String sql = getMetricsDailySummaryDateSQL(databaseId);
                if (logger.isTraceEnabled()) {
                    logger.trace(messageAccessor.getMessage("repo.trending.dailySQL", new Object[] { "dailySummaryDateSQL", sql }));
                }

                ResultSetExtractor<ArrayList<Timestamp>> extractor = getDailyTimestampExtractor();
                // The subclass query takes one DATE parameter, the current time, and lists the
                // metric days still to roll up.
                final ArrayList<Timestamp> dailySummarizedDates = jdbcTemplate.query(sql, new Object[] { new Timestamp(System.currentTimeMillis()) }, new int[] { Types.DATE }, extractor);
                if (!dailySummarizedDates.isEmpty()) {
                    GregorianCalendar cal = new GregorianCalendar();
                    for (Timestamp nextDate : dailySummarizedDates) {
                        cal.setTimeInMillis(nextDate.getTime());
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                        Timestamp endtimeStamp = new Timestamp(cal.getTimeInMillis());
                        repositoryTransactionTemplate.execute((status) -> {
                            summarizeSingleDayMetrics(databaseId, nextDate, endtimeStamp);
                            return null;
                        });
                    }
                }
            } catch (TransactionException | DataAccessException exc) {
                exceptionHandler.accept(exc);
                logger.error("Daily metrics summarization failed due to [{}]", exc.getMessage(), exc);
            } finally {
                databaseLock.unlock();
            }
        }
    }
    
    /**
     * Collects the first column of every row, in result order, as the list of day starts.
     */
    private ResultSetExtractor<ArrayList<Timestamp>> getDailyTimestampExtractor() {
        return rs -> {
            ArrayList<Timestamp> list = new ArrayList<>(3);
            while(rs.next()) {
                list.add(rs.getTimestamp(1));
            }

            return list;
        };
    }

    /* Try to keep this method single transactional */
    private void summarizeSingleDayDetail(int databaseId, Timestamp startTimestamp, Timestamp endTimestamp) {
        // Builds every daily summary for one day from the hourly rows, then deletes that day's
        // hourly rows from the sum tables. It must run in one transaction so inserts and deletes
        // commit or roll back together.
        long start = TimingService.getStartTime();

        Integer databaseIdObj = Integer.valueOf(databaseId);
        try {
            // Three layouts: params has five values for the SQL and plan sums, params2 four for
            // the blocking sums, and params3 three (DATEHOUR, start, end) for the dimension and
            // idle-blocker sums.
            Object [] params = getSummaryParams(startTimestamp, endTimestamp);
            Object [] params2 = new Object [] {startTimestamp, startTimestamp, endTimestamp, startTimestamp};
            Object [] params3 = new Object[]{startTimestamp, startTimestamp, endTimestamp};
            String sql;
            sql = getDailySQLSummaryQuery(databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_SQLSUM, sql, databaseIdObj, params);

            sql = getDailyBlockingDimensionSummaryQuery(BlockingDimensionType.IDLE_BLOCKER, databaseId);
            // Idle blockers use the three-value layout, unlike the other blocking dimensions.
            executeTrendingQuery(TimingEvent.TREND_DAY_IDLE_BLOCKING_SUM, sql, databaseIdObj, params3);

            sql = getDailyBlockingDimensionSummaryQuery(BlockingDimensionType.SQL, databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_SQL_BLOCKING_SUM, sql, databaseIdObj, params2);

            sql = getDailyPlanSummaryQuery(databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_PLANSUM, sql, databaseIdObj, params);

            sql = getDailyBlockingDimensionSummaryQuery(BlockingDimensionType.PLAN, databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_PLAN_BLOCKING_SUM, sql, databaseIdObj, params2);

            // From here on, each dimension gets a plain daily sum with params3, then a blocking
            // sum with params2.
            sql = getDailyDimensionSummaryQuery("CON_EVENT_SUM", "EVENTID", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_EVENT, sql, databaseIdObj, params3);

            sql = getDailyBlockingDimensionSummaryQuery(BlockingDimensionType.EVENT, databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_EVENT_BLOCKING_SUM, sql, databaseIdObj, params2);

            sql = getDailyDimensionSummaryQuery("CON_PROGRAM_SUM", "PROGRAMID", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_PROGRAM, sql, databaseIdObj, params3);

            sql = getDailyBlockingDimensionSummaryQuery(BlockingDimensionType.PROGRAM, databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_PROGRAM_BLOCKING_SUM, sql, databaseIdObj, params2);

            sql = getDailyDimensionSummaryQuery("CON_OSUSER_SUM", "OSUSERID", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_OSUSER, sql, databaseIdObj, params3);

            sql = getDailyBlockingDimensionSummaryQuery(BlockingDimensionType.OSUSER, databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_OSUSER_BLOCKING_SUM, sql, databaseIdObj, params2);

            sql = getDailyDimensionSummaryQuery("CON_DBUSER_SUM", "DBUSERID", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DBUSER, sql, databaseIdObj, params3);

            sql = getDailyBlockingDimensionSummaryQuery(BlockingDimensionType.DBUSER, databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DBUSER_BLOCKING_SUM, sql, databaseIdObj, params2);

            sql = getDailyDimensionSummaryQuery("CON_MACHINE_SUM", "MACHINEID", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_MACHINE, sql, databaseIdObj, params3);

            sql = getDailyBlockingDimensionSummaryQuery(BlockingDimensionType.MACHINE, databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_MACHINE_BLOCKING_SUM, sql, databaseIdObj, params2);

            sql = getDailyDimensionSummaryQuery("CON_MODULE_SUM", "MODULEID", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_MODULE, sql, databaseIdObj, params3);

            sql = getDailyBlockingDimensionSummaryQuery(BlockingDimensionType.MODULE, databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_MODULE_BLOCKING_SUM, sql, databaseIdObj, params2);

            sql = getDailyDimensionSummaryQuery("CON_ACTION_SUM", "ACTIONID", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_ACTION, sql, databaseIdObj, params3);

            sql = getDailyBlockingDimensionSummaryQuery(BlockingDimensionType.ACTION, databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_ACTION_BLOCKING_SUM, sql, databaseIdObj, params2);

            sql = getDailyDimensionSummaryQuery("CON_OBJECT_SUM", "OBJECTID", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_OBJECT, sql, databaseIdObj, params3);

            sql = getDailyBlockingDimensionSummaryQuery(BlockingDimensionType.OBJECT, databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_OBJECT_BLOCKING_SUM, sql, databaseIdObj, params2);

            sql = getDailyDimensionSummaryQuery("CON_FILE_SUM", "FILEID", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_FILE, sql, databaseIdObj, params3);

            sql = getDailyBlockingDimensionSummaryQuery(BlockingDimensionType.FILE, databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_FILE_BLOCKING_SUM, sql, databaseIdObj, params2);

            sql = getDailySqlStatSummaryQuery(databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_SQLSTATS, sql, databaseIdObj, params3);

            // The day's wait time is bound as a parameter of the sample insert, not pasted into
            // the SQL text.
            Double databaseWaitTime = getDatabaseWaitTimeInDay(databaseId, startTimestamp, endTimestamp);
            sql = getDailySampleSummaryQuery(databaseId);
            // Binds DATEHOUR and TIMESECS for the single 'D' sample row.
            Object [] sampleParams = new Object[] {startTimestamp, databaseWaitTime};
            executeTrendingQuery(TimingEvent.TREND_DAY_SAMPLE, sql, databaseIdObj, sampleParams);

            // The deletes run only after every daily insert above, over [day start, next day
            // start), and remove only 'H' rows, so the daily rows just written stay.
            Object [] deleteParams = new Object[]{startTimestamp, endTimestamp};
            sql = getDailyDataDeleteQuery("CON_BLOCKING_SUM", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DEL_BLOCKINGSUM, sql, databaseIdObj, deleteParams);

            sql = getDailyDataDeleteQuery("CON_SQL_SUM", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DEL_SQLSUM, sql, databaseIdObj, deleteParams);

            sql = getDailyDataDeleteQuery("CON_PLAN_SUM", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DEL_PLANSUM, sql, databaseIdObj, deleteParams);

            sql = getDailyDataDeleteQuery("CON_EVENT_SUM", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DEL_EVENT, sql, databaseIdObj, deleteParams);

            sql = getDailyDataDeleteQuery("CON_PROGRAM_SUM", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DEL_PROGRAM, sql, databaseIdObj, deleteParams);

            sql = getDailyDataDeleteQuery("CON_OSUSER_SUM", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DEL_OSUSER, sql, databaseIdObj, deleteParams);

            sql = getDailyDataDeleteQuery("CON_DBUSER_SUM", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DEL_DBUSER, sql, databaseIdObj, deleteParams);

            sql = getDailyDataDeleteQuery("CON_MACHINE_SUM", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DEL_MACHINE, sql, databaseIdObj, deleteParams);

            sql = getDailyDataDeleteQuery("CON_MODULE_SUM", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DEL_MODULE, sql, databaseIdObj, deleteParams);

            sql = getDailyDataDeleteQuery("CON_ACTION_SUM", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DEL_ACTION, sql, databaseIdObj, deleteParams);

            sql = getDailyDataDeleteQuery("CON_OBJECT_SUM", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DEL_OBJECT, sql, databaseIdObj, deleteParams);

            sql = getDailyDataDeleteQuery("CON_FILE_SUM", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DEL_FILE, sql, databaseIdObj, deleteParams);

            sql = getDailyDataDeleteQuery("CON_STATS_SUM", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DEL_SQLSTATS, sql, databaseIdObj, deleteParams);

            sql = getDailyDataDeleteQuery("CON_SAMPLE_SUM", databaseId);
            executeTrendingQuery(TimingEvent.TREND_DAY_DEL_SAMPLE, sql, databaseIdObj, deleteParams);

        } finally {
            // Records the whole day's timing even if one of its statements threw.
            TimingService.end(TimingEvent.TREND_DAY, start, databaseIdObj);
        }
    }

    @Override
    public void summarizeRepair(int databaseId) {
        Integer databaseIdObj = Integer.valueOf(databaseId);
        final Lock databaseLock = getDatabaseLock(SummaryType.DAY, databaseIdObj);
        if (databaseLock.tryLock()) {
            try {
                // Both parameters must hold a date, otherwise nothing is done and the lock is
                // simply released.
                ParameterValue repairStartDate = getDatabaseParameter(databaseIdObj, Parameter.TREND_REPAIR_START_DATE);
                ParameterValue repairEndDate = getDatabaseParameter(databaseIdObj, Parameter.TREND_REPAIR_END_DATE);

                // Repair trending tables for the days of the configured repair range
                if (repairStartDate.getDate() != null &&  repairEndDate.getDate() != null) {
                    final Timestamp startDate = new Timestamp(repairStartDate.getDate().getTime());
                    final Timestamp endDate = new Timestamp(repairEndDate.getDate().getTime());
                    final TransactionCallbackWithoutResult repairCallback = new TransactionCallbackWithoutResult() {
                        @Override
                        protected void doInTransactionWithoutResult(TransactionStatus status) {
                            Timestamp dateToUpdate = null;
                            // For example, with the start two days after the end, calls one to
                            // three repair those days in turn, and the fourth call finds the start
                            // one day before the end and writes null.
                            if (startDate.getTime() >= endDate.getTime()) {
                                // Re-summarize the day at the start of the repair window

                                Timestamp summarizeDate = startDate;
                                GregorianCalendar cal = new GregorianCalendar();
                                cal.setTimeInMillis(summarizeDate.getTime());
                                cal.add(Calendar.DAY_OF_MONTH, 1);
                                Timestamp endtimeStamp = new Timestamp(cal.getTimeInMillis());

                                // params3 suits the dimension and stats queries; params has the
                                // five-value layout needed by the daily plan query.
                                Object[] params3 = new Object[]{summarizeDate, summarizeDate, endtimeStamp};
                                Object[] params = getSummaryParams(summarizeDate, endtimeStamp);
                                String sumTable;
                                String sql;
                                
                                
                                // Only the machine, file, object, plan and stats sum tables are
                                // repaired by this path.
                                sumTable = "CON_MACHINE_SUM";
                                sql = getDailyDimensionSummaryQuery(sumTable, "MACHINEID", databaseId);
                                summarizeRepairSingleTable(databaseId, summarizeDate, endtimeStamp, sumTable, params3, sql);

                                sumTable = "CON_FILE_SUM";
                                sql = getDailyDimensionSummaryQuery(sumTable, "FILEID", databaseId);
                                summarizeRepairSingleTable(databaseId, summarizeDate, endtimeStamp, sumTable, params3, sql);

                                sumTable = "CON_OBJECT_SUM";
                                sql = getDailyDimensionSummaryQuery(sumTable, "OBJECTID", databaseId);
                                summarizeRepairSingleTable(databaseId, summarizeDate, endtimeStamp, sumTable, params3, sql);

                                sumTable = "CON_PLAN_SUM";
                                sql = getDailyPlanSummaryQuery(databaseId);
                                summarizeRepairSingleTable(databaseId, summarizeDate, endtimeStamp, sumTable, params, sql);

                                sumTable = "CON_STATS_SUM";
                                sql = getDailySqlStatSummaryQuery(databaseId);
                                summarizeRepairSingleTable(databaseId, summarizeDate, endtimeStamp, sumTable, params3, sql);

                                // Decrement the start date, then store it as the new start of the repair window
                                cal.setTimeInMillis(startDate.getTime());
                                cal.add(Calendar.DAY_OF_MONTH, -1);
                                // The Timestamp is final but mutable; it is moved back one
                                // calendar day and stored as the next repair start.
                                startDate.setTime(cal.getTimeInMillis());

                                dateToUpdate = startDate;
                            }
                            // Runs inside the repair transaction, so a failed repair leaves the
                            // start parameter as it was. A null date clears it and ends the
                            // repair.
                            getParameterService().updateDatabaseParameterValue(databaseIdObj, Parameter.TREND_REPAIR_START_DATE, new ParameterValue(dateToUpdate));
                        }
                    };

                    repositoryTransactionTemplate.execute(repairCallback);
                }
            } catch (TransactionException | DataAccessException exc) {
                exceptionHandler.accept(exc);
                logger.error("Daily summarization repair failed due to [{}]", exc.getMessage(), exc);
            } finally {
                databaseLock.unlock();
            }
        }
    }

    /**
     * Rebuilds one table's daily row for a day only if none exists yet. In every case it then
     * deletes that day's hourly rows from the same table.
     */
    private void summarizeRepairSingleTable(int databaseId, Timestamp summarizeDate, Timestamp endtimeStamp, String sumTable, Object[] params3, String sql) {
        Integer databaseIdObj = Integer.valueOf(databaseId);

        // Only summarize the day if there are no daily rows for it yet
        String countSumSql = "select count(1) from " + sumTable + "_" + databaseIdObj + " where PERIOD='D' and DATEHOUR=?";
        // Counts existing 'D' rows for the day, so repairing the same day twice does not try to
        // insert twice.
        int countSumRows = SpringJdbcUtils.queryForInt(jdbcTemplate, countSumSql, new Object[]{summarizeDate});

        if (countSumRows == 0) {
            // The table name becomes the timing sub-type, so each repaired table is timed
            // separately.
            executeTrendingQuery(TimingEvent.TREND_REPAIR_DAY, sumTable, sql, databaseIdObj, params3);
        }
        // Always clean up the hourly data 
        Object [] deleteParams = new Object[]{summarizeDate, endtimeStamp};
        // The delete runs even when the daily row already existed, so leftover hourly rows are
        // removed in either case.
        sql = getDailyDataDeleteQuery(sumTable, databaseId);
        executeTrendingQuery(TimingEvent.TREND_REPAIR_DEL, sumTable, sql, databaseIdObj, deleteParams);
    }

    /* Try to keep this method single transactional */
    private void summarizeSingleDayMetrics(int databaseId, Timestamp startTimestamp, Timestamp endTimestamp) {
        // Builds the day's metrics from CON_METRICS_HOUR rows; binds DATEHOUR, start and end.
        Object[] params3 = new Object[]{startTimestamp, startTimestamp, endTimestamp};
        String sql = getDailyMetricsSummaryQuery(databaseId);
        executeTrendingQuery(TimingEvent.TREND_DAY_METRICS, sql, databaseId, params3);
    }

    // ========= END DAILY ====================

    @Language("SQL")
    private String getDailySampleSummaryQuery(int databaseId) {
        // PERCENTUP is left out of the daily row; only DATEHOUR and TIMESECS are bound.
        return "insert into CON_SAMPLE_SUM_" + databaseId + " (DATEHOUR, PERIOD, TIMESECS) values " +
        "(?,'D',?)";
    }

    @Language("SQL")
    private String getDailyDataDeleteQuery(String sumTable, int databaseId) {
        // The range is half-open and only PERIOD 'H' rows go, so daily rows in the same table
        // survive.
        return "delete from " + sumTable + "_" + databaseId + " where DATEHOUR >= ? and DATEHOUR < ? and PERIOD = 'H'";
    }

    @Language("SQL")
    private String getIdleBlockingDimensionSummaryQueryUsingConsw(BlockingDimensionType dimensionType, int databaseId, char period) {
        // Binds DATEHOUR, range start and range end. The distinct (D, QP, BLEE) rows keep repeated
        // samples from being counted twice. QP is divided by 100.0 to give seconds. The outer
        // filter inserts nothing when no row matches, since the sum is then null.
        return "insert into " + getBlockingTableName(period) + "_" + databaseId + " " + 
               "(DATEHOUR,DIMENSIONTYPE,DIMENSIONID,PERIOD,BLEETIMESECS,BLERTIMESECS) " + 
               "select ?, '" + BlockingDimensionType.IDLE_BLOCKER.getKey() + "', " + dimensionType.getHashCode() + 
               " DIMENSIONID, '" + period + "', 0 TOTALBLEESECS, INNERDATA.BLERSECS/100.0 TOTALBLERSECS " + 
               "from (" +
                   "select sum(QP) BLERSECS " +
                   " from (" +
                       "select distinct D, QP, BLEE " +
                       " from CONSW_" + databaseId + 
                       " where D >= ? and D < ? and BLEE < 0 and IZHO > -10) X" +
               ") INNERDATA " + 
               "where INNERDATA.BLERSECS is not null";
    }

    /**
     * Builds the CONSW blocker query for the chosen dimension columns. For a list holding only SQL
     * the text is: select (SQL data column),QP/100.0 WAITTIMESECS,BLEE,BLER from CONSW_n where D
     * >= ? and D < ? and (BLEE is not null or BLER is not null). Column order must match what
     * BlockerRowResultSetExtractor reads for the same list.
     */
    private String getBlockingRowsForRootBlockersQuery(int databaseId, List<BlockingDimensionType> dimensionTypesToUse) {
        // Example:
        // select <dimension data columns>,QP/100.0 WAITTIMESECS,BLEE,BLER
        // from CONSW_1
        // where D >= ? and D < ?
        // and (BLEE is not null or BLER is not null)

        StringBuilder selectBuilder = new StringBuilder();
        selectBuilder.append("select ");
        String separator = "";
        for (BlockingDimensionType dimensionType: dimensionTypesToUse) {
            if (dimensionType == BlockingDimensionType.IDLE_BLOCKER) {
                // We don't use the idle blocker dimension for the query
                continue;
            }
            selectBuilder.append(separator).append(dimensionType.getDataColumn());
            separator = ",";
        }

        // The wait-time column always carries its own comma, because at least one dimension column
        // is expected before it.
        selectBuilder.append(",QP/100.0 ").append("WAITTIMESECS"); 

        // The separator is "," once any dimension column was added, which puts a comma before BLEE
        // and BLER.
        selectBuilder.append(separator).append("BLEE");
        selectBuilder.append(separator).append("BLER");

        selectBuilder.append(" from CONSW_").append(databaseId).
                append(" where D >= ? and D < ? ").
                append(" and (").
                append("BLEE").append(" is not null ").
                append("or ").
                append("BLER").append(" is not null)");

        return selectBuilder.toString();
    }

    /**
     * One timestamp placeholder, the DATEHOUR; the period code picks the table and is pasted in as
     * a literal.
     */
    @Language("SQL")
    private String getBlockingSumDimensionIdsByDateHourQuery(int databaseId, char period) {
        // Example:
        // select DIMENSIONTYPE,DIMENSIONID,BLEETIMESECS from CON_BLOCKING_TEN_MINUTE_1
        // where DATEHOUR = ? and PERIOD = 'T'

        // Example:
        // select DIMENSIONTYPE,DIMENSIONID,BLEETIMESECS from CON_BLOCKING_SUM_1
        // where DATEHOUR = ? and PERIOD = 'H'

        return "select DIMENSIONTYPE,DIMENSIONID,BLEETIMESECS from " + getBlockingTableName(period) + "_" + databaseId +
                " where DATEHOUR = ? and PERIOD = '" + period + "' ";
    }

    /**
     * Binds impact seconds, blocker seconds, DATEHOUR, type key and dimension id, in that order;
     * see RootBlockerDimensionTimeBatchHandler.setValues.
     */
    @Language("SQL")
    private String getRootBlockerDimensionUpdateQuery(int databaseId, char period) {
        // Example:
        // update CON_BLOCKING_TEN_MINUTE_1 set ROOTIMPACTSECS  = ?, ROOTBLERSECS  = ?
        // where DATEHOUR = ? and DIMENSIONTYPE = ? and DIMENSIONID = ? and  PERIOD = 'T'

        // Example:
        // update CON_BLOCKING_SUM_1 set ROOTIMPACTSECS  = ?, ROOTBLERSECS  = ?
        // where DATEHOUR = ? and DIMENSIONTYPE = ? and DIMENSIONID = ? and  PERIOD = 'H'

        return "update " + getBlockingTableName(period) + "_" + databaseId +  " set " +
                "ROOTIMPACTSECS  = ?, ROOTBLERSECS  = ? " +
                "where DATEHOUR = ? and DIMENSIONTYPE = ? and DIMENSIONID = ? and  PERIOD = '" + period + "'";
    }

    /**
     * Only 'T' selects the ten-minute table; every other period code, including 'H', maps to
     * CON_BLOCKING_SUM.
     */
    protected String getBlockingTableName(char period) {
        return period == 'T' ? "CON_BLOCKING_TEN_MINUTE" : "CON_BLOCKING_SUM";
    }

    /**
     * These package-level helpers read repository-scope integers through getRepositoryParameter
     * for use by subclasses.
     */
    int getNumberOfSQL(){
        return getRepositoryParameter(Parameter.TREND_MINRANK).getInteger();
    }

    int getTrendStatsMidInterval(){
        return getRepositoryParameter(Parameter.TREND_STATS_MID_INTERVAL).getInteger();
    }

    int getTrendStatsLongInterval(){
        return getRepositoryParameter(Parameter.TREND_STATS_LONG_INTERVAL).getInteger();
    }


    int getNumberOfPlans(){
        return getRepositoryParameter(Parameter.TREND_PLAN_MINRANK).getInteger();
    }

    int getNumberOfPlansPerQuery(){
        return getRepositoryParameter(Parameter.TREND_PLANS_PER_QUERY).getInteger();
    }

    /**
     * The flag gates both the ten-minute CONSW summary and the ten-minute deadlock summary.
     */
    private boolean isTenMinuteConswSummaryEnabled() {
        return getRepoParameter(Parameter.TEN_MINUTE_CONSW_SUMMARY_ENABLED).getBoolean();
    }

    /**
     * When true, the ten-minute run uses the wait-time variant in place of the plain CONSW type.
     */
    private boolean isTenMinuteSampleExtendedEnabled() {
        return getRepoParameter(Parameter.WAIT_TIME_METER_USE_TEN_MINUTE_DATA).getBoolean();
    }

    private boolean isTenMinuteDeadlockSummaryEnabled() {
        return isTenMinuteConswSummaryEnabled();
    }

    @Language("SQL")
    private String getTenMinuteMetricsSummaryQuery(int databaseId) {
        // Binds the period start as D, then the detail range. The average is rounded to a whole
        // number; sum, min and max are kept exact.
        return "insert into CON_METRICS_TEN_MINUTE_" + databaseId + " (METRICS_ID, D, V_SUM, V_AVG, V_MIN, V_MAX) " + 
        "select METRICS_ID, ?, sum(V), round(avg(V),0), min(V), max(V)  from CON_METRICS_DETAIL_" + databaseId + 
        " where D >= ? and D < ?  group by METRICS_ID ";
    }

    @Language("SQL")
    private String getHourlyMetricsSummaryQuery(int databaseId) {
        // Same aggregation as the ten-minute metrics, written to the hourly table over an hour's
        // detail.
        return "insert into CON_METRICS_HOUR_" + databaseId + " (METRICS_ID, D, V_SUM, V_AVG, V_MIN, V_MAX) " + 
        "select METRICS_ID, ?, sum(V), round(avg(V),0), min(V), max(V)  from CON_METRICS_DETAIL_" + databaseId + 
        " where D >= ? and D < ?  group by METRICS_ID ";
    }

    @Language("SQL")
    private String getDailyMetricsSummaryQuery(int databaseId) {
        // Day values come from hourly rows. The day average is the plain average of hourly
        // averages, not weighted by row counts.
        return "insert into CON_METRICS_DAY_" + databaseId + " (METRICS_ID, D, V_SUM, V_AVG, V_MIN, V_MAX) " + 
        "select METRICS_ID, ?, sum(V_SUM), round(avg(V_AVG),0), min(V_MIN), max(V_MAX)  from CON_METRICS_HOUR_" + databaseId + 
        " where D >= ? and D < ?  group by METRICS_ID ";
    }

    @Language("SQL")
    private String getDeadlockSummaryQuery(int databaseId, SummaryType summaryType) {
        // HAVING count(1) > 0 means a period with no deadlocks inserts no row, and the row count
        // added to the total is 0.
        return "insert into " + (summaryType == SummaryType.HOUR_DEADLOCK ? "CON_DEADLOCK_SAMPLE_SUM" : "CON_DLOCK_S_TEN_MINUTE") + "_" + databaseId + 
                 "(DATEHOUR,PERIOD,DEADLOCKCOUNT) " + 
                 "select ?, ?, coalesce(count(1), 0) " +
                 "from CON_DEADLOCK_" + databaseId + " where D >= ? and D < ? " + 
                 "having count(1) > 0";
    }

    @Language("SQL")
    private String getDeadlockVictimImpactSummaryQuery(int databaseId, SummaryType summaryType) {
        // Victim time is summed in ms per dimension and turned into seconds with one decimal; for
        // example, 12345 ms becomes 12.3.
        return "insert into " + (summaryType == SummaryType.HOUR_DEADLOCK ? "CON_DEADLOCK_VICTIM_SUM" : "CON_DLOCK_V_TEN_MINUTE") + "_" + databaseId +
               "(DATEHOUR,DIMENSIONTYPE,DIMENSIONID,PERIOD,VICTIMTIMESECS) " +
               "select ?, DIM_TYPE, DIM_ID, ?, round(VICTIMTIME/1000.0,1) VICTIMTIMESECS " +
               "from ( " +
                   "select DIM_TYPE, DIM_ID, sum(dim.VICTIM_SUM_MS) VICTIMTIME " +
                   "from CON_DEADLOCK_" + databaseId + " dl " + 
                        "inner join CON_DEADLOCK_DIM_" + databaseId + " dim on dl.ID = dim.DEADLOCK_ID " +
                        "where D >= ? and D < ? and dim.VICTIM_SUM_MS is not null " +
                        "group by dim.DIM_TYPE, dim.DIM_ID" +
               ") INNERDATA";
    }

    /**
     * Only hourly, ten-minute CONSW and ten-minute wait-time summaries reach listeners; other
     * types return at once.
     */
    private void notifySummaryListeners(Integer databaseId, SummaryType summaryType, Timestamp startTimestamp, Double databaseWaitTime) {
        if (summaryType != SummaryType.HOUR && summaryType != SummaryType.TEN_MINUTE_WAIT_TIME && summaryType != SummaryType.TEN_MINUTE_CONSW) {
            return;
        }
        // A null wait time is passed on as 0.0.
        double waitTime = databaseWaitTime != null ? databaseWaitTime.doubleValue() : 0.0;
        for (TrendSummaryListener listener : summaryListeners) {
            // A failing listener is logged at warn level without its stack trace, and the loop
            // goes on to the next listener.
            try {
                if (summaryType == SummaryType.HOUR) {
                    listener.hourlyDataSummarized(databaseId, startTimestamp.getTime(), waitTime);
                } else {
                    listener.tenMinuteDataSummarized(databaseId, startTimestamp.getTime(), waitTime, summaryType);
                }
            } catch (Exception e) {
                logger.warn("Error notifying [{}] of {} summary in database [{}] for time [{}]",
                            listener.getClass().getName(), summaryType, databaseId, startTimestamp);
            }
        }
    }

    /**
     * The source database type decides how many parameters the plan query takes. Without a
     * DatabaseManager the type is null and the non-PostgreSQL/MySQL layout is used.
     */
    private void summarizeHourlySQLPlanDataStats(int databaseId, Timestamp startTimestamp, Timestamp endTimestamp, Integer databaseIdObj) {
        DatabaseType databaseType = getDatabaseManager() != null
                ? DatabaseType.fromString(getDatabaseManager().getDatabaseMonitorByID(Integer.valueOf(databaseId)).getDatabaseType()) : null;
        Object[] params = getSummaryParams(startTimestamp, endTimestamp);
        String sql = getHourlySqlDataSummaryQuery(databaseId);
        if (logger.isTraceEnabled()) {
            String debugSQL = SQLUtils.getSqlString(sql, params, getRepositoryDatabaseType());
            logger.trace("{}*** Hour SQL Sum Summary{}{}", System.lineSeparator(), System.lineSeparator(), debugSQL);
        }
        executeTrendingQuery(TimingEvent.TREND_HOUR_SQL_SUM, sql, databaseIdObj, params);

        sql = getHourlyPlanDataSummaryQuery(databaseId);
        // PostgreSQL and MySQL plan queries bind seven values; all other types bind the usual
        // five.
        if (DatabaseType.POSTGRESQL != databaseType && DatabaseType.MYSQL != databaseType) {
            if (logger.isTraceEnabled()) {
                String debugSQL = SQLUtils.getSqlString(sql, params, getRepositoryDatabaseType());
                logger.trace("{}*** Hour Plan Sum Summary{}{}", System.lineSeparator(), System.lineSeparator(), debugSQL);
            }
            executeTrendingQuery(TimingEvent.TREND_HOUR_PLAN_SUM, sql, databaseIdObj, params);
        } else {
            // PostgreSQL and MySQL plan queries bind the time range once more
            Object[] planParams = getSummaryParams(startTimestamp, endTimestamp, startTimestamp, endTimestamp);
            if (logger.isTraceEnabled()) {
                String debugSQL = SQLUtils.getSqlString(sql, planParams, getRepositoryDatabaseType());
                logger.trace("{}*** Hour {} Plan Sum Summary{}{}", databaseType, System.lineSeparator(), System.lineSeparator(), debugSQL);
            }
            executeTrendingQuery(TimingEvent.TREND_HOUR_PLAN_SUM, sql, databaseIdObj, planParams);
        }

        // Stat parameters come from the subclass, so their layout must match
        // getHourlySqlStatSummaryQuery.
        Object[] statParams = getHourlySqlStatParameters(startTimestamp, endTimestamp);
        sql = getHourlySqlStatSummaryQuery(databaseId);
        if (logger.isTraceEnabled()) {
            String debugSQL = SQLUtils.getSqlString(sql, statParams, getRepositoryDatabaseType());
            logger.trace("{}*** Hour Stat Sum Summary{}{}", System.lineSeparator(), System.lineSeparator(), debugSQL);
        }
        executeTrendingQuery(TimingEvent.TREND_HOUR_SQL_STAT_SUM, sql, databaseIdObj, statParams);
    }

    /**
     * The ten-minute twin of the hourly SQL, plan and stat step, with the same parameter rule per
     * database type.
     */
    private void summarizeTenMinuteSQLPlanDataStats(int databaseId, Timestamp startTimestamp, Timestamp endTimestamp, Integer databaseIdObj) {
        DatabaseType databaseType = getDatabaseManager() != null
                ? DatabaseType.fromString(getDatabaseManager().getDatabaseMonitorByID(Integer.valueOf(databaseId)).getDatabaseType()) : null;
        Object[] params = getSummaryParams(startTimestamp, endTimestamp);
        String sql = getTenMinuteSqlDataSummaryQuery(databaseId);
        if (logger.isTraceEnabled()) {
            String debugSQL = SQLUtils.getSqlString(sql, params, getRepositoryDatabaseType());
            logger.trace("{}*** Ten Minute SQL Sum Summary{}{}", System.lineSeparator(), System.lineSeparator(), debugSQL);
        }
        executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_SQL_SUM, sql, databaseIdObj, params);

        sql = getTenMinutePlanDataSummaryQuery(databaseId);
        if (DatabaseType.POSTGRESQL != databaseType && DatabaseType.MYSQL != databaseType) {
            if (logger.isTraceEnabled()) {
                String debugSQL = SQLUtils.getSqlString(sql, params, getRepositoryDatabaseType());
                logger.trace("{}*** Ten Minute Plan Sum Summary{}{}", System.lineSeparator(), System.lineSeparator(), debugSQL);
            }
            executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_PLAN_SUM, sql, databaseIdObj, params);
        } else {
            // PostgreSQL and MySQL plan queries bind the time range once more
            Object[] planParams = getSummaryParams(startTimestamp, endTimestamp, startTimestamp, endTimestamp);
            if (logger.isTraceEnabled()) {
                String debugSQL = SQLUtils.getSqlString(sql, planParams, getRepositoryDatabaseType());
                logger.trace("{}*** Ten Minute {} Plan Sum Summary{}{}", databaseType, System.lineSeparator(), System.lineSeparator(), debugSQL);
            }
            executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_PLAN_SUM, sql, databaseIdObj, planParams);
        }

        Object[] statParams = getTenMinuteSqlStatParameters(startTimestamp, endTimestamp);
        sql = getTenMinuteSqlStatSummaryQuery(databaseId);
        if (logger.isTraceEnabled()) {
            String debugSQL = SQLUtils.getSqlString(sql, statParams, getRepositoryDatabaseType());
            logger.trace("{}***  Ten Minute SQL Stats Summary{}{}", System.lineSeparator(), System.lineSeparator(), debugSQL);
        }
        executeTrendingQuery(TimingEvent.TREND_TEN_MINUTE_SQL_STAT_SUM, sql, databaseIdObj, statParams);
    }

    /**
     * Order is DATEHOUR, range start, range end, then the range again, for queries that filter two
     * sources.
     */
    private Object[] getSummaryParams(Timestamp startTimestamp, Timestamp endTimestamp) {
        return new Object[]{startTimestamp, startTimestamp, endTimestamp, startTimestamp, endTimestamp};
    }

    /**
     * The five-value layout plus one more range, for the PostgreSQL and MySQL plan queries.
     */
    private Object[] getSummaryParams(Timestamp startTimestamp, Timestamp endTimestamp, Timestamp secondStartTimestamp, Timestamp secondEndTimestamp) {
        return new Object[]{startTimestamp, startTimestamp, endTimestamp, startTimestamp, endTimestamp, secondStartTimestamp, secondEndTimestamp};
    }

    /**
     * Used here only to render bound SQL for trace logging.
     */
    protected abstract DatabaseType getRepositoryDatabaseType();

    protected abstract String getTenMinuteSqlDataSummaryQuery(int databaseId);

    protected abstract String getTenMinutePlanDataSummaryQuery(int databaseId);

    /**
     * Executed with the three-value layout (DATEHOUR, start, end).
     */
    protected abstract String getTenMinuteDimensionSummaryQuery(String sumTable, String dimensionColumn, String dataColumn, int databaseId);

    /**
     * Executed with the four-value blocking layout (DATEHOUR, start, end, start).
     */
    protected abstract String getTenMinuteBlockingDimensionSummaryQuery(BlockingDimensionType dimensionType, String dataColumn, int databaseId);

    protected abstract Object[] getTenMinuteSqlStatParameters(Timestamp startTimestamp, Timestamp endTimestamp);

    protected abstract String getTenMinuteSqlStatSummaryQuery(int databaseId);

    protected abstract String getHourlySqlDataSummaryQuery(int databaseId);

    protected abstract String getHourlyPlanDataSummaryQuery(int databaseId);

    protected abstract String getHourlyDimensionSummaryQuery(String sumTable, String dimensionColumn, String dataColumn, int databaseId);

    protected abstract String getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType dimensionType, String dataColumn, int databaseId);

    protected abstract String getHourlySqlStatSummaryQuery(int databaseId);

    protected abstract Object[] getHourlySqlStatParameters(Timestamp startTimestamp, Timestamp endTimestamp);

    protected abstract String getHourlyAGSummaryQuery(int databaseId);

    /**
     * Must take one DATE parameter, the current time, and return one timestamp column of days to
     * roll up.
     */
    protected abstract String getMetricsDailySummaryDateSQL(int databaseId);

    /**
     * Runs without parameters and returns one timestamp column of day starts.
     */
    protected abstract String getDailySummaryDateSQL(int databaseId);

    protected abstract String getDailySQLSummaryQuery(int databaseId);

    protected abstract String getDailyPlanSummaryQuery(int databaseId);

    /**
     * Executed with the three-value layout (DATEHOUR, start, end).
     */
    protected abstract String getDailyDimensionSummaryQuery(String sumTable, String dimensionColumn, int databaseId);

    /**
     * IDLE_BLOCKER is executed with three values; every other dimension with the four-value
     * layout.
     */
    protected abstract String getDailyBlockingDimensionSummaryQuery(BlockingDimensionType dimensionType, int databaseId);

    protected abstract String getDailySqlStatSummaryQuery(int databaseId);

    protected abstract String getDailyAGSummaryQuery(int databaseId);

    protected abstract String getMinConttDateHavingMetricsDataSql(int databaseId);

    protected abstract String getMinConttDateSql(int databaseId, boolean hourly);

    /**
     * Must return at least one row whose first column is the wait time, bound to the slice start.
     */
    @Language("SQL")
    protected abstract String getDatabaseWaitTimeInTenMinutesQuery(int databaseId);

    @Language("SQL")
    protected abstract String getDatabaseWaitTimeInHourQuery(int databaseId);

    @Language("SQL")
    protected abstract String getDatabaseWaitTimeInDayQuery(int databaseId);

    /**
     * Runs without parameters and returns one timestamp, or null when there is no data, which ends
     * in the current limit.
     */
    @Language("SQL")
    protected abstract String getMaxConttDateSql(int databaseId, boolean hourly);

    @Language("SQL")
    private String getMinConDeadlockDateSql(int databaseId) {
        // Null on an empty table, which makes the hourly deadlock default -1.
        return "select min(D) from CON_DEADLOCK_" + databaseId;
    }

    @Language("SQL")
    private String getMaxConSampleTenMinuteDateSql(int databaseId) {
        // Null on an empty table, which sends the ten-minute start to the latest ten-minute
        // boundary.
        return "select max(DATEHOUR) from CON_SAMPLE_TEN_MINUTE_" + databaseId;
    }

    @Language("SQL")
    private String getMaxConSampleSumDateSql(int databaseId) {
        // Null on an empty table, which sends the hourly start to the earliest hourly detail date.
        return "select max(DATEHOUR) from CON_SAMPLE_SUM_" + databaseId;
    }

    @Language("SQL")
    private String getMaxConMetricsTenMinuteDateSql(int databaseId) {
        // Null on an empty table, which triggers the first-run metrics start.
        return "select max(D) from CON_METRICS_TEN_MINUTE_" + databaseId;
    }

    @Language("SQL")
    private String getMinConMetricsDetailsDateAfterDateSql(int databaseId) {
        // Takes one timestamp; null when no detail row lies at or after it.
        return "select min(D) from CON_METRICS_DETAIL_" + databaseId + " where D >= ?";
    }

    @Language("SQL")
    private String getMaxConDeadlockSampleSumDateSql(int databaseId, SummaryType summaryType) {
        // Filters on the type's period code, so each deadlock type resumes only from its own rows.
        return "select max(DATEHOUR) from " + (summaryType == SummaryType.HOUR_DEADLOCK ? "CON_DEADLOCK_SAMPLE_SUM" : "CON_DLOCK_S_TEN_MINUTE") + "_" + databaseId +
                " where PERIOD = '" + summaryType.getPeriod() + "'";
    }
}
