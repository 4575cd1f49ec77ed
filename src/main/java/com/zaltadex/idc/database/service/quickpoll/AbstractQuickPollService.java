/*
 * Runs one quick poll against a monitored database and provides the helpers that turn polled rows
 * into filtered, lock-linked wait events. init copies per-database parameters and one system
 * property into fields, and it must run before doQP, which relies on the timeout, where clause,
 * handler and database ID that init sets. doQP prepares the query a subclass supplies on a
 * Spring-managed connection and passes the result set, the poll start time and the interval in
 * centiseconds to the handler. It then returns the handler's event count. The protected helpers
 * check exclusion lists and link blockers to blockees through blockedEventMap, which doQP empties
 * in its finally block after every poll.
 */
package com.zaltadex.idc.database.service.quickpoll;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.dao.KeyGeneratorDao;
import com.zaltadex.idc.database.dao.ModuleDisplayNameLookupDao;
import com.zaltadex.idc.database.dao.QuickPollExclusionsDao;
import com.zaltadex.idc.database.dao.SQLWaitEventDao;
import com.zaltadex.idc.database.datasource.MonitoredDatabaseDataSource;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.service.QuickPollService;
import com.zaltadex.idc.database.service.SqlExamplePollService;
import com.zaltadex.idc.database.service.digest.DigestService;
import com.zaltadex.idc.database.service.support.JmsServiceSupport;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.util.Assert;

/**
 * Abstract base class for implementing QuickPollService.
 */

public abstract class AbstractQuickPollService extends JmsServiceSupport implements QuickPollService {
    private KeyGeneratorDao keyGeneratorDao;

    private SQLWaitEventDao sqlWaitEventDao;

    private ModuleDisplayNameLookupDao moduleDisplayNameLookupDao;

    private QuickPollExclusionsDao quickPollExclusionsDao;

    private SQLExceptionTranslator exceptionTranslator;

    /**
     * Hundredths of a second, derived only in setQuickPollIntervalMillis; it stays null until that
     * setter gets a value other than the stored millis, and doQP asserts it is non-null.
     */
    private Long quickPollIntervalCentis;

    private long quickPollIntervalMillis;

    private QuickPollResultSetHandler quickPollResultSetHandler;

    private DigestService digestService;

    private SqlExamplePollService sqlExampleService;

    private CredentialsService credentialsService;

    // SQL Constants
    private static final String LOCKING = "LOCKING";

    protected static final String EMPTY_STRING = "";
    // Fields
    protected boolean exclusionsDisabled;

    /**
     * When true, isExcluded skips the monitoring-session, user-name and SQL-hash checks and
     * applies only the event-type check.
     */
    protected boolean monitorIgnite;

    protected boolean useEnhancedZeroSqlHashAlgorithm;

    protected String quickPollQuery;

    protected String quickPollOrderByClause;

    protected String quickPollWhereClause;

    /**
     * In seconds; zero or a negative value means doQP sets no statement timeout.
     */
    protected int quickPollQueryTimeout;

    protected Integer databaseID;

    protected String cpuID;

    /**
     * Captured on each doQP from the target data source when it is a MonitoredDatabaseDataSource;
     * otherwise it keeps its earlier value, or null, in which case isMonitoredDatabaseUserName
     * matches no session.
     */
    protected String monitoringUserName;

    /**
     * Blocking session ID to the wait events it blocks in the current poll; filled by
     * addBlockedEvent and emptied at the end of every doQP.
     */
    protected HashMap<Long, List<SQLWaitEvent>> blockedEventMap = new HashMap<Long, List<SQLWaitEvent>>();

    /**
     * Comment template with three placeholders for use where SQL text is missing;
     * noSqlTextFormatArgs holds the three values to format it with.
     */
    protected MessageFormat noSqlTextFormat =
                                            new MessageFormat(
                                                    "/* {0} (SQL text not reported by database{1}){2} */");

    protected Object[] noSqlTextFormatArgs = new Object[3];

