/*
 * Declares storage for per-database SQL exclusions: read a database's set or per-database counts,
 * add or remove one hash, drop all of a database's hashes, and test one hash.
 */
package com.zaltadex.iwc.sqlstatement.exclude.dao;

import com.zaltadex.iwc.sqlstatement.exclude.ExcludedSqlStatement;

import java.util.Map;
import java.util.Set;

public interface ExcludeSqlDao
{
	Set<ExcludedSqlStatement> getExcludedSqls(Integer dbId);

	Map<Integer,Integer> getExcludedSqlsCounts(Set<Integer> databaseIds);

	void addExcludedSql(Integer dbId, Long sqlhash);

	void removeExcludedSql(Integer dbId, Long sqlhash);

	void removeAllExcludedSqlsForDatabase(Integer dbId);

	/**
	 * @param dbId
	 * @param sqlHash
	 * @return boolean indicating if sql is excluded
	 */
	boolean isSqlExcluded(Integer dbId, long sqlHash);
}
