/*
 * Measures the percentage of free transaction log space for each database on SQLSERVER,
 * AZURESQLMI, SYBASE or DB2 servers and records one numeric result per database name. runAlert
 * builds a FreeSpaceDao over either the single monitored data source or, for DB2 watching several
 * databases, a map of one data source per active database. It then may refuse to run when the
 * instance or one of its databases is in single-user mode. getLogFreeSpace dispatches on the
 * database type to a per-platform query, and the finally block closes any per-database data
 * sources the DAO was given.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.datasource.MonitoredDatabaseSingleConnectionDataSource;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.exceptions.AlertExecutionException;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * A threshold alert that monitors free space of database transaction logs.
 */
public class TransactionLogFreeSpaceAlert extends AbstractAlertTask {
	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionLogFreeSpaceAlert.class);
		
	public boolean containsMultipleResults() {
		return true;
	}
	
	protected boolean supportsFiltering() {
		return true;
	}
	
	public AlertResultType getResultType() {
		return AlertResultType.NUMBER;
	}
	
	/**
	 * Only ORACLE and AZURESQLDB are rejected here; any type other than SQLSERVER, AZURESQLMI,
	 * SYBASE or DB2 passes this check but ends in the IllegalArgumentException thrown by
	 * getLogFreeSpace.
	 */
	public boolean supportsDatabaseType(DatabaseType dbType) {
		return (dbType != DatabaseType.ORACLE && dbType != DatabaseType.AZURESQLDB);
	}	

	protected void runAlert() throws Exception {
		FreeSpaceDao dao = null;
		try {
			// DB2 watching several databases gets one data source per active database, because
			// each database is queried separately; otherwise the single monitored data source is
			// used and the DAO's map stays empty.
			if (getDatabase().getDatabaseType() == DatabaseType.DB2 && !getDatabase().isDb2MonitorSingleDatabase()) {
				// check multiple databases 
				List<String> dbNames = Db2Utils.getActiveDatabases(
						getDatabaseDataSource(), getDatabase().getDatabaseVersion());
				dao = new FreeSpaceDao(this.getDatabaseDataSourceMap(dbNames));
			} else {
				dao = new FreeSpaceDao(getDatabaseDataSource());
			}

			// When both a single-user database and a single-user instance are found, the else-if
			// means the database message is the one used.
			if (doCheckForSingleUser()) {
				SingleModeResult result = dao.hasSingeUserDatabase(); 
				if (result.hasSingeUserMode()) {
					StringBuilder alertExceptionMessage = new StringBuilder();
					if (result.hasSingleModeDatabase) {
						alertExceptionMessage.append("This instance has a single-user database ");
						alertExceptionMessage.append("which may cause problems with DPA. ");
					} else if (result.hasSingleModeInstance) {
						alertExceptionMessage.append("This instance is set up as a single-user instance ");
						alertExceptionMessage.append("which may cause problems with DPA. ");
					}
					alertExceptionMessage.append("To run the alert anyway, set the '");
					alertExceptionMessage.append(Parameter.ALERT_CHECK_FOR_SINGLE_USER);
					alertExceptionMessage.append("' property to false.");
					throw new AlertExecutionException(alertExceptionMessage.toString());
				}
			}
			
			// Each entry becomes its own result keyed by database name, which is why
			// containsMultipleResults returns true.
			Map<String, Double> results = dao.getLogFreeSpace();
			for (Map.Entry<String, Double> nextResult : results.entrySet()) {
				String dbName = nextResult.getKey();
				double percentFreeSpace = nextResult.getValue().doubleValue();
				this.addResultValue(dbName, new NumericAlertResultValue(percentFreeSpace, 1));
			}
		} finally {
			// The single-source constructor leaves an empty map, so nothing is closed in that
			// case; this block also runs when the single-user exception is thrown.
			if (dao!=null && dao.getDataSourceMap()!=null) {
				if (dao.getDataSourceMap().size() > 0) {
					this.closeDatabaseDataSourceMap(dao.getDataSourceMap());
				}
			}
		}
	}
	
	/**
	 * Returns false for every type other than SQLSERVER and AZURESQLMI, and also when reading the
	 * parameter fails, so a lookup error lets the alert run rather than blocking it.
	 */
	private boolean doCheckForSingleUser() {
		boolean shouldCheckForSingleUser = false;
		if (this.getDatabaseType() == DatabaseType.SQLSERVER || this.getDatabaseType() == DatabaseType.AZURESQLMI) {
			try {
				shouldCheckForSingleUser = this.getParameterService().getDatabaseParameterValue(
						this.getDatabase().getId(), 
						Parameter.ALERT_CHECK_FOR_SINGLE_USER).getBoolean();
				LOGGER.debug("Check for single-user mode: {} [{}]", shouldCheckForSingleUser, Parameter.ALERT_CHECK_FOR_SINGLE_USER);
			} catch (Exception ex) {
				LOGGER.warn("Error running query for single-user mode. {}", ex.toString());
			}
		}
		return shouldCheckForSingleUser;
	}

	/**
	 * Holds the per-database data sources for the multi-database DB2 case; its JdbcTemplate starts
	 * on one of them and getDB2LogFreeSpace repoints it database by database.
	 */
	private class FreeSpaceDao extends AlertTaskDao {
		Map<String, MonitoredDatabaseSingleConnectionDataSource> dataSourceMap = new HashMap<String, MonitoredDatabaseSingleConnectionDataSource>();

		public Map<String, MonitoredDatabaseSingleConnectionDataSource> getDataSourceMap() {
			return this.dataSourceMap;
		}
		
		FreeSpaceDao(DataSource dataSource) {
			super(dataSource);
		}

		FreeSpaceDao(Map<String, MonitoredDatabaseSingleConnectionDataSource> dataSourceMap) {
			// The map's first entry seeds the base template, and HashMap order decides which entry
			// that is; an empty map makes iterator().next() throw NoSuchElementException.
			super(dataSourceMap.entrySet().iterator().next().getValue());
			this.dataSourceMap = dataSourceMap;
		}

		Map<String, Double> getLogFreeSpace() {
			final DatabaseType databaseType = getDatabase().getDatabaseType();
			if (databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLMI) {
				return getSQLServerFreeSpace();
			} else if (databaseType == DatabaseType.SYBASE) {
				return getSybaseFreeSpace();
			} else if (databaseType == DatabaseType.DB2) {
				return getDB2LogFreeSpace();
			} else {
				throw new IllegalArgumentException("Unsupported database type ["
						+ databaseType + "]");
			}
		}

		/**
		 * The union yields one row counting SINGLE_USER databases and one holding the instance's
		 * IsSingleUser property, and the outer sum folds them into one row; for example two
		 * single-user databases on a multi-user instance give 2 and 0. Any query failure is logged
		 * and leaves both flags false.
		 */
		SingleModeResult hasSingeUserDatabase() {
			final SingleModeResult hasSingleUser = new SingleModeResult();
			try { 
				StringBuilder sql = new StringBuilder();
				sql.append("select sum(A.SINGLE_USER_DB) SINGLE_USER_DB, sum(A.SINGLE_USER_INSTANCE) SINGLE_USER_INSTANCE ");
				sql.append("from (select cast(count(1) as BIGINT) SINGLE_USER_DB, 0 SINGLE_USER_INSTANCE ");
				sql.append("from sys.databases ");
				sql.append("where user_access_desc = 'SINGLE_USER' ");
				sql.append("union all ");
				sql.append("select 0 SINGLE_USER_DB, cast(ServerProperty('IsSingleUser') as BIGINT) SINGLE_USER_INSTANCE) A");
				getJdbcTemplate().query(sql.toString(), 
						new RowCallbackHandler() {
							public void processRow(ResultSet resultSet) throws SQLException {
								long hasSingleModeDatabase = resultSet.getLong(1);
								long hasSingleModeInstance = resultSet.getLong(2);
								if (hasSingleModeDatabase > 0) {
									hasSingleUser.hasSingleModeDatabase = true;
								}
								if (hasSingleModeInstance > 0) {
									hasSingleUser.hasSingleModeInstance = true;
								}
							}
						});
			} catch (Exception e) {
				LOGGER.warn("Error running query for single-user mode. {}", e.toString());
			}
			return hasSingleUser;
		}
		
		/**
		 * Uses the DBCC SQLPERF(LOGSPACE) to retrieve the free space for each
		 * transaction log.
		 */
		private Map<String, Double> getSQLServerFreeSpace() {
			String sql = "DBCC SQLPERF(LOGSPACE)";

			final Map<String, Double> logSpaceMap = new HashMap<String, Double>();

			getJdbcTemplate().query(sql, new RowCallbackHandler() {
				public void processRow(ResultSet resultSet)
						throws SQLException {
					final String dbName = resultSet.getString(1);
					// Column 3 of DBCC SQLPERF(LOGSPACE) is the percentage of log in use, so 37.5
					// used is stored as 62.5 free.
					final double freeSpace = 100 - resultSet.getDouble(3);
					logSpaceMap.put(dbName, freeSpace);
				}
			});
			return logSpaceMap;
		}

		/**
		 * Retrieves the used and free values for each transaction log.
		 */
		@SuppressWarnings("synthetic-access")
		private Map<String, Double> getSybaseFreeSpace() {
			String sql = "sp_spaceused syslogs";
			String[] dbNames = getDatabaseNames(true);

			final Map<String, Double> logSpaceMap = new HashMap<String, Double>();

			for (int i = 0; i < dbNames.length; i++) {
				final String dbName = dbNames[i];
				// A database that setCurrentDatabase cannot switch to is left out of the map
				// rather than reported as zero; sp_spaceused then runs in the database just
				// selected.
				if (setCurrentDatabase(dbName)) {
					getJdbcTemplate().query(sql, new RowCallbackHandler() {
						public void processRow(ResultSet resultSet) throws SQLException {
							final double logSize = resultSet.getDouble(2);
							final double logFree = resultSet.getDouble(3);
							// sp_spaceused syslogs returns total_pages and free_pages in columns 2
							// and 3, so this is the free share of the log; a log size of 0 gives
							// NaN or infinity, not an exception.
							final double percentFree = (logFree / logSize) * 100.0;
							logSpaceMap.put(dbName, Double.valueOf(percentFree));
						}
					});
				}
			}
			return logSpaceMap;
		}

		/**
		 * Retrieves the free space for each transaction log.
		 */
		@SuppressWarnings("synthetic-access")
		private Map<String, Double> getDB2LogFreeSpace() {
			// The version decides both the SQL and how processRow reads each row: 10.5 and later
			// return only the percentage in column 1, older versions return DB_NAME then the
			// percentage. For example 300 available and 100 used gives 300/400*100 = 75.
			final boolean isTenFiveOrHigher = getDatabase().getDatabaseVersion().equalsOrGreater(new int[] {10, 5} );
			String sql = isTenFiveOrHigher ?
					// DB2 10.5 and later: the MON table function MON_GET_TRANSACTION_LOG
					// obtains log usage statistics for the currently connected database.
					"select  (float(logtables.total_log_available)/float(logtables.total_log_used+logtables.total_log_available))*100 " +
					"from table (MON_GET_TRANSACTION_LOG(-2)) as logtables " 
					             :
					// Older versions: the SNAPSHOT_DATABASE table function 
								 // obtains log usage statistics for all the active databases on an Instance. 
					"select DB_NAME, (float(total_log_available)/float(total_log_used+total_log_available))*100 " +
					"from table(SNAPSHOT_DATABASE(CAST(NULL as VARCHAR(1)), -2)) as sntables";
					

			final boolean monitorSingleDatabase = getDatabase().isDb2MonitorSingleDatabase();
			if(monitorSingleDatabase) {
                sql = Db2Utils.convertQueryToSingleDb(sql);
            }
			
			final Map<String, Double> logSpaceMap = new HashMap<String, Double>();
			List<String> dbNames = null;
			// Single-database mode uses only the default database, which has no map entry, so the
			// query runs on the template's current data source; otherwise the active databases are
			// listed again here, separately from the list runAlert used to build the map.
			if(monitorSingleDatabase) {
				dbNames = Collections.singletonList(getDatabase().getDefaultDatabase());
			} else {
				dbNames = Db2Utils.getActiveDatabases(getDatabaseDataSource(), getDatabase().getDatabaseVersion());
			}

			for (final String dbName : dbNames) {
				// A name missing from the map leaves the template on whichever data source it last
				// used, so loop order matters, and the template is not switched back afterwards.
				if (this.dataSourceMap.get(dbName) != null) {
					getJdbcTemplate().setDataSource(this.dataSourceMap.get(dbName));
				}
				getJdbcTemplate().query(sql, new RowCallbackHandler() {
					public void processRow(ResultSet resultSet) throws SQLException {
						double freeSpace = 0.0;
						if (isTenFiveOrHigher) {
							freeSpace = resultSet.getDouble(1);
						} else {
							String rowDbName = resultSet.getString(1);
							// In single-database mode no name check is made, so every row returned
							// is stored under the default database name and the last row wins.
							if (!monitorSingleDatabase && (rowDbName == null || !dbName.equalsIgnoreCase(rowDbName.trim()))) {
								return;
							}
							freeSpace = resultSet.getDouble(2);
						}
						// When the older instance-wide query returns several databases, rows of
						// other databases are skipped so each database keeps its own value.
						logSpaceMap.put(dbName, freeSpace);
					}
				});
			}
			return logSpaceMap;
		}
	}
	
	/**
	 * Both flags start false and only processRow sets them true, so a query that returns no rows
	 * also reports no single-user mode.
	 */
	private class SingleModeResult {
		boolean hasSingleModeDatabase = false;
		boolean hasSingleModeInstance = false;
		public boolean hasSingeUserMode() {
			return (this.hasSingleModeDatabase || this.hasSingleModeInstance);
		}
	}
}
