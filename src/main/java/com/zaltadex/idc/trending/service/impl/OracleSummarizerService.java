/*
 * Builds the Oracle SQL that rolls per-database sample rows into ten-minute ('T'), hourly ('H')
 * and daily ('D') summary tables, plus the queries that find which dates still need summarizing.
 * Table names are built by appending the numeric database id, and each insert-select stamps its
 * rows with a period letter and takes its date and window as positional ? values bound by the
 * caller in text order. Ten-minute and hourly statements read the raw CONSW_ and CONSS_ tables,
 * while daily statements re-aggregate the stored 'H' rows. Several statements read or join other
 * summaries, so the SQL and dimension summaries for a window must be stored before the stat and
 * blocking summaries that use them. Top-N limits come from getNumberOfSQL, getNumberOfPlans and
 * getNumberOfPlansPerQuery, applied with ROWNUM over an already sorted subquery; only
 * getDatesToSummarize runs a query itself.
 */
package com.zaltadex.idc.trending.service.impl;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.utils.sql.OracleSQLTranslator;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Implementation of SummarizerService for Oracle databases
 */
public class OracleSummarizerService extends AbstractSummarizerService implements OracleSummarizerServiceMBean {
    OracleSQLTranslator sqlTranslator = new OracleSQLTranslator();

    @Override
    protected DatabaseType getRepositoryDatabaseType() {
        return DatabaseType.ORACLE;
    }

    @Override
    protected String getTenMinuteSqlDataSummaryQuery(int databaseId) {
        // The ten-minute and hourly SQL summaries share one builder; only the target table prefix
        // and the period letter stored in PERIOD differ.
        return getTenMinuteOrHourlySqlDataSummaryQuery(databaseId, "CON_SQL_TEN_MINUTE_", 'T');
    }

    @Override
    protected String getHourlySqlDataSummaryQuery(int databaseId) {
        return getTenMinuteOrHourlySqlDataSummaryQuery(databaseId, "CON_SQL_SUM_", 'H');
    }

    @Override
    protected String getHourlyAGSummaryQuery(int databaseId) {
        // Hourly availability-group rows come from the raw samples; the daily AG rows are later
        // built from these hourly rows by getDailyAGSummaryQuery.
        return getHourlyAGSummaryQueryUsingConsw(databaseId, 'H');
    }

    /**
     * Keeps, for the window, the getNumberOfSQL statement hashes (IZHO) with the largest summed QP
     * and writes one row per hash and event (KEEQ) with their summed QP and the QP of blocked
     * samples. It takes five bind values: the DATEHOUR to store, then window start and end for the
     * inner ranking, then the same start and end again for the outer aggregation.
     */
    private String getTenMinuteOrHourlySqlDataSummaryQuery(int databaseId, String summaryTableName, char period) {
        StringBuilder query = new StringBuilder();
        // The ranking is wrapped so ROWNUM is applied after ORDER BY, because Oracle numbers rows
        // before sorting within one query block. DECODE(NVL(SW.BLEE,0),0,0,SW.QP) adds a sample's
        // QP to BLEESECS only when BLEE is set and non-zero; both sums are divided by 100.0, so a
        // summed QP of 250 is stored as 2.5.
        query.append("insert into ").append(summaryTableName).append(databaseId)
             .append(" (DATEHOUR,PERIOD,SQLHASH,EVENTID,TIMESECS,BLEESECS) ").append("(")
             .append("select ? DATEHOUR, '").append(period).append("' PERIOD, SW.IZHO SQLHASH, ")
             .append("SW.KEEQ EVENTID, sum(SW.QP)/100.0 TIMESECS, ")
             .append("sum(DECODE(NVL(SW.BLEE, 0), 0, 0, SW.QP))/100.0 BLEESECS ").append("from ")
             .append("CONSW_").append(databaseId).append(" SW, ").append("(select ")
             .append("SQLHASH from ").append("( select IZHO SQLHASH, sum(QP) TIMESECS ")
             .append("from ").append("CONSW_").append(databaseId).append(" where ")
             .append("D >= ? and D < ? group by IZHO ").append("order by TIMESECS desc ) DETAIL ")
             .append("where ROWNUM <= ").append(getNumberOfSQL()).append(") TOPHASH ").append("where ")
             .append("SW.D >= ? and SW.D < ? ")
             .append("and SW.IZHO = TOPHASH.SQLHASH ")
             .append("group by SW.IZHO, SW.KEEQ)");

        return query.toString();
    }

    @Override
    protected String getTenMinutePlanDataSummaryQuery(int databaseId) {
        // Plan summaries for both periods go through a dispatcher that picks where plan hashes
        // come from for this database.
        return getTenMinuteOrHourlyPlanDataSummaryQuery(databaseId, "CON_PLAN_TEN_MINUTE_", 'T');
    }

    @Override
    protected String getHourlyPlanDataSummaryQuery(int databaseId) {
        return getTenMinuteOrHourlyPlanDataSummaryQuery(databaseId, "CON_PLAN_SUM_", 'H');
    }

    /**
     * Chooses the plan source by the monitored database's type: PostgreSQL and MySQL monitors read
     * plan hashes from a separate plan table (CONPPT_ or CONMPT_ prefix), while any other type
     * uses the ORPH column of the raw CONSW_ rows.
     */
    private String getTenMinuteOrHourlyPlanDataSummaryQuery(int databaseId, String summaryTableName, char period) {
        // When getDatabaseManager returns null, dbType stays null, neither branch below matches,
        // and the CONSW_-only query is built.
        DatabaseType dbType = getDatabaseManager() != null ? DatabaseType.fromString(getDatabaseManager()
                                                                                                  .getDatabaseMonitorByID(databaseId)
                                                                                                  .getDatabaseType()) : null;
        if (dbType == DatabaseType.POSTGRESQL) {
            return getTenMinuteOrHourlyPlanDataSummaryQueryWithPlanTable(databaseId,
                                                                         "CONPPT_",
                                                                         summaryTableName,
                                                                         period);
        } else if (dbType == DatabaseType.MYSQL) {
            return getTenMinuteOrHourlyPlanDataSummaryQueryWithPlanTable(databaseId,
                                                                         "CONMPT_",
                                                                         summaryTableName,
                                                                         period);
        }
        return _getTenMinuteOrHourlyPlanDataSummaryQuery(databaseId, summaryTableName, period);
    }