    @Override
    public void init() throws Exception {
        super.init();
        // init clears the cached query parts and reads the parameters again, so a repeated init
        // picks up changed database settings.
        this.quickPollQuery = null;
        this.quickPollOrderByClause = null;
        this.quickPollWhereClause = getQuickPollWhereClause();
        this.quickPollQueryTimeout = getQuickpollQueryTimeout();
        this.quickPollResultSetHandler =
                                      getQuickPollResultSetHandler(getMonitoredDatabaseProperties()
                                              .getDatabaseType());
        this.databaseID = getMonitoredDatabaseProperties().getId();
        // Boolean.getBoolean reads a JVM system property and is true only when it equals "true" in
        // any case; being JVM-wide, it applies to every database polled in the process.
        this.exclusionsDisabled = Boolean.getBoolean("com.zaltadex.idc.database.server.quickpoll.exclusionsDisabled");
        this.useEnhancedZeroSqlHashAlgorithm = isUseEnhancedZeroSqlHashAlgorithm();
        this.monitorIgnite = isMonitorIgnite();
        cpuID = useLegacyCpuEventName() ? "-9999" : "-8888";
        // Lets the three DAOs prepare for polling; the exclusion and locking helpers later read
        // their lists from them.
        quickPollExclusionsDao.quickPollStarting();
        moduleDisplayNameLookupDao.quickPollStarting();
        sqlWaitEventDao.quickPollStarting();
    }

    @Override
    public long doQP() {
        // start of quick poll
        final Timestamp currentSystemTime = new Timestamp(System.currentTimeMillis());
        final Long quickPollInterval = getQuickPollIntervalCentis();
        Assert.notNull(quickPollInterval, "quick poll interval must not be null");
        // Local that shadows the field; the abstract getter builds the query text on every poll.
        final String quickPollQuery = getQuickPollQuery();
        DataSource dataSource = getMonitoredDatabaseDataSource();
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        long eventCount = 0;
        try {
            con = DataSourceUtils.getConnection(dataSource);
            // Refreshes the monitoring user each poll so isMonitoringSession can drop the poller's
            // own sessions.
            if (dataSource instanceof MonitoredDatabaseDataSource) {
                this.monitoringUserName =
                                          ((MonitoredDatabaseDataSource) dataSource)
                                                  .getTargetDataSource().getUser();
            }
            ps = con.prepareStatement(quickPollQuery);
            // set query timeout, if greater than zero
            if (quickPollQueryTimeout > 0) {
                ps.setQueryTimeout(quickPollQueryTimeout);
            }
            logger.trace("Executing quick poll query: {}", quickPollQuery);
            // Only execute is timed; processing the result set falls outside the QUICKPOLL_EXECUTE
            // measurement.
            final long begin = TimingService.getStartTime();
            // execute is used rather than executeQuery, so a statement that yields an update count
            // is detected below instead of throwing.
            final boolean hasResultSet = ps.execute();
            TimingService.end(TimingEvent.QUICKPOLL_EXECUTE, begin, databaseID);
            if (hasResultSet) {
                rs = ps.getResultSet();
                if (rs != null) {
                    // do rs processing
                    eventCount =
                               quickPollResultSetHandler.process(rs, currentSystemTime,
                                       quickPollInterval);
                } else {
                    logger.warn("Quick poll query returned a null result set!");
                }
            } else {
                // With no result set, a pending warning becomes an SQLException so the catch block
                // translates it; with no warning the poll only logs and returns zero events.
                final SQLWarning sqlWarn = ps.getWarnings();
                if (sqlWarn != null) {
                    throw new SQLException(sqlWarn.getMessage(), sqlWarn
                            .getSQLState(), sqlWarn.getErrorCode());
                } else {
                    logger.warn("Quick poll query did not return a result set!");
                }
            }
        } catch (SQLException se) {
            // Resources are released here and the locals nulled so the finally block does not
            // release them a second time; the result of translate is thrown in place of the
            // checked SQLException.
            cleanupDatabaseResources(dataSource, con, ps, rs);
            dataSource = null;
            rs = null;
            ps = null;
            con = null;
            throw getExceptionTranslator().translate("QuickPoll",
                    quickPollQuery, se);
        } finally {
            cleanupDatabaseResources(dataSource, con, ps, rs);
            // Runs after success and failure alike, so blocker links built while processing one
            // poll never carry into the next.
            blockedEventMap = Utils.clearHashMap(blockedEventMap);
        }
        logger.trace("Quick poll fetched [{}] total wait events for database name {}", eventCount, monitoredDatabaseProperties.getDatabaseName());
        return eventCount;
    }

