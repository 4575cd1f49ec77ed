/*
 * Declares the data access contract for monitored SQL statements. It covers looking up names,
 * text, ids and statistics, and reading and writing user-given properties. It also lists the
 * dimension values seen for a statement over a time range, ranks statements by execution count or
 * elapsed time, and fetches stored SQL examples. Most lookups are scoped by a MonitoredDatabase or
 * a database id. Statements are addressed either by a string sqlId or by a hash, and getSQLId maps
 * a hash to an id.
 */
package com.zaltadex.iwc.sqlstatement.dao;

import com.zaltadex.idc.database.service.sqlexample.SQLExample;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLProperties;
import com.zaltadex.iwc.sqlstatement.SQLStatistics;
import com.zaltadex.iwc.sqlstatement.SQLText;
import com.zaltadex.iwc.sqlstatement.SqlExecutionData;

import java.util.List;
import java.util.Map;

public interface SqlStatementDao  extends RepositoryAccessingDao
{

	public String getSQLName(String sqlId);

	/**
	 * Returns one name per entry of sqlIds; useSQLIDs chooses whether an SQL id may stand in for a
	 * statement that has no name.
	 */
	public String[] getSQLNames(MonitoredDatabase monDB, String[] sqlIds, boolean useSQLIDs);

	public Map<String, String> getSQLNameByHashMap();

	public Map<String, String> getSQLNameIDByHashMap(Integer databaseID, String[] sqlName);

	public com.zaltadex.iwc.sqlstatement.SQLText getSQLText(MonitoredDatabase monDB, String sqlId);

	/**
	 * Batch form of the single-id getSQLText: it takes a list of ids and returns a map of texts
	 * instead of one SQLText.
	 */
	public Map<String, SQLText> getSQLText(MonitoredDatabase monDB, List<String> sqlIds);

	public String getSQLId(MonitoredDatabase monDB, String sqlHash);

	public SQLStatistics getSQLStatistics(MonitoredDatabase monDB, String sqlId, long startTime, long endTime);

	public SQLProperties getSQLProperties(MonitoredDatabase monitoredDatabase, String sqlId);

	public void setSQLProperties(String sqlId, String sqlName, String sqlDescription);

	public boolean isSQLNameInUse(String sqlName, String sqlHash);

	public List<String> getDimensionListForSql(MonitoredDatabase monDB, DataDimension dataType, String sqlHash,
											   Map<DataDimension, String> filters, long startTime, long endTime, boolean sortByWaitTime);

	/**
	 * Unlike getDimensionListForSql, this takes an extra groupBy dimension and returns lists keyed
	 * by strings rather than a single list.
	 */
	public Map<String, List<String>> getDimensionMapForSql(MonitoredDatabase monDB, DataDimension dimension, DataDimension groupBy,
														  String sqlId, Map<DataDimension, String> filters, long startTime, long endTime,
														  boolean sortByWaitTime);

	public boolean isSqlTrended(Integer id, String sqlText);

	/**
	 * The two ranking methods share a shape: a database, a start and end time, a topN count and a
	 * minimum threshold, which is an int execution count here and a double number of seconds for
	 * getLongestRunningSQL.
	 */
	public SqlExecutionData[] getMostExecutedSQL(MonitoredDatabase db, long startTime, long endTime, int topN, int totalExecutionCountMin);

	public SqlExecutionData[] getLongestRunningSQL(MonitoredDatabase db, long startTime, long endTime, int topN, double elapsedSecondsTotalMin);

	public List<String> getDeactivatedDatabaseNames(Integer id);

	public List<SQLExample> getSQLExamples(Integer databaseID, Long sqlHash);

	public SQLExample getSQLExample(Integer databaseID, Long sqlHash, Long sqlExampleID);
}
