/*
 * Serves real-time views of a monitored database: session counts and lists, blocking and locking
 * data, transactions, session kills, tracing and SQL text lookup. Each call resolves a data source
 * for the user and database and hands the query to RealTimeDao. For a DB2 instance that is not
 * limited to one database, the session and locking calls first list the active databases and then
 * repeat the DAO call on each database's own data source, merging the results. For MySQL, MariaDB
 * and DB2, SQL columns in the returned rows are replaced in place with formatted text from
 * SQLText. SQL text lookups try the statement repository first and fall back to querying the
 * monitored database through the shared text poll services.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.service.PerformanceSchemaService;
import com.zaltadex.idc.database.service.ps.PerformanceSchemaServiceImpl;
import com.zaltadex.idc.database.service.ps.dao.PerformanceSchemaDao;
import com.zaltadex.idc.database.service.ps.dao.PerformanceSchemaDaoImpl;
import com.zaltadex.idc.database.service.textpoll.OracleTextPollService;
import com.zaltadex.idc.database.service.textpoll.SQLServerTextPollService2;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.realtime.RealTimeBlockingRawData;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;
import com.zaltadex.iwc.realtime.dao.RealTimeDao;
import com.zaltadex.iwc.services.RealTimeService;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLProperties;
import com.zaltadex.iwc.sqlstatement.SQLText;
import com.zaltadex.iwc.utils.DatasourceTimeoutHashMap;
import com.zaltadex.iwc.utils.sql.SQLFormatter;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.util.StringUtils;

public class RealTimeServiceImpl extends AbstractDatabaseRealTimeService implements RealTimeService {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(RealTimeServiceImpl.class);

	private SqlStatementService sqlStmtService;
	private SQLFormatter sqlFormatter;
	private DatabaseManager databaseManager;
	private RepositoryManager repositoryManager;

	private RealTimeDao realTimeDao;
	/**
	 * Also handed to both text poll services and to every performance schema service built here;
	 * it must be set before getBlockingCount runs on Oracle 10 and later, and before
	 * getRecentSqlDurationInMinutes.
	 */
	private IgniteParameterService parameterService;
	/** cache for total 5 minutes */
	private static DatasourceTimeoutHashMap<String, DataSource> DATASOURCE_MAP = new DatasourceTimeoutHashMap<String, DataSource>(
			300000L, true);

	/**
	 * These two text poll services are shared by every call on this instance and get a new data
	 * source on each lookup, so each lookup holds the service's lock while it configures and uses
	 * it.
	 */
	private final OracleTextPollService oracleTextPollService = new OracleTextPollService();
	private final SQLServerTextPollService2 sqlServerTextPollService = new SQLServerTextPollService2();

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
		// Passing null clears only this field; the text poll services keep whatever parameter
		// service they were given before.
		if (parameterService != null) {
			sqlServerTextPollService.setParameterService(parameterService);
			oracleTextPollService.setParameterService(parameterService);
		}
	}

	public void setSqlFormatter(SQLFormatter sqlFormatter) {
		this.sqlFormatter = sqlFormatter;
	}

	public void setSqlStatementService(SqlStatementService sqlStmtService) {
		this.sqlStmtService = sqlStmtService;
	}

	public void setRealTimeDao(RealTimeDao realTimeDao) {
		this.realTimeDao = realTimeDao;
	}

	public void setRepositoryManager(RepositoryManager repositoryManager) {
		this.repositoryManager = repositoryManager;
	}

	public void setDatabaseManager(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	@Override
	public int getSessionCount(MonitoredDatabase monitoredDatabase,
			String userId) throws DataAccessException, Exception {

		// This data source addresses the instance as configured; for a multi-database DB2 instance
		// it is used only to list the active databases.
		DataSource dataSource = getMonitoredDbDataSource(userId,
				monitoredDatabase);
		if (monitoredDatabase.getDatabaseType() == DatabaseType.DB2
				&& !monitoredDatabase.isDb2MonitorSingleDatabase()) {
			// Sums the per-database counts, e.g. three active databases reporting 4, 0 and 7
			// sessions return 11; an empty database list returns 0.
			int total = 0;
			List<String> databases = Db2Utils.getActiveDatabases(dataSource,
					monitoredDatabase.getDatabaseVersion());
			for (String database : databases) {

				DataSource db2Datasource = getMonitoredDbDataSource(
						userId, monitoredDatabase, database);
				// Session properties are rebuilt for every database, with both show flags false.
				int val = realTimeDao.getSessionCount(monitoredDatabase,
						db2Datasource, createDefaultSessionProperties(
								monitoredDatabase, userId));
				LOGGER.trace("databaseName {} databaseSessionCount {}",
						database, val);
				total += val;
			}
			LOGGER.trace("Total Session Count {}", total);
			return total;
		}
		return realTimeDao.getSessionCount(monitoredDatabase, dataSource,
				createDefaultSessionProperties(monitoredDatabase,
						userId));
	}

	@Override
	public List<List<RealTimeNameValuePair>> getSessions(
			MonitoredDatabase monitoredDatabase, String userId,
			boolean showInternalSession, boolean showInactiveSession)
			throws DataAccessException, Exception {
		DataSource dataSource = getMonitoredDbDataSource(userId,
				monitoredDatabase);
		List<List<RealTimeNameValuePair>> sessions = new ArrayList<List<RealTimeNameValuePair>>();

		try {
			// For multi-database DB2, rows from each active database are appended in list order;
			// if one database fails, rows already gathered are kept and the remaining databases
			// are skipped.
			if (monitoredDatabase.getDatabaseType() == DatabaseType.DB2
					&& !monitoredDatabase.isDb2MonitorSingleDatabase()) {

				List<String> databases = Db2Utils.getActiveDatabases(dataSource,
						monitoredDatabase.getDatabaseVersion());
				for (String database : databases) {

					DataSource db2Datasource = getMonitoredDbDataSource(
							userId, monitoredDatabase, database);
					sessions.addAll(realTimeDao
							.getSessions(
									monitoredDatabase,
									db2Datasource,
									createSessionProperties(monitoredDatabase,
											userId,
											showInternalSession,
											showInactiveSession)));

				}
			} else {

				// Replaces the empty list with the DAO's list, so the formatting below edits the
				// DAO's own rows.
				sessions = realTimeDao.getSessions(monitoredDatabase,
						dataSource, createSessionProperties(monitoredDatabase,
								userId, showInternalSession,
								showInactiveSession));

			}
		} catch (Exception e) {

			LOGGER.error("Exception in getSessions () {}", e);
		}

		// Runs even after a caught failure, over whatever rows were gathered; values are replaced
		// in place through setValue, so no new list is built.
		if (monitoredDatabase.getDatabaseType() == DatabaseType.DB2) {
			// format the sql statements
			for (int y = 0; y < sessions.size(); y++) {
				List<RealTimeNameValuePair> session = sessions.get(y);
				for (int x = 0; x < session.size(); x++) {
					RealTimeNameValuePair nvp = session.get(x);
					if ("Last_Executed".equalsIgnoreCase(nvp.getName())) {
						if (StringUtils.hasText(nvp.getValue())) {
							// The first argument here is a fixed "0", while the hash lookups
							// further down pass the statement hash; null or blank values are
							// skipped by the hasText check.
							nvp.setValue(SQLText.createSQLText("0",
									nvp.getValue(), monitoredDatabase.getId(),
									monitoredDatabase.getDatabaseType(),
									sqlFormatter).getFormattedText());
						}
					}
				}
			}
		}

		// MySQL and MariaDB carry their statement in a column named "SQL Text", formatted the same
		// way but with "1" as the first argument.
		if (monitoredDatabase.getDatabaseType() == DatabaseType.MYSQL
				|| monitoredDatabase.getDatabaseType() == DatabaseType.MARIADB) {
			// format the sql statements
			for (int y = 0; y < sessions.size(); y++) {
				List<RealTimeNameValuePair> session = sessions.get(y);
				for (int x = 0; x < session.size(); x++) {
					RealTimeNameValuePair nvp = session.get(x);
					if ("SQL Text".equalsIgnoreCase(nvp.getName())) {
						if (StringUtils.hasText(nvp.getValue())) {
							nvp.setValue(SQLText.createSQLText("1",
									nvp.getValue(), monitoredDatabase.getId(),
									monitoredDatabase.getDatabaseType(),
									sqlFormatter).getFormattedText());
						}
					}
				}
			}
		}

		return sessions;
	}

	@Override
	public int getBlockingCount(MonitoredDatabase monitoredDatabase,
			String userId) throws DataAccessException, Exception {
		int blockedSessionCount = 0;
		// Oracle is the only type that may skip the query; every other type always queries the
		// blocked session count.
		if (monitoredDatabase.getDatabaseType() == DatabaseType.ORACLE) {
			DatabaseVersion oracleVersion = monitoredDatabase
					.getDatabaseVersion();
			if (oracleVersion != null) {
				// Versions below 10 always run the query; from 10 up the per-database parameter
				// decides, e.g. major version 11 with the disable parameter true yields -1, and
				// with it false runs the query.
				boolean useBlockedSessionQueryBeforeOracle10 = true;
				if (oracleVersion.getMajorVersionNumber() >= 10) {
					useBlockedSessionQueryBeforeOracle10 = !parameterService
							.getDatabaseParameterValue(
									monitoredDatabase.getId(),
									Parameter.DISABLE_BLOCKED_SESSIONS_QUERY_ORA10ANDUP)
							.getBoolean();
				}
				if (useBlockedSessionQueryBeforeOracle10) {
					DataSource dataSource = getMonitoredDbDataSource(
							userId, monitoredDatabase);
					blockedSessionCount = realTimeDao.getBlockedSessionCount(
							monitoredDatabase, dataSource);
				} else {
					blockedSessionCount = -1;
				}
			} else {
				// An unknown Oracle version also gives -1 instead of a count, without touching the
				// database.
				blockedSessionCount = -1;
			}
		} else {
			DataSource dataSource = getMonitoredDbDataSource(userId,
					monitoredDatabase);
			blockedSessionCount = realTimeDao.getBlockedSessionCount(
					monitoredDatabase, dataSource);

		}
		return blockedSessionCount;
	}

	@Override
	public List<RealTimeBlockingRawData> getBlockingData(
			MonitoredDatabase monitoredDatabase, String userId)
			throws DataAccessException, Exception {
		DataSource dataSource = getMonitoredDbDataSource(userId,
				monitoredDatabase);

		/*
		 * We expect to get a map of raw blocking data objects that
		 * essentially represent the rows returned (in name/value pair forms) -
		 * as well as some meta data (blocking and blocked sid)
		 */
		Map<String, RealTimeBlockingRawData> dataMap = realTimeDao
				.getBlockingData(monitoredDatabase, dataSource);

		// A null or empty map yields an empty list rather than null.
		if (dataMap == null || dataMap.isEmpty()) {
			return new ArrayList<RealTimeBlockingRawData>();
		}

		/*
		 * Walk through the map of blocking data to create a blocking tree. A
		 * blocking tree is a nested array of decorated blocking raw data
		 * objects.
		 */
		ArrayList<RealTimeBlockingRawData> rootNodes = new ArrayList<RealTimeBlockingRawData>();
		// Each node is either a root (no blocking id) or is attached as a child of the node stored
		// under its blocking id, so the map's keys must be the ids that blocking ids refer to.
		for (RealTimeBlockingRawData node : dataMap.values()) {

			// MySQL and MariaDB rows keep their statement under "SQL"; it is formatted in place
			// before the node is placed in the tree.
			if (monitoredDatabase.getDatabaseType() == DatabaseType.MYSQL
					|| monitoredDatabase.getDatabaseType() == DatabaseType.MARIADB) {

				List<RealTimeNameValuePair> list = node
						.getRealTimeNameValuePairs();
				for (RealTimeNameValuePair nvp : list) {
					if ("SQL".equalsIgnoreCase(nvp.getName())) {
						// SQL Text
						if (StringUtils.hasText(nvp.getValue())) {
							nvp.setValue(SQLText.createSQLText("1",
									nvp.getValue(), monitoredDatabase.getId(),
									monitoredDatabase.getDatabaseType(),
									sqlFormatter).getFormattedText());
						}
					}
				}
			}

			final String blockingSid = node.getBlockingId();
			LOGGER.trace("session id {} blocking id: {}", node.getSessionId(),
					blockingSid);
			if (StringUtils.hasText(blockingSid)) {
				RealTimeBlockingRawData parent = dataMap.get(blockingSid);
				// A node whose blocker is not in the map is neither a root nor a child, so it does
				// not appear in the returned list.
				if (parent != null) {
					parent.addChild(node);
				} else {
					// TODO - handle the case where we couldn't find the parent
					LOGGER.warn("Unable to get blocking data for session {}",
							blockingSid);
				}
			} else {
				/*
				 * Found a root blocking node.
				 */
				rootNodes.add(node);
			}
		}

		// Roots are sorted before flattening, and flattenBlockingTree sorts each child array with
		// the same comparator choice, so siblings at every level follow one order.
		RealTimeBlockingRawData[] array = rootNodes
				.toArray(new RealTimeBlockingRawData[rootNodes.size()]);
		if (monitoredDatabase.getDatabaseType() == DatabaseType.MYSQL
				|| monitoredDatabase.getDatabaseType() == DatabaseType.MARIADB) {
			Arrays.sort(array,
					RealTimeBlockingRawData.REAL_TIME_BLOCKING_SESSION_LOCK_WAIT_AGE_COMPARATOR);
		} else {
			Arrays.sort(array,
					RealTimeBlockingRawData.REAL_TIME_BLOCKING_SESSION_COMPARATOR);
		}
		// Starts at depth 0 with an empty parent index, which makes flattenBlockingTree number the
		// roots from 1.
		ArrayList<RealTimeBlockingRawData> list = flattenBlockingTree(
				monitoredDatabase, array, 0, "");

		// The guard keeps the per-row trace loop from running when trace logging is off.
		if (LOGGER.isTraceEnabled()) {
			for (int i = 0; i < list.size(); i++) {
				RealTimeBlockingRawData realTimeBlockingRawData = list.get(i);
				LOGGER.trace(
						"session id {} blocking id: {} index is {} depth is {}",
						new Object[] { realTimeBlockingRawData.getSessionId(),
								realTimeBlockingRawData.getBlockingId(),
								realTimeBlockingRawData.getIndex(),
								realTimeBlockingRawData.getDepth() });
			}
		}
		return list;
	}

	/**
	 * Like getSessions, errors are logged and an empty or partial list is returned. The
	 * hasUnknownObjectNames flag is passed to every per-database call, so the last call's setting wins.
	 */
	@Override
	public List<List<RealTimeNameValuePair>> getLockingData(
			MonitoredDatabase monitoredDatabase, String userId,
			MutableBoolean hasUnknownObjectNames) throws DataAccessException,
			Exception {
		DataSource dataSource = getMonitoredDbDataSource(userId,
				monitoredDatabase);

		List<List<RealTimeNameValuePair>> lockingData = new ArrayList<List<RealTimeNameValuePair>>();

		try {
			if (monitoredDatabase.getDatabaseType() == DatabaseType.DB2
					&& !monitoredDatabase.isDb2MonitorSingleDatabase()) {

				List<String> databases = Db2Utils.getActiveDatabases(dataSource,
						monitoredDatabase.getDatabaseVersion());
				for (String database : databases) {

					DataSource db2Datasource = getMonitoredDbDataSource(
							userId, monitoredDatabase, database);
					List<List<RealTimeNameValuePair>> lockingData1 = realTimeDao
							.getLockingData(monitoredDatabase, db2Datasource,
									hasUnknownObjectNames);
					lockingData.addAll(lockingData1);

				}

			} else {
				// Replaces the empty list with the DAO's list; if the DAO throws, the empty list
				// is returned.
				lockingData = realTimeDao
						.getLockingData(monitoredDatabase, dataSource,
								hasUnknownObjectNames);
			}

		} catch (Exception e) {
			LOGGER.error("Exception in getLockingData () {}", e);
		}

		return lockingData;
	}

	@Override
	public List<List<RealTimeNameValuePair>> getTransactionsData(
			MonitoredDatabase monitoredDatabase, String userId)
			throws Exception {
		DataSource dataSource = getMonitoredDbDataSource(userId,
				monitoredDatabase);
		// Unlike the session and locking calls, failures here are not caught and reach the caller.
		List<List<RealTimeNameValuePair>> data = realTimeDao.getTransactionsData(
				monitoredDatabase, dataSource);

		if (monitoredDatabase.getDatabaseType() == DatabaseType.MYSQL
				|| monitoredDatabase.getDatabaseType() == DatabaseType.MARIADB) {
			// format the sql statements for mysql
			for (List<RealTimeNameValuePair> list : data) {
				for (RealTimeNameValuePair nvp : list) {
					// Only the "Current Query" column is formatted; other database types get the
					// DAO rows unchanged.
					if ("Current Query".equalsIgnoreCase(nvp.getName())) {

						if (StringUtils.hasText(nvp.getValue())) {
							nvp.setValue(SQLText.createSQLText("1",
									nvp.getValue(), monitoredDatabase.getId(),
									monitoredDatabase.getDatabaseType(),
									sqlFormatter).getFormattedText());
						}
					}
				}
			}
		}
		return data;
	}

	@Override
	public void killSession(MonitoredDatabase monitoredDatabase,
			String userId, String sessionId)
			throws DataAccessException, Exception {
		DataSource dataSource = getMonitoredDbDataSource(userId,
				monitoredDatabase);
		// Oracle session ids arrive with a comma and are passed on with a dot, e.g. "123,45"
		// becomes "123.45"; other types pass the id through unchanged. setTracing applies the same
		// conversion.
		if (DatabaseType.ORACLE == monitoredDatabase.getDatabaseType()) {
			sessionId = sessionId.replaceAll(",", ".");
		}
		realTimeDao.killSession(monitoredDatabase, dataSource, sessionId);

	}

	@Override
	public String setTracing(MonitoredDatabase monitoredDatabase,
			String userId, String sessionId, boolean flag)
			throws DataAccessException, Exception {
		DataSource dataSource = getMonitoredDbDataSource(userId,
				monitoredDatabase);
		if (DatabaseType.ORACLE == monitoredDatabase.getDatabaseType()) {
			sessionId = sessionId.replaceAll(",", ".");
		}
		return realTimeDao.setTracing(monitoredDatabase, dataSource, sessionId,
				flag);
	}

	@Override
	public String getSQLServerSqlFromHash(MonitoredDatabase monitoredDatabase,
			String userId, String sqlHandle, String sqlHash,
			String statementStartOffsetString, String statementEndOffsetString)
			throws DataAccessException, Exception {

		String returnValue = null;
		// The monitor supplies the properties the text poll service needs; without a monitor for
		// this database the call fails before any parsing.
		DatabaseMonitor databaseMonitor = this.databaseManager
				.getDatabaseMonitorByID(monitoredDatabase.getId().intValue());
		if (databaseMonitor == null) {
			throw new Exception("The database monitor for "
					+ monitoredDatabase.getName() + " is not available yet.");
		}
		MonitoredDatabaseProperties properties = databaseMonitor
				.getMonitoredDatabaseProperties();
		int parsedStatementStartOffset = 0;
		// Unparseable offsets, null included, are reported as IllegalArgumentException carrying
		// the offending text.
		try {
			parsedStatementStartOffset = Integer
					.parseInt(statementStartOffsetString);
		} catch (Exception e) {
			throw new IllegalArgumentException("The stmtStart ["
					+ statementStartOffsetString + "] is not a valid value.");
		}
		int parsedStatementEndOffset = 0;
		try {
			parsedStatementEndOffset = Integer
					.parseInt(statementEndOffsetString);
		} catch (Exception e) {
			throw new IllegalArgumentException("The stmtEnd ["
					+ statementEndOffsetString + "] is not a valid value.");
		}
		// Positive offsets are halved with integer division, e.g. 200 becomes 100 and 51 becomes
		// 25; zero and negative values are kept.
		if (parsedStatementStartOffset > 0) {
			parsedStatementStartOffset = parsedStatementStartOffset / 2;
		}

		if (parsedStatementEndOffset > 0) {
			parsedStatementEndOffset = parsedStatementEndOffset / 2;
		}

		// When both offsets are zero, the end is set to -1, e.g. inputs "0" and "0" give start 0
		// and end -1.
		if (parsedStatementStartOffset == 0 && parsedStatementEndOffset == 0) {
			parsedStatementEndOffset = -1;
		}
		long parsedHashValue = -1;
		try {
			// NumberFormatException is a subclass of IllegalArgumentException, so a non-numeric or
			// null hash lands in this catch.
			parsedHashValue = Long.valueOf(sqlHash);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("The hash value needs to be numeric.");
		}
		try {
			// The repository lookup comes first; any exception from it is logged and treated as no
			// text found.
			SQLProperties sqlProps = sqlStmtService.getSQLProperties(monitoredDatabase, sqlHash);
			SQLText sqlText = sqlProps.getSQLText();
			if (sqlText != null) {
				// need to special case DDL or commit
				String sqlIdText = sqlProps.getName();
				// Falls back to the Oracle SQL id only when there is no name and the database is
				// set to display SQL ids.
				if(sqlIdText == null && monitoredDatabase.getDisplaySqlId()) {
					sqlIdText = sqlProps.getOracleSqlId();
				}
				// Matches when the trimmed id is a prefix of either spelling, e.g. "DDL or"
				// matches; the result then carries that fixed text instead of the stored
				// statement.
				if (sqlIdText != null
						&& ("DDL or commit".startsWith(sqlIdText.trim()) || "DDL or  commit"
								.startsWith(sqlIdText.trim()))) {
					// special case for DDL or commit
					returnValue = sqlProps.getName() + "!99DDL or commit";
				} else {
					// The id, or nothing, comes before the "!99" marker and the formatted text,
					// e.g. an id "Q1" gives "Q1!99" followed by the text.
					returnValue = (sqlIdText != null ? sqlIdText : "")
							+ "!99" + sqlText.getFormattedText();
				}
			}
		} catch (Exception e) {
			LOGGER.warn(
					"Unable to get the SQL text from the repository for hash [{}] with exception {}.",
					sqlHash, e);
		}
		// Falls back to the monitored database when no text was built, or when the whole result is
		// a suffix of "!99SQL statement not available", such as that exact string with no id
		// before the marker.
		if (!StringUtils.hasText(returnValue) || "!99SQL statement not available".endsWith(returnValue)) {
			// The sql text is not available from the repository.
			// Last resort get it from the database
			DataSource dataSource = getMonitoredDbDataSource(userId,
					monitoredDatabase);
			// The wait event carries only the hash, handle and adjusted offsets that the text poll
			// service reads.
			SQLWaitEvent sqlWaitEvent = new SQLWaitEvent(DatabaseType.SQLSERVER, null);
			sqlWaitEvent.setSqlHash(Long.valueOf(parsedHashValue));
			sqlWaitEvent.setSqlHandle(sqlHandle);
			sqlWaitEvent.setStatementStartOffset(parsedStatementStartOffset);
			sqlWaitEvent.setStatementEndOffset(parsedStatementEndOffset);

			// get the text from the database using the text poll service
			String localReturnValue;
			// init and initTextPollQuery are repeated on every call, after the data source and
			// properties are set, because each call may bring a different data source.
			synchronized (sqlServerTextPollService) {
				sqlServerTextPollService.setMonitoredDatabaseDataSource(dataSource);
				sqlServerTextPollService.setMonitoredDatabaseProperties(properties);
				sqlServerTextPollService.init();
				sqlServerTextPollService.initTextPollQuery();
				localReturnValue = sqlServerTextPollService.getSQLText(sqlWaitEvent);
			}

			// Text read from the database gets the marker with no id in front; the raw hash
			// string, not the parsed number, is passed to createSQLText.
			returnValue = "!99" + SQLText.createSQLText(sqlHash, localReturnValue.trim(), monitoredDatabase.getId(),
							monitoredDatabase.getDatabaseType(), sqlFormatter).getFormattedText();
		}
		return returnValue;
	}

	@Override
	public PerformanceSchemaState getPerformanceSchemaState(MonitoredDatabase monitoredDatabase,
			String userId) throws DataAccessException, Exception {
		PerformanceSchemaState performanceSchemaState = null;
		// Returns null for any type other than MySQL or MariaDB.
		if (monitoredDatabase.getDatabaseType() == DatabaseType.MYSQL
				|| monitoredDatabase.getDatabaseType() == DatabaseType.MARIADB) {
			// A new service and DAO are built on each call, each over a freshly looked-up data
			// source.
			PerformanceSchemaService ps = createPerformanceSchemaService(monitoredDatabase, userId);
			performanceSchemaState = ps.getPerformanceSchemaState(monitoredDatabase.getId());
		}
		return performanceSchemaState;
	}

	private PerformanceSchemaService createPerformanceSchemaService(
			MonitoredDatabase monitoredDatabase, String userId)
			throws Exception {
		PerformanceSchemaServiceImpl performanceSchemaService = new PerformanceSchemaServiceImpl();
		PerformanceSchemaDao dao = createPerformanceSchemaDao(monitoredDatabase, userId);
		performanceSchemaService.setPerformanceSchemaDao(dao);
		// The parameter service is passed on as currently set, which is null if the setter was
		// never called.
		performanceSchemaService.setParameterService(parameterService);
		return performanceSchemaService;
	}

	private PerformanceSchemaDao createPerformanceSchemaDao(
			MonitoredDatabase monitoredDatabase, String userId) throws Exception {
		DataSource dataSource = getMonitoredDbDataSource(userId, monitoredDatabase);
		PerformanceSchemaDaoImpl dao = new PerformanceSchemaDaoImpl(monitoredDatabase.getId());
		dao.setDataSource(dataSource);
		return dao;
	}

	@Override
	public String getOracleSqlFromHash(MonitoredDatabase monitoredDatabase,
			String userId, String sqlHash)
			throws DataAccessException, Exception {
		String returnValue = null;
		DataSource dataSource = null;
		Long parsedHash = null;
		try {
			// A non-numeric or null hash becomes IllegalArgumentException; the parsed value,
			// turned back into a string, is the repository key, e.g. "0042" is looked up as "42".
			parsedHash = Long.valueOf(sqlHash);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("The is not a valid hash value ["
					+ sqlHash + "].");
		}
		try {
			SQLProperties sqlProps = sqlStmtService.getSQLProperties(monitoredDatabase, String.valueOf(parsedHash));
			SQLText sqlText = sqlProps.getSQLText();
			if (sqlText != null) {
				String sqlIdText = sqlProps.getName();
				if(sqlIdText == null && monitoredDatabase.getDisplaySqlId()) {
					sqlIdText = sqlProps.getOracleSqlId();
				}
				// There is no DDL or commit special case here, unlike the SQL Server lookup.
				returnValue = (sqlIdText != null ? sqlIdText : "") + "!99"
						+ sqlText.getFormattedText();
			}
		} catch (Exception shde) {
			LOGGER.warn(
					"Unable to get the SQL text from the repository for hash [{}]. with exception {}",
					sqlHash, shde);
		}

		// Same fallback test as the SQL Server lookup.
		if (!StringUtils.hasText(returnValue) || "!99SQL statement not available".endsWith(returnValue)) {
			// if the value is not in the repository, get it from the database
			LOGGER.debug("Trying to get the sql text from the monitored database.");
			dataSource = getMonitoredDbDataSource(userId,
					monitoredDatabase);
			SQLWaitEvent sqlWaitEvent = new SQLWaitEvent(DatabaseType.ORACLE, null);
			sqlWaitEvent.setSqlHash(parsedHash);
			String textFromDb;
			// Unlike the SQL Server path, no properties are set and initTextPollQuery is not
			// called; only the data source and init come before getSQLText.
			synchronized (oracleTextPollService) {
				oracleTextPollService.setMonitoredDatabaseDataSource(dataSource);
				oracleTextPollService.init();
				textFromDb = oracleTextPollService.getSQLText(sqlWaitEvent);
			}
			returnValue = "!99" + SQLText.createSQLText(sqlHash,
					textFromDb.trim(), monitoredDatabase.getId(),
					monitoredDatabase.getDatabaseType(), sqlFormatter).getFormattedText();
		}
		return returnValue;
	}

	@Override
	public int getRecentSqlDurationInMinutes(MonitoredDatabase monitoredDatabase) throws Exception {
		// Read from the per-database parameter service on every call; nothing is cached here.
		return parameterService.getDatabaseParameterValue(monitoredDatabase.getId(),
				Parameter.REAL_TIME_RECENT_SQL_DURATION_IN_MINUTES).getInteger();
	}

	/**
	 * Flatten the blocking data into a single level list.
	 *
	 * This recursive method creates a sorted list of decorated blocking
	 * raw data.
	 *
	 * @param database
	 *            The monitored database, used to choose the sort order.
	 * @param blockingData
	 *            The blocking tree data.
	 * @param depth
	 *            The current tree depth.
	 * @param parentIndex
	 *            A string representing the logical position in the blocking
	 *            tree we are working in.
	 *
	 * @return A flattened list of blocking datum.
	 */
	private ArrayList<RealTimeBlockingRawData> flattenBlockingTree(
			MonitoredDatabase database, RealTimeBlockingRawData[] blockingData, int depth,
			String parentIndex) {

		// Builds a pre-order list: each node is added before its whole subtree, and that subtree
		// comes before the node's next sibling.
		ArrayList<RealTimeBlockingRawData> array = new ArrayList<RealTimeBlockingRawData>();

		for (int i = 0; i < blockingData.length; i++) {

			final RealTimeBlockingRawData node = blockingData[i];

			array.add(node);
			node.setDepth(depth);

			// Top-level nodes get one-based indices such as "1" and "2"; deeper nodes append an
			// underscore and a zero-based position, so the first two children of "1" are "1_0" and
			// "1_1", and the first child of "1_0" is "1_0_0".
			if (StringUtils.hasText(parentIndex)) {
				node.setIndex(parentIndex + "_" + i);
			} else {
				/*
				 * This is a top level node.
				 */
				node.setIndex(String.valueOf(i + 1));
			}

			// Children are sorted in place inside the node's own array, with the same type-based
			// comparator choice as the roots.
			RealTimeBlockingRawData[] childNodes = blockingData[i].getChildren();
			if (childNodes != null && childNodes.length > 0) {
				if (database.getDatabaseType() == DatabaseType.MYSQL
						|| database.getDatabaseType() == DatabaseType.MARIADB) {
					Arrays.sort(childNodes,
							RealTimeBlockingRawData.REAL_TIME_BLOCKING_SESSION_LOCK_WAIT_AGE_COMPARATOR);
				} else {
					Arrays.sort(childNodes,
							RealTimeBlockingRawData.REAL_TIME_BLOCKING_SESSION_COMPARATOR);
				}
				// Recurses one level deeper, so a node's depth equals the number of blockers above
				// it.
				ArrayList<RealTimeBlockingRawData> childArray = flattenBlockingTree(database,
						childNodes, depth + 1, node.getIndex());
				for (int j = 0; j < childArray.size(); j++) {
					array.add(childArray.get(j));
				}
			}
		}

		return array;
	}

	/**
	 * Return the default (most normal) session properties.
	 */
	private RealTimeSessionProperties createDefaultSessionProperties(MonitoredDatabase database,
			String userId)
			throws Exception {
		// Used by getSessionCount, which shows neither internal nor inactive sessions.
		return createSessionProperties(database, userId, false, false);
	}

	/**
	 * Create session properties.
	 */
	private RealTimeSessionProperties createSessionProperties(MonitoredDatabase database,
			String userId, boolean showInternalSessions, boolean showInactiveSessions)
			throws Exception {
		RealTimeSessionProperties sessionProperties = new RealTimeSessionProperties();
		sessionProperties.setShowInternalSessions(showInternalSessions);
		sessionProperties.setShowInactiveSessions(showInactiveSessions);
		// For MySQL and MariaDB, each call also queries the performance schema state through a
		// fresh service and data source; other types leave it null.
		if (database.getDatabaseType() == DatabaseType.MYSQL
				|| database.getDatabaseType() == DatabaseType.MARIADB) {
			PerformanceSchemaState performanceSchemaState = getPerformanceSchemaState(database, userId);
			sessionProperties.setMySqlPerformanceSchemaState(performanceSchemaState);
		}
		return sessionProperties;
	}

}
