/*
 * Fetches SQL Server statement text for sampled wait events by SQL handle. It sends one text query
 * per event in a single batch and reads the result sets back in event order. The query pattern is
 * built on the first call from database parameters and version. It either has the offsets and
 * handle formatted in as literals, or uses five bound placeholders per event. Events whose text
 * reports an object ID go through a second batch that looks up procedure and schema names.
 * Non-connection failures are retried one event at a time, and events that still fail are flagged
 * so later polls skip them.
 */
package com.zaltadex.idc.database.service.textpoll;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.service.TextPollService;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;

public class SQLServerTextPollService2 extends AbstractTextPollService implements TextPollService {

	private static final Integer INTEGER_ZERO = 0;
	private static final Integer INTEGER_POSITIVE_ONE = 1;
	private static final Integer INTEGER_NEGATIVE_ONE = -1;

	/**
	 * A dbid equal to this value (32767) marks a sys database object: no database name is stored,
	 * and a positive object ID is negated so it stays distinct from user objects with the same
	 * number.
	 */
	private static final int SYS_DATABASE_ID = Short.MAX_VALUE;
	private static final String SYS_DATABASE_NAME = "sys";

	private static final String HEX_PREFIX = "0x";
	private static final String ENCRYPTED_SQL_TEXT = "/* Encrypted SQL text not available */";
	/**
	 * Only indices 0 to 3 are read, but both text patterns use {0} twice, so each event's
	 * statement gets five placeholders in the order offset[0], offset[0], offset[1], offset[2],
	 * handle.
	 */
	private static final Object[] QUESTION_MARKS_ARRAY = {"?", "?", "?", "?", "?"};
	/**
	 * If the whole text is shorter than {0} (maxTextLength + 1), the first {0} characters are
	 * returned. Otherwise the statement slice starting at {1} with length {2} is returned. The
	 * full length comes back as len, which getSQLText compares to maxTextLength.
	 */
	private static final String GET_TEXT_SQL_FORMAT =
			"SELECT dbid, objectid, number, encrypted, db_name(dbid) dn, datalength(text) len, " +
			"(case when datalength(text) < {0} then substring(text, 1, {0}) else substring(text, {1}, {2}) end) st FROM ::fn_get_sql({3});";
	/**
	 * Always takes the first {0} characters and reports {0} itself as len, so len is maxTextLength
	 * + 1 and getSQLText always takes its long-text branch for unencrypted rows.
	 */
	private static final String GET_TEXT_SQL_FORMAT_LEGACY =
			"SELECT dbid, objectid, number, encrypted, db_name(dbid) dn, {0} len, substring(text, 1, {0}) st, {1} d1, {2} d2 FROM ::fn_get_sql({3});";
	/**
	 * {0} is followed by its own dot here, so the sys prefix "sys" gives sys.sysobjects.
	 */
	private static final String GET_PROC_SQL_FORMAT_2000 =
			"SELECT o.name pn, u.name sn from {0}.sysobjects o with (NOLOCK), {0}.sysusers u with (NOLOCK) WHERE o.uid = u.uid AND o.id = ?;";
	/**
	 * {0} must be empty or end with a dot, as in "[Sales].", giving [Sales].sys.objects.
	 */
	private static final String GET_PROC_SQL_FORMAT_2005 =
			"SELECT o.name pn, u.name sn from {0}sys.objects o with (NOLOCK), {0}sys.schemas u with (NOLOCK) WHERE o.schema_id = u.schema_id AND o.object_id = ?;";

	private DatabaseType databaseType;
	private int maxTextLength;
	/**
	 * Kept in int and boxed form so getOffsetArray can store it without reboxing on every event.
	 */
	private int maxTextLengthPlus1;
	private Integer maxTextLengthPlus1Object;
	private boolean useStaticQuery;
	private boolean useLegacyHashAlgorithm;

	//Contains the SQL statement to get the procedure name from object ID
	private MessageFormat getProcedureQueryFormat;
	//Contains the SQL statement for fallback to SQLServer2000 procedure query
	private MessageFormat getProcedureQueryFormat2000;

	/**
	 * Null means not built yet; getTextPollQuery builds it, and init resets it so parameters are
	 * read again.
	 */
	private MessageFormat textPollQueryFormat;
	/**
	 * Holds database names whose procedure lookup failed with error 916 when queried for a single
	 * event. Later single-event retries for those databases are skipped. It is cleared only by
	 * init.
	 */
	private final Set<String> noPermDbMap = new HashSet<>();


