/*
 * Builds the MySQL SQL text that rolls raw wait samples (CONSW_) and statement statistics (CONSS_)
 * into ten-minute ('T') and hourly ('H') summary rows, rolls hourly rows up into daily ('D') rows,
 * and finds which dates still need summarizing. Each ten-minute/hourly pair of overrides hands one
 * shared private builder a destination table prefix and a period letter, so the two grains always
 * get the same SQL shape. Every builder returns text with positional ? markers whose order is
 * fixed by the text, so whoever runs it must supply values in that order. Top-N cuts use MySQL
 * LIMIT with getNumberOfSQL, getNumberOfPlans or getNumberOfPlansPerQuery. getDatesToSummarize
 * runs its query itself, with named parameters.
 */
package com.zaltadex.idc.trending.service.impl;

import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.utils.sql.MySqlSQLTranslator;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class MySQLSummarizerService extends AbstractSummarizerService implements MySQLSummarizerServiceMBean
{
	MySqlSQLTranslator sqlTranslator = new MySqlSQLTranslator();
	
	/**
	 * Also feeds MySQLUtils.getOrderByNullString in the SQL and SQL-stat builders, so changing
	 * this value changes the ORDER BY suffix appended to those GROUP BY queries.
	 */
	@Override
	protected DatabaseType getRepositoryDatabaseType()
	{
		return DatabaseType.MYSQL;
	}

	/**
	 * Both overrides share one builder; only the destination prefix (CON_SQL_TEN_MINUTE_ or
	 * CON_SQL_SUM_) and the PERIOD literal ('T' or 'H') differ.
	 */
	@Override
	protected String getTenMinuteSqlDataSummaryQuery(int databaseID)
	{
		return getTenMinuteOrHourlySqlDataSummaryQuery(databaseID, "CON_SQL_TEN_MINUTE_", 
			'T');
	}

	@Override
	protected String getHourlySqlDataSummaryQuery(int databaseID)
	{
		return getTenMinuteOrHourlySqlDataSummaryQuery(databaseID, "CON_SQL_SUM_",
			'H');
	}
	
	/**
	 * Picks the getNumberOfSQL IZHO values with the largest sum(QP) in the window, then joins
	 * CONSW_ back to them and groups by IZHO and KEEQ. Each top hash therefore gets one row per
	 * KEEQ, with TIMESECS equal to sum(QP)/100.0 and BLEESECS counting QP only where BLEE is
	 * non-zero. COALESCE turns a null BLEE into 0, so those rows are excluded from BLEESECS.
	 */
	private String getTenMinuteOrHourlySqlDataSummaryQuery(int databaseID, String destTableNamePrefix, char period)
	{
		StringBuilder mySQLTenMinuteOrHourlySQLSQL = new StringBuilder();
		// Five markers in this order: DATEHOUR, the TOPHASH D range, then the SW.D range. Example:
		// one hash with rows QP 300 (BLEE 5) and QP 200 (BLEE null) under the same KEEQ gives
		// TIMESECS 5.0 and BLEESECS 3.0.
		mySQLTenMinuteOrHourlySQLSQL.append("insert into ").append(destTableNamePrefix).append(databaseID)
		.append(" (DATEHOUR,PERIOD,SQLHASH,EVENTID,TIMESECS,BLEESECS) ")
		.append("select ? DATEHOUR, '").append(period).append("' PERIOD, SW.IZHO SQLHASH, ")
		.append("SW.KEEQ EVENTID, sum(SW.QP)/100.0 TIMESECS, ")
		.append("sum(CASE COALESCE(SW.BLEE, 0) WHEN 0 THEN 0 ELSE SW.QP END)/100.0 BLEESECS ")
		.append("from ").append("CONSW_").append(databaseID).append(" SW, ")
		.append("(").append("select IZHO SQLHASH ")
		.append("from ").append("CONSW_").append(databaseID).append(' ')
		.append("where D >= ? and D < ? group by IZHO ")
		.append("order by sum(QP) desc ")
		.append("LIMIT ").append(getNumberOfSQL()) //Limit Clause is required by MySQL DB
		.append(") ")
		.append("TOPHASH ")
		.append("where SW.D >= ? and SW.D < ? ")
		.append("and SW.IZHO = TOPHASH.SQLHASH ")
		.append("group by SW.IZHO, SW.KEEQ")
		.append(MySQLUtils.getOrderByNullString(this.getRepositoryDatabaseType()));
		return mySQLTenMinuteOrHourlySQLSQL.toString();
	}

	/**
	 * Plan rows use the same pairing, with CON_PLAN_TEN_MINUTE_ or CON_PLAN_SUM_ as the target.
	 */
	@Override
	protected String getTenMinutePlanDataSummaryQuery(int databaseID)
	{
		return getTenMinuteOrHourlyPlanDataSummaryQuery(databaseID,
			"CON_PLAN_TEN_MINUTE_", 'T');
	}

	@Override
	protected String getHourlyPlanDataSummaryQuery(int databaseID)
	{
		return getTenMinuteOrHourlyPlanDataSummaryQuery(databaseID, "CON_PLAN_SUM_",
			'H');
	}
	
	/**
	 * The SQL shape depends on the type of the monitored database, not on the repository type. A
	 * PostgreSQL or MySQL monitor takes PLAN_HASH_VALUE from a per-database plan table (CONPPT_ or
	 * CONMPT_). Any other type takes the plan hash from ORPH in CONSW_.
	 */
	private String getTenMinuteOrHourlyPlanDataSummaryQuery(int databaseID, String destTableNamePrefix, char period)
	{
		// With no database manager the type stays null, and control falls through to the
		// ORPH-based query. With a manager, the monitor lookup for databaseID is dereferenced
		// directly.
		DatabaseType type = (getDatabaseManager() != null ? 
				DatabaseType.fromString(getDatabaseManager().getDatabaseMonitorByID(databaseID).getDatabaseType()) : null);

		if (DatabaseType.POSTGRESQL == type) {
			return getTenMinuteOrHourlyPlanDataSummaryQueryWithPlanTable(
					databaseID, 
					"CONPPT_", 
					destTableNamePrefix, 
					period);
		} else if (DatabaseType.MYSQL == type) {
			return getTenMinuteOrHourlyPlanDataSummaryQueryWithPlanTable(
					databaseID, 
					"CONMPT_", 
					destTableNamePrefix, 
					period);
		} else {
			return _getTenMinuteOrHourlyPlanDataSummaryQuery(databaseID, destTableNamePrefix, period);
		}
	}
	/**
	 * The inner query x yields one row per (IZHO, ORPH) for the top getNumberOfPlans hashes. The
	 * outer query numbers those rows with user variables: PLANRANK restarts at 1 whenever SQLHASH
	 * differs from the previous row's hash and otherwise adds 1. The rank therefore counts
	 * positions within consecutive runs of the same SQLHASH, and the final WHERE keeps the first
	 * getNumberOfPlansPerQuery plans of each run.
	 */
	private String _getTenMinuteOrHourlyPlanDataSummaryQuery(int databaseID, String destTableNamePrefix, char period)
	{
		/* MySQL cannot specify the LIMIT clause within the IN subquery, so have to use two queries with the non-IN version
		 * and MySQL temporary variables to get the top plans per Query */
		StringBuilder mySQLTenMinutePlanDataSQL = new StringBuilder();
		// Five markers: DATEHOUR, the TOPHASH D range, then the SW.D range. Example with a
		// per-query limit of 2: rows A/p1, A/p2, A/p3, B/p1 get ranks 1, 2, 3, 1, so A/p3 is
		// dropped and B/p1 is kept.
		mySQLTenMinutePlanDataSQL.append("insert into ").append(destTableNamePrefix).append(databaseID)
		.append(" (DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS) ")
		.append("select DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS FROM ( select datehour, period, sqlhash, planhash, ")
		.append("timesecs , @PLANRANK := IF(@CURRENT_SQLHASH = SQLHASH, @PLANRANK + 1, 1) as PLANRANK, @CURRENT_SQLHASH := SQLHASH from ")
		.append("(select ? DATEHOUR, '").append(period).append("' PERIOD, SW.IZHO SQLHASH, SW.ORPH PLANHASH, ")
		.append("sum(SW.QP)/100.0 TIMESECS ")
		.append("from ").append("CONSW_").append(databaseID).append(" SW, ")
		.append("(select SQLHASH from (select IZHO SQLHASH, sum(QP) TIMESECS ")
		.append("from ").append("CONSW_").append(databaseID).append(' ')
		.append("where D >= ? and D < ? ")
		.append("and IZHO is not null ")
		.append("and ORPH is not null ")//ORPH is the PLANHASH column, which can be null; rows without a plan are left out
		.append("group by IZHO ").append("order by TIMESECS desc ) DETAIL ").append("limit ").append(getNumberOfPlans())
		.append(") TOPHASH ")
		.append("where SW.D >= ? and SW.D < ? ")
		.append("and SW.IZHO = TOPHASH.SQLHASH ")
		.append("and SW.ORPH is not null ")
		.append("group by SW.IZHO, SW.ORPH ").append(") x ").append(") y ")
		.append("where PLANRANK <= ").append(getNumberOfPlansPerQuery());
		return mySQLTenMinutePlanDataSQL.toString();
	}

	/**
	 * Ten-minute and hourly dimension rows come from the same CONSW_ builder; only the period
	 * letter passed in differs.
	 */
	@Override
	protected String getTenMinuteDimensionSummaryQuery(String sqlTablePrefix, String dimensionName,
			String sqlWaitTableDimensionName, int databaseID)
	{
		return getDimensionSummaryQueryUsingConsw(sqlTablePrefix, dimensionName, sqlWaitTableDimensionName,
			databaseID, 'T');
	}

	@Override
	protected String getTenMinuteBlockingDimensionSummaryQuery(BlockingDimensionType dimensionType,
			String sqlWaitTableDimensionName, int databaseID)
	{
		return getBlockingDimensionSummaryQueryUsingConsw(dimensionType, sqlWaitTableDimensionName, databaseID,
			'T');
	}

	@Override
	protected String getHourlyDimensionSummaryQuery(String sqlTablePrefix, String dimensionName,
			String sqlWaitTableDimensionName, int databaseID)
	{
		return getDimensionSummaryQueryUsingConsw(sqlTablePrefix, dimensionName, sqlWaitTableDimensionName,
			databaseID, 'H');
	}

	@Override
	protected String getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType dimensionType,
			String sqlWaitTableDimensionName, int databaseID)
	{
		return getBlockingDimensionSummaryQueryUsingConsw(dimensionType, sqlWaitTableDimensionName, databaseID,
			'H');
	}

	@Override
	protected String getHourlyAGSummaryQuery(int databaseID)
	{
		return getHourlyAGSummaryQueryUsingConsw(databaseID, 'H');
	}

	/**
	 * sqlTablePrefix, dimensionName and sqlWaitTableDimensionName are spliced into the SQL text as
	 * identifiers, so they must be table and column names valid in the repository. Rows whose
	 * dimension column is null are skipped before grouping.
	 */
	private String getDimensionSummaryQueryUsingConsw(String sqlTablePrefix, String dimensionName,
			String sqlWaitTableDimensionName, int databaseID, char period)
	{
		/* The LIMIT is applied on the outer select over the grouped and ordered subquery */
		StringBuilder myInnerDimensionSummarySQL = new StringBuilder();
		// Three markers: DATEHOUR, then the D range. The inner select groups and orders by
		// TIMESECS, and the getNumberOfSQL LIMIT sits on the INNERQUERY wrapper around it.
		// Example: dimension values X (QP 500) and Y (QP 200) with a limit of 1 insert only X,
		// with 5.0 seconds.
		myInnerDimensionSummarySQL.append("INSERT INTO ").append(sqlTablePrefix).append('_').append(databaseID)
		.append("(DATEHOUR, PERIOD, ").append(dimensionName).append(", TIMESECS)")
		.append(" (select * from (")
		.append(" select ?, '").append(period).append("', DIMENSIONID, sum(QP)/100.0 TIMESECS ")
		.append("from (").append("select ").append(sqlWaitTableDimensionName).append(" DIMENSIONID, ").append("QP QP ")
		.append("from ").append("CONSW_").append(databaseID)
		.append(" where D >= ? and D < ?")
		.append(" and ").append(sqlWaitTableDimensionName).append(" is not null")
		.append(" ) DETAIL ")
		.append("group by DIMENSIONID order by TIMESECS desc")
		.append(") INNERQUERY LIMIT ").append(getNumberOfSQL())
		.append(')');
		return myInnerDimensionSummarySQL.toString();
	}

	/**
	 * Considers only CONSW_ rows where BLEE or BLER is set. Of those, it ranks dimension values by
	 * total QP and keeps the top getNumberOfSQL, splitting each value's QP into a BLEE part and a
	 * BLER part, each divided by 100.
	 */
	private String getBlockingDimensionSummaryQueryUsingConsw(BlockingDimensionType dimensionType,
			String sqlWaitTableDimensionName, int databaseID, char period)
	{
		StringBuilder myBlockingDimensionSummarySQL = new StringBuilder();
		myBlockingDimensionSummarySQL.append("INSERT INTO ").append(this.getBlockingTableName(period)).append('_')
		.append(databaseID).append(" (DIMENSIONID,DATEHOUR,DIMENSIONTYPE,PERIOD,")
		.append("BLEETIMESECS,BLERTIMESECS)")
		.append(" select ");
		if(BlockingDimensionType.SQL == dimensionType || BlockingDimensionType.PLAN == dimensionType)
		{
			//These could have duplicate values since there can be multiple blocking SQL using a plan or a SQL
			myBlockingDimensionSummarySQL.append("DISTINCT ");
		}
		// Four markers: DATEHOUR, the D range, and DIM.DATEHOUR. The inner join keeps only
		// dimension ids that already have a row in dimensionType's table for the same DATEHOUR and
		// period. Those dimension rows therefore have to be written before this insert runs, or it
		// inserts nothing.
		myBlockingDimensionSummarySQL.append("DETAIL.DIMENSIONID, ")
		.append("?").append(", '").append(dimensionType.getKey())
		.append("', '").append(period).append("', DETAIL.BLEE_SECS/100 TOTALBLOCKEESTIMESECS")
		.append(", DETAIL.BLER_SECS/100 TOTALBLOCKERSTIMESECS")
		.append(" from (")
		.append("select ").append(sqlWaitTableDimensionName).append(" DIMENSIONID, ").append("sum(QP) TIMESECS, ")
		.append("sum(case when BLEE is not null then QP else 0 end) BLEE_SECS, ")
		.append("sum(case when BLER is not null then QP else 0 end) BLER_SECS ")
		.append("from ").append("CONSW_")
		.append(databaseID)
		.append(" where D >= ? and D < ?")
		.append(" and ")
		.append(sqlWaitTableDimensionName).append(" is not null ")
		.append(" and (BLEE is not null or BLER is not null) ")
		.append("group by ").append(sqlWaitTableDimensionName)
		.append(" order by TIMESECS desc LIMIT ").append(getNumberOfSQL())
		.append(") DETAIL ")
		.append("inner join ").append(dimensionType.getTableName(databaseID, period))
		.append(" DIM ON DETAIL.DIMENSIONID = DIM.").append(dimensionType.getIdColumn())
		.append(" where DIM.DATEHOUR = ? and DIM.PERIOD='").append(period).append('\'');

		return myBlockingDimensionSummarySQL.toString();
	}

	/**
	 * Three selects are unioned, each with its own DATEHOUR marker and D range (nine markers in
	 * all). The first keeps the top getNumberOfSQL AGID/DBID/event totals for events whose CONEV_
	 * GRP is 'HADR'. The second folds all other events, including a null GRP, into EVENTID -1 per
	 * AGID/DBID. The third sums QP from rows with a null DBML into a single row with AGID and DBID
	 * -99.
	 */
	private String getHourlyAGSummaryQueryUsingConsw(int databaseID, char period)
	{
		StringBuilder hourlyAGSummarySQL = new StringBuilder(256);
		// The third select aggregates with no GROUP BY, so it always contributes exactly one row;
		// when no DBML-null rows fall in the range, its WAIT_TIME is null. UNION, not UNION ALL,
		// also drops any rows that come out identical.
		hourlyAGSummarySQL.append("insert into CON_AG_SUM_").append(databaseID)
		.append(" (DATEHOUR,AGID,EVENTID,DBID,PERIOD,TIMESECS) ")
		.append("select ? as DATEHOUR, AGID, ").append("KEEQ as EVENTID, DBID, '").append(period)
		.append("' as PERIOD, WAIT_TIME as TIMESECS from ").append('(')
		.append("select AGID, KEEQ, DBID, SUM(QP)/100.0 as WAIT_TIME from ").append('(')
		.append("select QP, KEEQ , DBML as AGID, IXOY as DBID ").append("from ")
		.append("CONSW_").append(databaseID).append(" sw ")
		.append("where D >= ? and D < ? ").append("and DBML is not null ")
		.append(") DETAIL ")
		.append("inner join ").append("CONEV_").append(databaseID)
		.append(" ev on KEEQ = ev.ID ").append("where ev.GRP = 'HADR' ")
		.append("group by AGID, DBID, KEEQ ").append("order by WAIT_TIME desc ")
		.append("limit ").append(getNumberOfSQL())	
		.append(")  INNERDATA1 ").append("union ")
		.append("select ? as DATEHOUR, AGID, -1 as EVENTID, DBID, '")
		.append(period).append("' as PERIOD, WAIT_TIME as TIMESECS from ( ")
		.append("select AGID, DBID, SUM(QP/100.0) as WAIT_TIME from ")
		.append('(').append("select QP, KEEQ, DBML as AGID, IXOY as DBID ")
		.append("from ").append("CONSW_").append(databaseID).append(" sw ")
		.append("where D >= ? and D < ? ").append("and DBML is not null ")
		.append(") DETAIL ").append("inner join ").append("CONEV_").append(databaseID)
		.append(" ev on KEEQ = ev.ID ").append("where ev.GRP is null or ev.GRP <> 'HADR' ")
		.append("group by AGID, DBID ").append("order by WAIT_TIME desc ").append("limit ").append(getNumberOfSQL())
		.append(") INNERDATA2 ") 
		.append("union ")
		.append("select ? as DATEHOUR, -99 as AGID, -1 as EVENTID, -99 as DBID, '")
		.append(period).append("' as PERIOD, WAIT_TIME as TIMESECS from ( ")
		.append("select SUM(QP/100.0) as WAIT_TIME ").append("from ")
		.append("CONSW_").append(databaseID)
		.append(" where D >= ? and D < ? ")
		.append("and DBML is null ").append(") INNERDATA3");
		return hourlyAGSummarySQL.toString();
	}

	@Override
	protected String getTenMinuteSqlStatSummaryQuery(int databaseID)
	{
		return getTenMinuteOrHourlySqlStatSummaryQuery(databaseID, "CON_STATS_TEN_MINUTE_", 
				"CON_SQL_TEN_MINUTE_", 'T');
	}

	@Override
	protected String getHourlySqlStatSummaryQuery(int databaseID)
	{
		return getTenMinuteOrHourlySqlStatSummaryQuery(databaseID, "CON_STATS_SUM_",
				"CON_SQL_SUM_", 'H');
	}
	
	/**
	 * Builds the same base select twice, once with a left and once with a right outer join, and
	 * unions them. MySQL has no FULL OUTER JOIN, so this emulates one. Hashes with time but no
	 * stats, and hashes with stats but no time, both survive with zeros from the coalesce calls,
	 * and UNION removes the duplicate copy of hashes found on both sides.
	 */
	private String getTenMinuteOrHourlySqlStatSummaryQuery(int databaseID, String statsInsertTableNamePrefix,
			String tenMinuteOrHourlySQLTableNamePrefix, char period)		
	{
		StringBuilder tenMinuteOrHourlySQLStatSQL = new StringBuilder();
		tenMinuteOrHourlySQLStatSQL.append("insert into ").append(statsInsertTableNamePrefix).append(databaseID);
		tenMinuteOrHourlySQLStatSQL.append(" (DATEHOUR, SQLHASH, SORTS, EXECS, PARSES, DREADS, BGETS, ROW_COUNT, PERIOD, TIMESECS) ");
		// Each base select carries eleven markers, so the whole statement needs the 22 values
		// built by getTenMinuteOrHourlySqlStatParameters.
		tenMinuteOrHourlySQLStatSQL.append(getBaseTenMinuteOrHourlySqlStatQueryNoInsertByJoinType(databaseID,
				tenMinuteOrHourlySQLTableNamePrefix, period, true));
		tenMinuteOrHourlySQLStatSQL.append("union ");
		tenMinuteOrHourlySQLStatSQL.append(getBaseTenMinuteOrHourlySqlStatQueryNoInsertByJoinType(databaseID,
				tenMinuteOrHourlySQLTableNamePrefix, period, false));
		return tenMinuteOrHourlySQLStatSQL.toString();
	}
	
	
	/**
	 * SQLSUM totals TIMESECS per hash from the ten-minute or hourly SQL table over the period.
	 * ALLSTATS sums CONSS_ counters (matched on H) for a candidate set of hashes. isLeftOuterJoin
	 * chooses which side keeps its unmatched rows.
	 */
	private String getBaseTenMinuteOrHourlySqlStatQueryNoInsertByJoinType(int databaseID, String sqlTenMinuteTableName,
			char period, boolean isLeftOuterJoin)
	{
		StringBuilder baseTenMinuteSQLStatQuerySQL = new StringBuilder();
		String orderByNullString = MySQLUtils.getOrderByNullString(this.getRepositoryDatabaseType());

		// Markers in order: DATEHOUR, then the SQLSUM DATEHOUR range.
		baseTenMinuteSQLStatQuerySQL.append("select ? DATEHOUR, coalesce(SQLSUM.SQLHASH, ALLSTATS.SQLHASH) SQLHASH, ")
		.append("coalesce(ALLSTATS.TOTALSORTS,0) SORTS, coalesce(ALLSTATS.TOTALEXECS,0) EXECS, ")
		.append("coalesce(ALLSTATS.TOTALPARSES,0) PARSES, coalesce(ALLSTATS.TOTALDREADS,0) DREADS, coalesce(ALLSTATS.TOTALBGETS,0) BGETS, coalesce(ALLSTATS.TOTALROW_COUNT,0) ROW_COUNT, '")
		.append(period).append("' PERIOD, coalesce(SQLSUM.TOTALTIMESECS, 0) TOTALTIMESECS from ( ")
		.append("select SQLHASH, sum(TIMESECS) TOTALTIMESECS from ").append(sqlTenMinuteTableName).append(databaseID)
		.append(" where DATEHOUR >= ? and DATEHOUR < ?")
		.append(" group by SQLHASH").append(orderByNullString).append(") SQLSUM");
		
		if(isLeftOuterJoin)
		{
			baseTenMinuteSQLStatQuerySQL.append(" left outer join ");
		}
		else
		{
			baseTenMinuteSQLStatQuerySQL.append(" right outer join ");
		}
		
		// Remaining markers: the CONSS_ D range, the range for hashes seen in the period, then the
		// two top-by-time ranges. Each top list is ordered by total time with SQLHASH as a
		// tiebreak, so the LIMIT cut is repeatable when totals are equal.
		baseTenMinuteSQLStatQuerySQL.append("( select SQLHASH, SUM(SORTS) TOTALSORTS, SUM(EXECS) TOTALEXECS, SUM(PARSES) TOTALPARSES, ")
		.append("SUM(DREADS) TOTALDREADS, SUM(BGETS) TOTALBGETS, SUM(ROW_COUNT) TOTALROW_COUNT ")
		.append("from ( select H, SORTS, EXECS, PARSES, DREADS, BGETS, ROW_COUNT ")
		.append("from ").append("CONSS_").append(databaseID).append(' ')
		.append("where D >= ? and D < ? ")
		.append(") SS, ( ")
		//Union of the SQL hashes of the period and the top SQL by time over the given ranges
		.append("(select distinct SQLHASH from ").append(sqlTenMinuteTableName).append(databaseID).append(' ')
		.append("where DATEHOUR >= ? and DATEHOUR < ?").append(')')
		.append(" union ")
		.append("(select ").append(" SQLHASH from ")
		.append(sqlTenMinuteTableName).append(databaseID).append(' ')
		.append("where DATEHOUR >= ? and DATEHOUR < ? group by SQLHASH ")
		.append("order by sum(TIMESECS) desc, SQLHASH asc ")
		.append("limit ").append(getNumberOfSQL()).append(' ')
		.append(" )")
		.append(" union ")
		.append(" (select SQLHASH from ")
		.append(sqlTenMinuteTableName).append(databaseID).append(' ')
		.append("where DATEHOUR >= ? and DATEHOUR < ? group by SQLHASH ")
		.append("order by sum(TIMESECS) desc, SQLHASH asc ")
		.append("limit ").append(getNumberOfSQL()).append(' ')
		.append(" ) ")
		.append(") TOPHASH ")
		.append("where SS.H = TOPHASH.SQLHASH group by SS.H, TOPHASH.SQLHASH ").append(orderByNullString)
		.append(") ALLSTATS");
		baseTenMinuteSQLStatQuerySQL.append(" on SQLSUM.SQLHASH = ALLSTATS.SQLHASH ");
		return baseTenMinuteSQLStatQuerySQL.toString();		
	}
	
	@Override
	protected Object[] getTenMinuteSqlStatParameters(Timestamp startTime, Timestamp endTime)
	{
		return getTenMinuteOrHourlySqlStatParameters(startTime, endTime);
	}

	@Override
	protected Object[] getHourlySqlStatParameters(Timestamp startTime, Timestamp endTime)
	{
		return getTenMinuteOrHourlySqlStatParameters(startTime, endTime);
	}

	/**
	 * Supplies the 22 values for the two unioned halves, eleven apiece in identical order:
	 * DATEHOUR; start/end for SQLSUM, CONSS_ and hashes seen in the period; midTime/startTime for
	 * the first top-N list; longTime/midTime for the second.
	 */
	private Object[] getTenMinuteOrHourlySqlStatParameters(Timestamp startTime, Timestamp endTime)
	{
		GregorianCalendar startCal = new GregorianCalendar();
		startCal.setTimeInMillis(startTime.getTime());		
		// The mid and long intervals are negative hours, so the boundaries are counted back from
		// startTime: with -24 and -144, a start of 00:00 on day 8 gives midTime 00:00 on day 7
		// and longTime 00:00 on day 1.
		startCal.add(Calendar.HOUR_OF_DAY, getTrendStatsMidInterval());
		Timestamp midTime = new Timestamp(startCal.getTimeInMillis());
		// longTime is offset from midTime, not from startTime, so the long interval is counted
		// back from the end of the mid window.
		startCal.add(Calendar.HOUR_OF_DAY, getTrendStatsLongInterval());
		Timestamp longTime = new Timestamp(startCal.getTimeInMillis());
		// The array length must equal the marker count of the statement. Adding or removing a ? in
		// the base select requires two matching changes here, one in each half.
		Object[] params = new Object[22]; 
		params[0] = startTime; // DATEHOUR of the inserted rows
		params[1] = startTime;
		params[2] = endTime;
		params[3] = startTime;
		params[4] = endTime;
		params[5] = startTime;
		params[6] = endTime;
		params[7] = midTime;
		params[8] = startTime;
		params[9] = longTime;
		params[10] = midTime;
		params[11] = startTime;
		params[12] = startTime;
		params[13] = endTime;
		params[14] = startTime;
		params[15] = endTime;
		params[16] = startTime;
		params[17] = endTime;
		params[18] = midTime;
		params[19] = startTime;
		params[20] = longTime;
		params[21] = midTime;
		return params;
	}

	/**
	 * Example: with getStoredHourlyDays returning 3 and hourly rows on days 1 to 5, the inner
	 * query picks days 5, 4 and 3, its min is day 3, and days 1 and 2 are returned. If there are
	 * fewer distinct days than the limit, the min is the oldest day and nothing is returned. The
	 * statement has no markers.
	 */
	@Override
	protected String getDailySummaryDateSQL(int databaseID)
	{
		/* Gets the days with hourly data that are older than the most recent
		 * number of stored hourly days.
		 */
		StringBuilder hourlySummaryDateSQL = new StringBuilder();
		hourlySummaryDateSQL.append("select distinct date(DATEHOUR) as ACTIVEDAY ")
		.append("from (select DATEHOUR, PERIOD ")
		.append("from ").append("CON_SAMPLE_SUM_").append(databaseID).append(" where PERIOD='")
		.append('H')
		.append("' and DATEHOUR < (select min(ACTIVEDAY) ")
		.append("FROM (select distinct ").append(" date(DATEHOUR) as ACTIVEDAY ")
		.append("from ").append("CON_SAMPLE_SUM_").append(databaseID).append(" where PERIOD='").append('H').append("' ")
		.append("order by ACTIVEDAY desc LIMIT ").append(getStoredHourlyDays(databaseID)).append(") x) ")
		.append(") a");
		return hourlySummaryDateSQL.toString();
	}

	/**
	 * Returns the distinct calendar days of CON_METRICS_HOUR_ rows that fall before the day of the
	 * single ? marker and after the latest D in CON_METRICS_DAY_, newest first. An empty daily
	 * table is compared against the fixed early date in the coalesce, so every earlier hourly day
	 * qualifies.
	 */
	@Override
	protected String getMetricsDailySummaryDateSQL(int id)
	{
		StringBuilder dailyMetricsSummaryDateSQL = new StringBuilder();
		dailyMetricsSummaryDateSQL.append("select distinct cast(date(D) as datetime) DAY")
		.append(" from " + "CON_METRICS_HOUR_" +id+ " where D < cast(date(?) as datetime)")
		.append(" and cast(date(D) as datetime) >")
		.append(" (select coalesce(max(D), cast(date('1970-01-01') as datetime))")
		.append(" from " + "CON_METRICS_DAY_" )
		.append(id +")")
		.append(" order by DAY desc");
		return dailyMetricsSummaryDateSQL.toString();
	}

	/**
	 * Rolls hourly ('H') rows in the range up into one 'D' row per dimension value, keeping the
	 * getNumberOfSQL values with the most time. Three markers: DATEHOUR, then the range.
	 */
	@Override
	protected String getDailyDimensionSummaryQuery(String sqlHourlyTablePrefix, String dimensionName,
			int databaseID)
	{
		StringBuilder dailyDimensionSQL = new StringBuilder();
		dailyDimensionSQL.append("insert into ").append(sqlHourlyTablePrefix).append('_').append(databaseID)
		.append(" (DATEHOUR, PERIOD, ").append(dimensionName).append(", TIMESECS)")
		.append(" select ").append("? DATEHOUR, '").append('D')
		.append("' PERIOD, ").append(dimensionName).append(", INNERDATA.SUMTIMESECS from ( ")
		.append("select ").append(dimensionName).append(", sum(TIMESECS) SUMTIMESECS from ").append(sqlHourlyTablePrefix).append('_').append(databaseID)
		.append(" where PERIOD = '").append('H').append("' and DATEHOUR >= ? and DATEHOUR < ? ")
		.append("group by ").append(dimensionName).append(" order by SUMTIMESECS desc ) INNERDATA ").append("LIMIT ")
		.append(getNumberOfSQL());
		return dailyDimensionSQL.toString();
	}

	/**
	 * Ranks dimension ids of one type by hourly BLEE plus BLER seconds and keeps the top
	 * getNumberOfSQL. It sums the two blocking columns and the two root columns into a single 'D'
	 * row per id. TOTALBLOCKTIMESECS is computed only to order the ranking and is not inserted.
	 */
	@Override
	protected String getDailyBlockingDimensionSummaryQuery(
			BlockingDimensionType dimensionType, int databaseID)
	{
		StringBuilder dailyBlockingDimensionSQL = new StringBuilder();
		dailyBlockingDimensionSQL.append("INSERT INTO ").append("CON_BLOCKING_SUM").append('_')
		.append(databaseID).append(" (DIMENSIONID,DATEHOUR,DIMENSIONTYPE,PERIOD,BLEETIMESECS,BLERTIMESECS,")
		.append("ROOTIMPACTSECS,ROOTBLERSECS)").append(" select ");
		if(BlockingDimensionType.SQL == dimensionType || BlockingDimensionType.PLAN == dimensionType)
		{
			//These could have duplicate values since there can be multiple blocking SQL using a plan or a SQL
			dailyBlockingDimensionSQL.append("DISTINCT ");
		}
		// Markers in order: DATEHOUR, the hourly range, and, except for IDLE_BLOCKER,
		// DIM.DATEHOUR. The caller therefore passes three or four values depending on
		// dimensionType.
		dailyBlockingDimensionSQL.append("INNERDATA.DIMENSIONID DIMENSIONID, ").append(" ? DATEHOUR, ")
		.append('\'').append(dimensionType.getKey()).append("' DIMENSIONTYPE, ")
		.append("'").append('D').append("' PERIOD, ")
		.append("INNERDATA.SUMBLEETIMESECS SUMBLEETIMESECS, ")
		.append("INNERDATA.SUMBLERTIMESECS SUMBLERTIMESECS, ")
		.append("INNERDATA.SUMROOTIMPACTSECS SUMROOTIMPACTSECS, ")
		.append("INNERDATA.SUMROOTBLERSECS SUMROOTBLERSECS from (")
		.append("select ").append("DIMENSIONID, ")
		.append("sum(BLEETIMESECS) SUMBLEETIMESECS, ")
		.append("sum(BLERTIMESECS) SUMBLERTIMESECS, ")
		.append("sum(BLEETIMESECS + BLERTIMESECS) TOTALBLOCKTIMESECS, ")
		.append("sum(ROOTIMPACTSECS) SUMROOTIMPACTSECS, ")
		.append("sum(ROOTBLERSECS) SUMROOTBLERSECS ").append("from ").append("CON_BLOCKING_SUM")
		.append("_").append(databaseID).append(" where DIMENSIONTYPE = '").append(dimensionType.getKey())
		.append("' and PERIOD='").append('H').append("' ")
		.append("and DATEHOUR >= ? and DATEHOUR < ? ")
		.append("group by DIMENSIONID ").append("order by TOTALBLOCKTIMESECS desc LIMIT ").append(getNumberOfSQL())
		.append(") INNERDATA ");
		
		// IDLE_BLOCKER rows skip the join, so they need no matching daily dimension row. Every
		// other type keeps only ids that already have a 'D' row for the same DATEHOUR in its
		// dimension table.
		if(BlockingDimensionType.IDLE_BLOCKER != dimensionType)
		{
			dailyBlockingDimensionSQL.append("inner join ").append(dimensionType.getTableName(databaseID, 'D'))
				.append(" DIM ON INNERDATA.DIMENSIONID = DIM.").append(dimensionType.getIdColumn())
				.append(" where DIM.DATEHOUR = ? and DIM.PERIOD='D'");
		}
		return dailyBlockingDimensionSQL.toString();
	}


	/**
	 * Sums hourly rows per AGID, EVENTID and DBID, including the -1 and -99 rows written by the
	 * hourly query, into 'D' rows. The LIMIT applies to the outer select ordered by SUMTIMESECS.
	 * Three markers: DATEHOUR, then the range.
	 */
	@Override
	protected String getDailyAGSummaryQuery(int databaseID)
	{
		StringBuilder dailyAGSummarySQL = new StringBuilder(256);
		dailyAGSummarySQL.append("insert into CON_AG_SUM_").append(databaseID)
		.append(" (DATEHOUR,AGID,EVENTID,DBID,PERIOD,TIMESECS) ")
		.append("select ? as DATEHOUR, AGID, EVENTID, DBID, '").append('D')
		.append("' PERIOD, SUMTIMESECS as TIMESECS ").append("from ").append("( ")
		.append("select AGID, EVENTID, DBID, sum(TIMESECS) SUMTIMESECS ")
		.append("from CON_AG_SUM_").append(databaseID)
		.append(" where DATEHOUR >= ? and DATEHOUR < ? and PERIOD='").append('H').append("' ")
		.append("group by AGID, EVENTID, DBID ").append(") ").append("INNERDATA order by SUMTIMESECS desc LIMIT ").append(getNumberOfSQL());
		return dailyAGSummarySQL.toString();
	}

	/**
	 * SQLEVENTQUERY totals hourly time per hash and event, and SQLRANKQUERY picks the top
	 * getNumberOfSQL hashes by total time. Joining the two keeps every event row of each chosen
	 * hash. Five markers: DATEHOUR, the SQLEVENTQUERY range, then the RANKQUERY range. Example:
	 * hash A with events e1 = 4 and e2 = 6 ranks on 10 and inserts both event rows.
	 */
	@Override
	protected String getDailySQLSummaryQuery(int databaseID)
	{
		StringBuilder dailySQLSummarySQL = new StringBuilder();
		dailySQLSummarySQL.append("insert into ").append("CON_SQL_SUM_")
		.append(databaseID)
		.append(" (DATEHOUR, PERIOD, SQLHASH, EVENTID, TIMESECS, BLEESECS) ")
		.append("select ? DATEHOUR, '")
		.append('D')
		.append("' PERIOD, SQLEVENTQUERY.SQLHASH, SQLEVENTQUERY.EVENTID, SQLEVENTQUERY.TOTALTIMESECS ")
		.append("TIMESECS, SQLEVENTQUERY.TOTALBLEESECS BLEESECS ")
		.append("from ( select SQLHASH, EVENTID, sum(TIMESECS) TOTALTIMESECS, ")
		.append("sum(BLEESECS) TOTALBLEESECS from ")
		.append("CON_SQL_SUM_").append(databaseID).append(" where PERIOD = '")
		.append('H').append("' and ")
		.append("DATEHOUR >= ? and DATEHOUR < ? group by SQLHASH, EVENTID ").append(") SQLEVENTQUERY, ")
		.append("( select RANKQUERY.SQLHASH SQLHASH").append(" from ")
		.append("( select SQLHASH, sum(TIMESECS) TOTALTIMESECS ")
		.append("from ").append("CON_SQL_SUM_").append(databaseID)
		.append(" where PERIOD = '").append('H')
		.append("' and DATEHOUR >= ? and DATEHOUR < ? group by SQLHASH order by TOTALTIMESECS desc ) RANKQUERY ")
		.append("LIMIT ").append(getNumberOfSQL()).append(") SQLRANKQUERY ")
		.append("where SQLEVENTQUERY.SQLHASH = SQLRANKQUERY.SQLHASH");
		return dailySQLSummarySQL.toString();
	}

	/**
	 * The same two-derived-table shape as the daily SQL query, but it keeps every plan of each top
	 * hash rather than every event. Five markers in the same order.
	 */
	@Override
	protected String getDailyPlanSummaryQuery(int databaseID)
	{
		StringBuilder dailyPlanSummarySQL = new StringBuilder();
		dailyPlanSummarySQL.append("insert into ").append("CON_PLAN_SUM_")
		.append(databaseID)
		.append(" (DATEHOUR, PERIOD, SQLHASH, PLANHASH, TIMESECS) ")
		.append("select ? DATEHOUR, '")
		.append('D')
		.append("' PERIOD, SQLPLANQUERY.SQLHASH, SQLPLANQUERY.PLANHASH, SQLPLANQUERY.TOTALTIMESECS ")
		.append("TIMESECS from ( select SQLHASH, PLANHASH, sum(TIMESECS) TOTALTIMESECS ")
		.append("from ").append("CON_PLAN_SUM_").append(databaseID)
		.append(" where PERIOD = '").append('H').append("' and ")
		.append("DATEHOUR >= ? and DATEHOUR < ? group by SQLHASH, PLANHASH ").append(") SQLPLANQUERY, ")
		.append("( select RANKQUERY.SQLHASH SQLHASH").append(" from ")
		.append("( select SQLHASH, sum(TIMESECS) TOTALTIMESECS ")
		.append("from ").append("CON_PLAN_SUM_").append(databaseID)
		.append(" where PERIOD = '").append('H')
		.append("' and DATEHOUR >= ? and DATEHOUR < ? group by SQLHASH order by TOTALTIMESECS desc ) RANKQUERY ")
		.append("LIMIT ").append(getNumberOfSQL()).append(") SQLRANKQUERY ")
		.append("where SQLPLANQUERY.SQLHASH = SQLRANKQUERY.SQLHASH");
		return dailyPlanSummarySQL.toString();
	}
	
	/**
	 * Considers only CONTT_ rows with PUB = 'Y'. With a sub-day collection period, the earliest
	 * IEDX is cut down to the start of its hour, for example 13:47 becomes 13:00 on the same day.
	 * Otherwise the raw minimum is returned.
	 */
	@Override
	protected String getMinConttDateSql(int databaseID, boolean hasSubDayMetadataCollectionPeriod)
	{
		StringBuilder minConttDateSQL = new StringBuilder();
		if(hasSubDayMetadataCollectionPeriod) {
			//Truncate the minimum date to the hour
			minConttDateSQL.append("select date_add(date(min(IEDX)),").append(" interval hour(min(IEDX)) hour)")
				.append(" from ").append("CONTT_").append(databaseID)
				.append(" where PUB='Y'");		
		}else {
			minConttDateSQL.append("select min(IEDX) from ").append("CONTT_").append(databaseID)
				.append(" where PUB='Y'");		
		}
		return minConttDateSQL.toString();
	}

	/**
	 * Returns the earliest published IEDX that is not before the first D in CON_METRICS_DETAIL_.
	 * When that table is empty, its min is null, no row passes the comparison, and the result is
	 * null.
	 */
	@Override
	protected String getMinConttDateHavingMetricsDataSql(int databaseID)
	{
		StringBuilder minConttDateHavingMetricsDataSQL = new StringBuilder();
		minConttDateHavingMetricsDataSQL.append("select min(IEDX) from ").append("CONTT_").append(databaseID)
		.append(" where PUB='Y' and IEDX >= (select min(D) from " )
		.append("CON_METRICS_DETAIL_").append(databaseID).append(')');
		return minConttDateHavingMetricsDataSQL.toString();
	}

	/**
	 * Sums hourly stat rows per hash into one 'D' row and keeps the getNumberOfSQL hashes with the
	 * most total time. Three markers: DATEHOUR, then the range.
	 */
	@Override
	protected String getDailySqlStatSummaryQuery(int databaseID)
	{
		StringBuilder dailySQLStatSQL = new StringBuilder();
		dailySQLStatSQL.append("insert into ").append("CON_STATS_SUM_")
		.append(databaseID)
		.append("(DATEHOUR, SQLHASH, SORTS, EXECS, PARSES, DREADS, ")
		.append("BGETS, ROW_COUNT, PERIOD, TIMESECS) ")
		.append("select ? DATEHOUR, INNERQUERY.SQLHASH SQLHASH, INNERQUERY.TOTALSORTS TOTALSORTS, ")
		.append("INNERQUERY.TOTALEXECS TOTALEXECS, ")
		.append("INNERQUERY.TOTALPARSES TOTALPARSES, INNERQUERY.TOTALDREADS TOTALDREADS, INNERQUERY.TOTALBGETS TOTALBGETS, INNERQUERY.TOTALROW_COUNT TOTALROW_COUNT, ")
		.append("'").append('D').append("' PERIOD, ")
		.append("INNERQUERY.TOTALTIMESECS TOTALTIMESECS from ")
		.append("( select SQLHASH, sum(SORTS) TOTALSORTS, sum(EXECS) TOTALEXECS, ")
		.append("sum(PARSES) TOTALPARSES, sum(DREADS) TOTALDREADS, sum(BGETS) TOTALBGETS, sum(ROW_COUNT) TOTALROW_COUNT, ")
		.append("sum(TIMESECS) TOTALTIMESECS ")
		.append("from ").append("CON_STATS_SUM_").append(databaseID)
		.append(" where ")
		.append("PERIOD='").append('H').append("' and DATEHOUR >= ? and DATEHOUR < ? group by ")
		.append("SQLHASH order by TOTALTIMESECS desc").append(") INNERQUERY")
		.append(" LIMIT ").append(getNumberOfSQL());
		return dailySQLStatSQL.toString();
	}

	/**
	 * Mirrors getMinConttDateSql with max in place of min, including the cut to the hour for
	 * sub-day periods.
	 */
	@Override
	protected String getMaxConttDateSql(int databaseID, boolean hasSubDayMetadataCollectionPeriod)
	{
		StringBuilder maxConttDateSQL = new StringBuilder();
		if(hasSubDayMetadataCollectionPeriod) {
			maxConttDateSQL.append("select date_add(date(max(IEDX)),").append(" interval hour(max(IEDX)) hour)")
				.append(" from ").append("CONTT_").append(databaseID)
				.append(" where PUB='Y'");		
		}else {
			maxConttDateSQL.append("select max(IEDX) from ").append("CONTT_").append(databaseID)
				.append(" where PUB='Y'");
		}
			
		return maxConttDateSQL.toString();
	}
	
	/**
	 * The coalesce makes an hour with no event rows return 0 rather than null, and the same holds
	 * for the ten-minute and day variants. This one and the hourly one match a single DATEHOUR
	 * exactly.
	 */
	@Override
	protected String getDatabaseWaitTimeInTenMinutesQuery(int databaseID)
	{
		return "select coalesce(sum(TIMESECS),0) from " + "CON_EVENT_TEN_MINUTE_" 
				+ databaseID + " where DATEHOUR=?";
	}
	
	@Override
	protected String getDatabaseWaitTimeInHourQuery(int databaseID)
	{
		return "select coalesce(sum(TIMESECS),0) from " + "CON_EVENT_SUM_" 
				+ databaseID + " where DATEHOUR=?";
	}
	
	/**
	 * Takes a half-open range over CON_SAMPLE_SUM_ instead of a single DATEHOUR, and applies no
	 * PERIOD condition.
	 */
	@Override
	protected String getDatabaseWaitTimeInDayQuery(int databaseID)
	{
		return "select coalesce(sum(TIMESECS),0) from " + "CON_SAMPLE_SUM_" 
				+ databaseID + " where DATEHOUR >= ? and DATEHOUR < ?";
	}
	
	/**
	 * Finds days present in CON_SAMPLE_SUM_ that are later than the newest DATEHOUR in
	 * CON_STATS_DAY_SUM_ and earlier than MIDNIGHT. It keeps the newest maxDatesToSummarize of
	 * those days, then reorders them oldest first. Example: pending days 3 to 9 with a maximum of
	 * 3 select 9, 8 and 7, which come back as 7, 8, 9.
	 */
	@Override
	protected List<Date> getDatesToSummarize(int databaseID, int maxDatesToSummarize)
	{
		StringBuilder datesSQL = new StringBuilder(maxDatesToSummarize);
		
		// :OLD_DATE is used only when CON_STATS_DAY_SUM_ is empty, so on the first run every day
		// after that fixed date is eligible.
		datesSQL.append("select * ")
		.append("from (select * ")
		.append("from (select distinct(cast(date(DATEHOUR) as datetime)) DATEHOUR ")
		.append("from ").append("CON_SAMPLE_SUM_").append(databaseID).append(' ')
		.append("where cast(date(DATEHOUR) as datetime) > (select CASE WHEN MAX(DATEHOUR) IS NULL ")
		.append("THEN ").append(':').append("OLD_DATE").append(' ')
		.append("ELSE MAX(DATEHOUR) ")
		.append("END AS DATEHOUR ").append("FROM ").append("CON_STATS_DAY_SUM_")
		.append(databaseID).append(") ").append("and DATEHOUR")
		.append(" < ").append(':').append("MIDNIGHT")
		.append(") a ").append("order by DATEHOUR desc ")
		.append("LIMIT ").append(maxDatesToSummarize).append(") b ")
		.append("order by DATEHOUR asc ");
		//Calendar months are zero-based: January is 0
		Calendar startYear = new GregorianCalendar(2000, 0, 1, 0, 0, 0);
		// MIDNIGHT is the current time passed through DateTimeUtils.truncateTime. Only rows whose
		// DATEHOUR is before that value qualify.
		Calendar midnight = Calendar.getInstance();
		DateTimeUtils.truncateTime(midnight);
		Map<String, Date> parameters = new HashMap<>();
		parameters.put("OLD_DATE", startYear.getTime());
		parameters.put("MIDNIGHT",  midnight.getTime());
		// A NamedParameterJdbcTemplate is wrapped around getJdbcTemplate() so the :OLD_DATE and
		// :MIDNIGHT names resolve from the map. Each row's single column is mapped to a Date.
		return new NamedParameterJdbcTemplate(getJdbcTemplate()).queryForList(datesSQL.toString(), parameters, Date.class);
	}

	/**
	 * Collapses CON_STATS_SUM_ rows in the half-open range into one row per calendar day and hash,
	 * summing TIMESECS and EXECS, with no PERIOD condition. Example: rows for one hash at 10:00
	 * and 11:00 with TIMESECS 3 and 4 become one row at that day's 00:00 with 7.
	 */
	@Override
	protected String getStatsDaySumInsertQuery(int databaseID)
	{
		StringBuilder statsDaySumInsertSQL = new StringBuilder();
		statsDaySumInsertSQL.append("insert into ").append("CON_STATS_DAY_SUM_").append(databaseID)
		.append(" (DATEHOUR, SQLHASH, TIMESECS, EXECS) ")
		.append("select cast(date(DATEHOUR) as datetime) DATEHOUR, ")
		.append("SQLHASH, sum(TIMESECS) TIMESECS, sum(EXECS) EXECS ")
		.append("from ").append("CON_STATS_SUM_").append(databaseID).append(' ')
		.append(" where DATEHOUR >= ? ").append("and DATEHOUR < ? ")
		.append("group by cast(date(DATEHOUR) as datetime), SQLHASH ");
		return statsDaySumInsertSQL.toString();
	}

	/**
	 * Variant of the plan query for monitors with a plan table. The derived table ppt numbers each
	 * SQLHASH's plan-table rows in the window, newest TIMESTAMP first, and PHRANK = 1 keeps only
	 * SW rows joined to that newest entry. Its PLAN_HASH_VALUE becomes PLANHASH. TOPHASH here
	 * ranks by QP alone and does not require a plan.
	 */
	private String getTenMinuteOrHourlyPlanDataSummaryQueryWithPlanTable(int databaseID, String adaptiveCursorSharingTablePrefix, 
			String tenMinuteOrHourlyTablePrefix, char period) {
		StringBuilder pgPlanDataSQL = new StringBuilder();
		// Seven markers in order: DATEHOUR, the plan-table TIMESTAMP range, the TOPHASH D range,
		// then the SW.D range. PLANRANK restarts per run of equal SQLHASH as in the ORPH variant.
		// Rows with a null PLANHASH are dropped only after ranking.
		pgPlanDataSQL.append("insert into ").append(tenMinuteOrHourlyTablePrefix).append(databaseID)
		.append(" (DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS) ")
		.append("select DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS FROM ( select datehour, period, sqlhash, planhash, ")
		.append("timesecs , @PLANRANK := IF(@CURRENT_SQLHASH = SQLHASH, @PLANRANK + 1, 1) as PLANRANK, @CURRENT_SQLHASH := SQLHASH from ")
		.append("(select ? DATEHOUR, '").append(period).append("' PERIOD, SW.IZHO SQLHASH, ")
		.append("ppt.PLAN_HASH_VALUE as PLANHASH, ")
		.append("sum(SW.QP)/100.0 TIMESECS ")
		.append("from ").append("CONSW_").append(databaseID).append(" SW left outer join ").append(" ( ")
		.append("select SQLHASH, timestamp, PLAN_HASH_VALUE, ")
		.append("ROW_NUMBER() OVER (PARTITION BY SQLHASH order by TIMESTAMP DESC) PHRANK ")
		.append("from ").append(adaptiveCursorSharingTablePrefix).append(databaseID)
		.append(" where TIMESTAMP >= ? AND TIMESTAMP   < ?) ").append(" ppt on ppt.SQLHASH = SW.IZHO , ")
		.append("(select SQLHASH from (select IZHO SQLHASH, sum(QP) TIMESECS ")
		.append("from ").append("CONSW_").append(databaseID).append(' ')
		.append("where D >= ? and D < ? ")
		.append("and IZHO is not null ")
		.append("group by IZHO ").append("order by TIMESECS desc ) DETAIL ").append("limit ").append(getNumberOfPlans())
		.append(") TOPHASH ")
		.append("where SW.D >= ? and SW.D < ? ")
		.append("and SW.IZHO = TOPHASH.SQLHASH ")
		.append(" AND PHRANK= 1 ")
		.append("group by SW.IZHO, ppt.PLAN_HASH_VALUE  ").append(") x ")
		.append(") y ")
		.append("where PLANHASH is not null and PLANRANK <= ").append(getNumberOfPlansPerQuery());
		return pgPlanDataSQL.toString();
	}

}
