package com.zaltadex.idc.repo.cleaner.impl;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.idc.repo.cleaner.CleanerServiceMBean;
import com.zaltadex.idc.repo.cleaner.RepositoryCleanerService;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.util.TransactionProvider;
import com.zaltadex.idc.util.sql.TimestampResultSetExtractor;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.DateUtil;
import com.zaltadex.ignite.common.utils.ListUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;
import com.telletix.dpa.findsql.collector.ValuesSourcesCollector;
import com.telletix.dpa.findsql.delegate.FindSqlLuceneServiceImpl;
import com.telletix.dpa.findsql.index.FindSqlIndexManager;
import com.telletix.dpa.findsql.index.config.IndexConfig;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queries.function.valuesource.LongFieldSource;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.MDC;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.AbstractInterruptibleBatchPreparedStatementSetter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * {@link RepositoryCleanerService} implementation that provides cleaning for all database types.
 */
public abstract class AbstractCleanerService extends ServiceSupport implements CleanerServiceMBean,
        RepositoryCleanerService {

    private static final String IO_CUTOFF = "CUTOFF";
    private static final String IO_DETAIL = "DETAIL";
    private static final String IO_DAY = "DAY";
    private static final String IO_HOUR = "HOUR";

    /**
     * This bounds how long cleanConAlertHistoryData keeps starting new delete rounds.
     */
    private static final int FIVE_MINUTES_MILLIS = 1000 * 60 * 5;
    private static final int TEN_MINUTES_MILLIS = 1000 * 60 * 10;
    @VisibleForTesting
    public static final String[] TEN_MINUTE_TREND_TABLES = {
            "CON_SQL_TEN_MINUTE",
            "CON_PLAN_TEN_MINUTE",
            "CON_EVENT_TEN_MINUTE",
            "CON_PROGRAM_TEN_MINUTE",
            "CON_MACHINE_TEN_MINUTE",
            "CON_OSUSER_TEN_MINUTE",
            "CON_DBUSER_TEN_MINUTE",
            "CON_MODULE_TEN_MINUTE",
            "CON_ACTION_TEN_MINUTE",
            "CON_FILE_TEN_MINUTE",
            "CON_OBJECT_TEN_MINUTE",
            "CON_STATS_TEN_MINUTE",
            "CON_SAMPLE_TEN_MINUTE",
            "CON_DLOCK_S_TEN_MINUTE",
            "CON_DLOCK_V_TEN_MINUTE",
            "CON_BLOCKING_TEN_MINUTE"
    };
    @VisibleForTesting
    public static final String[] TREND_TABLES = {
            "CON_SQL_SUM",
            "CON_PLAN_SUM",
            "CON_EVENT_SUM",
            "CON_PROGRAM_SUM",
            "CON_MACHINE_SUM",
            "CON_OSUSER_SUM",
            "CON_DBUSER_SUM",
            "CON_MODULE_SUM",
            "CON_ACTION_SUM",
            "CON_FILE_SUM",
            "CON_OBJECT_SUM",
            "CON_STATS_SUM",
            "CON_SAMPLE_SUM",
            "CON_BLOCKING_SUM",
            "CON_DEADLOCK_SAMPLE_SUM",
            "CON_DEADLOCK_VICTIM_SUM"
    };

    /**
     * CONMETER rows whose USAGE_DATE is older than this many days before now are deleted.
     */
    @VisibleForTesting
    static final int CONMETER_CLEAN_AFTER_DAYS = 365;

    /**
     * Both the Find SQL index clean and the index drop wait this long for the per-database search
     * lock before giving up.
     */
    private static final long WAIT_FOR_SEARCH_LOCK_SECS = 30;

    @Language("SQL")
    private static final String CLEAN_CON_ALERT_ACK = "delete from CON_ALERT_ACK where D < ? and ID not in (select ACKID from CON_ALERT_DB where ACKID is not null)";

    private TaskExecutor _executor;
    private JdbcTemplate _jdbcTemplate;
    private RepositoryDao _repositoryDao;
    private MessageSourceAccessor _messageAccessor;
    private PlatformTransactionManager _transactionManager;
    private TransactionProvider _transactionProvider;
    private RepositoryManager _repositoryManager;
    private FindSqlIndexManager _findSqlIndexManager;
    private FindSqlLuceneServiceImpl _findSqlLuceneService;


    /**
     * The handlers do nothing by default, so failures are only logged. The package-private setters
     * let another handler observe them.
     */
    private Consumer<Throwable> _cleanDatabaseExceptionHandler = e -> {};
    private Consumer<Throwable> _cleanRepositoryExceptionHandler = e -> {};

    /**
     * Map of monitored database id to database cleaner lock to ensure only one instance of the cleaner runs
     * for a given monitored database.  Locks are created on demand and never removed.  Each lock is locked and unlocked
     * inside a single method so locks do not consume resources when they are not locked.
     */
    private final HashMap<Integer, Lock> _databaseCleanerLocks = new HashMap<>();

    protected abstract String getDatesToCleanQuery(int databaseId, String tableName, String dateColumn,
                                                   int daysToKeep);

    protected abstract String getDetailDeleteQuery(int databaseId, String tableName, String dateColumn, int rowsToDelete);

    /**
     * Get the CON_ST clean query.
     * @param databaseId
     * @return CON_ST clean query.
     */
    protected abstract String getConStCleanQuery(int databaseId);

    /**
     * Get the query used to delete rows from CON_ST for supported database platforms.
     *
     * @param databaseId
     * @return query used to delete rows from CON_ST.
     */
    protected abstract String getConStSingleDeleteQuery(int databaseId);

    protected abstract String getConLogCleanQuery();

    protected abstract String getTrendingDeleteQuery(int databaseId, String tableName, String dateColumn);

    protected abstract String getConSsCleanQuery(int databaseId);

    /**
     * Gets the query to delete CONSS rows by STATHASH.
     *
     * @param databaseId         id of database to delete data for
     * @return query to use with a ROWCOUNT parameter to delete rows in CONSS for the given STATHASH values.
     */
    protected abstract String getConSsDeleteQuery(int databaseId);

    protected abstract String getIODeleteQuery(int databaseId, String tableName, int batchSize);

    protected abstract String getConFingerprinterErrorCleanQuery(int rowsToDelete);

    /**
     * Get the CON_SQL_MAP clean query.
     *
     * @param databaseId id of database to delete data for
     * @return query used to delete CON_SQL_MAP rows.
     */
    protected abstract String getConSqlMapDeleteQuery(int databaseId);

    /**
     * Gets query used to retrieve CON_DEADLOCK IDs that are eligible to be cleaned.
     *
     * @param limit the max number of records that should be  returned
     * @return query used to retrieve CON_DEADLOCK IDs.
     */
    protected abstract String getConDeadlockIdsToCleanQuery(int databaseId, int limit);

    /**
     * Gets the query used to clean CON_DEADLOCK rows.
     *
     * @param databaseId the database id
     * @return query used to clean CON_DEADLOCK.
     */
    protected abstract String getConDeadlockCleanQuery(int databaseId);

    /**
     * Gets the query used to clean CON_DEADLOCK_DETAIL rows.
     *
     * @param databaseId the database id
     * @return query used to clean CON_DEADLOCK_DETAIL.
     */
    protected abstract String getConDeadlockDetailCleanQuery(int databaseId);

    /**
     * Gets the query used to clean CON_DEADLOCK_DIM rows.
     *
     * @param databaseId the database id
     * @return query used to clean CON_DEADLOCK_DIM.
     */
    protected abstract String getConDeadlockDimCleanQuery(int databaseId);

    protected abstract String getAnomalyPredictionDeleteQuery(int rowsToDelete);

    /**
     * Gets the query used to find plan hash values to clean.
     *
     * @param databaseId        id of database to delete data for
     * @param retentionSql      string used to determine the first datetime of data to keep
     * @return query used to retrieve plan hash values
     */
    protected abstract String getPlanHashesToCleanQuery(int databaseId, String retentionSql);

    /**
     * Gets the query used to clean historical plans that match given hash values from supported database platforms.
     *
     * @param databaseId        the ID of the database.
     * @return query used to clean historical plans.
     */
    protected abstract String getConPtCleanQuery(int databaseId);

    /**
     * Gets the query used to clean attributes from CONPT_ATTRIBUTES.
     *
     * @param databaseId id of database to delete data for
     * @return query used to clean attributes for historical plans.
     */
    private String getConPtAttributesCleanQuery(int databaseId) {
        return "delete from CONPT_ATTRIBUTES_" + databaseId + " where PLAN_HASH_VALUE in (:IDS)";
    }

    /**
     * Gets the query used to clean plan rows from CONSPH.
     *
     * @param databaseId the ID of the database.
     * @return query used to clean CONSPH rows for historical plans.
     */
    protected abstract String getConSphCleanQuery(int databaseId);

    /**
     * Gets the query used to clean plan attributes from CONPA.
     *
     * @param databaseId id of database to delete data for
     * @return query used to clean plan attributes from CONPA.
     */
    protected abstract String getConPaCleanQuery(int databaseId);

    /**
     * Gets the query used to find the minimum time in CONTT
     *
     * @param databaseId
     * @return
     */
    protected abstract String getMinConttQuery(int databaseId);

    /**
     * Maximum number of historical plan hash values (not plan_handle) to clean each execution.  This
     * limit is used to prevent a large number of queries from being generated when cleaning historical plan data.
     */
    private int planHashesToCleanLimit = 25000;

    /**
     * Flag used to determine if the query that looks for orphaned rows in tables should execute
     */
    private boolean runOrphanDetailCheck = true;

    public RepositoryDao getRepositoryDao() {
        return _repositoryDao;
    }

    public void setRepositoryDao(RepositoryDao repositoryDao) {
        _repositoryDao = repositoryDao;
    }

    public PlatformTransactionManager getTransactionManager() {
        return _transactionManager;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        _transactionManager = transactionManager;
    }

    public void setTransactionProvider(TransactionProvider transactionProvider) {
        _transactionProvider = transactionProvider;
    }

    public RepositoryManager getRepositoryManager() {
        return _repositoryManager;
    }

    public void setRepositoryManager(RepositoryManager repositoryManager) {
        _repositoryManager = repositoryManager;
    }

    public void setFindSqlIndexManager(FindSqlIndexManager findSqlIndexManager) {
        _findSqlIndexManager = findSqlIndexManager;
    }

    public void setFindSqlLuceneService(FindSqlLuceneServiceImpl findSqlLuceneService) {
        _findSqlLuceneService = findSqlLuceneService;
    }

    public JdbcTemplate getJdbcTemplate() {
        return _jdbcTemplate;
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        _jdbcTemplate = jdbcTemplate;
    }

    private MessageSourceAccessor getMessageAccessor() {
        return _messageAccessor;
    }

    public void setMessageAccessor(MessageSourceAccessor messageAccessor) {
        _messageAccessor = messageAccessor;
    }

    public TaskExecutor getExecutor() {
        return _executor;
    }

    public void setExecutor(TaskExecutor executor) {
        _executor = executor;
    }

    public void setRunOrphanDetailCheck(boolean runOrphanDetailCheck) {
        this.runOrphanDetailCheck = runOrphanDetailCheck;
    }

    @Override
    public void setRepositoryDataSource(DataSource dataSource) {
        super.setRepositoryDataSource(dataSource);

        // The template is replaced with one bound to the repository data source, overriding any
        // template that was set earlier.
        _jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * Set the number of historical plan hash values that can be cleaned each execution.  Since the total number of rows
     * will vary, this is a soft limit. This limit is used to prevent a large number of queries from being generated when
     * cleaning historical plan data. If there are more values to clean than the limit, a trace message is logged for each
     * hash over the limit.
     *
     * @param planHashesToCleanLimit maximum number of values to clean
     */
    public void setPlanHashesToCleanLimit(int planHashesToCleanLimit) {
        this.planHashesToCleanLimit = planHashesToCleanLimit;
    }

    void setCleanDatabaseExceptionHandler(Consumer<Throwable> cleanDatabaseExceptionHandler) {
        _cleanDatabaseExceptionHandler = cleanDatabaseExceptionHandler;
    }

    void setCleanRepositoryExceptionHandler(Consumer<Throwable> cleanRepositoryExceptionHandler) {
        _cleanRepositoryExceptionHandler = cleanRepositoryExceptionHandler;
    }

    /**
     * Get the database cleaner lock for a given monitored database id.  A locked
     * lock means the database is being cleaned.
     *
     * @param id the database id
     * @return the lock instance
     */
    private Lock getDatabaseCleanerLock(Integer id) {
        Lock lock;
        // HashMap is not thread-safe, and several executor threads ask for locks at the same time.
        // Synchronizing here ensures each database id always maps to exactly one lock.
        synchronized (_databaseCleanerLocks) {
            lock = _databaseCleanerLocks.computeIfAbsent(id, k -> new ReentrantLock());
        }

        return lock;
    }

    /**
     * Base cleaner implementation that performs the following.
     * <ul>
     * <li>Cleans database related data from the repository</li>
     * <li>Cleans the CONLOG table</li>
     * </ul>
     */
    @Override
    public void cleanRepository() {
        try {
            if (_repositoryManager.isDemoMode()) {
                logger.trace("Clean repository skipped - demo mode.");
                return;
            }

            logger.trace("Clean repository invoked.");

            // Only the database cleans are handed to the executor. The steps below run in the
            // calling thread.
            cleanDatabases();

            cleanConLogData();

            cleanConTimeData();

            cleanConAlertHistoryData();

            cleanConAlertAcknowledge();

            cleanConSqlFingerprinterErrors();

            cleanConMeterData();

            logger.trace("Clean repository finished successfully.");

        } catch (Throwable ex) {
            //catches any errors from the above methods and logs them
            _cleanRepositoryExceptionHandler.accept(ex);
            logger.error("Clean repository failed due to [{}]", ex.getMessage(), ex);
        }
    }

    private void cleanDatabases() {
        List<DatabaseCleanerInfo> cleanerInfoList = getDatabaseCleanerInfoList();

        for (DatabaseCleanerInfo cleanerInfo : cleanerInfoList) {
            MonitoredDatabaseProperties dbProps = cleanerInfo.getDatabase();
            // Each database keeps the "now" captured when its cleaner info was built. That time is
            // written as LRCLEAN, not the time the clean actually finishes.
            Calendar nowCalendar = cleanerInfo.getCleanerInfo().getNowCalendar();

            // Each due database is cleaned on the executor, so this loop returns before the
            // cleaning finishes. The repository-wide steps that follow in cleanRepository run
            // alongside it.
            _executor.execute(() -> cleanDatabase(dbProps, nowCalendar));
        }
    }
    private void cleanDatabase(MonitoredDatabaseProperties dbProps, Calendar nowCalendar) {
        // Executor threads are reused, so the MDC is cleared first to drop any name left by an
        // earlier task. It is cleared again afterwards for the same reason.
        MDC.clear(); // clear out thread-local in case it was previously used
        MDC.put("name", dbProps.getName());
        try {
            cleanDatabase(dbProps.getId(), nowCalendar);
        } catch (Throwable ex) {
            _cleanDatabaseExceptionHandler.accept(ex);
            logger.error("Clean database failed due to [{}]", ex.getMessage(), ex);
        } finally {
            MDC.clear(); // clear out thread-local
        }
    }

    //returns the monitored databases that are due for cleaning, wrapped with cleaner info
    private List<DatabaseCleanerInfo> getDatabaseCleanerInfoList() {
        List<MonitoredDatabaseProperties> dbPropsList = _repositoryDao.getMonitoredDatabases();
        List<DatabaseCleanerInfo> cleanerInfoList = new ArrayList<>();
        for (MonitoredDatabaseProperties db : dbPropsList) {
            Date lastRun = getDatabaseParameter(db.getId(), Parameter.LRCLEAN).getDate();
            // The interval and hours are stored as strings. A value that is not a number throws
            // NumberFormatException, which aborts the scheduling of every database in this pass.
            int intervalDays = Integer.parseInt(db.getCleanIntervalDays());
            int fromHour = Integer.parseInt(db.getCleanStartHour());
            int toHour = Integer.parseInt(db.getCleanEndHour());

            CleanerInfo cleanerInfo = new CleanerInfo(lastRun, intervalDays, fromHour, toHour);
            DatabaseCleanerInfo dbCleanerInfo = new DatabaseCleanerInfo(db, cleanerInfo);
            if (cleanerInfo.okToClean()) {
                cleanerInfoList.add(dbCleanerInfo);
            }
        }
        return cleanerInfoList;
    }

    private void cleanConLogData() {
        int numDeletedRows = 0;
        long t0 = TimingService.getStartTime();
        try {
            numDeletedRows = _jdbcTemplate.update(getConLogCleanQuery());

        } finally {
            logger.trace("Cleaned {} records from CONLOG", numDeletedRows);
            TimingService.end(TimingEvent.CLEAN_CONLOG, t0, numDeletedRows);
        }
    }

    @Override
    public int cleanConTimeData() {
        int numDeletedRows = 0;
        long t0 = TimingService.getStartTime();
        try {
            GregorianCalendar timeToDelete = new GregorianCalendar();
            // The cutoff is the current local time moved back by whole calendar days.
            timeToDelete.add(Calendar.DAY_OF_MONTH, -getDaysToKeepCONTimeData());

            Object[] params = {new Timestamp(timeToDelete.getTimeInMillis())};
            int[] types = {Types.TIMESTAMP};
            numDeletedRows = _jdbcTemplate.update(getCONTimeCleanQuery(), params, types);
        } finally {
            logger.trace("Cleaned {} records from CONTIME", numDeletedRows);
            TimingService.end(TimingEvent.CLEAN_CONTIME, t0, numDeletedRows);
        }
        return numDeletedRows;
    }

    private void cleanConSqlFingerprinterErrors() {
        int numDeletedRows = 0;
        long t0 = TimingService.getStartTime();
        try {
            GregorianCalendar timeToDelete = new GregorianCalendar();
            timeToDelete.add(Calendar.DAY_OF_MONTH, -getDaysToKeepConFingerprinterErrorData());
            Timestamp fingerprintErrorTimeToDelete = new Timestamp(timeToDelete.getTimeInMillis());
            int maxErrorsToKeep = getRowsToKeepConFingerprinterErrorData();

            Object[] params = { fingerprintErrorTimeToDelete };
            int[] types = { Types.TIMESTAMP };
            // The retention days set the date cutoff, and the row cap is passed in to build the
            // query itself.
            numDeletedRows = _jdbcTemplate.update(getConFingerprinterErrorCleanQuery(maxErrorsToKeep), params, types);
        } finally {
            logger.trace("Cleaned {} records from CON_SQL_FINGERPRINTER_ERROR", numDeletedRows);
            TimingService.end(TimingEvent.CLEAN_CON_SQL_FINGERPRINTER_ERROR, t0, numDeletedRows);
        }
    }

    /**
     * Clean CONMETER data older than {@link #CONMETER_CLEAN_AFTER_DAYS} days.
     */
    @Override
    public int cleanConMeterData() {
        int numDeletedRows = 0;
        long t0 = TimingService.getStartTime();
        try {
            ZonedDateTime timeToDelete = ZonedDateTime.now().minus(CONMETER_CLEAN_AFTER_DAYS, ChronoUnit.DAYS);
            // The cutoff is the current time in the default zone minus 365 days, converted to a
            // Timestamp.
            numDeletedRows = _jdbcTemplate.update(getConMeterCleanQuery(), DateTimeUtils.zdtToTimestamp(timeToDelete));
        } finally {
            logger.trace("Cleaned {} records from CONMETER", numDeletedRows);
            TimingService.end(TimingEvent.CLEAN_CONMETER, t0, numDeletedRows);
        }
        return numDeletedRows;
    }

    private String getConMeterCleanQuery() {
        return "delete from CONMETER where USAGE_DATE < ?";
    }

    @Override
    public void cleanDatabase(int databaseId) {
        cleanDatabase(databaseId, Calendar.getInstance());
    }

    private void cleanDatabase(int databaseId, Calendar nowCalendar) {
        final Lock databaseCleanerLock = getDatabaseCleanerLock(databaseId);
        // tryLock does not wait. If a clean for the same database is already running, in this
        // thread or another, this call logs a message and returns without cleaning.
        if (databaseCleanerLock.tryLock()) {
            logger.trace("cleanDatabase started");

            try {
                cleanDetailData(databaseId);

                cleanTrendingData(databaseId);

                cleanMetricsData(databaseId);

                cleanSQLTextData(databaseId);

                cleanSQLMapData(databaseId);

                // clean historical plans
                cleanSQLPlanData(databaseId);

                //look for any data in stats that is not listed in the text tables
                cleanOrphanedStatsData(databaseId);

                //clean IO performance data
                cleanIOPerformanceData(databaseId);

                //clean refresh data
                cleanRefreshData(databaseId);

                //clean CON_EVENT data
                cleanEventData(databaseId);

                //clean alertable events
                cleanAlertableEventData(databaseId);

                //clean deadlock data
                cleanDeadlockData(databaseId);

                //clean index analysis data
                cleanIndexAnalysisData(databaseId);

                //clean What-if data
                cleanWhatIfData(databaseId);

                //clean anomaly prediction data
                cleanAnomalyPredictionData(databaseId);

                //clean find SQL data
                cleanFindSqlIndex(databaseId);

                //clean CON_FIND_SQL_SHARE data
                cleanConFindSqlShareData(databaseId);

                // update database cleaner timestamp
                updateDatabaseParameter(databaseId, Parameter.LRCLEAN, new ParameterValue(nowCalendar.getTime()));

            } finally {
                logger.trace("cleanDatabase finished");
                // The lock is released in finally, so an exception in any step cannot leave the
                // database marked as being cleaned.
                databaseCleanerLock.unlock();
            }
        } else {
            logger.debug("Cleaner for database [{}] is already running.  You can safely ignore this message.", databaseId);
        }
    }


    private Timestamp[] getDatesToCleanRange(int databaseId, int daysToKeep) {
        final String colNameMin = "MIN_DATE";
        final String colNameMax = "MAX_DATE";

        String sql = getDatesToCleanQuery(databaseId, "CONTT", "IEDX", daysToKeep);
        ResultSetExtractor<Map<String, Timestamp>> extractor = set -> {
            Map<String, Timestamp> dates = new HashMap<>();
            // When the query returns no row, the map stays empty, both timestamps are null, and
            // deleteDetailData does nothing.
            if (set.next()) {
                dates.put(colNameMin, set.getTimestamp(colNameMin));
                dates.put(colNameMax, set.getTimestamp(colNameMax));
            }
            return dates;
        };

        Map<String, Timestamp> dates = _jdbcTemplate.query(sql, extractor);
        Timestamp fromDate = dates.get(colNameMin);
        Timestamp toDate = dates.get(colNameMax);
        if (toDate != null) {
            long time = toDate.getTime();
            // One day is added to the newest date that falls outside retention, so the window loop
            // covers that whole day. For example, a MAX_DATE of day 10 at 00:00 makes the upper
            // bound day 11 at 00:00.
            time += 86400000L; // increment by one day
            toDate = new Timestamp(time);
        }
        return new Timestamp[]{fromDate, toDate};
    }

    @Override
    public int cleanDetailData(int databaseId) {
        int rowsDeleted = 0;
        long t0 = TimingService.getStartTime();
        try {
            int daysToKeep = getDaysToKeepDetailData(databaseId);

            // determine the date range of detail data to clean
            Timestamp[] fromToDates = getDatesToCleanRange(databaseId, daysToKeep);

            // delete the detail data
            rowsDeleted = deleteDetailData(databaseId, fromToDates[0], fromToDates[1]);

        } finally {
            TimingService.end(TimingEvent.CLEAN_DETAIL_DATA, t0, databaseId, rowsDeleted);
        }

        return rowsDeleted;
    }

    @Override
    public int cleanRefreshData(int databaseId) {

        // get the number of days to keep the data for
        int daysToKeep = getDatabaseParameter(databaseId, Parameter.PLAN_REFRESH_DAYS_TO_KEEP).getInteger();

        // generate the data to when to clean.
        Timestamp datesToCleanTo = new Timestamp(System.currentTimeMillis() - (86400000L * daysToKeep));

        int rowsDeleted = 0;
        long t0 = TimingService.getStartTime();
        try {
            int rowsToDelete = getRowsToDelete();
            DatabaseType type = getRepositoryProperties().getDatabaseType();
            String query;
            switch (type) {
                case ORACLE:
                    query = "delete from CON_HASH_REFRESH " +
                            "where DBID = ? " +
                            "and HASH_TYPE = 'P' " +
                            "and D < ? " +
                            "and rownum <= " + rowsToDelete;
                    break;
                case SQLSERVER:
                case AZURESQLDB:
                case AZURESQLMI:
                    query = "delete top(" + rowsToDelete + ") from CON_HASH_REFRESH " +
                            "where DBID = ? " +
                            "and HASH_TYPE = 'P' " +
                            "and D < ?";
                    break;
                case MYSQL:
                    query = "delete from CON_HASH_REFRESH " +
                            "where DBID = ? " +
                            "and HASH_TYPE = 'P' " +
                            "and D < ? " +
                            "LIMIT " + rowsToDelete;
                    break;
                default:
                    return 0;
            }

            int rowsDeletedThisBatch;
            do {
                // delete the data
                rowsDeletedThisBatch = _jdbcTemplate.update(query, new Object[]{databaseId, datesToCleanTo});
                rowsDeleted += rowsDeletedThisBatch;
            } while (rowsDeletedThisBatch == rowsToDelete);
        } finally {
            TimingService.end(TimingEvent.CLEAN_REFRESH_PLAN_DATA, t0, databaseId, rowsDeleted);
        }

        logger.trace("cleanRefreshData: Cleaned {} records from CON_HASH_REFRESH for database id [{}] and HASH_TYPE [P].",
                rowsDeleted, databaseId);
        return rowsDeleted;
    }

    private int deleteDetailData(int databaseId, Timestamp fromDate, Timestamp toDate) {
        DefaultTransactionDefinition definition = new DefaultTransactionDefinition(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);

        int tenMinutesMillis = TEN_MINUTES_MILLIS;
        int rowsToDelete = getRowsToDelete();
        int rowsDeletedTotal = 0;
        // If CONTT has no rows outside the retention period, the range query returns no dates and
        // nothing is deleted.
        if (fromDate != null && toDate != null) {
            Object[] args = new Object[2];
            int[] types = {Types.TIMESTAMP, Types.TIMESTAMP};
            // The tables are cleaned in array order within each window, and CONTT comes after
            // CONSW, CONSW_EC and CONSS.
            String[] queries = new String[5];
            queries[0] = getDetailDeleteQuery(databaseId, "CONSW", "D", rowsToDelete);
            queries[1] = getDetailDeleteQuery(databaseId, "CONSW_EC", "D", rowsToDelete);
            queries[2] = getDetailDeleteQuery(databaseId, "CONSS", "D", rowsToDelete);
            queries[3] = getDetailDeleteQuery(databaseId, "CONTT", "IEDX", rowsToDelete);
            queries[4] = getDetailDeleteQuery(databaseId, "CON_WT_METER_HIST", "DATEHOUR", rowsToDelete);

            // break the delete into ten minute batches
            long fromMillis = fromDate.getTime();
            long toMillis = toDate.getTime();
            long endMillis = Math.min(fromMillis + tenMinutesMillis, toMillis);

            // check for orphaned CONSW or CONSS rows
            checkTableForOrphans(databaseId);

            // The detail range is walked in ten-minute windows, each with its own transaction. For
            // example, from 00:00 to 00:25 gives the windows [00:00,00:10), [00:10,00:20) and
            // [00:20,00:25). The last window is shortened to toMillis by Math.min.
            while (fromMillis < toMillis) {
                args[0] = new Timestamp(fromMillis);
                args[1] = new Timestamp(endMillis);

                int rowsDeletedThisBatch = 0;
                long timerCommitBatch = TimingService.getStartTime();

                TransactionStatus txStatus = null;

                try {
                    txStatus = _transactionProvider.provideTransaction(definition);

                    for (String query : queries) {
                        int rowsDeletedThisQuery;
                        // Each query repeats within the window while it returns a full batch,
                        // because a full batch means more rows for that window may remain.
                        do {
                            rowsDeletedThisQuery = _jdbcTemplate.update(query, args, types);
                            if (rowsDeletedThisQuery > 0) {
                                logger.trace("deleteDetailData: deleted [{}] rows using SQL [{}] with parameters [{},{}].", rowsDeletedThisQuery, query, args[0], args[1]);
                                rowsDeletedTotal += rowsDeletedThisQuery;
                                rowsDeletedThisBatch += rowsDeletedThisQuery;
                            }
                            // The running count spans all five tables in the window. Once it
                            // reaches rowsToDelete, the work so far is committed and a new
                            // transaction is opened, so no transaction grows much beyond one
                            // batch.
                            if (rowsDeletedThisBatch >= rowsToDelete) {
                                // commit sooner if we are beyond the batch size
                                _transactionManager.commit(txStatus);
                                TimingService.end(TimingEvent.CLEAN_DETAIL_DATA_COMMIT, timerCommitBatch,
                                        databaseId, rowsDeletedThisBatch);
                                timerCommitBatch = TimingService.getStartTime();
                                txStatus = _transactionProvider.provideTransaction(definition);
                                rowsDeletedThisBatch = 0;
                            }
                        } while (rowsDeletedThisQuery == rowsToDelete);
                    }

                    // commit transaction for the rest.
                    _transactionManager.commit(txStatus);
                    TimingService.end(TimingEvent.CLEAN_DETAIL_DATA_COMMIT, timerCommitBatch,
                            databaseId, rowsDeletedThisBatch);
                } catch (RuntimeException | Error ex) {
                    rollbackOnException(txStatus, ex);
                    throw ex;
                } finally {
                    // This runs after every window. After a successful commit the transaction is
                    // already complete and nothing happens. After a failure it rolls back whatever
                    // the catch block did not.
                    rollbackOnException(txStatus, null); // rollback if not committed
                }

                fromMillis = endMillis;
                endMillis = Math.min(endMillis + tenMinutesMillis, toMillis);
            }

        }

        return rowsDeletedTotal;
    }

    @Override
    public int cleanTrendingData(int databaseId) {
        int rowsDeleted = 0;

        // clean the ten minute trend data first, then the daily/hourly trend data

        rowsDeleted += cleanTenMinuteTrendingData(databaseId);

        rowsDeleted += cleanDailyTrendingData(databaseId);

        return rowsDeleted;
    }

    /**
     * Clean the ten minute trending tables
     *
     * @param databaseId database id
     * @return rows affected.
     */
    @VisibleForTesting
    int cleanTenMinuteTrendingData(int databaseId) {
        int rowsDeleted = 0;

        long t0 = TimingService.getStartTime();
        try {
            Timestamp fromDate;
            Timestamp toDate = null;

            if (isTenMinuteTrendDataEnabled()) {
                int daysToKeep = getDaysToKeepTenMinuteTrendData(databaseId);

                String sql = getDatesToCleanQuery(databaseId, "CON_SAMPLE_TEN_MINUTE", "DATEHOUR", daysToKeep);
                fromDate = _jdbcTemplate.query(sql, new TimestampResultSetExtractor(2));

                // get the date for the ten minute wait time data
                int daysToKeepWaitTimeData = getDaysToKeepTenMinuteWaitTimeData(databaseId);
                // CON_SAMPLE_TEN_MIN_EXT has its own wait-time retention and is cleaned separately
                // from TEN_MINUTE_TREND_TABLES.
                sql = getDatesToCleanQuery(databaseId, "CON_SAMPLE_TEN_MIN_EXT", "DATEHOUR", daysToKeepWaitTimeData);
                toDate = _jdbcTemplate.query(sql, new TimestampResultSetExtractor(2));
            } else {
                // ten minute trend data is disabled.  use the current time
                fromDate = new Timestamp(System.currentTimeMillis());
                toDate = new Timestamp(System.currentTimeMillis());
            }

            // delete the trend data
            if (fromDate != null) {
                // add a day
                fromDate = new Timestamp(fromDate.getTime() + 86400000L);
                for (String tableName : TEN_MINUTE_TREND_TABLES) {
                    rowsDeleted += cleanTenMinuteTable(databaseId, tableName, fromDate);
                }
            }
            if (toDate != null) {
                rowsDeleted += cleanTenMinuteTable(databaseId, "CON_SAMPLE_TEN_MIN_EXT", new Timestamp(toDate.getTime() + 86400000L));
            }
        } finally {
            TimingService.end(TimingEvent.CLEAN_TEN_MINUTE_TREND_DATA, t0, databaseId, rowsDeleted);
        }

        return rowsDeleted;
    }

    private int cleanTenMinuteTable(int databaseId, String tableName, Timestamp timeToClean) {
        int rowsDeleted = 0;
        int rowsToDelete = getRowsToDelete();
        String query = getTrendingDeleteQuery(databaseId, tableName, "DATEHOUR");

        int rowsDeletedThisBatch;
        do {
            rowsDeletedThisBatch = _jdbcTemplate.update(query, timeToClean);
            rowsDeleted += rowsDeletedThisBatch;
        } while (rowsDeletedThisBatch == rowsToDelete);
        logger.trace("cleanTenMinuteTrendingData(): deleted [{}] rows using SQL [{}] with parameters [{}].", rowsDeleted, query, timeToClean);
        return rowsDeleted;
    }

    /**
     * Clean the hourly and daily trending tables
     *
     * @param databaseId
     * @return rows affected.
     */
    @VisibleForTesting
    int cleanDailyTrendingData(int databaseId) {
        int rowsDeleted = 0;

        long t0 = TimingService.getStartTime();
        Timestamp shouldBeDeletedStart;
        try {
            String sql;

            // first the hourly & daily trending tables
            sql = getDatesToCleanQuery(databaseId, "CON_SAMPLE_SUM", "DATEHOUR", getDaysToKeepTrendData(databaseId));
            shouldBeDeletedStart = _jdbcTemplate.query(sql, new TimestampResultSetExtractor(2));
            if (shouldBeDeletedStart != null) {
                // increment the day by one so as to bump it off a bit
                Object[] params = {new Timestamp(shouldBeDeletedStart.getTime() + 86400000L)};
                int[] types = {Types.TIMESTAMP};
                int rowsDeletedThisBatch;
                int rowsToDelete = getRowsToDelete();
                for (String tableName : TREND_TABLES) {
                    String query = getTrendingDeleteQuery(databaseId, tableName, "DATEHOUR");
                    do {
                        rowsDeletedThisBatch = _jdbcTemplate.update(query, params, types);
                        rowsDeleted += rowsDeletedThisBatch;
                    } while (rowsDeletedThisBatch == rowsToDelete);
                if (logger.isTraceEnabled()) {
                    logger.trace("cleanDailyTrendingData(): deleted [{}] rows using SQL [{}] with parameters [{}].",
                            rowsDeletedThisBatch, query, Arrays.asList(params));
                }
                }
            }

            // Day-sum stats are kept for the detail retention plus the configured extra days. For
            // example, 7 detail days plus 3 extra days gives 10.
            sql = getStatsDaySumDatesToCleanSql(databaseId, getDaysToKeepDetailData(databaseId) + getDaySumExtraDays(databaseId));
            List<Timestamp> days = _jdbcTemplate.queryForList(sql, Timestamp.class);
            if(days != null) {
                int rowsToDelete = getRowsToDelete();
                String query = getStatsDaySumDeleteQuery(databaseId, rowsToDelete);
                for(Timestamp stamp : days) {

                    int rowsDeletedThisDay;
                    do {
                        // Each day returned by the query is deleted in batches until a batch comes
                        // back short.
                        rowsDeletedThisDay = _jdbcTemplate.update(query, new Object[]{stamp}, new int[]{Types.TIMESTAMP});
                        rowsDeleted += rowsDeletedThisDay;
                    } while(rowsDeletedThisDay == rowsToDelete);
                }
                logger.trace("cleanDailyTrendingData(): deleted [{}] rows using SQL [{}] with parameters [{}].", rowsDeleted, query, days);
            }

        } finally {
            TimingService.end(TimingEvent.CLEAN_HOURLY_AND_DAILY_TREND_DATA, t0, databaseId, rowsDeleted);
        }

        // The analyze pass runs only in subclasses that turn it on. The default hooks below return
        // false or null, so by default no table is analyzed.
        if (isAnalyzeTrendingTables()) {
            // clean trending tables may have mass deletions. If so, perform an analyze to update indexes.
            long t1 = TimingService.getStartTime(); //metric for indiviual table analysis
            int tableAnalysisCount = 0;
            try {
                for (String tableName : getTablesToAnalyze()) {
                    String stmt = getTrendingAnalyzeQuery(databaseId, tableName);
                    if (stmt != null && doesTableNeedsAnalysis(databaseId, tableName)) {
                        try {
                            _jdbcTemplate.execute(stmt);
                            ++tableAnalysisCount;
                        } catch (DataAccessException ex) {
                            logger.debug("Executing analyze query failed due to [{}].", ex.getMessage(), ex);
                            // don't care about any failure, it doesn't have to be perfect
                        }
                    }
                }
            } finally {
                TimingService.end(TimingEvent.CLEAN_TREND_DATA_ANALYZE, t1, databaseId, tableAnalysisCount);
            }
        }

        return rowsDeleted;
    }

    protected abstract String getStatsDaySumDeleteQuery(int databaseId, int clean_batch_amount);

    protected abstract String getStatsDaySumDatesToCleanSql(int databaseId, int daysToKeepDetailData);

    @Override
    public int cleanMetricsData(int databaseId) {
        // get parameter to determine length of time to keep the metrics data
        int dsDays = getDatabaseParameter(databaseId, Parameter.METRICS_CLEAN_DAYS_OF_DETAIL).getInteger();
        int tmDays = getDatabaseParameter(databaseId, Parameter.METRICS_CLEAN_DAYS_OF_TEN_MINUTE).getInteger();
        int hrDays = getDatabaseParameter(databaseId, Parameter.METRICS_CLEAN_DAYS_OF_HOURLY).getInteger();
        int dyDays = getDatabaseParameter(databaseId, Parameter.METRICS_CLEAN_DAYS_OF_DAILY).getInteger();

        // account for retention of data
        tmDays = Math.max(dsDays, tmDays);
        hrDays = Math.max(tmDays, hrDays);
        dyDays = Math.max(hrDays, dyDays);

        logger.trace("metricsCleanDaysOfDetail    [{}] databaseId [{}]", dsDays, databaseId);
        logger.trace("metricsCleanDaysOfTenMinute [{}] databaseId [{}]", tmDays, databaseId);
        logger.trace("metricsCleanDaysOfHourly    [{}] databaseId [{}]", hrDays, databaseId);
        logger.trace("metricsCleanDaysOfDaily     [ {}] databaseId [{}]", dyDays, databaseId);

        // clean the tables
        int rowsDeleted = 0;
        rowsDeleted += cleanMetricsData(databaseId, "CON_METRICS_DETAIL", dsDays);
        rowsDeleted += cleanMetricsData(databaseId, "CON_METRICS_TEN_MINUTE", tmDays);
        rowsDeleted += cleanMetricsData(databaseId, "CON_METRICS_HOUR", hrDays);
        rowsDeleted += cleanMetricsData(databaseId, "CON_METRICS_DAY", dyDays);

        return rowsDeleted;
    }

    private int cleanMetricsData(int databaseId, String tableName, int daysToKeep) {
        int rowsDeleted = 0;
        long t0 = TimingService.getStartTime();
        try {
            String query = null;
            if ("CON_METRICS_DETAIL".equals(tableName)) {
                int dsTeDays = getDatabaseParameter(databaseId, Parameter.METRICS_CLEAN_DAYS_OF_TEN_MINUTE).getInteger();
                // If ten-minute retention is at least the detail retention, the detail cutoff is
                // taken from the dates in CON_METRICS_TEN_MINUTE, so detail rows are removed only
                // where ten-minute data no longer covers them.
                if (dsTeDays >= daysToKeep) {
                    // if the ten minute retention is >= detail retention, then we must base the cleaning of detail data on the time range from ten minute
                    query = getDatesToCleanQuery(databaseId, "CON_METRICS_TEN_MINUTE", "D", daysToKeep);
                }
            }

            // isEmpty covers the case where the table is not CON_METRICS_DETAIL and also the case
            // where the ten-minute retention is shorter than the detail retention.
            if (StringUtils.isEmpty(query)) {
                query = getDatesToCleanQuery(databaseId, tableName, "D", daysToKeep);
            }
            Timestamp origin = _jdbcTemplate.query(query, new TimestampResultSetExtractor(2));
            if (origin != null) {
                // add a day
                Object[] params = {new Timestamp(origin.getTime() + 86400000L)};
                int[] types = {Types.TIMESTAMP};
                int rowsDeletedThisBatch;
                int rowsToDelete = getRowsToDelete();
                query = getTrendingDeleteQuery(databaseId, tableName, "D");
                do {
                    rowsDeletedThisBatch = _jdbcTemplate.update(query, params, types);
                    rowsDeleted += rowsDeletedThisBatch;
                } while (rowsDeletedThisBatch == rowsToDelete);
                logger.trace("cleanMetricsData(): deleted [{}] from [{}] with timestamp [{}].",
                        rowsDeleted, tableName, origin);
            }
        } finally {
            String suffix = StringUtils.getTimingActivity(tableName);
            // The timing event name is built from the table name, so each metrics table reports on
            // its own.
            TimingService.end(TimingEvent.CLEAN, null, "-" + suffix, t0, databaseId, rowsDeleted);
        }

        return rowsDeleted;
    }

    @Override
    @Deprecated
    public int cleanSQLTextDataWithSingleDelete(int databaseId) {
        int rowsDeleted = 0;
        long timeStart = TimingService.getStartTime();
        try {
            int hoursOfDetailLimit = getCleanConstHoursOfDetailLimit(databaseId);
            String query = getConStSingleDeleteQuery(databaseId);
            Timestamp cleanChunkEndTime = getMaxSampleSumTimestamp(databaseId, hoursOfDetailLimit);
            rowsDeleted = _jdbcTemplate.update(query, new Object[]{cleanChunkEndTime}, new int[]{Types.TIMESTAMP});
        } finally {
            long timeTaken = TimingService.end(TimingEvent.CLEAN_CONST_SINGLE_DELETE, timeStart, databaseId, rowsDeleted);
            logger.trace("Clean SQL text legacy: deleted [{}] rows in [{}] seconds for database id [{}].",
                    rowsDeleted, (timeTaken / 1000), databaseId);
        }
        return rowsDeleted;
    }

    @Override
    public int cleanSQLTextData(int databaseId) {

        // This stays null if an exception or the early return skips the query. The finally block
        // then logs and times 0 rows.
        Integer rowsDeletedTotal = null;
        long timeStart = TimingService.getStartTime(); // overall for const
        long timeStartExamples = TimingService.getStartTime(); // overall only for sql examples
        Integer databaseIdForTiming = databaseId;
        int rowsDeletedForLogging;
        try {
            // to support parameterized query
            NamedParameterJdbcTemplate parameterTemplate =
                    new NamedParameterJdbcTemplate(_jdbcTemplate);
            DefaultTransactionDefinition definition = new DefaultTransactionDefinition(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);

            final int batchSize = getCleanConstBatchSize(databaseId);
            final List<Long> deletionBatch = new ArrayList<>();
            final int commitSize = getCleanConstCommitSize(databaseId);

            // hours of detail limit
            final int hoursOfDetailLimit = getCleanConstHoursOfDetailLimit(databaseId);

            final String constDeleteQuery = getConstDeleteQuery(databaseId);
            final String constExampleDeleteQuery = getConstExampleDeleteQuery(databaseId);
            final String constDeleteOraSqlIdQuery = getConstDeleteOraSqlIdQuery(databaseId);

            final String conStCleanQuery = getConStCleanQuery(databaseId);

            Date lastRun = getDatabaseParameter(databaseId, Parameter.LRCLEAN).getDate();
            Timestamp cleanChunkEndTime = getMaxSampleSumTimestamp(databaseId, hoursOfDetailLimit);

            // Skip cleaning if the last cleaner run is later than the clean chunk end time.
            if ((lastRun != null) && (lastRun.getTime() > cleanChunkEndTime.getTime())) {
                // The early return still passes through the finally block, so the CLEAN_CONST
                // timing is recorded with 0 rows.
                return 0;
            }

            rowsDeletedTotal = _jdbcTemplate.query(conStCleanQuery,
                    new Object[]{cleanChunkEndTime},
                    new int[]{Types.TIMESTAMP}, new ResultSetExtractor<Integer>() {

                        @Override
                        public Integer extractData(ResultSet set) throws SQLException {
                            MonitoredDatabaseProperties db = _repositoryDao.getMonitoredDatabase(databaseIdForTiming);
                            boolean supportsSqlExamples = false;
                            if (db != null) {
                                supportsSqlExamples = db.getDatabaseType().getSupportsSqlExamples();
                            }
                            int rowsDeletedTotalText = 0;
                            int rowsDeletedTotalForExecution = 0;
                            int rowsDeletedExample = 0;
                            int rowsDeletedTotalExampleOverall = 0;
                            long timerStartCommitExample = TimingService.getStartTime(); // timer for committed sql examples
                            int rowsDeletedTotalExample = 0;
                            long timerStartCommit = TimingService.getStartTime(); // timer for committed sql texts
                            TransactionStatus txStatus = null;
                            try {
                                txStatus = _transactionProvider.provideTransaction(definition);

                                // Hashes from the result set build up across rows, and a delete is
                                // issued each time batchSize of them have been collected. The
                                // commit check runs on every row, but it can only trigger after a
                                // delete has raised the count.
                                while (set.next()) {
                                    deletionBatch.add(set.getLong(1));
                                    if (deletionBatch.size() >= batchSize) {
                                        Map<String, Object> params = new HashMap<String, Object>();
                                        params.put("SQL_HASHES", deletionBatch);
                                        rowsDeletedExample = parameterTemplate.update(constDeleteQuery, params);
                                        rowsDeletedTotalText += rowsDeletedExample;
                                        rowsDeletedTotalForExecution += rowsDeletedExample;
                                        rowsDeletedExample = parameterTemplate.update(constDeleteOraSqlIdQuery,
                                                params);
                                        rowsDeletedTotalText += rowsDeletedExample;
                                        rowsDeletedTotalForExecution += rowsDeletedExample;
                                        if (supportsSqlExamples) {
                                            rowsDeletedExample = parameterTemplate.update(constExampleDeleteQuery,
                                                    params);
                                            rowsDeletedTotalExampleOverall += rowsDeletedExample;
                                            rowsDeletedTotalExample += rowsDeletedExample;
                                        } else {
                                            logger.trace("cleanSQLTextData: Clean SQL Examples not executed: SQL Examples are not supported for this database type.");
                                        }
                                        deletionBatch.clear();
                                    }

                                    // The commit threshold counts only CONST and CON_ORASQLID
                                    // rows. Rows deleted from CONST_EXAMPLE ride along in the same
                                    // transaction but do not count toward commitSize.
                                    if (rowsDeletedTotalForExecution >= commitSize) {
                                        // TRANSACTION COMMITTED here
                                        _transactionManager.commit(txStatus);
                                        TimingService.end(TimingEvent.CLEAN_CONST_COMMIT, timerStartCommit,
                                                databaseIdForTiming, rowsDeletedTotalForExecution);
                                        TimingService.end(TimingEvent.CLEAN_CONST_EXAMPLE_COMMIT, timerStartCommitExample,
                                                databaseIdForTiming, rowsDeletedTotalExample);
                                        timerStartCommit = TimingService.getStartTime();
                                        timerStartCommitExample = TimingService.getStartTime();
                                        rowsDeletedTotalForExecution = 0;
                                        rowsDeletedTotalExample = 0;
                                        txStatus = _transactionProvider
                                                .provideTransaction(definition);

                                    }
                                }

                                // Leftover hashes, fewer than batchSize, are deleted after the
                                // result set is exhausted, so every hash the query returned is
                                // handled.
                                if (!deletionBatch.isEmpty()) {
                                    // Make the last batch
                                    Map<String, Object> params = new HashMap<String, Object>();
                                    params.put("SQL_HASHES", deletionBatch);
                                    rowsDeletedExample = parameterTemplate.update(constDeleteQuery, params);
                                    rowsDeletedTotalText += rowsDeletedExample;
                                    rowsDeletedTotalForExecution += rowsDeletedExample;
                                    rowsDeletedExample = parameterTemplate.update(constDeleteOraSqlIdQuery,
                                            params);
                                    rowsDeletedTotalText += rowsDeletedExample;
                                    rowsDeletedTotalForExecution += rowsDeletedExample;

                                    if (supportsSqlExamples) {
                                        rowsDeletedExample = parameterTemplate.update(constExampleDeleteQuery,
                                                params);
                                        rowsDeletedTotalExampleOverall += rowsDeletedExample;
                                        rowsDeletedTotalExample += rowsDeletedExample;
                                    } else {
                                        logger.trace("cleanSQLTextData: Clean SQL Examples not executed: SQL Examples are not supported for this database type.");
                                    }
                                    deletionBatch.clear();
                                }
                                // The final commit happens only if something is still uncommitted.
                                // Otherwise the finally block rolls back the empty transaction,
                                // which makes no difference to the data.
                                if ((rowsDeletedTotalForExecution > 0) || (rowsDeletedTotalExample > 0)) {
                                    // final commit if necessary
                                    if (rowsDeletedTotalForExecution > 0) {
                                        TimingService.end(TimingEvent.CLEAN_CONST_COMMIT, timerStartCommit,
                                                databaseIdForTiming, rowsDeletedTotalForExecution);
                                    }
                                    if (rowsDeletedTotalExample > 0) {
                                        TimingService.end(TimingEvent.CLEAN_CONST_EXAMPLE_COMMIT,
                                                timerStartCommitExample, databaseIdForTiming, rowsDeletedTotalExample);
                                    }
                                    _transactionManager.commit(txStatus);
                                }
                            } catch (RuntimeException | SQLException | Error ex) {
                                rollbackOnException(txStatus, ex);
                                throw ex;
                            } finally {
                                long timeTaken = TimingService.end(TimingEvent.CLEAN_CONST_EXAMPLE, timeStartExamples, databaseIdForTiming, rowsDeletedTotalExampleOverall);
                                logger.trace("cleanSQLTextData: Clean SQL Example text: deleted approximately [{}] rows in [{}] seconds for database id [{}].",
                                        rowsDeletedTotalExampleOverall, (timeTaken / 1000), databaseId);
                                rollbackOnException(txStatus, null);    // no-op if committed
                            }

                            return rowsDeletedTotalText;
                        }
                    });

        } finally {
            // This is also the method's return value. When the skip path is taken, 0 is returned.
            rowsDeletedForLogging = rowsDeletedTotal == null ? 0 : rowsDeletedTotal;
            long timeTakenForLogging = TimingService.end(TimingEvent.CLEAN_CONST, timeStart, databaseIdForTiming, rowsDeletedForLogging);
            logger.trace("cleanSQLTextData: Clean SQL text: deleted approximately [{}] rows in [{}] seconds for database id [{}].",
                    rowsDeletedForLogging, (timeTakenForLogging / 1000), databaseId);

        }

        return rowsDeletedForLogging;
    }

    @Override
    public int cleanSQLMapData(int databaseId) {
        int rowsDeleted = 0;

        Integer databaseIdForTiming = databaseId;
        MonitoredDatabaseProperties db = _repositoryDao.getMonitoredDatabase(databaseIdForTiming);
        // If the monitored database cannot be found, SQL map cleaning is skipped.
        boolean dbSupportsSqlMap = (db != null) && db.getDatabaseType().getSupportsSqlMapping();
        boolean cleanConSqlMapEnabled = this.getCleanConSqlMapEnabled(databaseId);

        if ( logger.isTraceEnabled() ) {
            logger.trace("cleanSQLMapData: dbSupportsSqlMap: {}, cleanConSqlMapEnabled: {}",
                         dbSupportsSqlMap, cleanConSqlMapEnabled );
        }

        if ( dbSupportsSqlMap && cleanConSqlMapEnabled ) {

            long timeStart = TimingService.getStartTime();

            try {
                DefaultTransactionDefinition definition = new DefaultTransactionDefinition(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);

                String query = getConSqlMapDeleteQuery(databaseId);

                int batchSize = getCleanConSqlMapCommitSize(databaseId);
                TransactionStatus txStatus = null;
                try {
                    int batchDeleted;
                    do {
                        long timeStartBatch = TimingService.getStartTime();

                        txStatus = _transactionProvider.provideTransaction(definition);
                        // The commit size is passed as the query parameter and limits each delete.
                        // Every batch commits on its own, and the loop repeats while a batch comes
                        // back full.
                        batchDeleted = _jdbcTemplate.update(query, batchSize); // rows deleted in this batch

                        if ( batchDeleted > 0 ) {
                            logger.trace("cleanSQLMapData: Clean SQL Map data: deleted [{}] rows using SQL [{}] with parameters [{}].", batchDeleted, query, batchSize);
                            TimingService.end(TimingEvent.CLEAN_CON_SQL_MAP_COMMIT, timeStartBatch, databaseIdForTiming, batchDeleted);
                            rowsDeleted += batchDeleted;
                        }

                        _transactionManager.commit(txStatus);

                    } while (batchDeleted == batchSize);

                } catch (RuntimeException | Error ex) {
                    rollbackOnException(txStatus, ex);
                    throw ex;
                } finally {
                    rollbackOnException(txStatus, null);    // no-op if committed
                }

            } finally {
                long timeTaken = TimingService.end(TimingEvent.CLEAN_CON_SQL_MAP, timeStart, databaseIdForTiming, rowsDeleted);
                logger.trace("cleanSQLMapData: Clean SQL Map data: deleted [{}] rows in [{}] seconds for database id [{}].",
                        rowsDeleted, (timeTaken / 1000), databaseId);
            }
        } else {
            if (logger.isTraceEnabled()) {
                // log it if supported but not enabled
                if ( dbSupportsSqlMap && (!getCleanConSqlMapEnabled(databaseId)) ) { // property cleanConSqlMapEnabled
                    logger.trace("cleanSQLMapData: Clean SQL Map data not run: SQL Map cleaning is disabled.");
                }
            }
        }

        return rowsDeleted;
    }

    @Override
    public int cleanSQLPlanData(int databaseId) {
        // Plans are cleaned when CONPT cleaning is enabled, and also whenever plan polling is off,
        // even if cleaning is disabled.
        boolean cleanPlans = getCleanConptEnabled(databaseId) || !getPlanPollEnabled(databaseId);
        if (!cleanPlans) {
            return 0;
        }

        int rowsDeleted = 0;
        long timeStart = TimingService.getStartTime();
        try {
            // get the list of historical plan hash values that should be cleaned
            List<Long> plansToClean = getPlanHashesToClean(databaseId);
            // The same hash list drives the deletes from CONPT, CONPT_ATTRIBUTES, CONSPH and
            // CONPA, in that order. Each table commits on its own, so a failure part way through
            // leaves the earlier tables already cleaned.
            if (plansToClean != null && !plansToClean.isEmpty()) {

                // if there are any plans, then clean
                rowsDeleted += deletePlanData(getConPtCleanQuery(databaseId), plansToClean, databaseId, "CONPT", TimingEvent.CLEAN_CONPT);
                rowsDeleted += deletePlanData(getConPtAttributesCleanQuery(databaseId), plansToClean, databaseId, "CONPT_ATTRIBUTES", TimingEvent.CLEAN_CONPT_ATTRIBUTES);
                rowsDeleted += deletePlanData(getConSphCleanQuery(databaseId), plansToClean, databaseId, "CONSPH", TimingEvent.CLEAN_CONPH);
                rowsDeleted += deletePlanData(getConPaCleanQuery(databaseId), plansToClean, databaseId, "CONPA", TimingEvent.CLEAN_CONPA);
            }
        } finally {
            long timeTaken = TimingService.end(TimingEvent.CLEAN_PLAN_DATA, timeStart, databaseId, rowsDeleted);
            logger.trace("cleanSQLPlanData: deleted approximately [{}] rows in [{}] seconds for database id [{}].", rowsDeleted, (timeTaken / 1000), databaseId);
        }
        return rowsDeleted;
    }

    @Override
    public int cleanOrphanedStatsData(int databaseId) {
        Integer totalNumberOfRowsDeleted = null;

        int numberOfRowsDeletedForLogging;
        long timeStart = TimingService.getStartTime();
        Integer databaseIdForTiming = databaseId;
        try {

            // retrieve the monitored database
            MonitoredDatabaseProperties db = _repositoryDao.getMonitoredDatabase(databaseIdForTiming);
            if (db == null) {
                logger.trace("cleanOrphanedStatsData: Not cleaning stats, unable to retrieve monitored database for id = {}", databaseId);
                return 0;
            }

            DatabaseType databaseType = db.getDatabaseType();
            boolean statsEnabled = this.getStatsEnabled(databaseId, databaseType);
            boolean isEnabled = this.getCleanStatsEnabled(databaseId, databaseType);

            // Both stats collection and orphan cleaning must be enabled. The Sybase parameters are
            // used when the database type is Sybase.
            if ((statsEnabled == false) || (isEnabled == false)) {
                logger.trace("cleanOrphanedStatsData: Not cleaning stats, statsEnabled = {}, cleanStatsEnabled = {}",
                             statsEnabled, isEnabled);
                return 0; // exit early
            }

            final List<Long> deletionBatch = new ArrayList<>(); // hash values
            DefaultTransactionDefinition definition = new DefaultTransactionDefinition(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);

            final int numberOfHashesPerDelete = getNumberOfHashesPerDeleteStatement(databaseId);
            final int commitSize = getCleanConssCommitSize(databaseId);

            // hours of detail limit
            final Integer hoursOfDetailLimit = getCleanConstHoursOfDetailLimit(databaseId);

            // Only query stat table from the configured number of hours before now.
            final int numberOfHours = getCleanConssHours(databaseId);
            final int maxRowsDeleted = getCleanConssLimit(databaseId);
            // The lower bound of the CONSS scan is now, truncated to the whole minute, minus the
            // configured number of hours. For example, at 10:37:42 with 6 hours configured it is
            // 04:37:00.
            Instant now = ZonedDateTime.now().withSecond(0).withNano(0).minusHours(numberOfHours).toInstant();
            final Timestamp conssCleanTimestamp = Timestamp.from(now);

            // The last date to consider is the maximum sample sum date minus one hour.
            Timestamp conssCleanEndTimestamp = getMaxSampleSumTimestamp(databaseId, 1);

            String query = getConSsCleanQuery(databaseId);
            logger.trace("CONSS Clean SQL: {}", query);
            logger.trace("numberOfHashesPerDelete: {}", numberOfHashesPerDelete);
            logger.trace("commitSize             : {}", commitSize);
            logger.trace("hoursOfDetailLimit     : {}", hoursOfDetailLimit);
            logger.trace("conssCleanTimestamp    : {}", conssCleanTimestamp);
            logger.trace("conssCleanEndTimestamp : {}", conssCleanEndTimestamp);
            // to support parameterized query
            NamedParameterJdbcTemplate parameterTemplate =
                    new NamedParameterJdbcTemplate(_jdbcTemplate);

            // The query retrieves the STATHASH values; the delete query then removes the rows from CONSS by STATHASH.
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("HOURS", hoursOfDetailLimit);
            parameters.put("START", conssCleanTimestamp);
            parameters.put("END", conssCleanEndTimestamp);

            // The CONSS delete query uses a ROWCOUNT parameter to restrict the maximum number of rows deleted.
            String deleteQuery = getConSsDeleteQuery(databaseId);
            logger.trace("Delete SQL: {}", deleteQuery);

            totalNumberOfRowsDeleted = parameterTemplate.query(query, parameters, new ResultSetExtractor<Integer>() {

                @Override
                public Integer extractData(ResultSet resultSet) throws SQLException {

                    int rowsDeletedTotal = 0;
                    int rowsDeletedTotalForExecution = 0;
                    long timerStartCommit = TimingService.getStartTime();
                    TransactionStatus txStatus = null;
                    try {
                        txStatus = _transactionProvider.provideTransaction(definition);
                        while (resultSet.next()) {

                            long stathash = resultSet.getLong(1);
                            deletionBatch.add(stathash);

                            if (deletionBatch.size() >= numberOfHashesPerDelete) {

                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("IDS", deletionBatch);
                                params.put("START", conssCleanTimestamp);
                                params.put("END", conssCleanEndTimestamp);

                                int rowsDeletedForExecution;
                                int remainingRowCount;
                                // The ROWCOUNT passed to each delete is whatever is left of the
                                // commit size in the open transaction. For example, with a commit
                                // size of 1000 and 300 rows already deleted but not yet committed,
                                // the next delete may remove at most 700 rows. A single
                                // transaction therefore never holds more than commitSize
                                // uncommitted deletes.
                                do {
                                    // rowsDeletedTotalForExecution is reset only after a commit,
                                    // so remainingRowCount always lies between 1 and commitSize.
                                    remainingRowCount = commitSize - rowsDeletedTotalForExecution;

                                    params.put("ROWCOUNT", remainingRowCount);


                                    // Execute the delete: maximum of CommitSize # of rows affected
                                    rowsDeletedForExecution = parameterTemplate.update(deleteQuery, params);
                                    rowsDeletedTotal += rowsDeletedForExecution;
                                    rowsDeletedTotalForExecution += rowsDeletedForExecution;


                                    logger.trace("cleanOrphanedStatsData: Deleted {} CONSS_{} records. ({})", rowsDeletedForExecution, databaseId, deletionBatch);

                                    if (rowsDeletedTotalForExecution >= commitSize) {
                                        logger.trace("cleanOrphanedStatsData: Committed {}", rowsDeletedTotalForExecution);
                                        _transactionManager.commit(txStatus);

                                        TimingService.end(TimingEvent.CLEAN_CONSS_COMMIT, timerStartCommit, databaseIdForTiming, rowsDeletedTotalForExecution);

                                        timerStartCommit = TimingService.getStartTime();
                                        txStatus = _transactionProvider.provideTransaction(definition);
                                        rowsDeletedTotalForExecution = 0;

                                    }
                                } while ( rowsDeletedForExecution >= remainingRowCount && rowsDeletedTotal < maxRowsDeleted);
                                deletionBatch.clear();

                            }
                            //only clean the first 'maxRowsDeleted'.
                            //If you have to delete 100,000 parts and max is 10,000, then only the first 10,000 will be deleted and the rest will remain orphaned.
                            if (rowsDeletedTotal > maxRowsDeleted) {
                                break;
                            }
                        }
                        // Hashes left over when the result set ends, or after the break above, are
                        // fewer than numberOfHashesPerDelete. They go through the same
                        // ROWCOUNT-limited loop so that none are skipped.
                        if (deletionBatch.isEmpty() == false) {
                            // Make the last batch
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("IDS", deletionBatch);
                            params.put("START", conssCleanTimestamp);
                            params.put("END", conssCleanEndTimestamp);

                            int rowsDeletedForExecution;
                            int remainingRowCount;
                            do {
                                remainingRowCount = commitSize - rowsDeletedTotalForExecution;

                                params.put("ROWCOUNT", remainingRowCount);


                                // Execute the delete: maximum of CommitSize # of rows affected
                                rowsDeletedForExecution = parameterTemplate.update(deleteQuery, params);
                                rowsDeletedTotal += rowsDeletedForExecution;
                                rowsDeletedTotalForExecution += rowsDeletedForExecution;


                                logger.trace("cleanOrphanedStatsData: Deleted {} CONSS_{} records. ({})", rowsDeletedForExecution, databaseId, deletionBatch);

                                if (rowsDeletedTotalForExecution >= commitSize) {
                                    logger.trace("cleanOrphanedStatsData: Committed {}", rowsDeletedTotalForExecution);
                                    _transactionManager.commit(txStatus);
                                    TimingService.end(TimingEvent.CLEAN_CONSS_COMMIT, timerStartCommit, databaseIdForTiming, rowsDeletedTotalForExecution);

                                    timerStartCommit = TimingService.getStartTime();
                                    txStatus = _transactionProvider.provideTransaction(definition);
                                    rowsDeletedTotalForExecution = 0;

                                }
                            } while ( rowsDeletedForExecution >= remainingRowCount && rowsDeletedTotal < maxRowsDeleted);

                            deletionBatch.clear();
                        }

                        // Final commit if necessary
                        if (rowsDeletedTotalForExecution > 0) {
                            logger.trace("cleanOrphanedStatsData: Committed {}", rowsDeletedTotalForExecution);
                            _transactionManager.commit(txStatus);
                            TimingService.end(TimingEvent.CLEAN_CONSS_COMMIT, timerStartCommit, databaseIdForTiming, rowsDeletedTotalForExecution);

                        }
                    } catch (RuntimeException | SQLException | Error ex) {
                        rollbackOnException(txStatus, ex);
                        throw ex;
                    } finally {
                        rollbackOnException(txStatus, null);
                    }

                    return rowsDeletedTotal;
                }

            });

        } finally {
            numberOfRowsDeletedForLogging = (totalNumberOfRowsDeleted == null ? 0 : totalNumberOfRowsDeleted);

            long timeTaken = TimingService.end(TimingEvent.CLEAN_CONSS, timeStart, databaseIdForTiming, numberOfRowsDeletedForLogging);

            logger.trace("cleanOrphanedStatsData: deleted [{}] rows from CONSS in [{}] seconds for database id [{}].",
                    numberOfRowsDeletedForLogging, (timeTaken / 1000), databaseId);

        }

        return numberOfRowsDeletedForLogging;
    }

    @Override
    public int cleanIOPerformanceData(int databaseId) {
        int rowsDeleted = 0;
        long t0 = TimingService.getStartTime();
        try {
            Map<String, Timestamp> dates = getDateRangesToCleanIO(databaseId);
            // The oldest CONTT time is the cutoff for the IO tables. If CONTT is empty, no IO data
            // is deleted.
            Timestamp sys_IO_DetailDayMinDate = dates.get(IO_CUTOFF); //min CONTT time serves as cutoff point
            if (sys_IO_DetailDayMinDate != null) {
                Timestamp sysIODetailMinDate = dates.get(IO_DETAIL);
                Timestamp sysIODayMinDate = dates.get(IO_DAY);
                Timestamp sysIOHourMinDate = dates.get(IO_HOUR);

                //Run Delete for CON_IO_DETAIL, CON_IO_DAY, and CON_IO_HOUR

                // Delete data for CON_IO_DETAIL
                rowsDeleted += deleteIOData(databaseId, "CON_IO_DETAIL", TimingEvent.CLEAN_CON_IO_DETAIL_DATA_COMMIT, sys_IO_DetailDayMinDate, sysIODetailMinDate);

                // Delete data for CON_IO_DAY
                rowsDeleted += deleteIOData(databaseId, "CON_IO_DAY", TimingEvent.CLEAN_CON_IO_DAY_DATA_COMMIT, sys_IO_DetailDayMinDate, sysIODayMinDate);

                // Delete data for IO_HOUR
                // keep the maximum number of typical weeks back before the cutoff point
                int ioHourDays = getTypicalWeeksBack(databaseId);
                // CON_IO_HOUR keeps the largest typical-weeks-back before the cutoff. For example,
                // with 12 weeks and a cutoff of March 31, hourly rows before about January 6 are
                // eligible.
                ZonedDateTime ioHourMinDateZdt = DateTimeUtils.zdtFromMillis(sys_IO_DetailDayMinDate.getTime()).minusWeeks(ioHourDays);
                Timestamp ioHourMinDate = new Timestamp(ioHourMinDateZdt.toInstant().toEpochMilli());
                rowsDeleted += deleteIOData(databaseId, "CON_IO_HOUR", TimingEvent.CLEAN_CON_IO_HOUR_DATA_COMMIT, ioHourMinDate, sysIOHourMinDate);
            }
        } finally {
            TimingService.end(TimingEvent.CLEAN_IO_DATA, t0, databaseId, rowsDeleted);
        }

        logger.trace("deleteIOData removed [{}] rows in total", rowsDeleted);

        return rowsDeleted;
    }

    /**
     * Returns the maximum number of weeks to go back for any of the
     * typical hours. This is used to calculate which hour in CON_IO_HOUR
     * to keep.
     */
    private int getTypicalWeeksBack(int databaseId) {
        try {
            int maxIncludingDefaultValue = 0;

            // Check each of the possible custom values
            String[] weekList = Parameter.IO_TYPICAL_HOUR_WEEKS_BACK.getCustomValues();
            for (String weekString : weekList) {
                int weekValue = Integer.parseInt(weekString);
                maxIncludingDefaultValue = Math.max(maxIncludingDefaultValue, weekValue);
            }

            // This returns the largest custom value. If the list is empty, it returns 0, and
            // hourly IO data is then cleaned right up to the CONTT cutoff.
            return maxIncludingDefaultValue;
        } catch (Exception e) {
            // fall back to 12 weeks
            return 12;
        }
    }

    private int deleteIOData(int databaseId, String tableName, TimingEvent timingEvent, Timestamp sys_IO_DetailDayMinDate, Timestamp minDate) {

        Integer databaseIdForTiming = databaseId;
        DefaultTransactionDefinition definition = new DefaultTransactionDefinition(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
        int rowsToDelete = getRowsToDelete();
        int rowsDeletedTotal = 0;
        if (sys_IO_DetailDayMinDate != null && minDate != null) {

            long minMillis = minDate.getTime();
            long cutOffMillis = sys_IO_DetailDayMinDate.getTime();

            // If the oldest row is already at or after the cutoff, there is nothing to delete.
            if (minMillis < cutOffMillis) {
                String query = getIODeleteQuery(databaseId, tableName, rowsToDelete);

                // Deletion moves forward one day at a time, starting at the midnight after the
                // oldest row's day and stopping before the cutoff. For example, a minimum of day 3
                // at 14:00 and a cutoff of day 6 at 08:00 give the cutoffs day 4, day 5 and day 6
                // at 00:00.
                ZonedDateTime iterator = DateTimeUtils.zdtFromMillis(DateTimeUtils.getTimeAtMidnight(minMillis))
                        .plusDays(1);
                while (iterator.toInstant()
                        .toEpochMilli() < cutOffMillis) {
                    Timestamp timeToDelete = new Timestamp(iterator.toInstant()
                            .toEpochMilli());
                    int rowsDeletedThisTransaction = 0;
                    long timerCommitBatch = TimingService.getStartTime();
                    TransactionStatus txStatus = null;
                    try {
                        txStatus = _transactionProvider.provideTransaction(definition);
                        int rowsDeletedThisQuery;
                        do {
                            rowsDeletedThisQuery = _jdbcTemplate.update(query, new Object[]{timeToDelete});
                            if (rowsDeletedThisQuery > 0) {
                                logger.trace("Clean IO data: deleted [{}] rows using SQL [{}] with parameters [{}].",
                                        rowsDeletedThisQuery, query, timeToDelete);
                                rowsDeletedTotal += rowsDeletedThisQuery;
                                rowsDeletedThisTransaction += rowsDeletedThisQuery;
                            }
                            if (rowsDeletedThisTransaction >= rowsToDelete) {
                                // commit sooner if we are beyond the batch size
                                _transactionManager.commit(txStatus);
                                TimingService.end(timingEvent, timerCommitBatch, databaseIdForTiming,
                                        rowsDeletedThisTransaction);
                                // reset for next transaction
                                timerCommitBatch = TimingService.getStartTime();
                                txStatus = _transactionProvider.provideTransaction(definition);
                                rowsDeletedThisTransaction = 0;
                            }
                        } while (rowsDeletedThisQuery == rowsToDelete);
                        _transactionManager.commit(txStatus);
                        TimingService.end(timingEvent, timerCommitBatch, databaseIdForTiming, rowsDeletedThisTransaction);
                    } catch (RuntimeException | Error ex) {
                        rollbackOnException(txStatus, ex);
                        throw ex;
                    } finally {
                        rollbackOnException(txStatus, null); // rollback if not committed
                    }

                    iterator = iterator.plusDays(1);
                }
            }
        }
        logger.trace("deleteIOData: Cleaned [{}] records in total from [{}]", rowsDeletedTotal, tableName);
        return rowsDeletedTotal;
    }

    private Map<String, Timestamp> getDateRangesToCleanIO(int databaseId) {
        Map<String, Timestamp> dates = new HashMap<>();

        String sql = getConTTMinDateQuery(databaseId);

        ResultSetExtractor<Timestamp> minExtractor =
                set -> {
                    Timestamp result = null;
                    if (set.next()) {
                        result = set.getTimestamp(1);
                    }
                    return result;
                };

        Timestamp conttDate = _jdbcTemplate.query(sql, minExtractor);
        if (conttDate != null) {
            // The cutoff key is set only when CONTT has rows, so callers can use a missing
            // IO_CUTOFF to mean there is nothing to clean.
            dates.put(IO_CUTOFF, conttDate);
        }

        sql = getIoMinDatesQuery(databaseId);
        _jdbcTemplate.query(sql,
                (ResultSet set) -> {
                    // The first column contains the literals 'DETAIL', 'DAY' and 'HOUR' from
                    // getIoMinDatesQuery. These must match IO_DETAIL, IO_DAY and IO_HOUR for the
                    // lookups to succeed. MIN of an empty table stores null for its key.
                    String key = set.getString(1);
                    Timestamp value = set.getTimestamp(2);
                    dates.put(key, value);
                }
        );

        return dates;
    }

    private String getConTTMinDateQuery(int databaseId) {
        return "SELECT MIN(IEDX) FROM CONTT_" + databaseId;
    }

    private String getIoMinDatesQuery(int databaseId) {
        return "SELECT 'DETAIL', MIN(D) D FROM CON_IO_DETAIL_" + databaseId +
                " UNION ALL SELECT 'DAY', MIN(D) D FROM CON_IO_DAY_" + databaseId +
                " UNION ALL SELECT 'HOUR', MIN(D) D FROM CON_IO_HOUR_" + databaseId;
    }

    /**
     * Get historical plan hash values to clean for the given database. In
     * order to return a manageable amount of hash values, limit the number of values returned per execution to
     * the {@link #planHashesToCleanLimit}.
     *
     * @param databaseId database id
     * @return list of historical plan hash values to clean
     */
    private List<Long> getPlanHashesToClean(int databaseId) {
        List<Long> plansToClean = null;
        long t0 = TimingService.getStartTime();
        try {
            String planRetentionSql = getPlanRetentionSql(databaseId);
            String query = getPlanHashesToCleanQuery(databaseId, planRetentionSql);

            MonitoredDatabaseProperties database = _repositoryDao.getMonitoredDatabase(databaseId);
            DatabaseVersion dbVersion = database.getDatabaseVersion();
            boolean supportsPlanCapture = true;

            switch (dbVersion.getDatabaseType()) {
                case ORACLE:
                case POSTGRESQL:
                case SQLSERVER:
                case AZURESQLDB:
                case AZURESQLMI:
                case MYSQL:
                    supportsPlanCapture = PlanUtils.isPlanPollSupported(dbVersion);
                    break;
                default:
                    // Database types not listed here never capture plans, so they always get an
                    // empty list and nothing is deleted.
                    supportsPlanCapture = false;
            }

            //Check the last clean time against the clean chunk end time
            Date lrClean = getDatabaseParameter(databaseId, Parameter.LRCLEAN).getDate();
            int hoursOfDetailLimit = getCleanConptHoursOfDetailLimit(databaseId);
            Timestamp cleanChunkEndTime = getMaxSampleSumTimestamp(databaseId, hoursOfDetailLimit);
            // Plans are cleaned only if the last run time is unknown or no later than the chunk
            // end, which is the newest CON_SAMPLE_SUM hour minus the CONPT hours limit. This
            // prevents cleaning twice within the same window.
            boolean lastCleanBeforeChunkEnd = lrClean == null || (lrClean.getTime() <= cleanChunkEndTime.getTime());

            if (supportsPlanCapture && lastCleanBeforeChunkEnd && StringUtils.isNotEmpty(query)) {
                // calculate the timestamp used to determine the date range of data to clean
                Calendar earliestMinuteToClean = Calendar.getInstance();

                // The query parameter is the wall-clock time minus the CONPT hours limit. It is
                // separate from the chunk end above, which is measured from the newest sample
                // hour.
                earliestMinuteToClean.add(Calendar.HOUR_OF_DAY, -hoursOfDetailLimit);
                Object[] params = {new Timestamp(earliestMinuteToClean.getTimeInMillis())};

                // do the query to retrieve planned_hash_value
                plansToClean = _jdbcTemplate.queryForList(query, params, Long.class);
                // The list is trimmed from the end down to planHashesToCleanLimit entries. For
                // example, with 25010 hashes and the default limit, the last 10 are removed and
                // logged, and they stay for a later run. Removing from the end means no elements
                // shift while trimming.
                for (int i = plansToClean.size() - 1; i >= planHashesToCleanLimit; i--) {
                    Long planHash = plansToClean.remove(i);
                    logger.trace("Not cleaning {}, total number of hashes exceeds the planHashesToCleanLimit of {}", planHash, planHashesToCleanLimit);
                }
            } else {
                // plan data is not being collected for this database or it is not yet time to clean
                plansToClean = Collections.emptyList();
            }
            logger.trace("Cleaning plan hash values: {}", plansToClean);
        } finally {
            int entriesCollected = plansToClean == null ? 0 : plansToClean.size();
            TimingService.end(TimingEvent.CLEAN_SELECT_PLAN_HASH, t0, databaseId, entriesCollected);
        }
        return plansToClean;
    }

    private String getPlanRetentionSql(int databaseId) {
        String planRetention = getDatabaseParameter(databaseId, Parameter.CLEAN_CONPT_RETENTION).getString();

        switch (planRetention) {
            case "DAILY":
                return "select min(DATEHOUR) from CON_SAMPLE_SUM_" + databaseId;
            case "HOURLY":
                return "select min(DATEHOUR) from  CON_SAMPLE_SUM_" + databaseId + " where PERIOD = 'H'";
            case "DETAIL":
                return "select min(IEDX) from CONTT_" + databaseId;
            default:
                throw new IllegalArgumentException("Unknown value [" + planRetention + "] of parameter CLEAN_CONPT_RETENTION");
        }
    }

    private String getConstDeleteQuery(int databaseId){
        return "delete from CONST_" + databaseId + " where H in (:SQL_HASHES)";
    }
    private String getConstExampleDeleteQuery(int databaseId){
        return "delete from CONST_EXAMPLE_" + databaseId + " where SQLHASH in (:SQL_HASHES)";
    }
    private String getConstDeleteOraSqlIdQuery(int databaseId){
        return "delete from CON_ORASQLID_" + databaseId + " where HASH in (:SQL_HASHES)";
    }
    private String getCONTimeCleanQuery() {
        return "delete from CONTIME where D < ?";
    }

    /**
     * Clean records from CON_ALERT_HISTORY and CON_ALERT_HISTORY_RESULTS tables for records older than days to keep.
     */
    @Override
    public int cleanConAlertHistoryData() {
        //get repo database type
        DatabaseType type = getRepositoryProperties().getDatabaseType();

        //limit the cleaning time to five minutes
        long t0 = TimingService.getStartTime();
        // Alert-history cleaning stops starting new rounds once five minutes have passed since t0.
        // A round that is already running always finishes.
        long endTime = t0 + FIVE_MINUTES_MILLIS;

        //calculate the deletion cutoff date
        GregorianCalendar calendarOfDeletionDate = new GregorianCalendar();
        calendarOfDeletionDate.add(Calendar.DAY_OF_MONTH, -getDaysToKeepConAlertHistory());

        int rowsTotal = 0;
        try {
            int rowsDeletedThisRound;
            do {
                // find the min action date
                Timestamp minDateForRecordsBeforeDateToClean = new Timestamp(calendarOfDeletionDate.getTimeInMillis());
                String query = getConAlertHistoryCleanDateQuery();
                Timestamp timeToDelete = _jdbcTemplate.queryForObject(query, new Object[]{minDateForRecordsBeforeDateToClean}, Timestamp.class);
                // When no record is older than the retention cutoff, the method returns at once.
                // The finally block still logs and times the total.
                if (timeToDelete == null) {
                    return rowsTotal;
                }
                // delete up to the beginning of the day following the oldest record
                Date date = Date.from(DateTimeUtils.roundToBeginningOfDay(DateUtil.addDays(timeToDelete, 1)
                        .getTime()).toInstant());

                Object[] params = {new Timestamp(date.getTime())};

                // delete from the results table first based on timestamp
                int rowsDeleted;
                // A MySQL repository uses a multi-table DELETE with a JOIN instead of the IN
                // subquery form.
                if(type == DatabaseType.MYSQL) {
                    rowsDeleted = _jdbcTemplate.update(getConAlertHistoryResultCleanQueryMySQL(), params);
                } else {
                    rowsDeleted = _jdbcTemplate.update(getConAlertHistoryResultCleanQuery(), params);
                }
                logger.trace("Cleaned {} records from CON_ALERT_HISTORY_RESULTS", rowsDeleted);

                // clean CON_ALERT_HISTORY after it's records have been removed from the results table
                int rowsDeletedHistory = _jdbcTemplate.update(getConAlertHistoryCleanQuery(), params);
                logger.trace("Cleaned {} records from CON_ALERT_HISTORY", rowsDeletedHistory);
                rowsDeletedThisRound = rowsDeleted + rowsDeletedHistory;
                rowsTotal += rowsDeletedThisRound;
            } while (rowsDeletedThisRound > 0 && System.currentTimeMillis() < endTime);
        } finally {
            logger.trace("Cleaned {} records in total from CON_ALERT_HISTORY* tables", rowsTotal);
            TimingService.end(TimingEvent.CLEAN_CON_ALERT_HISTORY, t0, rowsTotal);
        }

        return rowsTotal;
    }

    private String getConAlertHistoryCleanDateQuery() {
        return "SELECT MIN(ACTIONDATE) FROM CON_ALERT_HISTORY WHERE ACTIONDATE < ?";
    }

    private String getConAlertHistoryCleanQuery() {
        return "DELETE FROM CON_ALERT_HISTORY WHERE ACTIONDATE < ?";
    }

    private String getConAlertHistoryResultCleanQuery() {
        return "DELETE FROM CON_ALERT_HISTORY_RESULTS WHERE HISTORYID IN " +
                "(SELECT HISTORYID FROM CON_ALERT_HISTORY WHERE ACTIONDATE < ?)";
    }

    private String getConAlertHistoryResultCleanQueryMySQL() {
        return "DELETE CON_ALERT_HISTORY_RESULTS " +
                "FROM CON_ALERT_HISTORY_RESULTS " +
                "JOIN CON_ALERT_HISTORY ON CON_ALERT_HISTORY.HISTORYID = CON_ALERT_HISTORY_RESULTS.HISTORYID " +
                "WHERE CON_ALERT_HISTORY.ACTIONDATE < ?";
    }

    /**
     * Gets the parameter field for days to keep Alert history records.
     *
     * @return number of days.
     */
    private int getDaysToKeepConAlertHistory() {
        return getRepositoryParameter(Parameter.CLEAN_DAYS_OF_CON_ALERT_HISTORY).getInteger();
    }

    /**
     * Delete rows from CON_ALERT_ACK that have been acknowledged for over X days (where X is the number of days to
     * keep alert history records) and are no longer referenced from CON_ALERT_DB.
     *
     * @return count of rows deleted.
     */
    @Override
    public int cleanConAlertAcknowledge() {
        int daysToKeep = getDaysToKeepConAlertHistory();
        int numDeletedRows = 0;
        try {
            ZonedDateTime timeToDelete = ZonedDateTime.now().minus(daysToKeep, ChronoUnit.DAYS);
            numDeletedRows = _jdbcTemplate.update(CLEAN_CON_ALERT_ACK,
                                                   DateTimeUtils.zdtToTimestamp(timeToDelete));
        } finally {
            logger.trace("Cleaned {} records from CON_ALERT_ACK table", numDeletedRows);
        }
        return numDeletedRows;
    }

    //get the get max timestamp from sample sum table minus x hours
    private Timestamp getMaxSampleSumTimestamp(int databaseId, int hours) {
        String query = "select max(DATEHOUR) from CON_SAMPLE_SUM_" + databaseId;
        Timestamp maxSampTimestamp = _jdbcTemplate.query(query, new TimestampResultSetExtractor());
        if (maxSampTimestamp == null) {
            maxSampTimestamp = new Timestamp(System.currentTimeMillis());
        }
        // The result is the newest sample hour minus the given number of hours. For example, 12:00
        // with 24 hours gives 12:00 on the previous day. If CON_SAMPLE_SUM is empty, the current
        // time is used instead.
        return new Timestamp(maxSampTimestamp.getTime() - (3600000L * hours));
    }

    /**
     * Gets the number of SQL Texts to delete for each batch delete.
     *
     * @param databaseId id of the database
     * @return the number of SQL Texts to delete during each batch delete.
     */
    private int getCleanConstBatchSize(int databaseId) {
        return getDatabaseParameter(databaseId, Parameter.CLEAN_CONST_BATCH_SIZE).getInteger();
    }

    /**
     * Gets the number of SQL Texts to delete before committing.
     *
     * @param databaseId id of the database
     * @return the number of SQL Texts to delete before committing.
     */
    private int getCleanConstCommitSize(int databaseId) {
        return getDatabaseParameter(databaseId, Parameter.CLEAN_CONST_COMMIT_SIZE).getInteger();
    }

    private int getCleanConSqlMapCommitSize(int databaseId) {
        return getDatabaseParameter(databaseId, Parameter.CLEAN_CON_SQL_MAP_COMMIT_SIZE).getInteger();
    }

    private boolean getCleanConSqlMapEnabled(int databaseId) {
        return getDatabaseParameter(databaseId, Parameter.CLEAN_CON_SQL_MAP_ENABLED).getBoolean();
    }

    /**
     * Gets the number of hours to determine the CON_ST delete cutoff timestamp.  This hours count is relative
     * to the latest CON_SAMPLE_SUM timestamp.
     *
     * @param databaseId id of the database
     * @return the number of hours to use when retrieving the cutoff timestamp.
     */
    private int getCleanConstHoursOfDetailLimit(int databaseId) {
        return getDatabaseParameter(databaseId, Parameter.CLEAN_CONST_HOURS_OF_DETAIL_LIMIT).getInteger();
    }

    /**
     * Gets the number of historical plans to delete for each batch delete.
     *
     * @param databaseId the database id
     * @return the number of historical plans to delete during each batch delete.
     */
    private int getCleanConptBatchSize(int databaseId) {
        return getDatabaseParameter(databaseId, Parameter.CLEAN_CONPT_BATCH_SIZE).getInteger();
    }

    /**
     * Gets the number of historical plans to delete before committing.
     *
     * @param databaseId the database id
     * @return the number of historical plans to delete before committing.
     */
    private int getCleanConptCommitSize(int databaseId) {
        return getDatabaseParameter(databaseId, Parameter.CLEAN_CONPT_COMMIT_SIZE).getInteger();
    }

    /**
     * Gets the number of hours to determine which historical plans to delete.
     *
     * @param databaseId the database id
     * @return the number of hours to use when retrieving historical plans to clean.
     */
    private int getCleanConptHoursOfDetailLimit(int databaseId) {
        return getDatabaseParameter(databaseId, Parameter.CLEAN_CONPT_HOURS_OF_DETAIL_LIMIT).getInteger();
    }

    /**
     * Is plan cleaning enabled?
     *
     * @param databaseId the database id
     * @return true if plan cleaning is enabled.
     */
    private boolean getCleanConptEnabled(int databaseId) {
        return getDatabaseParameter(databaseId, Parameter.CLEAN_CONPT_ENABLED).getBoolean();
    }

    private boolean getPlanPollEnabled(int databaseId) {
        return getDatabaseParameter(databaseId, Parameter.PLANPOLL_ENABLED).getBoolean();
    }

    private boolean getStatsEnabled(int databaseId, DatabaseType dbtype) {
        if (dbtype == DatabaseType.SYBASE) {
            return getDatabaseParameter(databaseId, Parameter.SYBASE_ENABLE_SQLSTATS).getBoolean();
        } else {
            return getDatabaseParameter(databaseId, Parameter.ENABLE_SQLSTATS).getBoolean();
        }
    }

    private boolean getCleanStatsEnabled(int databaseId, DatabaseType dbtype) {
        if (dbtype == DatabaseType.SYBASE) {
            return getDatabaseParameter(databaseId, Parameter.SYBASE_CLEAN_CONSS_ORPHANS_ENABLED).getBoolean();
        } else {
            return getDatabaseParameter(databaseId, Parameter.CLEAN_CONSS_ORPHANS_ENABLED).getBoolean();
        }
    }

    private int getCleanConssCommitSize(int databaseId) {
        DatabaseType type = getRepositoryProperties().getDatabaseType();
        // SQL Server variants and MySQL read the separate _SS commit-size parameter, and all other
        // types read the default one.
        if ((type == DatabaseType.SQLSERVER) || (type == DatabaseType.AZURESQLDB) || (type == DatabaseType.AZURESQLMI) || (type == DatabaseType.MYSQL))
            return getDatabaseParameter(databaseId, Parameter.CLEAN_CONSS_ORPHANS_COMMIT_SIZE_SS).getInteger();
        else // using default parameter
            return getDatabaseParameter(databaseId, Parameter.CLEAN_CONSS_ORPHANS_COMMIT_SIZE).getInteger();
    }

    private int getNumberOfHashesPerDeleteStatement(int databaseId) {
        return getDatabaseParameter(databaseId, Parameter.CLEAN_CONSS_ORPHANS_HASHES_PER_DELETE).getInteger();
    }

    private int getCleanConssHours(int databaseId){
        return getDatabaseParameter(databaseId, Parameter.CLEAN_CONSS_ORPHANS_HOURS).getInteger();
    }

    private int getCleanConssLimit(int databaseId){
        return getDatabaseParameter(databaseId, Parameter.CLEAN_CONSS_ORPHANS_LIMIT).getInteger();
    }

    private int getDaysToKeepDetailData(int databaseId) {
        return getDatabaseParameter(databaseId, Parameter.CLEAN_DAYS_OF_DETAIL).getInteger();
    }

    /**
     * Returns true if ten minute trending data is enabled
     *
     * @return true if enabled
     */
    private boolean isTenMinuteTrendDataEnabled() {
        boolean enabled = getRepositoryParameter(Parameter.TEN_MINUTE_CONSW_SUMMARY_ENABLED).getBoolean();

        logger.trace("Ten minute trend data enabled [{}]", enabled);

        return enabled;
    }

    @Override
    public int getDaysToKeepTenMinuteTrendData(int databaseId) {
        int days = getDatabaseParameter(databaseId, Parameter.CLEAN_DAYS_OF_TEN_MINUTE_TREND).getInteger();

        logger.trace("Days of ten minute trend [{}] database ID [{}]", days, databaseId);

        return days;
    }

    @Override
    public int getDaysToKeepTenMinuteWaitTimeData(int databaseId) {
        int days = getDatabaseParameter(databaseId, Parameter.CLEAN_DAYS_OF_TEN_MINUTE_WAIT_TIME).getInteger();

        logger.trace("Days of ten minute wait time [{}] database ID [{}]", days, databaseId);

        return days;
    }

    /**
     * The number of days to keep trend data
     *
     * @param databaseId the database ID
     * @return the number of days
     */
    @Override
    public int getDaysToKeepTrendData(int databaseId) {
        // account for dependency between hourly and daily.  If the daily retention is not greater than the hourly
        // retention, use the hourly retention + 1 day.
        int dyDays = getDatabaseParameter(databaseId, Parameter.CLEAN_DAYS_OF_TREND).getInteger();
        int hrDays = getStoredHourlyDays(databaseId);
        // The daily retention must be longer than the hourly one. For example, a daily value of 10
        // with an hourly value of 14 is overridden to 15, and a warning is logged.
        if (dyDays <= hrDays) {
            logger.warn(_messageAccessor.getMessage("repo.cleaner.daysOfTrendOverride", new Object[]{String.valueOf(dyDays), String.valueOf(hrDays)}));

            // this gives the daily days.
            dyDays = hrDays + 1;
        }

        logger.trace("Days of trend [{}] database ID [{}]", dyDays, databaseId);

        return dyDays;
    }

    private int getDaySumExtraDays(int databaseId){
        return getDatabaseParameter(databaseId, Parameter.STATS_DAY_SUM_EXTRA_DAYS).getInteger();
    }

    /**
     * Gets the number of rows to delete for each batch delete.
     *
     * @return the number of rows to delete during each batch delete.
     */
    @Override
    public int getRowsToDelete() {
        return getRepositoryParameter(Parameter.CLEAN_BATCH_AMOUNT).getInteger();
    }

    private int getDaysToKeepCONTimeData() {
        return getRepositoryParameter(Parameter.CLEAN_DAYS_OF_CONTIME).getInteger();
    }

    int getMaxConELRows(){
        return getRepositoryParameter(Parameter.CLEAN_CONLOG_MAX).getInteger();
    }

    private int getDaysToKeepConFingerprinterErrorData() {
        return getRepositoryParameter(Parameter.SQL_FINGERPRINTER_ERRORLOG_DAYS_TO_KEEP).getInteger();
    }

    private int getRowsToKeepConFingerprinterErrorData() {
        return getRepositoryParameter(Parameter.SQL_FINGERPRINTER_ERRORLOG_MAX).getInteger();
    }

    private int getFindSqlCleanBatchSize(int databaseId) {
        return getDatabaseParameter(databaseId, Parameter.FIND_SQL_CLEAN_TEXT_INDEX_BATCH_SIZE).getInteger();
    }

    /**
     * This method will check if the trending tables need to be analyzed after a periodic clean to ensure indexes are accurate.
     *
     * @return false - default
     */
    protected boolean isAnalyzeTrendingTables() {
        return false;
    }

    /**
     * This method will determine if it is appropriate to collect database statistics for the given table.
     *
     * @param tableName
     * @return false - default
     */
    protected boolean doesTableNeedsAnalysis(int databaseId, String tableName) {
        return false;
    }

    /**
     * This method will determine a database statistics collection command for the given table.
     *
     * @param databaseId
     * @param tableName
     * @return null - default
     */
    protected String getTrendingAnalyzeQuery(int databaseId, String tableName) {
        return null;
    }

    protected DatabaseType getDatabaseType(int databaseId) {
        // This throws a NullPointerException if the database id is unknown, because no null check
        // is made.
        return _repositoryDao.getMonitoredDatabase(databaseId).getDatabaseType();
    }

    /**
     * Updates database parameter value for given database.
     *
     * @param databaseId id of the database
     * @param parameter  parameter to update
     * @param value      parameter value to set
     */
    private void updateDatabaseParameter(int databaseId, Parameter parameter, ParameterValue value) {
        getParameterService().updateDatabaseParameterValue(databaseId, parameter, value);
    }

    /**
     * Bulk update object for delete operations using {@link JdbcTemplate}. A set of prepared statements is
     * contributed to a transaction using default batching.
     */
    private class SQLTextDeleteBatchPreparedStatementSetter extends AbstractInterruptibleBatchPreparedStatementSetter {
        private final Iterator<Long> sqlHashListIterator;

        SQLTextDeleteBatchPreparedStatementSetter(Iterator<Long> sqlHashListIterator) {
            this.sqlHashListIterator = sqlHashListIterator;
        }

        @Override
        protected boolean setValuesIfAvailable(PreparedStatement ps, int i) throws SQLException {
            boolean result = false;
            // First, determine if there is a next hash to use
            if (sqlHashListIterator.hasNext()) {
                result = true; // a hash is available
                // Each call binds one hash as BIGINT. When the iterator runs out, the method
                // returns false and the batch ends.
                ps.setObject(1, sqlHashListIterator.next(), Types.BIGINT);
            }
            return result;
        }
    }

    /**
     * Computes the total number of rows affected by a batch operation
     *
     * @param results
     * @return total
     */
    private int sumBatchDeleteResults(int[] results) {
        int rowsDeleted = 0;
        if (results != null) {
            int rowsInserted;
            for (int i : results) {
                rowsInserted = i;
                if (i == Statement.SUCCESS_NO_INFO) {
                    // A driver returning SUCCESS_NO_INFO gives no count, so 20 rows are assumed
                    // for each such statement. Negative results, such as EXECUTE_FAILED, add
                    // nothing.
                    rowsInserted = 20; // estimate about 20
                }
                if (rowsInserted > 0) {
                    rowsDeleted += rowsInserted;
                }
            }
        }
        return rowsDeleted;
    }

    /**
     * Rolls back the transaction associated with the specified transaction
     * status, if not already completed.
     *
     * @param status    transaction status to rollback
     * @param exception source exception that caused the rollback
     * @throws TransactionException from the transaction manager if there is a problem rolling back
     * @throws RuntimeException from the rollback exception if there was a problem rolling back
     * @throws Error from the rollback error if there was a problem rolling back
     */
    private void rollbackOnException(TransactionStatus status, Throwable exception) throws TransactionException {
        try {
            // A null or already completed status is ignored. This lets finally blocks call this
            // method after a successful commit.
            if (status != null && !status.isCompleted()) {
                _transactionManager.rollback(status);
            }
        } catch (RuntimeException rollbackEx) {
            // If the rollback itself fails, its exception is the one thrown. The original failure
            // survives only in the log.
            if (exception != null) {
                logger.error("Cleaner exception overridden by rollback exception", exception);
            }
            throw rollbackEx;
        } catch (Error rollbackEx) {
            if (exception != null) {
                logger.error("Cleaner exception overridden by rollback error", exception);
            }
            throw rollbackEx;
        }
    }

    /**
     * Deletes plan data for a set of plan hash IDs.  Rows are deleted in batches and committed to prevent
     * holding table locks.  Since a large list of paramater values (hashes) may be used to kick off this method,
     * each batch uses a smaller number of values to prevent maxing out the limit of paramters allowed in a query.
     *
     * @param cleanQuery       clean query to use, a template string to hold the parameter values for the plan IDs
     * @param planIdsToClean   list of plan IDs to clean
     * @param databaseId       the ID of the database to clean
     * @param tableName        a human readable name of the table this query relates to
     * @param cleanTimingEvent the timing event of this cleaning query
     * @return the number of plan rows cleared
     */
    private int deletePlanData(final String cleanQuery, final List<Long> planIdsToClean, final int databaseId, final String tableName, final TimingEvent cleanTimingEvent) {
        final Integer databaseIdForTiming = databaseId;

        // messages logged performance timings
        final long cleanEventTimer = TimingService.getStartTime();
        TransactionStatus txStatus = null;
        int numberOfRowsDeleted = 0;

        try {
            if (StringUtils.isEmpty(cleanQuery)) {
                // if there is no query, then exit early
                return 0;
            }

            int planBatchSize = getCleanConptBatchSize(databaseId);
            int commitSize = getCleanConptCommitSize(databaseId);

            DatabaseType type = getRepositoryProperties().getDatabaseType();
            // Oracle limits an IN list to 1000 expressions, so every slice is capped at that size
            // whatever the configured batch size is.
            if (type == DatabaseType.ORACLE) {
                // The maximum number of expressions in a list is 1000.
                planBatchSize = Math.min(planBatchSize, 1000);
            } else if ((type == DatabaseType.SQLSERVER) || (type == DatabaseType.AZURESQLDB) || (type == DatabaseType.AZURESQLMI)) {
                // SQL Server supports 2100 parameters in a single query.  Because we are using an IN clause,
                // this means that many parameters are available.
                planBatchSize = Math.min(planBatchSize, 2000);
                // On SQL Server variants, commits also happen at most every 4000 rows, in addition
                // to the 2000-parameter cap per slice.
                commitSize = Math.min(commitSize, 4000);
            } else if (type == DatabaseType.MYSQL) {
                // the query may fail for a huge IN() argument if max_allowed_packet is not set high enough
                planBatchSize = Math.min(planBatchSize, 2000);
            }

            NamedParameterJdbcTemplate parameterTemplate = new NamedParameterJdbcTemplate(_jdbcTemplate);
            long batchTimer;
            DefaultTransactionDefinition definition = new DefaultTransactionDefinition(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
            batchTimer = TimingService.getStartTime();
            int batchNumberOfRowsDeleted = 0;
            int start = 0;
            // Hashes are sent in slices of at most planBatchSize. For example, 4500 hashes with a
            // batch size of 2000 become the slices [0,2000), [2000,4000) and [4000,4500). The last
            // slice sets isLastBatch, and that ends the loop.
            int end = Math.min(planIdsToClean.size(), planBatchSize);

            // If the list is empty, the loop never runs, no transaction is opened, and the method
            // returns 0.
            boolean hasMore = !planIdsToClean.isEmpty();
            // cleaning is batched and paginated for possibly a large number of hashes to clean
            while (hasMore) {
                boolean isLastBatch = end >= planIdsToClean.size();
                try {
                    // A transaction is opened lazily, both at the start and after each commit.
                    // Slices that together stay under commitSize therefore share one transaction.
                    if ((txStatus == null) || txStatus.isCompleted()) {
                        txStatus = _transactionProvider.provideTransaction(definition);
                        batchTimer = TimingService.getStartTime();
                    }

                    // subList is a view of the list, so the list must not change while its slices
                    // are being deleted.
                    int rowsDeletedThisQuery = parameterTemplate.update(cleanQuery, Collections.singletonMap("IDS", planIdsToClean.subList(start, end)));
                    batchNumberOfRowsDeleted += rowsDeletedThisQuery;

                    // The last slice always commits, so no deletes are left pending when the loop
                    // ends. Between slices, a commit happens once the accumulated rows reach
                    // commitSize.
                    if (isLastBatch || batchNumberOfRowsDeleted >= commitSize) {
                        _transactionManager.commit(txStatus);
                        // numberOfRowsDeleted counts only committed rows. Rows that were rolled
                        // back after a failure are not included in the returned total.
                        numberOfRowsDeleted += batchNumberOfRowsDeleted;
                        TimingService.end(cleanTimingEvent, null, "-COMMIT", batchTimer, databaseId, batchNumberOfRowsDeleted);
                        batchNumberOfRowsDeleted = 0;
                    }

                    // move to the next batch
                    start = end;
                    end = Math.min(planIdsToClean.size(), end + planBatchSize);
                    hasMore = !isLastBatch;
                } catch (RuntimeException | Error ex) {
                    rollbackOnException(txStatus, ex);
                    throw ex;
                }
            }
        } finally {
            // If the loop exits through an exception, any transaction still open is rolled back
            // here. After a normal finish the last commit has already completed it, so this call
            // does nothing.
            rollbackOnException(txStatus, null);    // no-op if committed
            long timeTaken = TimingService.end(cleanTimingEvent, cleanEventTimer, databaseIdForTiming, numberOfRowsDeleted);
            logger.trace("cleanSQLPlanData: deleted [{}] rows from [{}] in [{}] seconds for database id [{}].",
                    numberOfRowsDeleted, tableName, (timeTaken / 1000), databaseId);
        }

        return numberOfRowsDeleted;
    }

    private void checkTableForOrphans(int databaseId) {
        if (!runOrphanDetailCheck) {
            return;
        }

        long timer = TimingService.getStartTime();
        try {
            String query = getMinConttQuery(databaseId);
            Timestamp minDate = _jdbcTemplate.queryForObject(query, Timestamp.class);

            if (minDate != null) {
                HashMap<String, String> queries = new HashMap<>();
                queries.put("CONSW_", "D");
                queries.put("CONSS_", "D");
                for (Map.Entry<String, String> entry : queries.entrySet()) {
                    String tableName = entry.getKey() + databaseId;
                    String dateColumn = entry.getValue();
                    String sql = "select min(" + dateColumn + ") from " + tableName;
                    try {
                        Timestamp lowest = _jdbcTemplate.queryForObject(sql, Timestamp.class);
                        if (lowest != null && lowest.before(minDate)) {
                            logger.warn("Orphaned rows detected in {}. See KB article https://support.example/kb/5867 for instructions on removing orphans.", tableName);
                        }
                    } catch (Throwable ex) {
                        logger.trace("Error occurred checking {} for orphans", tableName, ex);
                    }
                }
            }
        } finally {
            TimingService.end(TimingEvent.CLEAN_ORPHAN_CHECK, timer, databaseId, 1L);
        }
    }

    @Override
    public int cleanEventData(int databaseId){
        int totalRowsDeleted = 0;
        final Integer databaseIdForTiming = databaseId;
        final long timer = TimingService.getStartTime();
        try {
            // get the cutoff date
            ZonedDateTime cutoffDate = getCleanEventCutoffDate(databaseId);
            if(cutoffDate == null){
                return 0;
            }

            // get the event date to delete to
            int daysToKeep = getDatabaseParameter(databaseIdForTiming, Parameter.CUSTOM_EVENTS_KEEP_DAYS).getInteger();
            // Events are kept for the given number of days before that midnight. For example, an
            // oldest CONTT day of the 20th with 7 days kept deletes events before the 13th at
            // 00:00.
            ZonedDateTime eventDateToClean = cutoffDate.minusDays(daysToKeep);
            Timestamp dateToDelete = new Timestamp(eventDateToClean.toInstant().toEpochMilli());

            // perform the clean
            int rowsToDelete = getRowsToDelete();
            String sql = getCleanEventDataSQL(rowsToDelete);
            int rowsDeleted;
            do {
                rowsDeleted = _jdbcTemplate.update(sql, databaseIdForTiming, dateToDelete);
                totalRowsDeleted += rowsDeleted;
            } while (rowsDeleted >= rowsToDelete);

            // log the result
            if(logger.isTraceEnabled()) {
                logger.trace("cleanEventData: Cleaned {} records from CON_EVENTS for database id [{}] that were older than [{}].",
                        totalRowsDeleted, databaseId, DateTimeUtils.zdtToString(eventDateToClean));
            }
        } finally {
            TimingService.end(TimingEvent.CLEAN_EVENT_DATA, timer, databaseIdForTiming, totalRowsDeleted);
        }

        return totalRowsDeleted;
    }

    /**
     * Cleans the alertable event data. The number of days to keep is configurable via
     * ALERTABLE_EVENT_KEEP_DAYS parameter.
     *
     * @param databaseId
     * @return
     */
    @Override
    public int cleanAlertableEventData(int databaseId) {
        int totalRowsDeleted = 0;
        final Integer databaseIdForTiming = databaseId;
        final long timer = TimingService.getStartTime();
        try {
            // get the cutoff date
            ZonedDateTime cutoffDate = getCleanEventCutoffDate(databaseId);
            if (cutoffDate == null) {
                return 0;
            }

            // get the event date to delete to
            int daysToKeep = getDatabaseParameter(databaseIdForTiming, Parameter.ALERTABLE_EVENT_KEEP_DAYS).getInteger();
            ZonedDateTime eventDateToClean = cutoffDate.minusDays(daysToKeep);
            Timestamp dateToDelete = new Timestamp(eventDateToClean.toInstant().toEpochMilli());

            // perform the clean
            int rowsToDelete = getRowsToDelete();
            String sql = getCleanAlertableEventDataSQL(rowsToDelete);
            int rowsDeleted;
            do {
                rowsDeleted = _jdbcTemplate.update(sql, databaseIdForTiming, dateToDelete);
                totalRowsDeleted += rowsDeleted;
            } while (rowsDeleted >= rowsToDelete);

            // log the result
            if (logger.isTraceEnabled()) {
                logger.trace("cleanAlertableEventData: Cleaned {} records from CON_ALERTABLE_EVENT for database id [{}] that were older than [{}].",
                        totalRowsDeleted, databaseId, DateTimeUtils.zdtToString(eventDateToClean));
            }
        } finally {
            TimingService.end(TimingEvent.CLEAN_ALERTABLE_EVENT_DATA, timer, databaseIdForTiming, totalRowsDeleted);
        }

        return totalRowsDeleted;
    }

    @Override
    public int cleanIndexAnalysisData(int databaseId) {
        int totalRowsDeleted = 0;
        final long timer = TimingService.getStartTime();
        try {
            // get the cutoff date
            ZonedDateTime cutoffDate = getCleanEventCutoffDate(databaseId);
            if(cutoffDate == null){
                return 0;
            }

            totalRowsDeleted += deleteIndexAnalysisDataByDate(databaseId, "CON_INDEX_ANALYSIS", cutoffDate);
            totalRowsDeleted += deleteIndexAnalysisDataByDate(databaseId, "CON_IA_TABLE_SUMMARY", cutoffDate);
            totalRowsDeleted += deleteIndexAnalysisDataByDate(databaseId, "CON_TABLE_CHURN", cutoffDate);
            // Plan predicates whose PLANHASH no longer appears in the index analysis table are
            // removed. This runs after the dated delete from CON_INDEX_ANALYSIS, so rows orphaned
            // by that delete are included.
            totalRowsDeleted += deleteIndexAnalysisDataByOrphan(databaseId, "CON_PLAN_PREDICATES");
        } finally {
            TimingService.end(TimingEvent.CLEAN_INDEX_ANALYSIS_DATA, timer, databaseId, totalRowsDeleted);
        }

        return totalRowsDeleted;
    }

    private int deleteIndexAnalysisDataByDate(int databaseId, String tableName, ZonedDateTime cutoffDate) {
        int totalRowsDeleted = 0;

        // perform the clean data
        int rowsToDelete = getRowsToDelete();
        Timestamp dateToDelete = DateTimeUtils.zdtToTimestamp(cutoffDate);
        String sql;
        DatabaseType type = getRepositoryProperties().getDatabaseType();
        switch (type) {
            case ORACLE:
                sql = "delete from " + tableName + "_" + databaseId + " where D < ? and rownum <= " + rowsToDelete;
                break;
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                sql = "delete top(" + rowsToDelete + ") from " + tableName + "_" + databaseId + " where D < ?";
                break;
            case MYSQL:
                sql = "delete from " + tableName + "_" + databaseId + " where D < ? LIMIT " + rowsToDelete;
                break;
            default:
                sql = "delete from " + tableName + "_" + databaseId + " where D < ?";
        }

        int rowsDeleted;
        do {
            rowsDeleted = _jdbcTemplate.update(sql, dateToDelete);
            totalRowsDeleted += rowsDeleted;
        } while (rowsDeleted >= rowsToDelete);

        // log the result
        if (logger.isTraceEnabled()) {
            logger.trace("cleanIndexAnalysisData: Cleaned {} records from {}_{} that were older than [{}].",
                    totalRowsDeleted, tableName, databaseId, DateTimeUtils.zdtToString(cutoffDate));
        }

        return totalRowsDeleted;
    }

    private int deleteIndexAnalysisDataByOrphan(int databaseId, String tableName) {
        int totalRowsDeleted = 0;

        // perform the clean data
        int rowsToDelete = getRowsToDelete();
        String existsSubquery = "select 1 from CON_INDEX_ANALYSIS_" + databaseId + " ia where " + tableName + "_" + databaseId + ".PLANHASH = ia.PLANHASH";
        String sql;
        DatabaseType type = getRepositoryProperties().getDatabaseType();
        switch (type) {
            case ORACLE:
                sql = "delete from " + tableName + "_" + databaseId + " where not exists(" + existsSubquery + ") and rownum <= " + rowsToDelete;
                break;
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                sql = "delete top(" + rowsToDelete + ") from " + tableName + "_" + databaseId + " where not exists(" + existsSubquery + ")";
                break;
            case MYSQL:
                sql = "delete from " + tableName + "_" + databaseId + " where not exists(" + existsSubquery + ") LIMIT " + rowsToDelete;
                break;
            default:
                sql = "delete from " + tableName + "_" + databaseId + " where not exists(" + existsSubquery + ")";
        }

        int rowsDeleted;
        do {
            rowsDeleted = _jdbcTemplate.update(sql);
            totalRowsDeleted += rowsDeleted;
        } while (rowsDeleted >= rowsToDelete);

        // log the result
        logger.trace("cleanIndexAnalysisData: Cleaned {} records from {}_{} that were orphaned.",
                totalRowsDeleted, tableName, databaseId);

        return totalRowsDeleted;
    }

    @Override
    public int cleanWhatIfData(int databaseId) {
        logger.trace("cleanWhatIfData(databaseId=[{}])", databaseId);

        int totalRowsDeleted = 0;
        final long timer = TimingService.getStartTime();
        try {
            totalRowsDeleted += cleanWhatIfSources(databaseId);
            // Sources are cleaned by date first, so indexes left without a source by that delete
            // are removed in the same run.
            totalRowsDeleted += cleanWhatIfIndexes(databaseId);
        } finally {
            TimingService.end(TimingEvent.CLEAN_WHAT_IF_DATA, timer, databaseId, totalRowsDeleted);
        }

        return totalRowsDeleted;
    }

    private int cleanWhatIfSources(int databaseId) {
        ZonedDateTime cutoffDate = getCleanEventCutoffDate(databaseId);
        if(cutoffDate == null){
            return 0;
        }

        int totalRowsDeleted = 0;

        // perform the clean data
        int rowsToDelete = getRowsToDelete();
        Timestamp dateToDelete = DateTimeUtils.zdtToTimestamp(cutoffDate);
        String table = "CON_WHATIF_SRC_" + databaseId;
        String sql;
        DatabaseType type = getRepositoryProperties().getDatabaseType();
        switch (type) {
            case ORACLE:
                sql = "delete from " + table + " where D < ? and rownum <= " + rowsToDelete;
                break;
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                sql = "delete top(" + rowsToDelete + ") from " + table + " where D < ?";
                break;
            case MYSQL:
                sql = "delete from " + table + " where D < ? LIMIT " + rowsToDelete;
                break;
            default:
                sql = "delete from " + table + " where D < ?";
        }

        int rowsDeleted;
        do {
            rowsDeleted = _jdbcTemplate.update(sql, dateToDelete);
            totalRowsDeleted += rowsDeleted;
        } while (rowsDeleted >= rowsToDelete);

        // log the result
        logger.trace("cleanWhatIfSources: Cleaned {} records from {} that were older than [{}].",
                totalRowsDeleted, table, cutoffDate);

        return totalRowsDeleted;
    }

    private int cleanWhatIfIndexes(int databaseId) {
        int totalRowsDeleted = 0;

        int rowsToDelete = getRowsToDelete();
        String table = "CON_WHATIF_IDX_" + databaseId;
        String existsSubquery = "select 1 from CON_WHATIF_SRC_" + databaseId + " src where " + table + ".ID = src.IDX_ID";
        String sql;
        DatabaseType type = getRepositoryProperties().getDatabaseType();
        switch (type) {
            case ORACLE:
                sql = "delete from " + table + " where not exists(" + existsSubquery + ") and rownum <= " + rowsToDelete;
                break;
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                sql = "delete top(" + rowsToDelete + ") from " + table + " where not exists(" + existsSubquery + ")";
                break;
            case MYSQL:
                sql = "delete from " + table + " where not exists(" + existsSubquery + ") LIMIT " + rowsToDelete;
                break;
            default:
                sql = "delete from " + table + " where not exists(" + existsSubquery + ")";
        }

        int rowsDeleted;
        do {
            rowsDeleted = _jdbcTemplate.update(sql);
            totalRowsDeleted += rowsDeleted;
        } while (rowsDeleted >= rowsToDelete);

        // log the result
        logger.trace("cleanWhatIfIndexes: Cleaned {} records from {} that were orphaned.",
                totalRowsDeleted, table);

        return totalRowsDeleted;
    }

    private ZonedDateTime getCleanEventCutoffDate(int databaseId) {
        String sql = getConTTMinDateQuery(databaseId);
        Timestamp cutoffDate = _jdbcTemplate.query(sql, getMinTimestampResultSetExtractor());
        if (cutoffDate != null) {
            // Event, index-analysis and what-if cleaning all use the midnight of the oldest CONTT
            // day. If CONTT is empty, every one of them skips.
            return DateTimeUtils.zdtFromMillis(DateTimeUtils.getTimeAtMidnight(cutoffDate.getTime()));
        }
        return null;
    }

    private ResultSetExtractor<Timestamp> getMinTimestampResultSetExtractor() {
        return set -> {
            Timestamp result = null;
            if (set.next()) {
                result = set.getTimestamp(1);
            }
            return result;
        };
    }

    private String getCleanEventDataSQL(int rowsToDelete){
        String sql = "delete from CON_EVENTS where DBID = ? and EVENT_DATE < ?";
        DatabaseType type = getRepositoryProperties().getDatabaseType();
        switch (type) {
            case ORACLE:
                sql = "delete from CON_EVENTS where DBID = ? and EVENT_DATE < ? and rownum <= " + rowsToDelete;
                break;
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                sql = "delete top(" + rowsToDelete + ") from CON_EVENTS where DBID = ? and EVENT_DATE < ?";
                break;
            case MYSQL:
                sql = "delete from CON_EVENTS where DBID = ? and EVENT_DATE < ? LIMIT " + rowsToDelete;
                break;
            // Repository types not listed use the unlimited delete built at the top.
            default:
                break;
        }
        return sql;
    }

    private String getCleanAlertableEventDataSQL(int rowsToDelete) {
        String sql = "delete from CON_ALERTABLE_EVENT where DB_ID = ? and EVENT_TIME < ?";
        DatabaseType type = getRepositoryProperties().getDatabaseType();
        switch (type) {
            case ORACLE:
                sql = "delete from CON_ALERTABLE_EVENT where DB_ID = ? and EVENT_TIME < ? and rownum <= " + rowsToDelete;
                break;
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                sql = "delete top(" + rowsToDelete + ") from CON_ALERTABLE_EVENT where DB_ID = ? and EVENT_TIME < ?";
                break;
            case MYSQL:
                sql = "delete from CON_ALERTABLE_EVENT where DB_ID = ? and EVENT_TIME < ? LIMIT " + rowsToDelete;
                break;
            // The default query filters on EVENT_TIME, as the row-limited ones do, but deletes
            // without a row limit.
            default:
                break;
        }
        return sql;
    }

    /**
     * Cleans tables for deadlock data when the data has been deleted from CONTT. Uses row limiters to batch clean
     * deadlock records and commits when the commit limit has been exceeded.  Uses the minimum CONTT date as the
     * base query date.
     *
     * @param databaseId database id to clean deadlock data.
     */
    @Override
    public int cleanDeadlockData(int databaseId) {
        final long t0 = TimingService.getStartTime();
        //variables used to batch clean rows
        final int idLimit = 500;
        final int commitLimit = 5000;

        //variables used to control execution
        boolean hasMore;
        int rowsDeleted, rowsDeletedTotalForExecution = 0, rowsDeletedTotal = 0;
        final NamedParameterJdbcTemplate parameterTemplate = new NamedParameterJdbcTemplate(_jdbcTemplate);
        final DefaultTransactionDefinition definition = new DefaultTransactionDefinition(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TransactionStatus txStatus = null;

        //get base date to query against and determine if loop is needed
        String dateQuery = "select MIN(IEDX) from CONTT_" + databaseId;
        Timestamp baseIEDX = _jdbcTemplate.queryForObject(dateQuery, Timestamp.class);
        // If CONTT is empty, the loop never runs and no deadlock data is touched.
        hasMore = baseIEDX != null;

        final String idQuery = getConDeadlockIdsToCleanQuery(databaseId, idLimit);
        try {
            while (hasMore) {
                // The id query is run again on every pass because the rows removed in the previous
                // pass no longer match. The loop ends when it returns no ids.
                List<Long> deadlockIds = _jdbcTemplate.queryForList(idQuery, new Object[]{baseIEDX}, Long.class);//get id list to delete
                hasMore = deadlockIds != null && !deadlockIds.isEmpty();
                if (hasMore) {
                    if ((txStatus == null) || txStatus.isCompleted()) {                      //open new transaction if never opened or just committed
                        txStatus = _transactionProvider.provideTransaction(definition);
                    }

                    Map<String, Object> param = new HashMap<>();
                    param.put("IDS", deadlockIds);

                    //process batched delete deadlock dim data by id list from CON_DEADLOCK_DIM
                    final long timerDim = TimingService.getStartTime();
                    rowsDeleted = parameterTemplate.update(getConDeadlockDimCleanQuery(databaseId), param);
                    rowsDeletedTotal += rowsDeleted;
                    rowsDeletedTotalForExecution += rowsDeleted;
                    TimingService.end(TimingEvent.CLEAN_CON_DEADLOCK_DIM, timerDim, databaseId, rowsDeleted);

                    //process batched delete deadlock detail data by id list from CON_DEADLOCK_DETAIL
                    final long timerDetail = TimingService.getStartTime();
                    rowsDeleted = parameterTemplate.update(getConDeadlockDetailCleanQuery(databaseId), param);
                    rowsDeletedTotal += rowsDeleted;
                    rowsDeletedTotalForExecution += rowsDeleted;
                    TimingService.end(TimingEvent.CLEAN_CON_DEADLOCK_DETAIL, timerDetail, databaseId, rowsDeleted);

                    //process batched delete deadlock data by id list from CON_DEADLOCK
                    final long timerDeadlock = TimingService.getStartTime();
                    rowsDeleted = parameterTemplate.update(getConDeadlockCleanQuery(databaseId), param);
                    rowsDeletedTotal += rowsDeleted;
                    rowsDeletedTotalForExecution += rowsDeleted;
                    TimingService.end(TimingEvent.CLEAN_CON_DEADLOCK, timerDeadlock, databaseId, rowsDeleted);

                    //is commit limit hit
                    if (rowsDeletedTotalForExecution >= commitLimit) {
                        final long timerCommitBatch = TimingService.getStartTime();
                        _transactionManager.commit(txStatus);                          //commit transaction when commit limit exceeded

                        TimingService.end(TimingEvent.CLEAN_DEADLOCK_DATA_COMMIT, timerCommitBatch, databaseId, rowsDeletedTotalForExecution);
                        // A new transaction is opened straight after the commit. The loop's
                        // completed-check reopens one only if this line has not already done so.
                        txStatus = _transactionProvider.provideTransaction(definition);//open new transaction so on loop check commit does not occur
                        rowsDeletedTotalForExecution = 0;                                   //reset execution counter to test commit
                    }
                }
            }
            // If the last stretch of deletes did not reach commitLimit, it is committed here.
            if ((txStatus != null) && !txStatus.isCompleted()) { //commit if transaction in progress
                final long timerCommitBatch = TimingService.getStartTime();
                _transactionManager.commit(txStatus);

                TimingService.end(TimingEvent.CLEAN_DEADLOCK_DATA_COMMIT, timerCommitBatch, databaseId, rowsDeletedTotalForExecution);
            }
        } catch (RuntimeException | Error ex) {
            rollbackOnException(txStatus, ex);
            throw ex;
        } finally {
            rollbackOnException(txStatus, null); // rollback if not committed
        }

        TimingService.end(TimingEvent.CLEAN_DEADLOCK_DATA, t0, databaseId, rowsDeletedTotal);

        return rowsDeletedTotal;
    }

    /**
     * Gets the table prefix for plan hash cache.  The historical and live plans for a Database is based on the unique dpa database id.
     *
     * @param type database type for proper plan cache table
     * @return table prefix for plan hash cache.
     */
    protected String getPlanHashesToCleanQueryTable(DatabaseType type) {
        switch (type) {
            case ORACLE:
                return "CONPT_";
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                return "CONSPH_";
            case MYSQL:
                return "CONMPT_";
            case POSTGRESQL:
                return "CONPPT_";
            default:
                return null;
        }
    }

    /**
     * Gets the table prefix for historical and live plans.  The historical and live plans for a Database is based on the unique dpa database id.
     *
     * @param type database type for proper plan cache table
     * @return table prefix for plan table.
     */
    protected String getConPtCleanQueryTable(DatabaseType type) {
        switch (type) {
            case ORACLE:
                return "CONPT_";
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                return "CONSPT_";
            case POSTGRESQL:
                return "CONPPT_";
            case MYSQL:
                return "CONMPT_";
            default:
                return null;
        }
    }

    /**
     * Gets the list of tables that should be analyzed after cleaning, it is basically a union of ten minute and usual trend
     * tables with some others.
     *
     * @return the names of the tables
     */
    private List<String> getTablesToAnalyze() {
        List<String> tables = new ArrayList<>();
        // A comma-separated system property replaces the default list entirely. It does not add to
        // it.
        String analysisTables = System.getProperty("com.zaltadex.idc.services.cleaner.tables.to.analyze");
        if (StringUtils.isEmpty(analysisTables)) {
            // default collection of tables to Analyze after clean
            Collections.addAll(tables, TREND_TABLES);
            Collections.addAll(tables, TEN_MINUTE_TREND_TABLES);
            tables.add("CONSW");
            tables.add("CONSS");
        } else {
            // a collection of tables to Analyze after clean is configured by system property.
            tables.addAll(ListUtils.stringToList(analysisTables, ",", true));
        }
        logger.trace("Tables to check for analysis: {}", tables);

        return tables;
    }

    /**
     * DTO class that holds combines MonitoredDatabaseProperties and CleanerInfo into a single class.
     */
    private static class DatabaseCleanerInfo {
        private final MonitoredDatabaseProperties database;
        private final CleanerInfo cleanerInfo;

        DatabaseCleanerInfo(MonitoredDatabaseProperties database, CleanerInfo cleanerInfo) {
            this.database = database;
            this.cleanerInfo = cleanerInfo;
        }

        MonitoredDatabaseProperties getDatabase() {
            return database;
        }

        CleanerInfo getCleanerInfo() {
            return cleanerInfo;
        }

    }

    /**
     * Cleans CON_ANOMALY_DETECTION table records for specific database that are older than the oldest hourly
     * CON_SAMPLE_SUM data.
     *
     * @param databaseId specific database to clean rows.
     * @return rows deleted.
     */
    @Override
    public int cleanAnomalyPredictionData(int databaseId) {
        int rowsDeletedTotal = 0;
        final long t0 = TimingService.getStartTime();
        Timestamp cutOffDate;

        try {
            //get the date to go back
            final String dateCutOffQuery = getAnomalyPredictionCutOffDateQuery(databaseId);
            cutOffDate = _jdbcTemplate.queryForObject(dateCutOffQuery, Timestamp.class); //use Timestamp to get datetime with seconds/millis
            // If there are no hourly CON_SAMPLE_SUM rows, nothing in CON_ANOMALY_DETECTION is
            // deleted.
            if (cutOffDate == null) {
                return 0;  //exit early there are no records to clean
            }

            int rowsToDeleteBatch = getRowsToDelete();
            int rowsDeleted;
            final String sql = getAnomalyPredictionDeleteQuery(rowsToDeleteBatch);
            do {
                rowsDeleted = _jdbcTemplate.update(sql, databaseId, cutOffDate);
                rowsDeletedTotal += rowsDeleted;
            } while (rowsDeleted > 0 && rowsDeleted % rowsToDeleteBatch == 0); //loop while a full batch was deleted (there might still be rows to clean)
        } finally {
            TimingService.end(TimingEvent.CLEAN_CON_ANOMALY_DETECTION, t0, databaseId, rowsDeletedTotal);
        }

        // log the result
        logger.trace("cleanAnomalyPredictionData: Cleaned {} records from CON_ANOMALY_DETECTION that were older than [{}].",
                rowsDeletedTotal, cutOffDate);

        return rowsDeletedTotal;
    }

    /**
     * Gets the date used to identify date of oldest anomaly prediction stat to keep.
     * @return query
     */
    protected String getAnomalyPredictionCutOffDateQuery(int databaseId) {
        return "select min(DATEHOUR) from CON_SAMPLE_SUM_" + databaseId + " where PERIOD = 'H' ";
    }

    @Override
    public void cleanFindSqlIndex(int databaseId) {
        final long t0 = TimingService.getStartTime(); //metric

        if (getDatabaseParameter(databaseId, Parameter.FIND_SQL_ENABLED).getBoolean()) {
            cleanFindSqlIndexByDateTime(databaseId);
        } else {
            dropFindSqlIndex(databaseId);
        }

        TimingService.end(TimingEvent.CLEAN_FIND_SQL_DATA, t0, databaseId, 0L);
    }

    private void cleanFindSqlIndexByDateTime(int databaseId) {
        LocalDateTime cutoffDateTime = _findSqlLuceneService.getCleanerCutoff(databaseId);
        if (cutoffDateTime == null) {
            logger.trace("cleanFindSqlIndexByDateTime: Nothing to clean for database ID {}, CON_SAMPLE_SUM is empty.", databaseId);
            return;
        }

        try {
            Lock dbSearchLock = _findSqlIndexManager.getLock(databaseId);
            // The wait is at most WAIT_FOR_SEARCH_LOCK_SECS. If the lock is not obtained, this
            // clean is skipped with a warning and the index is left untouched.
            if (dbSearchLock.tryLock(WAIT_FOR_SEARCH_LOCK_SECS, TimeUnit.SECONDS)) { // this will be true if successfully acquires lock
                // Try-with-resources closes both writers before the finally block releases the
                // search lock. A failure while closing is caught as an IOException.
                try (IndexWriter dimensionIndexWriter = _findSqlIndexManager.getDimensionIndexWriter(databaseId);
                     IndexWriter textIndexWriter = _findSqlIndexManager.getTextIndexWriter(databaseId)) {

                    // The dimension index is cleaned and committed before the text index. The text
                    // clean then checks text hashes against dimension documents that have already
                    // been pruned.
                    cleanDimensionIndex(databaseId, dimensionIndexWriter, Timestamp.valueOf(cutoffDateTime));
                    cleanTextIndex(databaseId, textIndexWriter);

                    logger.trace("cleanFindSqlIndexByDateTime: Cleaned records from the Find Sql index that were older than [{}] for dbId [{}].",
                            cutoffDateTime, databaseId);
                } catch (DpaException e) {
                    logger.error("cleanFindSqlIndexByDateTime: Error occurred while opening the Find Sql index for dbId [{}].",
                            databaseId, e);
                } catch (IOException e) {
                    logger.error("cleanFindSqlIndexByDateTime: Error occurred while closing index writer for dbId [{}].",
                            databaseId, e);
                } finally {
                    dbSearchLock.unlock();
                }
            } else { // there was a timeout acquiring the lock, log it
                logger.warn("cleanFindSqlIndexByDateTime: Can't obtain the Find Sql lock in given time [{} seconds] for dbId [{}].",
                        WAIT_FOR_SEARCH_LOCK_SECS, databaseId);
            }
        } catch (InterruptedException e) {
            logger.error("cleanFindSqlIndexByDateTime: Error occurred while getting the Find Sql lock for dbId [{}].",
                    databaseId, e);
        }
    }

    private void cleanTextIndex(int databaseId, IndexWriter textIndexWriter) {

        int cleanBatchSize = getFindSqlCleanBatchSize(databaseId); // get batch size of sql hashes to delete

        IndexSearcher textIndexSearcher = null;
        IndexSearcher dimensionIndexSearcher = null;

        try {
            textIndexSearcher = _findSqlIndexManager.getTextIndexSearcher(databaseId);

            if (textIndexSearcher == null) {
                logger.debug("cleanTextIndex: text index does not exist for dbId [{}], nothing to clean.", databaseId);
                return;
            }

            dimensionIndexSearcher = _findSqlIndexManager.getDimensionIndexSearcher(databaseId);

            if (dimensionIndexSearcher == null) { // If there is no dimension index, remove all text index records.
                logger.debug("cleanTextIndex: dimension index does not exist for dbId [{}], cleaning all records from text index.", databaseId);
                // Without a dimension index, no text document can be matched, so the whole text
                // index is cleared.
                textIndexWriter.deleteDocuments(new MatchAllDocsQuery());
                textIndexWriter.commit();
                return;
            }

            Set<Long> sqlHashes = new HashSet<>(); // empty set to store sql hashes to delete

            // We will check sql hashes in the text index against the sql hashes in the dimension index,
            // if they no longer exist in the dimension index we remove them from the text index.
            BiConsumer<Long, Void> textIndexHashesConsumer = getSqlTextCandidatesForDeleteConsumer(databaseId, sqlHashes, cleanBatchSize, dimensionIndexSearcher, textIndexWriter);
            ValuesSourcesCollector<Long> textIndexCollector = new ValuesSourcesCollector<>(new LongFieldSource(IndexConfig.TextsField.FIELD_SQL_HASH.fieldName()),
                    null, textIndexHashesConsumer); //search all hashes in the text index
            textIndexSearcher.search(new MatchAllDocsQuery(), textIndexCollector);

            // If the batch consumer has already flushed every hash, or the index had none, there
            // is nothing left to check.
            if (sqlHashes.isEmpty()) {
                return; // there were no records to check against the dimension index.
            }

            removeDocumentsFromTextIndex(databaseId, dimensionIndexSearcher, textIndexWriter, sqlHashes); // handle the hashes of the final batch

            textIndexWriter.commit();
            // The searcher is refreshed so that later searches stop seeing the deleted text
            // documents right away.
            _findSqlIndexManager.refreshTextIndexSearcher(databaseId); //immediate availability

        } catch (IOException | DpaException e) {
            logger.error("cleanTextIndex: Error occurred while cleaning the text index for dbId [{}].", databaseId, e);
        } finally {
            // Both searchers are released on every path, including the early returns. The release
            // calls also receive null when a searcher was never obtained.
            _findSqlIndexManager.releaseTextIndexSearcher(databaseId, textIndexSearcher);
            _findSqlIndexManager.releaseDimensionIndexSearcher(databaseId, dimensionIndexSearcher);
        }
    }

    private BiConsumer<Long, Void> getSqlTextCandidatesForDeleteConsumer(int databaseId,
                                                                         Set<Long> sqlHashes,
                                                                         int cleanBatchSize,
                                                                         IndexSearcher dimensionIndexSearcher,
                                                                         IndexWriter textIndexWriter) {
        return (textHash, unused) -> {
            sqlHashes.add(textHash);

            // The consumer flushes a batch whenever cleanBatchSize hashes have been gathered
            // during the search. This keeps the set, and the set query built from it, bounded.
            if (sqlHashes.size() >= cleanBatchSize) { // this checks against the dimension index if we're multiples of batch size
                removeDocumentsFromTextIndex(databaseId, dimensionIndexSearcher, textIndexWriter, sqlHashes);

                sqlHashes.clear();  // clear sql hashes to check for the next batch
            }
        };
    }

    private void cleanDimensionIndex(int databaseId, IndexWriter dimensionIndexWriter, Timestamp timestamp) {
        // The range ends one millisecond before the cutoff, so documents dated exactly at the
        // cutoff are kept. subtractExact throws rather than wrapping if the time is
        // Long.MIN_VALUE.
        Query cutoffDateQuery = LongPoint.newRangeQuery(IndexConfig.DimField.FIELD_DATE.fieldName(), Long.MIN_VALUE,
                Math.subtractExact(timestamp.getTime(), 1));

        try {
            dimensionIndexWriter.deleteDocuments(cutoffDateQuery);
            dimensionIndexWriter.commit();
            _findSqlIndexManager.refreshDimensionIndexSearcher(databaseId);

        } catch (IOException e) {
            logger.error("cleanDimensionIndex: Error occurred while cleaning the dimension index for dbId [{}].", databaseId, e);
        }
    }

    /**
     * Documents (records) shall be removed if they exist in the text index but not in the dimension index. (they are orphaned)
     *
     * @param databaseId             used for logging
     * @param dimensionIndexSearcher to search for hashes left or gone from the dimension index (and text index).
     * @param textIndexWriter        to remove hashes from the text index in case they are removed from the dimension index
     * @param sqlHashes              candidate hashes; hashes found in the dimension index are removed from this set
     */
    private void removeDocumentsFromTextIndex(int databaseId,
                                              IndexSearcher dimensionIndexSearcher,
                                              IndexWriter textIndexWriter,
                                              Set<Long> sqlHashes) {
        try {
            Query existingHashesQuery = LongPoint.newSetQuery(IndexConfig.DimField.FIELD_SQL_HASH.fieldName(), sqlHashes); // Turn candidate for deletion sql hash into a query

            // Hashes that still exist in the dimension index are removed from the candidate set.
            // Only the remaining, orphaned hashes are then deleted from the text index.
            ValuesSourcesCollector.collectUnique(dimensionIndexSearcher, existingHashesQuery,
                    IndexConfig.DimField.FIELD_SQL_HASH.valueSource())
                    .stream().map(o -> (Long) o)
                    .forEach(sqlHashes::remove);

            _findSqlLuceneService.deleteTextsBySqlHashes(textIndexWriter, sqlHashes);
        } catch (IOException e) {
            logger.error("removeDocumentsFromTextIndex: Batch clean of text index failed for dbId [{}]", databaseId, e);
        }
    }

    private void dropFindSqlIndex(int databaseId) {
        final Lock dbSearchLock = _findSqlIndexManager.getLock(databaseId);
        try {
            if (dbSearchLock.tryLock(WAIT_FOR_SEARCH_LOCK_SECS, TimeUnit.SECONDS)) { //this will be true if successfully acquires lock
                try {
                    _findSqlIndexManager.releaseAllResources(databaseId);
                    File indexDirectory = _findSqlIndexManager.getConfig().getIndexDirectory(databaseId).toFile();
                    // The directory is deleted only after releaseAllResources, so no open reader
                    // or writer still holds its files.
                    FileUtils.deleteDirectory(indexDirectory); //remove physically after the resources are released

                    logger.trace("dropFindSqlIndex: Deleted all data from the Find Sql for dbId [{}].", databaseId);
                } catch (IOException e) {
                    logger.error("dropFindSqlIndex: Error occurred while cleaning the Find Sql index for dbId [{}]", databaseId, e);
                } finally {
                    dbSearchLock.unlock();
                }
            } else { //there was a timeout acquiring lock
                logger.warn("dropFindSqlIndex: Can't obtain the Find Sql lock in given time [{} seconds] for dbId [{}].",
                        WAIT_FOR_SEARCH_LOCK_SECS, databaseId);
            }
        } catch (InterruptedException e) {
            logger.error("dropFindSqlIndex: Error occurred while getting the Find Sql lock for dbId [{}].", databaseId, e);
        }
    }

    @Override
    public int cleanConFindSqlShareData(int databaseId) {
        int rowsDeleted = 0;
        long t0 = TimingService.getStartTime();
        try {
            final LocalDateTime cutoffDateTime = _findSqlLuceneService.getCleanerCutoff(databaseId);
            // A null cutoff, which happens when CON_SAMPLE_SUM is empty, leaves the share data
            // untouched.
            if (cutoffDateTime == null) {
                logger.trace("cleanConFindSqlShareData: Nothing to clean for database ID {}, CON_SAMPLE_SUM is empty.", databaseId);
                return 0;
            }
            rowsDeleted = _jdbcTemplate.update("delete from CON_FIND_SQL_SHARE where DB_ID = ? and END_TIME < ?",
                                               databaseId, Timestamp.valueOf(cutoffDateTime));
            // Share-dim rows are checked only when share rows were actually deleted, so no orphan
            // can have appeared otherwise.
            if (rowsDeleted > 0) {
                // remove the dimension rows that no longer have a share
                _jdbcTemplate.update("delete from CON_FIND_SQL_SHARE_DIM where not exists(select null from CON_FIND_SQL_SHARE f where f.ID = SHARE_ID)");
            }
        } finally {
            logger.trace("Cleaned {} Find SQL searches for DB {}", rowsDeleted, databaseId);
            TimingService.end(TimingEvent.CLEAN_CON_FIND_SQL_SHARE, t0, databaseId, rowsDeleted);
        }
        return rowsDeleted;
    }
}
