/*
 * Reads wait-time and deadlock figures from per-database repository tables and turns them into
 * ranked WaitDataRecord lists. getWaitData drops empty intervals and prepares a temporary table.
 * It fills the table with the top rows for the requested dimension, joins it back to lookup,
 * statement-text and statistics tables to build records, then adds wait-type text, share of total
 * wait and rank. A single short one-second interval for the SQL or top-wait dimension takes a
 * detailed path that also gathers per-statement detail names; every other case unions per-interval
 * sub-queries over detail or summary tables. Queries are built by concatenation, with database ids
 * in table names, times as bind parameters, and row limits, coalesce and varchar conversion
 * adapted by the SQL translator.
 */
package com.zaltadex.iwc.data.waitdata.dao;

import com.zaltadex.idc.database.util.sqlquery.SqlQuery;
import com.zaltadex.idc.database.util.sqlquery.SqlQueryJoiningCollector;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.waitdata.WaitDataRecord;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.services.StaticResourcesService;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.DataAccessException;

/**
 * SQL-based implementation of the {@link WaitDataDao}
 *
 */
public class WaitDataDaoImpl extends AbstractRepositoryDao implements WaitDataDao {
    /**
     * Base name only: the name actually used comes from the translator's getTemporaryTableName and
     * is what every query and the cleanup receive.
     */
    private static final String TEMP_TABLE_NAME = "CONDATA1_TEMP";
    /**
     * Display format for deadlock times: 12-hour clock with seconds and an AM/PM marker, then the
     * short weekday, short month and two-digit day of month.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("hh:mm:ss a, EEE, MMM dd");

    /**
     * Set through the setter below and read only when filling wait-type descriptions, so it must
     * be set before any WAIT-dimension request.
     */
    private StaticResourcesService staticResourcesService;

    public void setStaticResourcesService(StaticResourcesService staticResourcesService) {
        this.staticResourcesService = staticResourcesService;
    }

    /**
     * {@inheritDoc}
     */
    @Cacheable(cacheNames = "dataExplorer", key = "{#root.method.name, #p0.getId(), #p1.getId(), #p2, #p3, #p4}")
    @Override
    public List<WaitDataRecord> getWaitData(MonitoredDatabase database,
            NormalizedDataDimension dimension,
            List<DataGranularityInterval> intervals,
            int maxRows, boolean includeExecutions) {

        // Results are cached per method name, database id, dimension id, interval list, row limit
        // and execution flag. When no interval has data left after filtering, the method returns
        // at once and never creates or cleans the temporary table.
        List<DataGranularityInterval> nonEmptyIntervals
                = HybridDataUtils.filterEmptyDbIntervals(intervals);
        if (nonEmptyIntervals.isEmpty()) {
            return Collections.emptyList();
        }
        List<WaitDataRecord> returnRecords;
        // Created before the try so that a failed preparation skips cleanup. Once it exists, the
        // finally block below cleans it whether the queries succeed or throw.
        String tempTableName = initTempTable();
        try {
            // Detailed path check: for example, the SQL dimension with one ONE_SECOND interval
            // lasting 45 minutes qualifies. The same interval lasting 90 minutes, a second
            // interval, or a summary granularity goes to executeForIntervals instead.
            if ((dimension == NormalizedDataDimension.SQL || dimension == NormalizedDataDimension.TOP_WAIT)
                    && nonEmptyIntervals.size() == 1
                    && nonEmptyIntervals.get(0).getDbGranularity() == TimeSliceInterval.ONE_SECOND
                    && nonEmptyIntervals.get(0).getInterval().getDurationMillis() <= TimeSliceInterval.ONE_HOUR.getIntervalInMillis()) {
                returnRecords = executeForOneHourSqlDimension(database, dimension, nonEmptyIntervals.get(0),
                        maxRows, includeExecutions, tempTableName);
            } else {
                returnRecords = executeForIntervals(database, dimension, nonEmptyIntervals,
                        maxRows, includeExecutions, tempTableName);
            }
            // Only wait types get description text. For SQL and top-wait records the text column
            // already holds statement text from the query.
            if (dimension == NormalizedDataDimension.WAIT) {
                fillInWaitTypeDescription(returnRecords);
            }
            // Runs before ranking and needs each record's wait time. It issues a separate total
            // query over the same intervals.
            fillRecordTotalWaitPercentage(database, dimension, nonEmptyIntervals, returnRecords);
            // Sorting happens in place, so the returned list is ordered by descending wait with
            // ties broken by dimension value.
            fillRecordRank(returnRecords);
        } finally {
            cleanTempTable(tempTableName);
        }
        return returnRecords;
    }

