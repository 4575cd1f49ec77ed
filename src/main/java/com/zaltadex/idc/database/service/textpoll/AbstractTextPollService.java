package com.zaltadex.idc.database.service.textpoll;

import com.zaltadex.idc.database.dao.SQLHashDao;
import com.zaltadex.idc.database.dao.SQLTextDao;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.database.service.TextPollService;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.util.BagCountComparator;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.sqlstatement.SQLTextCache;
import com.telletix.dpa.logging.PeriodicLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.commons.collections.bag.HashBag;
import org.slf4j.MDC;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.SimpleKeyGenerator;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.util.Assert;

public abstract class AbstractTextPollService extends ServiceSupport implements TextPollService, MessageListener {
    private final PeriodicLogger periodicLogger = new PeriodicLogger(logger);

    private SQLExceptionTranslator exceptionTranslator;

    private SQLTextDao sqlTextDao;
    private SQLHashDao sqlHashDao;
    private RepositoryDao repositoryDao;
    private JdbcTemplate jdbcTemplate;
    
    // These caches are used to avoid querying the database for existing sql text and sql id
	private Cache hasSqlTextCache;
	private Cache sqlTextPollExceptionCache;

    private SQLTextCache sqlTextCache;

    // All sql hash object collected within the specified list time are added to this bag for further processing.
    // The collected sql hash in this is unique. The 'count' of occurrence is stored in the Bag itself.
    private HashBag sqlHashBag = new HashBag();

    // The collected sql hash from job is put in a map in the form of <sql hash, sql wait event>
    protected HashMap<Long, SQLWaitEvent> sqlHashMap = new HashMap<>();

    // Comparator for a HashBag
    private BagCountComparator bagCountComparator;

    // Simple counter for rows processed
    private long rowCount;

    public enum SqlTextStatus {NONE, PARTIAL, TEXT, SQLID, BOTH}

    public RepositoryDao getRepositoryDao() {
        return this.repositoryDao;
    }

    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    public SQLTextDao getSqlTextDao() {
        return this.sqlTextDao;
    }

    public void setSqlTextDao(SQLTextDao sqlTextDao) {
        this.sqlTextDao = sqlTextDao;
    }

    public SQLHashDao getSqlHashDao() {
        return this.sqlHashDao;
    }

    public void setSqlHashDao(SQLHashDao sqlHashDao) {
        this.sqlHashDao = sqlHashDao;
    }

