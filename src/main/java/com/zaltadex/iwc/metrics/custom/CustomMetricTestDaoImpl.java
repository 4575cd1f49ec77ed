/*
 * Runs a user-written metric query once as a test and turns what it returns into a single Long,
 * choosing a runner by query type. runMetricQuery normalises the SQL with processSql and
 * dispatches. The delta runners call the single-value runner twice, with a sleep in between. Every
 * runner takes its connection from getDataSource(), sets a JDBC query timeout in seconds, and in a
 * finally block closes the result set and statement before releasing the connection. Any failure
 * that is not already a CustomMetricTestException is logged and wrapped in one.
 */
package com.zaltadex.iwc.metrics.custom;

import com.zaltadex.idc.database.metrics.domain.queries.DynamicSingleValueMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.WaitTimeMetricsQuery;
import com.zaltadex.idc.jdbc.DatabaseUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.dao.AbstractThreadLocaDataSourceDao;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.custom.exceptions.CustomMetricTestException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import oracle.sql.DATE;

import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

public class CustomMetricTestDaoImpl extends AbstractThreadLocaDataSourceDao
		implements CustomMetricTestDao {

	/**
	 * Returns null when a single-value, dynamic, wait-time or delta query yields no row, and
	 * rejects negative single-value and delta results.
	 */
	@Override
	public Long runMetricQuery(MonitoredDatabase database, String sql, int timeout,
			int interval, CustomMetricQueryType queryType) throws CustomMetricTestException {
		try {
			
			// Only the single-value, timed and delta paths use the normalised text; the dynamic
			// and wait-time paths pass the raw sql to query objects that substitute #DBID#
			// themselves.
			String processedSql = processSql(database, sql);
			
			if (queryType == CustomMetricQueryType.SINGLE_VALUE) {
				Long count = runSingleValueMetricQuery(database, processedSql, timeout);
				
				if (count != null && count < 0) {
					throw new CustomMetricTestException(
						"The query returned a negative number [" + count + "].", null);
				}
				
				return count;
				
			} else if (queryType == CustomMetricQueryType.SINGLE_VALUE_DYNAMIC_SQL) {
				return runDynamicSingleValueMetricQuery(database, sql, timeout);
				
			} else if (queryType == CustomMetricQueryType.WAIT_TIME) {
				return runWaitTimeMetricQuery(database, sql, timeout);
				
			} else if (queryType == CustomMetricQueryType.TIMED_QUERY) {
				return runTimedMetricQuery(processedSql, timeout);
				
			} else if (queryType == CustomMetricQueryType.DELTA_RATE) {
				return runDeltaMetricQuery(database, processedSql, timeout, interval, true);
				
			} else if (queryType == CustomMetricQueryType.DELTA) {
				return runDeltaMetricQuery(database, processedSql, timeout, interval, false);
				
			} else {
				throw new IllegalArgumentException(
					"The metric query type [" + queryType + "] is not supported.");
			}
		} catch (CustomMetricTestException e) {
			// Rethrown as is so that the generic catch below does not wrap a validation error a
			// second time.
			throw e;
		} catch (Exception e) {
			String msg = "The following error occurred executing the metric query: " + e; 
			logger.warn(msg, e);
			throw new CustomMetricTestException(msg, e);
		}
	}

	/**
	 * Runs the same query twice, interval seconds apart, and returns the difference or the
	 * difference per elapsed second. Example with rate: 100 then 160 over a measured 30 s gives 60
	 * / 30 = 2; without rate it gives 60.
	 */
	private Long runDeltaMetricQuery(MonitoredDatabase database, String query, int timeout,
			int interval, boolean rate) throws Exception {

		// The start time is taken before the first query, so the elapsed time covers both query
		// runs as well as the sleep.
		long t0 = System.currentTimeMillis();
		
		Long count0 = runSingleValueMetricQuery(database, query, timeout);

		try {
			Thread.sleep(interval * 1000);
		} catch (InterruptedException e) {
		}

		Long count1 = runSingleValueMetricQuery(database, query, timeout);

		long t1 = System.currentTimeMillis();

		if (count0 == null || count1 == null) {
			return null;
		}
		
		long delta = count1 - count0;
		
		Long value;

		if (rate) {
			// Integer division truncates; a delta of 59 over 30 s gives 1.
			long intervalSecs = ((t1 - t0) / 1000);
			value = delta / intervalSecs;
		} else {
			value = delta;
		}
		
		if (value < 0) {
			throw new CustomMetricTestException(
				"The query returned a negative number [" + value + "].", null);
		}

		return value;
	}

	/**
	 * Measures the wall-clock milliseconds the statement takes to execute and discards any result
	 * it produces.
	 */
	private Long runTimedMetricQuery(String query, int timeout) throws Exception {
		Connection connection = null;
		Statement statement = null;

		DataSource dataSource = getDataSource();

		try {
			connection = dataSource.getConnection();
			statement = connection.createStatement();
			statement.setQueryTimeout(timeout);

			long t0 = System.currentTimeMillis();
			statement.execute(query);
			long t1 = System.currentTimeMillis();
			
			// Clamps a negative difference to 0, which can occur if the system clock is moved back
			// during the run.
			return Math.max(0, t1 - t0);
			
		} finally {
			JdbcUtils.closeStatement(statement);

			DataSourceUtils.releaseConnection(connection, dataSource);
		}
	}

	/**
	 * Expects exactly one numeric cell. It returns null for zero rows and throws for non-numeric
	 * text, more than one column or more than one row.
	 */
	private Long runSingleValueMetricQuery(MonitoredDatabase database, String query, int timeout)
			throws Exception {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		
		try {
			connection = DataSourceUtils.getConnection(getDataSource());
			statement = connection.createStatement();
			statement.setQueryTimeout(timeout);

			// For monitored databases on the Microsoft driver, execution goes through
			// DatabaseUtils.executStatement instead of executeQuery.
			if (!JdbcConnectionUtils.isMonDbUsingMicrosoftDriver(database.getJdbcDriverClassName())) {
				resultSet = statement.executeQuery(query);
			} else {
				resultSet = DatabaseUtils.executStatement(query, statement);
			}

			Long result = null;

			if (resultSet.next()) {
				// The value is read as a string first, so text such as "abc" is rejected here
				// instead of being converted by getLong.
				String value = resultSet.getString(1);
				if (!StringUtils.isNumber(value)) {
					throw new CustomMetricTestException("The query returned a non-numeric result ["
							+ value + "].", null);
				}
				result = resultSet.getLong(1);
				
				// Check number of columns
				Integer columns = null; 
				// If metadata cannot be read, the column check is skipped rather than failing the
				// test.
				try { columns = resultSet.getMetaData().getColumnCount(); } catch (Exception e) {}
				if ((columns != null) && (columns > 1)){
					throw new CustomMetricTestException("The query returned multiple columns.", null); 
				}
				
				// Check number of rows
				Boolean next = null;
				// Advancing past the first row reveals a second one; a driver error here is
				// ignored.
				try{ next = resultSet.next(); } catch (Exception e) {}
				if ((next != null) && (next)){
					throw new CustomMetricTestException("The query returned multiple rows.", null); 
				}
			}

			return result;
			
		} finally {
			JdbcUtils.closeResultSet(resultSet);
			JdbcUtils.closeStatement(statement);

			DataSourceUtils.releaseConnection(connection, getDataSource());
		}
	}

	/**
	 * Replaces #DBID# with the monitored database id and binds the single parameter to the time
	 * 300000 ms (five minutes) before now.
	 */
	private Long runWaitTimeMetricQuery(MonitoredDatabase database, String sql, int timeout)
			throws Exception {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			DatabaseType databaseType = database.getRepository().getDatabaseType();
			
			Map<String, String> inputTokens = new HashMap<String, String>();
			inputTokens.put("#DBID#", database.getId().toString());
			
			WaitTimeMetricsQuery query = new WaitTimeMetricsQuery();
			query.setSql(sql);
			
			String finalQuery = query.getSql(inputTokens);
			
			Timestamp now = new Timestamp(new Date().getTime());
			Timestamp fiveMinAgo = new Timestamp(now.getTime() - 300000); // 5 minutes ago
			
			connection = DataSourceUtils.getConnection(getDataSource());
			
			statement = connection.prepareStatement(finalQuery);
			statement.setQueryTimeout(timeout);
			
			if (DatabaseType.ORACLE == databaseType){
				// For Oracle, we need to use a DATE instead of a TIMESTAMP
				DATE date = new DATE(fiveMinAgo);
				// The Oracle path binds an oracle.sql.DATE built from the same instant; other
				// databases get a plain JDBC Timestamp.
				statement.setObject(1, date);
			}else{
				statement.setTimestamp(1, fiveMinAgo);
			}
			
			
			resultSet = statement.executeQuery();
			
			Long result = null;

			if (resultSet.next()) {
				// Only the first row's first column is read, with no numeric, column or row
				// checks; under JDBC a SQL NULL reads as 0.
				result = resultSet.getLong(1);
			}
			
			return result;
		} finally {
			JdbcUtils.closeResultSet(resultSet);
			JdbcUtils.closeStatement(statement);

			DataSourceUtils.releaseConnection(connection, getDataSource());
		}
	}

	/**
	 * Like the single-value runner but substitutes #DBID# first, and it does not validate the type
	 * of the value or the row and column counts.
	 */
	private Long runDynamicSingleValueMetricQuery(MonitoredDatabase database, String sql, int timeout)
			throws Exception {
		
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		
		try {
			Map<String, String> inputTokens = new HashMap<String, String>();
			inputTokens.put("#DBID#", database.getId().toString());

			DynamicSingleValueMetricsQuery query = new DynamicSingleValueMetricsQuery();
			query.setSql(sql);
			
			String finalSQL = query.getSql(inputTokens);
			
			connection = DataSourceUtils.getConnection(getDataSource());
			statement = connection.createStatement();
			statement.setQueryTimeout(timeout);

			if (!JdbcConnectionUtils.isMonDbUsingMicrosoftDriver(database.getJdbcDriverClassName())) {
				resultSet = statement.executeQuery(finalSQL);
			} else {
				resultSet = DatabaseUtils.executStatement(finalSQL, statement);
			}

			Long result = null;

			if (resultSet.next()) {
				result = resultSet.getLong(1);
				
			}

			return result;
			
		} finally {
			JdbcUtils.closeResultSet(resultSet);
			JdbcUtils.closeStatement(statement);

			DataSourceUtils.releaseConnection(connection, getDataSource());
		}
	}

	/**
	 * Example: "  SELECT a\n\tFROM t ;  " becomes "SELECT a FROM t ", because the semicolon is cut
	 * before whitespace is collapsed.
	 */
	private String processSql(MonitoredDatabase database, String sql) {
		// Remove an ending semicolon if present.
		String newSql = sql.trim();
		if (newSql.endsWith(";")) {
			newSql = newSql.substring(0, newSql.length() - 1);
		}

		newSql = newSql.replaceAll("\\r", " ");
		newSql = newSql.replaceAll("\\n", " ");
		newSql = newSql.replaceAll("\\t", " ");
		// Collapses each run of whitespace into one space, so the statement ends up on a single
		// line.
		newSql = newSql.replaceAll("\\s+", " ");
		
		// Handle the named instance token if present
		if (newSql.indexOf("<instance_name>") > -1) {
			// quoteReplacement makes any $ or \ in the instance name be inserted literally instead
			// of being read as group references.
			String replacement = Matcher.quoteReplacement(database.getNamedInstance());
			newSql = newSql.replaceAll("<instance_name>", replacement);
		}

		return newSql;
	}
}
