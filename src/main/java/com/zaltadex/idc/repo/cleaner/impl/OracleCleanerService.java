/*
 * Builds the Oracle SQL text for each statement the cleaner asks for, and delegates the
 * stats-analysis checks to CleanerHelper. Each method returns a string with positional ? or named
 * :NAME placeholders that the caller must bind before running it. Per-monitor tables are named by
 * appending "_" and the monitor id, and batch limits use rownum. The only state is the lazily
 * created statsAnalyzedLogTime, which is kept across calls so the helper's once-a-day log throttle
 * survives between runs.
 */
package com.zaltadex.idc.repo.cleaner.impl;

import com.zaltadex.ignite.common.database.DatabaseType;

/**
 * Oracle-specific Cleaner Service
 * 
 */
public class OracleCleanerService extends AbstractCleanerService implements OracleCleanerServiceMBean {
	/**
	 * Created on the first doesTableNeedsAnalysis call and then reused, so CleanerHelper sees the
	 * same last-logged time on every later call on this instance.
	 */
	private StatsAnalyzedLogTime statsAnalyzedLogTime;

	@Override
	protected String getDetailDeleteQuery(int databaseMonitorId, String tableBaseName, String timestampColumnName, int batchSize) {
		// The table is the base name plus "_" plus the monitor id, so base T with id 7 targets
		// T_7. The first ? is an inclusive lower bound and the second an exclusive upper bound,
		// and rownum caps one execution at batchSize rows.
		return "delete from "+tableBaseName+"_"+databaseMonitorId+" where "+timestampColumnName+" >= ? and "+timestampColumnName+" < ? and rownum <= "+batchSize;
	}

	@Override
	protected String getIODeleteQuery(int databaseMonitorId, String tableBaseName, int batchSize) {
		return "delete from "+tableBaseName+"_"+databaseMonitorId+" where D < ? and rownum <= "+batchSize;
	}

	@Override
	protected String getConFingerprinterErrorCleanQuery(int batchSize) {
		// Removes every row of each ERROR_HASH whose LASTSEEN is older than the oldest of the
		// newest batchSize PIECE=0 timestamps, or older than the bound date. Because rownum is
		// applied outside the ordered view, it keeps the newest rows: with batchSize 3 and
		// LASTSEEN values 10, 9, 8 and 7, the threshold is 8 and hashes seen at 7 go.
		return "delete from CON_SQL_FINGERPRINTER_ERROR where ERROR_HASH in (select distinct ERROR_HASH from CON_SQL_FINGERPRINTER_ERROR where LASTSEEN is not null and LASTSEEN < (select min(LASTSEEN) "+
					"from (select LASTSEEN from CON_SQL_FINGERPRINTER_ERROR where PIECE=0 and LASTSEEN is not null order by LASTSEEN desc) ROWS_WITH_TIMESTAMPS where rownum <= "+batchSize+") or LASTSEEN < ?)";
	}

	/**
	 * The same filter serves as a select of hashes or as a delete, depending on the prefix passed
	 * in. A row survives if its H appears in CON_SQL_NAME or CON_SQL_SUM_<id>, or in a CONSW_<id>
	 * row whose D is later than the bound ?.
	 */
	private String getBaseConStCleanQuery(int databaseMonitorId, String selectClause) {
		return selectClause+" "+
								"from CONST_"+databaseMonitorId+" st where "+
								"not exists (select 1 from CON_SQL_NAME sn where sn.HASH = st.H) and "+
								"not exists (select 1 from CON_SQL_SUM_"+databaseMonitorId+" ss where ss.SQLHASH = st.H) and "+
								"not exists (select 1 from CONSW_"+databaseMonitorId+" sw where sw.D > ? and sw.IZHO = st.H)";
	}

	@Override
	protected String getConStCleanQuery(int databaseMonitorId) {
		return getBaseConStCleanQuery(databaseMonitorId, "select distinct st.H");
	}

	@Override
	protected String getConStSingleDeleteQuery(int databaseMonitorId) {
		// This form has no row limit, so one execution removes every matching row.
		return getBaseConStCleanQuery(databaseMonitorId, "delete");
	}