    /**
     * Checks if event is excluded as a monitoring session, by event type, user or SQL hash
     * 
     * @param waitEvent
     */
    protected boolean isExcluded(SQLWaitEvent waitEvent) {
        // Checks run in this order and stop at the first hit: monitoring session, event type, user
        // name, SQL hash. With monitorIgnite true only the event type is checked, so an event from
        // the monitoring user is kept unless its type is excluded; with exclusionsDisabled true
        // nothing is excluded.
        boolean isExcluded = false;
        if (!exclusionsDisabled) {
            isExcluded = (!monitorIgnite) && isMonitoringSession(waitEvent);
            if (!isExcluded) {
                isExcluded = isExcludedEventType(waitEvent.getWaitEvent());
                if (!monitorIgnite && !isExcluded) {
                    isExcluded = isExcludedDBUsername(waitEvent);
                    if (!isExcluded) {
                        isExcluded = isExcludedHash(waitEvent);
                    }
                }
            }
        }
        return isExcluded;
    }

    /**
     * Checks if session is ours and should be excluded
     * 
     * @param waitEvent
     */
    protected boolean isMonitoringSession(SQLWaitEvent waitEvent) {
        return isMonitoredDatabaseUserName(waitEvent);
    }

    protected boolean isExcludedDBUsername(SQLWaitEvent waitEvent) {
        // Matching uses List.contains, so it goes by equals, not the case-insensitive compare used
        // for the monitoring user.
        return getQuickPollExclusionsDao().getDbUsernameExclusionsList()
                .contains(waitEvent.getDbUsername());
    }

    protected boolean isExcludedHash(SQLWaitEvent waitEvent) {
        final List<String> sqlHashExclusionsList =
                                                 getQuickPollExclusionsDao()
                                                         .getSQLHashExclusionsList();
        Long sqlHash = waitEvent.getSqlHash();
        // The list holds hashes as text, so the Long is compared by its decimal string, e.g.
        // 12345L matches "12345"; a null hash looks up null.
        return sqlHashExclusionsList.contains(sqlHash != null ? sqlHash
                .toString() : null);
    }

    protected boolean isMonitoredDatabaseUserName(SQLWaitEvent waitEvent) {
        String dbUser = waitEvent.getDbUsername();
        if (dbUser != null) {
            return dbUser.equalsIgnoreCase(this.monitoringUserName);
        }
        return false;
    }

    protected boolean isExcludedEventType(String eventName) {
        return getSqlWaitEventDao().getExcludedEventTypeList().contains(
                eventName);
    }

    protected List<String> getExternalEventIdListByNames(String eventNameList) {
        // Splits a comma-separated list, trims each name, skips blank ones and appends every
        // external ID found; unknown names are only logged at trace. Example: " a, ,b" looks up
        // "a" and "b".
        final List<String> externalEventIdList = new ArrayList<String>();
        final StringTokenizer st = new StringTokenizer(eventNameList, ",");
        while (st.hasMoreTokens()) {
            String eventName = StringUtils.trimWhitespace(st.nextToken());
            if (StringUtils.hasText(eventName)) {
                List<String> externalEventIdList2 =
                                                  getSqlWaitEventDao()
                                                          .getExternalEventIdsByName(
                                                                  eventName);
                if (externalEventIdList2 != null
                        && !externalEventIdList2.isEmpty()) {
                    externalEventIdList.addAll(externalEventIdList2);
                } else {
                    logger.trace("Invalid event name [{}].", eventName);
                }
            }
        }
        return externalEventIdList;
    }

