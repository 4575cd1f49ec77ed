/*
 * Collects sample SQL texts per statement hash for one monitored database and stores a capped
 * number of distinct samples. Callers of addExample queue raw samples, and a daemon thread started
 * by init drains that queue in run. It drops samples over the SQL_EXAMPLE_COUNT limit or already
 * cached or pending, and keeps the rest in a pending map. saveExamples passes this object to
 * SaveExampleTaskManager, whose pool thread runs call to take and clear that map, insert new
 * samples in batches and refresh the cache. A stop or destroy event clears all state and queues a
 * sentinel that ends the thread.
 */
package com.zaltadex.idc.database.service.sqlexample;

import com.zaltadex.idc.database.dao.SQLTextExampleDao;
import com.zaltadex.idc.database.domain.DatabaseCommand;
import com.zaltadex.idc.database.events.DatabaseMonitorStateEvent;
import com.zaltadex.idc.database.service.SqlExamplePollService;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.MDC;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.SimpleKeyGenerator;
import org.springframework.context.ApplicationListener;
import org.springframework.util.Assert;

public abstract class AbstractSQLExamplePollService extends ServiceSupport
		implements SqlExamplePollService, Runnable, Callable<Integer>, ApplicationListener<DatabaseMonitorStateEvent> {

	/**
	 * Raw samples waiting for the poll thread; run blocks on take until one arrives.
	 */
	private final BlockingQueue<QueueData> queue = new LinkedBlockingQueue<>();

	/**
	 * True only while run is looping; addExample drops samples while it is false.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * Pending samples per statement hash, written by the poll thread and drained by call on a pool
	 * thread; structural changes go through the write lock of qLock.
	 */
	private final Map<Long, Set<SQLExample>> sqlExampleMap = new ConcurrentHashMap<>();

	private final ReadWriteLock qLock = new ReentrantReadWriteLock();

	private SQLTextExampleDao sqlTextExampleDao;

	private Integer databaseId;

	private Cache sqlExampleCache;

	private int maxSqlExampleCount;

	private SaveExampleTaskManager saveExampleTaskManager;

	@Override
	public void init() throws Exception {
		super.init();
		// The limit is read once here, so later parameter changes take effect only on the next
		// init.
		ParameterValue pv = getParameterService().getDatabaseParameterValue(databaseId, Parameter.SQL_EXAMPLE_COUNT);
		// A missing or empty per-database value falls back to the parameter's default.
		if (pv != null && !pv.isEmpty()) {
			maxSqlExampleCount = pv.getInteger();
		} else {
			maxSqlExampleCount = Parameter.SQL_EXAMPLE_COUNT.getDefaultValueObject().getInteger();
		}
		//start listening at queue
		if(!running.get()) {
			Thread thread = new Thread(this, "SQLExamplePoll-"+databaseId);
			thread.setDaemon(true);
			thread.start();
		}
	}

	@Override
	public long getSqlExamplePollIntervalMillis() {
		// The parameter is in seconds; multiplying by 1_000L gives milliseconds as a long, so 60
		// becomes 60000.
		return parameterService.getDatabaseParameterValue(databaseId, Parameter.SQL_EXAMPLE_POLL_INTERVAL).getInteger() * 1_000L;
	}

	public void setDatabaseId(Integer databaseId) {
		this.databaseId = databaseId;
	}

	public void setSqlTextExampleDao(SQLTextExampleDao sqlTextExampleDao) {
		this.sqlTextExampleDao = sqlTextExampleDao;
	}

	public void setSaveExampleTaskManager(SaveExampleTaskManager saveExampleTaskManager) {
		this.saveExampleTaskManager = saveExampleTaskManager;
	}

	public void setCacheManager(CacheManager cacheManager) {
		if (cacheManager != null) {
			sqlExampleCache = cacheManager.getCache("sqlExampleCache");
		}
		// Fails with IllegalArgumentException when no manager is given or it has no cache named
		// sqlExampleCache, so the cache methods can use the field without null checks.
		Assert.notNull(sqlExampleCache, "sqlExampleCache should not be null");
	}

	public void clearCache() {
		// Removes every entry in the named cache, not only those keyed with this databaseId.
		sqlExampleCache.clear();
	}

	@Override
	public void run() {
		// tries counts consecutive failures; retry marks that the current failure run was already
		// logged, so a run of errors logs once.
		int tries = 0;
		boolean retry = false;
		try {
			running.set(true);
			while (running.get()) {
				QueueData qd = null;
				try {
					qd = queue.take();
					// Both the Long.MIN_VALUE hash and the STOP text must match, so a real sample
					// whose text is STOP is still processed.
					if (Long.valueOf(Long.MIN_VALUE).equals(qd.sqlhash) && "STOP".contentEquals(qd.exampleSqlText)) {
						// stop processing examples. manual restart is required
						break;
					}
					processExampleData(qd);
					// A success resets the failure count, so only consecutive failures end the
					// thread.
					tries = 0;
					retry = false;
				} catch (Exception e) {
					if (!retry) {
						String qdString = qd == null ? "null" : qd.toString();
						logger.error("Error processing sql example queue data for {}", qdString, e);
						retry = true;
						tries = 0;
					}
					tries++;
					// Trace: the first failure logs and sets tries to 1, and the tenth consecutive
					// failure reaches 10 and rethrows, leaving the loop.
					if (tries >= 10) {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			try {
				MDC.put("name", getMonitoredDatabaseProperties().getName());
				logger.error("{} encountered an error processing example queue data.", Thread.currentThread().getName(), e);
				running.set(false);
			} finally {
				MDC.clear();
			}
		} finally {
			// Clearing the flag makes addExample drop new samples and lets a later init start a
			// fresh thread.
			running.set(false);
			try {
				// The database name goes into the logging context only for these messages and is
				// removed in finally.
				MDC.put("name", getMonitoredDatabaseProperties().getName());
				logger.warn("{} has stopped processing examples. Restart the monitor to resume example poll."
					, Thread.currentThread().getName());
			} finally {
				MDC.clear();
			}
		}
	}

	@Override
	public void addExample(Long sqlhash, String exampleSqlText, boolean truncated) {
		// Samples offered after the thread stops are discarded rather than piling up in an unread
		// queue.
		if(running.get()) {
			queue.add(new QueueData(sqlhash, exampleSqlText, truncated));
		}
	}

	@Override
	public void saveExamples() {
		if (sqlExampleMap.isEmpty()) {
			return;
		}
		// The manager ignores a second task for the same database id while one is queued or
		// running.
		saveExampleTaskManager.addSaveExampleTask(this, databaseId);
	}

	@Override
	public Integer call() {
		int insertCount = 0;
		// Taking a snapshot under the lock lets the poll thread keep adding to a fresh map during
		// the slow insert.
		Map<Long, Set<SQLExample>> qMap = emptySQLExamplesMap();
		List<SQLExample> saveList = new ArrayList<SQLExample>(qMap.size());
		Map<Long, Collection<Long>> examplesMap = new HashMap<Long, Collection<Long>>(); // map used to update cache
		Map<Long, Collection<Long>> sqlexamples = getExistingExampleHashes(qMap);
		for (Long sqlhash : qMap.keySet()) {
			Set<SQLExample> examples = qMap.get(sqlhash);
			if (examples == null) {
				continue;
			}

			// A hash with no stored samples gets an empty list, so its first samples are accepted.
			Collection<Long> exampleHashes = sqlexamples.computeIfAbsent(sqlhash,
					k -> new ArrayList<Long>());

			int size = exampleHashes.size();
			// The limit is checked once per hash against samples already stored; samples in the
			// set that repeat a stored example hash are skipped.
			if (size < maxSqlExampleCount) {
				for (SQLExample example : examples) {
					if (!exampleHashes.contains(example.getExampleSqlhash())) {
						saveList.add(example);
						size++;
						// Only hashes that gain a sample are recorded, so the cache loop below
						// touches just those.
						examplesMap.put(sqlhash, exampleHashes);
					}
				}
			}
		}

		logger.trace("Saving sqlExamples: {}", saveList);
		if (!saveList.isEmpty()) {
			int batchSize = getBatchSize();
			List<SQLExample> _saveList = new ArrayList<SQLExample>(batchSize);
			int fromIdx = 0;
			// Example: 25 samples with batch size 10 are inserted as [0,10), [10,20) and [20,25).
			int toIdx = Math.min(saveList.size(), batchSize);
			boolean done = saveList.isEmpty();
			while (!done) {
				List<SQLExample> _saveSublist = saveList.subList(fromIdx, toIdx);
				_saveList.addAll(_saveSublist);
				insertCount += insertSQLExampleBatch(_saveList);
				_saveList.clear();

				// The indexes are advanced before the cache update; _saveSublist still refers to
				// the batch just inserted.
				done = toIdx >= saveList.size();
				if (!done) {
					fromIdx += batchSize;
					toIdx = Math.min(saveList.size(), toIdx + batchSize);
				}

				for (SQLExample se : _saveSublist) {
					Long sqlhash = se.getSqlhash();
					Long exampleHash = se.getExampleSqlhash();
					// update cache
					Collection<Long> exampleHashes = examplesMap.get(sqlhash);
					if (exampleHashes != null && !exampleHashes.contains(exampleHash)) {

						exampleHashes.add(exampleHash);
					}

					addToCache(sqlhash, exampleHashes);
				}
			}
		}

		logger.trace("Inserted {} sql examples", insertCount);
		// Counts the samples passed to the DAO, not rows it reports.
		return insertCount;
	}

	protected int getBatchSize() {
		// Reads the batch size by the monitored database's id rather than the databaseId field.
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLTEXT_BATCH_SIZE).getInteger();
	}

	/**
	 * Subclasses supply the database-specific hash of a sample's text, used to tell samples of one
	 * statement apart.
	 */
	protected abstract Long getSqlExampleHash(String sqlText);

	private int insertSQLExampleBatch(List<SQLExample> _saveList) {
		sqlTextExampleDao.insertSQLExampleBatch(_saveList);
		return _saveList.size();
	}

	private void processExampleData(QueueData qd) {
		Long sqlhash = qd.sqlhash;
		String exampleSqlText = qd.exampleSqlText;
		boolean truncated = qd.isTruncated;

		// A limit of zero turns sample collection off.
		if (maxSqlExampleCount == 0) {
			return;
		}

		// The local name shadows the queue field; this is the pending set for this hash in
		// sqlExampleMap.
		Set<SQLExample> queue = sqlExampleMap.get(sqlhash);

		Collection<Long> cachedExampleHashes = getExampleHashesFromCache(sqlhash);
		int queuesize = queue == null ? 0 : queue.size();
		int dbsize = cachedExampleHashes == null ? 0 : cachedExampleHashes.size();
		// Example: with a limit of 5, 2 pending and 3 cached samples the new sample is ignored.
		if (queuesize + dbsize >= maxSqlExampleCount) {
			logger.trace("Ignoring sqlhash {} because it already has {} examples (pending={}, cached={}).",
					sqlhash, maxSqlExampleCount, queuesize, dbsize);
			return;
		}

		Long hash = getSqlExampleHash(exampleSqlText);
		if (cachedExampleHashes != null && cachedExampleHashes.contains(hash)) {
			logger.trace("Ignoring sqlhash {} because it already exists.", sqlhash);
			return;
		}

		SQLExample se = new SQLExample(sqlhash, hash, exampleSqlText, truncated);
		// SQLExample equality uses only sqlhash and exampleSqlhash, so a pending sample with the
		// same text hash counts as present.
		if (queue != null && queue.contains(se)) {
			logger.trace("Ignoring sqlhash {} because it is already in queue.", sqlhash);
			return;
		}
		addToMap(se);
	}

	private Map<Long, Set<SQLExample>> emptySQLExamplesMap() {
		Map<Long, Set<SQLExample>> qMap = new HashMap<>();
		qLock.writeLock().lock();
		try {
			// The sets are moved, not copied, so addToMap creates new sets for later samples.
			for (Long sqlhash : sqlExampleMap.keySet()) {
				qMap.put(sqlhash, sqlExampleMap.get(sqlhash));
			}
			sqlExampleMap.clear();
		} finally {
			qLock.writeLock().unlock();
		}

		return qMap;
	}

	private void addToMap(SQLExample se) {
		// Holding the write lock keeps a sample from being added between the copy and the clear in
		// emptySQLExamplesMap, where it would be lost.
		qLock.writeLock().lock();
		try {
			Long sqlhash = se.getSqlhash();
			Set<SQLExample> list = sqlExampleMap.get(sqlhash);
			if (list == null) {
				list = new HashSet<>();
			}
			list.add(se);
			sqlExampleMap.put(sqlhash, list);
			logger.trace("Added sqlExample: {}", se);
		} finally {
			qLock.writeLock().unlock();
		}
	}

	private Map<Long, Collection<Long>> getExistingExampleHashes(Map<Long, Set<SQLExample>> qMap) {
		List<Long> dbList = new ArrayList<Long>();
		Map<Long, Collection<Long>> examplesMap = new HashMap<Long, Collection<Long>>();
		for (Long sqlhash : qMap.keySet()) {
			Set<SQLExample> sqlexamples = qMap.get(sqlhash);
			if (sqlexamples != null) {
				Collection<Long> exampleHashes = getExampleHashesFromCache(sqlhash);
				if (exampleHashes == null) {
					// not in cache, needs query db
					dbList.add(sqlhash);
				} else {
					examplesMap.put(sqlhash, exampleHashes);
				}
			}
		}
		if (!dbList.isEmpty()) {
			// Misses are fetched in one DAO call with sorted hashes; hashes the DAO returns
			// nothing for stay uncached and absent from the result.
			Collections.sort(dbList);
			Map<Long, Collection<Long>> dbSqlExamples = sqlTextExampleDao.getExamplesForSqlHashes(dbList);
			examplesMap.putAll(dbSqlExamples);

			// add missing sql examples to cache
			for (Map.Entry<Long, Collection<Long>> entry : dbSqlExamples.entrySet()) {
				addToCache(entry.getKey(), entry.getValue());
			}
		}
		return examplesMap;
	}

	private Collection<Long> getExampleHashesFromCache(Long sqlhash) {
		// The key pairs sqlhash with databaseId, so equal statement hashes from different
		// databases get separate entries.
		Object key = SimpleKeyGenerator.generateKey(sqlhash, databaseId);
		Cache.ValueWrapper wrapper = sqlExampleCache.get(key);
		// Returns null on a cache miss, which callers treat as unknown rather than empty.
		return wrapper == null ? null : (Collection<Long>) wrapper.get();
	}

	private void addToCache(Long sqlhash, Collection<Long> exampleHashes) {
		Object key = SimpleKeyGenerator.generateKey(sqlhash, databaseId);
		sqlExampleCache.put(key, exampleHashes);
	}

	/**
	 * Immutable holder for one queued sample, built by addExample and read by run.
	 */
	private class QueueData {
		final Long sqlhash;
		final String exampleSqlText;
		final boolean isTruncated;

		public QueueData(Long sqlhash, String exampleSqlText, boolean isTruncated) {
			this.sqlhash = sqlhash;
			this.exampleSqlText = exampleSqlText;
			this.isTruncated = isTruncated;
		}

		@Override
		public String toString() {
			return "QueueData [sqlhash=" + sqlhash + ", exampleSqlText=" + exampleSqlText + ", isTruncated=" + isTruncated + "]";
		}
	}

	@Override
	public void onApplicationEvent(DatabaseMonitorStateEvent event) {
		boolean clear = false;
		// Only a stop caused by the STOP command or a destroy clears state; other stopped events
		// leave collection running.
		if (event.isStopped()) {
			clear = event.getDatabaseCommand() == DatabaseCommand.STOP;
		} else if (event.isDestroyed()) {
			clear = true;
		}
		if (clear) {
			queue.clear();
			clearCache();
			// The returned snapshot is discarded, so pending unsaved samples are dropped.
			emptySQLExamplesMap();
			// Queued only if the thread is still running; it makes run leave its loop after the
			// queue is cleared.
			addExample(Long.MIN_VALUE, "STOP", true);
		}
	}
}