    public JdbcTemplate getJdbcTemplate() {
        return this.jdbcTemplate;
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public SQLTextCache getSqlTextCache() {
        return sqlTextCache;
    }

    public void setSqlTextCache(SQLTextCache sqlTextCache) {
        this.sqlTextCache = sqlTextCache;
	}

    public void setCacheManager(CacheManager cm) {
	    if (cm != null) {
	        this.hasSqlTextCache = cm.getCache("hasSqlTextCache");
	        this.sqlTextPollExceptionCache = cm.getCache("sqlTextPollExceptionCache");
	    }
        // These asserts also fail when cm is null, so a cache manager providing both named caches
        // is required.
        Assert.notNull(this.hasSqlTextCache,"hasSqlTextCache should not be null");
        Assert.notNull(this.sqlTextPollExceptionCache,"sqlTextPollExceptionCache should not be null");
	}

	SqlTextStatus getFromHasSqlTextCache(Object sqlHash) {
		// Keys combine the hash with the monitored database id, so the same hash from different
		// databases is cached separately.
		Object key = SimpleKeyGenerator.generateKey(sqlHash, this.monitoredDatabaseProperties.getId());
		Cache.ValueWrapper sqlIdWaitEvent = hasSqlTextCache.get(key);
		return sqlIdWaitEvent == null ? null : (SqlTextStatus) sqlIdWaitEvent.get();
	}
	
	private void putInHasSqlTextCache(Object sqlHash, SqlTextStatus status) {
		Object key = SimpleKeyGenerator.generateKey(sqlHash, this.monitoredDatabaseProperties.getId());
		hasSqlTextCache.put(key, status);
	}
	
	Boolean getSqlTextPollException(Object sqlHash) {
		Object key = SimpleKeyGenerator.generateKey(sqlHash, this.monitoredDatabaseProperties.getId());
		Cache.ValueWrapper sqlIdWaitEvent = sqlTextPollExceptionCache.get(key);
		return sqlIdWaitEvent == null ? null : (Boolean) sqlIdWaitEvent.get();
	}
	
	void putSqlTextPollException(Object sqlHash, Boolean pollException) {
		Object key = SimpleKeyGenerator.generateKey(sqlHash, this.monitoredDatabaseProperties.getId());
		sqlTextPollExceptionCache.put(key, pollException);
	}

    public SQLExceptionTranslator getExceptionTranslator() {
        // The translator is created lazily from the monitored data source the first time it is
        // needed and then reused.
        if (this.exceptionTranslator == null) {
            this.exceptionTranslator = new SQLErrorCodeSQLExceptionTranslator(getMonitoredDatabaseDataSource());
        }
        return this.exceptionTranslator;
    }

    /**
     * Initializes the JDBC template and the bag comparator.
     */
    @Override
    public void init() throws Exception {
        super.init();
        // This replaces any JdbcTemplate set through the setter, binding it to the monitored
        // database's data source.
        this.jdbcTemplate = new JdbcTemplate(getMonitoredDatabaseDataSource());
        this.bagCountComparator = new BagCountComparator(this.sqlHashBag);
    }

    /** Handles an incoming JMS message.
     * Each message carries a list of SQL wait events from the monitored database.
     */
    @Override
    public synchronized void onMessage(Message message) {

        try {

            MDC.put("name", getMonitoredDatabaseProperties().getName()); // MDC logback filter info

            ObjectMessage objectMessage = (ObjectMessage) message;
            // This check runs after the cast, so a non-ObjectMessage fails at the cast with a
            // ClassCastException rather than here.
            Assert.notNull(message, "JMS message should not be null");

            SQLWaitEventList sqlWaitEventList = (SQLWaitEventList) objectMessage.getObject();
            Assert.notNull(sqlWaitEventList, "SQL wait event list should not be null");

            int size = sqlWaitEventList.size();

            // Process a messages on one by one basis.
            for (int i = 0; i < size; i++) {

                SQLWaitEvent sqlWaitEvent = sqlWaitEventList.get(i);
                Assert.notNull(sqlWaitEvent, "SQL wait event should not be null");

                Long sqlHash = sqlWaitEvent.getSqlHash();
                Assert.notNull(sqlHash, "SQL hash should not be null");

                if (!isIgnored(sqlWaitEvent)) {
                    this.sqlHashBag.add(sqlHash);              // Each SQL Hash can occur many times
                    // The event is stored as a clone so the map does not hold the instance from
                    // the message's list.
                    this.sqlHashMap.put(sqlHash, ((SQLWaitEvent)sqlWaitEvent.clone()));   // A later wait event for the same hash replaces the earlier entry.
                }
            }

        } catch (CloneNotSupportedException ce){
            periodicLogger.atError()
                    .atInterval(1000*60*60)
                    .withArguments(ce)
                    .log("SqlWaitEvent not implementing Cloneable.");
            // Rethrowing as a runtime exception passes the failure back to the JMS listener
            // container. The periodic logger limits this log to about once an hour, since
            // 1000*60*60 ms is one hour.
            throw new RuntimeException(ce);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);

        } finally {
            // MDC is cleared in finally so the database name does not carry over to other work on
            // this listener thread.
            MDC.clear();
        }
    }

