/*
 * Builds the SQL Server (T-SQL) text for each statement the cleaner asks for. Batch limits use
 * TOP, or, when the repository's major version is 8 or lower, SET ROWCOUNT n before the statement
 * and SET ROWCOUNT 0 after it. Many reading subqueries carry NOLOCK hints. The class keeps no
 * fields: each string is built fresh from the repository properties and parameters at the time of
 * the call. The plan and deadlock builders match the Oracle ones apart from syntax.
 */
package com.zaltadex.idc.repo.cleaner.impl;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;

/**
 * SQL SERVER-specific Cleaner Service
 */
public class SqlServerCleanerService extends AbstractCleanerService implements SqlServerCleanerServiceMBean {

	@Override
	public int getRowsToDelete() {
		// Overridden so batch sizes here, such as the one in getTrendingDeleteQuery, come from
		// SQL_SERVER_CLEAN_BATCH_AMOUNT.
		return getRepositoryParameter(Parameter.SQL_SERVER_CLEAN_BATCH_AMOUNT).getInteger();
	}

	@Override
	protected String getDetailDeleteQuery(int databaseMonitorId, String tableBaseName, String timestampColumnName, int batchSize) {
		String deleteQuery;
		// For major version 8 or lower, SET ROWCOUNT caps the delete, and the trailing SET
		// ROWCOUNT 0 lifts the cap so later statements on the connection are not limited.
		if (getRepositoryProperties().getDatabaseVersion().getMajorVersionNumber() <= 8) {
			deleteQuery = "SET ROWCOUNT " + batchSize + "\n "
					+ "delete from "+tableBaseName+"_"+databaseMonitorId+" with (NOLOCK) where "+timestampColumnName+" >= ? and "+timestampColumnName+" < ?"
					+ "\n SET ROWCOUNT 0";
		} else {
			// Deleting through the derived table t1 removes the underlying rows it selects, at
			// most batchSize of them. Its two ? placeholders are the inclusive lower and exclusive
			// upper bounds.
			deleteQuery = "delete t1 from (select top " + batchSize + " * from "+tableBaseName+"_"+databaseMonitorId+
					" where "+timestampColumnName+" >= ? and "+timestampColumnName+" < ?) as t1";
		}

		return deleteQuery;
	}

	@Override
	protected String getIODeleteQuery(int databaseMonitorId, String tableBaseName, int batchSize) {
		String deleteQuery;
		if (getRepositoryProperties().getDatabaseVersion().getMajorVersionNumber() <= 8) {
			deleteQuery = "SET ROWCOUNT " + batchSize + "\n "
					+ "delete from "+tableBaseName+"_"+databaseMonitorId+" where D < ?"
					+ "\n SET ROWCOUNT 0";
		} else {
			// Same pattern with one ?, the cutoff on column D.
			deleteQuery = "delete t1 from (select top " + batchSize + " * from "+tableBaseName+"_"+databaseMonitorId+" where D < ?) as t1";
		}

		return deleteQuery;
	}

	@Override
	protected String getConFingerprinterErrorCleanQuery(int batchSize) {

		// top picks the newest batchSize PIECE=0 timestamps, and their minimum is the threshold.
		// "(select ?)" supplies the bound date as a scalar subquery.
		return "delete from CON_SQL_FINGERPRINTER_ERROR where ERROR_HASH in (select distinct ERROR_HASH from CON_SQL_FINGERPRINTER_ERROR where LASTSEEN is not null and LASTSEEN < "
				+"(select min(LASTSEEN) from (select top "+ batchSize +" LASTSEEN from CON_SQL_FINGERPRINTER_ERROR where PIECE=0 and LASTSEEN is not null order by LASTSEEN desc)"
				+" ROWS_WITH_TIMESTAMPS) or LASTSEEN < (select ?))";
	}