    /**
     * {@inheritDoc}
     */
    @Cacheable(cacheNames = "dataExplorer", key = "{#root.method.name, #p0.getId(), #p1.getId(), #p2, #p3}")
    @Override
    public List<WaitDataRecord> getDeadlockData(MonitoredDatabase database, NormalizedDataDimension dimension,
            DataGranularityInterval interval, int maxRows) {
        // The range is half-open: rows at the end time are excluded. The translator wraps the
        // ordered query so that at most maxRows rows come back.
        Timestamp startDate = DateTimeUtils.zdtToTimestamp(interval.getIntervalStart());
        Timestamp endDate = DateTimeUtils.zdtToTimestamp(interval.getIntervalEnd());
        Integer databaseKey = database.getId();
        String query = "select ID, D, VICTIM_SUM_MS, SESSION_COUNT from CON_DEADLOCK_" + databaseKey +
                " where D >= ? and D < ? order by VICTIM_SUM_MS desc";
        String limitedQuery = getSqlTranslator().createTopNFilterQuery(query, maxRows);
        List<WaitDataRecord> retVal = new ArrayList<>();
        try {
            // Each row becomes one record whose display name is the formatted deadlock time. Wait
            // time is converted from milliseconds to seconds; for example, 2500 becomes 2.5.
            getJdbcTemplate().query(limitedQuery, new Object[]{startDate, endDate}, rs -> {
                retVal.add(new WaitDataRecord(databaseKey, dimension)
                        .setDisplayName(DATE_FORMAT.format(DateTimeUtils.zdtFromTimestamp(rs.getTimestamp("D"))))
                        .setPrimaryDimensionValue(rs.getString("ID"))
                        .setWaitTime(rs.getDouble("VICTIM_SUM_MS") / 1000.0)
                        .setExecutions(rs.getInt("SESSION_COUNT")));
            });
            // Ranks follow the query order, so index 0 is the row with the largest victim sum.
            // Unlike getWaitData, this list is not re-sorted.
            for (int i = 0; i < retVal.size(); ++i) {
                retVal.get(i).setRank(i);
            }
        } catch (Exception e) {
            logger.error("Exception thrown while retrieving deadlock data.", e);
        }
        return retVal;
    }

    /**
     * Fills the temporary table with the top statements for the interval, then reads them back
     * joined to their detail dimensions and folds the rows into one record per statement hash.
     */
    private List<WaitDataRecord> executeForOneHourSqlDimension(MonitoredDatabase database,
            NormalizedDataDimension dimension,
            DataGranularityInterval internval,
            int maxRows, boolean includeExecutions,
            String tempTableName) {
        insertIntoTempTablesForOneHourSqlDimension(database.getId(), internval,
                maxRows, includeExecutions, tempTableName);
        SqlQuery resultQuery = getQueryForOneHourSqlDimension(database, internval, tempTableName);
        Integer databaseKey = database.getId();

        // The join returns one row per combination of hash and detail names. The first row for a
        // hash sets the scalar fields, and each row, the first included, adds its wait type,
        // database, user, machine and program. HashMap order is lost here but restored later by
        // fillRecordRank.
        Map<String, WaitDataRecord> waitRecords = new HashMap<>();
        getJdbcTemplate().query(resultQuery.getQuery(), resultQuery.getParameters(), rs -> {
            String sqlID = rs.getString("SQLHASH");
            WaitDataRecord record = waitRecords.get(sqlID);
            if (record == null) {
                record = new WaitDataRecord(databaseKey, dimension)
                        .setPrimaryDimensionValue(sqlID)
                        .setWaitTime(rs.getDouble("WAIT"))
                        .setExecutions(rs.getInt("EXECUTIONS"))
                        .setDisplayName(rs.getString("DISPLAYNAME"))
                        .setText(rs.getString("QUERYPART"));
                waitRecords.put(sqlID, record);
            }
            record.addWaitType(rs.getString("WAITTYPE"))
                    .addDatabase(rs.getString("DBNAME"))
                    .addDbUser(rs.getString("DBUSER"))
                    .addMachine(rs.getString("MACHINE"))
                    .addProgram(rs.getString("PROGRAM"));
        });
        return new ArrayList<>(waitRecords.values());
    }


