/*
 * Builds the SQL Server statements that roll rows from the per-database CONSW_n and CONSS_n tables
 * into ten-minute ('T') and hourly ('H') summary tables, and that roll hourly rows up into daily
 * ('D') rows. Each builder appends the databaseID to its table names and leaves positional '?'
 * placeholders, so the caller must bind values in the order they appear in the text. The
 * ten-minute and hourly variants share private builders that take the target table and a period
 * letter. Most statements keep only the top getNumberOfSQL() or getNumberOfPlans() hashes by
 * summed time. One method, getDatesToSummarize, runs its own query; another builds the parameter
 * array for the SQL-stat statements.
 */
package com.zaltadex.idc.trending.service.impl;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.utils.sql.SQLServerSQLTranslator;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Supplies SQL Server versions of the statements that the AbstractSummarizerService hooks request.
 * Table names are built by concatenating a prefix with the numeric databaseID, so no
 * caller-supplied text enters the table name except through the dimension and table-name
 * arguments.
 */
public class SqlServerSummarizerService extends AbstractSummarizerService implements SqlServerSummarizerServiceMBean {
	
	SQLServerSQLTranslator sqlTranslator = new SQLServerSQLTranslator();
	
	@Override
	protected DatabaseType getRepositoryDatabaseType() {
		// Tells the base class which repository dialect these statements target.
		return DatabaseType.SQLSERVER;
	}
	
	@Override
	protected String getTenMinuteSqlDataSummaryQuery(int databaseID) {
		// Writes into CON_SQL_TEN_MINUTE_n with the period letter 'T'; the hourly variant below
		// differs only in its table and its letter.
		return getTenMinuteOrHourlySqlDataSummaryQuery(databaseID, "CON_SQL_TEN_MINUTE_", 'T');
	}
	
	@Override
	protected String getHourlySqlDataSummaryQuery(int databaseID) {
		return getTenMinuteOrHourlySqlDataSummaryQuery(databaseID, "CON_SQL_SUM_", 'H');
	}
	
	@Override
	protected String getHourlyAGSummaryQuery(int databaseID) {
		return getHourlyAGSummaryQueryUsingConsw(databaseID, 'H');
	}
	
	/**
	 * Inserts one row per (SQL hash, event) for the top getNumberOfSQL() hashes in the window.
	 * Five placeholders are bound in text order: the DATEHOUR value, then the start and end of the
	 * window for the ranking subquery, then the start and end again for the outer scan. Both
	 * windows are half-open (>= start, < end), so a sample stamped exactly at the end belongs to
	 * the next interval.
	 */
	private String getTenMinuteOrHourlySqlDataSummaryQuery(int databaseID, String tableName, char period) {
		
		StringBuilder sql = new StringBuilder();
    	sql.append("insert into ").append(tableName).append(databaseID);
    	sql.append(" (DATEHOUR,PERIOD,SQLHASH,EVENTID,TIMESECS,BLEESECS) ");
    	// The period is inlined as a quoted literal, so only the char passed by the two callers
    	// ('T' or 'H') reaches the SQL.
    	sql.append("select ? DATEHOUR, '").append(period).append("' PERIOD, SW.IZHO SQLHASH, ");
    	sql.append("SW.KEEQ EVENTID, sum(SW.QP)/100.0 TIMESECS, ");
    	// BLEESECS counts a row's QP only when BLEE is non-null and non-zero. COALESCE turns a
    	// null BLEE into 0, which sends it to the 0 branch.
    	sql.append("sum(CASE COALESCE(SW.BLEE, 0) WHEN 0 THEN 0 ELSE SW.QP END)/100.0 BLEESECS ");
    	// The nolock table hint reads without taking shared locks, so rows that other transactions
    	// have not yet committed can be counted.
    	sql.append("from CONSW_").append(databaseID).append(" SW with (nolock), ");
    	sql.append("(select SQLHASH from ");
    	// Ranks hashes by sum(QP) and keeps the top N. The outer query then re-reads the same
    	// window and keeps only rows whose hash is in this set, so every event of a top hash is
    	// kept. The row count can therefore exceed N.
    	sql.append("( select top ").append(getNumberOfSQL()).append(" IZHO SQLHASH, sum(QP) TIMESECS ");
    	sql.append("from CONSW_").append(databaseID).append(" with (nolock) ");
    	sql.append("where D >= ? and D < ? ");
    	sql.append("group by IZHO ").append("order by TIMESECS desc ) DETAIL ) TOPHASH ");
    	sql.append("where ");
    	sql.append("SW.D >= ? and SW.D < ? ");
    	sql.append("and SW.IZHO = TOPHASH.SQLHASH ");
    	sql.append("group by SW.IZHO, SW.KEEQ ");
    	// Forces SQL Server to use hash joins for every join in the statement.
    	sql.append("option (HASH join)");

		return sql.toString();
	}
	
	@Override
	protected String getTenMinutePlanDataSummaryQuery(int databaseID) {
		return getTenMinuteOrHourlyPlanDataSummaryQuery(databaseID, "CON_PLAN_TEN_MINUTE_", 'T');
	}
	
	@Override
	protected String getHourlyPlanDataSummaryQuery(int databaseID) {
		return getTenMinuteOrHourlyPlanDataSummaryQuery(databaseID, "CON_PLAN_SUM_", 'H');
	}
	
	/**
	 * Chooses the plan-summary statement from the type of the monitored database. PostgreSQL
	 * sources read plan hashes from CONPPT_n and MySQL sources from CONMPT_n. Every other type,
	 * and the case where getDatabaseManager() returns null, uses the ORPH column of CONSW_n
	 * directly.
	 */
	private String getTenMinuteOrHourlyPlanDataSummaryQuery(int databaseID, String tablePrefix, char period){
		DatabaseType dbType = null;
		if(getDatabaseManager() != null){
			// getDatabaseMonitorByID is called on the result without a null check, so the monitor
			// for databaseID must exist whenever a database manager is set.
			dbType = DatabaseType.fromString(getDatabaseManager().getDatabaseMonitorByID(databaseID).getDatabaseType());
		}
		
		String queryBody;
		if(dbType == DatabaseType.POSTGRESQL){
			queryBody = getTenMinuteOrHourlyPlanDataSummaryQueryWithPlanTable(databaseID, "CONPPT_",  tablePrefix, period);
		}else if(dbType == DatabaseType.MYSQL){
			queryBody = getTenMinuteOrHourlyPlanDataSummaryQueryWithPlanTable(databaseID, "CONMPT_",  tablePrefix, period);
		}else{
			queryBody = _getTenMinuteOrHourlyPlanDataSummaryQuery(databaseID, tablePrefix, period);
		}		
		return queryBody;
	}
	
