/*
 * Builds one DB2 snapshot query over dynamic SQL statement counters in init, then on each poll
 * runs it once per target database and turns each returned statement into an SQLStatsRow passed to
 * insertSQLStats. init must run before getSQLStats, because it sets getSQLStatsQuery,
 * dbPartitionNum and monitorSingleDatabase, which the poll reads. In single-database mode the
 * query is rewritten once, at init. Otherwise the active databases are listed on each poll and the
 * query is rewritten for each database name.
 */
package com.zaltadex.idc.database.service.statspoll;

import com.zaltadex.idc.core.timing.domain.SqlStatsTiming;
import com.zaltadex.idc.database.domain.SQLStatsRow;
import com.zaltadex.idc.database.service.StatsPollService;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.logging.PeriodicLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.jdbc.UncategorizedSQLException;

/**
 * SQL Stats collector service.
 *
 */
public class DB2StatsPollService extends AbstractStatsPollService implements StatsPollService {

	private static final PeriodicLogger PERIODIC_LOGGER = new PeriodicLogger(DB2StatsPollService.class);	

	/**
	 * Set by init from the parameter service. When true, only the monitored database is polled,
	 * using a query already rewritten for it. When false, each poll lists every active database
	 * and queries each one.
	 */
	private boolean monitorSingleDatabase;
	
	private int dbPartitionNum = Db2Utils.DB2_DEFAULT_DB_PARTITION_NUM;