    /**
     * Puts the top RowLimit hashes by summed QP divided by 100.0 into ID and VALUE, with ties
     * ordered by IZHO. When requested, summed executions go into VALUE2.
     */
    private void insertIntoTempTablesForOneHourSqlDimension(Integer databaseId,
            DataGranularityInterval interval,
            int RowLimit, boolean showExecutions, String tempTableName) {
        Timestamp startDate = DateTimeUtils.zdtToTimestamp(interval.getIntervalStart());
        Timestamp endDate = DateTimeUtils.zdtToTimestamp(interval.getIntervalEnd());
        String orderedQuery = "select SW.IZHO as DIM, SUM(SW.QP)/100.0 as WAIT from CONSW_" + databaseId +
                " SW where SW.D >= ? and SW.D < ? group by SW.IZHO order by WAIT desc, SW.IZHO";
        String query = getSqlTranslator().createTopNFilterQuery(orderedQuery, RowLimit);
        // Execution counts are read only over ten-minute boundaries: the start is rounded with the
        // flag true and the end with false. If the rounded start is not before the rounded end, no
        // count range remains, and the plain insert below runs instead.
        if (showExecutions) {
            ZonedDateTime roundStartTime = DateTimeUtils.roundTime(interval.getIntervalStart(),
                    TimeSliceInterval.TEN_MINUTES.getIntervalInMillis(), true);
            ZonedDateTime roundEndTime = DateTimeUtils.roundTime(interval.getIntervalEnd(),
                    TimeSliceInterval.TEN_MINUTES.getIntervalInMillis(), false);
            if (roundStartTime.isBefore(roundEndTime)) {
                String query2 = "insert into " + tempTableName +
                        " (ID, VALUE, VALUE2) select DATA.DIM, DATA.WAIT, SUM(SS.EXECS) " +
                        "from (" + query + ") DATA left join CONSS_" + databaseId + " SS on DATA.DIM = SS.H and " +
                        "SS.D >= ? and SS.D < ? group by DATA.DIM, DATA.WAIT";
                // Bind order follows the text: first the interval bounds of the inner top-N query,
                // then the rounded bounds of the CONSS join. The left join keeps hashes without
                // statistics rows, whose sum is then null.
                getJdbcTemplate().update(query2, startDate, endDate,
                        DateTimeUtils.zdtToTimestamp(roundStartTime), DateTimeUtils.zdtToTimestamp(roundEndTime));
                return;
            }
        }
        // Fallback insert without VALUE2, so the EXECUTIONS column read later comes from an unset
        // column.
        String query3 = "insert into " + tempTableName + " (ID, VALUE) " + query;
        getJdbcTemplate().update(query3, startDate, endDate);
    }