    /**
     * Top statements are picked by summed QP among samples that carry both a statement hash and a
     * plan hash, limited to getNumberOfPlans, and time is then summed per statement and plan. Both
     * branches take five bind values: DATEHOUR, window start and end for the ranking, window start
     * and end for the aggregation.
     */
    private String _getTenMinuteOrHourlyPlanDataSummaryQuery(int databaseId, String summaryTableName, char period) {
        StringBuilder query = new StringBuilder();
        // When the repository supports ROW_NUMBER, plans are ranked within each SQLHASH by
        // TIMESECS and only ranks up to getNumberOfPlansPerQuery are inserted; with a limit of 2
        // and three plans of 9, 5 and 1 seconds, only the 9 and 5 second rows are kept.
        if (isRowNumberSupported()) {
            query.append("insert into ").append(summaryTableName).append(databaseId).append(" (DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS) ")
                 .append("select DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS FROM ( ")
                 .append("select datehour, period, sqlhash, planhash, timesecs , ROW_NUMBER() OVER (PARTITION BY SQLHASH order by TIMESECS DESC) planrank from ")
                 .append("(select ? DATEHOUR, '").append(period).append("' PERIOD, SW.IZHO SQLHASH, SW.ORPH PLANHASH, sum(SW.QP)/100.0 TIMESECS ")
                 .append("from ").append("CONSW_").append(databaseId).append(" SW, ")
                 .append("(select SQLHASH from (select IZHO SQLHASH, sum(QP) TIMESECS ")
                 .append("from ").append("CONSW_").append(databaseId).append(' ')
                 .append("where D >= ? and D < ? ")
                 .append("and IZHO is not null ")
                 .append("and ORPH is not null ")
                 .append("group by IZHO ")
                 .append("order by TIMESECS desc ) DETAIL ")
                 .append("where ROWNUM <= ").append(getNumberOfPlans()).append(") TOPHASH ")
                 .append("where SW.D >= ? and SW.D < ? ")
                 .append("and SW.IZHO = TOPHASH.SQLHASH ")
                 .append("and SW.ORPH is not null ")
                 .append("group by SW.IZHO, SW.ORPH ")
                 .append(") x ")
                 .append(") y ")
                 .append("where planrank <= ").append(getNumberOfPlansPerQuery());
        } else {
            // Without ROW_NUMBER every plan of each top statement is inserted, with no
            // per-statement cap.
            query.append("insert into ").append(summaryTableName).append(databaseId).append(" (DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS) (")
                 .append("select ? DATEHOUR, '").append(period).append("' PERIOD, SW.IZHO SQLHASH, ")
                 .append("SW.ORPH PLANHASH, sum(SW.QP)/100.0 TIMESECS from ").append("CONSW_").append(databaseId).append(" SW, ")
                 .append("(select ").append("SQLHASH from ( select IZHO SQLHASH, sum(QP) TIMESECS ")
                 .append("from ").append("CONSW_").append(databaseId).append(" where ")
                 .append("D >= ? and D < ? ")
                 .append("and IZHO is not null ")
                 .append("and ORPH is not null ")
                 .append("group by IZHO ")
                 .append("order by TIMESECS desc ) DETAIL ")
                 .append("where ROWNUM <= ").append(getNumberOfPlans()).append(") TOPHASH ")
                 .append("where ").append("SW.D >= ? and SW.D < ? ")
                 .append("and SW.IZHO = TOPHASH.SQLHASH ")
                 .append("and SW.ORPH is not null ")
                 .append("group by SW.IZHO, SW.ORPH)");
        }
        return query.toString();
    }

    @Override
    protected String getTenMinuteDimensionSummaryQuery(String tableName, String sqlDimensionName,
                                                       String idcHatsDimensionName, int databaseId) {
        // Ten-minute and hourly dimension summaries differ only in the period letter passed to the
        // shared CONSW_ builder.
        return getDimensionSummaryQueryUsingConsw(tableName, sqlDimensionName, idcHatsDimensionName, databaseId,
                                                  'T');
    }

    @Override
    protected String getTenMinuteBlockingDimensionSummaryQuery(BlockingDimensionType dimType, String dimensionColumn,
                                                               int databaseId) {
        // Ten-minute and hourly blocking summaries share one builder; the target table comes from
        // getBlockingTableName for the period letter.
        return getBlockingDimensionSummaryQueryUsingConsw(dimType, dimensionColumn, databaseId,
                                                          'T');
    }

    @Override
    protected String getHourlyDimensionSummaryQuery(String tableName, String sqlDimensionName,
                                                    String idcHatsDimensionName, int databaseId) {
        return getDimensionSummaryQueryUsingConsw(tableName, sqlDimensionName, idcHatsDimensionName, databaseId,
                                                  'H');
    }

    @Override
    protected String getHourlyBlockingDimensionSummaryQuery(BlockingDimensionType dimType, String dimensionColumn,
                                                            int databaseId) {
        return getBlockingDimensionSummaryQueryUsingConsw(dimType, dimensionColumn, databaseId,
                                                          'H');
    }

    /**
     * For one column of the raw CONSW_ rows (idcHatsDimensionName), sums QP per non-null value
     * over the window, keeps the getNumberOfSQL largest and inserts them under column
     * sqlDimensionName of tableName_databaseId. Both names are pasted into the SQL text as given,
     * so they must be valid column identifiers. Binds are DATEHOUR, then window start and end.
     */
    private String getDimensionSummaryQueryUsingConsw(String tableName, String sqlDimensionName,
                                                      String idcHatsDimensionName, int databaseId, char period) {
        StringBuilder query = new StringBuilder();
        // The INSERT lists four columns that match, in order, the bound date, the period literal,
        // DIMENSIONID and the summed TIMESECS; ROWNUM sits outside the sorted INNERQUERY so it
        // counts the largest values first.
        query.append("INSERT INTO ").append(tableName).append('_').append(databaseId).append("(DATEHOUR, PERIOD, ")
             .append(sqlDimensionName).append(", TIMESECS)").append(" (select * from (")
             // The period & date
             .append(" select ?, '").append(period).append("', ")
             // The sort fields
             .append("DIMENSIONID, sum(QP)/100.0 TIMESECS ").append("from (")
             // The fields
             .append("select ").append(idcHatsDimensionName).append(" DIMENSIONID, ")
             .append("QP QP from ").append("CONSW_").append(databaseId)
             .append(" where D >= ? and D < ?").append(" and ").append(idcHatsDimensionName)
             .append(" is not null")
             .append(" ) DETAIL ")
             .append("group by DIMENSIONID order by TIMESECS desc").append(") INNERQUERY where ROWNUM <= ")
             .append(getNumberOfSQL()).append(')');

        return query.toString();
    }

