/*
 * Reports free space as a percentage per tablespace for Oracle and Db2. getFreeSpaceQuery picks
 * the SQL by database type and, for Db2, by version. runAlert runs it against one data source, or,
 * when Db2 monitors several databases, against each active database in turn, and turns every
 * name/value pair into a numeric result. Tablespace names that repeat across databases are kept
 * apart by prefixing the database name.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TablespaceFreeSpaceAlert extends AbstractAlertTask {
	/* 
	 * From Db2 10.5 on, MON_GET_TABLESPACE is queried; older versions use SNAPSHOT_TBS_CFG
	 */
	private static final int DB2_API_CHANGE_MAJOR_VERSION = 10;
	private static final int DB2_API_CHANGE_MINOR_VERSION = 5;
	
	@Override
	public AlertResultType getResultType() {
		return AlertResultType.NUMBER;
	}
	
	@Override
	public boolean containsMultipleResults() {
		return true;
	}
	
	@Override
	protected boolean supportsFiltering() {
	    return true;
	}
	
	@Override
	public boolean supportsDatabaseType(DatabaseType type) {
		return type == DatabaseType.ORACLE || type == DatabaseType.DB2;
	}
	
	@Override
	protected void runAlert() throws Exception {
		Map<String, Object> rawValues = null;
		
		String sql = getFreeSpaceQuery();
		
		// On the multi-database Db2 path there is one DAO per active database, and results are
		// merged into a single map, so a later key would overwrite an earlier equal one.
		if( getDatabase().getDatabaseType() == DatabaseType.DB2 && !getDatabase().isDb2MonitorSingleDatabase() ) {
			List<String> databases = Db2Utils.getActiveDatabases(getDatabaseDataSource(), 
				-2, getDatabase().getDatabaseVersion());
			Map<String,AlertTaskDao> databaseDaoMap = getAlertDao(databases);
			rawValues = new HashMap<String, Object>();
			// The rewrite only changes the exact text sntable.tbsp_name, which the 10.5-and-later
			// query selects; e.g. tablespace TS1 in database DB1 becomes DB1.TS1.
			for( String databaseName : databases ) {
				// prefix each tablespace name with its database name
				String dbSql = sql.replace("sntable.tbsp_name", "CONCAT('" + databaseName + ".', sntable.tbsp_name)");
				rawValues.putAll(databaseDaoMap.get(databaseName).runNameValueSql(dbSql));
			}
		} else {		
			// Copying into a map of Object values lets both branches feed the same loop below.
			rawValues = new HashMap<String, Object>(getAlertDao(getDatabaseDataSource()).runNameValueSql(sql));
		}
		
		for (Map.Entry<String, Object> result : rawValues.entrySet()) {
			NumericAlertResultValue resultValue = NumericAlertResultValue.getResultValueFromObject(result.getValue(), null, 1);
			addResultValue(result.getKey(), resultValue);
		}
	}
	
	@Override
	public String getNoResultsReturnedMessage() {
		// Db2 queries only DMS tablespaces, so its empty message names that type.
		if( getDatabaseType() == DatabaseType.ORACLE ) {
			return "No tablespaces found";
		} else {
			return "No database managed tablespaces (DMS) found";
		}
	}
	
	private String getFreeSpaceQuery() {
		DatabaseType dbType = getDatabaseType();
		if( dbType == DatabaseType.ORACLE ) {
    
			StringBuffer queryBuffer = new StringBuffer();
			queryBuffer.append("select ");
			queryBuffer.append("tablespace_name, ");
			// The free percentage is the complement of the used percentage, e.g. 82.5 used gives
			// 17.5.
			queryBuffer.append("100-used_percent ");
			queryBuffer.append("from ");
			queryBuffer.append("dba_tablespace_usage_metrics");

			return queryBuffer.toString();

		} else if( dbType == DatabaseType.DB2 ) {

			StringBuffer queryBuffer = new StringBuffer();
			if (getDatabase().getDatabaseVersion().equalsOrGreater(DB2_API_CHANGE_MAJOR_VERSION, DB2_API_CHANGE_MINOR_VERSION)) {
				queryBuffer.append("select ");
				queryBuffer.append("sntable.tbsp_name, ");
				// A zero page total yields 100.0 instead of dividing by zero; otherwise e.g. 250
				// free of 1000 pages gives 25.0.
				queryBuffer.append("CASE tbsp_total_pages ");
				queryBuffer.append("WHEN 0 THEN 100.0 ");
				queryBuffer.append("ELSE tbsp_free_pages*100.0/tbsp_total_pages ");
				queryBuffer.append("END ");

				queryBuffer.append("from ");
				queryBuffer.append("table(MON_GET_TABLESPACE(CAST(NULL as VARCHAR(1)),-2)) as sntable ");
				queryBuffer.append("where ");
				queryBuffer.append("tbsp_type='DMS'");
			} else {
				queryBuffer.append("select ");
				queryBuffer.append("${concatStart}tablespace_name${concatEnd}, ");
				queryBuffer.append("CASE total_pages ");
				queryBuffer.append("WHEN 0 THEN 100.0 ");
				queryBuffer.append("ELSE free_pages*100.0/total_pages ");
				queryBuffer.append("END ");

				queryBuffer.append("from ");
				queryBuffer.append("table(SNAPSHOT_TBS_CFG(CAST(NULL as VARCHAR(1)), -2)) as sntable ");
				queryBuffer.append("where ");
				queryBuffer.append("tablespace_type=0"); // 0 = database managed tablespace (DMS)
			}
			
			return queryBuffer.toString();

		} else {
			// Any other type fails here, matching supportsDatabaseType, which accepts only Oracle
			// and Db2.
			throw new UnsupportedOperationException("Alert only supported for Db2 and Oracle databases");
		}
	}
}