    /**
     * Joins each temporary hash to the CONSW rows in the same interval to reach detail ids, then
     * to five lookup tables, the first statement-text part (P = 0) and the optional name tables.
     * The group by collapses repeated CONSW rows that share the same names.
     */
    private SqlQuery getQueryForOneHourSqlDimension(MonitoredDatabase database, DataGranularityInterval interval,
            String tempTableName) {
        Integer databaseId = database.getId();
        DatabaseType db = database.getDatabaseType();
        boolean addSqlid = database.getDisplaySqlId();
        String query = "select TMP.ID as SQLHASH, W.NAME as WAITTYPE, D.NAME as DBNAME, DU.NAME as DBUSER, " +
                "M.NAME as MACHINE, P.NAME as PROGRAM, " +
                "ST.ST as QUERYPART, TMP.VALUE2 as EXECUTIONS, TMP.VALUE as WAIT, " +
                getDisplayNameSql(addSqlid, "TMP.ID") +
                " from " + tempTableName + " TMP " +
                "left join CONSW_" + databaseId + " SW on TMP.ID = SW.IZHO and SW.D >= ? and SW.D < ?" +
                getDetailDimensionJoin(databaseId, db, DataDimension.WAIT, "W") +
                getDetailDimensionJoin(databaseId, db, DataDimension.DATABASE, "D") +
                getDetailDimensionJoin(databaseId, db, DataDimension.DBUSER, "DU") +
                getDetailDimensionJoin(databaseId, db, DataDimension.MACHINE, "M") +
                getDetailDimensionJoin(databaseId, db, DataDimension.PROGRAM, "P") +
                " left join CONST_" + databaseId + " ST on TMP.ID = ST.H and ST.P = 0 " +
                "left join CON_SQL_NAME SN on TMP.ID = SN.HASH" +
                (addSqlid
                        ? " left join CON_ORASQLID_" + databaseId + " SI on TMP.ID = SI.HASH"
                        : "") +
                " group by TMP.ID, TMP.VALUE, TMP.VALUE2, W.NAME, D.NAME, DU.NAME, M.NAME, P.NAME, ST.ST, SN.NAME" +
                (addSqlid ? ", SI.SQLID" : "") + " order by WAIT desc, TMP.ID";
        Timestamp startDate = DateTimeUtils.zdtToTimestamp(interval.getIntervalStart());
        Timestamp endDate = DateTimeUtils.zdtToTimestamp(interval.getIntervalEnd());
        // Only the CONSW join carries placeholders; the other joins are plain text, so these two
        // bounds are the only parameters.
        return new SqlQuery(query, new Object[]{startDate, endDate});
    }

    /**
     * For alias "W" this yields " left join <lookup table> W on SW.<data column> = W.<id column>".
     * It relies on the enclosing query naming the CONSW table SW.
     */
    private String getDetailDimensionJoin(Integer databaseId, DatabaseType db, DataDimension dimension, String alias) {
        return " left join " + dimension.getLookupTable(databaseId.toString(), db) +
                " " + alias + " on SW." + dimension.getDataColumn(db) + " = " + alias + "." + dimension.getLookupIdColumn();
    }

    /**
     * General path: the temporary table holds the top rows summed over all intervals, and the
     * read-back query depends on whether the dimension is statement-based.
     */
    private List<WaitDataRecord> executeForIntervals(MonitoredDatabase database,
            NormalizedDataDimension dimension,
            List<DataGranularityInterval> intervals,
            int RowLimit, boolean includeExecutions,
            String tempTableName) {
        insertIntoTempTablesForIntervals(database, dimension, intervals, RowLimit, tempTableName);

        SqlQuery resultQuery;
        if (dimension == NormalizedDataDimension.SQL
                || dimension == NormalizedDataDimension.TOP_WAIT) {
            resultQuery = getTopWaitIntervalQuery(database, intervals, includeExecutions, tempTableName);
        } else {
            resultQuery = getOtherDimensionIntervalQuery(database, dimension, tempTableName);
        }

        Integer databaseKey = database.getId();
        boolean isSqlOrTopWaitDimension = dimension == NormalizedDataDimension.SQL
                || dimension == NormalizedDataDimension.TOP_WAIT;
        List<WaitDataRecord> waitRecords = new ArrayList<>();
        // One record per result row. For non-statement dimensions, DIM is the looked-up name, so
        // the name serves as both primary value and display name.
        getJdbcTemplate().query(resultQuery.getQuery(), resultQuery.getParameters(), rs -> {
            WaitDataRecord record = new WaitDataRecord(databaseKey, dimension)
                    .setWaitTime(rs.getDouble("WAIT"))
                    .setPrimaryDimensionValue(rs.getString("DIM"));
            if (isSqlOrTopWaitDimension) {
                record.setDisplayName(rs.getString("DISPLAYNAME"));
                record.setText(rs.getString("QUERYPART"));
                record.setExecutions(rs.getInt("EXECUTIONS"));
            } else {
                record.setDisplayName(rs.getString("DIM"));
            }
            waitRecords.add(record);
        });
        return waitRecords;
    }