	@Override
	public void init() throws Exception {
		super.init();
		// Must be set before initTextPollQuery, because getMaxTextLength, useDmvForSqlText and the
		// procedure query choice all branch on it.
		this.databaseType = getMonitoredDatabaseProperties().getDatabaseType();
		this.textPollQueryFormat = null;
		noPermDbMap.clear();
	}

	public void initTextPollQuery(){
		// Computed first because getOffsetArray and getSQLText compare offsets and lengths against
		// it.
		this.maxTextLength = getMaxTextLength();
		this.maxTextLengthPlus1 = this.maxTextLength + 1;
		this.maxTextLengthPlus1Object = this.maxTextLengthPlus1;
		this.useStaticQuery = useStaticQuery();
		this.useLegacyHashAlgorithm = useLegacyHashAlgorithm();
		String defaultTextPollQuery = getFakeTextPollQuery();
		if (!StringUtils.hasText(defaultTextPollQuery)) {
			// With the DMV, datalength is swapped for len, which counts characters rather than
			// bytes, so len matches the character-based cap.
			defaultTextPollQuery = !useDmvForSqlText() ?
					GET_TEXT_SQL_FORMAT :
					GET_TEXT_SQL_FORMAT.replace("::fn_get_sql", "sys.dm_exec_sql_text").replace("datalength(text)", "len(text)");
			// The legacy pattern wins over both the DMV and fn_get_sql variants. A non-empty fake
			// query parameter skips this whole block.
			defaultTextPollQuery = useLegacyHashAlgorithm ? GET_TEXT_SQL_FORMAT_LEGACY : defaultTextPollQuery;
		}
		this.textPollQueryFormat = new MessageFormat(defaultTextPollQuery);

		//Initialize the getProcedureQueryFormat as per the version
		this.getProcedureQueryFormat2000 = new MessageFormat(GET_PROC_SQL_FORMAT_2000);
		if (useLegacyProcedureNameQuery()) {
			this.getProcedureQueryFormat = this.getProcedureQueryFormat2000;
		}
		else {
			this.getProcedureQueryFormat = new MessageFormat(GET_PROC_SQL_FORMAT_2005);
		}
	}

	/**
	 * A null handle fails the assertion with IllegalArgumentException; a handle of all zeros is
	 * skipped.
	 */
	@Override
	protected boolean isIgnored(SQLWaitEvent sqlWaitEvent) {
		String sqlHandle = sqlWaitEvent.getSqlHandle();
		Assert.notNull(sqlHandle, "SQL handle should not be null");
		return StringUtils.isAllZeros(sqlHandle);
	}

	/**
	 * Wraps the event in a mutable list because the batch method may remove entries. Returns null
	 * when no text came back or the hash was flagged after an earlier failure.
	 */
	public String getSQLText(SQLWaitEvent sqlWaitEvent) {
		List<SQLWaitEvent> sqlWaitEventList = new ArrayList<>();
		sqlWaitEventList.add(sqlWaitEvent);
		Map<Long, SQLWaitEvent> sqlWaitEventMap = getSQLText(sqlWaitEventList);
		sqlWaitEvent = sqlWaitEventMap.get(sqlWaitEvent.getSqlHash());
		return sqlWaitEvent != null ? sqlWaitEvent.getSqlText() : null;
	}

	@Override
	public Map<Long, String> getSQLIds(List<SQLWaitEvent> sqlWaitEvents) {
		return Collections.emptyMap();
	}

	@Override
	public boolean isSqlIdSupported(){
		return false;
	}