	/**
	 * Columns are qualified with the full table name, such as CONST_7.H, because the table has no
	 * alias here. The NOLOCK hint on CONST_<id> is added only when selectClause does not start
	 * with "delete".
	 */
	private String getBaseConStCleanQuery(int databaseMonitorId, String selectClause) {
		return selectClause+" " +
								"from CONST_"+databaseMonitorId+(selectClause.startsWith("delete") ? "" : " with (NOLOCK)")+" where " +
								"not exists (select 1 from CON_SQL_NAME sn with (NOLOCK) where sn.HASH = CONST_"+databaseMonitorId+".H) and " +
								"not exists (select 1 from CON_SQL_SUM_"+databaseMonitorId+" ss with (NOLOCK) where ss.SQLHASH = CONST_"+databaseMonitorId+".H) and " +
								"not exists (select 1 from CONSW_"+databaseMonitorId+" sw with (NOLOCK) where sw.D > ? and sw.IZHO = CONST_"+databaseMonitorId+".H)";
	}

	@Override
	protected String getConStCleanQuery(int databaseMonitorId) {
		return getBaseConStCleanQuery(databaseMonitorId, "select distinct H");
	}

	@Override
	protected String getConStSingleDeleteQuery(int databaseMonitorId) {
		return getBaseConStCleanQuery(databaseMonitorId, "delete");
	}

	/**
	 * Get the query that is used to find the MIN/MAX dates (across
	 * multiple days) to clean, i.e. the days older than the newest
	 * {@code rowsToKeep} days of the table.
	 */
	@Override
	protected String getDatesToCleanQuery(int databaseMonitorId, String tableBaseName, String timestampColumnName, int rowsToKeep) {
		// Casting a datetime to float, flooring it and casting back drops the time of day, so a
		// value of 2.75 becomes midnight of day 2. The innermost part finds the oldest of the
		// newest rowsToKeep days, and MIN/MAX span the rows before it: days 5, 4, 3 and 1 with
		// rowsToKeep 2 give MIN 1 and MAX 3.
		return "select min(cast(floor(cast("+timestampColumnName+" as float)) as datetime)) MIN_DATE"
				+ ", max(cast(floor(cast("+timestampColumnName+" as float)) as datetime)) MAX_DATE from "+tableBaseName+"_"+databaseMonitorId
				+ " where "+timestampColumnName+" < ( select min(ACTIVEDAY) from ( select top " + rowsToKeep + " ACTIVEDAY from ( select distinct "
						+ "cast(floor(cast("+timestampColumnName+" as float)) as datetime) ACTIVEDAY from "+tableBaseName+"_"+databaseMonitorId
						+ ") a order by ACTIVEDAY DESC) b)";
	}

	@Override
	protected String getConSsCleanQuery(int databaseMonitorId) {
		// DATEADD with -:HOURS moves back from the latest DATEHOUR, so 48 means two days earlier.
		return "select distinct H from CONSS_"+databaseMonitorId+" ss where " +
				"not exists (select 1 from CONSW_"+databaseMonitorId+" sw with (NOLOCK) where sw.D > (select DATEADD(HOUR, (-1 * :HOURS), max(DATEHOUR)) from CON_SAMPLE_SUM_"+databaseMonitorId+") and "+
						"sw.IZHO = ss.H) and not exists "+
				"(select 1 from CON_SQL_NAME sn with (NOLOCK) where sn.HASH = ss.H) and not exists (select 1 from CON_SQL_SUM_"+databaseMonitorId+" ssum with (NOLOCK) where ssum.SQLHASH = ss.H) "+
				"and D between :START and :END";
	}

	@Override
	protected String getConSsDeleteQuery(int databaseMonitorId) {
		// :ROWCOUNT is bound into SET ROWCOUNT to cap the delete, and the final line resets the
		// cap.
		return "SET ROWCOUNT :ROWCOUNT\n"+
				"delete from CONSS_"+databaseMonitorId+" where D between :START and :END and H in (:IDS)"+
				"\nSET ROWCOUNT 0";
	}

	@Override
	protected String getConLogCleanQuery() {
		// The cutoff is the oldest of the newest getMaxConELRows dates, and strictly older rows
		// go. With a limit of 3 and dates 10, 9, 8, 7 and 6, the cutoff is 8, so 7 and 6 are
		// deleted.
		return "delete from CONLOG where LOG_DATE < ( select min(TOPLOG.LOG_DATE) from ( "+
				"select top "+getMaxConELRows()+" LOG_DATE from CONLOG order by LOG_DATE desc "+
				") TOPLOG )";
	}