    /**
     * Sums, per value of dimensionColumn, the QP of samples that were blocked (BLEE set) or
     * blocking (BLER set) in the window and writes them divided by 100, so 450 becomes 4.5. Only
     * ids that have a row in the table dimType.getTableName returns, for the same DATEHOUR and
     * period, survive the inner join, so those rows must already be stored. Binds: DATEHOUR,
     * window start and end, then the DIM.DATEHOUR to match.
     */
    private String getBlockingDimensionSummaryQueryUsingConsw(BlockingDimensionType dimType, String dimensionColumn,
                                                              int databaseId, char period) {
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ").append(getBlockingTableName(period)).append('_')
             .append(databaseId)
             .append(" (DIMENSIONID,DATEHOUR,DIMENSIONTYPE,PERIOD,BLEETIMESECS,BLERTIMESECS)")
             .append(" select ");
        // For SQL and PLAN types DISTINCT removes repeated output rows, which arise when the
        // joined table holds several rows for one id in the same hour and period.
        if (BlockingDimensionType.SQL == dimType || BlockingDimensionType.PLAN == dimType) {
            query.append("DISTINCT ");
        }

        // The dimension type key and the period letter are written as literals so each stored row
        // records which dimension and period it belongs to.
        query.append("DETAIL.DIMENSIONID, ?").append(", '")
             .append(dimType.getKey()).append("', '")
             .append(period).append("', DETAIL.BLEE_SECS/100 TOTALBLOCKEESTIMESECS")
             .append(", DETAIL.BLER_SECS/100 TOTALBLOCKERSTIMESECS")
             .append(" from (").append("select ").append(dimensionColumn).append(" DIMENSIONID, ")
             .append("sum(QP) TIMESECS, ")
             .append("sum(case when BLEE is not null then QP else 0 end) BLEE_SECS, ")
             .append("sum(case when BLER is not null then QP else 0 end) BLER_SECS ")
             .append("from ").append("CONSW_").append(databaseId)
             .append(" where D >= ? and D < ?").append(" and ")
             .append(dimensionColumn).append(" is not null ")
             .append(" and (BLEE is not null or BLER is not null) ")
             .append(" group by ").append(dimensionColumn)
             .append(" order by TIMESECS desc) DETAIL ")
             .append(" inner join ").append(dimType.getTableName(databaseId, period))
             .append(" DIM ON DETAIL.DIMENSIONID = DIM.").append(dimType.getIdColumn())
             .append(" where DIM.DATEHOUR = ? and DIM.PERIOD='").append(period).append('\'')
             .append(" and ROWNUM <= ").append(getNumberOfSQL());
        return query.toString();
    }

    /**
     * Unions three result sets into one insert: per availability group (DBML), database (IXOY) and
     * event, the time of events whose CONEV_ group is 'HADR'; per group and database, the time of
     * all other events found in CONEV_, under EVENTID -1; and one row with AGID and DBID -99 and
     * EVENTID -1 holding the time of samples with no group. The first two parts are each cut to
     * getNumberOfSQL rows by time. Each part binds DATEHOUR, window start and end, nine values in
     * all.
     */
    private String getHourlyAGSummaryQueryUsingConsw(int databaseId, char period) {
        StringBuilder query = new StringBuilder(256);
        // UNION, unlike UNION ALL, also drops rows that are equal in every column across the three
        // parts.
        query.append("insert into ").append("CON_AG_SUM_").append(databaseId)
             .append(" (")
             .append("DATEHOUR,")
             .append("AGID,")
             .append("EVENTID,")
             .append("DBID,")
             .append("PERIOD,")
             .append("TIMESECS")
             .append(") ")
             .append("select ? as DATEHOUR, ")
             .append("AGID, ")
             .append("KEEQ as EVENTID, ")
             .append("DBID, '")
             .append(period).append("' as PERIOD, ")
             .append("WAIT_TIME as TIMESECS ")
             .append("from ")
             .append('(')
             .append("select AGID, KEEQ, DBID, SUM(QP/100.0) as WAIT_TIME ")
             .append("from ")
             .append('(')
             .append("select QP, KEEQ , DBML as AGID, IXOY as DBID ")
             .append("from ").append("CONSW_").append(databaseId)
             .append(" sw ")
             .append("where D >= ? and D < ? ")
             .append("and DBML is not null ")
             .append(") DETAIL ")
             .append("inner join ").append("CONEV_").append(databaseId)
             .append(" ev on KEEQ = ev.ID ")
             .append("where ev.GRP = 'HADR' ")
             .append("group by AGID, DBID, KEEQ ")
             .append("order by WAIT_TIME desc ")
             .append(")  INNERDATA1 ")
             .append("where ROWNUM <= ").append(getNumberOfSQL())
             .append(" union ")
             .append("select ? as DATEHOUR, ")
             .append("AGID, ")
             .append("-1 as EVENTID, ")
             .append("DBID, '")
             .append(period).append("' as PERIOD, ")
             .append("WAIT_TIME as TIMESECS ")
             .append("from ")
             .append("( ")
             .append("select AGID, DBID, SUM(QP/100.0) as WAIT_TIME ")
             .append("from ")
             .append('(')
             .append("select QP, KEEQ, DBML as AGID, IXOY as DBID ")
             .append("from ").append("CONSW_").append(databaseId)
             .append(" sw ")
             .append("where D >= ? and D < ? ")
             .append("and DBML is not null ")
             .append(") DETAIL ")
             .append("inner join ").append("CONEV_").append(databaseId)
             .append(" ev on KEEQ = ev.ID ")
             .append("where ev.GRP is null or ev.GRP <> 'HADR' ")
             .append("group by AGID, DBID ")
             .append("order by WAIT_TIME desc ")
             .append(") INNERDATA2 ")
             .append("where ROWNUM <= ").append(getNumberOfSQL())
             .append(" union ")
             .append("select ? as DATEHOUR, -99 as AGID, -1 as EVENTID, -99 as DBID, '")
             .append(period).append("' as PERIOD, ")
             .append("WAIT_TIME as TIMESECS ")
             .append("from ")
             .append("( ")
             .append("select SUM(QP/100.0) as WAIT_TIME ")
             .append("from ").append("CONSW_").append(databaseId)
             .append(" where D >= ? and D < ? ")
             .append("and DBML is null ")
             .append(") INNERDATA3");
        return query.toString();
    }

    /**
     * Fills CON_STATS_SUM_ with execution statistics joined to the time stored in CON_SQL_SUM_, so
     * the hourly SQL summary for the window must already be written. Oracle's (+) marks the
     * optional side: the first half keeps every hash found in the stats, with time 0 when absent
     * from the SQL summary; the second keeps every hash in the SQL summary, with zero counters.
     * UNION merges the matched rows both halves produce, giving the effect of a full outer join.
     */
    @Override
    protected String getHourlySqlStatSummaryQuery(int databaseId) {
        StringBuilder query = new StringBuilder();
        query.append("insert into ").append("CON_STATS_SUM_").append(databaseId);
        query.append("(DATEHOUR, SQLHASH, SORTS, EXECS, PARSES, DREADS, BGETS, ROW_COUNT, ")
             .append("PERIOD, TIMESECS) ( ");
        query.append(getBaseTenMinuteOrHourlySqlStatQueryMinusWhereClause(databaseId,
                                                                          "CON_SQL_SUM_",
                                                                          'H'));
        // The base select stops before its WHERE clause so each half can choose which side is
        // optional; the first half ends here before the UNION keyword.
        query.append("where SQLSUM.SQLHASH(+) = ALLSTATS.SQLHASH ");
        query.append("union ");
        query.append(getBaseTenMinuteOrHourlySqlStatQueryMinusWhereClause(databaseId,
                                                                          "CON_SQL_SUM_",
                                                                          'H'));
        query.append(" where SQLSUM.SQLHASH = ALLSTATS.SQLHASH(+))");
        return query.toString();
    }