	/**
	 * Builds the plan summary from CONSW_n's own ORPH column. Both branches bind the same five
	 * placeholders in the same order as the SQL-data statement: DATEHOUR, the ranking window, then
	 * the outer window.
	 */
	private String _getTenMinuteOrHourlyPlanDataSummaryQuery(int databaseID, String tablePrefix, char period) {
		
		StringBuilder sql = new StringBuilder();
		// With ROW_NUMBER available, plans are ranked within each SQL hash by TIMESECS, and only
		// ranks up to getNumberOfPlansPerQuery() are inserted. For example, with a limit of 2, a
		// hash with plans at 9, 5 and 1 seconds keeps the 9 and 5 rows.
		if (isRowNumberSupported()) {
			sql.append("insert into ").append(tablePrefix).append(databaseID);
			sql.append(" (DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS) ");
			sql.append("select DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS FROM ( ");
			sql.append("select DATEHOUR, PERIOD, SQLHASH, PLANHASH, TIMESECS, ");
			sql.append("ROW_NUMBER() OVER (PARTITION BY SQLHASH order by TIMESECS DESC) PLANRANK from ");
			sql.append("(select ? DATEHOUR, '").append(period).append("' PERIOD, SW.IZHO SQLHASH, ");
			sql.append("SW.ORPH PLANHASH, sum(SW.QP)/100.0 TIMESECS ");
			sql.append("from CONSW_").append(databaseID).append(" SW with (nolock), ");
			sql.append("(select SQLHASH from ");
			sql.append("(select top ").append(getNumberOfPlans()).append(" IZHO SQLHASH, sum(QP) TIMESECS ");
			sql.append("from CONSW_").append(databaseID).append(" with (nolock) ");
			sql.append("where D >= ? and D < ? ");
			// Only hashes that have both a SQL hash and a plan hash take part in the ranking, so
			// samples without a plan do not push other hashes out of the top set.
			sql.append("and IZHO is not null ");
			sql.append("and ORPH is not null ");
			sql.append("group by IZHO ");
			sql.append("order by TIMESECS desc ) DETAIL ) TOPHASH ");
			sql.append("where SW.D >= ? and SW.D < ? ");
			sql.append("and SW.IZHO = TOPHASH.SQLHASH ");
			sql.append("and SW.ORPH is not null ");
			sql.append("group by SW.IZHO, SW.ORPH ");
			sql.append(") x ").append(") y ");
			sql.append("where PLANRANK <= ").append(getNumberOfPlansPerQuery()).append(' ');
			sql.append("option (HASH join)");
		} else {
			sql.append("insert into ").append(tablePrefix).append(databaseID);
			sql.append(" (DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS) ");
			sql.append("select ? DATEHOUR, '").append(period).append("' PERIOD, SW.IZHO SQLHASH, ");
			sql.append("SW.ORPH PLANHASH, sum(SW.QP)/100.0 TIMESECS ");
			sql.append("from ").append("CONSW_").append(databaseID).append(" SW with (nolock), ");
			sql.append("(select top ").append(getNumberOfPlans()).append(' ').append("IZHO SQLHASH ");
			sql.append("from CONSW_").append(databaseID).append(" with (nolock) ");
			sql.append("where D >= ? and D < ? ");
			sql.append("and IZHO is not null ");
			sql.append("and ORPH is not null ");
			sql.append("group by IZHO ").append("order by sum(QP) desc ) TOPHASH ");
			sql.append("where SW.D >= ? and SW.D < ? ");
			sql.append("and SW.IZHO = TOPHASH.SQLHASH ");
			sql.append("and SW.ORPH is not null ");
			sql.append("group by SW.IZHO, SW.ORPH ");
			sql.append("option (HASH join)");
		}
		return sql.toString();
	}
	
	@Override
	protected String getTenMinuteDimensionSummaryQuery(String summaryTableName, String dimension,
	        String detailDimension, int databaseID) {
		return getDimensionSummaryQueryUsingConsw(summaryTableName, dimension, detailDimension, databaseID, 'T');
	}

	@Override
    protected String getTenMinuteBlockingDimensionSummaryQuery(BlockingDimensionType blockingDimension,
            String blockingDimensionID, int databaseID) {
		return getBlockingDimensionSummaryQueryUsingConsw(blockingDimension, blockingDimensionID, databaseID, 'T');
    }
	
	@Override
	protected String getHourlyDimensionSummaryQuery(String summaryTableName, String dimension, String detailDimension,
	        int databaseID) {
		return getDimensionSummaryQueryUsingConsw(summaryTableName, dimension, detailDimension, databaseID, 'H');
	}
	