	/** {@inheritDoc} */
	@Override
	public void init() throws Exception {
		// Comes from the DB2_DB_PARTITION_NUM parameter, or the Db2Utils default, and is placed
		// into the FROM clause built below.
		dbPartitionNum = getDbPartitionNum();
		
		super.init();

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT CAST(stmt_text AS BLOB) igniteex, ");
		sb.append("num_executions, num_compilations, rows_read, rows_written, stmt_sorts ");

		String snapDynSql = "SNAP_GET_DYN_SQL";
		// Databases that Db2Utils does not report as version 10.1 or higher read from
		// SNAP_GET_DYN_SQL_V95 instead of SNAP_GET_DYN_SQL.
		if (!Db2Utils.isTenOneOrHigher(getMonitoredDatabaseProperties().getDatabaseVersion())) {
			snapDynSql += "_V95";
		}
		
		
		// The returned flag only decides whether the finished query is logged as a warning at the
		// end of init.
		boolean fakeQuery = appendFromClause(sb, "FROM table(" + snapDynSql + "(CAST(NULL as VARCHAR(1))," + dbPartitionNum + ")) AS sntable ");

		if (limitedStats) {
			// normalize output order 
			sb.append("ORDER BY total_exec_time DESC ");
			// With limitedRows set to 500, this appends "FETCH FIRST 500 ROWS ONLY OPTIMIZE FOR
			// 500 ROWS", keeping the statements with the highest total_exec_time.
			sb.append("FETCH FIRST " + limitedRows + " ROWS ONLY ");
			sb.append("OPTIMIZE FOR " + limitedRows  + " ROWS");
		}

		getSQLStatsQuery = sb.toString();

		Integer monitoredDatabaseId = getDatabaseMonitor().getDatabaseId();
		this.monitorSingleDatabase = Db2Utils.isDb2MonitorSingleDatabase(getParameterService(), monitoredDatabaseId);
		if (monitorSingleDatabase) {
			this.getSQLStatsQuery = Db2Utils.convertQueryToSingleDb(getSQLStatsQuery);
		}
		
		if (fakeQuery) {
			logger.warn("Fake stats poll query is [{}]", getSQLStatsQuery);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void getSQLStats(SqlStatsTiming sqlStatsTiming) {
		List<String> databases = null;
		if (monitorSingleDatabase) {
			databases = Collections.singletonList(getMonitoredDatabaseProperties().getDatabaseName());
		} else {
			databases = Db2Utils.getActiveDatabases(monitoredDatabaseDataSource, dbPartitionNum, 
					getMonitoredDatabaseProperties().getDatabaseVersion());
			
			try {
				Integer databaseId = getMonitoredDatabaseProperties().getId();
				// The active list goes to the DAO. Any failure here is logged and swallowed so the
				// stats queries still run. At trace level the full stack trace is logged;
				// otherwise only the message is logged as a warning, at most once every eight
				// hours.
				sqlStatsDao.insertDeactivatedDatabases(databaseId, databases);
			} catch (Exception e) {
				if (logger.isTraceEnabled()) {
					logger.trace("Error occurred processing deactivated databases", e);
				} else {
					PERIODIC_LOGGER.atWarn()
							.atInterval(TimeUnit.HOURS.toMillis(8))
			                .withArguments(e.getMessage())
			                .log("Error occurred processing deactivated databases: {}");
				}
			}
		}
		
		logger.trace("Retrieving stats for databases: {}",  databases);
		
		// Each database is queried on its own. A database-unavailable error from one database is
		// logged at trace and skipped so the rest are still polled. Any other
		// UncategorizedSQLException propagates and ends the loop.
		for (String database: databases) {
			String query = this.getSQLStatsQuery;
			if (!monitorSingleDatabase) {
				query = Db2Utils.convertQueryToUnionAll(this.getSQLStatsQuery, Collections.singletonList(database));
			}
			logger.trace("Retrieving newSql {} for databases: {}", query, database);
			try {
				// A new handler is created for each database so that each row's key hash includes
				// that database's name.
				Db2StatsRowCallbackHandler rowCallbackHandler = new Db2StatsRowCallbackHandler(sqlStatsTiming, database);
				sqlStatsTiming.startQuery();
				try {
					getJdbcTemplate().query(query, new Object[] {}, rowCallbackHandler);
				} finally {
					// clean up the cursor 
					rowCallbackHandler.done();
				}
			} catch (UncategorizedSQLException e) {
				if (Db2Utils.isDatabaseUnavailableError(e)) {
					logger.trace("Ignoring Error occurred retrieving stats", e);
				} else {
					throw e;
				}
			}
		}
	}
	
	private int getDbPartitionNum() {
		ParameterValue parameterValue = getMonitoredDatabaseProperties().getParameter(Parameter.DB2_DB_PARTITION_NUM);
		// A null or empty parameter value falls back to the default partition number.
		if (parameterValue != null && !parameterValue.isEmpty()) {
			return parameterValue.getInteger();
		}
		
		return Db2Utils.DB2_DEFAULT_DB_PARTITION_NUM;
	}

	/** stats callback handler. */
	private class Db2StatsRowCallbackHandler extends AbstractStatsRowCallbackHandler {
		
		private String databaseName;

		public Db2StatsRowCallbackHandler(SqlStatsTiming sqlStatsTiming, String databaseName) {
			super(sqlStatsTiming, true);
			
			this.databaseName = databaseName;
		}

		/** {@inheritDoc} */
		@Override
		public void processStatsRow(ResultSet rs) throws SQLException {
	
			// The query cast the statement text to BLOB under the alias igniteex. Rows whose text
			// converts to null are skipped.
			String statement = Db2Utils.getStringValue(rs.getBlob("igniteex"));
	
			if (statement != null) {
				final Long hash = SQLHashUtils.getSQLHashForDB2(statement);

				// The key is built from "database|statement", for example "SAMPLE|SELECT 1". The
				// same text in two databases therefore gets two key hashes, while hash, taken from
				// the text alone, is shared.
				final long keyHash = StringUtils.hashCode64(databaseName 
						+ "|" + statement);

				SQLStatsRow sqlStatsRow = new SQLStatsRow();

				sqlStatsRow.setKeyHash(keyHash);

				sqlStatsRow.setHash(hash);
				sqlStatsRow.setExecs(rs.getLong("num_executions"));
				sqlStatsRow.setParses(rs.getLong("num_compilations"));
				// Column mapping: rows_read goes to dreads, rows_written to bgets, and
				// num_compilations to parses.
				sqlStatsRow.setDreads(rs.getLong("rows_read"));
				sqlStatsRow.setBgets(rs.getLong("rows_written"));
				sqlStatsRow.setSorts(rs.getLong("stmt_sorts"));
				sqlStatsRow.setRowCount(0); // row count is not collected for DB2

				logger.trace("inserting sqlStatsRow {} ", sqlStatsRow);
				insertSQLStats(sqlStatsRow, statsTiming);
			}
		}
		
	}

}