    /**
     * Without executions, every row reports zero executions. With them, one statistics sub-query
     * per interval reads the whole temporary table, so each ID appears once per interval and the
     * outer SUM adds the counts. For example, an ID with WAIT 12.0 and counts 5 and 7 in two
     * intervals gets 12.
     */
    private SqlQuery getTopWaitIntervalQuery(MonitoredDatabase database,
            List<DataGranularityInterval> intervals,
            boolean includeExecutions,
            String tempTableName) {
        Integer databaseKey = database.getId();
        boolean addSqlid = database.getDisplaySqlId();
        SqlQuery intervalQuery;
        if (!includeExecutions) {
            intervalQuery = new SqlQuery("select ID as DIM, VALUE as WAIT, 0 as EXECUTIONS from " + tempTableName);
        } else {
            List<SqlQuery> queries = new ArrayList<>();
            for (DataGranularityInterval interval : intervals) {
                // Each granularity maps to its own statistics table and column pair. A granularity
                // not listed adds no sub-query.
                switch (interval.getDbGranularity()) {
                    case ONE_SECOND:
                        queries.add(getSqlStatisticsQuery(tempTableName, "CONSS", databaseKey, interval,
                                "H", "D"));
                        break;
                    case TEN_MINUTES:
                        queries.add(getSqlStatisticsQuery(tempTableName, "CON_STATS_TEN_MINUTE", databaseKey, interval,
                                "SQLHASH", "DATEHOUR"));
                        break;
                    case ONE_HOUR:
                        queries.add(getSqlStatisticsQuery(tempTableName, "CON_STATS_SUM", databaseKey, interval,
                                "SQLHASH", "DATEHOUR"));
                        break;
                    case ONE_DAY:
                        queries.add(getSqlStatisticsQuery(tempTableName, "CON_STATS_DAY_SUM", databaseKey, interval,
                                "SQLHASH", "DATEHOUR"));
                        break;
                }
            }
            // Sub-queries are joined with union all; the joined parameter list is reused for the
            // outer query at the return below.
            intervalQuery = queries.stream()
                    .collect(new SqlQueryJoiningCollector(" union all "))
                    .get();
        }
        // WAIT appears in the group by, so it passes through unchanged while executions are summed
        // per ID.
        String query = "select DATA.DIM as DIM, DATA.WAIT as WAIT, SUM(DATA.EXECUTIONS) as EXECUTIONS, ST.ST as QUERYPART, " +
                getDisplayNameSql(addSqlid, "DATA.DIM") +
                " from (" + intervalQuery.getQuery() + ") DATA " +
                "left join CONST_" + databaseKey + " ST on DATA.DIM = ST.H and ST.P = 0 " +
                "left join CON_SQL_NAME SN on DATA.DIM = SN.HASH " +
                (addSqlid ? " left join CON_ORASQLID_" + databaseKey + " SI on DATA.DIM = SI.HASH" : "") +
                " group by DATA.DIM, DATA.WAIT, ST.ST, SN.NAME" + (addSqlid ? ", SI.SQLID" : "");
        return new SqlQuery(query, intervalQuery.getParameters());
    }

    /**
     * The display name is the first non-null of the stored name, the SQLID (only when addSqlid)
     * and the hash converted to a 30-character varchar. The Oracle branch nests two-argument
     * coalesce calls; the other branch uses one call with two or three arguments.
     */
    private String getDisplayNameSql(boolean addSqlid, String sqlhash) {
        String sqlDisplayName;
        if (getRepositoryDatabaseType() == DatabaseType.ORACLE && addSqlid) {
            String coalesce = getSqlTranslator().getCoalesceFunction();
            sqlDisplayName = coalesce + "(SN.NAME, " + coalesce + "(SI.SQLID, " +
                    getSqlTranslator().getConvertToVarchar(sqlhash, 30) + " )) as DISPLAYNAME";
        } else {
            sqlDisplayName = getSqlTranslator().getCoalesceFunction() + "(SN.NAME, " + (addSqlid ? "SI.SQLID, " : "") +
                    getSqlTranslator().getConvertToVarchar(sqlhash, 30) + ") as DISPLAYNAME";
        }
        return sqlDisplayName;
    }