    /**
     * Same shape as the hourly statement, but reads CON_SQL_TEN_MINUTE_ with period 'T', writes
     * CON_STATS_TEN_MINUTE_ and takes the same 22 bind values.
     */
    @Override
    protected String getTenMinuteSqlStatSummaryQuery(int databaseId) {
        StringBuilder query = new StringBuilder();
        query.append("insert into ").append("CON_STATS_TEN_MINUTE_").append(databaseId);
        query.append("(DATEHOUR, SQLHASH, SORTS, EXECS, PARSES, DREADS, BGETS, ROW_COUNT, ")
             .append("PERIOD, TIMESECS) ( ");
        query.append(getBaseTenMinuteOrHourlySqlStatQueryMinusWhereClause(databaseId,
                                                                          "CON_SQL_TEN_MINUTE_",
                                                                          'T'));
        query.append("where SQLSUM.SQLHASH(+) = ALLSTATS.SQLHASH ");
        query.append("union ");
        query.append(getBaseTenMinuteOrHourlySqlStatQueryMinusWhereClause(databaseId,
                                                                          "CON_SQL_TEN_MINUTE_",
                                                                          'T'));
        query.append(" where SQLSUM.SQLHASH = ALLSTATS.SQLHASH(+))");
        return query.toString();
    }

    /**
     * Returns a select that ends just before its WHERE clause. SQLSUM sums TIMESECS per hash from
     * the summary table for the window; ALLSTATS sums the CONSS_ counters, matched through column
     * H, for hashes in TOPHASH, which is the union of hashes stored for the window and the
     * getNumberOfSQL heaviest hashes over two earlier ranges labelled day and week. nvl turns a
     * missing side into 0 or into the other side's hash. The text holds eleven ? markers, filled
     * in text order by getTenMinuteOrHourlySqlStatParameters.
     */
    private String getBaseTenMinuteOrHourlySqlStatQueryMinusWhereClause(int databaseId, String summaryTableName,
                                                                        char period) {
        // The text ends with a space after ALLSTATS so the caller can append its where clause
        // directly.
        StringBuilder query = new StringBuilder();
        // The date stored in the summary table
        query.append("select ? DATEHOUR, ")
             // The SQL Hash
             .append("nvl(SQLSUM.SQLHASH, ALLSTATS.SQLHASH) SQLHASH, ")
             // SORTS SUM
             .append("nvl(ALLSTATS.TOTALSORTS,0) SORTS, ")
             // EXECS SUM
             .append("nvl(ALLSTATS.TOTALEXECS,0) EXECS, ")
             // PARSES SUM
             .append("nvl(ALLSTATS.TOTALPARSES,0) PARSES, ")
             // DREADS SUM
             .append("nvl(ALLSTATS.TOTALDREADS,0) DREADS, ")
             // BGETS SUM
             .append("nvl(ALLSTATS.TOTALBGETS,0) BGETS, ")
             // ROW_COUNT SUM
             .append("nvl(ALLSTATS.TOTALROW_COUNT,0) ROW_COUNT, ")
             // PERIOD
             .append('\'')
             .append(period)
             .append("' PERIOD, ")
             // SQLSUM.TOTALTIMESECS
             .append("nvl(SQLSUM.TOTALTIMESECS, 0) TOTALTIMESECS ")
             .append("from ")
             //      Beginning of SQLSUM inline view definition
             .append("( ")
             .append("select SQLHASH, sum(TIMESECS) TOTALTIMESECS ")
             .append("from ")
             .append(summaryTableName).append(databaseId)
             .append(' ')
             .append("where DATEHOUR >= ?  and DATEHOUR < ? ")
             .append("group by SQLHASH ")
             .append(") SQLSUM, ")
             //      End of SQLSUM inline view definition
             //      Beginning of ALLSTATS inline view definition
             .append("( ")
             .append("select SQLHASH, SUM(SORTS) TOTALSORTS, SUM(EXECS) TOTALEXECS, ")
             .append("SUM(PARSES) TOTALPARSES, SUM(DREADS) TOTALDREADS, SUM(BGETS) TOTALBGETS, ")
             .append("SUM(ROW_COUNT) TOTALROW_COUNT ")
             .append("from ")
             //          Beginning of SS inline view definition
             .append("( ")
             .append("select H, SORTS, EXECS, PARSES, DREADS, BGETS, ROW_COUNT ")
             .append("from ").append("CONSS_").append(databaseId)
             .append(' ')
             .append("where D >= ?  and D < ? ")
             .append(") SS, ")
             //          End of SS inline view definition
             //          Beginning of TOPHASH inline view definition
             .append("( ")
             .append("select distinct SQLHASH ")
             .append("from ").append(summaryTableName).append(databaseId)
             .append(' ')
             .append("where DATEHOUR >= ?  and DATEHOUR < ? ")
             .append("union ")
             .append("select SQLHASH ")
             .append("from ")
             // Top N by day
             .append("( ")
             .append("select SQLHASH, sum(TIMESECS) SUMTIMESECS ")
             .append("from ")
             .append(summaryTableName).append(databaseId)
             .append(' ')
             .append("where DATEHOUR >= ? and DATEHOUR < ? ")
             .append("group by SQLHASH ")
             .append("order by SUMTIMESECS desc ")
             .append(") TOPNDAY ")
             .append("where ROWNUM <= ").append(getNumberOfSQL())
             .append(' ')
             .append("union ")
             // Top N by week
             .append("select SQLHASH ")
             .append("from ")
             .append("( ")
             .append("select SQLHASH, sum(TIMESECS) SUMTIMESECS ")
             .append("from ")
             .append(summaryTableName).append(databaseId)
             .append(' ')
             .append("where DATEHOUR >= ? and DATEHOUR < ? ")
             .append("group by SQLHASH ")
             .append("order by SUMTIMESECS desc ")
             .append(") TOPNWEEK ")
             .append("where ROWNUM <= ").append(getNumberOfSQL())
             .append(" ) TOPHASH ")
             //          End of TOPHASH inline view definition
             .append("where SS.H = TOPHASH.SQLHASH ")
             .append("group by SS.H, TOPHASH.SQLHASH ")
             .append(") ALLSTATS ");
        return query.toString();
    }

    /**
     * Ten-minute and hourly stat queries bind the same values; summaryDate is used as the start of
     * the window.
     */
    @Override
    protected Object[] getTenMinuteSqlStatParameters(Timestamp summaryDate, Timestamp endCollectionDate) {
        return getTenMinuteOrHourlySqlStatParameters(summaryDate, endCollectionDate);
    }

    @Override
    protected Object[] getHourlySqlStatParameters(Timestamp summaryDate, Timestamp endCollectionDate) {
        return getTenMinuteOrHourlySqlStatParameters(summaryDate, endCollectionDate);
    }

