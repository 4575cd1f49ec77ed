/*
 * Reads wait-time and deadlock time series for one monitored database from the repository and
 * turns the rows into Record lists. Each public method builds one subquery per storage granularity
 * (per-second detail, ten-minute, hourly, daily) but only for the requested intervals stored at
 * that granularity. It joins those subqueries with union all and wraps them in an outer query that
 * truncates times to the return granularity of the first interval. Top-N breakdowns first fill a
 * temporary table with the largest ids, then join it, and drop the table in a finally block. Bound
 * parameters are positional and follow the order in which the fragments are assembled.
 */
package com.zaltadex.iwc.data.timeseries.dao;

import com.zaltadex.idc.database.util.sqlquery.SqlQuery;
import com.zaltadex.idc.database.util.sqlquery.SqlQueryJoiningCollector;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.DataResults;
import com.zaltadex.iwc.data.services.metadata.SecondaryDimensionMetadata;
import com.zaltadex.iwc.data.services.requests.SecondaryDimensionsWaitTimeRequest;
import com.zaltadex.iwc.data.services.requests.WaitTimeRequest;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.data.timeseries.domain.WaitTimeRecord;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

import static com.zaltadex.ignite.common.utils.DateTimeUtils.zdtFromTimestamp;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_DAY;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_HOUR;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_SECOND;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.TEN_MINUTES;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.partitioningBy;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static org.apache.commons.lang3.text.StrSubstitutor.replace;

/**
 * Repository DAO for wait time and deadlock time series data.
 */
public class TimeSeriesDaoImpl extends AbstractRepositoryDao implements TimeSeriesDao {

    /**
     * Outer query over the union of per-granularity subqueries. It sums WAIT per truncated time
     * bucket. WEIGHT is a constant literal, the return granularity's length in seconds, so if
     * getIntervalInSeconds gives 3600 every row carries WEIGHT 3600.
     */
    @Language ("SQL")
    private static final String WAIT_TIME_SUMMARY =
            " select ${truncDateTime} as DATEHOUR, SUM(WAIT) as WAIT, ${weight} as WEIGHT" +
            " from (${unionedSubQueries}) raw_data" +
            " group by ${truncDateTime}" +
            " order by DATEHOUR ";
    /**
     * Per-second detail rows, with QP divided by 100.0, so a QP of 250 reads as a WAIT of 2.5. The
     * where clause is left open and buildSingleGranularityDataQuery appends the date range
     * condition straight after it.
     */
    @Language ("SQL")
    private static final String WAIT_TIME_DETAIL_SUM_SQL =
            " select D as DATEHOUR,QP/100.0 as WAIT" +
            " from ${TABLE_NAME}" +
            " where ";
    /**
     * Summary rows are filtered by the PERIOD literal the caller substitutes ('T', 'H' or 'D').
     * The trailing "and " needs the date range condition appended to form valid SQL.
     */
    @Language ("SQL")
    private static final String WAIT_TIME_SUM_SQL = " select DATEHOUR, TIMESECS as WAIT" +
                    " from ${TABLE_NAME}" +
                    " where PERIOD='${period}' and ";

    /**
     * Sums the union of total-wait subqueries per DATEHOUR, so a time that appears in several
     * granularities or intervals comes back as one row.
     */
    @Language ("SQL")
    private static final String WAIT_TIME_GROUP_BY_DATE =
        "select sum(WAIT) as WAIT, DATEHOUR from (${unionQuery}) data group by DATEHOUR";


    /**
     * Half-open range: start is inclusive and end is exclusive, so adjacent intervals do not count
     * a boundary row twice. The two placeholders are bound start first, then end.
     */
    @Language ("SQL")
    private static final String DATE_RANGE_CONDITION =
            " (${DATE_COLUMN} >= ? and ${DATE_COLUMN} < ?) " ;
    /**
     * Starts with " and " so it can sit right after the date range conditions. Its single
     * placeholder is bound after all the date parameters.
     */
    private static final String SQL_HASH_CONDITION = " and ${SQL_HASH_COLUMN} = ?";
    /**
     * Summary tables keep their time in DATEHOUR and per-second detail tables keep it in D. The
     * chosen name is passed as dateColumnName so that date ranges and truncation use the right
     * column.
     */
    private static final String DATE_COLUMN_SUMMARIES = "DATEHOUR";
    private static final String DATE_COLUMN_DETAILS = "D";
    /**
     * Aliases read back from the result sets; they must match the aliases written in the SQL
     * templates above.
     */
    private static final String COLUMN_DATE = "DATEHOUR";
    private static final String COLUMN_WAIT = "WAIT";
    private static final String COLUMN_VALUE = "V";
    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_LABEL = "LABEL";
    private static final String COLUMN_RANK = "SQL_RANK";
    private static final String COLUMN_WEIGHT = "WEIGHT";
    /**
     * Base name only; SQLTranslator.getTemporaryTableName turns it into the name actually created
     * and dropped.
     */
    private static final String TEMP_TABLE_NAME = "CONDATA1_TEMP";

    /**
     * Label for the bucket that sums every id outside the top N, both in SQL output and in the
     * in-memory grouping.
     */
    private static final String ALL_OTHERS = "All others";

    /**
     * Separator SqlQueryJoiningCollector puts between per-granularity subqueries; the columns of
     * all subqueries in one union must line up.
     */
    private static final String UNION_ALL = " union all ";

    /**
     * Deadlock counterpart of WAIT_TIME_SUMMARY: it sums V instead of WAIT per truncated time
     * bucket.
     */
    @Language ("SQL")
    private static final String DLOCK_SUMMARY = " select ${truncDateTime} as DATEHOUR, sum(V) as V, ${weight} as WEIGHT" +
            " from (${unionedSubQueries}) raw_data" +
            " group by ${truncDateTime}" +
            " order by DATEHOUR ";
    /**
     * Each detail row counts as one deadlock, so summing V counts rows per bucket. Three rows
     * falling in one hour bucket give V = 3.
     */
    @Language ("SQL")
    private static final String DLOCK_DETAIL_SUM_SQL = " select D as DATEHOUR, 1 as V" +
            " from ${TABLE_NAME}" +
            " where ";
    /**
     * Summary tables carry a stored DEADLOCKCOUNT, which is summed the same way as the detail
     * rows' 1s.
     */
    @Language ("SQL")
    private static final String DLOCK_SUM_SQL = " select DATEHOUR, DEADLOCKCOUNT as V" +
            " from ${TABLE_NAME}" +
            " where PERIOD='${period}' and ";