	/**
	 * Deletes up to {@link #getRowsToDelete()} rows older than the given date.
	 * Repositories with major version 8 or older use SET ROWCOUNT instead of
	 * delete top.
	 */
	@Override
	protected String getTrendingDeleteQuery(int databaseMonitorId, String tableBaseName, String dateColumnName) {
		String deleteQuery;
		int rowsToDelete = getRowsToDelete();
		// Version 8 or lower uses SET ROWCOUNT; later versions use delete top (n) with the same
		// limit.
		if (getRepositoryProperties().getDatabaseVersion().getMajorVersionNumber() <= 8) {
			deleteQuery = "SET ROWCOUNT " + rowsToDelete + "\n "
					+ "delete from "+tableBaseName+"_"+databaseMonitorId+" where "+dateColumnName+" < ?"
					+ "\n SET ROWCOUNT 0";
		} else {
			deleteQuery = "delete top ("+rowsToDelete+") from "+tableBaseName+"_"+databaseMonitorId+" where "+dateColumnName+" < ?";
		}

		return deleteQuery;
	}

	@Override
	protected String getPlanHashesToCleanQuery(int databaseMonitorId, String minDateHour) {
		DatabaseType databaseType = getDatabaseType(databaseMonitorId);
		
		// minDateHour is spliced in as SQL text inside parentheses, and the ? binds the cutoff for
		// CONSW D.
		return "select PLAN_HASH_VALUE from "+getPlanHashesToCleanQueryTable(databaseType)+databaseMonitorId+" pt where not exists (select 1 from CON_PLAN_SUM_"+databaseMonitorId+" ps "+
				"where ps.PLANHASH = pt.PLAN_HASH_VALUE and ps.DATEHOUR >= ("+minDateHour+")) and not exists "+
				"(select 1 from CONSW_"+databaseMonitorId+" sw where sw.ORPH is not null "+
				"and sw.ORPH = pt.PLAN_HASH_VALUE and sw.D >= ?)"+(databaseType == DatabaseType.ORACLE ? " and pt.ID = 0" : "");
	}

	@Override
	protected String getConPtCleanQuery(int databaseMonitorId) {
		return "delete from "+getConPtCleanQueryTable(getDatabaseType(databaseMonitorId))+databaseMonitorId+" where PLAN_HASH_VALUE in (:IDS)";
	}

	@Override
	protected String getConSphCleanQuery(int databaseMonitorId) {

		DatabaseType databaseType = getDatabaseType(databaseMonitorId);

		// Only the three SQL Server family types get a statement; for every other type callers
		// receive null.
		switch (databaseType) {
			case SQLSERVER:
			case AZURESQLDB:
			case AZURESQLMI:
				return "delete from "+"CONSPH_"+databaseMonitorId+" where PLAN_HASH_VALUE in (:IDS)";
			default:
				// CONSPH table only applies to SQL Server databases.
				return null;
		}
	}

	@Override
	protected String getConPaCleanQuery(int databaseMonitorId) {

		DatabaseType databaseType = getDatabaseType(databaseMonitorId);

		switch (databaseType) {
			case SQLSERVER:
			case AZURESQLDB:
			case AZURESQLMI:
				return "delete from "+"CONSPA_"+databaseMonitorId+" where PLAN_HASH_VALUE in (:IDS)";
			default:
				// CONSPA table only applies to SQL Server databases.
				return null;
		}
	}

	@Override
	protected String getMinConttQuery(int databaseMonitorId) {
		// DATEDIFF counts whole days from day 0, and DATEADD adds them back, which yields midnight
		// of the earliest IEDX.
		return "select DATEADD(dd, DATEDIFF(dd, 0, MIN(IEDX)), 0) from CONTT_"+databaseMonitorId;
	}

	/**
	 * See
	 * {@link OracleCleanerService#getStatsDaySumDatesToCleanSql(int, int)}.
	 */
	@Override
	protected String getStatsDaySumDatesToCleanSql(int databaseMonitorId, int rowsToKeep) {
		// The inner select takes the newest rowsToKeep distinct DATEHOUR values, and their minimum
		// is the oldest one kept. Every distinct value before it is returned, oldest first.
		return "select DISTINCT(DATEHOUR) from CON_STATS_DAY_SUM_" + databaseMonitorId+
				" where DATEHOUR < (select min(DATEHOUR) from (select top " + rowsToKeep + " * from (select distinct(DATEHOUR) as DATEHOUR from CON_STATS_DAY_SUM_" + databaseMonitorId + ") a "
				+ "order by DATEHOUR desc) b) order by DATEHOUR asc";
	}

