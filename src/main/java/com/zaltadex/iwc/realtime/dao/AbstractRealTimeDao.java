/*
 * Gives database-specific real-time DAOs the shared JDBC plumbing they need, plus the mapping of
 * live session and blocking rows into lists of name-value pairs. The query helpers take a
 * connection from the DataSource, bind positional parameters and pass the ResultSet to a Spring
 * extractor or row mapper. They translate SQLException according to the database type and always
 * release the connection. SessionRowMapper and BlockingResultSetExtractor walk each row twice:
 * first the caller's ordered columns, then the remaining ones. On the way they rename, hash, trim
 * or hide values by database type, and SQL Server handles are turned into a hash through
 * getSQLServerHash. processBlockingMap and getBlockedSessionCount then work on the
 * session-id-keyed maps that the extractor builds.
 */
package com.zaltadex.iwc.realtime.dao;

import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.MultiDatabaseTypeSQLExceptionTranslator;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.realtime.RealTimeBlockingRawData;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.intellij.lang.annotations.Language;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Base class that supplies helpers and default answers; getBlockingData and getTransactionsData
 * here return null and an empty list.
 */
public abstract class AbstractRealTimeDao extends AbstractRepositoryDao
		implements RealTimeDao {

	/**
	 * Key column name for which both mappers append the SERIAL# column, producing keys such as
	 * "42,1001".
	 */
	public static final String ORACLE_COL_KEY_NAME = "SID";

	/**
	 * Read once at class load from a system property, with 2000 passed to StringUtils.stringToInt
	 * as the default.
	 */
	protected static final int LOCKING_MAX_RECORDS = StringUtils.stringToInt(
			System.getProperty("com.zaltadex.iwc.realtime.locking.max.records"), 2000);

	/**
	 * Must be injected before any SQL Server hash is computed, because useLegacyHashAlgorithm
	 * dereferences it for every hashed handle.
	 */
	private IgniteParameterService parameterService;

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	protected IgniteParameterService getParameterService() {
		return parameterService;
	}

	/**
	 * Tracing is not offered at this level; any call fails with UnsupportedOperationException.
	 */
	@Override
	public String setTracing(MonitoredDatabase database, DataSource dataSource, String sessionId,
			boolean bStart) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns whatever the extractor builds, as Object, so the typed wrappers below cast it. The
	 * connection comes from DataSourceUtils, so a connection bound to the current transaction is
	 * reused.
	 */
	protected <T> Object query(@Language("SQL") String sql, Object [] objs,
							   DataSource ds, DatabaseType dbType, ResultSetExtractor<T> rse) throws DataAccessException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = null;
		try {
			con = DataSourceUtils.getConnection(ds);
			stmt = con.prepareStatement(sql);
			// A null or empty argument array runs the statement with no bound parameters; JDBC
			// parameter indexes are 1-based, hence i + 1.
			if (objs != null && objs.length > 0) {
				for (int i = 0; i < objs.length; i++) {
					stmt.setObject(i + 1, objs[i]);
				}
			}
			rs = stmt.executeQuery();
			return rse.extractData(rs);
		} catch (SQLException se) {
			logger.error("Error occurred while executing query {}", se);
			// Closing here and nulling the references makes the finally block skip them, so
			// nothing is closed twice.
			JdbcUtils.closeResultSet(rs);
			rs = null;
			JdbcUtils.closeStatement(stmt);
			stmt = null;
			// The SQLException is rethrown as a Spring DataAccessException chosen for this
			// database type; the finally block still releases the connection.
			throw MultiDatabaseTypeSQLExceptionTranslator.getExceptionTranslator(dbType).translate("StatementCallback",
					sql,
					se);
		} finally {
			JdbcUtils.closeResultSet(rs);
			rs = null;
			JdbcUtils.closeStatement(stmt);
			stmt = null;
			// releaseConnection is used rather than close, so a transaction-bound connection stays
			// open for its owner.
			DataSourceUtils.releaseConnection(con, ds);
			con = null;
		}
	}

	/**
	 * Maps the single column of each row to requiredType; DataAccessUtils.requiredSingleResult
	 * then throws unless exactly one row came back.
	 */
	protected <T> T queryForObject(@Language("SQL") String sql, Object[] objs,
								   DataSource ds, DatabaseType dbType, Class<T> /* @NonNull Required */requiredType)
			throws DataAccessException {
		return DataAccessUtils.requiredSingleResult(
				(List<T>) query(sql, objs, ds, dbType, new RowMapperResultSetExtractor<T>(new SingleColumnRowMapper<T>(requiredType)))
		);
	}

	/**
	 * The Integer from queryForObject is unboxed into the int result.
	 */
	protected int queryForInt(@Language("SQL") String sql, Object[] objs,
			DataSource ds, DatabaseType dbType) {
		return queryForObject(sql, objs, ds, dbType, Integer.class);
	}

	/**
	 * Each row becomes one List<T> through the given mapper, for example one SessionRowMapper
	 * record per session row.
	 */
	protected <T> List<List<T>> queryForList(@Language("SQL") String sql, Object[] objs,
			DataSource ds, DatabaseType dbType, RowMapper<List<T>> rowMapper) throws DataAccessException {
		return (List<List<T>>) query(sql, objs, ds, dbType, new RowMapperResultSetExtractor<List<T>>(rowMapper));
	}

	protected <K, V> Map<K, V> queryForMap(@Language("SQL") String sql, Object[] objs, DataSource ds, DatabaseType dbType,
			ResultSetExtractor<Map<K, V>> rse) throws DataAccessException {
		return (Map<K, V>) query(sql, objs, ds, dbType, rse);
	}

	/**
	 * Runs one unparameterised update or DDL statement and ignores the update count. Error
	 * handling and connection release follow query.
	 */
	protected void execute(@Language("SQL") String sql, DataSource ds, DatabaseType dbType) throws DataAccessException {
		PreparedStatement stmt = null;
		Connection con = null;
		try {
			con = DataSourceUtils.getConnection(ds);
			stmt = con.prepareStatement(sql);
			stmt.executeUpdate();
		} catch (SQLException se) {
			logger.error("Error occurred in execute method {}", se);
			JdbcUtils.closeStatement(stmt);
			stmt = null;
			throw MultiDatabaseTypeSQLExceptionTranslator.getExceptionTranslator(dbType).translate("StatementCallback",
					sql,
					se);
		} finally {
			JdbcUtils.closeStatement(stmt);
			stmt = null;
			DataSourceUtils.releaseConnection(con, ds);
			con = null;
		}
	}

	/**
	 * Builds a column-name-to-value map for the row the ResultSet is currently positioned on; the
	 * caller must already have called next(). Columns that share a name collapse to the last one.
	 */
	protected Map<String, Object> toMap(ResultSet rs) throws SQLException {
		Map<String,Object> row = new HashMap<>();
		ResultSetMetaData rsmd = rs.getMetaData();
		int numberOfCols = rsmd.getColumnCount();
		for (int i = 1; i <= numberOfCols; i++) {
			String name = rsmd.getColumnName(i);
			Object value = rs.getObject(i);
			row.put(name, value);
		}
		return row;
	}

	/**
	 * Turns a SQL Server plan handle and its textual statement offsets into the decimal text of a
	 * hash, used as the sql_hash value.
	 */
	private String getSQLServerHash(Integer dbid, String handle, String sstart, String send) {
		Integer start = null;
		Integer end = null;
		try {
			// A non-numeric offset becomes an IllegalArgumentException. The ordered-column loops
			// catch it and skip that column, while the remaining-column loops let it escape the
			// mapper.
			start = Integer.parseInt(sstart);
		} catch (Exception ex) {
			logger.error("Error occurred in getSQLServerHash method , statementStartOffset {}", ex);
			throw new IllegalArgumentException("The stmtStart [" + sstart +"] is not a valid value.");
		}
		try {
			end = Integer.parseInt(send);
		}catch (Exception ex) {
			logger.error("Error occurred in getSQLServerHash method , statementEndOffset {}", ex);
			throw new IllegalArgumentException("The stmtEnd [" + send +"] is not a valid value.");
		}
		// Positive offsets are halved, so start "120" and end "300" become 60 and 150; zero and
		// negative values such as -1 pass through unchanged.
		if (start > 0) {
			start = start /2;
		}
		if (end > 0) {
			end = end / 2;
		}
		// Offsets of "0" and "0" become start 0 and end -1 before hashing.
		if (start == 0 && end == 0) {
			end = -1;
		}
		Long hash = null;
		// With a null handle the hash stays null and String.valueOf yields the text "null".
		if (handle != null) {
			// The current algorithm hashes the lower-cased handle text together with the offsets.
			// The legacy one hashes only the handle's bytes and ignores the offsets.
			if (!useLegacyHashAlgorithm(dbid)) {
				if (StringUtils.isAllZeros(handle)) {
					// an all-zero handle is not hashed; 0 is used instead
					hash = 0L;
				} else {
					hash = SQLHashUtils.getSQLHashForSQLServer(handle.toLowerCase(), start, end);
				}
			} else {
				hash = SQLHashUtils.getSQLHashForSQLServer(StringUtils.toByteArray(handle));
			}
		}
		return String.valueOf(hash);		
	}

	/**
	 * Determines whether or not to use the legacy version of the SQL Hash algorithm
	 * for the given database.
	 */
	private boolean useLegacyHashAlgorithm(Integer dbid) {
		// Reads the per-database boolean parameter, so the choice can differ between monitored
		// databases.
		return getParameterService().getDatabaseParameterValue(dbid,
				Parameter.SQLSERVER_USE_LEGACY_SQL_HASH_ALGORITHM)
			.getBoolean();
	}

	/**
	 * Returns a Map of event names valid for the specified monitored database.
	 */
	protected Map<String, String> getEventMap(MonitoredDatabase database) {
		// Joins the per-database tables CONEV_<id> and CONEV_MAP_<id> on ID; for database id 7
		// these are CONEV_7 and CONEV_MAP_7. The id is concatenated into the SQL text rather than
		// bound.
		String mapTableName = "CONEV_" + database.getId();
		String mapTableValue = "CONEV_MAP_" + database.getId();
		StringBuilder query = new StringBuilder(256);
		query.append("select ").append(mapTableValue).append(".VID, ").append(mapTableName).append(".NAME");
		query.append(" from ").append(mapTableName).append(", ").append(mapTableValue).append(" where ");
		query.append(mapTableName).append(".ID = ").append(mapTableValue).append(".ID");
		logger.debug("conev sql for valids ids: {}", query);
		// Uses the inherited JdbcTemplate rather than the query helpers. The result maps VID to
		// NAME, and a repeated VID keeps the last NAME read.
		return getJdbcTemplate().query(query.toString(), new ResultSetExtractor<Map<String, String>>() {
			@Override
			public Map<String, String> extractData(ResultSet rs) throws SQLException {
				Map<String, String> approvedEventMapNames = new HashMap<String, String>();
				while (rs.next()) {
					approvedEventMapNames.put(rs.getString("VID"), rs.getString("NAME"));
				}
				return approvedEventMapNames;
			}			
		});
	}

	/**
	 * Maps one session row to an ordered list of name-value pairs: the key column first, then
	 * orderedCols, then every other column. Its fields carry state from row to row, so one
	 * instance belongs to one query.
	 */
	protected final class SessionRowMapper implements RowMapper<List<RealTimeNameValuePair>> {

		/**
		 * Cached from the first row and reused for every later row, which assumes the mapper sees
		 * only one result set.
		 */
		private ResultSetMetaData rsmd;
		private String [] orderedCols;
		/**
		 * Sorted copy used only for the binary search in the remaining-column loop. That search
		 * matches labels exactly and case-sensitively, while most other checks ignore case.
		 */
		private String [] orderedColsSorted;
		private String colKeyName;
		private String colKeyValue;
		private String colStatusName;
		private String realTimeSessionId;
		private String idleValue;
		private MonitoredDatabase db;
		private DatabaseType dbType;
		private Map<String, String> eventMap;

		/**
		 * Key-only form: no ordered columns, no status column and no idle substitution.
		 */
		SessionRowMapper(String colKeyName, MonitoredDatabase db) {
			this(null, colKeyName, null, null, null, db);
		}

		SessionRowMapper(String [] orderedCols, String colKeyName, String colStatusName, String realTimeSessionId, String idleValue,
				MonitoredDatabase db) {
			this.orderedCols = orderedCols;
			if (orderedCols != null) {
				orderedColsSorted = new String[orderedCols.length];
				System.arraycopy(orderedCols, 0, orderedColsSorted, 0, orderedCols.length);
				Arrays.sort(orderedColsSorted);
			}
			this.colKeyName = colKeyName;
			this.colStatusName = colStatusName;
			this.realTimeSessionId = realTimeSessionId;
			this.idleValue = idleValue;
			this.db = db;
			// db must be non-null because its type is read here.
			this.dbType = db.getDatabaseType();
		}

		@Override
		public List<RealTimeNameValuePair> mapRow(ResultSet rs, int rowNum) throws SQLException {
			boolean isAgentPulse = false;
			boolean isIdleSession = false;
			if (rsmd == null) {
				rsmd = rs.getMetaData();
			}
			int numberOfCols = rsmd.getColumnCount();

			List<RealTimeNameValuePair> record = new ArrayList<>();
			if (StringUtils.hasText(colKeyName)) {
				String v = rs.getString(colKeyName);
				// Saved before any SERIAL# suffix is appended, so the idle check compares
				// realTimeSessionId with the bare key value.
				colKeyValue = v;
				// Only for the AGENT_ID key: a Last_Executed value containing the
				// AGENTIDCONFIOREALTIME marker flags the row, and its status is shown as
				// idleValue.
				if ("AGENT_ID".equalsIgnoreCase(colKeyName) && rs.getString("Last_Executed").contains("AGENTIDCONFIOREALTIME")) {
					isAgentPulse = true;
				}
				if ("SID".equalsIgnoreCase(colKeyName)) {
					// Example: SID "42" with SERIAL# "1001" is emitted as "42,1001".
					v += "," + rs.getString("SERIAL#");
				}
				record.add(new RealTimeNameValuePair(colKeyName, v));
			}

			// DB2 event map
			if (dbType == DatabaseType.DB2 && eventMap == null) {
				eventMap = getEventMap(this.db);
			}

			// put ordered cols first
			if (orderedCols != null) {
				for (String ocn : orderedCols) {
					try {
						String v = rs.getString(ocn);
						// For types outside the SQL Server family, the status column is replaced
						// by idleValue when the row is flagged or its key equals
						// realTimeSessionId. Here that id still comes from the constructor or from
						// an earlier row's CON_ID.
						if (dbType != DatabaseType.AZURESQLDB &&
								dbType != DatabaseType.SQLSERVER &&
									dbType != DatabaseType.AZURESQLMI && ocn.equalsIgnoreCase(colStatusName)) {
							if (isAgentPulse || realTimeSessionId.equals(colKeyValue)) {
								v = idleValue;
							}
						}

						// DB2 APPL_STATUS codes are replaced by their event names
						if (dbType == DatabaseType.DB2 && "APPL_STATUS".equalsIgnoreCase(ocn)) {
							String event = null;
							// Blank codes and codes missing from the event map keep their raw
							// value.
							if (StringUtils.hasText(v)) {
								event = this.eventMap.get(v);
							}
							if (event != null) {
								v = event;
							}
						}

						// In this loop only SQL Server and Azure SQL MI rename name to db_name;
						// the remaining-column loop also does it for Azure SQL DB.
						if ((dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLMI) && "name".equalsIgnoreCase(ocn))  {
							ocn = "db_name";
						}
						// A sql_hash pair is placed just before the handle column. For databases
						// whose offset columns are not read, both offsets stay null and sql_hash
						// is null.
						if ("sql_handle".equalsIgnoreCase(ocn)) {
							String sstart = null;
							String send = null;
							if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLMI) {
								sstart = rs.getString("stmt_start");
								send = rs.getString("stmt_end");
							} else if (dbType == DatabaseType.AZURESQLDB) {
								sstart = rs.getString("statement_start_offset");
								send = rs.getString("statement_end_offset");
							}
							String shash = null;
							if (sstart != null && send != null) {
								shash = getSQLServerHash(db.getId(), v, sstart, send);
							}
							record.add(new RealTimeNameValuePair("sql_hash", shash));
						}

						record.add(new RealTimeNameValuePair(ocn, v));
					} catch (Exception ex) {
						logger.error("Unable to add column for RealTime data. {}", ex);
					}
				}
			}

			// Then rest of the columns
			for (int i = 1; i < numberOfCols + 1; ++i) {
				String cl = rsmd.getColumnLabel(i);
				// CON_ID is never emitted. It replaces realTimeSessionId for the columns that
				// follow in this row and for later rows.
				if (cl.equalsIgnoreCase("CON_ID")) {
					this.realTimeSessionId = rs.getString(i);
					continue;
				}
				if (dbType == DatabaseType.DB2 && cl.contains("AGENTIDCONFIOREALTIME")) {
					continue;
				}
				if (dbType == DatabaseType.ORACLE && "event#".equalsIgnoreCase(cl)) {
					continue;
				}
				// Columns already emitted in the ordered pass are skipped; labels with different
				// case are not matched and so appear twice.
				if (orderedCols != null && Arrays.binarySearch(orderedColsSorted, cl) >= 0) {
					continue;
				}
				String v = rs.getString(i);
				if (dbType != DatabaseType.AZURESQLDB &&
						dbType != DatabaseType.SQLSERVER &&
							dbType != DatabaseType.AZURESQLMI && cl.equalsIgnoreCase(colStatusName)) {
					if (isAgentPulse || realTimeSessionId.equals(colKeyValue)) {
						// isIdleSession is set only here, so the MySQL hiding below applies only
						// when the status column falls in this remaining-column pass.
						isIdleSession = true;
						v = idleValue;
					}
				}

				// DB2 APPL_STATUS codes are replaced by their event names
				if (dbType == DatabaseType.DB2 && "APPL_STATUS".equalsIgnoreCase(cl)) {
					String event = null;
					if (StringUtils.hasText(v)) {
						event = this.eventMap.get(v);
					}
					if (event != null) {
						v = event;
					}
				}


				// SQL Server-family adjustments: rename name, add sql_hash for handles, and strip
				// trailing '0' characters from binary-looking columns.
				if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLDB || dbType == DatabaseType.AZURESQLMI) {
					if ("name".equalsIgnoreCase(cl)) {
						cl = "db_name";
					} else if ("sql_handle".equalsIgnoreCase(cl)) {
						String sstart = null;
						String send = null;
						if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLMI) {
							sstart = rs.getString("stmt_start");
							send = rs.getString("stmt_end");
						} else if (dbType == DatabaseType.AZURESQLDB) {
							sstart = rs.getString("statement_start_offset");
							send = rs.getString("statement_end_offset");
						}
						// As in the ordered path, the hash is null when either offset column is null.
						String shash = null;
						if (sstart != null && send != null) {
							shash = getSQLServerHash(db.getId(), v, sstart, send);
						}
						record.add(new RealTimeNameValuePair("sql_hash", shash));
					} else if (("sid".equalsIgnoreCase(cl))) {
					   // Example: a sid of "1A00" becomes "1A".
					   v = StringUtils.trimTrailingCharacter(v, '0');
					} else if (("context_info").equalsIgnoreCase(cl)) {
					   v = StringUtils.trimTrailingCharacter(v, '0');
					   // A context_info made only of zeros trims to empty and is reported as "0",
					   // so "0000" becomes "0".
					   v = StringUtils.hasText(v) ? v : "0";
					}
				}

				if ((dbType == DatabaseType.MYSQL || dbType == DatabaseType.MARIADB) && isIdleSession &&
						("state".equalsIgnoreCase(cl) || "SQL Text".equalsIgnoreCase(cl))) {
					// state and SQL Text are not shown for idle MySQL sessions
					v = null;
				}
				record.add(new RealTimeNameValuePair(cl, v));
			}
			return record;
		}
	}

	/**
	 * processBlockingMap removes all sessions except blocked and blocking sessions.
	 *
	 * @param realTimeBlockingRawDataMap all sessions (blocked and non blocked)
	 * @return map of blocking and blocked statuses from realTimeBlockingRawDataMap
	 */
	protected Map<String, RealTimeBlockingRawData> processBlockingMap(Map<String, RealTimeBlockingRawData> realTimeBlockingRawDataMap) {
		// A null input yields null rather than an empty map.
		if (realTimeBlockingRawDataMap == null) {
			return null;
		}

		Map<String, RealTimeBlockingRawData> blockingRawDataMap = new HashMap<>();
		// Keeps every session with a blocking id plus the session it names, dropping the rest.
		// With A blocked by B and C unblocked, the result holds A and B. The lookup treats input
		// keys as session ids, as BlockingResultSetExtractor produces them.
		for (RealTimeBlockingRawData status : realTimeBlockingRawDataMap.values()) {
			String blockingId = status.getBlockingId();
			if (StringUtils.hasText(blockingId)) {
				blockingRawDataMap.put(status.getSessionId(), status);
				RealTimeBlockingRawData blockingStatus = realTimeBlockingRawDataMap.get(blockingId);
				if (blockingStatus != null) {
					blockingRawDataMap.put(blockingStatus.getSessionId(), blockingStatus);
				} else {
					logger.debug("The blocking parent doesn't exist id:[{}] for blocked session id  [{}]", blockingId, status.getSessionId());
				}
			}
		}

		return blockingRawDataMap;
	}

	/**
	 * BlockingResultSetExtractor returns a Map of RealTimeBlockingRawData parsed
	 * from ResultSet. The Map is keyed on Session ID with value as
	 * RealTimeBlockingRawData representing blocking information for the session
	 */
	protected final class BlockingResultSetExtractor implements ResultSetExtractor<Map<String, RealTimeBlockingRawData>> {
		private String [] orderedCols;
		private DatabaseType dbType;
		private Integer dbId;
		private ResultSetMetaData rsmd;
		private String colKeyName;
		private String oracleInstanceName;
		/**
		 * True only when an Oracle instance name was supplied; it switches session ids to the
		 * instance.sid form and enables remote-instance tagging.
		 */
		private boolean multipleInstances;
		private Map<String, String> oracleInstanceMap;

		/**
		 * Multi-instance form: a non-null oracleInstName turns multipleInstances on, and
		 * oracleInstanceMap is looked up by upper-case instance name.
		 */
		BlockingResultSetExtractor(MonitoredDatabase db, String [] oCols, String keyName, String oracleInstName,
				Map<String, String> oracleInstanceMap) {
			this(db, oCols, keyName);
			this.oracleInstanceName = oracleInstName;
			this.oracleInstanceMap = oracleInstanceMap;
			this.multipleInstances = oracleInstName != null;
		}

		BlockingResultSetExtractor(MonitoredDatabase db, String [] orderedCols, String keyName) {
			this.dbType = db.getDatabaseType();
			this.dbId = db.getId();
			this.orderedCols = orderedCols;
			this.colKeyName = keyName;
		}


		@Override
		public Map<String, RealTimeBlockingRawData> extractData(ResultSet rs) throws SQLException {
			logger.trace("BlockingResultSetExtractor extractData() method started.");
			Map<String, RealTimeBlockingRawData> blockingRawDataMap = new HashMap<>();

			int numberOfCols = 0;
			while (rs.next()) {
				// Metadata and column count are cached on the first row; with no rows the loops
				// never run and an empty map is returned.
				if (rsmd == null) {
					rsmd = rs.getMetaData();
					numberOfCols = rsmd.getColumnCount();
				}
				List<RealTimeNameValuePair> record = new ArrayList<>();
				if (StringUtils.hasText(colKeyName)) {
					String v = rs.getString(colKeyName);
					if("SID".equalsIgnoreCase(colKeyName)){
						 v += "," + rs.getString("SERIAL#");
					}
					record.add(new RealTimeNameValuePair(colKeyName, v));
				}
				logger.trace("Organize response to view ordered columns first started.");
				// put ordered cols first
				if (orderedCols != null) {
					for (String ocn : orderedCols) {
						try {
							logger.trace("Ordered column name  : {}", ocn);
							String v = rs.getString(ocn);
							if ((dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLMI)&& "name".equalsIgnoreCase(ocn)) {

								ocn = "db_name";
							}
							if ("sql_handle".equalsIgnoreCase(ocn)) {
								String sstart = null;
								String send = null;
								if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLMI) {
									sstart = rs.getString("stmt_start");
									send = rs.getString("stmt_end");
								} else if (dbType == DatabaseType.AZURESQLDB) {
									sstart = rs.getString("statement_start_offset");
									send = rs.getString("statement_end_offset");
								}
								String shash = null;
								if (sstart != null && send != null) {
									shash = getSQLServerHash(dbId, v, sstart, send);
								}
								record.add(new RealTimeNameValuePair("sql_hash", shash));
							}
							// Multi-instance mode hides blocking_session; single-instance mode
							// hides instance and blocking_sid, which are still read below for ids.
							if (multipleInstances) {
								if (!"blocking_session".equalsIgnoreCase(ocn)) {
									record.add(new RealTimeNameValuePair(ocn, v));
								}
							} else if (!"instance".equalsIgnoreCase(ocn) && !"blocking_sid".equalsIgnoreCase(ocn)) {
								record.add(new RealTimeNameValuePair(ocn, v));
							}
						} catch (Exception ex) {
							logger.error("Unable to add column for RealTime data {}", ex);
						}
					}
				}
				logger.trace("Organize response to view ordered columns first Completed.");
				logger.trace("processing other columns in response started.");

				// Then rest of the columns
				for (int i = 1; i < numberOfCols + 1; ++i) {
					String cl = rsmd.getColumnLabel(i);
					if (dbType == DatabaseType.ORACLE) {
						// Oracle wait-event and blocking-instance columns are read later for ids
						// but kept out of the displayed record.
						if ("event#".equalsIgnoreCase(cl) || "blocking_inst_id".equalsIgnoreCase(cl) ||
								"blocking_inst".equalsIgnoreCase(cl)) {
							continue;
						}
					}
					// Exact, case-sensitive linear match against the ordered names.
					if (orderedCols!= null && columnNameExists(orderedCols, cl)) {
						continue;
					}
					String v = rs.getString(i);
					if ((dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLMI)&& "name".equalsIgnoreCase(cl)) {
						cl = "db_name";
					}
					if ("sql_handle".equalsIgnoreCase(cl)) {
						String sstart = null;
						String send = null;
						if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLMI) {
							sstart = rs.getString("stmt_start");
							send = rs.getString("stmt_end");
						} else if (dbType == DatabaseType.AZURESQLDB) {
							sstart = rs.getString("statement_start_offset");
							send = rs.getString("statement_end_offset");
						}
						String shash = null;
						if (sstart != null  && send != null) {
							shash = getSQLServerHash(dbId, v, sstart, send);
						}
						record.add(new RealTimeNameValuePair("sql_hash", shash));
					}
					// These two MySQL columns feed blockingId and lockWaitAge below but are not
					// displayed; the sql_hash check above still runs first.
					if (dbType == DatabaseType.MYSQL || dbType == DatabaseType.MARIADB) {
						if ("BLOCKING_LOCK_ID".equalsIgnoreCase(cl) || "LOCK_WAIT_AGE_TS".equalsIgnoreCase(cl) ) {
							continue;
						}
					}
					record.add(new RealTimeNameValuePair(cl, v));
				}
				logger.trace("processing other columns in response completed.");
				// Types not handled below keep these defaults, so all their rows share the empty
				// session id and only the last row survives in the map.
				String sessionId = "";
				String blockingId = "";
				String lastWaitType = "";
				long lockWaitAge = -1;
				if (dbType == DatabaseType.ORACLE) {
					if (multipleInstances) {
						// Example: inst_id "2", sid "145" gives "2.145"; blocking_inst_id "1" with
						// blocking_sid "77" gives blocker "1.77", and a blank blocking_inst_id
						// leaves it "".
						sessionId = rs.getString("inst_id") + '.' + rs.getString("sid");
						String isession = rs.getString("blocking_inst_id");
						if (isession != null && !isession.isEmpty()) {
							blockingId = isession + '.' + rs.getString("blocking_sid");
						}
					} else {
						sessionId = rs.getString("sid");
						blockingId = rs.getString("blocking_sid");
					}
					lastWaitType = rs.getString("event#");
				} 
				else if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLMI) {
					sessionId = rs.getString("spid");
					blockingId = rs.getString("blocked");
					lastWaitType = rs.getString("lastwaittype");
					// SQL Server reports 0 or blank for unblocked sessions; both become "" so
					// hasText checks treat them as not blocked.
					if (!StringUtils.hasText(blockingId) || "0".equals(blockingId)) {
						blockingId = "";
					}
				} else if (dbType == DatabaseType.AZURESQLDB) {
					sessionId = rs.getString("session_id");
					blockingId = rs.getString("blocking_session_id");
					lastWaitType = rs.getString("last_wait_type");
					if (!StringUtils.hasText(blockingId) || "0".equals(blockingId)) {
						blockingId = "";
					}
				} else if (dbType == DatabaseType.MYSQL || dbType == DatabaseType.MARIADB) {
					sessionId = rs.getString("Transaction ID");;
					blockingId = rs.getString("BLOCKING_LOCK_ID");;
					// JDBC getLong returns 0 for SQL NULL, so the -1 default remains only for the
					// other database types.
					lockWaitAge = rs.getLong("LOCK_WAIT_AGE_TS");
				}
				RealTimeBlockingRawData realTimeBlockingRawData = new RealTimeBlockingRawData(sessionId, blockingId, lastWaitType, lockWaitAge, record);
				if (multipleInstances) {
					// Rows from an instance other than the configured one, compared ignoring case,
					// are tagged as remote with that instance's mapped value.
					String myInstance = rs.getString("instance");
					if (!oracleInstanceName.equalsIgnoreCase(myInstance)) {
						realTimeBlockingRawData.setRemoteInstance(myInstance, oracleInstanceMap.get(myInstance.toUpperCase()));
					}
				}
				blockingRawDataMap.put(sessionId, realTimeBlockingRawData);
			}
			logger.trace("BlockingResultSetExtractor extractData() method completed.");
			return blockingRawDataMap;
		}

		/**
		 * Plain linear scan using case-sensitive equals.
		 */
		private boolean columnNameExists(String [] orderedColumns, String columnName) {
			for (String column : orderedColumns) {
				if (column.equals(columnName)) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * No transaction data at this level; callers get an empty, mutable list.
	 */
	@Override
	public List<List<RealTimeNameValuePair>> getTransactionsData(MonitoredDatabase database, DataSource dataSource) throws DataAccessException {
		return new ArrayList<>();
	}

    @Override
    public int getBlockedSessionCount(MonitoredDatabase database, DataSource dataSource){
        int count = 0;
        Map<String, RealTimeBlockingRawData> realTimeBlockingRawDataMap = this.getBlockingData(database,dataSource);

        if (realTimeBlockingRawDataMap != null) {
            for (RealTimeBlockingRawData realTimeBlockingRawData : realTimeBlockingRawDataMap.values()) {
                String blockingId = realTimeBlockingRawData.getBlockingId();
                logger.trace("session id {} blocking id: {}", realTimeBlockingRawData.getSessionId(), blockingId);
                if (StringUtils.hasText(blockingId)) {
                    if (realTimeBlockingRawDataMap.get(blockingId) != null) {
                        count++;
                    } else {
                        logger.warn("Unable to get blocking data for session {}", blockingId);
                    }
                }
            }
        }
        return count;
    }

    @Override
    public Map<String, RealTimeBlockingRawData> getBlockingData(MonitoredDatabase database, DataSource dataSource) {
        return null;
    }
}
