/*
 * Detects changes in a database's configuration parameters between runs by comparing current
 * values with a snapshot kept as alert state in the repository. runAlert reads current name/value
 * pairs through DatabaseParameterDao and loads the snapshot through StoredParameterValuesDao. It
 * applies the same inclusion or exclusion filter to both, reports each parameter whose value
 * differs, and writes the merged values back as the new snapshot. Test runs compare and report but
 * never write the snapshot.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertState;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class ParameterChangeAlert extends AbstractAlertTask {

	@Override
	public AlertResultType getResultType() {
		return AlertResultType.BOOLEAN;
	}

	@Override
	protected boolean isFilteringInternal() {
		return true;
	}
	
	@Override
	protected boolean supportsFiltering() {
		return true;
	}

	@Override
	protected void runAlert() throws Exception {
		DatabaseParameterDao daoParameters = new DatabaseParameterDao(getDatabaseDataSource());
		StoredParameterValuesDao daoStoredValues = new StoredParameterValuesDao();
		Map<String, String> currentValues = daoParameters.getParameters();
		// Both maps are filtered the same way, so parameters outside the filter neither raise a
		// change nor survive in the snapshot written below, because setCurrentValues replaces
		// every stored row.
		filterParameters(currentValues);
		Map<String, String> storedValues = daoStoredValues.getCurrentValues();
		filterParameters(storedValues);
		
		// An empty snapshot counts as a first run with nothing to compare, so the result is false.
		// A test run stores nothing here, so the next real run is still a first run.
		if (storedValues.isEmpty()) {
			// On the very first run, the current values are saved and no notification sent
			if (isTestRun()) {
				addResultValue(new BooleanAlertResultValue(false, "Test run of alert"));
			}
			else {
				daoStoredValues.setCurrentValues(currentValues);
				addResultValue(new BooleanAlertResultValue(false, "First run of alert set initial values"));
			}
			return;
		}
		
		StringBuffer message = new StringBuffer("The following parameter changes were detected:\n");
		boolean isChanged = false;
		Map<String, String> newValues = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : currentValues.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// A parameter absent from the snapshot is not reported as a change; it is only
			// recorded in newValues so that later runs compare it.
			if (storedValues.containsKey(key)) {
				// Key found in stored values => compare
				String storedValue = storedValues.get(key);
				if (!StringUtils.equals(value, storedValue)) {
					// Parameter has changed => notification
					isChanged = true;
					message.append("\n\t[").append(key).append("] changed from [").append(storedValue).append("] to [").append(value).append("]");
				}
			}
			newValues.put(key, value);
		}
		// Now we add all old values, but only for those which were not in the current parameters 
		for (Map.Entry<String, String> entry : storedValues.entrySet()) {
			String key = entry.getKey();
			if (!newValues.containsKey(key)) {
				newValues.put(key, entry.getValue());
			}
		}
		
		// Now we update the stored values
		if (!isTestRun()) {
			daoStoredValues.setCurrentValues(newValues);
		}
		
		if (isChanged) {
			addResultValue(new BooleanAlertResultValue(isChanged, message.toString()));
		}
		else {
			// No change => no notification
			addResultValue(new BooleanAlertResultValue(false, "No parameters have changed"));
		}
	}
	
	private void filterParameters(Map<String, String> parameterMap) {
		if (parameterMap.isEmpty()) {
			return;
		}
		// The variable first holds the inclusion list. When one is set, filterIn is false and keys
		// not in the list are removed. Only without an inclusion list is the exclusion list used,
		// with filterIn true so listed keys are removed. Example: inclusion [a] with keys a and b
		// leaves only a. A non-null empty inclusion list disables filtering entirely.
		boolean filterIn = false;
		List<String> exclusionList = getInclusionList();
		if (exclusionList == null) {
			exclusionList = getExclusionList();
			filterIn = true;
		}
		if (exclusionList == null || exclusionList.isEmpty()) {
			return;
		}
		// Keys are copied into an array first so that entries can be removed from the map during
		// the loop.
		String[] keys = parameterMap.keySet().toArray(new String[parameterMap.size()]);
		for (String key : keys) {
			if (exclusionList.contains(key) == filterIn) {
				parameterMap.remove(key);
			}
		}
	}

	private class StoredParameterValuesDao extends JdbcDaoSupport {
		
		private String alertId;
		private Integer databaseId;
		
		/**
		 * Written in place of a null value and turned back into null on read, so parameters with a
		 * null value round-trip through the alert state.
		 */
		private static final String NULL_VALUE = "<NULL>";
		
		StoredParameterValuesDao() {
			setDataSource(getRepositoryDataSource());
			alertId = getAlertId();
			databaseId = getDatabase().getId();
		}
		
		Map<String, String> getCurrentValues() {
			Map<String, String> parameterValues = new HashMap<String, String>();
			// With no alert id there is no stored state, and the empty map sends runAlert into its
			// first-run branch.
			if (alertId == null) {
				return parameterValues;
			}
			for (AlertState state : getAlertStateDao().getAlertStates(Integer.parseInt(alertId), databaseId)) {
				parameterValues.put(state.getName(), NULL_VALUE.equals(state.getValue()) ? null : state.getValue());
			}
			return parameterValues;
		}
		
		void setCurrentValues(Map<String, String> values) {
			// Deletes every stored row for this alert and database before inserting, so the map
			// passed in becomes the whole snapshot.
			getAlertStateDao().deleteAlertState(Integer.parseInt(alertId), databaseId);
			for (Map.Entry<String, String> entry : values.entrySet()) {
				AlertState state = new AlertState();
				state.setAlertId(Integer.parseInt(alertId));
				state.setDatabaseId(databaseId);
				state.setName(entry.getKey());
				state.setValue(entry.getValue() == null ? NULL_VALUE : entry.getValue());
				state.setStateDate(ZonedDateTime.now());
				getAlertStateDao().insertAlertState(state);
			}
		}
		
	}
	
	private class DatabaseParameterDao extends AlertTaskDao {

		DatabaseParameterDao(DataSource dataSource) {
			super(dataSource);
		}
		
		Map<String, String> getParameters() {
			DatabaseType dbType = getDatabase().getDatabaseType();
			String sql = null;
			if (dbType == DatabaseType.DB2) {
				// DB2 10.5 and later read SYSIBMADM.DBMCFG; earlier versions use the
				// get_dbm_config table function.
				if (getDatabase().getDatabaseVersion().equalsOrGreater(new int[] { 10, 5 })) {
					return getDB2ParametersTenFiveOrHigher();
				} else {
					return getDB2Parameters();
				}
			}
			else if (dbType == DatabaseType.ORACLE) {
				sql = "select name,nvl(value,'') value from v$parameter";
			}
			else if (dbType == DatabaseType.SQLSERVER) {
				DatabaseVersion dbVersion = getDatabase().getDatabaseVersion();
				// A missing version is treated like SQL Server 8 or earlier and uses the
				// spt_values/syscurconfigs query.
				if (dbVersion == null || dbVersion.getMajorVersionNumber() <= 8) {
					sql = "select name,r.value from master.dbo.spt_values,master.dbo.syscurconfigs r where type='C' and number=r.config";
				}
				else {
					sql = "select name,value from sys.configurations";
				}
			} 
			else if (dbType == DatabaseType.AZURESQLDB || dbType == DatabaseType.AZURESQLMI) {
				sql = "select name,CONVERT(VARCHAR(1000),value) value from sys.configurations";
			}
			else if (dbType == DatabaseType.SYBASE) {
				sql = "select name,value from sysconfigures";
			}
			else if (dbType == DatabaseType.POSTGRESQL) {
				sql = "select name, setting as value from pg_catalog.pg_settings";
			}
			else {
				throw new IllegalArgumentException("Not a supported database type [" + dbType + "]");
			}
			// Each non-DB2 query selects the name as its first column and the value as its second
			// before the SQL goes to runNameValueSql.
			return runNameValueSql(sql);

		}
		
		private Map<String,String> getDB2Parameters() {
			String sql = "select * from table(get_dbm_config()) as mysnap2 where DBMCONFIG_TYPE=1";
			final Map<String,String> paramMap = new HashMap<String,String>();
			getJdbcTemplate().query(sql, new RowCallbackHandler() {
				
				public void processRow(ResultSet rs) throws SQLException {
					ResultSetMetaData md = rs.getMetaData();
					int count = md.getColumnCount();
					// Each column of a DBMCONFIG_TYPE=1 row becomes a parameter named after that
					// column, with the type column skipped. If several rows come back, later rows
					// overwrite earlier ones.
					for (int i = 1; i <= count; i++) {
						String colname = md.getColumnName(i);
						if (!colname.equals("DBMCONFIG_TYPE")) {
							paramMap.put(colname, rs.getString(colname));
						}
					}
				}
			});
			return paramMap;
		}
		
		private Map<String,String> getDB2ParametersTenFiveOrHigher() {
			String sql = "SELECT NAME, DEFERRED_VALUE FROM SYSIBMADM.DBMCFG";
			final Map<String,String> paramMap = new HashMap<String,String>();
			getJdbcTemplate().query(sql, new RowCallbackHandler() {
				
				public void processRow(ResultSet rs) throws SQLException {
					String colname = rs.getString("NAME");
					if (!colname.equals("DBMCONFIG_TYPE")) {
						paramMap.put(colname, rs.getString("DEFERRED_VALUE"));
					}
				}
			});
			return paramMap;
		}
	}

	@Override
	public boolean supportsDatabaseType(DatabaseType databaseType) {
		return databaseType == DatabaseType.ORACLE || databaseType == DatabaseType.SQLSERVER
				|| databaseType == DatabaseType.SYBASE || databaseType == DatabaseType.DB2
				|| databaseType == DatabaseType.AZURESQLDB || databaseType == DatabaseType.AZURESQLMI
				|| databaseType == DatabaseType.POSTGRESQL;
	}

}