    /**
     * Wait per dimension value per truncated time from the detail table. Rows with a null
     * dimension column are left out, so they never form a group. ${SINGLE_SQL_HASH} is either
     * empty or " and col = ?". CONSW_${dbId} is left unresolved here and is filled by a later
     * substitution that supplies dbId.
     */
    @Language ("SQL")
    private static final String TOP_WAIT_TIME_DETAIL =
            " select ${DIM_COLUMN} as DIM, sum(QP)/100.0 as WAIT, ${truncDateTime} as DATEHOUR" +
            " from CONSW_${dbId}" +
            " where ${DIM_COLUMN} is not null and ${dateRangeConditions} ${SINGLE_SQL_HASH}" +
            " group by ${DIM_COLUMN}, ${truncDateTime}";
    /**
     * Summary-table variant: it sums TIMESECS per dimension id and bucket, for the substituted
     * PERIOD only.
     */
    @Language ("SQL")
    private static final String TOP_WAIT_TIME_SUM =
            " select ${DIM_COLUMN} as DIM, sum(TIMESECS) as WAIT, ${truncDateTime} as DATEHOUR" +
            " from ${TABLE_NAME}" +
            " where PERIOD='${period}' and ${dateRangeConditions} ${SINGLE_SQL_HASH}" +
            " group by ${DIM_COLUMN}, ${truncDateTime}";
    /**
     * Ungrouped rows for the top-N selection. They carry no time column because
     * TOP_WAIT_TOP_N_HASHES sums them per DIM over the whole requested range.
     */
    @Language ("SQL")
    private static final String TOP_WAIT_TOP_N_TIME_DETAIL =
            " select ${DIM_COLUMN} as DIM, QP/100.0 as WAIT" +
            " from CONSW_${dbId}" +
            " where ${DIM_COLUMN} is not null and ${dateRangeConditions} ${SINGLE_SQL_HASH}";
    /**
     * Summary-table variant of the ungrouped top-N rows.
     */
    @Language ("SQL")
    private static final String TOP_WAIT_TOP_N_TIME_SUM =
            " select ${DIM_COLUMN} as DIM, TIMESECS as WAIT" +
            " from ${TABLE_NAME}" +
            " where PERIOD='${period}' and ${dateRangeConditions} ${SINGLE_SQL_HASH}";
    /**
     * The select yields DIM then WAIT, so ID receives the dimension id and VALUE receives that
     * id's total wait over the whole range.
     */
    @Language ("SQL")
    private static final String TOP_WAIT_TOP_N_INSERT_INTO_TEMP =
            " insert into ${TEMP_TABLE_NAME} (ID,VALUE) ${TOP_WAIT_TOP_N_HASHES} ";
    /**
     * Joined only for named dimensions. It matches on TopN.ID, so rows outside the top N (null
     * TopN.ID) find no lookup row.
     */
    @Language ("SQL")
    private static final String TOP_WAIT_LOOKUP_TABLE =
            " left join ${LOOKUP_TABLE_NAME} LOOKUP on TopN.ID=LOOKUP.ID";
    /**
     * Appended directly after the ID column, so the select gains a LABEL column only when a lookup
     * table is joined.
     */
    @Language ("SQL")
    private static final String TOP_WAIT_LOOKUP_COLUMN = "${TOP_WAIT_LOOKUP_COLUMN_NAME} as LABEL ";
    /**
     * Starts with a comma so the same text can be appended to both the select list and the group
     * by list. Rows without a lookup name fall back to the All others label.
     */
    @Language ("SQL")
    private static final String TOP_WAIT_LOOKUP_COLUMN_NAME = ", ${coalesceFn}(LOOKUP.NAME, '${ALL_OTHERS_NAME}')";
    /**
     * Ordered by total wait descending so that the row limit added by createTopNFilterQuery keeps
     * the largest ids.
     */
    @Language ("SQL")
    private static final String TOP_WAIT_TOP_N_HASHES =
            " select DIM, sum(WAIT) as WAIT from (${topNWaitTimeData}) TMP group by DIM order by WAIT desc ";
    /**
     * The left join keeps every data row. Rows whose DIM is not in the temp table share a null
     * TopN.ID, so they collapse into one group per DATEHOUR, coalesced to ALL_OTHERS_ID. SQL_RANK
     * sums TopN.VALUE over the group's joined rows, so it grows with the id's total; All others
     * gets -1. updateRank later turns these values into ordinal ranks.
     */
    @Language ("SQL")
    private static final String TOP_WAIT_TOP_N_QUERY =
            "select D.DATEHOUR, ${coalesceFn}(TopN.ID, ${ALL_OTHERS_ID}) as ID${TOP_WAIT_LOOKUP_COLUMN}, sum(D.WAIT) as WAIT, ${weight} as WEIGHT, ${coalesceFn}(sum(TopN.VALUE), -1) as SQL_RANK " +
            "from " +
                "(${topWaitTimeData}) D left join ${TEMP_TABLE_NAME} TopN on TopN.ID = D.DIM " +
                "${TOP_WAIT_LOOKUP_TABLE} " +
            "group by D.DATEHOUR, TopN.ID" +
                "${TOP_WAIT_LOOKUP_COLUMN_NAME} " +
            "order by D.DATEHOUR";

    /**
     * Total wait per truncated time from detail rows, without any dimension grouping.
     */
    @Language ("SQL")
    private static final String TOTAL_WAIT_TIME_DETAIL =
            " select sum(QP)/100.0 as WAIT, ${truncDateTime} as DATEHOUR" +
            " from CONSW_${dbId}" +
            " where ${dateRangeConditions} ${SINGLE_SQL_HASH}" +
            " group by ${truncDateTime}";
    /**
     * Summary-table variant of the total wait per time.
     */
    @Language ("SQL")
    private static final String TOTAL_WAIT_TIME_SUM =
            " select sum(TIMESECS) as WAIT, ${truncDateTime} as DATEHOUR" +
            " from ${TABLE_NAME}" +
            " where PERIOD='${period}' and ${dateRangeConditions} ${SINGLE_SQL_HASH}" +
            " group by ${truncDateTime}";

    /**
     * Builds up to four subqueries, one per storage granularity that actually occurs among the
     * intervals, and sums them per return-granularity bucket. If intervals are stored at
     * ONE_SECOND and ONE_HOUR, two subqueries are joined and the parameters run detail dates
     * first, then hourly dates. An empty result is returned when no interval remains or no
     * subquery was built.
     */
    @Override
    public DataResult<Record> getTotalWaitTime(MonitoredDatabase monitoredDatabase,
                                               List<DataGranularityInterval> dataIntervals,
                                               WaitTimeRequest request) {
        logger.trace("getTotalWaitTime(intervals = [{}], request = [{}])", dataIntervals, request);

        // Drops intervals that HybridDataUtils treats as having no database data; every later step
        // assumes at least one interval remains.
        List<DataGranularityInterval> nonNullDataIntervals = filterNullDbIntervals(dataIntervals);
        if (nonNullDataIntervals.isEmpty()) {
            return new DataResult<>();
        }

        // Absent granularities are mapped to null elements for SqlQueryJoiningCollector, whose
        // Optional result is checked below. The daily subquery reads the same table as the hourly
        // one and is told apart only by PERIOD 'D'.
        Optional<SqlQuery> totalWaitQuery = Stream.of(
                buildSingleGranularityDataQuery(
                        buildBaseSelectDataQuery(WAIT_TIME_DETAIL_SUM_SQL, "CONSW_" + monitoredDatabase.getId(), ""),
                        nonNullDataIntervals, ONE_SECOND, DATE_COLUMN_DETAILS),
                buildSingleGranularityDataQuery(
                        buildBaseSelectDataQuery(WAIT_TIME_SUM_SQL, "CON_SAMPLE_TEN_MINUTE_" + monitoredDatabase.getId(),
                                "T"), nonNullDataIntervals, TEN_MINUTES, DATE_COLUMN_SUMMARIES),
                buildSingleGranularityDataQuery(
                        buildBaseSelectDataQuery(WAIT_TIME_SUM_SQL, "CON_SAMPLE_SUM_" + monitoredDatabase.getId(),
                                "H"), nonNullDataIntervals, ONE_HOUR, DATE_COLUMN_SUMMARIES),
                buildSingleGranularityDataQuery(
                        buildBaseSelectDataQuery(WAIT_TIME_SUM_SQL, "CON_SAMPLE_SUM_" + monitoredDatabase.getId(),
                                "D"), nonNullDataIntervals, ONE_DAY, DATE_COLUMN_SUMMARIES))
                .map(it -> it.orElse(null))
                .collect(new SqlQueryJoiningCollector(UNION_ALL));
        if (totalWaitQuery.isEmpty()) {
            return new DataResult<>();
        }

        // All buckets use the first interval's return granularity, both for truncation and for the
        // WEIGHT literal.
        TimeSliceInterval returnGranularity = nonNullDataIntervals.get(0).getReturnGranularity();
        String truncDateTime = getSqlTranslator().getDateTruncationPhrase(COLUMN_DATE, returnGranularity);

        SqlQuery topWaitTimeQuery = totalWaitQuery.get();
        String query = replace(WAIT_TIME_SUMMARY,
                Map.of("truncDateTime", truncDateTime,
                        "weight", String.valueOf(returnGranularity.getIntervalInSeconds()),
                        "unionedSubQueries", topWaitTimeQuery.getQuery()));

        List<Record> records = new ArrayList<>();
        // The cast selects the RowCallbackHandler overload; rows arrive ordered by DATEHOUR, so
        // records keeps time order.
        getJdbcTemplate().query(query, topWaitTimeQuery.getParameters(), (RowCallbackHandler) resultSet ->
                records.add(new Record()
                        .setTime(zdtFromTimestamp(resultSet.getTimestamp(COLUMN_DATE)))
                        .setWeight(resultSet.getLong(COLUMN_WEIGHT))
                        .setValue(resultSet.getDouble(COLUMN_WAIT))));

        return new DataResult<>(records);
    }