    /**
     * Produces the 22 bind values for the two halves of the stat query, eleven per half in text
     * order: DATEHOUR; the window for SQLSUM, for the CONSS_ rows and for hashes stored in the
     * window; then mid to start for the day top N; then long to mid for the week top N. The day
     * range is [mid, start) and the week range [long, mid), so the two ranges meet without
     * overlapping.
     */
    private Object[] getTenMinuteOrHourlySqlStatParameters(Timestamp startCollectionDate, Timestamp endCollectionDate) {
        GregorianCalendar midCal = new GregorianCalendar();

        // The intervals are negative hours: with -24 and -144, starting at 00:00 on day 8,
        // midTimestamp is day 7 00:00 and longTimestamp is day 1 00:00.
        midCal.setTimeInMillis(startCollectionDate.getTime());
        // The mid interval is added in hours to the start, so a negative value moves the mid point
        // back in time.
        midCal.add(Calendar.HOUR_OF_DAY, getTrendStatsMidInterval());
        Timestamp midTimestamp = new Timestamp(midCal.getTimeInMillis());

        // The long interval is counted on from the mid interval
        midCal.add(Calendar.HOUR_OF_DAY, getTrendStatsLongInterval());
        Timestamp longTimestamp = new Timestamp(midCal.getTimeInMillis());

        // The two eleven-value groups are identical because both halves of the UNION are built
        // from the same base select.
        Object[] parameters = { startCollectionDate,
                                startCollectionDate, endCollectionDate,
                                startCollectionDate, endCollectionDate,
                                startCollectionDate, endCollectionDate,
                                midTimestamp,
                                startCollectionDate, longTimestamp,
                                midTimestamp,
                                startCollectionDate, startCollectionDate, endCollectionDate,
                                startCollectionDate, endCollectionDate,
                                startCollectionDate, endCollectionDate,
                                midTimestamp,
                                startCollectionDate, longTimestamp,
                                midTimestamp
            };

        return parameters;
    }

    /**
     * Lists days that have hourly rows in CON_SAMPLE_SUM_ but fall outside the newest
     * getStoredHourlyDays days. trunc(DATEHOUR, 'DDD') cuts each row to its day, the distinct days
     * are sorted newest first and numbered by ROWNUM in the enclosing query, and days numbered
     * above the kept count are returned; with 7 kept days and 10 days present, the 3 oldest days
     * (numbers 8 to 10) come back.
     */
    @Override
    protected String getDailySummaryDateSQL(int databaseId) {
        StringBuilder query = new StringBuilder();
        query.append("select HOURDATES ");
        query.append("from ( ");
        query.append("select ROWNUM RNUM, ");
        query.append("INNER1.HOURDATES ");
        query.append("from ( ");
        query.append("select distinct ");
        query.append("trunc(DATEHOUR, 'DDD') HOURDATES ");
        query.append("from ");
        query.append("CON_SAMPLE_SUM_");
        query.append(databaseId);
        query.append(" where ");
        query.append("period = 'H' ");

        query.append("order by trunc(DATEHOUR, 'DDD') desc ");
        query.append(") INNER1 ");
        // The RNUM filter must sit outside ROWNUMQUERY: a ROWNUM > n test in the same block
        // returns no rows, since Oracle only assigns the next number once a row has passed.
        query.append(") ROWNUMQUERY " +
                     "where RNUM > ").append(getStoredHourlyDays(databaseId));
        return query.toString();
    }

    /**
     * Returns the days in CON_METRICS_HOUR_ strictly before the day of the bound date and strictly
     * after the latest day already in CON_METRICS_DAY_, newest first. When the daily table is
     * empty, max(D) is null and nvl substitutes a fixed early date, so every earlier hourly day
     * qualifies. With a bound date on day 10 and daily rows up to day 6, days 9, 8 and 7 are
     * returned.
     */
    @Override
    protected String getMetricsDailySummaryDateSQL(int databaseId) {
        StringBuilder query = new StringBuilder();
        query.append("select distinct trunc(D, 'DDD') DAY")
             .append(" from ")
             .append("CON_METRICS_HOUR_").append(databaseId)
             .append(" where D < trunc(?, 'DDD') ")
             .append(" and trunc(D, 'DDD') > ")
             // Latest day in daily metrics summary
             .append(" (select nvl(max(D),to_date('19700101', 'yyyymmdd')) ")
             .append(" from ").append("CON_METRICS_DAY_").append(databaseId)
             .append(')')
             .append(" order by trunc(D, 'DDD') desc ");
        return query.toString();
    }

    /**
     * Re-aggregates a dimension table's stored hourly rows for the day into 'D' rows, keeping the
     * getNumberOfSQL values with the largest summed time. Source and target are the same table,
     * told apart by PERIOD. Binds: DATEHOUR for the new rows, then the day's start and end.
     */
    @Override
    protected String getDailyDimensionSummaryQuery(String tableName, String sqlDimensionName, int databaseId) {
        StringBuilder query = new StringBuilder();
        query.append("insert into ").append(tableName).append('_').append(databaseId)
             .append(" (DATEHOUR, PERIOD, ").append(sqlDimensionName).append(", TIMESECS)")
             // The date
             .append(" select ? DATEHOUR, 'D' PERIOD, ")
             // The sort field
             .append(sqlDimensionName).append(", INNERDATA.SUMTIMESECS ")
             .append("from ( ")
             // The fields
             .append("select ").append(sqlDimensionName).append(", sum(TIMESECS) SUMTIMESECS ")
             .append("from ").append(tableName).append('_').append(databaseId).append(" where PERIOD = 'H' and DATEHOUR >= ? and DATEHOUR < ? ")
             .append("group by ").append(sqlDimensionName).append(" order by SUMTIMESECS desc ) INNERDATA ")
             .append("where ROWNUM <= ").append(getNumberOfSQL());
        return query.toString();
    }