	@Override
	protected String getConSqlMapDeleteQuery(int databaseMonitorId) {
		// The ? binds the TOP (?) row limit. The joined subquery picks map rows whose LAST_SEEN is
		// before midnight of the day ten days earlier than the smallest IEDX, and the join on both
		// key columns deletes exactly those rows.
		return "delete A from CON_SQL_MAP_"+databaseMonitorId+" A inner join (select TOP (?) "
				+ "DB_SQL_ID_HASH, SQL_HASH from CON_SQL_MAP_"+databaseMonitorId+" with (NOLOCK) where LAST_SEEN < (select cast(floor(cast(DATEADD(DAY,-10,MIN(IEDX)) as float)) as datetime) from CONTT_"+databaseMonitorId+" with (NOLOCK))"
				+ ") B ON A.DB_SQL_ID_HASH = B.DB_SQL_ID_HASH and A.SQL_HASH = B.SQL_HASH";
	}

	@Override
	protected String getStatsDaySumDeleteQuery(int databaseMonitorId, int rowsToDelete) {
		StringBuilder removalStatement = new StringBuilder(256);
		
		// Same version split as the other deletes, building either a SET ROWCOUNT wrapper or
		// delete top (n) around one ? for DATEHOUR.
		if (getRepositoryProperties().getDatabaseVersion().getMajorVersionNumber() <= 8) {
			removalStatement.append("SET ROWCOUNT ").append(rowsToDelete).append('\n');
			removalStatement.append("delete from CON_STATS_DAY_SUM_").append(databaseMonitorId).append(" where DATEHOUR = ?\n");
			removalStatement.append(" SET ROWCOUNT 0");
		} else {
			removalStatement.append("delete top (");
			removalStatement.append(rowsToDelete);
			removalStatement.append(") from CON_STATS_DAY_SUM_");
			removalStatement.append(databaseMonitorId);
			removalStatement.append(" where DATEHOUR = ?");
		}

		return removalStatement.toString();
	}

	@Override
	protected String getConDeadlockIdsToCleanQuery(int databaseMonitorId, int rowsToDelete) {
		String deleteQuery;
		if (getRepositoryProperties().getDatabaseVersion().getMajorVersionNumber() <= 8) {
			// For version 8 or lower, SET ROWCOUNT limits how many IDs the select returns, and the
			// trailing reset lifts the limit again.
			deleteQuery = "SET ROWCOUNT " + rowsToDelete + "\n "
					+ "select ID from CON_DEADLOCK_" + databaseMonitorId + " where D < ?"
					+ "\n SET ROWCOUNT 0";
		} else {
			deleteQuery = "select top " + rowsToDelete + " ID from "
					+ "CON_DEADLOCK_" + databaseMonitorId + " where D < ?";
		}

		return deleteQuery;
	}

	@Override
	protected String getConDeadlockCleanQuery(int databaseMonitorId) {
		return "delete from " + "CON_DEADLOCK_" + databaseMonitorId + " where ID IN (:IDS)";
	}

	@Override
	protected String getConDeadlockDetailCleanQuery(int databaseMonitorId) {
		// Detail rows are matched by DEADLOCK_ID rather than ID.
		return "delete from " + "CON_DEADLOCK_DETAIL_"+ databaseMonitorId + " where DEADLOCK_ID IN (:IDS)";
	}

	@Override
	protected String getConDeadlockDimCleanQuery(int databaseMonitorId) {
		return "delete from " + "CON_DEADLOCK_DIM_" + databaseMonitorId + " where DEADLOCK_ID IN (:IDS)";
	}

	@Override
	protected String getAnomalyPredictionDeleteQuery(int rowsToDelete) {
		String deleteQuery;
		// top caps the delete at rowsToDelete rows. The first ? binds DB_ID and the second binds
		// the date cutoff.
		deleteQuery = "delete top(" + rowsToDelete + ") from CON_ANOMALY_DETECTION "
				+ "where DB_ID = ? and D < ?";
		return deleteQuery;
	}
}
