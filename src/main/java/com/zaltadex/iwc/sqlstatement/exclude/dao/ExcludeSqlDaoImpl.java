/*
 * Stores SQL exclusions in the CON_EXCLUDED_SQL table through Spring's JdbcTemplate, one row per
 * database id and SQL hash with an exclusion timestamp. Reads of a database's set and of
 * per-database counts go through two Spring caches. Every write that changes rows clears both
 * caches, since both are drawn from the same table. isSqlExcluded bypasses the caches and queries
 * the table directly.
 */
package com.zaltadex.iwc.sqlstatement.exclude.dao;

import com.zaltadex.idc.database.dao.jdbc.AbstractDaoJdbc;
import com.zaltadex.iwc.sqlstatement.exclude.ExcludedSqlStatement;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.intellij.lang.annotations.Language;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.RowCallbackHandler;

public class ExcludeSqlDaoImpl extends AbstractDaoJdbc implements ExcludeSqlDao
{
	@Language("SQL")
	private static final String SQL_SELECT_EXCLUDED_SQLS = "select SQLHASH, EXCLUDE_DATE from CON_EXCLUDED_SQL where DBID=?";

	@Language("SQL")
	private static final String SQL_INSERT_EXCLUDED_SQL = "insert into CON_EXCLUDED_SQL (DBID,SQLHASH,EXCLUDE_DATE) values (?,?,?)";

	@Language("SQL")
	private static final String SQL_DELETE_EXCLUDED_SQL = "delete from CON_EXCLUDED_SQL where DBID=? and SQLHASH=?";

	@Language("SQL")
	private static final String SQL_DELETE_ALL_EXCLUDED_SQLS_FOR_DATABASE = "delete from CON_EXCLUDED_SQL where DBID=?";

	@Language("SQL")
	private static final String SQL_IS_SQL_EXCLUDED = "select count(1) from CON_EXCLUDED_SQL where DBID = ? and SQLHASH = ?";

	@Override
	@Cacheable(cacheNames="excludedSqls", key="{#p0}")
	public Set<ExcludedSqlStatement> getExcludedSqls(final Integer dbId)
	{
		// Rows are collected into a set that is returned unmodifiable, since the cache hands the
		// same instance out on later calls for this dbId.
		final Set<ExcludedSqlStatement> result = new HashSet<>();
		Object[] paramValues = { dbId };
		int[] paramTypes = { Types.INTEGER };
		getJdbcTemplate().query(SQL_SELECT_EXCLUDED_SQLS, paramValues, paramTypes, (RowCallbackHandler) rs ->
		{
			long sqlhash = rs.getLong(1);
			Timestamp excludeTimestamp = rs.getTimestamp(2);
			// A null EXCLUDE_DATE becomes a null exclusion date.
			Date exclusionDate = excludeTimestamp != null ? new Date(excludeTimestamp.getTime()) : null;
			ExcludedSqlStatement excl = new ExcludedSqlStatement(dbId, sqlhash, exclusionDate);
			result.add(excl);
		});
		return Collections.unmodifiableSet(result);
	}

	@Override
	@Cacheable(cacheNames="excludedSqlsCount", key="{#p0}")
	public Map<Integer,Integer> getExcludedSqlsCounts(Set<Integer> databaseIds)
	{
		final Map<Integer,Integer> result = new HashMap<>();
		if (databaseIds == null || databaseIds.isEmpty())
		{
			return Collections.unmodifiableMap(result);			
		}
		// The ids are written into the IN list directly; being Integers they render as plain
		// numbers, so {3, 7} gives DBID in (3,7).
		final StringBuilder idsCSV = new StringBuilder();
		for (Integer dbId : databaseIds)
		{
			if (idsCSV.length() > 0) idsCSV.append(',');
			idsCSV.append(dbId);
		}
		final String SQL = "select DBID, COUNT(SQLHASH) from CON_EXCLUDED_SQL where DBID in (" + idsCSV + ") group by DBID";
		// Ids are removed from remainingIds as their rows arrive, and whatever remains gets zero,
		// so ids {3, 7} with only the row 3→2 give {3=2, 7=0}.
		final Set<Integer> remainingIds = new HashSet<>(databaseIds);
		getJdbcTemplate().query(SQL, (RowCallbackHandler) rs ->
		{
			Integer dbId = rs.getInt(1);
			result.put(dbId, rs.getInt(2));
			remainingIds.remove(dbId);
		});
		// databases without any excluded SQL get a count of zero
		remainingIds.forEach((Integer id) -> result.put(id, 0));
		return Collections.unmodifiableMap(result);
	}

	@Override
	public void addExcludedSql(Integer dbId, Long sqlhash)
	{
		// The exclusion time comes from the application clock, not the database.
		Timestamp exclusionDate = new Timestamp(System.currentTimeMillis());
		Object[] paramValues = { dbId, sqlhash, exclusionDate };
		int[] paramTypes = { Types.INTEGER, Types.BIGINT, Types.TIMESTAMP };
		try
		{
			// Caches are cleared only when the insert succeeds; a DataIntegrityViolationException
			// is swallowed and leaves the caches as they were.
			getJdbcTemplate().update(SQL_INSERT_EXCLUDED_SQL, paramValues, paramTypes);
			clearCache();
		} catch(DataIntegrityViolationException e){}
	}

	@Override
	public void removeExcludedSql(Integer dbId, Long sqlhash)
	{
		Object[] paramValues = { dbId, sqlhash };
		int[] paramTypes = { Types.INTEGER, Types.BIGINT };
		int updatedRows = getJdbcTemplate().update(SQL_DELETE_EXCLUDED_SQL, paramValues, paramTypes);
		// Caches are cleared only when a row was actually deleted.
		if(updatedRows > 0)
		{
			clearCache();
		}
	}

	@Override
	public void removeAllExcludedSqlsForDatabase(Integer dbId)
	{
		Object[] paramValues = { dbId };
		int[] paramTypes = { Types.INTEGER };
		int updatedRows = getJdbcTemplate().update(SQL_DELETE_ALL_EXCLUDED_SQLS_FOR_DATABASE, paramValues, paramTypes);
		if(updatedRows > 0)
		{
			clearCache();
		}
	}

	@Override
	public boolean isSqlExcluded(Integer dbId, long sqlHash)
	{
		Integer result = getJdbcTemplate().queryForObject(SQL_IS_SQL_EXCLUDED, Integer.class, dbId, sqlHash);
		// The query counts matching rows, so any nonzero count means the hash is excluded.
		return result != 0;
	}

	/**
	 * Lets the base class trigger the same clearing of both caches.
	 */
	@Override
	protected void flushCache()
	{
		clearCache();
	}

	private void clearCache()
	{
		clearCache("excludedSqls", "excludedSqlsCount");
	}
	
}