    /**
     * Same assembly as getTotalWaitTime, but over deadlock tables, summing V per bucket. Detail
     * rows count 1 each and summary rows carry stored counts.
     */
    @Override
    public DataResult<Record> queryDeadlockCountData(MonitoredDatabase monitoredDatabase,
                                                     List<DataGranularityInterval> dataIntervals,
                                                     WaitTimeRequest request) {
        logger.trace("queryDeadlockCountData(intervals = [{}], request = [{}])", dataIntervals, request);

        // Without any remaining interval, no table is queried and an empty result is returned.
        List<DataGranularityInterval> nonNullDataIntervals = filterNullDbIntervals(dataIntervals);
        if (nonNullDataIntervals.isEmpty()) {
            return new DataResult<>();
        }

        // The ten-minute subquery uses a separately named table, while the hourly and daily
        // subqueries share one table split by PERIOD.
        Optional<SqlQuery> dataQuery = Stream.of(
                buildSingleGranularityDataQuery(
                        buildBaseSelectDataQuery(DLOCK_DETAIL_SUM_SQL, "CON_DEADLOCK_" + monitoredDatabase.getId(), ""),
                        nonNullDataIntervals, ONE_SECOND, DATE_COLUMN_DETAILS),
                buildSingleGranularityDataQuery(
                        buildBaseSelectDataQuery(DLOCK_SUM_SQL, "CON_DLOCK_S_TEN_MINUTE_" + monitoredDatabase.getId(),
                                "T"), nonNullDataIntervals, TEN_MINUTES, DATE_COLUMN_SUMMARIES),
                buildSingleGranularityDataQuery(
                        buildBaseSelectDataQuery(DLOCK_SUM_SQL, "CON_DEADLOCK_SAMPLE_SUM_" + monitoredDatabase.getId(),
                                "H"), nonNullDataIntervals, ONE_HOUR, DATE_COLUMN_SUMMARIES),
                buildSingleGranularityDataQuery(
                        buildBaseSelectDataQuery(DLOCK_SUM_SQL, "CON_DEADLOCK_SAMPLE_SUM_" + monitoredDatabase.getId(),
                                "D"), nonNullDataIntervals, ONE_DAY, DATE_COLUMN_SUMMARIES))
                .map(it -> it.orElse(null))
                .collect(new SqlQueryJoiningCollector(UNION_ALL));
        if (dataQuery.isEmpty()) {
            return new DataResult<>();
        }

        // Truncation and WEIGHT follow the first remaining interval's return granularity.
        TimeSliceInterval returnGranularity = nonNullDataIntervals.get(0).getReturnGranularity();
        String truncDateTime = getSqlTranslator().getDateTruncationPhrase(COLUMN_DATE, returnGranularity);

        SqlQuery deadlockCountQuery = dataQuery.get();
        String query = replace(DLOCK_SUMMARY,
                Map.of("truncDateTime", truncDateTime,
                        "weight", String.valueOf(returnGranularity.getIntervalInSeconds()),
                        "unionedSubQueries", deadlockCountQuery.getQuery()));

        List<Record> records = new ArrayList<>();
        // Values come from the V alias, not WAIT, because DLOCK_SUMMARY renames the summed column.
        getJdbcTemplate().query(query, deadlockCountQuery.getParameters(), (RowCallbackHandler) resultSet ->
                records.add(new Record()
                        .setTime(zdtFromTimestamp(resultSet.getTimestamp(COLUMN_DATE)))
                        .setWeight(resultSet.getLong(COLUMN_WEIGHT))
                        .setValue(resultSet.getDouble(COLUMN_VALUE))));

        return new DataResult<>(records);
    }

    /**
     * Runs in a fixed order: the temp table is created, filled with the top-N ids, joined by the
     * main select, optionally used for totals, and then dropped. The drop is in a finally block,
     * so a failing query still cleans up. Ranks are reassigned and records sorted only after
     * cleanup.
     */
    @Override
    public DataResult<Record> getTopWaitTime(MonitoredDatabase monitoredDatabase,
                                             List<DataGranularityInterval> dataIntervals,
                                             WaitTimeRequest request) {
        logger.trace("getTopWaitTime(intervals = [{}], request = [{}])", dataIntervals, request);

        List<DataGranularityInterval> nonNullDataIntervals = filterNullDbIntervals(dataIntervals);
        if (nonNullDataIntervals.isEmpty()) {
            return new DataResult<>();
        }

        List<Record> records;
        // Creation happens before the try block, so a creation failure skips the cleanup.
        String topNWaitTempTable = initTempTable();

        try {
            // Must run before selectTopWaitData, whose query left-joins this table; an empty table
            // would put every row into All others.
            insertTopNWaitIntoTemporaryTable(monitoredDatabase, request, nonNullDataIntervals, topNWaitTempTable);

            records = selectTopWaitData(monitoredDatabase, request, nonNullDataIntervals, topNWaitTempTable);

            // Totals are written into the already-loaded records by matching time, so this needs
            // records to be filled first.
            if (request.isComputeTotalWaitTime()) {
                getTotalWaitTimePerTime(monitoredDatabase, records, request, nonNullDataIntervals);
            }
        } finally {
            cleanTempTable(topNWaitTempTable);
        }
        // SQL_RANK values are sums, not positions; updateRank maps them to 0..n-1 with the largest
        // first.
        updateRank(records);
        // Orders by time, then by rank, so within each bucket the biggest id comes first and All
        // others comes last.
        records.sort(Comparator.comparing(Record::getTime).thenComparing(Record::getRank));
        return new DataResult<>(records);
    }

    /**
     * Reads the detail table once for all requested dimensions, then groups the rows in memory
     * into one result per dimension. The bucket length in seconds from the first interval goes
     * into each result's metadata.
     */
    @Override
    public DataResults<Record> getSecondaryDimensionsWaitTime(MonitoredDatabase monitoredDatabase,
                                                              List<DataGranularityInterval> dataIntervals,
                                                              SecondaryDimensionsWaitTimeRequest request) {
        List<DataGranularityInterval> nonNullDataIntervals = filterNullDbIntervals(dataIntervals);
        if (nonNullDataIntervals.isEmpty()) {
            return new DataResults<>();
        }

        // Each normalized dimension is reduced to its DataDimension; this order is kept in the
        // query columns and in the output results.
        List<DataDimension> requestedDimensions = request.getDimensions().stream()
                .map(NormalizedDataDimension::getDataDimension).collect(Collectors.toList());
        List<WaitTimeRecord> allRecords = queryForSecondaryDimensions(monitoredDatabase, request, requestedDimensions, nonNullDataIntervals);
        long intervalInSec = nonNullDataIntervals.get(0).getReturnGranularity().getIntervalInSeconds();
        return groupRecordsPerDimension(monitoredDatabase, allRecords, requestedDimensions, request.getTopN(), intervalInSec);
    }