    protected Map<String, String> getExternalEventIdMapByNames(
            String eventNameList) {
        // Same parsing as getExternalEventIdListByNames, but keyed by external ID with the name as
        // value; if two names share a first ID, the later name replaces the earlier.
        final Map<String, String> externalEventIdMap =
                                                     new HashMap<String, String>();
        final StringTokenizer st = new StringTokenizer(eventNameList, ",");
        while (st.hasMoreTokens()) {
            String eventName = StringUtils.trimWhitespace(st.nextToken());
            if (StringUtils.hasText(eventName)) {
                List<String> externalEventIdList2 =
                                                  getSqlWaitEventDao()
                                                          .getExternalEventIdsByName(
                                                                  eventName);
                if (externalEventIdList2 != null
                        && !externalEventIdList2.isEmpty()) {
                    // only the first external id is mapped
                    externalEventIdMap.put(externalEventIdList2.get(0),
                            eventName);
                } else {
                    logger.trace("Invalid event name [{}].", eventName);
                }
            }
        }
        return externalEventIdMap;
    }

    protected String getExternalWaitEvent(String eventName) {
        // Returns the first external ID for the name, or null when the DAO gives null or an empty
        // list.
        String eventExt = null;
        List<String> evExtList =
                               getSqlWaitEventDao().getExternalEventIdsByName(
                                       eventName);
        if (evExtList != null && !evExtList.isEmpty()) {
            eventExt = evExtList.get(0);
        }
        return eventExt;
    }

    private List<String> getBlockeeWaitEventList() {
        // Read from the DAO on each call, so isBlockeeEvent makes one DAO call per event it
        // checks.
        return getSqlWaitEventDao().getExternalEventIdsByBlockee(true);
    }

    /**
     * @return List of Background Session IDs
     */
    private List<Long> getBackgroundSessionIDList() {
        return getQuickPollExclusionsDao().getBackgroundSessionIDList();
    }

    protected void addBlockedEvent(Long blockingSessionID,
            SQLWaitEvent waitEvent) {
        // Null, zero and negative IDs are ignored, so events without a real blocker never enter
        // the map; each blocker keeps its blockees in the order they were added.
        if (blockingSessionID != null && blockingSessionID > 0) {
            List<SQLWaitEvent> bl = this.blockedEventMap.get(blockingSessionID);
            if (bl == null) {
                bl = new ArrayList<SQLWaitEvent>();
                this.blockedEventMap.put(blockingSessionID, bl);
            }
            bl.add(waitEvent);
        }
    }

    protected void setLockingRelationships(Map<String, SQLWaitEvent> waitEventMap) {
        // Read once per call; events blocked by these background sessions are left out of
        // blockedEventMap.
        List<Long> bsIDList = getBackgroundSessionIDList();
        Iterator<SQLWaitEvent> i = waitEventMap.values().iterator();
        while (i.hasNext()) {
            SQLWaitEvent waitEvent = i.next();
            // Only events whose wait type is in the blockee list are grouped by their blocker.
            if (isBlockeeEvent(waitEvent)) {
                Long blockingSessionID = waitEvent.getBlockingSessionID();
                // Check to see if we need to process this event
                // Skip events blocked by background sessions
                if (!bsIDList.contains(blockingSessionID)) {
                    this.addBlockedEvent(blockingSessionID, waitEvent);
                }
            }
        }

        Iterator<Long> blockerIterator = this.blockedEventMap.keySet().iterator();
        if (blockerIterator.hasNext()) {
            String className = null;
            Long threadID = null;
            Long queueID = null;
            Long relationshipID = null;
            while (blockerIterator.hasNext()) {
                Long blockingSessionId = blockerIterator.next();
                // waitEventMap is keyed by session ID as text, so the blocker is looked up by the
                // Long's decimal string; it is linked only if it was itself captured in this poll.
                SQLWaitEvent waitEvent =
                                       waitEventMap.get(blockingSessionId.toString());
                // Update the relationships if found
                if (waitEvent != null) {
                    // Generate a relationship ID and link the blocker and its blockees
                    relationshipID = generateLockingRelationshipID();
                    // The blocker and all its blockees share the new key, so they can be matched;
                    // when the blocker was not captured, its blockees get the negated session ID
                    // instead, e.g. session 42 gives -42.
                    waitEvent.setBlocker(relationshipID);
                    this.updateBlockeeRelationships(blockingSessionId,
                            relationshipID);
                } else {
                    // In case the blocking session is not already in the list
                    this.updateBlockeeRelationships(blockingSessionId,
                            0 - blockingSessionId);
                }
            }
        }
    }

