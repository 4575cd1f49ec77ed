/*
 * Collects execution plans for the SQL seen in wait events and stores them in the repository.
 * onMessage receives lists of wait events over JMS and accumulates their plan hashes in a bag,
 * which counts how often each hash occurs, and in a map that holds one event per hash. doPP later
 * drains both: it orders the hashes with the comparator built over the bag, skips hashes that are
 * filtered out or already known from the caches or the DAO, fetches plan rows in fetch-size groups
 * through the subclass's getSQLPlanRows, and writes them in batch-size transactions. Both methods
 * are synchronized on the instance, so accumulation and polling never interleave. Four caches
 * keyed by hash plus monitored database id record plan existence, SQL hash refresh times, plan
 * handles and poll exceptions.
 */
package com.zaltadex.idc.database.service.planpoll;

import com.zaltadex.idc.database.dao.SQLHashDao;
import com.zaltadex.idc.database.dao.SQLPlanDao;
import com.zaltadex.idc.database.domain.SQLPlanAttributeRow;
import com.zaltadex.idc.database.domain.SQLPlanRow;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.database.indexanalysis.dao.RepoIndexAnalysisDao;
import com.zaltadex.idc.database.service.PlanPollService;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.util.BagCountComparator;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.FeatureState;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.sql.DataSource;

import org.apache.commons.collections.bag.HashBag;
import org.slf4j.MDC;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.SimpleKeyGenerator;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.Assert;

