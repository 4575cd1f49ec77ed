package com.zaltadex.iwc.sqlstatement.exclude;

import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.Map;
import java.util.Set;

/**
 * Manages per-database lists of SQL statements, keyed by SQL hash, that are left out of trend
 * charts.
 */
public interface ExcludeSqlService
{
	/**
	 * Get SQL queries (including exclusion date) excluded from trend charts for one particular database.
	 * 
	 * @param database
	 * @return set of excluded SQL statements (never null)
	 */
	Set<ExcludedSqlStatement> getSqlsExcludedFromTrendCharts(MonitoredDatabase database);

	/**
	 * Returns <code>true</code> if at least one SQL query is excluded for given database.
	 * 
	 * @param database
	 * @return true if any SQL is excluded
	 */
	boolean hasSqlsExcludedFromTrendCharts(MonitoredDatabase database);

	/**
	 * Excludes SQL query from trend charts for given database.
	 * 
	 * @param database
	 * @param sqlhash
	 */
	void excludeSqlFromTrendCharts(MonitoredDatabase database, Long sqlhash);

	/**
	 * Removes SQL query from exclusion table in trend charts for given database.
	 * 
	 * @param database
	 * @param sqlhash
	 */
	void reincludeSqlIntoTrendCharts(MonitoredDatabase database, Long sqlhash);

	/**
	 * Get number of excluded sql statements for every database
	 * @param databases
	 * @return map containing databases pointing to number of excluded sql statements
	 */
	Map<MonitoredDatabase,Integer> getNumbersOfExcludedSqlsFromTrendCharts(Set<MonitoredDatabase> databases);

	/**
	 * Checks if the sql query hash is in the excluded sql query list
	 * @param database
	 * @param sqlhash
	 * @return boolean indicating if sql is excluded
	 */
	boolean isSqlExcluded(MonitoredDatabase database, long sqlhash);

}