    /**
     * Rolls the hourly blocking rows of one dimension type into daily rows, ranking ids by blocked
     * plus blocking time and carrying the root impact and root blocker sums along. Binds are
     * DATEHOUR, the day's start and end and, for every type except IDLE_BLOCKER, the DIM.DATEHOUR
     * used by the join.
     */
    @Override
    protected String getDailyBlockingDimensionSummaryQuery(BlockingDimensionType type, int databaseId) {
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ").append("CON_BLOCKING_SUM")
             .append('_').append(databaseId)
             .append(" (DIMENSIONID,DATEHOUR,DIMENSIONTYPE,PERIOD,BLEETIMESECS,BLERTIMESECS,ROOTIMPACTSECS,ROOTBLERSECS)")
             .append(" select ");
        // As in the ten-minute and hourly builder, DISTINCT removes output rows repeated by the
        // join for SQL and PLAN types.
        if (BlockingDimensionType.SQL == type || BlockingDimensionType.PLAN == type) {
            query.append("DISTINCT ");
        }
        query.append("INNERDATA.DIMENSIONID DIMENSIONID, ")
             .append(" ? DATEHOUR, ")
             .append('\'').append(type.getKey()).append("' DIMENSIONTYPE, ")
             .append("'D' PERIOD, ")
             .append("INNERDATA.SUMBLEETIMESECS SUMBLEETIMESECS, ")
             .append("INNERDATA.SUMBLERTIMESECS SUMBLERTIMESECS, ")
             .append("INNERDATA.SUMROOTIMPACTSECS SUMROOTIMPACTSECS, ")
             .append("INNERDATA.SUMROOTBLERSECS SUMROOTBLERSECS ")
             .append("from (")
             .append("select ")
             .append("DIMENSIONID, ")
             .append("sum(BLEETIMESECS) SUMBLEETIMESECS, ")
             .append("sum(BLERTIMESECS) SUMBLERTIMESECS, ")
             .append("sum(BLEETIMESECS + BLERTIMESECS) TOTALBLOCKTIMESECS, ")
             .append("sum(ROOTIMPACTSECS) SUMROOTIMPACTSECS, ")
             .append("sum(ROOTBLERSECS) SUMROOTBLERSECS ")
             .append("from CON_BLOCKING_SUM_")
             .append(databaseId)
             .append(" where DIMENSIONTYPE = '").append(type.getKey()).append("' and PERIOD='H' ")
             .append("and DATEHOUR >= ? and DATEHOUR < ? ")
             .append("group by DIMENSIONID ")
             .append("order by TOTALBLOCKTIMESECS desc ")
             .append(") INNERDATA ");
        // Types other than IDLE_BLOCKER keep only ids present in that type's daily ('D') dimension
        // rows for the same date, so the daily dimension summary has to be written first.
        if (BlockingDimensionType.IDLE_BLOCKER != type) {
            query.append("inner join ").append(type.getTableName(databaseId, 'D'))
                 .append(" DIM ON INNERDATA.DIMENSIONID = DIM.").append(type.getIdColumn())
                 .append(" where DIM.DATEHOUR = ? and DIM.PERIOD='D'")
                 .append(" and ROWNUM <= ").append(getNumberOfSQL());
        } else {
            // For IDLE_BLOCKER no join is added, so only the top-N cut applies and the statement
            // takes three bind values.
            query.append("where ROWNUM <= ").append(getNumberOfSQL());
        }
        return query.toString();
    }

    /**
     * Builds daily availability-group rows from the stored hourly ones, summing per group, event
     * and database and keeping the getNumberOfSQL largest; the -1 and -99 marker rows from the
     * hourly statement are summed like any other key. Binds: DATEHOUR, day start, day end.
     */
    @Override
    protected String getDailyAGSummaryQuery(int databaseId) {
        StringBuilder query = new StringBuilder(256);
        query.append("insert into ").append("CON_AG_SUM_").append(databaseId)
             .append(" (")
             .append("DATEHOUR,")
             .append("AGID,")
             .append("EVENTID,")
             .append("DBID,")
             .append("PERIOD,")
             .append("TIMESECS")
             .append(") ")
             .append("select ? as DATEHOUR, ")
             .append("AGID, ")
             .append("EVENTID, ")
             .append("DBID, ")
             .append("'D' PERIOD, ")
             .append("SUMTIMESECS as TIMESECS ")
             .append("from ")
             .append("( ")
             .append("select AGID, EVENTID, DBID, sum(TIMESECS) SUMTIMESECS ")
             .append("from ").append("CON_AG_SUM_").append(databaseId)
             .append(" where DATEHOUR >= ? and DATEHOUR < ? and PERIOD='H' ")
             .append("group by AGID, EVENTID, DBID ")
             .append("order by SUMTIMESECS desc ")
             .append(") ")
             .append("INNERDATA where ROWNUM <= ").append(getNumberOfSQL());
        return query.toString();
    }

    /**
     * Joins two views over the day's hourly rows on SQLHASH: SQLEVENTQUERY sums time and blocked
     * time per hash and event, and SQLRANKQUERY keeps the getNumberOfSQL hashes with the most
     * total time. Each chosen hash keeps all its event rows, so the insert can hold more than
     * getNumberOfSQL rows. Binds: DATEHOUR, then the day range twice.
     */
    @Override
    protected String getDailySQLSummaryQuery(int databaseId) {

        StringBuilder query = new StringBuilder();
        query.append("insert into ").append("CON_SQL_SUM_")
             .append(databaseId)
             .append(" (DATEHOUR, PERIOD, SQLHASH, EVENTID, TIMESECS, BLEESECS) ")
             .append("select ? DATEHOUR, 'D' PERIOD, SQLEVENTQUERY.SQLHASH, ")
             .append("SQLEVENTQUERY.EVENTID, SQLEVENTQUERY.TOTALTIMESECS TIMESECS, ")
             .append("SQLEVENTQUERY.TOTALBLEESECS BLEESECS ")
             .append("from ")
             .append("( select SQLHASH, EVENTID, sum(TIMESECS) TOTALTIMESECS, ")
             .append("sum(BLEESECS) TOTALBLEESECS from CON_SQL_SUM_")
             .append(databaseId).append(" where PERIOD = 'H' and ")
             .append("DATEHOUR >= ? and DATEHOUR < ? group by SQLHASH, EVENTID ")
             .append(") SQLEVENTQUERY, ")
             .append("( select RANKQUERY.SQLHASH SQLHASH ")
             .append("from ")
             .append("( select SQLHASH, sum(TIMESECS) TOTALTIMESECS ")
             .append("from CON_SQL_SUM_")
             .append(databaseId).append(" where PERIOD = 'H' and DATEHOUR >= ? and DATEHOUR < ? ")
             .append("group by SQLHASH order by TOTALTIMESECS desc ) RANKQUERY ")
             .append("where ROWNUM <= ").append(getNumberOfSQL()).append(") SQLRANKQUERY ")
             .append("where SQLEVENTQUERY.SQLHASH = SQLRANKQUERY.SQLHASH");
        return query.toString();
    }

    /**
     * Same two-view pattern over CON_PLAN_SUM_: time is summed per hash and plan, hashes are
     * ranked by their total across plans, and every plan of a top hash is inserted. Binds:
     * DATEHOUR, then the day range twice.
     */
    @Override
    protected String getDailyPlanSummaryQuery(int databaseId) {
        StringBuilder query = new StringBuilder();
        query.append("insert into ").append("CON_PLAN_SUM_")
             .append(databaseId)
             .append(" (DATEHOUR, PERIOD, SQLHASH, PLANHASH, TIMESECS) ")
             .append("select ? DATEHOUR, 'D' PERIOD, SQLPLANQUERY.SQLHASH, ")
             .append("SQLPLANQUERY.PLANHASH, SQLPLANQUERY.TOTALTIMESECS TIMESECS ")
             .append("from ")
             .append("( select SQLHASH, PLANHASH, sum(TIMESECS) TOTALTIMESECS ")
             .append("from ").append("CON_PLAN_SUM_")
             .append(databaseId).append(" where PERIOD = 'H' and ")
             .append("DATEHOUR >= ? and DATEHOUR < ? group by SQLHASH, PLANHASH ")
             .append(") SQLPLANQUERY, ")
             .append("( select RANKQUERY.SQLHASH SQLHASH ")
             .append("from ")
             .append("( select SQLHASH, sum(TIMESECS) TOTALTIMESECS ")
             .append("from ").append("CON_PLAN_SUM_").append(databaseId).append(" where PERIOD = 'H' and DATEHOUR >= ? and DATEHOUR < ? ")
             .append("group by SQLHASH order by TOTALTIMESECS desc ) RANKQUERY ")
             .append("where ROWNUM <= ").append(getNumberOfSQL()).append(") SQLRANKQUERY ")
             .append("where SQLPLANQUERY.SQLHASH = SQLRANKQUERY.SQLHASH");
        return query.toString();
    }