    /**
     * Implement the basic text poll logic here.
     * Each implementation varies because database have different type of SQL text retrieval mechanism and SQL text format.
     *
     * For the most frequent SQL hashes collected since the last run, the SQL text and SQL ids that are
     * not yet stored are fetched and inserted. Returns the number of SQL text rows inserted.
     */
    @Override
    public synchronized long doTP() {

        this.rowCount = 0; // total count of rows processed in this run

        try {

            Set set = this.sqlHashBag.uniqueSet();
            if (set.size() == 0) {
                // With no hashes collected, zero is returned and the finally block still resets
                // the bag and map.
                return 0L; // nothing to do
            }

            // Get base parameters from database
            int topLimit = getTopLimit();
            int fetchSize = getFetchSize();
            int batchSize = getBatchSize();
            List<Long> list = new ArrayList(set);
            Map<Long, SQLWaitEvent> sqlTextMap = new HashMap<Long, SQLWaitEvent>(batchSize);
            Map<Long, String> sqlIdMap = new HashMap<Long, String>(batchSize);
            List<SQLWaitEvent> sqlTextWaitEventList = new ArrayList<>(fetchSize);
            List<SQLWaitEvent> sqlIdWaitEventList = new ArrayList<>(fetchSize);

            // The bag comparator orders hashes by how often they occurred, so topLimit keeps the
            // most frequent ones. It works against the bag instance given to it in init(), so that
            // instance has to remain the one receiving add() calls.
            list.sort(this.bagCountComparator); // Sort the sql hash by its number of occurence, which is kept in the bag.

            // Loop through just the TOP limit SQL's
            int sqlHashListIndex = 0;
            for (Long sqlHash : list) {

                // The post-increment lets exactly topLimit hashes through. With topLimit 100, the
                // hashes at indexes 0 to 99 are processed and the loop breaks when the index
                // reaches 100. A topLimit of 0 or less processes nothing.
                if (sqlHashListIndex++ >= topLimit) {
                    break;
                }

                // sqlHash is ONLY used to find the record from the map.. then use the data from the WaitEvent.
                SQLWaitEvent sqlWaitEvent = this.sqlHashMap.get(sqlHash);

                // Check the cache, then the database, for what is already stored for this hash
                SqlTextStatus status = getSqlTextStatus(sqlWaitEvent);
                // Without SQL id support, TEXT counts as complete. This matches
                // insertSQLTextBatch, which caches BOTH in that mode.
                if (status == SqlTextStatus.BOTH || (status == SqlTextStatus.TEXT && !isSqlIdSupported())) {
                    continue; // nothing more to fetch
                }

                // Only get SQL Text for sql without full text
                if (status == SqlTextStatus.NONE || status == SqlTextStatus.PARTIAL || status == SqlTextStatus.SQLID) {
                    sqlTextWaitEventList.add(sqlWaitEvent);
                }
                // Only get SQL IDs if supported and we dont have an id yet
                if (isSqlIdSupported() && (status == SqlTextStatus.NONE || status == SqlTextStatus.TEXT)) {
                    sqlIdWaitEventList.add(sqlWaitEvent);
                }

                // Grab text and ids from the database in batches (of fetchSize)
                if ((sqlTextWaitEventList.size() + sqlIdWaitEventList.size()) >= fetchSize) {
                    fetchTextAndIds(sqlTextMap,
                                    sqlIdMap,
                                    sqlTextWaitEventList,
                                    sqlIdWaitEventList);
                }
                if (sqlTextMap.size() >= batchSize) {
                    insertSQLTextBatch(sqlTextMap);
                }
                if (sqlIdMap.size() >= batchSize) {
                    insertSqlIdBatch(sqlIdMap);
                }
            }

            // Process last remaining from the loop
            fetchTextAndIds(sqlTextMap, sqlIdMap, sqlTextWaitEventList, sqlIdWaitEventList);
            if (!sqlTextMap.isEmpty()) {
                insertSQLTextBatch(sqlTextMap);
            }
            if (!sqlIdMap.isEmpty()) {
                insertSqlIdBatch(sqlIdMap);
            }

        } finally {

            // Clear out bags for next batch.
            this.sqlHashBag = Utils.clearHashBag(this.sqlHashBag);

            // Clear out the map, so we don't repeat ourselves.
            this.sqlHashMap = Utils.clearHashMap(this.sqlHashMap);
        }

        return this.rowCount;
    }

