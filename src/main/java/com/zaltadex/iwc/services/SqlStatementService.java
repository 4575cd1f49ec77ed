package com.zaltadex.iwc.services;

import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLExampleProperties;
import com.zaltadex.iwc.sqlstatement.SQLProperties;
import com.zaltadex.iwc.sqlstatement.SQLStatistics;
import com.zaltadex.iwc.sqlstatement.SQLText;
import com.zaltadex.iwc.sqlstatement.SqlExecutionData;
import com.zaltadex.iwc.sqlstatement.SqlNameChangeListener;
import com.zaltadex.iwc.sqlstatement.exceptions.SQLNamingException;

import java.util.List;
import java.util.Map;

/**
 * Service to work with SQL statements.
 */
public interface SqlStatementService {

	/**
	 * Stores user-set properties for a SQL statement on the given database; a naming conflict or
	 * invalid name surfaces as SQLNamingException.
	 */
	public abstract void setSQLProperties(MonitoredDatabase monitoredDatabase, SQLProperties sqlProperties) throws SQLNamingException;

	public abstract SQLText getSQLText(MonitoredDatabase monitoredDatabase, String sqlId);

	/**
	 * Looks up the text of one SQL id across several databases, so the same id can be resolved
	 * when it is not known which database holds it.
	 */
	public abstract SQLText getSQLText(MonitoredDatabase[] monitoredDatabases, String sqlId);

	/**
	 * Resolves a SQL hash to its Oracle SQL id on the given database.
	 */
	public abstract String getSQLId(MonitoredDatabase monitoredDatabase, String hash);

	/**
	 * Batch form of getSQLText for many ids on one database, returned as an array.
	 */
	public abstract SQLText[] getSQLText(MonitoredDatabase monitoredDatabase, String sqlIds[]);

	/**
	 * Return map with SQL texts mapped to SQL ids
	 *
	 * @param monitoredDatabase Monitored Database object
	 * @param sqlIds            array of sql ids
	 * @return map with SQL texts mapped to SQL ids
	 */
	public abstract Map<String, SQLText> getSQLTextAsMap(MonitoredDatabase monitoredDatabase, String[] sqlIds);

	/**
	 * Batch lookup of SQL texts for many ids across several databases.
	 */
	public abstract SQLText[] getSQLText(MonitoredDatabase[] monitoredDatabase, String sqlIds[]);

	/**
	 * startDate and endDate bound the period the statistics cover, as long values.
	 */
	public abstract SQLStatistics getSQLStatistics(MonitoredDatabase monitoredDatabase, String sqlId, long startDate, long endDate);

	public SQLProperties getSQLProperties(MonitoredDatabase monitoredDatabase, String sqlId);

	/**
	 * fetchSQLText chooses whether the returned properties also carry the statement's SQL text.
	 */
	public SQLProperties getSQLProperties(MonitoredDatabase monitoredDatabase, String sqlId, boolean fetchSQLText);

	/**
	 * Resolves properties for one SQL id across several databases.
	 */
	public SQLProperties getSQLProperties(MonitoredDatabase[] monitoredDatabases, String sqlId);

	/**
	 * Return list of dimension values for SQL
	 *
	 * @param requestedMonitoredDatabase Monitored Database object
	 * @param requestedDimension         Requested dimension
	 * @param dimensionFilters           List of dimension to filter
	 * @param startDate                  filter for start date
	 * @param endDate                    filter for end date
	 * @return list of dimension values for SQL
	 */
	public abstract List<String> getDimensionListForSql(MonitoredDatabase requestedMonitoredDatabase, DataDimension requestedDimension,
	                                                    String sqlName, Map<DataDimension, String> dimensionFilters,
	                                                    long startDate, long endDate, boolean sortByWaitTime);

	/**
	 * Return map of dimension values for SQL.
	 * <p>
	 * firstDimension - first key level, secondDimension - nested key level
	 *
	 * @param requestedMonitoredDatabase Monitored Database object
	 * @param firstDimension             dimension used for the keys
	 * @param secondDimension            dimension used for the nested values
	 * @param dimensionFilters           List of dimension to filter
	 * @param startDate                  filter for start date
	 * @param endDate                    filter for end date
	 * @return map of dimension values for SQL
	 */
	public abstract Map<String, List<String>> getDimensionMapForSql(MonitoredDatabase requestedMonitoredDatabase,
	                                                                DataDimension firstDimension, DataDimension secondDimension,
	                                                                String sqlName, Map<DataDimension, String> dimensionFilters,
	                                                                long startDate, long endDate, boolean sortByWaitTime);

	/**
	 * displaySQLId chooses whether the SQL id may stand in for a statement that has no name.
	 */
	String getSQLName(MonitoredDatabase monitoredDatabase, String sqlId, boolean displaySQLId);

	/**
	 * Batch form of getSQLName; takes the same displaySQLId choice as the single-id form.
	 */
	String[] getSQLNames(MonitoredDatabase monitoredDatabase, String sqlIds[], boolean displaySQLId);

	/**
	 * Tells whether the given SQL id on this database is trended.
	 */
	boolean isSqlTrended(MonitoredDatabase monitoredDatabase, String sqlId);

	/**
	 * nOfTopSqls caps how many entries come back for the period from startDate to endDate.
	 */
	SqlExecutionData[] getMostExecutedSQL(MonitoredDatabase monitoredDatabase, long startDate, long endDate, int nOfTopSqls);

	/**
	 * Return top SQL with the longest execution time.
	 *
	 * @param monitoredDatabase MonitoredDatabase for which we want to get top sqls
	 * @param startDate         start date
	 * @param endDate           end date
	 * @param nOfTopSqls        number of top SQLs
	 * @return array with top SQLs
	 */
	SqlExecutionData[] getLongestRunningSQL(MonitoredDatabase monitoredDatabase, long startDate, long endDate, int nOfTopSqls);

	/**
	 * Registered listeners are told when a SQL name changes.
	 */
	void addSqlNameChangeListener(SqlNameChangeListener listener);

	/**
	 * Counterpart of addSqlNameChangeListener; pass the same listener instance that was added.
	 */
	void removeSqlNameChangeListener(SqlNameChangeListener listener);

	/**
	 * Return a list of deactivated MonitoredDatabase names associated with the
	 * specified SQL ID.
	 *
	 * @param sqlId the SQL ID
	 * @return the list of names
	 */
	List<String> getDeactivatedDatabaseNames(Integer sqlId);

	/**
	 * Get the list of SQLExampleProperties for the given SQL hash.
	 *
	 * @param database the database
	 * @param sqlHash  the SQL hash
	 * @return the list of SQLExampleProperties
	 */
	List<SQLExampleProperties> getSQLExamplesForHash(MonitoredDatabase database, Long sqlHash);

	/**
	 * Get the SQLExampleProperties for the given SQL hash and example ID.
	 *
	 * @param database the database
	 * @param sqlHash  the SQL hash
	 * @param id       the SQL example ID
	 * @return the SQLExampleProperties
	 */
	SQLExampleProperties getSQLExample(MonitoredDatabase database, Long sqlHash, Long id);

}