    /**
     * Earliest IEDX among CONTT_ rows with PUB = 'Y'; with truncateTime, trunc(..., 'HH') drops
     * minutes and seconds, so 10:47 becomes 10:00. With no matching rows min yields null.
     */
    @Override
    protected String getMinConttDateSql(int databaseId, boolean truncateTime) {
        if (truncateTime) {
            return "select trunc(min(IEDX), 'HH') from " + "CONTT_" + databaseId
                            + " where PUB='Y'";
        }
        return "select min(IEDX) from " + "CONTT_" + databaseId + " where PUB='Y'";
    }

    /**
     * Earliest published IEDX not before the first CON_METRICS_DETAIL_ row. If that table is empty
     * the subquery yields null, the comparison matches nothing and the result is null.
     */
    @Override
    protected String getMinConttDateHavingMetricsDataSql(int databaseId) {
        StringBuilder query = new StringBuilder();
        query.append("select min(IEDX) from ")
             .append("CONTT_").append(databaseId)
             .append(" where PUB='Y' and IEDX >= (select min(D) from ")
             .append("CON_METRICS_DETAIL_")
             .append(databaseId)
             .append(')');
        return query.toString();
    }

    /**
     * Sums every counter and the time of the day's hourly stat rows per hash and keeps the
     * getNumberOfSQL hashes with the most time. Binds: DATEHOUR, day start, day end.
     */
    @Override
    protected String getDailySqlStatSummaryQuery(int databaseId) {
        StringBuilder query = new StringBuilder();
        query.append("insert into ").append("CON_STATS_SUM_").append(databaseId).append("(DATEHOUR, SQLHASH, SORTS, EXECS, PARSES, ")
             .append("DREADS, ")
             .append("BGETS, ROW_COUNT, PERIOD, TIMESECS) ")
             .append("select ? DATEHOUR, ")
             .append("INNERQUERY.SQLHASH SQLHASH, ")
             .append("INNERQUERY.TOTALSORTS TOTALSORTS, ")
             .append("INNERQUERY.TOTALEXECS TOTALEXECS, ")
             .append("INNERQUERY.TOTALPARSES TOTALPARSES, ")
             .append("INNERQUERY.TOTALDREADS TOTALDREADS, ")
             .append("INNERQUERY.TOTALBGETS TOTALBGETS, ")
             .append("INNERQUERY.TOTALROW_COUNT TOTALROW_COUNT, ")
             .append("'D' PERIOD, ")
             .append("INNERQUERY.TOTALTIMESECS TOTALTIMESECS ")
             .append("from ( ")
             .append("select SQLHASH, sum(SORTS) TOTALSORTS, sum(EXECS) TOTALEXECS, ")
             .append("sum(PARSES) TOTALPARSES, sum(DREADS) TOTALDREADS, ")
             .append("sum(BGETS) TOTALBGETS, sum(ROW_COUNT) TOTALROW_COUNT, ")
             .append("sum(TIMESECS) TOTALTIMESECS ")
             .append("from ")
             .append("CON_STATS_SUM_").append(databaseId)
             .append(" where ")
             .append("PERIOD='H' and DATEHOUR >= ? and DATEHOUR < ? group by ")
             .append("SQLHASH order by TOTALTIMESECS desc")
             .append(") INNERQUERY where ROWNUM <= ")
             .append(getNumberOfSQL());
        return query.toString();
    }

    /**
     * Mirrors getMinConttDateSql for the latest published IEDX, with the same hour truncation
     * option.
     */
    @Override
    protected String getMaxConttDateSql(int databaseId, boolean truncateTime) {
        if (truncateTime) {
            return "select trunc(max(IEDX), 'HH') from " + "CONTT_" + databaseId + " where PUB='Y'";
        }
        return "select max(IEDX) from " + "CONTT_" + databaseId + " where PUB='Y'";
    }

    /**
     * nvl makes the sum 0 rather than null when no row has the given DATEHOUR, so callers get a
     * number for empty periods; the ten-minute and hourly versions match one exact DATEHOUR.
     */
    @Override
    protected String getDatabaseWaitTimeInTenMinutesQuery(int databaseId) {
        return "select nvl(sum(TIMESECS),0) from " +
               "CON_EVENT_TEN_MINUTE_"
               + databaseId
               + " where DATEHOUR=?";
    }

    @Override
    protected String getDatabaseWaitTimeInHourQuery(int databaseId) {
        return "select nvl(sum(TIMESECS),0) from " +
               "CON_EVENT_SUM_"
               + databaseId
               + " where DATEHOUR=?";
    }

    /**
     * The daily version sums a range of CON_SAMPLE_SUM_ rows instead, taking start and end binds.
     */
    @Override
    protected String getDatabaseWaitTimeInDayQuery(int databaseId) {
        return "select nvl(sum(TIMESECS),0) from " +
               "CON_SAMPLE_SUM_"
               + databaseId
               + " where DATEHOUR >= ? and DATEHOUR < ?";
    }

    /**
     * Finds the days that still need a CON_STATS_DAY_SUM_ row: days present in CON_SAMPLE_SUM_
     * after the latest day already summarized (or after OLD_DATE when none is) and before
     * MIDNIGHT. The inner query takes the newest maxRequests of them and the outer select re-sorts
     * them oldest first; with five pending days and maxRequests 3, the three newest are chosen and
     * returned in ascending order. The query runs at once on getJdbcTemplate.
     */
    @Override
    protected List<Date> getDatesToSummarize(int databaseId, int maxRequests) {

        // 335 is only the builder's starting capacity; the text may grow past it.
        StringBuilder query = new StringBuilder(335);
        // To ensure the list is ordered properly, we have to wrap in another
        // level of nesting
        query.append("select * ")
             // Start wrap
             .append("from (select * ")
             // Start unwrapped query
             .append("from (select distinct(trunc(DATEHOUR)) DATEHOUR ")
             .append("from CON_SAMPLE_SUM_")
             .append(databaseId)
             .append(' ')
             .append("where trunc(DATEHOUR) > ")
             .append("(select CASE WHEN MAX(DATEHOUR) IS NULL ")
             .append("THEN :OLD_DATE ")
             .append("ELSE MAX(DATEHOUR) ")
             .append("END AS DATEHOUR ")
             .append("FROM CON_STATS_DAY_SUM_")
             .append(databaseId)
             .append(") ")
             .append("and DATEHOUR < :MIDNIGHT order by trunc(DATEHOUR) desc) a ")
                 // End unwrapped query
             .append("where ROWNUM <= ").append(maxRequests)
             .append(") b ")
                 // End wrap
             .append("order by DATEHOUR asc");

        // Use a date of 1/1/2000 as the old date
        GregorianCalendar cal = new GregorianCalendar(2000, Calendar.JANUARY, 1,
                                                      0, 0, 0);
        // Until midnight today
        Calendar midnightTomorrowCal = Calendar.getInstance();
        // The calendar starts at the current time and is passed to DateTimeUtils.truncateTime
        // before being read; its time is bound as MIDNIGHT, the exclusive upper limit on DATEHOUR.
        DateTimeUtils.truncateTime(midnightTomorrowCal);

        // Keys must match the :OLD_DATE and :MIDNIGHT names in the text;
        // NamedParameterJdbcTemplate turns them into positional markers.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("OLD_DATE",
                       cal.getTime());
        parameters.put("MIDNIGHT",
                       midnightTomorrowCal.getTime());