    /**
     * Grab text and ids for sql wait events from the database
     */
    private void fetchTextAndIds(Map<Long, SQLWaitEvent> sqlTextMap,
                                 Map<Long, String> sqlIdMap,
                                 List<SQLWaitEvent> sqlTextWaitEventList,
                                 List<SQLWaitEvent> sqlIdWaitEventList) {

        // Allocate memory to store sql even as empty list even we never grab full text
        List<SQLWaitEvent> failures = new ArrayList<>();

        // Only grab full text if we have sql with no text
        if (!sqlTextWaitEventList.isEmpty()) {
            Map<Long, SQLWaitEvent> sqlTextMapAnswer = null;
            sqlTextMapAnswer = getSQLText(sqlTextWaitEventList);
            if (sqlTextMapAnswer != null && !sqlTextMapAnswer.isEmpty()) {
                sqlTextMap.putAll(sqlTextMapAnswer);
            }
            // May not grab ALL full text back in the results, or any text back
            failures = checkForTextFailures(sqlTextWaitEventList, sqlTextMapAnswer);
            sqlTextWaitEventList.clear();
        }
        // Only grab sql ids if supported and we have sql with no id
        if (!sqlIdWaitEventList.isEmpty()) {
            // Dont grab ids for failures (wasted effort)
            for (SQLWaitEvent failure : failures) {
                // Stepping x back after remove() makes sure the element that shifts into slot x is
                // also checked, so duplicates of the same hash all get removed.
                for (int x = 0; x < sqlIdWaitEventList.size(); x++) {
                    if (sqlIdWaitEventList.get(x).getSqlHash().equals(failure.getSqlHash())) {
                        sqlIdWaitEventList.remove(x);
                        x--;
                    }
                }
            }
            Map<Long, String> sqlIdMapAnswer = null;
            sqlIdMapAnswer = getSQLIds(sqlIdWaitEventList);
            if (sqlIdMapAnswer != null && !sqlIdMapAnswer.isEmpty()) {
                sqlIdMap.putAll(sqlIdMapAnswer);
            }
            sqlIdWaitEventList.clear();
        }
    }

    private List<SQLWaitEvent> checkForTextFailures(List<SQLWaitEvent> sqlWaitEventList,
                                                    Map<Long, SQLWaitEvent> sqlTextMapAnswer) {
        List<SQLWaitEvent> failures = new ArrayList<>();
        if (isSqlIdSupported()) {
            // Not all full text will be returned or no text at all may be returned (due to permissions)
            if (sqlTextMapAnswer.size() != sqlWaitEventList.size()) {
                for (SQLWaitEvent sqlWaitEvent2 : sqlWaitEventList) {
                    boolean found = false;
                    if (sqlTextMapAnswer.containsKey(sqlWaitEvent2.getSqlHash())) {
                        found = true;
                    }
                    if (!found) {
                        failures.add(sqlWaitEvent2);
                    }
                }
            }
        }
        return failures;
    }

    protected void insertSQLTextBatch(Map<Long, SQLWaitEvent> batch) {
        getSqlTextDao().insertSQLTextBatch(batch);
        for (Long hash : batch.keySet()) {
            if (logger.isTraceEnabled()) {
                // The trace lookup goes through sqlHashMap, which is only cleared once doTP
                // finishes, so every hash in the batch still has its event here.
                SQLWaitEvent sqlWaitEvent = this.sqlHashMap.get(hash);
                logger.trace("Caching already have text for SQL hash [{}], SQL handle [{}]", hash, sqlWaitEvent.getSqlHandle());
            }
            // With id support, inserting text alone leaves the id still to fetch, so the status
            // becomes TEXT. Otherwise nothing further is needed and it becomes BOTH.
            putInHasSqlTextCache(hash, isSqlIdSupported() ? SqlTextStatus.TEXT : SqlTextStatus.BOTH);
            // Invalidating the SQLTextCache entry for this database and hash means later readers
            // reload the newly inserted text.
            this.sqlTextCache.invalidateRecord(getMonitoredDatabaseProperties().getId(), String.valueOf(hash));
        }
        // Only text rows are counted toward doTP's result. Id rows are never counted.
        this.rowCount += batch.size();
        // The map is cleared after insertion so that doTP can keep reusing it for the next batch.
        batch.clear();
    }

    protected void insertSqlIdBatch(Map<Long, String> batch) {
        getSqlTextDao().insertSQLIdBatch(batch);
        for (Long hash : batch.keySet()) {
            if (logger.isTraceEnabled()) {
                SQLWaitEvent sqlWaitEvent = this.sqlHashMap.get(hash);
                logger.trace("Caching already have text and sql id for SQL hash [{}], SQL handle [{}]", hash, sqlWaitEvent.getSqlHandle());
            }
            putInHasSqlTextCache(hash, SqlTextStatus.BOTH);
        }
        batch.clear();
    }

    public abstract Map<Long, SQLWaitEvent> getSQLText(List<SQLWaitEvent> sqlWaitEventList);

    public abstract Map<Long, String> getSQLIds(List<SQLWaitEvent> sqlWaitEventList);

    public abstract boolean isSqlIdSupported();

    // PARTIAL text polling - assume off
    protected boolean isPartialTextPollSupported() {
        return false;
    }