public abstract class AbstractPlanPollService extends ServiceSupport implements
		PlanPollService, MessageListener {

	/**
	 * Built lazily by getExceptionTranslator from the monitored data source.
	 */
	private SQLExceptionTranslator exceptionTranslator;

	protected SQLPlanDao sqlPlanDao;
	protected SQLHashDao sqlHashDao;
	protected RepositoryDao repositoryDao;

	protected JdbcTemplate jdbcTemplate;

	private Cache hasSqlPlanCache;
	private Cache hasSqlHashCache;
	private Cache hasSqlPlanHandleCache;
	private Cache sqlPlanPollExceptionCache;
	protected PlatformTransactionManager transactionManager;
	protected PlanNotesTranslator planNotesTranslator;
	protected RepoIndexAnalysisDao repoIndexAnalysisDao;

	/**
	 * Set only by init, for MySQL 8.3 or later.
	 */
	protected boolean isMySQLPlanFormatTwo = false;

	/**
	 * Counts how many wait events referenced each plan hash since the last doPP; doPP replaces it
	 * in its finally block.
	 */
	protected HashBag sqlPlanHashBag = new HashBag();
	/**
	 * One wait event per plan hash; a later event for the same hash overwrites the earlier one.
	 */
	protected HashMap<Long, PlanSqlWaitEvent> sqlPlanHashMap = new HashMap<Long, PlanSqlWaitEvent>();

	protected BagCountComparator bagCountComparator;

	/**
	 * Rows inserted during the current doPP; reset at its start and increased in
	 * insertSQLPlanBatchImpl.
	 */
	protected long rowCount;

	/**
	 * Open only while doPP runs, between createConnection and destroyConnection; subclasses reach
	 * it through getConnection.
	 */
	private Connection _connection;

	/**
	 * True once customizeConnection has run, so destroyConnection knows to call resetConnection
	 * before releasing the connection.
	 */
	private boolean _connectionRequiresReset;

	private FeatureState collectPlanPollPredicates;

	/**
	 * Recomputed on each message from the enabled parameter and PlanUtils.
	 */
	private boolean isPlanPollSupported;

	/**
	 * Set in onMessage and read by doPP, so it reflects the most recent message.
	 */
	DatabaseType dbType;

	public RepositoryDao getRepositoryDao() {
		return repositoryDao;
	}

	public void setRepositoryDao(RepositoryDao repositoryDao) {
		this.repositoryDao = repositoryDao;
	}

	public SQLPlanDao getSqlPlanDao() {
		return sqlPlanDao;
	}

	public void setSqlPlanDao(SQLPlanDao sqlPlanDao) {
		this.sqlPlanDao = sqlPlanDao;
	}

	public SQLHashDao getSqlHashDao() {
		return sqlHashDao;
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * All four caches must exist; a null manager or a missing cache name leaves a field null, and
	 * Assert.notNull then throws IllegalArgumentException.
	 */
	public void setCacheManager(CacheManager cacheManager) {
		if (cacheManager != null) {
			this.hasSqlHashCache = cacheManager.getCache("hasSqlHashCache");
			this.hasSqlPlanCache = cacheManager.getCache("hasSqlPlanCache");
			this.hasSqlPlanHandleCache = cacheManager.getCache("hasSqlPlanHandleCache");
			this.sqlPlanPollExceptionCache = cacheManager.getCache("sqlPlanPollExceptionCache");
		}
		Assert.notNull(hasSqlHashCache, "hasSqlHashCache should not be null");
		Assert.notNull(hasSqlPlanCache, "hasSqlPlanCache should not be null");
		Assert.notNull(hasSqlPlanHandleCache, "hasSqlPlanHandleCache should not be null");
		Assert.notNull(sqlPlanPollExceptionCache, "sqlPlanPollExceptionCache should not be null");
	}

	private boolean isPlanPollEnabled() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
				Parameter.PLANPOLL_ENABLED).getBoolean();
	}

	/**
	 * Every cache helper keys on the hash together with the monitored database id, so equal hashes
	 * from different databases do not share an entry. Null means no entry, which doPP treats
	 * differently from FALSE.
	 */
	Boolean getFromHasSqlPlanCache(Long sqlPlanHash) {
		Object key = SimpleKeyGenerator.generateKey(new Object[] { sqlPlanHash,
				monitoredDatabaseProperties.getId() });
		Cache.ValueWrapper valueWrapper = hasSqlPlanCache.get(key);
		Boolean cacheValue = valueWrapper == null ? null : (Boolean) valueWrapper
				.get();

		return cacheValue;
	}
	
	/**
	 * Returns the refresh time stored for the SQL hash, or null when none is cached.
	 */
	Timestamp getSqlHashFromCache(Long sqlHash) {
		logger.trace("Looking into cache for sqlhash {}", sqlHash);
		Object key = SimpleKeyGenerator.generateKey(new Object[] { sqlHash,
				monitoredDatabaseProperties.getId() });
		Cache.ValueWrapper valueWrapper = hasSqlHashCache.get(key);
		Timestamp cacheValue = valueWrapper == null ? null : (Timestamp) valueWrapper
				.get();

		return cacheValue;
	}

	void putInHasSqlPlanCache(Long sqlPlanHash, Boolean sqlPlanExists) {
		Object key = SimpleKeyGenerator.generateKey(new Object[] { sqlPlanHash,
				monitoredDatabaseProperties.getId() });
		hasSqlPlanCache.put(key, sqlPlanExists);
	}

	void putSqlHashInCache(Long sqlHash, Timestamp refreshTime) {
		Object key = SimpleKeyGenerator.generateKey(new Object[] { sqlHash,
				monitoredDatabaseProperties.getId() });
		hasSqlHashCache.put(key, refreshTime);
	}

	Boolean getFromHasSqlPlanHandleCache(Long sqlPlanHash) {
		Object key = SimpleKeyGenerator.generateKey(new Object[] { sqlPlanHash,
				monitoredDatabaseProperties.getId() });
		Cache.ValueWrapper valueWrapper = hasSqlPlanHandleCache.get(key);
		Boolean hasPlanHandle = valueWrapper == null ? null
				: (Boolean) valueWrapper.get();

		return hasPlanHandle;
	}

	void putInHasSqlPlanHandleCache(Long sqlPlanHash, Boolean hasPlanHandle) {
		Object key = SimpleKeyGenerator.generateKey(new Object[] { sqlPlanHash,
				monitoredDatabaseProperties.getId() });
		hasSqlPlanHandleCache.put(key, hasPlanHandle);
	}

	void removeFromHasSqlPlanHandleCache(Long sqlPlanHash) {
		Object key = SimpleKeyGenerator.generateKey(new Object[] { sqlPlanHash,
				monitoredDatabaseProperties.getId() });
		hasSqlPlanHandleCache.evict(key);
	}

	Boolean getFromSqlPlanPollExceptionCache(Long sqlPlanHash) {
		Object key = SimpleKeyGenerator.generateKey(new Object[] { sqlPlanHash,
				monitoredDatabaseProperties.getId() });
		Cache.ValueWrapper valueWrapper = sqlPlanPollExceptionCache.get(key);

		Boolean hasException = valueWrapper == null ? null
				: (Boolean) valueWrapper.get();

		return hasException;
	}

	void putInSqlPlanPollExceptionCache(Long sqlPlanHash, Boolean hasException) {
		Object key = SimpleKeyGenerator.generateKey(new Object[] { sqlPlanHash,
				monitoredDatabaseProperties.getId() });
		sqlPlanPollExceptionCache.put(key, hasException);
	}

	/**
	 * Created on first call and reused afterwards; the check-then-assign is not synchronized.
	 */
	public SQLExceptionTranslator getExceptionTranslator() {
		if (exceptionTranslator == null) {
			exceptionTranslator = new SQLErrorCodeSQLExceptionTranslator(
					getMonitoredDatabaseDataSource());
		}
		return exceptionTranslator;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public void setPlanNotesTranslator(PlanNotesTranslator planNotesTranslator) {
		this.planNotesTranslator = planNotesTranslator;
	}

	public void setRepoIndexAnalysisDao(RepoIndexAnalysisDao repoIndexAnalysisDao) {
		this.repoIndexAnalysisDao = repoIndexAnalysisDao;
	}

	// ---------------------------------------------------------------------
	// Override ServiceSupport method.
	// ---------------------------------------------------------------------
	@Override
	public void init() throws Exception {
		super.init();

		// Replaces any template injected through setJdbcTemplate with one bound to the monitored
		// database.
		jdbcTemplate = new JdbcTemplate(getMonitoredDatabaseDataSource());
		// The comparator keeps a reference to the bag instance that exists at this point.
		this.bagCountComparator = new BagCountComparator(sqlPlanHashBag);
		// An unrecognized parameter value falls back to AUTO_OFF, which later enables connection
		// customization.
		this.collectPlanPollPredicates = FeatureState.valueOfWithDefault(
				getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
						Parameter.PLANPOLL_COLLECT_PREDICATES).getString(),
				FeatureState.AUTO_OFF);

		// The version must be at least 8.3; for example, 8.3 and 9.0 qualify, while 8.0 does not.
		if ((getMonitoredDatabaseProperties().getCurrentVersion().getDatabaseType() == DatabaseType.MYSQL))
			if (getMonitoredDatabaseProperties().getDatabaseVersion().equalsOrGreater(new int[] { 8, 3 })) {
				this.isMySQLPlanFormatTwo = true;
				logger.debug("MySQL version is equal or greater then 8.3 , setting JSON format to 2 ");
			}

	}

	// ---------------------------------------------------------------------
	// Implement MessageListener method
	// ---------------------------------------------------------------------

	@Override
	public synchronized void onMessage(Message jmsMessage) {
		try {
			// Tags log lines with the monitored database name; the finally block clears it.
			MDC.put("name", getMonitoredDatabaseProperties().getName());
			// A message that is not an ObjectMessage fails here with ClassCastException, which the
			// catch logs and rethrows as RuntimeException.
			ObjectMessage objMsg = (ObjectMessage) jmsMessage;

			Assert.notNull(jmsMessage, "JMS message should not be null");

			SQLWaitEventList sqlWaitEventList = (SQLWaitEventList) objMsg.getObject();

			Assert.notNull(sqlWaitEventList, "SQL wait event list should not be null");
			isPlanPollSupported = isPlanPollEnabled() && PlanUtils
					.isPlanPollSupported(getMonitoredDatabaseProperties().getCurrentVersion());
			dbType = getMonitoredDatabaseProperties().getCurrentVersion().getDatabaseType();

			for (int i = 0, I = sqlWaitEventList.size(); i < I; i++) {

				SQLWaitEvent sqlWaitEvent = sqlWaitEventList.get(i);

				Assert.notNull(sqlWaitEvent, "SQL wait event should not be null");
				Assert.notNull(sqlWaitEvent.getSqlHash(), "SQL hash should not be null");

				if (!isIgnored(sqlWaitEvent) && isPlanPollSupported) {
					// PostgreSQL and MySQL use the SQL hash in place of a plan hash; every other
					// type uses the event's own plan hash.
					Long planHash = DatabaseType.POSTGRESQL != dbType && DatabaseType.MYSQL != dbType
							? sqlWaitEvent.getPlanHash() : sqlWaitEvent.getSqlHash();
					Assert.notNull(planHash, "SQL plan hash should not be null");

					// A repeated hash raises its count in the bag, while the map keeps only the
					// latest event.
					sqlPlanHashBag.add(planHash);
					sqlPlanHashMap.put(planHash, new PlanSqlWaitEvent(sqlWaitEvent));
				}

			}
		} catch (Exception e) {
			// Events added before the failure stay in the bag and map for the next doPP.
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		} finally {
			MDC.clear();
		}
	}

	// ---------------------------------------------------------------------
	// Implement PlanPollService method.
	// ---------------------------------------------------------------------

	@Override
	public synchronized long doPP() throws Exception {
		this.rowCount = 0;

		DataSource dataSource = getMonitoredDatabaseDataSource();
		try {
			Set<Long> planHashSet = sqlPlanHashBag.uniqueSet();

			// With nothing collected, it returns without opening a connection; the finally block
			// still clears the bag and map, and destroyConnection does nothing because _connection
			// is null.
			if (planHashSet.size() == 0)
				return 0;

			int topLimit = getTopLimit();
			int fetchSize = getFetchSize();
			int batchSize = getBatchSize();

			// Plan handles are saved and stale hashes handled before the polling connection is
			// opened.
			savePlanHandles(sqlPlanHashMap.values());
			handleStalePlanHashes();
			
			List<Long> planHashList = new ArrayList<Long>(planHashSet);
			List<PlanSqlWaitEvent> waitEventList = new ArrayList<PlanSqlWaitEvent>(fetchSize);
			List<SQLPlanRow> sqlPlanRowList = new ArrayList<SQLPlanRow>(batchSize);

			_connection = createConnection(dataSource);

			planHashList.sort(this.bagCountComparator);

			// Hashes the DAO marks for refresh bypass the existence checks below, and their old
			// rows are deleted before new ones are inserted.
			Set<Long> planHashesToRefresh = getPlansToRefresh(planHashList);
			if (planHashesToRefresh == null) {
				planHashesToRefresh = Collections.emptySet();
			}

			List<Long> refreshPlanHashList = new ArrayList<Long>(planHashesToRefresh.size());
			logger.trace("Size of plans to refresh list: {} ", planHashesToRefresh.size());

			final Iterator<Long> planHashIterator = planHashList.iterator();
			Integer dbId = getMonitoredDatabaseProperties().getId();
			boolean isDbFilterEnabled = checkDbFilterConfig(dbId);
			// i counts only the hashes that pass the filters, because each filter's i-- undoes the
			// increment. With topLimit 2 and hashes A (filtered), B, C and D: A leaves i at 0, B
			// sets it to 1, C sets it to 2, and D fails 2 < 2. Hashes skipped because a plan
			// already exists still use up the limit.
			for (int i = 0; planHashIterator.hasNext() && i++ < topLimit;) {
				Long planHash = planHashIterator.next();
				PlanSqlWaitEvent waitEvent = sqlPlanHashMap.get(planHash);

				// The wait event's OS user name is treated as the database name for filtering.
				if(isDbFilterEnabled && !checkDbNameSelectedForPlanColln(waitEvent.getOsUsername())) {
					logger.trace("Ignored PlanSqlWaitEvent for plan collection for database [{}].. Monitoring DB Id: [{}].. PlanSqlWaitEvent: [{}] ", waitEvent.getOsUsername(), dbId, waitEvent);
					i--;
					continue;
				}

				if (!planIsValid(waitEvent)) {
					i--;
					continue;
				}

				if (skipPlanExecution(planHash)) {
					i--;
					continue;
				}

				logger.trace("PlanHash to check for refresh plans : {}",planHash);

				Boolean hasSqlPlanHash = getFromHasSqlPlanCache(planHash);

				// The cached value has three states: TRUE means a plan is stored, FALSE means the
				// hash is known to lack one, and null means unknown.
				boolean hasPlanData = hasSqlPlanHash != null && hasSqlPlanHash;
				boolean planDataDoesNotExist = hasSqlPlanHash != null && !hasSqlPlanHash;
				boolean needToRefreshPlan = planHashesToRefresh.contains(planHash);

				// A refresh forces collection whatever the cache says.
				if (needToRefreshPlan) {
					hasPlanData = false;
					planDataDoesNotExist = false;
				}

				if (hasPlanData) {
					// If we have a plan, there is nothing to do here.
					// Continue here so we don't invoke getSqlPlanDao().hasSqlPlan(sqlPlanHash)
					// below which will issue a query to check if a plan exists.
					logger.trace("Cache already has plan for SQL plan hash [{}]", planHash);
					continue;
				}

				// Only hashes in the unknown state query the DAO, and a stored plan is cached as
				// TRUE so later polls skip the query.
				if (!planDataDoesNotExist && !needToRefreshPlan && getSqlPlanDao().hasSqlPlan(planHash)) {
					// We don't have a plan in cache, but we do have a plan in the DB table.
					// Continue so we don't execute the code below which will issue a query to check
					// if a plan needs collection.
					logger.trace("Cache already has plan for SQL plan hash [{}]", planHash);
					putInHasSqlPlanCache(planHash, Boolean.TRUE);
					continue;
				}

				/* insertSQLPlanBatchImpl caches the planhash if successful. */
				if (DatabaseType.POSTGRESQL != dbType && DatabaseType.MYSQL != dbType) {
					if (!planDataDoesNotExist && !needToRefreshPlan) {
						logger.trace("Cache does not yet have plan for SQL plan hash [{}]", planHash);
						putInHasSqlPlanCache(planHash, Boolean.FALSE);
					} else if (needToRefreshPlan) {
						logger.trace("Refreshing plan data for [{}]", planHash);
					} else {
						logger.trace("Cache is aware of planHash but does not yet have plan for SQL plan hash [{}]",
								planHash);
					}
				}

				waitEventList.add(waitEvent);
				if (needToRefreshPlan) {
					refreshPlanHashList.add(planHash);
				}

				// Rows are fetched whenever fetchSize events are queued. The batch threshold
				// counts rows rather than events, because one plan can yield several rows; with
				// fetch size 10 and batch size 25, for example, a batch is written once enough
				// fetches have produced at least 25 rows.
				if (waitEventList.size() >= fetchSize) {
					sqlPlanRowList.addAll(_getSQLPlanRows(waitEventList));

					waitEventList.clear();
				}

				if (sqlPlanRowList.size() >= batchSize) {
					insertSQLPlanBatch(sqlPlanRowList, refreshPlanHashList);
					sqlPlanRowList.clear();
					refreshPlanHashList.clear();
				}
			}

			// Events and rows left below the thresholds are flushed after the loop.
			if (!waitEventList.isEmpty()) {
				sqlPlanRowList.addAll(_getSQLPlanRows(waitEventList));
			}

			if (!sqlPlanRowList.isEmpty()) {
				insertSQLPlanBatch(sqlPlanRowList, refreshPlanHashList);
			}

		} finally {
			// Runs even when a batch fails, so the connection is always reset and released and the
			// next cycle starts with an empty bag and map.
			destroyConnection(dataSource);
			// allow the GC to collect the hashbag since we are done with it
			sqlPlanHashBag = Utils.clearHashBag(sqlPlanHashBag);
			sqlPlanHashMap = Utils.clearHashMap(sqlPlanHashMap);
		}
		return rowCount;
	}

	protected Set<Long> getPlansToRefresh(List<Long> planHashList) {
		List<Long> plansToRefresh = getSqlPlanDao().getPlansToRefresh(planHashList);
		Set<Long> planHashesToRefresh = new HashSet<Long>(plansToRefresh);
		return planHashesToRefresh;
	}

	/**
	 * Deletes the existing plan rows and refresh markers for the given hashes; it is called from
	 * insertSQLPlanBatchImpl, inside the same transaction as the new inserts.
	 */
	protected void processRefresh(List<Long> refreshPlanHashList) {
		if (!refreshPlanHashList.isEmpty()) {
			getSqlPlanDao().deleteSQLPlanRows(refreshPlanHashList);
			getSqlPlanDao().deleteRefreshRows(refreshPlanHashList);
		}
	}

	protected abstract void handleStalePlanHashes();

	protected abstract boolean supportsPlanHandles();

	protected abstract void savePlanHandles(Collection<PlanSqlWaitEvent> planSqlWaitEvents);

	/**
	 * Accepts every event unless a subclass overrides it.
	 */
	protected boolean planIsValid(PlanSqlWaitEvent sqlWaitEvent) {
		return true;
	}

	/**
	 * A null or empty list causes no DAO call.
	 */
	protected void savePlanAttributes(List<SQLPlanAttributeRow> planAttrList) {
		if (planAttrList != null) {
			if (!planAttrList.isEmpty()) {
				getSqlPlanDao().insertSQLPlanAttributesRowsBatch(planAttrList);
			}
		}
	}

	private Connection createConnection(DataSource dataSource) throws SQLException {
		Connection conn = DataSourceUtils.getConnection(dataSource);

		// Customization applies when the major version is 10 or higher and predicate collection is
		// AUTO_OFF or MANUAL_OFF; the flag records that a reset is needed.
		if (isOracle10OrGreater()
				&& (this.collectPlanPollPredicates == FeatureState.AUTO_OFF
						|| this.collectPlanPollPredicates == FeatureState.MANUAL_OFF)) {
			customizeConnection(conn);
			_connectionRequiresReset = true;
		}

		return conn;
	}

	/**
	 * Resets the connection first if it was customized, then releases it and clears the field so a
	 * repeated call does nothing.
	 */
	private void destroyConnection(DataSource dataSource) throws SQLException {
		if (_connection != null) {
			if (_connectionRequiresReset) {
				resetConnection(_connection);
				_connectionRequiresReset = false;
			}

			cleanupDatabaseResources(dataSource, _connection);

			_connection = null;
		}
	}

	protected Connection getConnection() {
		return _connection;
	}

	protected void customizeConnection(Connection c) throws SQLException {
	}

	protected void resetConnection(Connection c) throws SQLException {
	}

	public int getPlanPollIntervalMillis() {
		return getMonitoredDatabaseProperties().getPlanPollIntervalMillis();
	}

	public void insertSQLPlanBatch(final List<SQLPlanRow> sqlPlanList,
			final List<Long> refreshPlanHashList) {

		// REQUIRES_NEW commits each batch on its own, separate from any surrounding transaction.
		DefaultTransactionDefinition def = new DefaultTransactionDefinition(
				TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		TransactionStatus status = transactionManager.getTransaction(def);

		try {
			insertSQLPlanBatchImpl(sqlPlanList, refreshPlanHashList);
			transactionManager.commit(status);
		} catch (Exception ex) {
			if (!status.isCompleted()) {
				transactionManager.rollback(status);
			}

			// Evicts plan-existence entries for every row in the failed batch, because
			// insertSQLPlanBatchImpl may already have cached TRUE before the failure. The rethrow
			// then ends doPP, so the remaining hashes wait for the next cycle.
			for (SQLPlanRow row : sqlPlanList) {
				Object key = SimpleKeyGenerator.generateKey(new Object[] { row.getPlanHash(),
						monitoredDatabaseProperties.getId() });
				hasSqlPlanCache.evict(key);
			}
			throw ex;
		}

	}

	protected void insertSQLPlanBatchImpl(List<SQLPlanRow> sqlPlanRowList,
			List<Long> refreshPlanHashList) {
		DatabaseType dbType = getMonitoredDatabaseProperties().getDatabaseType();

		if (refreshPlanHashList != null && !refreshPlanHashList.isEmpty()) {

			// Each run of consecutive rows with the same hash is checked once, by comparing it
			// with the previous row.
			Long previousPlanHash = null;
			List<Long> hashesToRefresh = new ArrayList<Long>(refreshPlanHashList.size());

			for (SQLPlanRow sqlPlanRow : sqlPlanRowList) {
				Long currentPlanHash = sqlPlanRow.getPlanHash();

				if (!currentPlanHash.equals(previousPlanHash)) {
					if (refreshPlanHashList.contains(sqlPlanRow.getPlanHash())) {
						hashesToRefresh.add(sqlPlanRow.getPlanHash());
					}
				}

				previousPlanHash = currentPlanHash;
			}

			// Narrows the refresh list to hashes that have rows in this batch, so a refreshed plan
			// whose fetch returned nothing keeps its old rows.
			refreshPlanHashList.retainAll(hashesToRefresh);

			processRefresh(refreshPlanHashList);
		}

		getSqlPlanDao().insertSQLPlanRowsBatch(sqlPlanRowList);
		insertSQLPlanAttributesBatch(sqlPlanRowList);

		// Each distinct hash in the batch is cached as present after the rows are written.
		List<Long> distinctPlanHashes = sqlPlanRowList.stream().map(SQLPlanRow::getPlanHash).distinct()
				.collect(Collectors.toList());
		for (Long objPlanHash : distinctPlanHashes) {
			logger.trace("Caching plan for SQL plan hash [{}]", objPlanHash);
			putInHasSqlPlanCache(objPlanHash, Boolean.TRUE);
		}

		_updateSqlHashCache(sqlPlanRowList);

		rowCount += sqlPlanRowList.size();
	}

	// override point at the monitored database level
	protected void insertSQLPlanAttributesBatch(List<SQLPlanRow> sqlPlanRowList) {

	}

	private List<SQLPlanRow> _getSQLPlanRows(List<PlanSqlWaitEvent> waitEventList) {
		return getSQLPlanRows(waitEventList);
	}

	private boolean skipPlanExecution(Long planHash) {
		return probabilityFilterCheck(planHash);
	}

	public abstract boolean probabilityFilterCheck(Long planHash);

	public abstract List<SQLPlanRow> getSQLPlanRows(List<PlanSqlWaitEvent> waitEventList);

	/**
	 * Reads only the enabled parameter, unlike the field of the same name, which also requires
	 * PlanUtils support for the current version.
	 */
	public boolean isPlanPollSupported() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
				Parameter.PLANPOLL_ENABLED).getBoolean();
	}

	protected boolean isIgnored(SQLWaitEvent sqlWaitEvent) {
		return false;
	}

	/**
	 * Checks only the major version number of the current version, not the database type.
	 */
	protected boolean isOracle10OrGreater() {
		return getMonitoredDatabaseProperties().getCurrentVersion().getMajorVersionNumber() >= 10;
	}

	protected int getBatchSize() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
				Parameter.PLANPOLL_BATCH_SIZE).getInteger();
	}

	protected int getFetchSize() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
				Parameter.PLANPOLL_FETCH_SIZE).getInteger();
	}

	protected int getTopLimit() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
				Parameter.PLANPOLL_TOP_LIMIT).getInteger();
	}

	protected int getPlanPollQuerySkipIntervalMillis() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
				Parameter.PLANPOLL_QUERY_SKIP_INTERVAL_MILLIS).getInteger();
	}

	public abstract void updateSqlHashCache(List<SQLPlanRow> sqlPlanRows);

	private void _updateSqlHashCache(List<SQLPlanRow> sqlPlanRows) {
		updateSqlHashCache(sqlPlanRows);
	}

	/**
	 * Returns false by default, so doPP applies no database-name filter unless a subclass
	 * overrides this.
	 */
	protected boolean checkDbFilterConfig(Integer dbid) {
		return false;
	}

	protected boolean checkDbNameSelectedForPlanColln(String dbName) {
		return false;
	}
}