        // Wrapping the inherited JdbcTemplate lets this one query use named parameters;
        // queryForList maps the single DATEHOUR column of each row to a Date.
        NamedParameterJdbcTemplate namedParamJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());
        List<Date> result = namedParamJdbcTemplate.queryForList(query.toString(),
                                                                parameters,
                                                                Date.class);
        return result;
    }

    /**
     * Rolls CON_STATS_SUM_ rows in the bound range into one row per day and hash, summing time and
     * executions; trunc with no format drops the time of day. Binds: range start and end.
     */
    @Override
    protected String getStatsDaySumInsertQuery(int databaseId) {
        StringBuilder query = new StringBuilder();
        query.append("insert into ").append("CON_STATS_DAY_SUM_")
             .append(databaseId)
             .append(" (DATEHOUR, SQLHASH, TIMESECS, EXECS) ")
             .append("select trunc(DATEHOUR) DATEHOUR, ")
             .append("SQLHASH, sum(TIMESECS) TIMESECS, sum(EXECS) EXECS ")
             .append("from ").append("CON_STATS_SUM_")
             .append(databaseId).append(' ')
             .append("where DATEHOUR >= ? and DATEHOUR < ? ")
             .append("group by trunc(DATEHOUR), SQLHASH ");
        return query.toString();
    }

    /**
     * Variant for PostgreSQL and MySQL monitors: plan hashes come from the table named by
     * planTablePrefix plus the id rather than from CONSW_. Within the window, plan rows are
     * numbered per SQLHASH newest TIMESTAMP first and only PHRANK = 1 is kept, so each statement
     * is credited to its most recently recorded plan; samples with no such plan row drop out
     * through PHRANK = 1 and the non-null plan test. Binds: DATEHOUR, plan-table window, ranking
     * window, aggregation window, seven values in all.
     */
    private String getTenMinuteOrHourlyPlanDataSummaryQueryWithPlanTable(int databaseId, String planTablePrefix, String summaryTableName, char period) {
        StringBuilder query = new StringBuilder();
        // With ROW_NUMBER support the getNumberOfPlansPerQuery cap applies as in the CONSW_
        // variant, and top statements are ranked over every sample with a statement hash, whether
        // or not ORPH is set.
        if (isRowNumberSupported()) {
            query.append("insert into ").append(summaryTableName).append(databaseId).append(" (DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS) ")
            .append("select DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS FROM ( ")
            .append("select datehour, period, sqlhash, planhash, timesecs , ROW_NUMBER() OVER (PARTITION BY SQLHASH order by TIMESECS DESC) planrank from ")
            .append("(select ? DATEHOUR, '").append(period).append("' PERIOD, SW.IZHO SQLHASH, ppt.PLAN_HASH_VALUE as PLANHASH, sum(SW.QP)/100.0 TIMESECS ")
            .append("from ").append("CONSW_").append(databaseId)
            .append(" SW left outer join ")
            .append(" ( select SQLHASH, timestamp, PLAN_HASH_VALUE, ROW_NUMBER() OVER (PARTITION BY SQLHASH order by TIMESTAMP DESC) PHRANK from ")
            .append(planTablePrefix).append(databaseId).append(" where TIMESTAMP >= ? AND TIMESTAMP   < ?) ")
            .append(" ppt on ppt.SQLHASH = SW.IZHO , ")
            .append("(select SQLHASH from (select IZHO SQLHASH, sum(QP) TIMESECS ")
            .append("from ").append("CONSW_").append(databaseId).append(' ')
            .append("where D >= ? and D < ? ")
            .append("and IZHO is not null ")
            .append("group by IZHO ")
            .append("order by TIMESECS desc ) DETAIL ")
            .append("where ROWNUM <= ").append(getNumberOfPlans()).append(") TOPHASH ")
            .append("where SW.D >= ? and SW.D < ?").append(" AND PHRANK= 1 ")
            .append("and SW.IZHO = TOPHASH.SQLHASH ")
            .append("group by SW.IZHO, ppt.PLAN_HASH_VALUE ")
            .append(") x ")
            .append(") y ")
            .append("where PLANHASH is not null and planrank <= ").append(getNumberOfPlansPerQuery());
        } else {
        // Without ROW_NUMBER support there is no per-statement cap, and the ranking subquery also
        // requires ORPH to be set on the sample.
        query.append("insert into ").append(summaryTableName).append(databaseId).append(" (DATEHOUR,PERIOD,SQLHASH,PLANHASH,TIMESECS) (")
             .append("select ? DATEHOUR, '").append(period).append("' PERIOD, SW.IZHO SQLHASH, ")
             .append("ppt.PLAN_HASH_VALUE as PLANHASH, sum(SW.QP)/100.0 TIMESECS from ").append("CONSW_").append(databaseId)
             .append(" SW left outer join")
             .append(" ( select SQLHASH, timestamp, PLAN_HASH_VALUE, ROW_NUMBER() OVER (PARTITION BY SQLHASH order by TIMESTAMP DESC) PHRANK from ")
             .append(planTablePrefix).append(databaseId).append(" where TIMESTAMP >= ? AND TIMESTAMP   < ?) ")
             .append(" ppt on ppt.SQLHASH = SW.IZHO , ")
             .append("(select SQLHASH from (select IZHO SQLHASH, sum(QP) TIMESECS ")
             .append("from ").append("CONSW_").append(databaseId).append(" where ")
             .append("D >= ? and D < ? ")
             .append("and IZHO is not null ")
             .append("and ORPH is not null ")
             .append("group by IZHO ")
             .append("order by TIMESECS desc ) DETAIL ")
             .append("where ROWNUM <= ").append(getNumberOfPlans()).append(") TOPHASH ")
             .append("where SW.D >= ? and SW.D < ? and SW.IZHO = TOPHASH.SQLHASH and ppt.PLAN_HASH_VALUE is not null ")
             .append(" AND PHRANK= 1 ")
             .append("group by SW.IZHO, SW.ORPH ,ppt.PLAN_HASH_VALUE)");
        }
        return query.toString();
    }
}