	/**
	 * Get the query that is used to find the MIN/MAX dates (across
	 * multiple days) to clean, i.e. the days older than the newest
	 * {@code rowsToKeep} days of the table.
	 */
	@Override
	protected String getDatesToCleanQuery(int databaseMonitorId, String tableBaseName, String timestampColumnName, int rowsToKeep) {
		// Distinct days (trunc to 'DDD') are ordered newest first, and only then numbered by
		// rownum in the middle view, so RNUM counts back from the newest day. With rowsToKeep 2
		// and days 5, 4, 3 and 1, days 5 and 4 are kept and the query returns MIN 1 and MAX 3.
		// With rowsToKeep or fewer days, both values are null.
		return "select min(ACTIVEDAY) MIN_DATE, max(ACTIVEDAY) MAX_DATE from ( select ACTIVEDAY, rownum RNUM from ( select distinct trunc("+timestampColumnName+", 'DDD') "+
				"ACTIVEDAY from "+tableBaseName+"_"+databaseMonitorId+" order by trunc("+timestampColumnName+", 'DDD') desc)) INNERQUERY1 where RNUM > "+rowsToKeep;
	}

	@Override
	protected String getConSsCleanQuery(int databaseMonitorId) {
		// :HOURS/24 turns hours into a fraction of a day for Oracle date arithmetic, so 48 looks
		// back two days from the latest DATEHOUR in CON_SAMPLE_SUM_<id>. :START and :END bound the
		// D range that is searched.
		return "select distinct H from CONSS_"+databaseMonitorId+" ss where "+
				"not exists (select 1 from CON_SQL_NAME sn where sn.HASH = ss.H) and "+
				"not exists (select 1 from CON_SQL_SUM_"+databaseMonitorId+" ssum where ssum.SQLHASH = ss.H) and not exists "+
						"(select 1 from CONSW_"+databaseMonitorId+" sw where sw.D > (select max(DATEHOUR) - :HOURS/24 from CON_SAMPLE_SUM_"+databaseMonitorId+") "+
						"and sw.IZHO = ss.H) and ss.D between :START and :END";
	}

	@Override
	protected String getConSsDeleteQuery(int databaseMonitorId) {
		// :IDS takes the hash list, and :ROWCOUNT caps how many rows one execution removes.
		return "delete from CONSS_"+databaseMonitorId+" where D between :START and :END and H in (:IDS) and rownum <= :ROWCOUNT";
	}

	@Override
	protected String getConLogCleanQuery() {
		// Rows are numbered newest first, and the cutoff is the newest date past the first
		// getMaxConELRows rows. Only strictly older rows are deleted: with a limit of 3 and dates
		// 10, 9, 8, 7 and 6, the cutoff is 7 and only 6 is removed. With no more rows than the
		// limit, max is null and nothing matches.
		return "delete from CONLOG where LOG_DATE < ( select max(LD) from (select LD,ROWNUM RN from (select "+
				"LOG_DATE LD from CONLOG order by LOG_DATE desc)) where RN>"+getMaxConELRows()+")";
	}

	@Override
	protected String getTrendingDeleteQuery(int databaseMonitorId, String tableBaseName, String dateColumnName) {
		// The batch size is read from getRowsToDelete each time the string is built.
		return "delete from "+tableBaseName+"_"+databaseMonitorId+" where "+dateColumnName+" < ? and rownum <= "+getRowsToDelete();
	}

	@Override
	protected String getTrendingAnalyzeQuery(int id, String tableBaseName) {
		return CleanerHelper.getTrendingAnalyzeQuery(getParameterService(), getRepositoryProperties(), id, tableBaseName);
	}

	@Override
	protected boolean isAnalyzeTrendingTables() {
		return CleanerHelper.isAnalyzeTrendingTables(getParameterService(), getRepositoryProperties(), getJdbcTemplate());
	}

	@Override
	protected boolean doesTableNeedsAnalysis(int id, String tableBaseName) {
		// Created lazily here rather than in a constructor; see the field.
		if (statsAnalyzedLogTime == null) {
			statsAnalyzedLogTime = new StatsAnalyzedLogTime();
		}

		return CleanerHelper.doesTableNeedsAnalysis(getParameterService(), getJdbcTemplate(), id, tableBaseName, statsAnalyzedLogTime);
	}

