/*
 * Maintains a table for each database, named CON_SQL_MAP_ plus the database id, that links a
 * DB_SQL_ID_HASH and SQL_HASH pair to its DB_SQL_ID and a LAST_SEEN time. persist acts as an
 * upsert: under a lock it refreshes LAST_SEEN for pairs that exist and inserts the rest,
 * committing each chunk in its own transaction, then marks the rows in a cache keyed by row key
 * and database id. hasHashInCache reads that cache, and dedupeSqlMap deletes aged rows of ids
 * stored more than once and evicts them. initDao must find the cache before any of these run.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.SQLHashDao;
import com.zaltadex.idc.database.domain.MySQLDigestInsertStats;
import com.zaltadex.idc.database.domain.SqlHashRow;
import com.zaltadex.ignite.common.dao.DaoUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.ListUtils;
import com.zaltadex.iwc.utils.sql.SQLTranslationManager;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.SimpleKeyGenerator;
import org.springframework.dao.IncorrectUpdateSemanticsDataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.Assert;

/**
 * JDBC implementation of {@link com.zaltadex.idc.database.dao.SQLHashDao}.
 */
public class SQLHashDaoJdbc extends AbstractDaoJdbc implements SQLHashDao {
	/**
	 * Keys are built from the row key plus the database id in addToCache, hasHashInCache and
	 * clearHashesFromCache alike, and the value is only a presence marker.
	 */
	private Cache sqlHashCache;
	/**
	 * Counts the rows persist inserts and records when; getMySQLDigestInsertStats returns this
	 * same instance, not a snapshot.
	 */
	private final MySQLDigestInsertStats digestInsertStats = new MySQLDigestInsertStats();
	/**
	 * Serialises persist calls on this instance, so concurrent callers never interleave their
	 * update and insert batches.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private PlatformTransactionManager transactionManager;
	private SQLTranslationManager sqlTranslationManager;

	/**
	 * Set the Spring transaction manager.
	 *
	 * @param transactionManager The Spring transaction manager.
	 */
	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public void setSqlTranslationManager(SQLTranslationManager sqlTranslationManager) {
		this.sqlTranslationManager = sqlTranslationManager;
	}

	@Override
	protected void initDao() {
		CacheManager cacheManager = getCacheManager();
		if (cacheManager != null) {
			sqlHashCache = cacheManager.getCache("sqlHashCache");
		}
		// Startup fails here when there is no cache manager or it has no cache named sqlHashCache,
		// because every cache method uses the field directly.
		Assert.notNull(sqlHashCache, "sqlHashCache should not be null");
	}

	@Override
	public List<SqlHashRow> getAllRows() {
		String sql = "select DB_SQL_ID_HASH, SQL_HASH, DB_SQL_ID, LAST_SEEN from CON_SQL_MAP_" + getDatabaseId();
		// LAST_SEEN is selected but not mapped, so each row keeps only the two hashes and the SQL
		// id.
		return getJdbcTemplate().query(sql,
				(rs, rowNum) -> new SqlHashRow(
						rs.getLong("SQL_HASH"),
						rs.getString("DB_SQL_ID"),
						rs.getLong("DB_SQL_ID_HASH")));
	}