    /**
     * One grouped query over the per-second detail table only, so intervals stored at coarser
     * granularities only bound the date range. A row is kept when at least one requested dimension
     * column is non-null, so a record may lack some dimensions.
     */
    private List<WaitTimeRecord> queryForSecondaryDimensions(MonitoredDatabase monitoredDatabase,
                                                             SecondaryDimensionsWaitTimeRequest request,
                                                             List<DataDimension> dimensions,
                                                             List<DataGranularityInterval> dataIntervals) {
        DatabaseType databaseType = monitoredDatabase.getDatabaseType();
        // The same column list is used in the select list and in the group by, and its values are
        // read back by name below.
        String dimensionColumns = dimensions.stream()
                .map(dataDimension -> dataDimension.getDataColumn(databaseType))
                .collect(Collectors.joining(", "));
        String dimensionNotNullCond = dimensions.stream()
                .map(dataDimension -> dataDimension.getDataColumn(databaseType) + " is not null")
                .collect(Collectors.joining(" or "));

        DataGranularityInterval dataInterval = dataIntervals.get(0);

        TimeSliceInterval returnGranularity = dataInterval.getReturnGranularity();
        // Truncates the detail date column D to the first interval's return granularity.
        String truncDateTime = getSqlTranslator().getDateTruncationPhrase("D", returnGranularity);
        SqlQuery dateRangeConditions = getDateRangeConditions(dataIntervals, "D");
        String query =
                "select " + truncDateTime + " as DATEHOUR, " +
                dimensionColumns + ", " +
                "sum(QP)/100.0 as WAIT " +
                "from CONSW_" + monitoredDatabase.getId() + " " +
                "where IZHO = ? and (" + dimensionNotNullCond + ") " +
                "and " + dateRangeConditions.getQuery() + " " +
                "group by " + truncDateTime + ", " + dimensionColumns + " " +
                "order by DATEHOUR";

        // IZHO = ? comes before the date ranges in the SQL text, so the hash is bound first and
        // the date parameters are shifted by one. With two intervals, allParams is [hash, start1,
        // end1, start2, end2].
        Object[] queryParams = dateRangeConditions.getParameters();
        Object[] allParams = new Object[queryParams.length + 1];
        allParams[0] = request.getSqlHash();
        System.arraycopy(queryParams, 0, allParams, 1, queryParams.length);

        List<WaitTimeRecord> result = new ArrayList<>();
        getJdbcTemplate().query(query, allParams, resultSet -> {
            // Dimension values are read by their data column name, the same text used in the
            // select list.
            WaitTimeRecord rec = new WaitTimeRecord(zdtFromTimestamp(resultSet.getTimestamp("DATEHOUR")), resultSet.getDouble("WAIT"));
            for (DataDimension dim : dimensions) {
                rec.addDimension(dim, resultSet.getString(dim.getDataColumn(databaseType)));
            }
            result.add(rec);
        });
        return result;
    }

    /**
     * For each dimension, picks the topN ids by summed wait, keeps per-time sums for them, and
     * collapses every other id into one All others record per time. For example, with A totalling
     * 8, B 4 and C 1 and topN 2, the top ids are [A, B] and C feeds All others with rank 2. Every
     * record gets the time's total across all ids of that dimension.
     */
    private DataResults<Record> groupRecordsPerDimension(MonitoredDatabase monitoredDatabase,
                                                         List<WaitTimeRecord> allRecords,
                                                         List<DataDimension> dimensions,
                                                         int topN,
                                                         long intervalInSec) {
        List<DataResult<Record>> grouped = dimensions.stream().map(dimension -> {
            List<Record> recordsPerDimension = getWaitRecordsPerDimension(allRecords, dimension);
            List<String> topRecordIds = getTopWaitRecordIds(recordsPerDimension, topN);

            // partitioningBy always yields both true and false keys, so both get calls below
            // return a list, possibly empty.
            Map<Boolean, List<Record>> allPartitionedRecords = recordsPerDimension.stream()
                    .collect(partitioningBy(record -> topRecordIds.contains(record.getId())));

            // Names are looked up after the top records are built, so ids are replaced in the
            // records themselves; topRecordIds stays as raw ids.
            List<Record> topRecords = getTopRecordsByTimeInterval(allPartitionedRecords.get(true), topRecordIds);
            lookupRecordNames(monitoredDatabase, dimension, topRecords, topRecordIds);

            List<Record> allOtherRecords = allPartitionedRecords.get(false);
            // All others records are added only after the lookup, so their label is never sent to
            // the lookup table.
            topRecords.addAll(mergeAllOtherRecords(allOtherRecords, topN));
            // The total per time sums every record of the dimension, top and others alike, and is
            // the value each record's total wait is set to.
            Map<ZonedDateTime, Double> totalRecords = recordsPerDimension.stream().collect(Collectors.toMap(Record::getTime, Record::getValue, (v1, v2) -> v1 + v2));
            topRecords.forEach(record -> {
                record.setTotalWaitTime(totalRecords.get(record.getTime()));
            });
            topRecords.sort(Comparator.comparing(Record::getTime).thenComparing(Record::getRank));
            return new DataResult<>(new SecondaryDimensionMetadata(dimension, intervalInSec), topRecords);
        }).collect(toList());
        return new DataResults<>(grouped);
    }

    /**
     * Keeps only records that carry this dimension and turns each one into a Record with the
     * dimension value as id. Different combinations of other dimensions can produce several
     * records for one id and time.
     */
    private List<Record> getWaitRecordsPerDimension(List<WaitTimeRecord> allRecords, DataDimension dimension) {
        return allRecords.stream()
                .filter(rec -> rec.hasDimension(dimension))
                .map(rec -> {
                    Record r = new Record();
                    r.setTime(rec.getDateTime());
                    r.setId(rec.getDimensionValue(dimension));
                    r.setValue(rec.getWait());
                    return r;
                }).collect(toList());
    }

    /**
     * Sums wait per id over all times, sorts by total descending with ties broken by id, and keeps
     * at most topN ids. A 8 and B 8 order as [A, B]; fewer than topN distinct ids simply gives a
     * shorter list.
     */
    private List<String> getTopWaitRecordIds(List<Record> recordsPerDimension, int topN) {
        return recordsPerDimension.stream()
                .collect(Collectors.toMap(Record::getId, Record::getValue, (v1, v2) -> v1 + v2))
                .entrySet().stream()
                .sorted(Comparator.<Map.Entry<String, Double>>comparingDouble(Map.Entry::getValue).reversed().thenComparing(Map.Entry::getKey))
                .limit(topN)
                .map(Map.Entry::getKey)
                .collect(toList());
    }

    /**
     * Groups by time and id, summing duplicates, so each top id appears once per time. Its rank is
     * its index in topRecordIds, with 0 for the largest total.
     */
    private List<Record> getTopRecordsByTimeInterval(List<Record> recordsPerDimension, List<String> topRecordIds) {
        return recordsPerDimension.stream()
                .collect(groupingBy(Record::getTime, Collectors.toMap(Record::getId, Record::getValue, (v1, v2) -> v1 + v2)))
                .entrySet().stream().map(entry -> {
                    ZonedDateTime time = entry.getKey();
                    return entry.getValue().entrySet().stream().map(e -> {
                        Record r2 = new Record();
                        r2.setTime(time);
                        r2.setId(e.getKey());
                        r2.setValue(e.getValue());
                        r2.setRank(topRecordIds.indexOf(e.getKey()));
                        return r2;
                    }).collect(toList());
                }).flatMap(List::stream).collect(toList());
    }

    /**
     * For named dimensions, replaces each top record's id with the NAME from the dimension's
     * lookup table. The ids are joined into the IN list unquoted. An id with no lookup row keeps
     * its raw value; with no top records, no query runs.
     */
    private void lookupRecordNames(MonitoredDatabase monitoredDatabase, DataDimension dimension, List<Record> topRecords, List<String> topRecordIds) {
        DatabaseType databaseType = monitoredDatabase.getDatabaseType();
        if (!topRecords.isEmpty() && dimension.isNamedDimension(databaseType)) {
            String lookupTable = dimension.getLookupTable(monitoredDatabase.getId().toString(), databaseType);
            String ids = String.join(",", topRecordIds);
            String lookupSql = "select ID, NAME from " + lookupTable + " where ID in (" + ids + ")";
            Map<String, String> lookups = new HashMap<>();
            getJdbcTemplate().query(lookupSql, resultSet -> {
                lookups.put(resultSet.getString("ID"), resultSet.getString("NAME"));
            });

            topRecords.forEach(rec -> {
                String id = rec.getId();
                rec.setId(lookups.getOrDefault(id, id));
            });
        }
    }

    /**
     * One All others record per time, summing all non-top values. Rank topN places it after every
     * top id, whose ranks run from 0 to topN-1.
     */
    private List<Record> mergeAllOtherRecords(List<Record> allOtherRecords, int topN) {
        return allOtherRecords.stream()
                .collect(groupingBy(Record::getTime, Collectors.summingDouble(Record::getValue))).entrySet()
                .stream().map(entry -> {
                    Record allOtherRecord = new Record();
                    allOtherRecord.setId(ALL_OTHERS);
                    allOtherRecord.setTime(entry.getKey());
                    allOtherRecord.setValue(entry.getValue());
                    allOtherRecord.setRank(topN);
                    return allOtherRecord;
                }).collect(toList());
    }