    protected void updateLockingRelationships(SQLWaitEvent sqlWaitEvent) {
        // Keeps the part before the first dot, e.g. "42.7" gives 42, and marks that session's
        // blockees with -42. A non-numeric prefix makes Long.valueOf throw NumberFormatException,
        // and a null session ID throws NullPointerException.
        String sessionID = sqlWaitEvent.getSessionID();
        int index = sessionID.indexOf('.');
        if (index > -1) {
            sessionID = sessionID.substring(0, index);
        }
        Long keyValue = Long.valueOf(sessionID);
        this.updateBlockeeRelationships(keyValue, 0 - keyValue);
    }

    protected void updateBlockeeRelationships(Long blockingSessionID,
            Long relationshipID) {
        // Blockees are updated in list order and null entries skipped; a blocker with no entry in
        // the map changes nothing.
        List<SQLWaitEvent> blockees = blockedEventMap.get(blockingSessionID);
        if (blockees != null) {
            SQLWaitEvent blockee = null;
            int displayLevel = blockees.size();
            for (int j = 0; j < displayLevel; j++) {
                blockee = blockees.get(j);
                if (blockee != null) {
                    blockee.setBlockee(relationshipID);
                }
            }
        }
    }

    /**
     * Generates next value for the locking relationship ID
     */
    protected Long generateLockingRelationshipID() {
        // setLockingRelationships calls this once for each blocker it finds among the captured
        // events.
        return getKeyGeneratorDao().generateKey(LOCKING);
    }

    protected boolean isBlockeeEvent(SQLWaitEvent waitEvent) {
        return getBlockeeWaitEventList().contains(waitEvent.getWaitEvent());
    }

    /**
     * The subclass supplies the handler for the database type; init stores it and doQP hands each
     * result set to it.
     */
    public abstract QuickPollResultSetHandler getQuickPollResultSetHandler(
            DatabaseType dbType);

    /**
     * Called on every doQP to get the SQL text to prepare.
     */
    public abstract String getQuickPollQuery();

    public KeyGeneratorDao getKeyGeneratorDao() {
        return keyGeneratorDao;
    }

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    public ModuleDisplayNameLookupDao getModuleDisplayNameLookupDao() {
        return moduleDisplayNameLookupDao;
    }

    public void setModuleDisplayNameLookupDao(
            ModuleDisplayNameLookupDao moduleDisplayNameLookupDao) {
        this.moduleDisplayNameLookupDao = moduleDisplayNameLookupDao;
    }

    public QuickPollExclusionsDao getQuickPollExclusionsDao() {
        return quickPollExclusionsDao;
    }

    public void setQuickPollExclusionsDao(
            QuickPollExclusionsDao quickPollExclusionsDao) {
        this.quickPollExclusionsDao = quickPollExclusionsDao;
    }

    public SQLWaitEventDao getSqlWaitEventDao() {
        return sqlWaitEventDao;
    }

    public void setSqlWaitEventDao(SQLWaitEventDao sqlWaitEventDao) {
        this.sqlWaitEventDao = sqlWaitEventDao;
    }

    public void setDigestService(DigestService digestService) {
        this.digestService = digestService;
    }

    public DigestService getDigestService() {
        return this.digestService;
    }

    public void setSqlExampleService(SqlExamplePollService sqlExampleService) {
        this.sqlExampleService = sqlExampleService;
    }