	@Override
	protected String getPlanHashesToCleanQuery(int databaseMonitorId, String minDateHour) {
		// The monitored database's type chooses the plan table prefix and adds the pt.ID = 0
		// filter only for Oracle. minDateHour is spliced in as SQL text inside parentheses, and
		// the ? binds the cutoff for CONSW D.
		DatabaseType databaseType = getDatabaseType(databaseMonitorId);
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
	protected String getConSqlMapDeleteQuery(int databaseMonitorId) {
		// The single ? binds the row limit for the inner select. Rows go when LAST_SEEN is before
		// the day ten days earlier than the smallest IEDX in CONTT_<id>, truncated to the day. The
		// two-column IN matches both key columns together.
		return "delete from CON_SQL_MAP_"+databaseMonitorId+" where (DB_SQL_ID_HASH, SQL_HASH) in (select DB_SQL_ID_HASH, SQL_HASH from CON_SQL_MAP_"+databaseMonitorId+" " +
				"where ROWNUM <= ? AND LAST_SEEN < (select trunc(MIN(IEDX)-INTERVAL '10' DAY) from CONTT_"+databaseMonitorId+"))";
	}

	@Override
	protected String getMinConttQuery(int databaseMonitorId) {
		return "select trunc(min(IEDX)) from CONTT_"+databaseMonitorId;
	}

	/**
	 * Gets the distinct DATEHOUR values of CON_STATS_DAY_SUM that are older than
	 * the newest {@code rowsToKeep} ones, oldest first.
	 */
	@Override
	protected String getStatsDaySumDatesToCleanSql(int databaseMonitorId, int rowsToKeep) {
		// As in getDatesToCleanQuery, numbering happens after the descending sort, so RNUM >
		// rowsToKeep skips the newest rowsToKeep values. The result is re-sorted so the oldest
		// date comes first.
		return "select DATEHOUR from (select DATEHOUR, ROWNUM RNUM from "
				+ "(select distinct(DATEHOUR) from CON_STATS_DAY_SUM_" + databaseMonitorId + " order by DATEHOUR DESC)) where RNUM > " + rowsToKeep + " order by DATEHOUR ASC";
	}

	@Override
	protected String getStatsDaySumDeleteQuery(int databaseMonitorId, int rowsToDelete) {
		// The ? binds one exact DATEHOUR, and rownum caps the batch.
		return "delete from CON_STATS_DAY_SUM_" + databaseMonitorId + " where DATEHOUR = ? and rownum <= " + rowsToDelete;
	}

	@Override
	protected String getConDeadlockIdsToCleanQuery(int databaseMonitorId, int rowsToDelete) {
		// The ? binds the cutoff date; the returned IDs are the kind of list the :IDS deletes
		// below compare against.
		return "select ID from CON_DEADLOCK_" + databaseMonitorId + " " +
				"where D < ? and rownum <= " + rowsToDelete;
	}

	@Override
	protected String getConDeadlockCleanQuery(int databaseMonitorId) {
		return "delete from CON_DEADLOCK_" + databaseMonitorId + " " +
				"where ID IN (:IDS)";
	}

	@Override
	protected String getConDeadlockDetailCleanQuery(int databaseMonitorId) {
		// Detail rows are matched by DEADLOCK_ID rather than ID.
		return "delete from CON_DEADLOCK_DETAIL_" + databaseMonitorId + " " +
				"where DEADLOCK_ID IN (:IDS)";
	}

	@Override
	protected String getConDeadlockDimCleanQuery(int databaseMonitorId) {
		return "delete from CON_DEADLOCK_DIM_" + databaseMonitorId + " " +
				"where DEADLOCK_ID IN (:IDS)";
	}

	@Override
	protected String getAnomalyPredictionDeleteQuery(int rowsToDelete) {
		// This single shared table is filtered by DB_ID, bound by the first ?, and the second ?
		// binds the date cutoff.
		return "delete from CON_ANOMALY_DETECTION " +
				"where DB_ID = ? and D < ? and rownum <= " + rowsToDelete;
	}
}