    /**
     * Reassigns ranks so that the series with the highest rank value gets rank 0.
     *
     * @param records list of records
     */
    private void updateRank(List<Record> records) {
        // Relies on each id carrying one rank value; if an id has several, the first seen wins.
        logger.trace("updateRank(records = [{}])", records);

        // Sorts the ids by rank value ascending. With X 50, Y 20 and All others -1, the order is
        // [All others, Y, X].
        List<String> orderedRecords = records.stream()
                .collect(toMap(Record::getId, Record::getRank, (v1, v2) -> v1))
                .entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .collect(toList());

        // Index i is given to the id at position size-1-i, so the order is reversed. In the
        // example, X gets 0, Y gets 1 and All others gets 2.
        Map<String, Integer> orderMap = IntStream.range(0, orderedRecords.size())
                .boxed()
                .collect(toMap((i) -> orderedRecords.get(orderedRecords.size() - i - 1), i -> i));

        // Every record of an id gets the same new rank, which the caller uses as a sort key within
        // each time.
        records.forEach(record -> record.setRank(orderMap.get(record.getId())));
    }

    /**
     * Fills in only the table name and PERIOD literal; the open where clause still needs the date
     * range appended.
     */
    private String buildBaseSelectDataQuery(String summaryQuery, String tableName, String period) {
        return replace(summaryQuery, Map.of("TABLE_NAME", tableName, "period", period));
    }

    /**
     * Runs the main top-N query joined with the filled temp table. It returns one Record per time
     * bucket and per top id or All others, with the raw SQL_RANK in rank. When a secondary
     * dimension is requested, data are filtered by the request's hash and grouped by the secondary
     * dimension's column.
     */
    private List<Record> selectTopWaitData(MonitoredDatabase monitoredDatabase,
                                           WaitTimeRequest request,
                                           List<DataGranularityInterval> nonNullDataIntervals,
                                           String topNWaitTempTable) {
        Long sqlHash = request.getSqlHash();
        DataDimension primaryDimension = request.getDimension().getDataDimension();
        DataDimension secondaryDimension = request.isSecondaryDimension() ? request.getSecondaryDimension().getDataDimension() : null;
        logger.trace("selectTopWaitData(monitoredDatabase = [{}], dataIntervals = [{}], sqlHash = [{}], " +
                "primaryDimension = [{}], secondaryDimension = [{}],topNWaitTempTable = [{}]))",
                monitoredDatabase, nonNullDataIntervals, sqlHash, primaryDimension, secondaryDimension, topNWaitTempTable);
        TimeSliceInterval returnGranularity = nonNullDataIntervals.get(0).getReturnGranularity();
        // Computed but not substituted into the outer template; the truncation inside each
        // subquery is built per granularity by buildTopWaitDataQuery.
        String truncDateTime = getSqlTranslator().getDateTruncationPhrase(COLUMN_DATE, returnGranularity);

        Optional<SqlQuery> waitQuery;
        if (secondaryDimension != null) {
            waitQuery = getSelectDataFilteredBySql(monitoredDatabase, nonNullDataIntervals, request,
                    TOP_WAIT_TIME_DETAIL, TOP_WAIT_TIME_SUM);
        } else {
            waitQuery = getSelectDataSql(monitoredDatabase, nonNullDataIntervals, primaryDimension,
                    TOP_WAIT_TIME_DETAIL, TOP_WAIT_TIME_SUM);
        }
        if (waitQuery.isEmpty()) {
            return Collections.emptyList();
        }

        // Names come from the dimension that the rows are grouped by, which is the secondary one
        // when present.
        DataDimension dimensionForLookup = secondaryDimension != null ? secondaryDimension : primaryDimension;
        boolean isDimensionNamed = dimensionForLookup.isNamedDimension(monitoredDatabase.getDatabaseType());
        String lookupTable = isDimensionNamed
                ? dimensionForLookup.getLookupTable(monitoredDatabase.getId().toString(), monitoredDatabase.getDatabaseType())
                : "";

        SqlQuery topWaitTimeQuery = waitQuery.get();
        // StrSubstitutor also resolves variables inside substituted values, so dbId fills the
        // CONSW_${dbId} left in the detail subquery. Without a lookup table, the three lookup
        // placeholders become empty and the query groups by DATEHOUR and TopN.ID only.
        String query = replace(TOP_WAIT_TOP_N_QUERY,
                Map.ofEntries(Map.entry("dbId", monitoredDatabase.getId().toString()),
                        Map.entry("TEMP_TABLE_NAME", topNWaitTempTable),
                        Map.entry("truncDateTime", truncDateTime),
                        Map.entry("coalesceFn", getSqlTranslator().getCoalesceFunction()),
                        Map.entry("ALL_OTHERS_ID", "-999999"),
                        Map.entry("ALL_OTHERS_NAME", ALL_OTHERS),
                        Map.entry("LOOKUP_TABLE_NAME", lookupTable),
                        Map.entry("TOP_WAIT_LOOKUP_TABLE", isDimensionNamed ? TOP_WAIT_LOOKUP_TABLE : ""),
                        Map.entry("TOP_WAIT_LOOKUP_COLUMN", isDimensionNamed ? TOP_WAIT_LOOKUP_COLUMN : ""),
                        Map.entry("TOP_WAIT_LOOKUP_COLUMN_NAME", isDimensionNamed ? TOP_WAIT_LOOKUP_COLUMN_NAME : ""),
                        Map.entry("weight", String.valueOf(returnGranularity.getIntervalInSeconds())),
                        Map.entry("topWaitTimeData", topWaitTimeQuery.getQuery())));

        List<Record> records = new ArrayList<>();
        // Named dimensions read LABEL, where the SQL already applied the All others fallback;
        // otherwise the raw ID is read.
        String idColumn = isDimensionNamed ? COLUMN_LABEL : COLUMN_ID;
        getJdbcTemplate().query(query, topWaitTimeQuery.getParameters(), resultSet -> {
            String id = resultSet.getString(idColumn);

            // Unnamed dimensions get the coalesced ALL_OTHERS_ID back as text, so it is turned
            // into the All others label here.
            if (!isDimensionNamed && "-999999".equalsIgnoreCase(id)) {
                id = ALL_OTHERS;
            }
            records.add(new Record()
                    .setTime(zdtFromTimestamp(resultSet.getTimestamp(COLUMN_DATE)))
                    .setWeight(resultSet.getLong(COLUMN_WEIGHT))
                    .setValue(resultSet.getDouble(COLUMN_WAIT))
                    .setId(id)
                    .setRank(resultSet.getDouble(COLUMN_RANK)));
        });
        return records;
    }

    /**
     * Runs the per-time total-wait query and writes each row's total into every record with the
     * same time. Each result row scans the whole record list. No query runs when
     * getTotalWaitDataFilteredBySql returns empty, for example without a hash, so totals stay
     * unset.
     */
    private void getTotalWaitTimePerTime(MonitoredDatabase monitoredDatabase, List<Record> topWaitTimeRecords,
                                         WaitTimeRequest request, List<DataGranularityInterval> nonNullDataIntervals) {
        DataDimension dataDimension = request.getDimension().getDataDimension();
        Long sqlHash = request.getSqlHash();
        logger.trace("getTotalWaitTimePerTime(records = [{}], monitoredDatabase = [{}], " +
                        "dataIntervals = [{}], dataDimension = [{}],sqlHash = [{}])",
                topWaitTimeRecords, monitoredDatabase, nonNullDataIntervals,
                dataDimension, sqlHash);
        Optional<SqlQuery> waitQuery = getTotalWaitDataFilteredBySql(monitoredDatabase, nonNullDataIntervals,
                dataDimension, sqlHash);
        if (waitQuery.isPresent()) {
            SqlQuery totalWaitTimeQuery = waitQuery.get();
            // The detail template still holds CONSW_${dbId}, which only this substitution
            // resolves.
            String query = replace(totalWaitTimeQuery.getQuery(), Map.of("dbId", monitoredDatabase.getId().toString()));
            getJdbcTemplate().query(query, totalWaitTimeQuery.getParameters(), resultSet -> {
                topWaitTimeRecords.forEach(record -> {
                    // The forEach lambda cannot throw the checked SQLException, so a failure is
                    // logged and only that record comparison is skipped.
                    try {
                        if (record.getTime().equals(zdtFromTimestamp(resultSet.getTimestamp(COLUMN_DATE)))) {

                            record.setTotalWaitTime(resultSet.getDouble(COLUMN_WAIT));
                        }
                    } catch (SQLException e) {
                        logger.error("Cannot collect total wait time data per time", e);
                    }
                });
            });
        }
    }