	@Override
	public void persist(final List<SqlHashRow> rows) {
		if (rows.isEmpty()) {
			return;
		}

		logger.trace("Processing {} SqlHashRow objects.", rows.size());
		// Process the rows sorted by DB_SQL_ID_HASH so they are always updated in the same order.
		final List<SqlHashRow> distinctRows = rows.stream().sorted(Comparator.comparingLong(SqlHashRow::getDbSqlIdHash)).collect(Collectors.toList());
		TransactionStatus transaction = null;
		// REQUIRES_NEW gives each chunk below its own transaction, committed apart from any
		// caller's transaction, so a later failure leaves the earlier chunks committed.
		DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		lock.lock();
		try {
			int updateCount = 0;
			final int CHUNK_SIZE = 250;

			String updateQuery = "UPDATE CON_SQL_MAP_" + getDatabaseId() + " SET LAST_SEEN = ? where DB_SQL_ID_HASH = ? and SQL_HASH = ?";
			List<Object[]> updateQueryArgs = new ArrayList<>();
			List<SqlHashRow> rowsToUpdate = new ArrayList<>();
			List<SqlHashRow> rowsToInsert = new ArrayList<>();
			int[] updateQueryArgTypes = new int[] {Types.TIMESTAMP, Types.BIGINT, Types.BIGINT};
			// One timestamp is shared by every update and insert in this call.
			Timestamp lastSeenTime = new Timestamp(System.currentTimeMillis());
			// On Oracle, existence is decided up front. Elsewhere, the update batch itself reveals
			// missing rows through update counts of zero.
			if (getRepositoryDatabaseType() == DatabaseType.ORACLE && !distinctRows.isEmpty()) {
				// On Oracle, query for the existing rows and determine insert vs update separately
				List<SqlHashRow> rowsToSkip = new ArrayList<>();
				// 500 rows times two placeholders bind at most 1000 values per lookup. For
				// example, 1200 rows are checked in chunks of 500, 500 and 200.
				int ORACLE_MAX_IN_CLAUSE_PARAMS = 500;
				// Chunk this query to limit the number of params per query
				for (int oracleChunkStart = 0; oracleChunkStart < distinctRows.size(); oracleChunkStart += ORACLE_MAX_IN_CLAUSE_PARAMS) {
					int oracleChunkEnd = Math.min(oracleChunkStart+ORACLE_MAX_IN_CLAUSE_PARAMS, distinctRows.size());
					List<SqlHashRow> oracleChunkedRows = distinctRows.subList(oracleChunkStart, oracleChunkEnd);
					StringBuilder whereClauseBuilder = new StringBuilder();
					List<Object> queryParams = new ArrayList<>();
					for (SqlHashRow distinctRow : oracleChunkedRows) {
						// The pair conditions are joined with or, and the parameters are added in
						// the same pair order.
						whereClauseBuilder.append(whereClauseBuilder.length() == 0 ? "" : "or ").append("(DB_SQL_ID_HASH = ? and SQL_HASH = ?)");
						queryParams.add(distinctRow.getDbSqlIdHash());
						queryParams.add(distinctRow.getSqlHash());
					}
					String oracleExistingQuery = "select DB_SQL_ID_HASH, SQL_HASH from CON_SQL_MAP_" + getDatabaseId() + " where " + whereClauseBuilder;
					SqlRowSet rowSet = getJdbcTemplate().queryForRowSet(oracleExistingQuery, queryParams.toArray());
					while (rowSet.next()) {
						Long dbSqlIdHash = rowSet.getLong("DB_SQL_ID_HASH");
						Long sqlHash = rowSet.getLong("SQL_HASH");
						// Each returned pair is matched back to its input row by value, scanning a
						// chunk of at most 500 rows.
						for (SqlHashRow distinctRow : oracleChunkedRows) {
							if (distinctRow.getDbSqlIdHash().equals(dbSqlIdHash) && distinctRow.getSqlHash().equals(sqlHash)) {
								rowsToSkip.add(distinctRow);
								break;
							}
						}
					}
				}
				// Afterwards rowsToInsert holds the rows not found and distinctRows only those
				// found, so the update loop touches existing rows only; removeAll compares with
				// SqlHashRow.equals.
				rowsToInsert = new ArrayList<>(distinctRows);
				rowsToInsert.removeAll(rowsToSkip);
				distinctRows.removeAll(rowsToInsert);
			}

			int rowsProcessed = 0;
			for (SqlHashRow row : distinctRows) {
				++rowsProcessed;
				Long dbSqlIdHash = row.getDbSqlIdHash();
				Long sqlHash = row.getSqlHash();
				updateQueryArgs.add(new Object[] {lastSeenTime, dbSqlIdHash, sqlHash});
				rowsToUpdate.add(row);
				// A batch is sent every 250 rows and once more at the last row, so 600 rows give
				// batches of 250, 250 and 100.
				if (updateQueryArgs.size() >= CHUNK_SIZE || distinctRows.size() == rowsProcessed) {
					transaction = transactionManager.getTransaction(transactionDefinition);
					int[] updateCounts = getJdbcTemplate().batchUpdate(updateQuery, updateQueryArgs, updateQueryArgTypes);
					// Rows that did not update are collected and inserted below.
					// Only do this when not using Oracle.
					if (getRepositoryDatabaseType() != DatabaseType.ORACLE) {
						// Non-Oracle rows whose update matched nothing are moved into rowsToInsert
						// here.
						updateCount += verifyBatch(rowsToUpdate, rowsToInsert, updateCounts, updateQueryArgs.size());
					}
					transactionManager.commit(transaction);
					updateQueryArgs.clear();
					rowsToUpdate.clear();
				}
			}
			if (getRepositoryDatabaseType() == DatabaseType.ORACLE) {
				// No check per row runs on Oracle, so the count is the number of rows already
				// known to exist.
				updateCount = distinctRows.size();
			}
			logger.trace("Updated {} rows in CON_SQL_MAP_{}", updateCount, getDatabaseId());
			// For any entries that failed to update, insert them...
			rowsToUpdate.clear();
			String insertQuery = "INSERT INTO CON_SQL_MAP_" + getDatabaseId() + " (DB_SQL_ID_HASH, DB_SQL_ID, SQL_HASH, LAST_SEEN) values (?, ?, ?, ?)";
			updateQueryArgs.clear();
			int[] argTypes = new int[]{Types.BIGINT, Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP};
			rowsProcessed = 0;
			int insertCount = 0;
			for (SqlHashRow row : rowsToInsert) {
				++rowsProcessed;
				Long dbSqlIdHash = row.getDbSqlIdHash();
				String dbSqlId = row.getDbSqlId();
				Long sqlHash = row.getSqlHash();
				updateQueryArgs.add(new Object[]{dbSqlIdHash, dbSqlId, sqlHash, lastSeenTime});
				// Inserts use the same 250-row chunking, with one transaction per chunk.
				if (updateQueryArgs.size() >= CHUNK_SIZE || rowsToInsert.size() == rowsProcessed) {
					transaction = transactionManager.getTransaction(transactionDefinition);
					insertCount += DaoUtils.verifyBatchInsertResults(getJdbcTemplate().batchUpdate(insertQuery, updateQueryArgs, argTypes), updateQueryArgs.size());
					transactionManager.commit(transaction);
					updateQueryArgs.clear();
				}
			}

			// Stats change only when something was inserted, so a call that only updates keeps the
			// earlier insert time.
			if (insertCount > 0) {
				digestInsertStats.setLastInsertTime(lastSeenTime.getTime());
				digestInsertStats.incrementInsertCount(insertCount);
			}
			logger.trace("Inserted {} rows into CON_SQL_MAP_{}", insertCount, getDatabaseId());
			rowsToInsert.clear();
		} catch (Exception e) {
			// Rolls back the transaction of the chunk begun last, and chunks committed before it
			// remain in the table.
			if (transaction != null) transactionManager.rollback(transaction);
			throw e;
		} finally {
			lock.unlock();
		}

		// Add to cache after the inserts complete
		for (SqlHashRow sqlHashRow : distinctRows) {
			// Reached only when no exception was thrown, after the lock is released.
			addToCache(sqlHashRow);
		}
	}