    /**
     * Counts executions per temporary ID from one statistics table over one interval. Only
     * ONE_SECOND intervals are rounded to ten-minute bounds; summary intervals use their bounds as
     * given.
     */
    private SqlQuery getSqlStatisticsQuery(
            String tempTableName,
            String tableName,
            Integer databaseKey,
            DataGranularityInterval interval,
            String tableColumn,
            String dateTableColumn) {
        ZonedDateTime startTime = interval.getIntervalStart();
        ZonedDateTime endTime = interval.getIntervalEnd();
        if (interval.getDbGranularity() == TimeSliceInterval.ONE_SECOND) {
            startTime = DateTimeUtils.roundTime(startTime, TimeSliceInterval.TEN_MINUTES.getIntervalInMillis(), true);
            endTime = DateTimeUtils.roundTime(endTime, TimeSliceInterval.TEN_MINUTES.getIntervalInMillis(), false);
        }
        // If rounding leaves no range, a parameterless zero-execution query is returned, so the
        // union still lists every ID for this interval.
        if (startTime.isBefore(endTime)) {
            String query = "select TMP.ID as DIM, TMP.VALUE as WAIT, SUM(SS.EXECS) as EXECUTIONS from " + tempTableName +
                    " TMP left join " + tableName + "_" + databaseKey + " SS on TMP.ID = SS." + tableColumn + " and "
                    + "SS." + dateTableColumn + " >= ? and SS." + dateTableColumn + " < ? "
                    + "group by TMP.ID, TMP.VALUE";
            return new SqlQuery(query, new Object[]{
                    DateTimeUtils.zdtToTimestamp(startTime), DateTimeUtils.zdtToTimestamp(endTime)
            });
        }
        return new SqlQuery("select ID as DIM, VALUE as WAIT, 0 as EXECUTIONS from " + tempTableName);
    }

    /**
     * Replaces each temporary ID with its lookup name. Rows with the same name and the same wait
     * value collapse into one, and unmatched IDs give a null name.
     */
    private SqlQuery getOtherDimensionIntervalQuery(MonitoredDatabase database,
            NormalizedDataDimension dimension, String tempTable) {
        DataDimension dataDimension = dimension.getDataDimension();
        String query = "select N.NAME as DIM, TMP.VALUE as WAIT from " + tempTable + " TMP left join "
                + dataDimension.getLookupTable(database.getId().toString(), database.getDatabaseType()) + " N"
                + " on TMP.ID = N." + dataDimension.getLookupIdColumn() + " group by N.NAME, TMP.VALUE";
        return new SqlQuery(query);
    }

    /**
     * Runs the combined top-N query as an insert, so only ID and VALUE are filled on this path.
     */
    private void insertIntoTempTablesForIntervals(MonitoredDatabase database,
            NormalizedDataDimension dimension,
            List<DataGranularityInterval> intervals, int RowLimit, String tempTable) {
        SqlQuery intervalQuery = getSubQueryForIntervals(database, dimension, intervals, RowLimit);
        String query = "insert into " + tempTable + " (ID, VALUE) " + intervalQuery.getQuery();
        getJdbcTemplate().update(query, intervalQuery.getParameters());
    }

    /**
     * One sub-query per interval, each yielding DIM and WAIT. The outer query sums WAIT per DIM
     * across intervals, orders by wait descending then DIM, and keeps RowLimit rows. For example,
     * DIM A with 30 in a detail interval and 20 in an hourly interval totals 50.
     */
    private SqlQuery getSubQueryForIntervals(MonitoredDatabase database,
            NormalizedDataDimension dimension,
            List<DataGranularityInterval> intervals, int RowLimit) {
        List<SqlQuery> queries = new ArrayList<>();
        for (DataGranularityInterval interval : intervals) {
            switch (interval.getDbGranularity()) {
                case ONE_SECOND:
                    queries.add(getQueryForDetailedInterval(database, dimension, interval, true));
                    break;
                case TEN_MINUTES:
                case ONE_HOUR:
                case ONE_DAY:
                    queries.add(getQueryForSummarizedInterval(database, dimension, interval, true));
                    break;
            }
        }
        SqlQuery intervalsQuery = queries.stream()
                .collect(new SqlQueryJoiningCollector(" union all "))
                .get();
        return new SqlQuery(
                getSqlTranslator().createTopNFilterQuery("select DIM, SUM(WAIT) as WAIT from ("
                                + intervalsQuery.getQuery() + ") DATA group by DIM order by WAIT desc, DIM",
                        RowLimit),
                intervalsQuery.getParameters());
    }