    /**
     * Unfiltered top-N data. The detail subquery groups by the dimension's data column, while
     * summary subqueries use the ten-minute or hourly summary table and its ID column. The daily
     * subquery reuses the hourly table name and is selected by PERIOD 'D'. No hash condition is
     * added.
     */
    private Optional<SqlQuery> getSelectDataSql(MonitoredDatabase monitoredDatabase,
                                                List<DataGranularityInterval> dataIntervals, DataDimension dataDimension,
                                                String waitTimeDetailSql, String waitTimeSumSql) {
        logger.trace("getSelectDataSql(monitoredDatabase = [{}], dataIntervals = [{}], " +
                        "dataDimension = [{}], waitTimeDetailSql = [{}], waitTimeSumSql = [{}])",
                monitoredDatabase, dataIntervals, dataDimension, waitTimeDetailSql, waitTimeSumSql);

        DatabaseType databaseType = monitoredDatabase.getDatabaseType();
        return Stream.of(
                buildTopWaitDataQuery(waitTimeDetailSql, dataIntervals, ONE_SECOND, "",
                        dataDimension.getDataColumn(databaseType), DATE_COLUMN_DETAILS, ""),
                buildTopWaitDataQuery(waitTimeSumSql, dataIntervals, TEN_MINUTES,
                        dataDimension.getTenMinuteSummaryTableName(monitoredDatabase.getId().toString(), databaseType),
                        dataDimension.getSummaryTableIDColumn(databaseType),
                        DATE_COLUMN_SUMMARIES, "T"),
                buildTopWaitDataQuery(waitTimeSumSql, dataIntervals, ONE_HOUR,
                        dataDimension.getHourlySummaryTableName(monitoredDatabase.getId().toString(), databaseType),
                        dataDimension.getSummaryTableIDColumn(databaseType),
                        DATE_COLUMN_SUMMARIES, "H"),
                buildTopWaitDataQuery(waitTimeSumSql, dataIntervals, ONE_DAY,
                        dataDimension.getHourlySummaryTableName(monitoredDatabase.getId().toString(), databaseType),
                        dataDimension.getSummaryTableIDColumn(databaseType),
                        DATE_COLUMN_SUMMARIES, "D"))
                .map(it -> it.orElse(null))
                .collect(new SqlQueryJoiningCollector(UNION_ALL));
    }

    /**
     * Top-N data for a secondary dimension, with the primary dimension's column required to equal
     * the request's hash. Only a WAIT or PLAN secondary reads summary tables: WAIT uses the
     * primary dimension's tables and PLAN uses the plan tables. Any other secondary reads only
     * per-second detail, so intervals stored coarser add nothing.
     */
    private Optional<SqlQuery> getSelectDataFilteredBySql(MonitoredDatabase monitoredDatabase,
                                                          List<DataGranularityInterval> dataIntervals,
                                                          WaitTimeRequest request,
                                                          String waitTimeDetailSql, String waitTimeSumSql) {
        Integer monitoredDatabaseId = monitoredDatabase.getId();
        // The hash is bound below as the single parameter of the condition on the primary
        // dimension's column.
        long sqlHash = request.getSqlHash();
        DataDimension dataDimension = request.getDimension().getDataDimension();
        DataDimension secondaryDataDimension = request.getSecondaryDimension().getDataDimension();
        logger.trace("getSelectDataFilteredBySql(monitoredDatabase = [{}], dataIntervals = [{}], "+
                "sqlHash = [{}], primaryDimension = [{}], secondaryDimension = [{}], " +
                "waitTimeDetailSql = [{}], waitTimeSumSql = [{}]))",
                monitoredDatabase, dataIntervals, sqlHash, dataDimension, secondaryDataDimension, waitTimeDetailSql, waitTimeSumSql);

        DatabaseType databaseType = monitoredDatabase.getDatabaseType();
        if (secondaryDataDimension == DataDimension.WAIT || secondaryDataDimension == DataDimension.PLAN) {
            DataDimension summaryDimension;
            if (secondaryDataDimension == DataDimension.WAIT) {
                summaryDimension = dataDimension;
            } else if (secondaryDataDimension == DataDimension.PLAN) {
                summaryDimension = secondaryDataDimension;
            } else {
                throw new UnsupportedOperationException("Summarized data for dimension " + secondaryDataDimension.getDescription() + " cannot be filtered by SQL hash.");
            }
            // In summaries, DIM_COLUMN is the secondary dimension's ID column and the hash is
            // matched against the primary's ID column.
            String dimensionSummaryIdColumn = dataDimension.getSummaryTableIDColumn(databaseType);
            String waitSummaryIdColumn = secondaryDataDimension.getSummaryTableIDColumn(databaseType);
            // Each subquery's parameters are its date ranges followed by the hash, and the
            // collector concatenates them in this stream order.
            return Stream.of(
                    buildTopWaitDataQuery(waitTimeDetailSql, dataIntervals, ONE_SECOND, "",
                            secondaryDataDimension.getDataColumn(databaseType), dataDimension.getDataColumn(databaseType), DATE_COLUMN_DETAILS, "",
                            sqlHash),
                    buildTopWaitDataQuery(waitTimeSumSql, dataIntervals, TEN_MINUTES,
                            summaryDimension.getTenMinuteSummaryTableName(monitoredDatabaseId.toString(), databaseType),
                            waitSummaryIdColumn, dimensionSummaryIdColumn, DATE_COLUMN_SUMMARIES, "T",
                            sqlHash),
                    buildTopWaitDataQuery(waitTimeSumSql, dataIntervals, ONE_HOUR,
                            summaryDimension.getHourlySummaryTableName(monitoredDatabaseId.toString(), databaseType),
                            waitSummaryIdColumn, dimensionSummaryIdColumn, DATE_COLUMN_SUMMARIES, "H",
                            sqlHash),
                    buildTopWaitDataQuery(waitTimeSumSql, dataIntervals, ONE_DAY,
                            summaryDimension.getHourlySummaryTableName(monitoredDatabaseId.toString(), databaseType),
                            waitSummaryIdColumn, dimensionSummaryIdColumn, DATE_COLUMN_SUMMARIES, "D",
                            sqlHash))
                    .map(it -> it.orElse(null))
                    .collect(new SqlQueryJoiningCollector(UNION_ALL));

        } else {
            // A single detail subquery, grouped by the secondary's data column and filtered on the
            // primary's data column.
            return buildTopWaitDataQuery(waitTimeDetailSql, dataIntervals, ONE_SECOND, "",
                    secondaryDataDimension.getDataColumn(databaseType), dataDimension.getDataColumn(databaseType), DATE_COLUMN_DETAILS, "",
                    sqlHash);
        }
    }