	@Override
	public boolean hasHashInCache(SqlHashRow row) {
		Object key = SimpleKeyGenerator.generateKey(row.getKey(), getDatabaseId());
		return getFromCache(sqlHashCache, key) != null;
	}

	@Override
	public int getDuplicateCount() {
		// Counts the DB_SQL_ID_HASH values that occur in more than one row, not the surplus rows:
		// three rows for one hash count as 1.
		String sql = "SELECT COUNT(1) DUPES FROM (SELECT COUNT(1) C FROM CON_SQL_MAP_" + getDatabaseId() + " GROUP BY DB_SQL_ID_HASH HAVING COUNT(1) > 1) D";
		return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
	}

	@Override
	public MySQLDigestInsertStats getMySQLDigestInsertStats() {
		return digestInsertStats;
	}

	@Override
	public int dedupeSqlMap(long timeout) {
		int batchSize = 20000;
		String selectDupesQuery = "SELECT DB_SQL_ID_HASH, DB_SQL_ID, SQL_HASH FROM CON_SQL_MAP_" + getDatabaseId() +
				" WHERE DB_SQL_ID_HASH IN ( SELECT DB_SQL_ID_HASH " +
				" FROM CON_SQL_MAP_" + getDatabaseId() +
				" GROUP BY DB_SQL_ID_HASH HAVING COUNT(1) > 1)";

		// Limit the query to at most batchSize rows
		selectDupesQuery = sqlTranslationManager.getTranslator().createTopNFilterQuery(selectDupesQuery, batchSize);
		// Next select the dupes from the database
		List<SqlHashRow> rows = getJdbcTemplate().query(selectDupesQuery, (rs, rowNum) ->
				new SqlHashRow(rs.getLong("SQL_HASH"), rs.getString("DB_SQL_ID"), rs.getLong("DB_SQL_ID_HASH"))
				);
		int deletedCount = 0;
		if (!rows.isEmpty()) {
			// Deletes every row of the selected id hashes whose LAST_SEEN is before the cutoff,
			// whatever its SQL_HASH, and keeps rows seen more recently.
			final String deleteDupesForIdsQuery = "DELETE FROM CON_SQL_MAP_" + getDatabaseId() +
					" WHERE DB_SQL_ID_HASH IN (:DB_SQL_IDS) AND LAST_SEEN < :LAST_SEEN";
			// Delete any records that are older than the "timeout value" and for the ID hashes already selected
			final Timestamp minLastSeenTimestamp = new Timestamp(System.currentTimeMillis() - timeout);
			Map<String, Object> params = new HashMap<>();
			// Delete in chunks of rows
			int chunkSize = 1000;
			List<List<SqlHashRow>> chunkedDupes = ListUtils.splitList(rows, chunkSize);

			TransactionStatus transaction = null;
			DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			for (List<SqlHashRow> rowsToDedupe : chunkedDupes) {
				// The set collapses rows that share an id hash, so a 1000-row chunk can bind fewer
				// than 1000 values.
				Set<Long> sqlIdHashes = rowsToDedupe.stream().map(SqlHashRow::getDbSqlIdHash).collect(Collectors.toSet());
				// The same map serves every chunk, and put overwrites the previous chunk's values.
				params.put("DB_SQL_IDS", sqlIdHashes);
				params.put("LAST_SEEN", minLastSeenTimestamp);
				try {
					transaction = transactionManager.getTransaction(transactionDefinition);
					deletedCount += getNamedParameterJdbcTemplate().update(deleteDupesForIdsQuery, params);
					transactionManager.commit(transaction);
					// Eviction follows a successful commit and covers every row of the chunk, so
					// later lookups go back to the table.
					clearHashesFromCache(rowsToDedupe);
				} catch (Exception e) {
					// Catching and logging Exception since any one chunk of rows that fail to process should not stop other rows from being processed
					String message = "Error occurred deduping CON_SQL_MAP_" + getDatabaseId() + ". Rolling back transaction and continuing. ";
					if (logger.isTraceEnabled()) {
						logger.trace("{} sqlIdHashes: {}", message, sqlIdHashes, e);
					} else {
						logger.warn("{}{}", message, e.getMessage());
					}
					// The failure may come from commit, after which the transaction is already
					// complete and is not rolled back again.
					if (transaction != null && !transaction.isCompleted()) {
						transactionManager.rollback(transaction);
					}
				}
			}
		}
		return deletedCount;
	}