    /**
     * With withDimensions false, the query has no DIM column, no null filter and no grouping, and
     * returns a single total row used for the percentage. With it, rows whose dimension column is
     * null are left out.
     */
    private SqlQuery getQueryForDetailedInterval(MonitoredDatabase database, NormalizedDataDimension dimension,
            DataGranularityInterval interval, boolean withDimensions) {
        String dataColumn = "SW." + dimension.getDataDimension().getDataColumn(database.getDatabaseType());
        String query = "select " + (withDimensions ? dataColumn + " as DIM, " : "") +
                "SUM(SW.QP)/100.0 as WAIT from CONSW_" + database.getId() + " SW where " +
                (withDimensions ? dataColumn + " is not null and " : "") +
                "SW.D >= ? and SW.D < ?" + (withDimensions ? " group by " + dataColumn : "");
        Timestamp startDate = DateTimeUtils.zdtToTimestamp(interval.getIntervalStart());
        Timestamp endDate = DateTimeUtils.zdtToTimestamp(interval.getIntervalEnd());
        return new SqlQuery(query, new Object[]{startDate, endDate});
    }

    /**
     * Reads a summary table filtered by period code and DATEHOUR range. TEN_MINUTES reads the
     * ten-minute table; ONE_HOUR and ONE_DAY both read the hourly table name and differ only in
     * the period code.
     */
    private SqlQuery getQueryForSummarizedInterval(MonitoredDatabase database, NormalizedDataDimension dimension,
            DataGranularityInterval interval, boolean withDimensions) {
        String idColumn = dimension.getDataDimension().getSummaryTableIDColumn(database.getDatabaseType());
        int periodCode;
        String tableName;
        switch (interval.getDbGranularity()) {
            case TEN_MINUTES:
                periodCode = (int) 'T';
                tableName = dimension.getDataDimension()
                        .getTenMinuteSummaryTableName(database.getId().toString(), database.getDatabaseType());
                break;
            case ONE_HOUR:
                periodCode = (int) 'H';
                tableName = dimension.getDataDimension()
                        .getHourlySummaryTableName(database.getId().toString(), database.getDatabaseType());
                break;
            case ONE_DAY:
                periodCode = (int) 'D';
                tableName = dimension.getDataDimension()
                        .getHourlySummaryTableName(database.getId().toString(), database.getDatabaseType());
                break;
            default:
                // ONE_SECOND and any other granularity are rejected, so callers must route detail
                // intervals to getQueryForDetailedInterval.
                throw new IllegalArgumentException("Invalid period for summarized table");
        }
        // The period code is passed as a bind parameter rather than a literal
        String query = "select " + (withDimensions ? "S." + idColumn + " as DIM, " : "") +
                "SUM(S.TIMESECS) as WAIT from " + tableName + " S where S.PERIOD = ? and " +
                "S.DATEHOUR >= ? and S.DATEHOUR < ?" + (withDimensions ? " group by S." + idColumn : "");
        Timestamp startDate = DateTimeUtils.zdtToTimestamp(interval.getIntervalStart());
        Timestamp endDate = DateTimeUtils.zdtToTimestamp(interval.getIntervalEnd());
        // The code is turned back into a one-character string, for example 'H' becomes "H", ahead
        // of the two time bounds in placeholder order.
        return new SqlQuery(query, new Object[]{String.valueOf((char) periodCode), startDate, endDate});
    }