    /**
     * Builds per-time totals filtered by the hash over all four granularities, wrapped in
     * WAIT_TIME_GROUP_BY_DATE so each time appears once. With a null hash, every builder returns
     * empty, so the result is empty.
     */
    private Optional<SqlQuery> getTotalWaitDataFilteredBySql(MonitoredDatabase monitoredDatabase,
                                                             List<DataGranularityInterval> dataIntervals,
                                                             DataDimension dataDimension,
                                                             Long sqlHash) {
        logger.trace("getTotalWaitDataFilteredBySql(monitoredDatabase = [{}], dataIntervals = [{}], " +
                        "dataDimension = [{}], totalWitTimeDetailSql = [{}], " +
                        "totalWaitTimeSumSql = [{}]), sqlHash = [{}])",
                monitoredDatabase, dataIntervals, dataDimension, TOTAL_WAIT_TIME_DETAIL,
                TOTAL_WAIT_TIME_SUM, sqlHash);
        DatabaseType databaseType = monitoredDatabase.getDatabaseType();
        // Each builder takes the dimension's column as the hash column, so totals cover every
        // value of the grouped dimension that matches the hash.
        Optional<SqlQuery> allTotalWaitQuery = Stream.of(
                buildTotalWaitDataQuery(TOTAL_WAIT_TIME_DETAIL, dataIntervals, ONE_SECOND, "",
                        dataDimension.getDataColumn(databaseType), DATE_COLUMN_DETAILS, "", sqlHash),
                buildTotalWaitDataQuery(TOTAL_WAIT_TIME_SUM, dataIntervals, TEN_MINUTES,
                        dataDimension.getTenMinuteSummaryTableName(monitoredDatabase.getId().toString(), databaseType),
                        dataDimension.getSummaryTableIDColumn(databaseType),
                        DATE_COLUMN_SUMMARIES, "T", sqlHash),
                buildTotalWaitDataQuery(TOTAL_WAIT_TIME_SUM, dataIntervals, ONE_HOUR,
                        dataDimension.getHourlySummaryTableName(monitoredDatabase.getId().toString(), databaseType),
                        dataDimension.getSummaryTableIDColumn(databaseType),
                        DATE_COLUMN_SUMMARIES, "H", sqlHash),
                buildTotalWaitDataQuery(TOTAL_WAIT_TIME_SUM, dataIntervals, ONE_DAY,
                        dataDimension.getHourlySummaryTableName(monitoredDatabase.getId().toString(), databaseType),
                        dataDimension.getSummaryTableIDColumn(databaseType),
                        DATE_COLUMN_SUMMARIES, "D", sqlHash))
                .map(it -> it.orElse(null))
                .collect(new SqlQueryJoiningCollector(UNION_ALL));
        // Only the query text is wrapped; the parameters pass through unchanged because the
        // wrapper adds no placeholders.
        if (allTotalWaitQuery.isPresent()) {
            String query = replace(WAIT_TIME_GROUP_BY_DATE,
                    Map.of("unionQuery", allTotalWaitQuery.get().getQuery()));
            return Optional.of(new SqlQuery(query, allTotalWaitQuery.get().getParameters()));
        } else {
            return allTotalWaitQuery;
        }
    }

    /**
     * Inserts the top N dimension ids by total wait time into the temporary table.
     */
    private void insertTopNWaitIntoTemporaryTable(MonitoredDatabase monitoredDatabase,
                                                  WaitTimeRequest request,
                                                  List<DataGranularityInterval> dataIntervals,
                                                  String topNWaitTempTable) {
        // Chooses the same filtered or unfiltered data source as selectTopWaitData. The ids
        // inserted here must line up with the DIM values the main query joins on.
        boolean isSecondaryDataDimension = request.isSecondaryDimension();
        DataDimension dataDimension = request.getDimension().getDataDimension();
        int topN = request.getTopN();
        Long sqlHash = request.getSqlHash();
        logger.trace("insertTopNWaitIntoTemporaryTable(monitoredDatabase = [{}], dataIntervals = [{}], " +
                        "dataDimension = [{}], isSecondaryDataDimension = [{}], " +
                        "topN = [{}]), sqlHash = [{}])",
                monitoredDatabase, dataIntervals, dataDimension, isSecondaryDataDimension,
                topN, sqlHash);

        Optional<SqlQuery> waitQuery;
        if (isSecondaryDataDimension) {
            waitQuery = getSelectDataFilteredBySql(monitoredDatabase, dataIntervals, request,
                    TOP_WAIT_TOP_N_TIME_DETAIL, TOP_WAIT_TOP_N_TIME_SUM);
        } else {
            waitQuery = getSelectDataSql(monitoredDatabase, dataIntervals, dataDimension, TOP_WAIT_TOP_N_TIME_DETAIL,
                    TOP_WAIT_TOP_N_TIME_SUM);
        }
        // Without any subquery nothing is inserted, and the later join puts every row into All
        // others.
        if (waitQuery.isEmpty()) {
            return;
        }
        SqlQuery topWaitQuery = waitQuery.get();
        // createTopNFilterQuery wraps the descending-ordered sum with the database's own row limit
        // for topN. The dbId entry resolves CONSW_${dbId} inside the nested detail text.
        String query = replace(TOP_WAIT_TOP_N_INSERT_INTO_TEMP,
                Map.of("dbId", monitoredDatabase.getId().toString(),
                        "TEMP_TABLE_NAME", topNWaitTempTable,
                        "topNWaitTimeData", topWaitQuery.getQuery(),
                        "TOP_WAIT_TOP_N_HASHES", getSqlTranslator().createTopNFilterQuery(TOP_WAIT_TOP_N_HASHES, topN)));
        // Runs as an update because it is an insert-select; the data parameters bind in the order
        // of the union's subqueries.
        getJdbcTemplate().update(query, topWaitQuery.getParameters());
    }

    private List<DataGranularityInterval> filterNullDbIntervals(List<DataGranularityInterval> dataIntervals) {
        return HybridDataUtils.filterEmptyDbIntervals(dataIntervals);
    }

    /**
     * Like buildTopWaitDataQuery but with no dimension grouping, and it requires a hash. With no
     * interval at this granularity, or a null hash, it returns empty so the subquery is left out
     * of the union.
     */
    private Optional<SqlQuery> buildTotalWaitDataQuery(String query, List<DataGranularityInterval> dataIntervals,
                                                       TimeSliceInterval timeUnit, String tableName,
                                                       String dataQueryColumn, String dateColumnName,
                                                       String period, Long sqlHash) {
        logger.trace("buildTotalWaitDataQuery(query = [{}], intervals = [{}], timeUnit = [{}], " +
                        "tableName = [{}], dataQueryColumn = [{}], dateColumnName = [{}], period = [{}]), " +
                        "sqlHash = [{}])",
                query, dataIntervals, timeUnit, tableName, dataQueryColumn, dateColumnName, period, sqlHash);
        List<DataGranularityInterval> rangesForDBGranularity = filterDBGranularity(dataIntervals, timeUnit);
        if (rangesForDBGranularity == null || rangesForDBGranularity.isEmpty()) {
            return Optional.empty();
        }

        // The truncation uses the return granularity of the first interval at this storage
        // granularity.
        TimeSliceInterval returnGranularity = rangesForDBGranularity.get(0).getReturnGranularity();
        String truncDateTime = getSqlTranslator().getDateTruncationPhrase(dateColumnName, returnGranularity);
        SqlQuery dateRangeConditions = getDateRangeConditions(rangesForDBGranularity, dateColumnName);
        String sqlHashCondition = "";
        Optional<SqlQuery> hashCondition = getSqlHashCondition(sqlHash, dataQueryColumn);
        if (hashCondition.isEmpty()) {
            return Optional.empty();
        }

        sqlHashCondition = hashCondition.get().getQuery();
        // Date parameters come first and the hash last, matching the order of their placeholders
        // in the template.
        Object[] parameters = Stream.concat(Arrays.stream(dateRangeConditions.getParameters()),
                Arrays.stream(hashCondition.get().getParameters())).toArray(Object[]::new);

        query = replace(query, Map.of("TABLE_NAME", tableName,
                "DATE_COLUMN", dateColumnName,
                "period", period,
                "truncDateTime", truncDateTime,
                "dateRangeConditions", dateRangeConditions.getQuery(),
                "SINGLE_SQL_HASH", sqlHashCondition));
        return Optional.of(new SqlQuery(query, parameters));
    }

    /**
     * No hash filter: a null hash makes getSqlHashCondition return empty, so SINGLE_SQL_HASH
     * becomes empty.
     */
    private Optional<SqlQuery> buildTopWaitDataQuery(String query, List<DataGranularityInterval> dataIntervals,
                                                     TimeSliceInterval timeUnit, String tableName,
                                                     String dataDimColumn, String dateColumnName,
                                                     String period) {
        return buildTopWaitDataQuery(query, dataIntervals, timeUnit, tableName, dataDimColumn,
                null, dateColumnName, period, null);
    }