	/**
	 * Clear the given SQL hashes from the cache.
	 * @param rows to clear from cache
	 */
	private void clearHashesFromCache(final List<SqlHashRow> rows) {
		rows.forEach(row -> {
			Object key = SimpleKeyGenerator.generateKey(row.getKey(), getDatabaseId());
			sqlHashCache.evict(key);
		});
	}

	private void addToCache(final SqlHashRow sqlHashRow) {
		Object key = SimpleKeyGenerator.generateKey(sqlHashRow.getKey(), getDatabaseId());
		sqlHashCache.put(key, Boolean.TRUE);
	}


	@Override
	protected void flushCache() {
		// Clears every entry in the cache, not only the entries keyed with this database id.
		sqlHashCache.clear();
	}

	private int verifyBatch(List<SqlHashRow> rows, List<SqlHashRow> failedRows, int[] counts, int expectedCount) {
		// Each count must line up with its row, because index i maps the count to rows.get(i).
		if (counts.length != expectedCount) {
			throw new IncorrectUpdateSemanticsDataAccessException(
					"Batch insert failed, inserted [" + counts.length + "], expected [" + expectedCount + "]");
		}
		int updateCount = 0;
		for (int i = 0; i < counts.length; ++i) {
			int count = counts[i];
			// A count of 0 means no row matched, so the row goes to the insert list, while
			// SUCCESS_NO_INFO counts as updated. For example, counts 1, 0 and -2 move the second
			// row and return 2.
			if (count < 1 && count != Statement.SUCCESS_NO_INFO) {
				failedRows.add(rows.get(i));
			} else {
				++updateCount;
			}
		}
		return updateCount;
	}

	/**
	 * Get the {@link NamedParameterJdbcTemplate}. It is created once and reused.
	 *
	 * @return The {@link NamedParameterJdbcTemplate}.
	 */
	private NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
		// Created on first use from the plain template and reused afterwards.
		if (namedParameterJdbcTemplate == null) {
			this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());
		}
		return this.namedParameterJdbcTemplate;
	}
}