    /**
     * Sorts by wait time descending, then by primary dimension value ascending, and numbers ranks
     * from 0. Null or empty lists are left as they are.
     */
    private void fillRecordRank(List<WaitDataRecord> records) {
        if (records != null && !records.isEmpty()) {
            records.sort(Comparator.comparingDouble(WaitDataRecord::getWaitTime).reversed()
                    .thenComparing(Comparator.comparing(WaitDataRecord::getPrimaryDimensionValue)));
            for (int i = 0; i < records.size(); ++i) {
                records.get(i).setRank(i);
            }
        }
    }

    /**
     * The total covers every interval with no row limit, so each percentage is relative to all
     * wait, not only to the returned rows. For example, a record with 25 out of a total of 200
     * gets 12.5.
     */
    private void fillRecordTotalWaitPercentage(MonitoredDatabase database, NormalizedDataDimension dimension,
            List<DataGranularityInterval> intervals,
            List<WaitDataRecord> records) {
        List<SqlQuery> queries = new ArrayList<>();
        if (records != null && !records.isEmpty()) {
            for (DataGranularityInterval interval : intervals) {
                switch (interval.getDbGranularity()) {
                    case ONE_SECOND:
                        queries.add(getQueryForDetailedInterval(database, dimension, interval, false));
                        break;
                    case TEN_MINUTES:
                    case ONE_HOUR:
                    case ONE_DAY:
                        queries.add(getQueryForSummarizedInterval(database, dimension, interval, false));
                        break;
                }
            }
            SqlQuery intervalsQuery = queries.stream()
                    .collect(new SqlQueryJoiningCollector(" union all "))
                    .get();
            String query = "select SUM(DATA.WAIT) from (" + intervalsQuery.getQuery() + ") DATA";
            double total = getJdbcTemplate().queryForObject(query, intervalsQuery.getParameters(), Double.class);
            records.forEach(record -> record.setTotalWaitPercentage(record.getWaitTime() / total * 100));
        }
    }

    /**
     * Overwrites each record's text with the description for its wait type name and database id.
     */
    private void fillInWaitTypeDescription(List<WaitDataRecord> records) {
        if (records != null && !records.isEmpty()) {
            records.forEach(record -> record.setText(staticResourcesService
                    .getProblemDescriptionPartAsText(record.getPrimaryDimensionValue(), record.getDatabaseId())));
        }
    }

    /**
     * Prepare statements come from the translator. The error-ignoring flags ignore both lambda
     * arguments, so the same flags apply whatever the table name or MySQL setting.
     */
    private String initTempTable() {
        SQLTranslator translator = getSqlTranslator();
        String tempTableName = getSqlTranslator().getTemporaryTableName(TEMP_TABLE_NAME);
        handleTempTable(tempTableName, translator::getTempTablePrepareSQL, (t, i) -> {
            return translator.ignoreTempTablePreparationErrors();
        });
        return tempTableName;
    }

    /**
     * Runs the translator's cleanup statements with cleanup-specific error flags.
     */
    private void cleanTempTable(String tempTableName) {
        SQLTranslator translator = getSqlTranslator();
        handleTempTable(tempTableName, translator::getTempTableCleanupSQL, translator::ignoreTempTableCleanupErrors);
    }

    /**
     * Statement i pairs with flag i. A failed statement whose flag is false is logged and
     * rethrown, which skips the remaining statements; failures with a true flag are swallowed.
     * Both resolvers receive whether the repository is MySQL.
     */
    private void handleTempTable(String tempTableName,
            BiFunction<String, Boolean, String[]> sqlResolver,
            BiFunction<String, Boolean, boolean[]> errorIgnoringResolver) {
        boolean isMySql = getRepositoryDatabaseType() == DatabaseType.MYSQL;
        String[] sqls = sqlResolver.apply(tempTableName, isMySql);
        boolean[] ignoreErrors = errorIgnoringResolver.apply(tempTableName, isMySql);
        for (int i = 0; i < sqls.length; i++) {
            try {
                getJdbcTemplate().update(sqls[i]);
            } catch (DataAccessException ex) {
                if (!ignoreErrors[i]) {
                    logger.warn("Failed to execute temp table query: {}", sqls[i], ex);
                    throw ex;
                }
            }
        }
    }
}