    /**
     * Fills a top-wait template for the intervals stored at timeUnit only, returning empty when
     * there are none. Parameters are the date bounds in interval order, followed by the hash when
     * one is given. Two intervals plus a hash bind [start1, end1, start2, end2, hash].
     */
    private Optional<SqlQuery> buildTopWaitDataQuery(String query, List<DataGranularityInterval> dataIntervals,
                                                     TimeSliceInterval timeUnit, String tableName,
                                                     String dataDimColumn, String dataQueryColumn,
                                                     String dateColumnName, String period, Long sqlHash) {
        logger.trace("buildTopWaitDataQuery(query = [{}], intervals = [{}], timeUnit = [{}], " +
                "tableName = [{}], dataDimColumn = [{}], dataQueryColumn = [{}], dateColumnName = [{}], " +
                "period = [{}]), sqlHash = [{}])",

                query, dataIntervals, timeUnit, tableName, dataDimColumn, dataQueryColumn, dateColumnName, period, sqlHash);
        List<DataGranularityInterval> rangesForDBGranularity = filterDBGranularity(dataIntervals, timeUnit);
        if (rangesForDBGranularity == null || rangesForDBGranularity.isEmpty()) {
            return Optional.empty();
        }

        TimeSliceInterval returnGranularity = rangesForDBGranularity.get(0).getReturnGranularity();
        // Truncation is applied to this granularity's own date column, so detail and summary rows
        // land in the same buckets in the outer query.
        String truncDateTime = getSqlTranslator().getDateTruncationPhrase(dateColumnName, returnGranularity);
        SqlQuery dateRangeConditions = getDateRangeConditions(rangesForDBGranularity, dateColumnName);
        String sqlHashCondition = "";
        Object[] parameters = dateRangeConditions.getParameters();
        Optional<SqlQuery> hashCondition = getSqlHashCondition(sqlHash, dataQueryColumn);
        if (hashCondition.isEmpty()) {
            sqlHashCondition = "";
            parameters = dateRangeConditions.getParameters();
        } else {
            sqlHashCondition = hashCondition.get().getQuery();
            parameters = Stream.concat(Arrays.stream(dateRangeConditions.getParameters()),
                    Arrays.stream(hashCondition.get().getParameters())).toArray(Object[]::new);
        }

        // Map.of rejects null values, so tableName and period must be non-null; detail callers
        // pass empty strings for them.
        query = replace(query, Map.of("TABLE_NAME", tableName,
                "DIM_COLUMN", dataDimColumn,
                "DATE_COLUMN", dateColumnName,
                "period", period,
                "truncDateTime", truncDateTime,
                "dateRangeConditions", dateRangeConditions.getQuery(),
                "SINGLE_SQL_HASH", sqlHashCondition));
        return Optional.of(new SqlQuery(query, parameters));
    }

    /**
     * Appends the date condition for the intervals stored at timeUnit to a base query whose where
     * clause is left open. It returns empty when no interval matches, so that granularity drops
     * out of the union.
     */
    private Optional<SqlQuery> buildSingleGranularityDataQuery(String query, List<DataGranularityInterval> dataIntervals, TimeSliceInterval timeUnit, String dateColumnName) {
        logger.trace("buildSingleGranularityDataQuery(query = [{}], intervals = [{}], timeUnit = [{}], dateColumnName = [{}])",
                query, dataIntervals, timeUnit, dateColumnName);
        List<DataGranularityInterval> rangesForDBGranularity = filterDBGranularity(dataIntervals, timeUnit);
        if (rangesForDBGranularity == null || rangesForDBGranularity.isEmpty()) {
            return Optional.empty();
        }

        SqlQuery dateRangeConditions = getDateRangeConditions(rangesForDBGranularity, dateColumnName);
        return Optional.of(new SqlQuery(query + dateRangeConditions.getQuery(), dateRangeConditions.getParameters()));
    }

    /**
     * A null hash yields no condition. Otherwise the template names dataQueryColumn and binds the
     * hash as its one parameter.
     */
    private Optional<SqlQuery> getSqlHashCondition(Long sqlHash, String dataQueryColumn) {
        logger.trace("getSqlHashCondition(sqlHash = [{}], dataQueryColumn = [{}])", sqlHash, dataQueryColumn);
        if (sqlHash == null) {
            return Optional.empty();
        } else {
            String query = replace(SQL_HASH_CONDITION, Map.of("SQL_HASH_COLUMN", dataQueryColumn));
            return Optional.of(new SqlQuery(query, new Object[]{sqlHash}));
        }
    }

    /**
     * Builds one OR-joined, parenthesized group with a half-open range per interval, and binds
     * start and end times in list order. Two ranges on D give ((D >= ? and D < ?) or (D >= ? and D
     * < ?)) with [start1, end1, start2, end2].
     */
    private SqlQuery getDateRangeConditions(List<DataGranularityInterval> ranges, String dateColumnName) {
        logger.trace("getDateRangeConditions(ranges = [{}], dateColumnName = [{}])", ranges, dateColumnName);

        Timestamp[] arguments = new Timestamp[2 * ranges.size()];
        for (int i = 0; i < ranges.size(); i++) {
            arguments[2 * i] = new Timestamp(DateTimeUtils.zdtToMillis(ranges.get(i).getIntervalStart()));
            arguments[2 * i + 1] = new Timestamp(DateTimeUtils.zdtToMillis(ranges.get(i).getIntervalEnd()));
        }
        String query = replace(DATE_RANGE_CONDITION, Map.of("DATE_COLUMN", dateColumnName));
        // The outer parentheses keep the ORs together when the group is followed by "and"
        // conditions.
        String result = "(" + StringUtils.repeat(query, " or ", ranges.size()) + ")";
        return new SqlQuery(result, (Object[]) arguments);
    }

    /**
     * Keeps the intervals whose storage granularity is the given constant, compared by identity;
     * intervals with no storage granularity are dropped. A null or empty input gives an empty
     * list.
     */
    private List<DataGranularityInterval> filterDBGranularity(List<DataGranularityInterval> dataIntervals,
                                                              TimeSliceInterval dbGranularity) {
        if (dataIntervals == null || dataIntervals.isEmpty()) {
            return Collections.emptyList();
        }
        return dataIntervals.stream()
                .filter(interval -> interval.getDbGranularity() != null && interval.getDbGranularity() == dbGranularity)
                .collect(Collectors.toList());
    }

    /**
     * Creates the temp table through the dialect's prepare statements. The lambda ignores its
     * arguments and takes the translator's own flags for which preparation errors to ignore. It
     * returns the resolved name for later queries and cleanup.
     */
    private String initTempTable() {
        logger.trace("initTempTable()");
        SQLTranslator sqlTranslator = getSqlTranslator();

        String topNWaitTempTable = getSqlTranslator().getTemporaryTableName(TEMP_TABLE_NAME);
        handleTempTable(topNWaitTempTable, sqlTranslator::getTempTablePrepareSQL,
                (tableName, isPermanent) -> sqlTranslator.ignoreTempTablePreparationErrors());
        logger.trace("temp table [{}] created:)", topNWaitTempTable);
        return topNWaitTempTable;
    }

    /**
     * Drops or clears the temp table with the dialect's cleanup statements. It ignores only the
     * failures the translator flags for the same name and permanence.
     */
    private void cleanTempTable(String topNWaitTempTable) {
        logger.trace("cleanTempTable(tableName = [{}])", topNWaitTempTable);
        SQLTranslator sqlTranslator = getSqlTranslator();
        handleTempTable(topNWaitTempTable, sqlTranslator::getTempTableCleanupSQL,
                sqlTranslator::ignoreTempTableCleanupErrors);
        logger.trace("temp table [{}] cleaned", topNWaitTempTable);
    }

    /**
     * Runs the generated statements in order. A DataAccessException is rethrown unless the flag at
     * the same index says to ignore it, so both arrays must have the same length. A MySQL
     * repository is passed as permanent so the translator can produce statements for that case.
     */
    private void handleTempTable(String topNWaitTempTable, BiFunction<String, Boolean, String[]> f1, BiFunction<String, Boolean, boolean[]> f2) {
        boolean isPermanent = getRepositoryDatabaseType() == DatabaseType.MYSQL;
        String[] queries = f1.apply(topNWaitTempTable, isPermanent);
        boolean[] ignoreExceptions = f2.apply(topNWaitTempTable, isPermanent);
        logger.trace("executing temp table queries with parameters: tableName[{}], isPermanent[{}], ignoreEx[{}]",
                topNWaitTempTable, isPermanent, ignoreExceptions);
        for (int i = 0; i < queries.length; i++) {
            try {
                getJdbcTemplate().update(queries[i]);
            } catch (DataAccessException e) {
                if (!ignoreExceptions[i]) {
                    logger.warn("Failed to execute temp table query: {}", queries[i], e);
                    throw e;
                }
            }
        }
    }
}
