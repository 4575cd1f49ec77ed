/*
 * Queries a MySQL performance_schema through the JdbcTemplate supplied by JdbcDaoSupport, so a
 * DataSource or template must be configured before any call. The probe methods catch
 * DataAccessException, log it, and fall back to a negative or UNDETERMINED answer.
 * updatePerformanceSchema, the instrument and consumer checks, and getSqlStatementHistory let
 * errors propagate. getSqlStatementHistory keeps state on the instance across calls. It builds its
 * SQL once, using performance_schema_max_sql_text_length read through showGlobalVariable. It also
 * advances maxTimerEnd, so each call returns only statements that ended after the highest
 * TIMER_END seen so far.
 */
package com.zaltadex.idc.database.service.ps.dao;

import com.zaltadex.idc.database.domain.MySQLStatementHistory;
import com.zaltadex.idc.database.service.ps.PerformanceSchemaConsumerState;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.idc.util.MySQLUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;
import com.telletix.dpa.logging.PeriodicLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class PerformanceSchemaDaoImpl extends JdbcDaoSupport implements PerformanceSchemaDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(PerformanceSchemaDaoImpl.class);
    /**
     * Static, so it is shared by every DAO instance; logPeriodicWarn passes the database id so
     * that each monitored database is throttled on its own.
     */
    private static final PeriodicLogger PERIODIC_LOGGER = new PeriodicLogger(LOGGER);

	/** Highest TIMER_END seen so far, used as the lower bound when filtering the statements history */
	private float maxTimerEnd = 0;
	/**
	 * Built on the first getSqlStatementHistory call and reused afterwards, so the text-length
	 * limit read then stays fixed for the life of this instance.
	 */
	private String sqlStatementHistory = null;

    /**
     * Database ID is passed to identify monitored target for logging purposes
     */
    private Integer databaseId;


	/** Default constructor */
	public PerformanceSchemaDaoImpl() {}

    /**
     * Constructor with pre-filled Database ID
     */
    public PerformanceSchemaDaoImpl(Integer databaseId) {
        this.databaseId = databaseId;
    }

	/** Configuration of a known, identifiable monitored database */
	public void setDatabaseId(Integer databaseId) {
		this.databaseId = databaseId;
	}

	@Override
	public boolean isPerformanceSchemaEnabled() {
		String sql = "select @@global.performance_schema";
		int result = 0;
		try {
			result = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
		} catch(DataAccessException e) {
			LOGGER.debug("The MySQL global variable PERFORMANCE_SCHEMA could not be retrieved.");
		}
		// result stays 0 when the query fails, so an unreadable variable is reported the same as a
		// disabled schema.
		return result == 1;
	}

	@Override
	public boolean isConsumerGlobalInstrumentationEnabled() {
		String sql = "select count(*) from performance_schema.setup_consumers where NAME = 'global_instrumentation' and UPPER(ENABLED) = 'YES'";
		int result = 0;
		try {
			result = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
		} catch(DataAccessException e) {
            logPeriodicWarn("PERFORMANCE_SCHEMA.SETUP_CONSUMERS could not be read.");
		}
		// The count is above 0 only when a global_instrumentation row exists with ENABLED equal to
		// YES in any letter case; a failed read leaves 0 and gives false.
		return result > 0;
	}

	@Override
	public boolean isPerformanceSchemaAccessDenied() {
        // The condition 1=2 matches no rows, so the count is always 0; the query only tests
        // whether the table can be reached.
        String sql = "select count(1) from performance_schema.setup_consumers where 1=2";
        try {
        	SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
        	return false;
		} catch  (DataAccessException e) {
			logPeriodicWarn("PERFORMANCE_SCHEMA access denied");
			// Only an access-denied error yields true; any other failure, such as a missing table,
			// yields false even though the same warning is logged.
			return MySQLUtils.isAccessDeniedError(e);
		}
	}

	@Override
	public boolean isConsumerThreadInstrumentationEnabled() {
		String sql = "select count(*) from performance_schema.setup_consumers where NAME = 'thread_instrumentation' and UPPER(ENABLED) = 'YES'";
		int result = 0;
		try {
			result = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
		} catch(DataAccessException e) {
            logPeriodicWarn("PERFORMANCE_SCHEMA.SETUP_CONSUMERS could not be read.");
		}
		// Same rule as the global check: a missing row, a non-YES value or a failed read all give
		// false.
		return result > 0;
	}

	@Override
	public PerformanceSchemaConsumerState isConsumerEnabled(String consumerName) {
		String sql = "SELECT ENABLED FROM performance_schema.setup_consumers WHERE NAME = ?";
		String enabled = null;
		try {
			// If the consumer has no row, Spring's queryForObject throws
			// EmptyResultDataAccessException, which is caught below and returns UNDETERMINED. The
			// null check therefore covers only a row whose ENABLED value is NULL.
			enabled = getJdbcTemplate().queryForObject(sql, new Object[] { consumerName }, String.class);
			if (enabled == null) {
				LOGGER.debug("PERFORMANCE_SCHEMA.SETUP_CONSUMERS '{}' does not exist.", consumerName);
				return PerformanceSchemaConsumerState.UNDETERMINED;
			}
			return PerformanceSchemaConsumerState.fromValue(enabled);
		} catch(DataAccessException e) {
			LOGGER.debug("PERFORMANCE_SCHEMA.SETUP_CONSUMERS '{}' could not be read.", consumerName);
		}
		return PerformanceSchemaConsumerState.UNDETERMINED;
	}

	@Override
	public void updatePerformanceSchema(List<String> updateSqlList) {
		// An empty list does nothing. One statement runs through execute, and two or more are sent
		// as a single JDBC batch. Failures are not caught here.
		if (updateSqlList.size() == 1) {
			getJdbcTemplate().execute(updateSqlList.get(0));
		} else if (updateSqlList.size() > 1) {
			String[] sqlArray = new String[updateSqlList.size()];
			getJdbcTemplate().batchUpdate(updateSqlList.toArray(sqlArray));
		}
	}

	/**
	 * Gets value for any global variable
	 * @param variableName
	 * @return variable specified or null in case of non existing variable
	 */
	@Override
	public String showGlobalVariable(String variableName) {
		try {
			ResultSetExtractor<String> resultSetExtractor = new ResultSetExtractor<String>() {
				@Override
				public String extractData(ResultSet rs) throws SQLException, DataAccessException {
					if (rs.next()) {
						return rs.getString(1);
					}
					return null;
				}
			};

			// A system variable name cannot be a bind parameter, so it is appended to the SQL
			// text. The extractor returns the first column of the first row, or null when no row
			// comes back.
			return getJdbcTemplate().query("select @@global." + variableName, resultSetExtractor);
		} catch (DataAccessException e) {
			SQLException rootSQLException = ExceptionUtils.getRootSQLException(e);
			if (rootSQLException != null) {
				// Error: 1193  SQLSTATE: HY000  (ER_UNKNOWN_SYSTEM_VARIABLE)
				// "Unknown system variable '%s'"
				if ("HY000".equals(rootSQLException.getSQLState()) && rootSQLException.getErrorCode() == 1193) {
					return null;
				}
			}
			// Only the unknown-variable error becomes null; every other database error reaches the
			// caller.
			throw e;
		}
	}

	@Override
	public List<MySQLStatementHistory> getSqlStatementHistory(int statementCountLimit) {
		StatementHistoryRowCallbackHandler callbackHandler = new StatementHistoryRowCallbackHandler();
		String sql = getSqlStatementHistorySql();
		//the first parameter in sql statement is TIMER_END, the second is the LIMIT
		Float timerEnd = getMaxTimerEnd();
		Integer limit = statementCountLimit;

		getJdbcTemplate().query(sql, new Object[]{ timerEnd, limit }, callbackHandler);

		float callbackMaxTimerEnd = callbackHandler.getNewMaxTimerEnd();
		// The mark only moves forward. When the query returns no rows, the handler's value stays 0
		// and the previous mark is kept.
		if (callbackMaxTimerEnd > maxTimerEnd) {
			maxTimerEnd = callbackMaxTimerEnd;
		}

		List<MySQLStatementHistory> result = callbackHandler.getRows();

		if (LOGGER.isTraceEnabled()) {
			try {
				// Puts the two bound values in place of the placeholders, only for the trace
				// message. Failures while building the message are ignored so that logging cannot
				// break the fetch.
				String module = sql
						.replaceFirst("\\?", timerEnd.toString())
						.replaceFirst("\\?", limit.toString());
				LOGGER.trace("Statement History Query: {} [{} rows]", module, result.size());
			} catch (Exception e) {
				// Ignore logging failures
			}
		}

		return result;
	}

	/**
	 * @return true if the PERFORMANCE_SCHEMA is well formed and is being used for monitoring, else false.
	 */
	@Override
	public boolean isPerformanceSchemaWellFormed() {
		// The tables are probed one at a time, and the first failure jumps to the catch block. At
		// that point tName still holds the table that failed.
		boolean isWellFormed = true;
		String sqlTemplate = "select count(1) from performance_schema.{0} where 1=2";
		final String TABLE_ACCOUNTS = "accounts";
		final String TABLE_EVENTS_STATEMENTS_CURRENT = "events_statements_current";
		final String TABLE_EVENTS_STATEMENTS_HISTORY_LONG = "events_statements_history_long";
		final String TABLE_EVENTS_STATEMENTS_SUMMARY_BY_DIGEST = "events_statements_summary_by_digest";
		final String TABLE_EVENTS_WAITS_CURRENT = "events_waits_current";
		final String TABLE_SESSION_CONNECT_ATTRS = "session_connect_attrs";
		final String TABLE_SETUP_CONSUMERS = "setup_consumers";
		final String TABLE_SETUP_INSTRUMENTS = "setup_instruments";
		final String TABLE_THREADS = "threads";

		String tName = TABLE_ACCOUNTS;
		String sql = MessageFormat.format(sqlTemplate, tName);
		try {
			getJdbcTemplate().execute(sql);

			tName = TABLE_EVENTS_STATEMENTS_CURRENT;
			sql = MessageFormat.format(sqlTemplate, tName);
			getJdbcTemplate().execute(sql);

			tName = TABLE_EVENTS_STATEMENTS_HISTORY_LONG;
			sql = MessageFormat.format(sqlTemplate, tName);
			getJdbcTemplate().execute(sql);

			tName = TABLE_EVENTS_STATEMENTS_SUMMARY_BY_DIGEST;
			sql = MessageFormat.format(sqlTemplate, tName);
			getJdbcTemplate().execute(sql);

			tName = TABLE_EVENTS_WAITS_CURRENT;
			sql = MessageFormat.format(sqlTemplate, tName);
			getJdbcTemplate().execute(sql);

			tName = TABLE_SESSION_CONNECT_ATTRS;
			sql = MessageFormat.format(sqlTemplate, tName);
			getJdbcTemplate().execute(sql);

			tName = TABLE_SETUP_CONSUMERS;
			sql = MessageFormat.format(sqlTemplate, tName);
			getJdbcTemplate().execute(sql);

			tName = TABLE_SETUP_INSTRUMENTS;
			sql = MessageFormat.format(sqlTemplate, tName);
			getJdbcTemplate().execute(sql);

			tName = TABLE_THREADS;
			sql = MessageFormat.format(sqlTemplate, tName);
			getJdbcTemplate().execute(sql);
		} catch(DataAccessException e) {
	        logPeriodicWarn("PERFORMANCE_SCHEMA is malformed and is not being used for monitoring:  'performance_schema." + tName + "' does not exist.");
			// Only a table-does-not-exist error marks the schema as malformed. Other failures,
			// such as access denied, leave isWellFormed true.
			isWellFormed = !MySQLUtils.isTableDoesNotExistError(e);
		}
		return isWellFormed;
	}

	@Override
	public boolean isPerformanceSchemaInstrumentEnabled(String sql) {
		List<String> rsList = getJdbcTemplate().queryForList(sql, String.class);
		// The comparison ignores case. allMatch on an empty list is true, so a query that returns
		// no rows counts as enabled.
		return rsList.stream().allMatch(result -> "YES".equalsIgnoreCase(result) );
	}

	@Override
	public boolean isPerformanceSchemaConsumerEnabled(String sql) {
		Integer result = getJdbcTemplate().queryForObject(sql, Integer.class);
		// Objects.equals gives false for a null or any value other than 1. A query that returns no
		// row throws EmptyResultDataAccessException, which is not caught.
		return Objects.equals(result, 1);
	}

	/**
	 * Obtains a limiting value for statements history records time range limitation
	 */
	private float getMaxTimerEnd() {
		//Highest MAX TIMER_END detected so far time stamp value
		if (maxTimerEnd == 0) {
			//New or restarted monitor ==> find existing max from DB
			maxTimerEnd = getMaxTimerEndFromDb();
			/* Subtract 60 minutes (3600 seconds) to establish an initial lower range limit for the statements history.
			 * MySQL picoseconds 10^-12
			 */
			maxTimerEnd -= (float) (3600 * Math.pow(10, 12));
		}
		// Example: if the database max is 5.0e15 ps, the seed is 5.0e15 - 3.6e15 = 1.4e15, so the
		// first fetch covers the last hour before the newest statement. If the table is empty or
		// unreadable, the seed is -3.6e15. That value is no longer 0, so it is not re-seeded, and
		// it lets every row through.
		return maxTimerEnd;
	}

	/**
	 * Queries the DB for max() of TIMER_END
	 *
	 * @return result
	 */
	private float getMaxTimerEndFromDb() {
		String sql = "select MAX(TIMER_END) from performance_schema.events_statements_history_long";
		float result = 0;
		try {
			Number max = getJdbcTemplate().queryForObject(sql, Float.class);
			// MAX over an empty table returns NULL, which is mapped to 0 here.
			result = (max == null) ? 0 : max.floatValue();
		} catch(DataAccessException e) {
			LOGGER.debug("PERFORMANCE_SCHEMA.EVENTS_STATEMENTS_HISTORY_LONG could not be read.");
		}
		return result;
	}

	private String getSqlStatementHistorySql() {
		if (sqlStatementHistory == null) {
			// showGlobalVariable returns null for an unknown variable, and parsing null falls back
			// to 1024. Other database errors from showGlobalVariable are not caught and propagate
			// out of getSqlStatementHistory.
			int h = getGlobalVariable("performance_schema_max_sql_text_length", 1024);
			StringBuilder sql = new StringBuilder();
			// Returns one row per DIGEST, keeping the largest SQL_TEXT and TIMER_END. Digests
			// whose text ends in '...' and SQL texts of length h or more are skipped. The first ?
			// is the TIMER_END lower bound and the second is the row LIMIT.
			sql.append("SELECT DIGEST, MAX(SQL_TEXT) SQL_TEXT, MAX(TIMER_END) MAX_TIMER_END ")
				.append("FROM performance_schema.events_statements_history_long ")
				.append("WHERE DIGEST IS NOT NULL ")
				.append("AND EVENT_NAME <> 'statement/sql/call_procedure' ")
				.append("AND EVENT_NAME <> 'statement/sql/set_option' ")
				.append("AND RIGHT(DIGEST_TEXT, 3) <> '...' ")
				.append("AND LENGTH(SQL_TEXT) < ").append(h).append(" ")
				.append("AND (TIMER_END > ? OR TIMER_END IS NULL)")
				.append("GROUP BY DIGEST ")
				// Get heaviest queries
				.append("ORDER BY SUM(TIMER_WAIT) DESC, COUNT(1) DESC ")
				.append("LIMIT ?");
			sqlStatementHistory = sql.toString();
		}
		return sqlStatementHistory;
	}

	private int getGlobalVariable(String name, int defaultValue) {
		String stringValue = showGlobalVariable(name);
		try {
			// Catches NumberFormatException for null or non-numeric text, so the default is used
			// in both cases.
			return Integer.parseInt(stringValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	//*** PERFORMANCE SCHEMA RESULT SET EXTRACTORS ***//

	/** Creates StatementHistory list from PS.EVENTS_STATEMENTS_HISTORY_LONG
	 *
	 */
	private final class StatementHistoryRowCallbackHandler implements RowCallbackHandler {

		//Highest MAX TIMER_END detected so far time stamp value
		private float newMaxTimerEnd = 0;

		/**
		 * Rows are added in result order, which is the heaviest total wait first.
		 */
		private ArrayList<MySQLStatementHistory> rows = new ArrayList<MySQLStatementHistory>();

		public List<MySQLStatementHistory> getRows() {
			return rows;
		}

		float getNewMaxTimerEnd() {
			return newMaxTimerEnd;
		}

		@Override
		public void processRow(ResultSet rs) throws SQLException {
			String digest = rs.getString("DIGEST");
            String sqlText = rs.getString("SQL_TEXT");
            // getFloat returns 0 for a SQL NULL, so such rows never raise the mark.
            float timerEnd = rs.getFloat("MAX_TIMER_END");
            MySQLStatementHistory shDTO = new MySQLStatementHistory();
            shDTO.setStatementDigest(digest);
            shDTO.setStatementSql(sqlText);
            rows.add(shDTO);
            if (timerEnd > newMaxTimerEnd) {
                newMaxTimerEnd = timerEnd;
            }
		}
    }

    private void logPeriodicWarn(String message) {
        // The warning is written only when a database id is set and debug logging is on; otherwise
        // it is dropped. The interval of 10,800,000 ms equals 3 hours per database id.
        if (this.databaseId != null && message != null && LOGGER.isDebugEnabled()) {
            PERIODIC_LOGGER.atWarn().atInterval(10800000L).withId(this.databaseId).log(message);
        }
    }
}