	/**
	 * Removes previously flagged events from the caller's list, so the list must be mutable.
	 * Results are keyed by SQL hash, so events sharing a hash keep only the last one read.
	 */
	@Override
	public Map<Long, SQLWaitEvent> getSQLText(final List<SQLWaitEvent> sqlWaitEvents) {
		Map<Long, SQLWaitEvent> sqlWaitEventMap = new HashMap<>();
		HashMap<Long, SQLWaitEvent> sqlWaitEventMapExt = new HashMap<>();
		for (int i=0; i < sqlWaitEvents.size(); i++) {
			SQLWaitEvent sqlWaitEvent = sqlWaitEvents.get(i);
			Boolean exceptionOccured = getSqlTextPollException(sqlWaitEvent.getSqlHash());
			if (exceptionOccured != null && exceptionOccured) {
				// Stepping i back keeps the loop on the element that shifted into the removed
				// slot.
				sqlWaitEvents.remove(i--);
			}
		}
		if (sqlWaitEvents.isEmpty()) {
			return sqlWaitEventMap;
		}
		// One statement per event, so the n-th result set belongs to the n-th remaining event.
		String sql = getTextPollQuery(sqlWaitEvents);
		DataSource ds = getMonitoredDatabaseDataSource();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			logger.trace("Executing SQL [{}]", sql);
			conn = DataSourceUtils.getConnection(ds);
			boolean results;
			int updCount = 0;

			if (this.useStaticQuery) {
				stmt = conn.createStatement();
				results = stmt.execute(sql);
			}
			else {
				stmt = conn.prepareStatement(sql);
				PreparedStatement ps = (PreparedStatement)stmt;

				// Five placeholders per event: three offset values (the first used twice), then the SQL handle
				for (int i = 0, j = sqlWaitEvents.size(); i < j; i++) {
					SQLWaitEvent sqlWaitEvent = sqlWaitEvents.get(i);
					Integer[] offsetArray = getOffsetArray(sqlWaitEvent);
					String sHex = sqlWaitEvent.getSqlHandle();
					// Bound as raw bytes rather than hex text, so the database receives a binary
					// handle.
					byte[] sBytes = StringUtils.toByteArray(sHex);
					int index;

					index = (5 * i) + 1;
					logger.trace("Setting SQL parameter index [{}] to value [{}]", index, offsetArray[0]);
					ps.setInt(index, offsetArray[0]);

					index = (5 * i) + 2;
					logger.trace("Setting SQL parameter index [{}] to value [{}]", index, offsetArray[0]);
					ps.setInt(index, offsetArray[0]);

					index = (5 * i) + 3;
					logger.trace("Setting SQL parameter index [{}] to value [{}]", index, offsetArray[1]);
					ps.setInt(index, offsetArray[1]);

					index = (5 * i) + 4;
					logger.trace("Setting SQL parameter index [{}] to value [{}]", index, offsetArray[2]);
					ps.setInt(index, offsetArray[2]);

					index = (5 * i) + 5;
					// Round-trips the bytes to hex only when tracing, to check the conversion
					// before logging it.
					if (logger.isTraceEnabled()) {
						String convString = StringUtils.toHexString(sBytes);
						Assert.state(sHex.equals(convString), "SQL handle hex/byte conversion failed");
						logger.trace("Setting SQL parameter index [{}] to value [{}]", index, convString);
					}
					ps.setBytes(index, sBytes);
				}
				results = ps.execute();
			}

			// Result sets are matched to events by position. The loop ends only when
			// getMoreResults is false and the update count is -1. updCount starts at 0, so after
			// the last result set one more pass reads the update count before the loop exits.
			int i = 0;
			do {
				if (results) {
					String sqlText = null;
					boolean isEncrypted = false;

					SQLWaitEvent sqlWaitEvent = sqlWaitEvents.get(i++);
					String sHex = sqlWaitEvent.getSqlHandle();
					Long hash = sqlWaitEvent.getSqlHash();

					rs = stmt.getResultSet();
					// An empty result set leaves the event out of both maps, so the caller gets
					// nothing for that hash.
					if (rs.next()) {
						isEncrypted = rs.getBoolean("encrypted");
						if (!isEncrypted) {
							//Get the SQL text
							sqlText = StringUtils.getStringValue(rs.getObject("st"));

							//Get the reported length of the SQL text
							int missingTextLength = rs.getInt("len");

							if (!StringUtils.hasText(sqlText)) {
								logger.debug("Got null or empty SQL text for SQL hash [{}] with encrypted flag [{}] using SQL handle [{}]", hash, isEncrypted, sHex);
								sqlText = "/* No SQL text reported by database */";
							}

							// The full text exceeded the cap. ss actually holds the end offset and
							// repeats the test getOffsetArray used to pick the statement slice.
							// Example: cap 4000, len 10000, end offset 6000 gives offsets reset to
							// 0 and -1; with end offset 3000 they are kept unless legacy hashing
							// is on.
							if (missingTextLength > this.maxTextLength) {
								int ss = getIntValue(sqlWaitEvent.getStatementEndOffset());
								if (ss >= this.maxTextLength || ss == -1 || this.useLegacyHashAlgorithm) {
									sqlWaitEvent.setStatementStartOffset(INTEGER_ZERO);
									sqlWaitEvent.setStatementEndOffset(INTEGER_NEGATIVE_ONE);
								}
							}
						}
						else {
							sqlText = ENCRYPTED_SQL_TEXT;
						}

						// Only events with an object ID are queued for the procedure name lookup.
						Long nativeObjectId = getLong(rs, "objectid");
						if (nativeObjectId != null) {
							int dbId = rs.getInt("dbid");
							// A dbid of SYS_DATABASE_ID marks a sys database object, flagged by a negative object ID
							if (dbId > 0 && dbId < SYS_DATABASE_ID) {
								sqlWaitEvent.setDatabaseName(rs.getString("dn"));
							}
							else if (dbId == SYS_DATABASE_ID && nativeObjectId > 0) {
								nativeObjectId = -nativeObjectId;
							}

							sqlWaitEvent.setNativeObjectID(nativeObjectId);
							int number = rs.getInt("number");
							// Zero is not stored; getFullyQualifiedProcedureName shows the number
							// only when it is above 1.
							if (number > 0) {
								sqlWaitEvent.setProcedureNumber(number);
							}
							sqlWaitEventMapExt.put(hash, sqlWaitEvent);
						}
						if (logger.isTraceEnabled()) {
							logger.trace("Got SQL text [{}...] for SQL hash [{}] using SQL handle [{}]",
									StringUtils.safeSubString(sqlText, 100), hash, sHex);
						}

						//Truncate the SQL text if necessary
						if (sqlText.length() > this.maxTextLength) {
							sqlWaitEvent.setSqlTextTruncated(true);
							sqlText = sqlText.substring(0, this.maxTextLength);
						}

						sqlWaitEvent.setSqlText(sqlText);
						sqlWaitEventMap.put(hash, sqlWaitEvent);
					}
					else {
						logger.trace("Could not get SQL text for SQL hash [{}] using SQL handle [{}]", hash, sHex);
					}
					JdbcUtils.closeResultSet(rs);
				}
				else {
					updCount = stmt.getUpdateCount();
				}
				results = stmt.getMoreResults(Statement.KEEP_CURRENT_RESULT);
			} while (results || updCount != -1);
			// Closed before the same connection runs the procedure name batch; the result set is
			// closed in the loop.
			JdbcUtils.closeStatement(stmt);
			this.getProcedureNames(conn, sqlWaitEventMapExt, true);

		}
		catch (SQLException e) {
			// References are nulled after cleanup so the finally block does not release them a
			// second time.
			cleanupDatabaseResources(ds, conn, stmt, rs);
			ds = null;
			conn = null;
			stmt = null;
			rs = null;
			// Connection failures are translated and rethrown. Other errors retry each event
			// alone, so one bad handle does not lose the whole batch. A lone failing event is
			// flagged and skipped on later polls.
			if(ExceptionUtils.isConnectionProblem(e)){
				throw getExceptionTranslator().translate("SQLServerGetSQLText", sql, e);
			}else{
				sqlWaitEventMap.clear();
				sqlWaitEventMapExt.clear();
				if (sqlWaitEvents.size() > 1) {
					for (int i = 0; i < sqlWaitEvents.size(); i++) {
						sqlWaitEventMap.putAll(getSQLText(Collections.singletonList(sqlWaitEvents.get(i))));
					}
				}
				else {
					SQLWaitEvent sqlWaitEvent = sqlWaitEvents.get(0);
					logger.warn("Error occurred in getSQLText for {} : {}", sqlWaitEvent , e);
					logger.trace("SQLException: ", e);
					putSqlTextPollException(sqlWaitEvent.getSqlHash(),true);

				}
				return sqlWaitEventMap;
			}
		}finally {
			cleanupDatabaseResources(ds, conn, stmt, rs);
		}
		return sqlWaitEventMap;
	}

	/**
	 * dbPermissionErrorRetry allows one level of per-event retry after an error 916. The nested
	 * calls pass false so they never recurse further.
	 */
	private void getProcedureNames(Connection conn, HashMap<Long, SQLWaitEvent> sqlWaitEventMap, boolean dbPermissionErrorRetry) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = null;
		boolean results;
		int updCount = 0;

		try {
			List<SQLWaitEvent> sqlWaitEvents = new ArrayList<>(sqlWaitEventMap.values());
			if(!sqlWaitEvents.isEmpty()) {
				sql = getProcedureNameQuery(sqlWaitEvents);
				logger.trace("Executing SQL [{}]", sql);
				ps = conn.prepareStatement(sql);
				for (int i = 0, j = sqlWaitEvents.size(); i < j; i++) {
					int index = i + 1;
					// Narrowed to int for setInt; one placeholder per event, in map iteration
					// order.
					int nativeObjectId = sqlWaitEvents.get(i).getNativeObjectID().intValue();
					logger.trace("Setting SQL parameter index [{}] to value [{}]", index, nativeObjectId);
					ps.setInt(index, nativeObjectId);
				}
				results = ps.execute();
				int i = 0;
				do {
					if (results) {
						SQLWaitEvent sqlWaitEvent = sqlWaitEvents.get(i++);
						rs = ps.getResultSet();
						if (rs.next()) {
							String procName = rs.getString("pn");
							String schemaName = rs.getString("sn");
							sqlWaitEvent.setProcedureName(getFullyQualifiedProcedureName(sqlWaitEvent.getDatabaseName(), schemaName, procName, sqlWaitEvent.getProcedureNumber()));
							logger.trace("Got procedure name [{}] for SQL hash [{}] using object ID [{}]", sqlWaitEvent.getProcedureName(), sqlWaitEvent.getSqlHash(), sqlWaitEvent.getNativeObjectID());
						}
						else {
							logger.trace("Could not get procedure name for SQL hash [{}] in database [{}] using object ID [{}]", sqlWaitEvent.getSqlHash(), sqlWaitEvent.getDatabaseName(), sqlWaitEvent.getNativeObjectID());
						}
						JdbcUtils.closeResultSet(rs);
					}
					else {
						updCount = ps.getUpdateCount();
					}
					results = ps.getMoreResults(Statement.KEEP_CURRENT_RESULT);
				} while (results || updCount != -1);
				JdbcUtils.closeStatement(ps);
			}
		}
		catch (SQLException e) {
			cleanupDatabaseResources(ps, rs);
			ps = null;
			rs = null;
			// Error 916 with one of these SQL states is not rethrown; it ends the lookup for the
			// events concerned.
			if (e.getErrorCode() == 916 && ("S1000".equalsIgnoreCase(e.getSQLState()) || "S0002".equalsIgnoreCase(e.getSQLState()) || "S0001".equalsIgnoreCase(e.getSQLState()))) {
				// Only a single-event failure pins the fault on one database. Example: events A
				// and B in X and C in Y fail together; retrying A alone fails and records X, so B
				// is skipped and C is still tried.
				if (sqlWaitEventMap.size() == 1) {
					SQLWaitEvent sqlWaitEvent = sqlWaitEventMap.values().iterator().next();
					this.noPermDbMap.add(sqlWaitEvent.getDatabaseName());
				}
				if (dbPermissionErrorRetry) { //Retry each wait event one at a time
					if (sqlWaitEventMap.size() == 1) {
						if (logger.isTraceEnabled()) {
							logger.trace("Unable to retrieve procedure names for the following sql hash: {}", sqlWaitEventMap.keySet());
						}
						return;
					}
					else if (sqlWaitEventMap.size() > 1 && sqlWaitEventMap.keySet() != null) {
						for (Long hash : sqlWaitEventMap.keySet()) {
							SQLWaitEvent sqlWaitEvent = sqlWaitEventMap.get(hash);
							if (!noPermDbMap.contains(sqlWaitEvent.getDatabaseName())) {
								HashMap<Long, SQLWaitEvent> sqlWaitEventMapExt = new HashMap<>(1);
								sqlWaitEventMapExt.put(hash, sqlWaitEvent);
								getProcedureNames(conn, sqlWaitEventMapExt, false);
							}
						}
					}
					return;
				}
				else {
					if (logger.isTraceEnabled()) {
						logger.trace("Unable to retrieve procedure names for the following sql hashes: {}", sqlWaitEventMap.keySet());
					}
					return;
				}
			}

			// Any other error is logged and translated; events already named keep their names.
			logger.trace("TextPoll failed", e);
			throw getExceptionTranslator().translate("SQLServerGetProcedureNames", sql, e);
		}
		finally {
			cleanupDatabaseResources(ps, rs);
		}

	}

	/**
	 * Examples: monitoring several databases, ("Sales", "dbo", "usp", 2) gives Sales.dbo.usp;2 and
	 * (null, "dbo", "usp", 1) gives sys.usp with the schema dropped. Monitoring one database, the
	 * result is dbo.usp.
	 */
	private String getFullyQualifiedProcedureName(String databaseName, String schemaName, String procedureName, int procedureNumber) {
		StringBuilder builder = new StringBuilder(50);
		if (monitoringMultipleDatabases()) {
			if (databaseName != null) {
				builder.append(databaseName).append('.').append(schemaName);
			}
			else { //sys database
				builder.append(SYS_DATABASE_NAME);
			}
		}
		else {
			builder.append(schemaName);
		}
		builder.append('.').append(procedureName);
		if (procedureNumber > 1) {
			builder.append(';').append(procedureNumber);
		}
		return builder.toString();
	}

	/**
	 * Builds one lookup statement per event, in list order, so the caller can match result sets by
	 * position. formatArray is reused and overwritten for each event.
	 */
	private String getProcedureNameQuery(List<SQLWaitEvent> sqlWaitEvents) {
		Assert.notEmpty(sqlWaitEvents, "Procedure name fetch list must not be empty");
		StringBuilder query = new StringBuilder(100);
		Object[] formatArray = new Object[1];
		boolean monitoringMultipleDatabases = monitoringMultipleDatabases();
		if (!monitoringMultipleDatabases) {
			formatArray[0] = ""; //single database
		}
		for (int i = 0, j = sqlWaitEvents.size(); i < j; i++) {
			SQLWaitEvent sqlWaitEvent = sqlWaitEvents.get(i);
			if (monitoringMultipleDatabases) { //multiple databases
				String databaseName = sqlWaitEvent.getDatabaseName();
				if (databaseName != null) {
					// The name is bracket-quoted with any ']' doubled, and the trailing dot fits
					// the 2005 pattern.
					databaseName = "[" + escapeDbName(databaseName) + "].";
					formatArray[0] = databaseName;
					query.append(getProcedureQueryFormat.format(formatArray));
				}
				else { //sys database
					formatArray[0] = SYS_DATABASE_NAME;
					query.append(getProcedureQueryFormat2000.format(formatArray));
				}
			}
			else { //single database
				query.append(getProcedureQueryFormat.format(formatArray));
			}
		}

		return query.toString();
	}

	private String getTextPollQuery(List<SQLWaitEvent> sqlWaitEvents) {
		// Built on first use, after init has set databaseType.
		if (this.textPollQueryFormat == null) {
			initTextPollQuery();
		}
		Assert.notEmpty(sqlWaitEvents, "SQL handle list must not be empty");

		StringBuilder query = new StringBuilder();
		for (int i = 0, j = sqlWaitEvents.size(); i < j; i++) {
			Object[] formatArray = null;
			if (this.useStaticQuery) {

				SQLWaitEvent sqlWaitEvent = sqlWaitEvents.get(i);
				formatArray = getFormatArray(sqlWaitEvent);
			}
			else {
				// The same placeholder string serves every event; values are bound later in
				// getSQLText.
				formatArray = QUESTION_MARKS_ARRAY;
			}
			query.append(this.textPollQueryFormat.format(formatArray));
		}
		return query.toString();
	}

	private Object[] getFormatArray(SQLWaitEvent sqlWaitEvent) {
		Object[] formatArray = new Object[4];
		Integer[] offsetArray = getOffsetArray(sqlWaitEvent);
		formatArray[0] = String.valueOf(offsetArray[0]);
		formatArray[1] = String.valueOf(offsetArray[1]);
		formatArray[2] = String.valueOf(offsetArray[2]);
		// The 0x prefix turns the hex handle into a binary literal inside the static query.
		formatArray[3] = HEX_PREFIX + sqlWaitEvent.getSqlHandle();
		return formatArray;
	}

	/**
	 * Returns {cap+1, start, length} for the text query; offsets are zero-based while SQL
	 * substring is one-based. Example with cap 4000: start 100, end 9000 gives {4001, 101, 4001};
	 * start 100, end -1 gives the same; end 2000 gives {4001, 1, 4001}, since the statement ends
	 * inside the prefix. Null offsets count as 0.
	 */
	private Integer[] getOffsetArray(SQLWaitEvent sqlWaitEvent) {
		Integer[] offsetArray = new Integer[3];
		//Get the offset start and end
		int ss = getIntValue(sqlWaitEvent.getStatementStartOffset());
		int se = getIntValue(sqlWaitEvent.getStatementEndOffset());

		offsetArray[0] = this.maxTextLengthPlus1Object;

		if (se >= this.maxTextLength || se == -1) {
			offsetArray[1] = ss + 1;
			if (se != -1) {
				offsetArray[2] = Math.min(se - ss + 1, this.maxTextLengthPlus1);
			}
			else {
				offsetArray[2] = this.maxTextLengthPlus1Object;
			}
		}
		else {
			offsetArray[1] = INTEGER_POSITIVE_ONE;
			offsetArray[2] = this.maxTextLengthPlus1Object;
		}
		logger.trace("Offset array for SQL hash [{}]: offsetArray[0]={}, offsetArray[1]={}, offsetArray[2]={}, ss={}, se={}", sqlWaitEvent.getSqlHash(), offsetArray[0], offsetArray[1], offsetArray[2], ss, se);
		return offsetArray;
	}

	private boolean useStaticQuery() {
		// Example on auto: version "8.00.2039" stays static, "15.0.2000" switches to bound
		// parameters. A null version stays static.
		boolean useStaticQuery = true;
		ParameterValue sqlTextStaticQuery = getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLTEXT_STATIC_QUERY);
		if (sqlTextStaticQuery.isAuto()) {
			String serverVersion = getMonitoredDatabaseProperties().getCurrentVersionString();
			if (serverVersion != null) {
				if (!serverVersion.startsWith("8")) {
					useStaticQuery = false;
				}
			}
		}
		else if (sqlTextStaticQuery.isOn()) {
			useStaticQuery = true;
		}
		else if (sqlTextStaticQuery.isOff()) {
			useStaticQuery = false;
		}
		return useStaticQuery;
	}

	private String getFakeTextPollQuery() {
		// When this parameter has text, initTextPollQuery uses it in place of every built-in
		// pattern.
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLTEXT_SQLSERVER_FAKE_QUERY).getString();
	}

	/**
	 * The parameter is capped at 49,999 with the DMV and 7,999 without; for example, 60000 with
	 * the DMV gives 49,999.
	 */
	private int getMaxTextLength() {
		if (useDmvForSqlText()) {
			return Math.min(getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLTEXT_SQLSERVER_MAX_TEXT_LENGTH).getInteger(), 49_999);
		}
		else {
			return Math.min(getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLTEXT_SQLSERVER_MAX_TEXT_LENGTH_LEGACY).getInteger(), 7999);
		}
	}

	/**
	 * Null offsets become 0, which getOffsetArray treats as a start at the beginning.
	 */
	private int getIntValue(Integer value) {
		int intValue = 0;
		if (value != null) {
			intValue = value;
		}
		return intValue;
	}

	/**
	 * Non-SQLSERVER types always use the DMV. SQLSERVER uses it only by parameter, and only when
	 * the major version is unknown or above 8.
	 */
	private boolean useDmvForSqlText() {
		if (this.databaseType == DatabaseType.SQLSERVER) {
			boolean useDmv = false;
			DatabaseVersion databaseVersion = getMonitoredDatabaseProperties().getDatabaseVersion();
			if (databaseVersion == null || databaseVersion.getMajorVersionNumber() > 8) {
				useDmv = getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLTEXT_SQLSERVER_USE_DMV).getBoolean();
			}
			return useDmv;
		}
		return true;
	}

	private boolean useLegacyProcedureNameQuery() {
		if (this.databaseType == DatabaseType.SQLSERVER) {
			DatabaseVersion databaseVersion = getMonitoredDatabaseProperties().getDatabaseVersion();
			// An unknown version counts as modern, so the 2005 pattern is used.
			return (databaseVersion != null && databaseVersion.getMajorVersionNumber() < 9);
		}
		return false;
	}

	private boolean monitoringMultipleDatabases() {
		return this.databaseType == DatabaseType.SQLSERVER || this.databaseType == DatabaseType.AZURESQLMI;
	}

	/**
	 * Doubling ']' keeps the name intact inside brackets, for example "a]b" becomes "a]]b".
	 */
	private String escapeDbName(String dbName) {
		if (dbName.contains("]")) {
			return dbName.replaceAll("]", "]]");
		}
		return dbName;
	}
}