    /**
     * Subclasses can override this to keep events out of the bag. Ignored hashes are never polled.
     */
    protected boolean isIgnored(SQLWaitEvent waitEvent) {
        return false;
    }

    protected int getBatchSize() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLTEXT_BATCH_SIZE).getInteger();
    }

    protected int getFetchSize() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLTEXT_FETCH_SIZE).getInteger();
    }

    protected int getTopLimit() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLTEXT_TOP_LIMIT).getInteger();
    }

    @Override
    public int getTextPollIntervalMillis() {
        return getMonitoredDatabaseProperties().getTextPollIntervalMillis();
    }

    private SqlTextStatus getSqlTextStatus(SQLWaitEvent sqlWaitEvent) {

        SqlTextStatus answer;
        Long sqlHash = sqlWaitEvent.getSqlHash();
        String sqlHandle = sqlWaitEvent.getSqlHandle();

        SqlTextStatus status = getFromHasSqlTextCache(sqlHash);
        // On a cache miss, the database is asked once and the derived status is cached under the
        // key of hash plus monitored database id. Later runs see the cached value until
        // insertSQLTextBatch or insertSqlIdBatch replaces it.
        if (status == null) {
            Set<SQLTextDao.SQLTextPollStatus> hasSqlTextAndSqlId = getSqlTextDao().hasSqlTextAndSqlId(sqlHash);
            boolean dbHasText = hasSqlTextAndSqlId.contains(SQLTextDao.SQLTextPollStatus.TEXT);
            // When partial polling is on, truncated text is treated as no text so that it gets
            // fetched again. This path never produces PARTIAL; that status can only come from a
            // cached value.
            if (dbHasText && isPartialTextPollSupported()) {
                // Support text querying for partial TEXT (can be re-queried) and check if these were truncated
                dbHasText = !hasSqlTextAndSqlId.contains(SQLTextDao.SQLTextPollStatus.TEXT_TRUNCATED);
            }
            // Without id support, the id is treated as present exactly when the text is. This
            // makes the result either BOTH or NONE.
            boolean dbHasSqlID = dbHasText;
            if (isSqlIdSupported()) {
                // Support text querying for SQL ID's
                dbHasSqlID = hasSqlTextAndSqlId.contains(SQLTextDao.SQLTextPollStatus.SQL_ID);
            }
            logger.trace("hasSqlTextAndSqlId: {}", hasSqlTextAndSqlId);
            logger.trace("isSqlIdSupported  : {}", isSqlIdSupported());
            logger.trace("dbHasText         : {}", dbHasText);
            logger.trace("dbHasSqlID        : {}", dbHasSqlID);
            if (dbHasText && dbHasSqlID) {
                status = SqlTextStatus.BOTH;
                logger.trace("Database has text & sql id for SQL hash [{}], SQL handle [{}]", sqlHash, sqlHandle);
            } else if (dbHasText && !dbHasSqlID) {
                status = SqlTextStatus.TEXT;
                logger.trace("Database has text for SQL hash [{}], SQL handle [{}]", sqlHash, sqlHandle);
            } else if (dbHasSqlID && !dbHasText) {
                status = SqlTextStatus.SQLID;
                logger.trace("Database has text for SQL hash [{}], SQL handle [{}]", sqlHash, sqlHandle);
            } else {
                status = SqlTextStatus.NONE;
                logger.trace("Database does not yet have text or sql id for SQL hash [{}], SQL handle [{}]", sqlHash, sqlHandle);
            }
            putInHasSqlTextCache(sqlHash, status);
            answer = status;
        } else {
            if (logger.isTraceEnabled()) {
                switch (status) {
                    case BOTH:
                        logger.trace("Cache has text & sql id for SQL hash [{}], SQL handle [{}]", sqlHash, sqlHandle);
                        break;
                    case TEXT:
                        logger.trace("Cache has text for SQL hash [{}], SQL handle [{}]", sqlHash, sqlHandle);
                        break;
                    case NONE:
                        logger.trace("Cache does not yet have text or sql id for SQL hash [{}], SQL handle [{}]", sqlHash, sqlHandle);
                        break;
                    case PARTIAL:
                        logger.trace("Cache has partial text for SQL hash [{}], SQL handle [{}]", sqlHash, sqlHandle);
                        break;
                    default:
                        break;
                }
            }
            answer = status;
        }
        return answer;
    }

}