	@Override
    protected String getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType blockingDimension,
            String blockingDimensionID, int databaseID) {
		return getBlockingDimensionSummaryQueryUsingConsw(blockingDimension, blockingDimensionID, databaseID, 'H');
    }
	
	/**
	 * Sums QP per value of detailDimension in the window and inserts the top getNumberOfSQL()
	 * values into <summaryTableName>_<databaseID> under the given dimension column. There are
	 * three placeholders: DATEHOUR, then the start and end of the window. Rows where the dimension
	 * column is null are excluded before grouping.
	 */
	private String getDimensionSummaryQueryUsingConsw(String summaryTableName, String dimension, 
			String detailDimension, int databaseID, char period) {
		StringBuilder sql = new StringBuilder();

		sql.append("insert into ").append(summaryTableName).append('_').append(databaseID).append("(DATEHOUR, ")
				.append(dimension).append(", PERIOD, TIMESECS)").append(" select top ").append(getNumberOfSQL())
				.append(" ?, DIMENSIONID, '").append(period).append("', sum(QP)/100.0 TIMESECS ").append("from (")
				.append("select ").append(detailDimension).append(" DIMENSIONID, ").append("QP QP from CONSW_")
				.append(databaseID).append(" with (nolock) where D >= ? and D < ?").append(" and ")
				.append(detailDimension).append(" is not null ").append(" ) DETAIL ").append("group by DIMENSIONID ")
				.append("order by TIMESECS desc");

		return sql.toString();
	}

	/**
	 * Builds one blocking row per dimension ID for the top getNumberOfSQL() IDs ranked by total QP
	 * among samples with BLEE or BLER set. The target table comes from
	 * getBlockingTableName(period). There are three placeholders (DATEHOUR and the window), plus a
	 * fourth for DIM.DATEHOUR when the type is not IDLE_BLOCKER.
	 */
	private String getBlockingDimensionSummaryQueryUsingConsw(BlockingDimensionType blockingDimension,
            String blockingDimensionID, int databaseID, char period) {
		StringBuilder sql = new StringBuilder();
		
        sql.append("INSERT INTO ").append(getBlockingTableName(period)).append('_').append(databaseID).append(" (DIMENSIONID,DATEHOUR,DIMENSIONTYPE,PERIOD,BLEETIMESECS,BLERTIMESECS)").append(" select ");
        
        // DISTINCT is added only for the SQL and PLAN types. It removes identical output rows that
        // the join with that type's dimension table can produce.
        if (BlockingDimensionType.SQL == blockingDimension || BlockingDimensionType.PLAN == blockingDimension){
        	sql.append("DISTINCT ");
        }
        
        // BLEE_SECS and BLER_SECS each sum QP only over rows where that column is non-null. A row
        // with both columns set counts toward both totals.
        sql.append("DETAIL.DIMENSIONID, ?")
        .append(", '").append(blockingDimension.getKey()).append("', '").append(period).append("'")
        .append(", DETAIL.BLEE_SECS/100 TOTALBLOCKEESTIMESECS")
        .append(", DETAIL.BLER_SECS/100 TOTALBLOCKERSTIMESECS")
        .append(" from (").append("select top ").append(getNumberOfSQL()).append(' ')
        		                .append(blockingDimensionID).append(" DIMENSIONID, ")
        						.append("sum(QP) TIMESECS, ")
        						.append("sum(case when BLEE is not null then QP else 0 end) BLEE_SECS, ")
        						.append("sum(case when BLER is not null then QP else 0 end) BLER_SECS ")
                                .append("from CONSW_").append(databaseID).append(" with (nolock) where D >= ? and D < ?")
                                .append(" and ").append(blockingDimensionID).append(" is not null ")
                                .append(" and (BLEE is not null or BLER is not null) ")
                                .append("group by ").append(blockingDimensionID).append(" order by TIMESECS desc ")
                                .append(") DETAIL ");
        
        // Apart from IDLE_BLOCKER, the results are limited to IDs that have a row in the
        // dimension's own summary table for the same DATEHOUR and period. That summary must
        // therefore be inserted before this statement runs.
        if (BlockingDimensionType.IDLE_BLOCKER != blockingDimension){
        	sql.append("inner join ").append(blockingDimension.getTableName(databaseID, period)).append(" DIM ON DETAIL.DIMENSIONID = DIM.").append(blockingDimension.getIdColumn())
        		.append(" where DIM.DATEHOUR = ? and DIM.PERIOD='").append(period).append('\'');
        }
        
        return sql.toString();
    }

	/**
	 * Three unioned parts produce the availability-group rows. The first gives the top N (AGID,
	 * DBID, event) totals for events in the HADR group. The second gives the top N (AGID, DBID)
	 * totals for all other events under EVENTID -1. The third gives one row with AGID -99 and DBID
	 * -99 that sums the samples with no DBML. There are nine placeholders, three per part, each in
	 * the order DATEHOUR, window start, window end.
	 */
	private String getHourlyAGSummaryQueryUsingConsw(int databaseID, char period){
		StringBuilder sql = new StringBuilder(256);
	    sql.append("insert into CON_AG_SUM_").append(databaseID).append(" (DATEHOUR,AGID,EVENTID,DBID,PERIOD,TIMESECS) ");
	    sql.append("select ? as DATEHOUR, AGID, ").append("KEEQ as EVENTID, DBID, '").append(period)
	        .append("' as PERIOD, WAIT_TIME as TIMESECS from ").append('(')
	        .append("select top ").append(getNumberOfSQL()).append(" AGID, KEEQ, DBID, SUM(QP/100.0) as WAIT_TIME from ").append('(')
	        .append("select QP, KEEQ , DBML as AGID, IXOY as DBID ")
	        .append("from CONSW_").append(databaseID).append(" sw ")
	        .append("where D >= ? and D < ? ")
	        .append("and DBML is not null ")	                             
	        .append(") DETAIL ")
	        .append("inner join CONEV_").append(databaseID).append(" ev on KEEQ = ev.ID ")
	        .append("where ev.GRP = 'HADR' ")
	        .append("group by AGID, DBID, KEEQ ")
	        .append("order by WAIT_TIME desc ")
	        .append(")  INNERDATA1 ")
	        .append("union ")
	        .append("select ? as DATEHOUR, AGID, -1 as EVENTID, DBID, '").append(period).append("' as PERIOD, WAIT_TIME as TIMESECS from ( ")
	        .append("select top ").append(getNumberOfSQL()).append(" AGID, DBID, SUM(QP/100.0) as WAIT_TIME from ").append('(')
	        .append("select QP, KEEQ, DBML as AGID, IXOY as DBID ")
	        .append("from CONSW_").append(databaseID).append(" sw ")
	        .append("where D >= ? and D < ? ")
	        .append("and DBML is not null ")	                             
	        .append(") DETAIL ")
	        .append("inner join CONEV_").append(databaseID).append(" ev on KEEQ = ev.ID ")
	        .append("where ev.GRP is null or ev.GRP <> 'HADR' ")
	        .append("group by AGID, DBID ")
	        .append("order by WAIT_TIME desc ")
	        .append(") INNERDATA2 ")
	        .append("union ")
	        .append("select ? as DATEHOUR, -99 as AGID, -1 as EVENTID, -99 as DBID, '").append(period).append("' as PERIOD, WAIT_TIME as TIMESECS from ( ")
	        .append("select SUM(QP/100.0) as WAIT_TIME ")
	        .append("from CONSW_").append(databaseID).append(" ")
	        .append("where D >= ? and D < ? ")	                             
	        .append("and DBML is null ")
	        .append(") INNERDATA3");
		
		return sql.toString();
	}
	
    @Override
    protected String getTenMinuteSqlStatSummaryQuery(int databaseID) {
        return this.getTenMinuteOrHourlySqlStatSummaryQuery(databaseID, "CON_STATS_TEN_MINUTE_", "CON_SQL_TEN_MINUTE_", 'T');
    }

    @Override
    protected String getHourlySqlStatSummaryQuery(int databaseID) {
        return this.getTenMinuteOrHourlySqlStatSummaryQuery(databaseID, "CON_STATS_SUM_", "CON_SQL_SUM_", 'H');
    }

    /**
     * Combines two sources with a full outer join. SQLSUM holds the time totals per hash from the
     * already-built SQL summary table for the window. ALLSTATS holds the CONSS_n counters for
     * hashes in the union of three sets: the hashes in this window, the top N from a second
     * window, and the top N from a third window. Because it reads sqlTableName, the matching SQL
     * summary for the window must be inserted first. Missing counters and times become 0 through
     * coalesce.
     */
    private String getTenMinuteOrHourlySqlStatSummaryQuery(int databaseID, String statsTableName, String sqlTableName, char period) {
        StringBuilder sql = new StringBuilder();

        sql.append("insert into ").append(statsTableName).append(databaseID);
        sql.append(" (DATEHOUR, SQLHASH, SORTS, EXECS, PARSES, DREADS, BGETS, ROW_COUNT, PERIOD, TIMESECS) ");
        sql.append("select ? DATEHOUR, coalesce(SQLSUM.SQLHASH, ALLSTATS.SQLHASH) SQLHASH, ");
        sql.append("coalesce(ALLSTATS.TOTALSORTS,0) SORTS, coalesce(ALLSTATS.TOTALEXECS,0) EXECS, ");
        sql.append("coalesce(ALLSTATS.TOTALPARSES,0) PARSES, coalesce(ALLSTATS.TOTALDREADS,0) DREADS, ");
        sql.append("coalesce(ALLSTATS.TOTALBGETS,0) BGETS, coalesce(ALLSTATS.TOTALROW_COUNT,0) ROW_COUNT, ");
        sql.append('\'').append(period).append("' PERIOD, coalesce(SQLSUM.TOTALTIMESECS, 0) TOTALTIMESECS from ( ");
        sql.append("select SQLHASH, sum(TIMESECS) TOTALTIMESECS from ");
        sql.append(sqlTableName).append(databaseID).append(" with (nolock) ");
        sql.append("where DATEHOUR >= ? and DATEHOUR < ? group by SQLHASH ) SQLSUM");
        sql.append(" full outer join ");
        sql.append("( select SQLHASH, SUM(SORTS) TOTALSORTS, SUM(EXECS) TOTALEXECS, ");
        sql.append("SUM(PARSES) TOTALPARSES, SUM(DREADS) TOTALDREADS, SUM(BGETS) TOTALBGETS, ");
        sql.append("SUM(ROW_COUNT) TOTALROW_COUNT from ( ");
        sql.append("select H, SORTS, EXECS, PARSES, DREADS, BGETS, ROW_COUNT ");
        sql.append("from CONSS_").append(databaseID).append(" with (nolock) ");
        sql.append("where D >= ? and D < ? ) SS, ( ");
        sql.append("select distinct SQLHASH from ");
        sql.append(sqlTableName).append(databaseID).append(" with (nolock) ");
        sql.append("where DATEHOUR >= ? and DATEHOUR < ? union ");
        sql.append("select SQLHASH from ( ");
        sql.append("select top ").append(getNumberOfSQL()).append(" SQLHASH, sum(TIMESECS) SUMTIMESECS from ");
        sql.append(sqlTableName).append(databaseID).append(' ');
        sql.append("where DATEHOUR >= ? and DATEHOUR < ? group by SQLHASH ");
        sql.append("order by SUMTIMESECS desc ) TOPNDAY ");
        sql.append("union select SQLHASH from ( ");
        sql.append("select top ").append(getNumberOfSQL()).append(" SQLHASH, sum(TIMESECS) SUMTIMESECS from ");
        sql.append(sqlTableName).append(databaseID).append(' ');
        sql.append("where DATEHOUR >= ? and DATEHOUR < ? group by SQLHASH ");
        sql.append("order by SUMTIMESECS desc ) TOPNWEEK ");
        sql.append(") TOPHASH ");
        // The join to TOPHASH keeps counter rows only for hashes in the union. UNION removes
        // duplicates, so a hash that appears in several sets does not multiply its counters.
        sql.append("where SS.H = TOPHASH.SQLHASH group by SS.H, TOPHASH.SQLHASH ");
        sql.append(") ALLSTATS");
        sql.append(" on SQLSUM.SQLHASH = ALLSTATS.SQLHASH ");
        sql.append("option (HASH join)");

        return sql.toString();
    }

    @Override
    protected Object[] getTenMinuteSqlStatParameters(Timestamp logTime, Timestamp nextSampleTime) {
        return this.getTenMinuteOrHourlySqlStatParameters(logTime, nextSampleTime);
    }

    @Override
    protected Object[] getHourlySqlStatParameters(Timestamp logTime, Timestamp nextHourTime) {
        return this.getTenMinuteOrHourlySqlStatParameters(logTime, nextHourTime);
    }

    /**
     * Binds the eleven placeholders of the SQL-stat statement in text order. The first is
     * DATEHOUR=logTime. Then comes [logTime, nextHourTime) for three sources: SQLSUM, CONSS_n, and
     * the distinct-hash set. Next is [nextDay, logTime) for TOPNDAY, and last [nextWeek, nextDay)
     * for TOPNWEEK.
     */
    private Object[] getTenMinuteOrHourlySqlStatParameters(Timestamp logTime, Timestamp nextHourTime) {
        Object[] params;
        GregorianCalendar timestamp = new GregorianCalendar();
        timestamp.setTimeInMillis(logTime.getTime());
        // nextDay is logTime shifted by getTrendStatsMidInterval() hours. nextWeek adds
        // getTrendStatsLongInterval() hours on top of that, so the shifts add up. The [nextDay,
        // logTime) window is non-empty only when the mid interval is negative.
        timestamp.add(Calendar.HOUR_OF_DAY, getTrendStatsMidInterval());
        Timestamp nextDay = new Timestamp(timestamp.getTimeInMillis());
        timestamp.add(Calendar.HOUR_OF_DAY, getTrendStatsLongInterval());
        Timestamp nextWeek = new Timestamp(timestamp.getTimeInMillis());
        params = new Object[]{
            logTime, logTime, nextHourTime, logTime, nextHourTime, logTime, nextHourTime, nextDay, logTime, nextWeek,
                    nextDay};
        return params;
    }

    /**
     * Returns the distinct days of hourly CON_SAMPLE_SUM_n rows that are older than the oldest of
     * the newest getStoredHourlyDays(databaseID) days. For example, with 7 stored days and hourly
     * rows on days 1 to 10, the inner query picks days 4 to 10, and days 1 to 3 are returned.
     * Casting to float, flooring and casting back truncates a datetime to midnight. An empty table
     * gives a null minimum, so no days are returned.
     */
    @Override
    protected String getDailySummaryDateSQL(int databaseID) {
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct cast(floor(cast(DATEHOUR as float)) as datetime) as ACTIVEDAY ");
        sb.append("from (select DATEHOUR, PERIOD ");
        sb.append("from CON_SAMPLE_SUM_").append(databaseID).append(" with (NOLOCK) where PERIOD='H' ");
        sb.append("and DATEHOUR < (select min(ACTIVEDAY) ");
        sb.append("FROM (select distinct top ").append(getStoredHourlyDays(databaseID)).append(" cast(floor(cast(DATEHOUR as float)) as datetime) as ACTIVEDAY ");
        sb.append("from CON_SAMPLE_SUM_").append(databaseID).append(" with (NOLOCK) where PERIOD='H' ");
        sb.append("order by ACTIVEDAY desc) x) ) a");
        return sb.toString();
    }

    /**
     * Returns, newest first, each day present in CON_METRICS_HOUR_n that falls after the latest D
     * in CON_METRICS_DAY_n. When that table is empty, the lower bound is day 0, which SQL Server
     * treats as its base date. The single placeholder is the reference time, whose day is the
     * exclusive upper bound. DATEADD(dd, DATEDIFF(dd,0,x), 0) truncates x to midnight.
     */
    @Override
    protected String getMetricsDailySummaryDateSQL(int databaseID) {
    	 StringBuilder sb = new StringBuilder();
         sb.append("select distinct DATEADD(dd, DATEDIFF(dd,0,D), 0) DAY");
         sb.append(" from CON_METRICS_HOUR_").append(databaseID).append(" with (NOLOCK) where D < DATEADD(dd, DATEDIFF(dd,0,?), 0)"); //Check need to ensure that only previous day data is summarized
         sb.append(" and ").append("DATEADD(dd, DATEDIFF(dd,0,D), 0) >");
         sb.append(" (select coalesce(max(D),DATEADD(dd, DATEDIFF(dd,0,0), 0))").append(" from CON_METRICS_DAY_").append(databaseID).append(')');
         sb.append(" order by DATEADD(dd, DATEDIFF(dd,0, D), 0) desc");
         return sb.toString();
    }

    /**
     * Reads and writes the same table. The 'H' rows in the window are summed per dimension value,
     * and the top getNumberOfSQL() totals are inserted back as 'D' rows. There are three
     * placeholders: DATEHOUR, then the window. Rerunning it over the same day inserts the 'D' rows
     * again.
     */
    @Override
    protected String getDailyDimensionSummaryQuery(String dimensionTableName, String dimension, int databaseID) {
        StringBuilder sql = new StringBuilder();

        sql.append("insert into ").append(dimensionTableName).append('_').append(databaseID);
        sql.append(" (DATEHOUR, PERIOD, ").append(dimension).append(", TIMESECS) ").append("select top ").append(getNumberOfSQL());
        sql.append(" ? DATEHOUR, 'D' PERIOD, ").append(dimension).append(", TIMESECS ");
        sql.append("from (").append("select ").append(dimension).append(", sum(TIMESECS) TIMESECS ");
        sql.append("from ").append(dimensionTableName).append('_').append(databaseID).append(" with (nolock) where PERIOD = 'H' and ");
        sql.append("DATEHOUR >= ? and DATEHOUR < ? ");
        sql.append("group by ").append(dimension).append(") INNERDATA ");
        sql.append("order by TIMESECS desc");

        return sql.toString();
    }
    /**
     * Rolls the hourly CON_BLOCKING_SUM_n rows of one dimension type into 'D' rows, keeping the
     * top getNumberOfSQL() IDs. They are ranked by the sum of blockee and blocker time, but that
     * total is not stored. There are three placeholders (DATEHOUR and the window), plus
     * DIM.DATEHOUR when the type is not IDLE_BLOCKER.
     */
    @Override
    protected String getDailyBlockingDimensionSummaryQuery(BlockingDimensionType blockingDimension, int databaseID) {
        StringBuilder sql = new StringBuilder();
                
        sql.append("INSERT INTO ").append("CON_BLOCKING_SUM");
        sql.append('_').append(databaseID).append(" (DIMENSIONID,DATEHOUR,DIMENSIONTYPE,PERIOD,BLEETIMESECS,BLERTIMESECS,ROOTIMPACTSECS,ROOTBLERSECS)").append(" select ");
        
        if (BlockingDimensionType.SQL == blockingDimension || BlockingDimensionType.PLAN == blockingDimension){
        	sql.append("DISTINCT ");
        }
        
        sql.append("INNERDATA.DIMENSIONID DIMENSIONID, ")
           .append(" ? DATEHOUR, ")
           .append('\'').append(blockingDimension.getKey()).append("' DIMENSIONTYPE, ")
           .append("'D' PERIOD, ")
           .append("INNERDATA.SUMBLEETIMESECS SUMBLEETIMESECS, ")
           .append("INNERDATA.SUMBLERTIMESECS SUMBLERTIMESECS, ")
           .append("INNERDATA.SUMROOTIMPACTSECS SUMROOTIMPACTSECS, ")
           .append("INNERDATA.SUMROOTBLERSECS SUMROOTBLERSECS ")
           .append("from (")
           .append("select TOP ").append(getNumberOfSQL()).append(" DIMENSIONID, ")
           .append("sum(BLEETIMESECS) SUMBLEETIMESECS, ").append("sum(BLERTIMESECS) SUMBLERTIMESECS, ")
           .append("sum(BLEETIMESECS + BLERTIMESECS) TOTALBLOCKTIMESECS, ")
           .append("sum(ROOTIMPACTSECS) SUMROOTIMPACTSECS, ")
           .append("sum(ROOTBLERSECS) SUMROOTBLERSECS ")
           .append("from ").append("CON_BLOCKING_SUM").append('_').append(databaseID)
        		           .append(" with (nolock) ").append("where DIMENSIONTYPE = '").append(blockingDimension.getKey()).append("' and PERIOD='H' ")
        .append("and DATEHOUR >= ? and DATEHOUR < ? ")
        .append("group by DIMENSIONID ")
        .append("order by TOTALBLOCKTIMESECS desc ").append(") INNERDATA ");
        
        // As with the ten-minute and hourly rows, only IDs with a daily row in the dimension's
        // table for that day are kept. The daily dimension summary must therefore run first.
        if (BlockingDimensionType.IDLE_BLOCKER != blockingDimension){
        	sql.append("inner join ").append(blockingDimension.getTableName(databaseID, 'D')).append(" DIM ON INNERDATA.DIMENSIONID = DIM.").append(blockingDimension.getIdColumn())
        		.append(" where DIM.DATEHOUR = ? and DIM.PERIOD='D'");
        }

        return sql.toString();
    }

	/**
	 * Sums the hourly CON_AG_SUM_n rows per (AGID, EVENTID, DBID) and inserts the top
	 * getNumberOfSQL() totals as 'D' rows. The placeholders are DATEHOUR and the window. The -1
	 * and -99 rows from the hourly statement are aggregated like any other key.
	 */
	@Override
    protected String getDailyAGSummaryQuery(int databaseID) {
		 StringBuilder sql = new StringBuilder(256);
         sql.append("insert into CON_AG_SUM_").append(databaseID).append(" (DATEHOUR,AGID,EVENTID,DBID,PERIOD,TIMESECS) ")
             .append("select ? as DATEHOUR, AGID, EVENTID, DBID, 'D' PERIOD, SUMTIMESECS as TIMESECS ")
             .append("from ").append("( ")
             .append("select TOP ").append(getNumberOfSQL()).append(" AGID, EVENTID, DBID, sum(TIMESECS) SUMTIMESECS ")
             .append("from CON_AG_SUM_").append(databaseID).append(" where DATEHOUR >= ? and DATEHOUR < ? and PERIOD='H' ")
             .append("group by AGID, EVENTID, DBID ")
             .append("order by SUMTIMESECS desc ")
             .append(") ")
             .append("INNERDATA");

         return sql.toString();
    }
	
	/**
	 * Picks the top getNumberOfSQL() SQL hashes by hourly time in the window, then inserts every
	 * (hash, event) total for those hashes. A top hash with four events therefore yields four
	 * rows. There are five placeholders: DATEHOUR, the window for the per-event totals, and the
	 * window for the ranking.
	 */
	@Override
    protected String getDailySQLSummaryQuery(int databaseID) {
        StringBuilder sql = new StringBuilder();

        sql.append("insert into CON_SQL_SUM_").append(databaseID);
        sql.append(" (DATEHOUR, PERIOD, SQLHASH, EVENTID, TIMESECS, BLEESECS) ");
        sql.append("select ? DATEHOUR, 'D' PERIOD, SQLEVENTQUERY.SQLHASH,");
        sql.append("SQLEVENTQUERY.EVENTID, ");
        sql.append("SQLEVENTQUERY.TOTALTIMESECS TIMESECS, ");
        sql.append("SQLEVENTQUERY.TOTALBLEESECS BLEESECS ");
        sql.append("from (select SQLHASH, EVENTID, ");
        sql.append("sum(TIMESECS) TOTALTIMESECS, sum(BLEESECS) TOTALBLEESECS ");
        sql.append("from CON_SQL_SUM_").append(databaseID).append(" with (nolock) where PERIOD = 'H' and ");
        sql.append("DATEHOUR >= ? and DATEHOUR < ? ");
        sql.append("group by SQLHASH, EVENTID) SQLEVENTQUERY,");
        sql.append("(select top ").append(getNumberOfSQL()).append(" SQLHASH, ");
        sql.append("sum(TIMESECS) SUMTIMESECS from CON_SQL_SUM_").append(databaseID).append(" with (nolock) where PERIOD = 'H' and ");
        sql.append("DATEHOUR >= ? and DATEHOUR < ? group by SQLHASH order by ");
        sql.append("SUMTIMESECS desc) RANKSQL ");
        sql.append("where RANKSQL.SQLHASH = SQLEVENTQUERY.SQLHASH");

        return sql.toString();
    }
	
	/**
	 * Works the same way as the daily SQL summary, but on (SQL hash, plan hash) pairs of
	 * CON_PLAN_SUM_n. The ranking is still by SQL hash, so all plans of a top hash are kept.
	 */
	@Override
	protected String getDailyPlanSummaryQuery(int databaseID) {

		StringBuilder sql = new StringBuilder();
	    sql.append("insert into CON_PLAN_SUM_").append(databaseID);
	    sql.append(" (DATEHOUR, PERIOD, SQLHASH, PLANHASH, TIMESECS) ");
	    sql.append("select ? DATEHOUR, 'D' PERIOD, SQLPLANQUERY.SQLHASH,");
	    sql.append("SQLPLANQUERY.PLANHASH, ");
	    sql.append("SQLPLANQUERY.TOTALTIMESECS TIMESECS ");
	    sql.append("from (");
	    sql.append("select SQLHASH, PLANHASH, sum(TIMESECS) TOTALTIMESECS ");
	    sql.append("from CON_PLAN_SUM_").append(databaseID).append(" with (nolock) where PERIOD = 'H' and ");
	    sql.append("DATEHOUR >= ? and DATEHOUR < ? ");
	    sql.append("group by SQLHASH, PLANHASH) SQLPLANQUERY,");
	    sql.append("(select top ").append(getNumberOfSQL()).append(" SQLHASH, ");
	    sql.append("sum(TIMESECS) SUMTIMESECS from CON_PLAN_SUM_").append(databaseID).append(" with (nolock) where PERIOD = 'H' and ");
	    sql.append("DATEHOUR >= ? and DATEHOUR < ? group by SQLHASH order by ");
	    sql.append("SUMTIMESECS desc) RANKSQL ");
	    sql.append("where RANKSQL.SQLHASH = SQLPLANQUERY.SQLHASH");

	    return sql.toString();

	}

	@Override
	protected String getMinConttDateSql(int databaseID, boolean includeTime) {
		StringBuilder sb = new StringBuilder();
		// With includeTime, the earliest IEDX is rounded down to its hour: flooring the float cast
		// gives that day's midnight, and DATEADD adds back the hour part. For example, 14:35
		// becomes 14:00 of the same day. Only rows where PUB='Y' count.
		if (includeTime){
			sb.append("select dateadd(hh,datepart(hour,min(IEDX)),").append("cast(floor(cast(min(IEDX) as float)) as datetime)) ");
			sb.append("from ").append("CONTT_").append(databaseID).append(" with (NOLOCK) where PUB='Y'");
		} else {
			sb.append("select min(IEDX) from CONTT_").append(databaseID).append(" with (NOLOCK) where PUB='Y'");
		}
		
		return sb.toString();
	}


	@Override
	protected String getMinConttDateHavingMetricsDataSql(int databaseID) {
		StringBuilder sb = new StringBuilder();
		// Returns the earliest published IEDX that is not earlier than the first D in
		// CON_METRICS_DETAIL_n. If either table has no qualifying rows, the result is null.
		sb.append("select min(IEDX) from CONTT_").append(databaseID).append(" with (NOLOCK)").append(" where PUB='Y' and IEDX >= (select min(D) from CON_METRICS_DETAIL_").append(databaseID).append(')');
		return sb.toString();
	}

	@Override
	protected String getDailySqlStatSummaryQuery(int databaseID) {
		StringBuilder sql = new StringBuilder();
	    sql.append("insert into CON_STATS_SUM_").append(databaseID).append(" (DATEHOUR, SQLHASH, SORTS, EXECS, PARSES, DREADS, ");
	    sql.append("BGETS, ROW_COUNT, PERIOD, TIMESECS) ");
	    // The row limit here is a fixed 500 rather than getNumberOfSQL(). Rows are grouped per
	    // hash over the 'H' rows in the window and ranked by total time. There are three
	    // placeholders: DATEHOUR, then the window.
	    sql.append("select top 500 ? DATEHOUR, SQLHASH, ");
	    sql.append("sum(SORTS) TOTALSORTS, sum(EXECS) TOTALEXECS, ");
	    sql.append("sum(PARSES) TOTALPARSES, sum(DREADS) TOTALDREADS, ");
	    sql.append("sum(BGETS) TOTALBGETS, sum(ROW_COUNT) TOTALROWCOUNT, ");
	    sql.append("'D' PERIOD, sum(TIMESECS) TOTALTIMESECS from ").append("CON_STATS_SUM_").append(databaseID).append(" with (nolock) ");
	    sql.append("where PERIOD='H' and DATEHOUR >= ? and DATEHOUR < ? ");
	    sql.append("group by SQLHASH order by TOTALTIMESECS desc");

	    return sql.toString();
	}

	@Override
	protected String getMaxConttDateSql(int databaseID, boolean includeTime) {
		StringBuilder sb = new StringBuilder();
		if (includeTime){
			// Works like getMinConttDateSql, but with the latest published IEDX, so it is
			// truncated down to its hour when includeTime is set.
			sb.append("select dateadd(hh,datepart(hour,max(IEDX)),").append("cast(floor(cast(max(IEDX) as float)) as datetime)) ");
			sb.append("from ").append("CONTT_").append(databaseID).append(" with (NOLOCK) where PUB='Y'");
		} else {
			sb.append("select max(IEDX) from CONTT_").append(databaseID).append(" with (NOLOCK) where PUB='Y'");
		}
		
		return sb.toString();
	}
	
	@Override
	protected String getDatabaseWaitTimeInTenMinutesQuery(int databaseID) {
    	// coalesce makes an interval with no event rows return 0 rather than null. The single
    	// placeholder must equal a stored DATEHOUR exactly.
    	return "select coalesce(sum(TIMESECS),0) from CON_EVENT_TEN_MINUTE_"+ databaseID +" with (NOLOCK) where DATEHOUR=?";
    }

    @Override
    protected String getDatabaseWaitTimeInHourQuery(int databaseID) {
    	return "select coalesce(sum(TIMESECS),0) from CON_EVENT_SUM_" + databaseID + " with (NOLOCK) where DATEHOUR=?";
    }

    @Override
    protected String getDatabaseWaitTimeInDayQuery(int databaseID) {
    	// Unlike the hour and ten-minute versions, this sums CON_SAMPLE_SUM_n over a half-open
    	// range, so it takes two placeholders.
    	return "select coalesce(sum(TIMESECS),0) from CON_SAMPLE_SUM_" + databaseID + " with (NOLOCK) where DATEHOUR >= ? and DATEHOUR < ?";
    }

	/**
	 * Runs the query itself and returns the days to roll into CON_STATS_DAY_SUM_n. These are the
	 * distinct days in CON_SAMPLE_SUM_n after the latest day already stored there and before
	 * MIDNIGHT. When nothing is stored yet, OLD_DATE is used as the lower bound instead. Of those
	 * days, the newest batchDuration are taken, then re-sorted oldest first. For example, with ten
	 * pending days and batchDuration 3, the three most recent days are returned in ascending
	 * order.
	 */
	@Override
	protected List<Date> getDatesToSummarize(int databaseID, int batchDuration) {
		
		// batchDuration here only sets the builder's initial capacity; it does not limit the text.
		StringBuilder sql = new StringBuilder(batchDuration);
		sql.append("select * ")
		.append("from (select top ").append(batchDuration).append(" * ")
		.append("from (select distinct(DATEADD(dd, DATEDIFF(dd,0, DATEHOUR), 0)) DATEHOUR ")
		.append("from CON_SAMPLE_SUM_").append(databaseID).append(' ')
		.append("with (NOLOCK) where DATEADD(dd, DATEDIFF(dd,0, DATEHOUR), 0) > (select CASE WHEN MAX(DATEHOUR) IS NULL ")
		.append("THEN :OLD_DATE ").append("ELSE MAX(DATEHOUR) ").append("END AS DATEHOUR ")
		.append("FROM CON_STATS_DAY_SUM_").append(databaseID).append(") ").append("and DATEHOUR < :MIDNIGHT) a ")
		.append("order by DATEHOUR desc) b ").append("order by DATEHOUR asc ");
		
	    Calendar oldestCalendar = new GregorianCalendar(2000, Calendar.JANUARY, 1, 0, 0, 0);
	    // MIDNIGHT starts from the current time in the JVM's default time zone and goes through
	    // DateTimeUtils.truncateTime. The upper bound is strict, so rows dated at or after that
	    // value are left out.
	    Calendar midnightCalendar = Calendar.getInstance();
	    DateTimeUtils.truncateTime(midnightCalendar);
	    Map<String, Object> params = new HashMap<String, Object>();
	    params.put("OLD_DATE", oldestCalendar.getTime());
	    params.put("MIDNIGHT", midnightCalendar.getTime());
		// Named :OLD_DATE and :MIDNIGHT parameters are used instead of '?', which is why the JDBC
		// template is wrapped in a NamedParameterJdbcTemplate. Each single-column row maps to a
		// Date.
		NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(this.getJdbcTemplate());
		return template.queryForList( sql.toString(), params, Date.class);
	}
	
	/**
	 * Groups the CON_STATS_SUM_n rows in the window by midnight-truncated day and hash, and
	 * inserts the summed TIMESECS and EXECS. There are two placeholders: the window start and end.
	 */
	@Override
	protected String getStatsDaySumInsertQuery(int databaseID) {
		StringBuilder sql = new StringBuilder();
	    sql.append("insert into CON_STATS_DAY_SUM_").append(databaseID).append(" (DATEHOUR, SQLHASH, TIMESECS, EXECS) ");
	    sql.append("select DATEADD(dd, DATEDIFF(dd,0, DATEHOUR), 0) DATEHOUR, ");
	    sql.append("SQLHASH, sum(TIMESECS) TIMESECS, sum(EXECS) EXECS ");
	    sql.append("from CON_STATS_SUM_").append(databaseID).append(' ');
	    sql.append("with (NOLOCK) where DATEHOUR >= ? and DATEHOUR < ? ");
	    sql.append("group by DATEADD(dd, DATEDIFF(dd,0, DATEHOUR), 0), SQLHASH ");

	    return sql.toString();
	}
	
	/**
	 * Builds the plan summary for sources whose plan hashes are kept in a separate plan table
	 * (CONPPT_n or CONMPT_n). There are seven placeholders: DATEHOUR, the plan-table TIMESTAMP
	 * window, the ranking window, then the outer sample window.
	 */
	private String getTenMinuteOrHourlyPlanDataSummaryQueryWithPlanTable(int databaseID, String plantableName, String tableName, char period) {
		
		StringBuilder sql = new StringBuilder();
		
		if (isRowNumberSupported()) {
			sql.append("insert into ").append(tableName).append(databaseID);
			sql.append(" (DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS) ");
			sql.append("select DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS FROM ( ");
			sql.append("select DATEHOUR, PERIOD, SQLHASH, PLANHASH, TIMESECS, ");
			sql.append("ROW_NUMBER() OVER (PARTITION BY SQLHASH order by TIMESECS DESC) PLANRANK from ");
			sql.append("(select ? DATEHOUR, '").append(period).append("' PERIOD, SW.IZHO SQLHASH, ");
			sql.append("ppt.PLAN_HASH_VALUE as PLANHASH, sum(SW.QP)/100.0 TIMESECS ");
			sql.append("from CONSW_").append(databaseID).append(" SW with (nolock) left outer join ");
			// PHRANK numbers each hash's plan-table rows from newest to oldest TIMESTAMP. The
			// filter PHRANK = 1 keeps only the most recent plan hash for each SQL hash in the
			// window.
			sql.append(" ( select SQLHASH, timestamp, PLAN_HASH_VALUE, ROW_NUMBER() OVER (PARTITION BY SQLHASH order by TIMESTAMP DESC) PHRANK from ").append(plantableName).append(databaseID).append(" with (nolock) where TIMESTAMP >= ? AND TIMESTAMP   < ?) ");
			sql.append(" ppt on ppt.SQLHASH = SW.IZHO , ");
			sql.append("(select SQLHASH from ");
			sql.append("(select top ").append(getNumberOfPlans()).append(" IZHO SQLHASH, sum(QP) TIMESECS ");
			sql.append("from CONSW_").append(databaseID).append(" with (nolock) ");
			sql.append("where D >= ? and D < ? ");
			sql.append("and IZHO is not null ");
			sql.append("group by IZHO ");
			sql.append("order by TIMESECS desc ) DETAIL ) TOPHASH ");
			sql.append("where SW.D >= ? and SW.D < ? ");
			sql.append(" AND PHRANK= 1 ");
			sql.append("and SW.IZHO = TOPHASH.SQLHASH ");
			sql.append("group by SW.IZHO, ppt.PLAN_HASH_VALUE");
			sql.append(") x ");
			sql.append(") y ");
			// Rows with no plan hash are dropped, and at most getNumberOfPlansPerQuery() plans are
			// kept per SQL hash. These are ranked by TIMESECS as in the ORPH-based builder.
			sql.append(" where PLANHASH is not null and PLANRANK <= ").append(getNumberOfPlansPerQuery()).append(' ');
			sql.append("option (HASH join)");
		} else {
		sql.append("insert into ").append(tableName).append(databaseID);
    	sql.append(" (DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS) ");
    	sql.append("select ? DATEHOUR, '").append(period).append("' PERIOD, SW.IZHO SQLHASH, ");
    	sql.append(" ppt.PLAN_HASH_VALUE as PLANHASH , sum(SW.QP)/100.0 TIMESECS from ").append("CONSW_")
    	                       .append(databaseID).append(" SW with (nolock) left outer join ");
    	sql.append(" ( select SQLHASH, timestamp, PLAN_HASH_VALUE, ROW_NUMBER() OVER (PARTITION BY SQLHASH order by TIMESTAMP DESC) PHRANK from ").append(plantableName).append(databaseID).append(" with (nolock)  where TIMESTAMP > = ? AND TIMESTAMP   < ?) ");
		sql.append(" ppt on ppt.SQLHASH = SW.IZHO , ");
		sql.append("(select top ").append(getNumberOfPlans()).append(' ').append("IZHO SQLHASH from CONSW_").append(databaseID).append(" with (nolock) ");
	    sql.append("where D >= ? and D < ? and IZHO is not null ");
	    sql.append(" group by IZHO ").append("order by sum(QP) desc ) TOPHASH ");
	    sql.append("where SW.D >= ? and SW.D < ? and SW.IZHO = TOPHASH.SQLHASH and PLANHASH is not null ");
	    sql.append(" AND PHRANK= 1 ");
	    sql.append("group by SW.IZHO, SW.ORPH ,ppt.PLAN_HASH_VALUE ");
	    sql.append("option (HASH join)");
		}
		return sql.toString();
	}
}