    public SqlExamplePollService getSqlExampleService() {
        return this.sqlExampleService;
    }

    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    protected SQLExceptionTranslator getExceptionTranslator() {
        // Built on first use from the monitored data source, which it uses to look up that
        // database's error codes; later calls reuse the same instance.
        if (exceptionTranslator == null) {
            exceptionTranslator =
                                new SQLErrorCodeSQLExceptionTranslator(
                                        getMonitoredDatabaseDataSource());
        }
        return exceptionTranslator;
    }

    protected boolean isRealTimeTextPollEnabled() {
        // These parameter getters read the monitored database's parameter on every call; init
        // copies some of them into fields once.
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
                Parameter.SQLTEXT_REAL_TIME_ENABLED).getBoolean();
    }

    protected boolean isLockingEnabled() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
                Parameter.QUICKPOLL_QUERY_LOCK_INFO).getBoolean();
    }

    protected boolean isCollectThreadInfo() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
                Parameter.QUICKPOLL_COLLECT_THREAD_INFO).getBoolean();
    }

    protected int getQuickpollQueryTimeout() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
                Parameter.QUICKPOLL_QUERY_TIMEOUT_SECS).getInteger();
    }

    protected String getQuickPollFakeFromClause() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
                Parameter.QUICKPOLL_FAKE_FROM_CLAUSE).getString();
    }

    protected String getQuickPollWhereClause() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
                Parameter.QUICKPOLL_WHERE_CLAUSE).getString();
    }

    protected boolean isUseEnhancedZeroSqlHashAlgorithm() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
                Parameter.QUICKPOLL_ENHANCED_ZERO_SQLHASH_ALGORITHM)
                .getBoolean();
    }

    protected boolean isMonitorIgnite() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
                Parameter.MONITOR_IGNITE_MONITORING)
                .getBoolean();

    }

    protected String getQuickPollQuery(String selectClause, String fromClause,
            boolean orderByClauseUse, String orderByClause) {
        // Adds the where clause read in init, so before init has run it passes null.
        return getSqlWaitEventDao().getQuickPollQuery(selectClause, fromClause,
                orderByClauseUse, orderByClause, quickPollWhereClause);
    }

    /**
     * Appends the configured fake FROM clause if set, otherwise the given one.
     * 
     * @return true if the fake FROM clause was used
     */
    protected boolean appendFromClause(StringBuffer buf, String fromClause) {
        // Example: a fake clause " dual " becomes "FROM dual " and "from dual" is appended as it
        // stands, since the prefix test upper-cases it; when no fake clause is set, fromClause is
        // appended unchanged with no extra space.
        boolean isUsingFakeTable = false;
        String fakeFromClause = getQuickPollFakeFromClause();
        if (StringUtils.hasText(fakeFromClause)) {
            isUsingFakeTable = true;
            String tmpClause = fakeFromClause.trim();
            if (!tmpClause.toUpperCase().startsWith("FROM ")) {
                buf.append("FROM ");
            }
            buf.append(tmpClause);
            buf.append(" ");
        } else {
            buf.append(fromClause);
        }
        return isUsingFakeTable;
    }

    @Override
    public void setQuickPollIntervalMillis(long millis) {
        // Centis is recomputed only when millis changes, by integer division, e.g. 2500 ms and
        // 2505 ms both give 250; since millis starts at 0, a first call with 0 leaves centis null
        // and doQP's assertion fails.
        if (this.quickPollIntervalMillis != millis)
            quickPollIntervalCentis = millis / 10L;
        this.quickPollIntervalMillis = millis;
    }

    public long getQuickPollIntervalMillis() {
        return quickPollIntervalMillis;
    }

    public Long getQuickPollIntervalCentis() {
        return quickPollIntervalCentis;
    }

    /**
     * Turns one quick-poll result set into wait events and returns how many it fetched, which doQP
     * returns as its count; an SQLException thrown here is translated like a query failure.
     */
    public interface QuickPollResultSetHandler {
        public long process(ResultSet rs, Timestamp currentSystemTime,
                Long quickPollIntervalInCentis) throws SQLException;
    }
}
