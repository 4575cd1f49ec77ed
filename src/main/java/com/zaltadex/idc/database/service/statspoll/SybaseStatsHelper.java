package com.zaltadex.idc.database.service.statspoll;

import com.zaltadex.idc.core.timing.domain.SqlStatsTiming;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.exceptions.InvalidDatabaseConfigurationException;
import com.zaltadex.idc.wizard.dao.SybaseSetupDao;
import com.zaltadex.idc.wizard.dao.impl.SybaseSetupDaoImpl;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * This class is used to configure the monitoring of Stored Procedures and Statements in a Sybase database and 
 * to retrieve the related performance data.
 *
 * Data Dictionary Tables<br>
 * - monSysStatements - Tracks SQL statements.
 * 
 */
public class SybaseStatsHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(SybaseStatsHelper.class);

    /**
     * The "confioignite" alias in this query matches the column name the extractor reads.
     */
    public static String COUNT_STATS_QUERY = "select COUNT(1) as confioignite from master..monSysStatement";

	private static String CPUCOUNT_SQL = "select count(1) from master..sysengines where status = 'online'";

	private static IgniteParameterService parameterService;
	
	private static int maxErrorsPerDay = 25;
	
	/** Statement statistics info for each database (uses static method calls) */
	private static HashMap<Integer, SybaseStatsHelper> instanceMap = new HashMap<Integer, SybaseStatsHelper>();

	/** Helper Database info caching for each database */
	private static HashMap<Integer, DatabaseInfo> databaseInfoMap = new HashMap<Integer, DatabaseInfo>();

	/** SQL Statement Tuners, one for each database */
	private static Map<Integer, SQLStatsTuner> tunerMap = new HashMap<Integer, SQLStatsTuner>();

	private static ReentrantLock instanceLock = new ReentrantLock();
	
	/** Database id assigned to this poller */
	private Integer databaseId;

    private SybaseSetupDao sybaseSetupDao;

    private DataSource datasource;

    /** Properties of the monitored database */
    private MonitoredDatabaseProperties monitoredDatabaseProperties;
    
    /** The connection for the stats gathering activity */
    private Connection statsConnection;

    /** The connection for the stats tuner activity */
    private Connection statsTunerConnection;

    /** Last hour for logged tuning info */
    private long lastLoggedTuneInfo = -1L;
    
    /** Count of errors that occurred, used to stop stats poller if there are too many errors */
    private int errorCount;

    /** Date that error count was reset (used to locgically reset error count when a new day begins) */
    private ZonedDateTime errorCountResetDate;
    
    /** Lock shared by the Connections defined above */
    private ReentrantLock connectionLock = new ReentrantLock();

	/** Constructor used by {@link #init}. */
	private SybaseStatsHelper() {
		
	}

	/**
	 * Private Constructor
	 */
	private SybaseStatsHelper(Integer databaseId, DataSource datasource, 
			MonitoredDatabaseProperties monitoredDatabaseProperties) {
		// This removes the cached info so that the flags below, and isStatsEnabled, are read fresh
		// from parameters. The second connection is opened only when the tuner is enabled, so
		// statsTunerConnection may be null.
		connectionLock.lock();
		try {
			this.databaseId = databaseId;
			databaseInfoMap.remove(databaseId);
			this.datasource = datasource;
			this.monitoredDatabaseProperties = monitoredDatabaseProperties;
			statsConnection = DataSourceUtils.getConnection(datasource);
			
			if (isStatsTunerEnabled(databaseId)) {
				statsTunerConnection = DataSourceUtils.getConnection(datasource);
			}
		} finally {
			connectionLock.unlock();
		}
		SybaseSetupDaoImpl sybaseSetupDaoImpl = new SybaseSetupDaoImpl();
        sybaseSetupDaoImpl.setDataSource(datasource);
        this.sybaseSetupDao = sybaseSetupDaoImpl;
        
        boolean monSysExists = false;
        boolean rowsAffectedExists = false;
        if (isStatsEnabled(databaseId)) {
        	// Update monSysExists
        	monSysExists = sybaseSetupDao.monSysStatementExists();
        	if (monSysExists) {
            	// Does 'rows affected' column exists
            	rowsAffectedExists = sybaseSetupDao.rowsAffectedExists();
        	}
        }

        // The detected values are written back as parameters even when stats are disabled. In that
        // case both are stored as false.
        setParameterValue(databaseId, Parameter.SYBASE_MON_SYS_EXISTS, new ParameterValue(monSysExists));
        setParameterValue(databaseId, Parameter.SYBASE_ROWS_AFFECTED, new ParameterValue(rowsAffectedExists));
        DatabaseInfo info = getDatabaseInfo(databaseId);
        info.monSysStatementExists = monSysExists;
        info.rowsAffectedExists = rowsAffectedExists;
	}

	/**
	 * This stores the parameter service and the error limit in static fields shared by all
	 * databases. The returned instance has no database id and no connections.
	 */
	public static SybaseStatsHelper init(IgniteParameterService igniteParameterService, int maxErrors) {
		parameterService = igniteParameterService;
		maxErrorsPerDay = maxErrors;
		SybaseStatsHelper instance = new SybaseStatsHelper();
		return instance;
	}
	
	/** 
	 * Creates an instance for the specified databaseId, replacing any existing one.
	 * @throws SQLException 
	 */
	public static void initializeInstance(Integer databaseId, DataSource datasource, 
			MonitoredDatabaseProperties monitoredDatabaseProperties) throws SQLException {
		instanceLock.lock();
		try {
			SybaseStatsHelper instance = instanceMap.get(databaseId);
			if (instance != null) {
				destroyInstance(databaseId);
			}
			
			instance = new SybaseStatsHelper(databaseId, datasource, monitoredDatabaseProperties);
			instanceMap.put(databaseId, instance);
			
			// Now we can finally check to make sure database needs to be configured
			checkConfigOptions(instance, isStatsEnabled(databaseId));
			
			// Sanity check
			getDatabaseInfo(databaseId);
			// monSysStatementExists is false or null whenever stats are disabled. So for a
			// database with stats off, initialization always ends in this exception, after the
			// instance is already in the map.
			if (getDatabaseInfo(databaseId).monSysStatementExists == null || !getDatabaseInfo(databaseId).monSysStatementExists) {
				throw new SQLException("Error occurred initializing Sybase stats for database id=" + databaseId);
			}
			// Clear the current statements at startup
			clearMonSysStatement(instance);

		} finally {
			instanceLock.unlock();
		}
	}
	

	
	/**
	 * This method will return the statistics of SQL Statements that have been run since the last execution.
	 * Connections and instances are recreated if a communication problem occurs.
	 *
	 * @param databaseId - database id
	 * @param query - statistics query
	 * @param timing - timing information
	 * @return Collection of stored procedure statistics
	 * @throws SQLException 
	 */
	public static Collection<StoredProcedureStat> getStoredProcedureStats(
			Integer databaseId, String query, SqlStatsTiming timing) throws SQLException {
		instanceLock.lock();
		try {
			SybaseStatsHelper instance = instanceMap.get(databaseId);
			if (instance == null) {
				throw new RuntimeException("SybaseStatsHelper not found for database id " + databaseId);
			}
			Statement statement = null;
			ResultSet rs = null;
			instance.connectionLock.lock();
			try {
				// Check for statistics tuning
				if (isStatsTunerEnabled(databaseId)) {
					// Get current row count
					int cnt = getMonSysStatementCount(instance, instance.statsTunerConnection);
					SQLStatsTuner statsTuner = tunerMap.get(databaseId);
					if (statsTuner == null) {
						// Create and add a tuner and update row count stats
						statsTuner = instance.new SQLStatsTuner();
						tunerMap.put(databaseId, statsTuner);
					}
					statsTuner.processStatCount(cnt);
				}
				final DatabaseInfo dbInfo = getDatabaseInfo(databaseId);
				// These flags are Boolean and are unboxed here. If the parameter was never set
				// they stay null, and the unboxing throws NullPointerException.
				boolean includeDbIdInHash = dbInfo.includeDbIdInHash;
				boolean includePipeInHash = dbInfo.includePipeInHash;
				
				Map<Long,StoredProcedureStat> statMap = new HashMap<Long, StoredProcedureStat>();
				// Call extractData for each row and add results to StoredProcedureStats
				statement = instance.statsConnection.createStatement();
				timing.startQuery();
				boolean isStart = true;	
				// Execution time is measured from here to the first row; if the query returns no
				// rows, stopQuery is never called before logQuery.
				rs = statement.executeQuery(query);
				ResultSetExtractor<StoredProcedureStat> statsPollQueryResultsExtractor = new StoredProcedureStatsExtractor(
						includeDbIdInHash, includePipeInHash);
				int dups = 0;
				while (rs.next()) {
					if (isStart) {
						timing.stopQuery();
						isStart = false;
					}
					timing.incrementQueryRowCount();
					StoredProcedureStat stat = statsPollQueryResultsExtractor.extractData(rs);
					// Rows with an empty name, or a name starting with "*", are still counted in
					// the row timing but are never added to the result.
					if (StringUtils.isNotEmpty(stat.getProcName()) && !stat.getProcName().startsWith("*")) {
						// The stat key is a hash of execution details including the name of the store procedure (or sql),
						// the line number, the database id (optional) and pipe values (optional)
						StoredProcedureStat dupStat = statMap.put(stat.getSQLHash(), stat);
						// If duplicate stat key, merge duplicate values of current stat into the statistics
						// for the previous stat record
						if (dupStat != null) {
							stat.mergeStoredProcedureStat(dupStat);
							dups++;
						}
						LOGGER.trace("Retrieved stat record: {}", stat);
					} else {
						LOGGER.trace("Ignoring stat record : {}", stat);
					}
				}
				// Every row that was kept either added a new key or replaced an existing one. So
				// map size plus duplicates equals the number of rows kept, not the number of rows
				// read.
				LOGGER.trace("Retrieved monSystStatement count: {}, duplicates {}", statMap.size() + dups, dups);
				timing.logQuery();
				
				return statMap.values();
			} catch (SQLException e) {
				// handleException either rethrows, throws a RuntimeException, or returns an empty
				// collection when the connection was rebuilt. The lock is still released by the
				// finally block below in every case.
				return handleException(databaseId, instance, e);
			} finally {
				instance.connectionLock.unlock();
				closeStatement(rs, statement);
			}
		} finally {
			instanceLock.unlock();
		}
	}
	
	/**
	 * Handle Exception occuring during call to {@link #getStoredProcedureStats}
	 * 
	 * @param instance - SybaseHelper instance
	 * @param e - SQLException
	 * @return empty collection if the connection was recreated
	 * @throws SQLException 
	 */
	private static Collection<StoredProcedureStat> handleException(Integer databaseId, SybaseStatsHelper instance, SQLException e) throws SQLException {
		// Re-create connection and instance if possible on a connection error
		if (instance != null) {
			try {
				// Check to see if we should reset error counts because its a new day
				ZonedDateTime today = DateTimeUtils.getBeginningOfDay();
				// errorCountResetDate starts as null, so the first error always resets the count
				// to 0 and stamps today's date.
				if (!today.equals(instance.errorCountResetDate)) {
					instance.errorCount = 0;
					instance.errorCountResetDate = today;
				}
				// Increment error count - if we've had too many errors throw exception
				// to generate alert and bailout of SQL Statement polling
				instance.errorCount++;
				// Errors are counted per calendar day. Once the count reaches maxErrorsPerDay (for
				// example 25), stats are disabled and every later failure ends with a
				// RuntimeException.
				if (instance.errorCount >= maxErrorsPerDay) {
					final String msg = "Sybase statistics has exceeded the maximum allowed failures ("
							+ maxErrorsPerDay + "). Statistics will be turned off.";
					// Connections are released only the first time the limit is hit. After
					// disableStats, isStatsEnabled returns false, so this branch is skipped on
					// later errors.
					if (isStatsEnabled(databaseId)) {
						closeConnection(instance.statsConnection, instance.datasource);
						closeConnection(instance.statsTunerConnection, instance.datasource);
						disableStats(databaseId);
					}
					throw new RuntimeException(msg, e);
				}
				// The instance is rebuilt only when a connection test fails. Any other SQL error
				// is counted and then rethrown.
				if (!isInitialized(databaseId)) {
					LOGGER.debug("SybaseStatsHelper encountered a connection error for database id {}: {}",
							databaseId, e.toString());
					// Re-initialize instance
					initializeInstance(databaseId, instance.datasource, instance.monitoredDatabaseProperties);
					// Carry over error counts to the new instance
					SybaseStatsHelper newInstance = instanceMap.get(databaseId);
					// The daily error count carries over to the new instance. Without this, each
					// rebuild would restart the count and the daily limit would never be reached.
					newInstance.errorCount = instance.errorCount;
					newInstance.errorCountResetDate = instance.errorCountResetDate;
					if (isInitialized(databaseId)) {
						LOGGER.debug("Connection for database id {} has been recreated.", databaseId);
						return new ArrayList<StoredProcedureStat>();
					}
				}
			} finally {
				// Replace instance if and only if a new one has not been set as the result of a call to
				// initializeInstance. It will make all new connections so the ones from this instance
				// will not be used.
				instanceMap.putIfAbsent(databaseId, instance);
			}
		}
		
		throw e;
	}


	public static void disableStats(Integer databaseId) {
		DatabaseInfo db = getDatabaseInfo(databaseId);
		db.statsEnabled = Boolean.FALSE;
		db.statsTunerEnabled = Boolean.FALSE;
	}

	public static boolean isStatsEnabled(Integer databaseId) {
		DatabaseInfo db = getDatabaseInfo(databaseId);
		// intializeDatabaseInfo fills fields on the same cached object, so db can be checked again
		// without another lookup. Values that cannot be resolved fall back to false or 0.
		if (db.statsEnabled == null) {
			intializeDatabaseInfo(databaseId);
		}
		if (db.statsEnabled != null) {
			return db.statsEnabled;
		}
		return false;
	}

	public static boolean isStatsTunerEnabled(Integer databaseId) {
		DatabaseInfo db = getDatabaseInfo(databaseId);
		if (db.statsTunerEnabled == null) {
			intializeDatabaseInfo(databaseId);
		}
		if (db.statsTunerEnabled != null) {
			return db.statsTunerEnabled;
		}
		return false;
	}

	/**
	 * @return the interim stats polling interval in seconds
	 */
	 public static int getInterimStatsInterval(Integer databaseId) {
		DatabaseInfo db = getDatabaseInfo(databaseId);
		if (db.statsInterval == null) {
			intializeDatabaseInfo(databaseId);
		}
		if (db.statsInterval != null) {
			return db.statsInterval;
		}
		return 0;
	}
	 	
	/**
	 * @return the interim stats shutdown threshold value
	 */
	 public static int getStatsShutdownThreshold(Integer databaseId) {
		DatabaseInfo db = getDatabaseInfo(databaseId);
		if (db.statsShutdownThreshold == null) {
			intializeDatabaseInfo(databaseId);
		}
		if (db.statsShutdownThreshold != null) {
			return db.statsShutdownThreshold;
		}
		return 0;
	}
	 

	/**
	 * @return true if the 'rows affected' field exists in monSysStatement.
	 */
	public static boolean rowsAffectedExists(Integer databaseId) {
		DatabaseInfo db = getDatabaseInfo(databaseId);
		if (db.rowsAffectedExists == null) {
			intializeDatabaseInfo(databaseId);
		}
		if (db.rowsAffectedExists != null) {
			return db.rowsAffectedExists;
		}
		return false;
	}

	
	/**
	 * Caches the database parameter values for the specified database to minimize database calls.
	 */
	private static void intializeDatabaseInfo(Integer databaseId) {
		DatabaseInfo db = getDatabaseInfo(databaseId);
		// Get values from database parameters
		if (db.statsEnabled == null) {
			ParameterValue val = getParameterValue(databaseId, Parameter.SYBASE_ENABLE_SQLSTATS);
			// A parameter whose string value is null leaves the field null. The next getter call
			// then queries the parameter service again.
			if (val != null && val.getString() != null) {
				db.statsEnabled = val.getBoolean();
			}
		}
		if (db.statsInterval == null) {
			ParameterValue val = getParameterValue(databaseId, Parameter.SYBASE_INTERIM_SQLSTATS_INTERVAL);
			if (val != null && val.getString() != null) {
				db.statsInterval = val.getInteger();
			}
		}
		if (db.statsShutdownThreshold == null) {
			ParameterValue val = getParameterValue(databaseId, Parameter.SYBASE_SQLSTATS_SHUTDOWN_THRESHOLD);
			if (val != null && val.getString() != null) {
				db.statsShutdownThreshold = val.getInteger();
			}
		}
		if (db.monSysStatementExists == null) {
			ParameterValue val = getParameterValue(databaseId, Parameter.SYBASE_MON_SYS_EXISTS);
			if (val != null && val.getString() != null) {
				db.monSysStatementExists = val.getBoolean();
			}
		}
		if (db.rowsAffectedExists == null) {
			ParameterValue val = getParameterValue(databaseId, Parameter.SYBASE_ROWS_AFFECTED);
			if (val != null && val.getString() != null) {
				db.rowsAffectedExists = val.getBoolean();
			}
		}
		if (db.statsTunerEnabled == null) {
			ParameterValue val = getParameterValue(databaseId, Parameter.SYBASE_ENABLE_SQLSTATS_TUNER);
			if (val != null && val.getString() != null) {
				db.statsTunerEnabled = val.getBoolean();
			}
		}
		if (db.includeDbIdInHash == null) {
			ParameterValue val = getParameterValue(databaseId, Parameter.SYBASE_INCLUDE_DBID_IN_HASH);
			if (val != null && val.getString() != null) {
				db.includeDbIdInHash = val.getBoolean();
			}
		}
		if (db.includePipeInHash == null) {
			ParameterValue val = getParameterValue(databaseId, Parameter.SYBASE_INCLUDE_PIPE_IN_HASH);
			if (val != null && val.getString() != null) {
				db.includePipeInHash = val.getBoolean();
			}
		}
		LOGGER.trace("dbInfo: {}", db);
	}
	
	/**
	 * Helper method used to check if for a null reference to ParameterService before making a call to retrieve
	 * a ParameterValue.
	 * 
	 * @param parameter
	 * @return parameter value, or null if the parameter service is not initialized
	 */
	private static ParameterValue getParameterValue(Integer databaseId, Parameter parameter) {
		ParameterValue val = null;
		if (parameterService != null) {
			val = parameterService.getDatabaseParameterValue(databaseId, parameter);
		} else {
			LOGGER.warn("parameterService has not been initialized, stats will not be enabled");
		}
		return val;
	}
	
	/**
	 * Helper method used to check if for a null reference to ParameterService before making a call to set a
	 * ParameterValue.
	 * 
	 * @param parameter
	 */
	private static void setParameterValue(Integer databaseId, Parameter parameter, ParameterValue val) {
		if (parameterService != null) {
			parameterService.updateDatabaseParameterValue(databaseId, parameter, val);
		} else {
			LOGGER.warn("parameterService has not been initialized, stats will not be enabled");
		}
	}
	
	/**
	 * This creates an entry on first access, so any getter adds a map entry even for unknown ids.
	 * These maps are HashMaps and are not locked here, so all access relies on callers.
	 */
	private static DatabaseInfo getDatabaseInfo(Integer databaseId) {
		DatabaseInfo db = databaseInfoMap.get(databaseId);
		if (db == null) {
			db = new DatabaseInfo();
			db.databaseId = databaseId;
			databaseInfoMap.put(databaseId, db);
		}
		return db;
	}
	
	/**
	 * Release the Instance for the databaseId specified.
	 * This method is intended to be called to clean up the instance
	 * and housekeeping when an instance is not needed. 
	 * i.e. After ignite shutdown has been requested and subsequent polls are unnecessary.
	 */
	public static void destroyInstance(Integer databaseId) {
		LOGGER.trace("destroyInstance for datbase id {}", databaseId);
		instanceLock.lock();
		try {
			SybaseStatsHelper instance = instanceMap.get(databaseId);
			// The connections are released under connectionLock so that no poll is using them
			// while they are returned to the datasource.
			if (instance != null) {
				instance.connectionLock.lock();
				try {
					closeConnection(instance.statsConnection, instance.datasource);
					closeConnection(instance.statsTunerConnection, instance.datasource);
				} finally {
					instance.connectionLock.unlock();
				}
			}
			// The cached info is removed too, so the next instance reads its enabled flags from
			// parameters again.
			instanceMap.remove(databaseId);
			tunerMap.remove(databaseId);
			databaseInfoMap.remove(databaseId);
		} finally {
			instanceLock.unlock();
		}
	}
	
	public static void clearTransientParameters(Integer databaseId) {
		if (isStatsEnabled(databaseId)) {
			DatabaseInfo db = getDatabaseInfo(databaseId);
			// Only the interval is dropped, so that it is re-read on the next request. The other
			// cached flags stay until the instance is destroyed.
			if (db.statsInterval != null) {
				db.statsInterval = null;
			}
			SQLStatsTuner tuner = tunerMap.get(databaseId);
			if (tuner != null) {
				tuner.checkParameters();
			}
		}
	}
	
	/**
	 * Returns true if the requested instance has been created and is initialized properly
	 * @param databaseId - db to test
	 * @return true if instance is intialized and ready to use.
	 */
	public static boolean isInitialized(Integer databaseId) {
		instanceLock.lock();
		try {
			SybaseStatsHelper instance = instanceMap.get(databaseId);
			boolean isOk = false;
			if (instance != null) {
				isOk = testConnection(instance.statsConnection);
				// The tuner connection is tested only while the tuner is enabled. A null tuner
				// connection makes testConnection fail, because the NullPointerException is caught
				// and returns false.
				if (isOk && isStatsTunerEnabled(databaseId)) {
					isOk = testConnection(instance.statsTunerConnection);
				}
			}
			return isOk;
		} finally {
			instanceLock.unlock();
		}
	}

	private static void clearMonSysStatement(SybaseStatsHelper instance) throws SQLException {
		getMonSysStatementCount(instance, instance.statsConnection);
		if (isStatsTunerEnabled(instance.databaseId)) {
			getMonSysStatementCount(instance, instance.statsTunerConnection);
		}
	}

	/**
	 * Helper method to retrieve monSystStatement count and clears monSystStatements
	 * @param instance
	 * @return monSystStatement count
	 * @throws SQLException 
	 */
	private static int getMonSysStatementCount(SybaseStatsHelper instance, Connection connection) throws SQLException {
		int cnt = 0;
		if (connection != null) {
			Statement statement = null;
			ResultSet rs = null;
			instance.connectionLock.lock();
			try {
				statement = connection.createStatement();
				rs = statement.executeQuery(COUNT_STATS_QUERY);
				// The query returns one row; the loop keeps the last value, and 0 if no row comes
				// back. A null connection also gives 0 without querying.
				while (rs.next()) {
					cnt = rs.getInt(1);
				}
				LOGGER.trace("Cleared monSystStatement count: {}", cnt);
			} finally {
				instance.connectionLock.unlock();
				closeStatement(rs, statement);
			}
		}
		return cnt;
	}
	
	/**
	 * Helper method to retrieve the count of online engines
	 * @return engine count
	 * @throws SQLException 
	 */
	private int getEngineCount(Connection connection) throws SQLException {
		int cnt = 0;
		if (connection != null) {
			Statement statement = null;
			ResultSet rs = null;
			connectionLock.lock();
			try {
				statement = connection.createStatement();
				rs = statement.executeQuery(CPUCOUNT_SQL);
				while (rs.next()) {
					cnt = rs.getInt(1);
				}
			} finally {
				connectionLock.unlock();
				closeStatement(rs, statement);
			}
		}
		return cnt;
	}
	
	private static void closeConnection(Connection con, DataSource datasource) {
		DataSourceUtils.releaseConnection(con, datasource);
	}
	
	private static void closeStatement(ResultSet rs, Statement stmt) {
		JdbcUtils.closeResultSet(rs);
		JdbcUtils.closeStatement(stmt);
	}

	private static boolean testConnection(Connection con) {
		Statement statement = null;
		ResultSet rs = null;
		boolean result = false;
		String sql = "select 1";
		try {
			statement = con.createStatement();
			rs = statement.executeQuery(sql);
			// Any result set that executes counts as success. The row content is never read.
			if (rs != null) {
				result = true;
			}
		} catch (Exception e) {
			LOGGER.debug("Exception occurred testing connection ({}): {}", sql, e.toString());
		} finally {
			closeStatement(rs, statement);
		}
		return result;
	}
	
	/**
	 * Checks to make sure database is configured for resource monitoring and statement poll.
	 * 
	 * @param instance - SybaseStatsHelper
	 * @param statsPollNeeded - flag indicating if statement poll is being enabled
	 * @throws InvalidDatabaseConfigurationException
	 */
	private static void checkConfigOptions(SybaseStatsHelper instance, boolean statsPollNeeded) 
			throws InvalidDatabaseConfigurationException {
		// Check to make sure 'enable monitoring' has been set
		if (instance.sybaseSetupDao.getConfigurationValue("enable monitoring") == 0) {
			throw new InvalidDatabaseConfigurationException("'enable monitoring' is not configured");
		}
		// Check to make sure 'statement statistics' has been set
		if (instance.sybaseSetupDao.getConfigurationValue("statement statistics active") == 0) {
			throw new InvalidDatabaseConfigurationException("'statement statistics active' is not configured");
		}
		// If stats poll is being enabled, check the statement pipe options
		if (statsPollNeeded) {
			// Check to make sure 'per object statistics active' has been set
			if (instance.sybaseSetupDao.getConfigurationValue("per object statistics active") == 0) {
				throw new InvalidDatabaseConfigurationException("'per object statistics active' is not configured");
			}
			// Check to make sure 'statement pipe active' has been set
			if (instance.sybaseSetupDao.getConfigurationValue("statement pipe active") == 0) {
				throw new InvalidDatabaseConfigurationException("'statement pipe active' is not configured");
			}
			// Check to make sure 'statement pipe max messages' has been set
			if (instance.sybaseSetupDao.getConfigurationValue("statement pipe max messages") == 0) {
				throw new InvalidDatabaseConfigurationException("'statement pipe max messages' is not configured");
			}
		}
	}
	
	@Override
	public String toString() {
		return "DatabaseId: " + databaseId;
	}
	
	private static class DatabaseInfo {
		private Integer databaseId;
		private Boolean statsEnabled;
		private Integer statsInterval;
		private Integer statsShutdownThreshold;
		private Boolean monSysStatementExists;
		private Boolean rowsAffectedExists;
		private Boolean statsTunerEnabled;
		private Boolean includeDbIdInHash;
		private Boolean includePipeInHash;
		@Override
		public String toString() {
			return "databaseId=" + databaseId + ", statsEnabled=" + statsEnabled + ", statsInterval=" + statsInterval
					+ ", statsShutdownThreshold=" + statsShutdownThreshold + ", monSysStatementExists="
					+ monSysStatementExists + ", rowsAffectedExists=" + rowsAffectedExists + ", statsTunerEnabled="
					+ statsTunerEnabled;
		}
	}

	
	private static class StoredProcedureStatsExtractor implements
			ResultSetExtractor<StoredProcedureStat> {

		private boolean includeDbIdInHash;
		private boolean includePipeInHash;
		
		/**
		 * The first argument is the dbid-in-hash flag and the second is the pipe-in-hash flag.
		 */
		StoredProcedureStatsExtractor(boolean includeDbIdInHash, boolean includePipeInHash) {
			this.includeDbIdInHash = includeDbIdInHash;
			this.includePipeInHash = includePipeInHash;
		}
		
		/**
		 * Provide handling for resultSet to retrieve Stored Procedure info.
		 *
		 * @param resultSet
		 * @return Stored Procedure Statistics
		 * @throws SQLException 
		 * @throws DataAccessException 
		 */
		@Override
		public StoredProcedureStat extractData(ResultSet resultSet)
				throws SQLException, DataAccessException {
			StoredProcedureStat statsPollQueryInfo = new StoredProcedureStat(includeDbIdInHash, includePipeInHash);
			// The procedure or SQL name is read from the column aliased "confioignite". The query
			// passed in must use that alias and also supply lineNumber, executions, physicalReads,
			// logicalReads and numberOfRows.
			String procName = resultSet.getString("confioignite");
			statsPollQueryInfo.setProcName(procName);
			int lineNum = resultSet.getInt("lineNumber");
			
			// Retrieve stats from query
			long execCount = resultSet.getLong("executions");
			double physReads = resultSet.getDouble("physicalReads");
			long logcalReads = resultSet.getLong("logicalReads");
			long numOfRows = resultSet.getLong("numberOfRows");

			statsPollQueryInfo.setExecutions(execCount);
			statsPollQueryInfo.setPhysicalReads(physReads);
			statsPollQueryInfo.setLogicalReads(logcalReads);
			statsPollQueryInfo.setRowCount(numOfRows);
			statsPollQueryInfo.setLineNumber(lineNum);

			if (includeDbIdInHash) {
				// A DBID column is needed only when the dbid is part of the hash.
				statsPollQueryInfo.setQueryDbId(resultSet.getInt("DBID"));
			}
			
			return statsPollQueryInfo;
		}
	}

	/**
	 * This class is used to record/log SQL Statement Statistics information retrieved from
	 * calls made using the stats connection. The class will log the results once the
	 * first poll of a new hour is processed.
 	 */
	private class SQLStatsTuner {
		
		private Logger tLogger;

		/** Count of statement poll checks */
		int numberOfStatCounts;
		/** Max of statement rows retrieved */
		int maxStatCount;
		
		/** Count of times poll matched pipe max messages value */
		int numberOfStatCountsExceeded;

		/** Engine count */
		int engineCount = -1;

		/** Max records retrieved from monitoring statements */
		Integer maxMonSysStatementRecords;
		
		SQLStatsTuner() {
			tLogger = LoggerFactory.getLogger(SQLStatsTuner.class.getPackage().getName() + ".SQLStatsTuner");
			resetEngineCount();
			checkPipeMaxMessageValue();
		}
		
		/**
		 * Called when monSysStatement count is retrieved. The poll counters are updated and, on rollover
		 * to a new hour, a message with the poll stats is logged.
		 * @param currentStatCount - current monSysStatement row count
		 */
		public void processStatCount(int currentStatCount) {
			
			// Update stats counter
			numberOfStatCounts++;
			maxStatCount = Math.max(maxStatCount, currentStatCount);
			if (maxMonSysStatementRecords != null && currentStatCount >= maxMonSysStatementRecords) {
				numberOfStatCountsExceeded++;
			}
			
			// Check to see if we should log the stats by checking for rollover to new hour
			long currentHour = DateTimeUtils.truncateToTopOfHour(System.currentTimeMillis());
			// The first call only records the current hour, so a summary is logged on the first
			// poll in a later hour. It then covers every poll since this tuner was created.
			if (lastLoggedTuneInfo > 0) {
				boolean rolloverToNewHour = (lastLoggedTuneInfo < currentHour);
				int pollInterval = getInterimStatsInterval(databaseId);
				if (rolloverToNewHour) {
					String url = "https://kb.example/kbloader.aspx?kb=5903";
					// maxMonSysStatementRecords is unboxed here. Reaching this line requires the
					// constructor to have set it, which checkPipeMaxMessageValue always does.
					if (maxStatCount < maxMonSysStatementRecords) {
						tLogger.info("TUNED OK: All {} stats polls (at {} sec intervals) detected at most {} rows used in "
								+ "the 'statement pipe max messages' buffer ({} rows). This indicates that the stats poll "
								+ "was tuned adequately for this 1 hour period. See {} for more info.", 
								numberOfStatCounts, pollInterval, maxStatCount, maxMonSysStatementRecords, url);
					} else {
						tLogger.warn("TUNING RECOMMENDED: {} of {} stats polls (at {} sec intervals) detected a full "
								+ "'statement pipe max messages' buffer size ({} rows). Maximum count detected was {}. "
								+ "Consider decreasing the polling interval or increasing the buffer size. See {} for more info.", 
								numberOfStatCountsExceeded, numberOfStatCounts, pollInterval, maxMonSysStatementRecords,
								maxStatCount, url);
					}
					lastLoggedTuneInfo = currentHour;
					// Removing the tuner starts counting again for the next hour. A new tuner is
					// built on the next poll, and it re-reads the engine count and pipe size.
					tunerMap.remove(databaseId);
				}
				LOGGER.trace("numberOfStatCounts={}, maxStatCount={}, numberOfStatCountsExceeded={}, pipeMaxMessages={}",
						numberOfStatCounts, maxStatCount, numberOfStatCountsExceeded, maxMonSysStatementRecords);
			} else {
				lastLoggedTuneInfo = currentHour;
			}
		}
		
		// Re-reads engine count and pipe max messages
		void checkParameters() {
			resetEngineCount();
			checkPipeMaxMessageValue();	
		}
		
		/** Updates the max monSysStatement records from 'statement pipe max messages' and the engine count */
		private void checkPipeMaxMessageValue() {
			int pipeMaxMessages = sybaseSetupDao.getConfigurationValue("statement pipe max messages");
				if (engineCount == -1) {
					resetEngineCount();
				}
				// Check configuration value
				Integer newMaxMonSysStatementRecords = pipeMaxMessages * engineCount;
				LOGGER.trace("'statement pipe max messages' is set to {}, maxMonSysStatementRecords is set to {}", pipeMaxMessages,
						newMaxMonSysStatementRecords);
				// Reset values if the max message configuration parameters have changed
				// (see {@link SybaseStatsHelper#clearTransientParameters}).
				if (maxMonSysStatementRecords != null && !newMaxMonSysStatementRecords.equals(maxMonSysStatementRecords)) {
					numberOfStatCounts = 0;
					numberOfStatCountsExceeded = 0;
					maxMonSysStatementRecords = pipeMaxMessages;
					LOGGER.trace("'statement pipe max messages' has changed, resetting counters");
				}
				maxMonSysStatementRecords = newMaxMonSysStatementRecords;
		}
		
		/** Helper method to reset engine count, defaulting to 1 if it cannot be retrieved */
		private void resetEngineCount() {
			try {
				engineCount = getEngineCount(statsConnection);
				LOGGER.trace("Reset engine count: {}", engineCount);
			} catch (SQLException e) {
				// If the engine query fails, the count falls back to 1, so the limit becomes the
				// per-engine message count.
				LOGGER.warn("Error occurred attempting to retrieve engine count, defaulting count to 1.", e);
				engineCount = 1;
			}
		}

	}

}
