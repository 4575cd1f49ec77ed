/*
 * Reads blocking-session time series (wait time, and root-blocker time where present) for one
 * monitored database and turns the rows into Record lists. SQL is built from the string templates
 * by StrSubstitutor.replace, which also resolves placeholders nested inside substituted values, so
 * a value such as "${DT_TRUNC_TIME} as DATEHOUR" still expands. The two public entry points choose
 * a path from the request dimension and the interval properties. The paths are a temp-table top-N
 * query, an in-memory top-N over the parent service's root-blocker data, or a single-series query
 * for one SQL hash. Every path ends in updateRank, and the by-SQL path also ends in
 * updateTotalWaitTime.
 */
package com.zaltadex.iwc.data.timeseries.dao;

import com.zaltadex.idc.database.blocking.domain.RootBlockerDimensionTime;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.core.dao.TempTableResource;
import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.requests.BlockingDataRequest;
import com.zaltadex.iwc.data.services.requests.WaitTimeRequest;
import com.zaltadex.iwc.data.timeseries.IntervalsProperties;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.data.timeseries.service.AbstractBlockingService;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.sql.ResultSet;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

import static com.zaltadex.iwc.data.HybridDataUtils.filterEmptyDbIntervals;
import static com.zaltadex.iwc.data.NormalizedDataDimension.ROOT_BLOCKERS;
import static com.zaltadex.iwc.data.NormalizedDataDimension.WAITERS;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_HOUR;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_SECOND;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.TEN_MINUTES;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.summingDouble;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;
import static org.apache.commons.lang3.text.StrSubstitutor.replace;

/**
 * The DAO implementation to manage blocking session data.
 */
public class BlockingDaoImpl extends AbstractBlockingService implements BlockingDao {

    /**
     * Name handed to getNewTempTableResourceManager in selectTopNFromDatabase; the real table name
     * used in SQL comes back from tempTable.getTableName(0).
     */
    private static final String TEMP_TABLE_NAME = "CONDATA1_TEMP";
    /**
     * Temp-table resource name for selectTopNBlockersFromDatabaseBySQL, kept apart from
     * TEMP_TABLE_NAME so the two top-N paths use different resources.
     */
    private static final String TEMP_TABLE_NAME_BY_SQL = "CONDATA2_TEMP";
    private static final String COLUMN_RANK = "BLOCKING_RANK";
    /**
     * Fixed id given to every record of a summed root-blocker series, so all of those records form
     * one series.
     */
    private static final String ROOT_BLOCKER_LABEL = "Total Impact as Root Blocker";
    /**
     * Fixed id for aggregated waiter records in selectDataFromDatabaseBySql.
     */
    private static final String WAITER_LABEL = "Total Time Blocked";

    // Sums wait time and root blocker time per time bucket and dimension
    @Language("SQL")
    private static final String TOP_ROOT_BLOCKER_SUM_DATA = "select ${TRUNC_TIME} as DATEHOUR, D.DIM as LABEL, " +
            "sum(D.WAITTIMESECS) as WAITTIMESECS, sum(D.ROOTBLERSECS) as ROOTBLERSECS " +
            "from (${DATA_QUERY}) D group by ${TRUNC_TIME}, D.DIM order by ${ORDER} ";

    // Insert into a temp table the top blockers.
    @Language("SQL")
    private static final String SELECT_FOR_INSERT_TOP_N_QUERY = " select DIM, sum(WAITTIMESECS) as WAITTIMESECS from " +
            "(${DATA_QUERY}) TMP  group by DIM order by WAITTIMESECS desc";
    /**
     * The nested SELECT_FOR_INSERT_TOP_N_QUERY, after its row limit is applied, fills the temp
     * table with ID = dimension and VALUE = summed wait seconds. VALUE later comes back as
     * BLOCKING_RANK, so a larger wait gives a larger raw rank.
     */
    @Language("SQL")
    private static final String INSERT_INTO_TEMP = " insert into ${TEMP_TABLE_NAME} (ID,VALUE) ${SELECT_FOR_INSERT_TOP_N_QUERY}";

    // Select data for the temp table top N
    @Language("SQL")
    private static final String SELECT_TOP_N_DATA = "select D.DATEHOUR, ${COALESCE_FN}(LOOKUP.NAME, ${CAST_DIM}) as LABEL, " +
            " sum(D.WAITTIMESECS) as WAITTIMESECS, " +
            "${COALESCE_FN}(sum(TopN.VALUE), -1) as BLOCKING_RANK from (${DATA_QUERY}) D " +
            "right join ${TEMP_TABLE_NAME} TopN on TopN.ID = D.DIM " +
            "left outer join ${LOOKUP_TABLE_NAME} LOOKUP on TopN.ID=LOOKUP.HASH " +
            "group by D.DATEHOUR, TopN.ID, ${COALESCE_FN}(LOOKUP.NAME, ${CAST_DIM}) " +
            "order by D.DATEHOUR";

    // Select data for the temp table top N
    @Language("SQL")
    private static final String SELECT_TOP_N_DATA_BY_SQL = "select D.DATEHOUR, ${COALESCE_FN}(${SQL_NAME}) as LABEL, BLOCKER as ID, sum(D.WAITTIMESECS) as WAITTIMESECS, D.BLOCKING_RANK as BLOCKING_RANK from ( " +
            "select case when B.BLEE < 0 then 'Idle Blockers' " +
            "when TopN.ID is null then 'All others' else ${CAST_DIM} end as BLOCKER, " +
            "sum(B.QP)/100.0 AS WAITTIMESECS, ${DT_TRUNC_TIME} as DATEHOUR, " +
            "${COALESCE_FN}(TopN.VALUE, -1) as BLOCKING_RANK from CONSW_${DB_ID} B " +
            "left join CONSW_${DB_ID} BLOCKERS on B.BLEE = BLOCKERS.BLER and B.D = BLOCKERS.D " +
            "left join ${TEMP_TABLE_NAME} TopN on BLOCKERS.IZHO = TopN.ID " +
            "where B.D >= ? and B.D < ? and B.IZHO = ? and B.BLEE is not null " +
            "group by B.BLEE, TopN.ID, ${DT_TRUNC_TIME}, ${COALESCE_FN}(TopN.VALUE, -1)) D " +
            "left join CON_SQL_NAME LOOKUP on D.BLOCKER = ${CAST_LOOKUP} " +
            "left join CON_ORASQLID_${DB_ID} SI on D.BLOCKER = ${CAST_ORAID} " +
            "group by D.DATEHOUR, D.BLOCKER, ${COALESCE_FN}(${SQL_NAME}), D.BLOCKING_RANK " +
            "order by D.DATEHOUR";

    // Select data for the given SQL Hash
    @Language("SQL")
    private static final String SELECT_DATA_BY_SQL = "select D.DATEHOUR, ${CAST_DIM} as LABEL, " +
            " sum(D.WAITTIMESECS) as WAITTIMESECS " +
            "${S_COL_ROOT_BLOCKER_DATA} " +
            "from (${DATA_QUERY}) D " +
            "left outer join ${LOOKUP_TABLE_NAME} LOOKUP on D.DIM=LOOKUP.HASH " +
            "group by D.DATEHOUR, D.DIM, ${CAST_DIM} order by D.DATEHOUR";

    /**
     * Column names match what TOP_ROOT_BLOCKER_SUM_DATA selects. The rank is set to the wait
     * seconds, so getTopN and updateRank order series by wait time.
     */
    private static final RowMapper<Record> ROW_MAPPER = (rs, rowNum) -> new Record()
            .setTime(DateTimeUtils.zdtFromTimestamp(rs.getTimestamp("DATEHOUR")))
            .setId(rs.getString("LABEL"))
            .setValue(rs.getDouble("WAITTIMESECS"))
            .setAdditionalValue(rs.getDouble("ROOTBLERSECS"))
            .setRank(rs.getDouble("WAITTIMESECS"));

    /**
     * The key is epoch seconds and is multiplied by 1000 for millis, so a key of 1700000000
     * becomes 1700000000000 ms. The numeric dimension id becomes the string record id.
     */
    private static final BiFunction<Long, RootBlockerDimensionTime, Record> ENTRY_MAPPER = (key, e) -> new Record()
            .setTime(DateTimeUtils.zdtFromMillis(key * 1000))
            .setValue(e.getImpactTime())
            .setAdditionalValue(e.getBlockingTime())
            .setId(Long.toString(e.getId()));


    /**
     * Drops empty intervals before delegating. queryTopNData repeats the filter, and an empty
     * result after filtering gives an empty DataResult.
     */
    @Override
    public DataResult<Record> queryTopBlockingData(MonitoredDatabase db, List<DataGranularityInterval> intervals, BlockingDataRequest request) {
        logger.trace("queryTopBlockingData(intervals = [{}], request = [{}])", intervals, request);
        return queryTopNData(db, filterEmptyDbIntervals(intervals), request);
    }

    /**
     * Drops empty intervals and delegates to the per-SQL-hash query.
     */
    @Override
    public DataResult<Record> queryBlockingDataBySql(MonitoredDatabase db, List<DataGranularityInterval> intervals, BlockingDataRequest request) {
        logger.trace("queryTopBlockingData(intervals = [{}], request = [{}])", intervals, request);
        return queryDataBySql(db, filterEmptyDbIntervals(intervals), request);
    }

    private DataResult<Record> queryTopNData(final MonitoredDatabase database, final List<DataGranularityInterval> intervals, final WaitTimeRequest request) {
        logger.trace("queryTopBlockingData(intervals = [{}], request = [{}])", intervals, request);
        List<DataGranularityInterval> dbIntervals = filterEmptyDbIntervals(intervals);

        // With no usable intervals, no SQL runs and an empty result is returned.
        if (dbIntervals.isEmpty()) {
            return new DataResult<>();
        }

        // The properties derived from the intervals decide whether detail or aggregated tables are
        // read. They also give the return granularity that sets record weights.
        final IntervalsProperties properties = new IntervalsProperties(dbIntervals);
        final NormalizedDataDimension dimension = request.getDimension();
        final int topN = request.getTopN();

        final DataResult<Record> result = new DataResult<>();
        // Only ROOT_BLOCKERS over detail data goes through the parent's in-memory calculation.
        // Every other case ranks inside the database through the temp table.
        if (dimension != ROOT_BLOCKERS || !properties.useDetailData()) {
            result.setDataset(selectTopNFromDatabase(properties, dimension, topN, database));
        } else {
            final List<Record> dataSet = getTopN(getTopNRootBlockersIncludingDetails(dimension, database, properties, ENTRY_MAPPER, ROW_MAPPER), topN);

            // Ids here are SQL hashes, and each one is swapped for its SQL name where the lookup
            // knows it.
            lookupMissingSqlName(database, dataSet);

            // change the weight
            dataSet.forEach(r -> r.setWeight(properties.getReturnGranularity().getIntervalInSeconds()));

            result.setDataset(dataSet);
        }

        // Raw ranks (summed wait or negated position) are replaced by 0-based positions, and 0 is
        // the largest.
        updateRank(result.getDataset());

        return result;
    }

    private DataResult<Record> queryDataBySql(final MonitoredDatabase database, final List<DataGranularityInterval> intervals, final BlockingDataRequest request) {
        logger.trace("queryTopBlockingData(intervals = [{}], request = [{}])", intervals, request);

        // Empty input short-circuits before any interval conversion.
        // intervalsToDetailDBGranularity reads element 0 and would fail on an empty list.
        if (intervals.isEmpty()) {
            return new DataResult<>();
        }

        final NormalizedDataDimension dimension = request.getDimension();
        final DataResult<Record> result = new DataResult<>();
        final String sqlHash = String.valueOf(request.getSqlHash());
        final IntervalsProperties properties;
        // Forced detail for WAITERS may collapse the intervals into one detail interval, but only
        // when the span is at most one hour.
        if (dimension == WAITERS && request.isForceToUseDetailData()) {
            properties = new IntervalsProperties(intervalsToDetailDBGranularity(intervals));
        } else {
            properties = new IntervalsProperties(intervals);
        }
        // Root blockers over detail data are computed by the parent for this SQL hash, then summed
        // into one series per return bucket.
        if (dimension == ROOT_BLOCKERS && properties.useDetailData()) {
            //App Context RootBlocker
            final List<Record> dataSet = getRootBlockersIncludingDetailsBySql(dimension, database, properties, ENTRY_MAPPER, ROW_MAPPER, sqlHash);
            result.setDataset(groupByTime(dataSet, properties));

        } else if (dimension == WAITERS && properties.useDetailDataOnly() && request.isForceToUseDetailData()) {
            result.setDataset(selectTopNBlockersFromDatabaseBySQL(database, properties, request.getTopN(), sqlHash));
        } else {
            // Fallback: one aggregated series for the SQL hash.
            result.setDataset(selectDataFromDatabaseBySql(properties, database, request));
        }

        // Sorted by time and then id, because groupByTime and the row handlers do not produce a
        // defined order.
        result.getDataset().sort(Comparator.comparing(Record::getTime).thenComparing(Record::getId));

        updateRank(result.getDataset());
        // Each record gets the sum of all record values at its timestamp.
        updateTotalWaitTime(result.getDataset());

        return result;
    }

    /**
     * Rounds record times to the return granularity and sums the records
     * sharing the same rounded time.
     *
     * @param records records to be grouped
     * @param properties properties providing the return granularity
     * @return grouped records by the time and return granularity
     */
    private List<Record> groupByTime(List<Record> records, IntervalsProperties properties) {
        // With a ten-minute return granularity, records whose times round to the same bucket land
        // in one group. Their values and additional values are each summed into one new record.
        return records.stream()
                .collect(Collectors.groupingBy(r -> DateTimeUtils.roundTime(r.getTime(),
                        properties.getReturnGranularity().getIntervalInMillis(), false)))
                .entrySet().stream()
                .map(e -> {
                    double value = e.getValue().stream()
                            .mapToDouble(Record::getValue).sum();
                    double additionalValue = e.getValue().stream()
                            .mapToDouble(Record::getAdditionalValue).sum();


                    // The new record carries only the summed values, the bucket time, the fixed
                    // label and the weight. Other fields of the source records are not copied.
                    return new Record()
                            .setValue(value)
                            .setAdditionalValue(additionalValue)
                            .setTime(e.getKey())
                            .setId(ROOT_BLOCKER_LABEL)
                            .setWeight(properties.getReturnGranularity().getIntervalInSeconds());
                })
                .collect(toList());
    }

    /**
     * Example: ids A, B and C with raw ranks 50, 10 and -1 sort ascending as C, B, A. Then i=0
     * takes ids.get(2)=A→0, B gets 1 and C gets 2. When an id repeats, the first record's rank is
     * used, and the order of equal ranks is not fixed.
     */
    private void updateRank(List<Record> dataset) {
        logger.trace("updateRank(records = [{}])", dataset);

        // re-number ranks: the highest original rank value becomes rank 0
        List<String> ids = dataset.stream()
                .collect(toMap(Record::getId, Record::getRank, (a, b) -> a))
                .entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .collect(toList());
        // Index i maps to the id counted from the end of the ascending list, which reverses the
        // order.
        Map<String, Integer> topNRanks = IntStream.range(0, ids.size())
                .boxed()
                .collect(toMap(i -> ids.get(ids.size() - i - 1), i -> i));

        // Every record of an id receives the same renumbered rank.
        dataset.forEach(r -> r.setRank(topNRanks.get(r.getId())));
    }

    private void updateTotalWaitTime(List<Record> dataset) {
        logger.trace("updateTotalWaitTime(records = [{}])", dataset);

        // Example: records A=3.0 and B=2.0 at the same timestamp both end up with a total wait
        // time of 5.0.
        Map<ZonedDateTime, Double> totalQps = dataset.stream()
                .collect(toMap(Record::getTime, Record::getValue, (a, b) -> a + b));

        dataset.forEach(r -> r.setTotalWaitTime(totalQps.get(r.getTime())));
    }

    /**
     * Adds date-truncation placeholders on top of the parent's parameters. DT_TRUNC_TIME truncates
     * column D, and S_TRUNC_TIME truncates the DATEHOUR of summarized rows. Callers that alias the
     * detail table as B overwrite DT_TRUNC_TIME with B.D.
     */
    @Override
    protected Map<String, String> getCommonQueryParams(MonitoredDatabase db, NormalizedDataDimension dimension, IntervalsProperties properties) {
        Map<String, String> values = super.getCommonQueryParams(db, dimension, properties);

        values.put("DT_ADD_DATE_SELECT", "${DT_TRUNC_TIME} as DATEHOUR");
        values.put("S_ADD_DATE_SELECT", "${S_TRUNC_TIME} as DATEHOUR");
        values.put("DT_TRUNC_TIME", getTruncPhase("D", properties, ", "));
        values.put("S_TRUNC_TIME", getTruncPhase("DATEHOUR", properties, ", "));
        return values;
    }

    private List<Record> selectTopNFromDatabase(final IntervalsProperties properties, final NormalizedDataDimension dimension,
                                                final int topN, final MonitoredDatabase database) {
        // The temp table lives only inside this try-with-resources block, and it is closed on both
        // normal return and exception. The insert and the select must both run inside it.
        try (TempTableResource tempTable = getNewTempTableResourceManager(TEMP_TABLE_NAME)) {
            Map<String, String> values = getCommonQueryParams(database, dimension, properties);
            values.put("TEMP_TABLE_NAME", tempTable.getTableName(0));
            // The translator wraps the per-dimension sum in a row limit of topN for the
            // repository's SQL dialect.
            values.put("SELECT_FOR_INSERT_TOP_N_QUERY", getSqlTranslator().createTopNFilterQuery(SELECT_FOR_INSERT_TOP_N_QUERY, topN));
            values.put("DATA_QUERY", getSelectTopNDataQuery(properties));
            // During the insert phase both SQL-hash filter placeholders are blank, so the top N is
            // chosen over all data in the time ranges.
            if (properties.useDetailData()) {
                values.put("SQLHASH_FILTER_IZHO", "");
            }
            if (!properties.useDetailDataOnly()) {
                values.put("SQLHASH_FILTER", "");
            }
            String insertSQL = replace(INSERT_INTO_TEMP, values);
            // The time ranges are the only bind parameters of the insert.
            getJdbcTemplate().update(insertSQL, properties.getTimeRanges());

            // The select phase aliases the detail table as B, so truncation is re-pointed at B.D
            // before SELECT_TOP_N_DATA is expanded.
            values.put("DT_ADD_DATE_SELECT", "${DT_TRUNC_TIME} as DATEHOUR");
            values.put("S_ADD_DATE_SELECT", "${S_TRUNC_TIME} as DATEHOUR");
            values.put("DT_TRUNC_TIME", getTruncPhase("B.D", properties, ", "));
            values.put("S_TRUNC_TIME", getTruncPhase("DATEHOUR", properties, ", "));
            // The select phase adds this IZHO condition for detail data, which the insert phase
            // left blank.
            if (properties.useDetailData()) {
                values.put("SQLHASH_FILTER_IZHO", "and IZHO > -10");
            }

            final List<Record> result = new ArrayList<>();
            final long interval = properties.getReturnGranularity().getIntervalInSeconds();
            String sql = replace(SELECT_TOP_N_DATA, values);
            // The right join to the temp table keeps only top-N dimensions. BLOCKING_RANK is their
            // summed VALUE, or -1 when that sum is null.
            getJdbcTemplate().query(sql, properties.getTimeRanges(), (RowCallbackHandler) (ResultSet rs) ->
                    result.add(new Record()
                            .setTime(DateTimeUtils.zdtFromTimestamp(rs.getTimestamp("DATEHOUR")))
                            .setWeight(interval)
                            .setValue(rs.getDouble("WAITTIMESECS"))
                            .setId(rs.getString("LABEL"))
                            .setRank(rs.getDouble("BLOCKING_RANK"))));
            return result;
        } catch (Exception ex) {
            logger.error("Failed to retrieve data from database.", ex);
            return Collections.emptyList();
        }
    }

    private List<Record> selectDataFromDatabaseBySql(IntervalsProperties properties, MonitoredDatabase database, BlockingDataRequest request) {
        Map<String, String> values = getCommonQueryParams(database, request.getDimension(), properties);
        values.put("DATA_QUERY", getSelectDataQueryBySql(properties));
        values.put("DT_ADD_DATE_SELECT", "${DT_TRUNC_TIME} as DATEHOUR");
        values.put("S_ADD_DATE_SELECT", "${S_TRUNC_TIME} as DATEHOUR");
        values.put("DT_TRUNC_TIME", getTruncPhase("B.D", properties, ", "));
        values.put("S_TRUNC_TIME", getTruncPhase("DATEHOUR", properties, ", "));
        // Blank by default, so the ROOTBLERSECS column is selected only for ROOT_BLOCKERS.
        values.put("S_COL_ROOT_BLOCKER_DATA", "");

        // Aggregated tiers filter by DIMENSIONID and detail data by B.IZHO. Each adds one '?' that
        // the SQL hash fills.
        if (properties.useTenMinuteData() || properties.useHourlyData() || properties.useDailyData()) {
            values.put("SQLHASH_FILTER", "and DIMENSIONID = ?");
        }
        if (properties.useDetailData()) {
            values.put("SQLHASH_FILTER_IZHO", "and B.IZHO = ?");
        }

        if (request.getDimension() == ROOT_BLOCKERS) {
            values.put("S_COL_ROOT_BLOCKER_DATA", ", sum(D.ROOTBLERSECS) as ROOTBLERSECS");
        }

        // Parameters are appended tier by tier: detail, ten-minute, hourly, daily. Each tier gets
        // its time values plus the hash, and this order must match the order of '?' in the
        // generated data query.
        final String sqlHash = String.valueOf(request.getSqlHash());
        final List<Object> params = getIntervalParameters(properties.getDetailIntervals(), sqlHash);
        params.addAll(getIntervalParameters(properties.getTenMinuteIntervals(), sqlHash));
        params.addAll(getIntervalParameters(properties.getHourlyIntervals(), sqlHash));
        params.addAll(getIntervalParameters(properties.getDailyIntervals(), sqlHash));

        final List<Record> result = new ArrayList<>();
        final long interval = properties.getReturnGranularity().getIntervalInSeconds();

        String sql = replace(SELECT_DATA_BY_SQL, values);
        getJdbcTemplate().query(sql, params.toArray(), (ResultSet rs) -> {
            String name;
            // The label is chosen per row. Root blockers and aggregated waiters collapse into one
            // fixed series, and only forced detail-only waiter data keeps the row's own LABEL.
            if (request.getDimension() == ROOT_BLOCKERS) {
                name = ROOT_BLOCKER_LABEL;
            } else if (!request.isForceToUseDetailData() || !properties.useDetailDataOnly()) {
                // getting aggregated data
                name = WAITER_LABEL;
            } else {
                name = rs.getString("LABEL");
            }

            final Record record = new Record()
                    .setTime(DateTimeUtils.zdtFromTimestamp(rs.getTimestamp("DATEHOUR")))
                    .setWeight(interval)
                    .setValue(rs.getDouble("WAITTIMESECS"))
                    .setId(name);

            // ROOTBLERSECS exists only when S_COL_ROOT_BLOCKER_DATA added it, so it is read under
            // the same condition.
            if (request.getDimension() == ROOT_BLOCKERS) {
                record.setAdditionalValue(rs.getDouble("ROOTBLERSECS"));
            }
            result.add(record);
        });
        return result;
    }

    private List<Record> selectTopNBlockersFromDatabaseBySQL(MonitoredDatabase database, IntervalsProperties properties, int topN, String sqlHash) {
        // Two steps share one temp table: insert the top-N blockers for the SQL hash, then read
        // wait time per blocker. The second query buckets blockers outside the top N as 'All
        // others' and BLEE < 0 as 'Idle Blockers'.
        try (TempTableResource tempTable = getNewTempTableResourceManager(TEMP_TABLE_NAME_BY_SQL)) {
            // query Top N
            final Map<String, String> insertValues = new HashMap<>();
            // This path builds its parameter maps from scratch, so each placeholder its templates
            // use has to be put here.
            insertValues.put("COALESCE_FN", getSqlTranslator().getCoalesceFunction());
            insertValues.put("DT_TRUNC_TIME", getTruncPhase("B.D", properties, ""));
            insertValues.put("DB_ID", database.getId().toString());
            insertValues.put("TEMP_TABLE_NAME", tempTable.getTableName(0));
            insertValues.put("SELECT_FOR_INSERT_TOP_N_QUERY", getSqlTranslator().createTopNFilterQuery(SELECT_FOR_INSERT_TOP_N_QUERY, topN));
            insertValues.put("DATA_QUERY", getSelectTopNDataQueryBySql());
            String insertSQL = replace(INSERT_INTO_TEMP, insertValues);
            // The hash is appended after the time-range values. In the select template, the '?'
            // order is the B.D bounds and then B.IZHO.
            getJdbcTemplate().update(insertSQL, ArrayUtils.add(properties.getTimeRanges(), sqlHash));

            // query data with blockers
            final Map<String, String> values = new HashMap<>();
            values.put("COALESCE_FN", getSqlTranslator().getCoalesceFunction());
            values.put("DT_TRUNC_TIME", getTruncPhase("B.D", properties, ""));
            values.put("DB_ID", database.getId().toString());
            values.put("TEMP_TABLE_NAME", tempTable.getTableName(0));
            // Hash and id columns are converted to varchar(100), so they compare with the string
            // BLOCKER produced by the CASE expression.
            values.put("CAST_LOOKUP", getSqlTranslator().getConvertToVarchar("LOOKUP.HASH", 100));
            values.put("CAST_DIM", getSqlTranslator().getConvertToVarchar("TopN.ID", 100));
            values.put("CAST_ORAID", getSqlTranslator().getConvertToVarchar("SI.HASH", 100));
            // Supplies the argument list of the coalesce that picks a display name for each
            // blocker.
            values.put("SQL_NAME", getDisplayNameColumns(database));

            String sql = replace(SELECT_TOP_N_DATA_BY_SQL, values);
            final List<Record> result = new ArrayList<>();
            final long interval = properties.getReturnGranularity().getIntervalInSeconds();
            final Object[] params = ArrayUtils.add(properties.getTimeRanges(), sqlHash);

            // Blockers outside the top N get BLOCKING_RANK -1 from the coalesce and end last after
            // updateRank.
            getJdbcTemplate().query(sql, params, (ResultSet rs) -> {
                // both the label and the id of the record are filled
                result.add(new Record()
                        .setTime(DateTimeUtils.zdtFromTimestamp(rs.getTimestamp("DATEHOUR")))
                        .setWeight(interval)
                        .setValue(rs.getDouble("WAITTIMESECS"))
                        .setLabel(rs.getString("LABEL"))
                        .setId(rs.getString("ID"))
                        .setRank(rs.getDouble("BLOCKING_RANK")));
            });
            // The temp table is released when this return leaves the try block.
            return result;
        } catch (Exception ex) {
            // Failures give an empty list, the same as in selectTopNFromDatabase.
            logger.error("Failed to retrieve data from database.", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Gets top N number of records from the given list by
     * {@linkplain Record#getValue sum of values}
     */
    private List<Record> getTopN(List<Record> records, int topN) {
        // retrieve top N records ordered by values in descending order
        Map<String, Double> values = records.stream()
                .collect(groupingBy(Record::getId, summingDouble(Record::getValue)));

        // The counter lives in the consumer, so each entry reached by the sequential stream gets
        // the next lower value: 0, -1, -2.
        Consumer<Map.Entry<String, Double>> rankingConsumer = new Consumer<Map.Entry<String, Double>>() {
            private double rank = 0d;

            @Override
            public void accept(Map.Entry<String, Double> e) {
                e.setValue(rank--);
            }
        };

        // Ids are ordered by summed value, largest first, and the limit keeps topN of them; the
        // peek overwrites each entry's value with its negated position, so the largest sum gets
        // rank 0 and keeps it in updateRank, which gives 0 to the highest rank value.
        Map<String, Double> topNRanks = values.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .limit(topN)
                .peek(rankingConsumer)
                .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));

        // retrieve values and top ranks
        final Map<Pair<ZonedDateTime, String>, Record> result = new HashMap<>();
        // Records whose id is outside the top N are dropped. Records sharing the same time and id
        // merge into one with summed values, and the rank comes from topNRanks. A negative topN
        // makes the limit call above throw IllegalArgumentException.
        records.stream()
                .filter(r -> topNRanks.containsKey(r.getId()))
                .forEach(r -> result.merge(new ImmutablePair<>(r.getTime(), r.getId()),
                        new Record(r).setRank(topNRanks.get(r.getId())),
                        (a, b) -> a.setValue(a.getValue() + b.getValue())
                ));

        // The order follows the HashMap, not time or rank.
        return result.entrySet().stream()
                .map(Map.Entry::getValue)
                .collect(toList());
    }

    private void lookupMissingSqlName(final MonitoredDatabase database, List<Record> dataset) {
        //Do lookup the SQL name...
        final Set<String> sqlHashes = dataset.stream().map(Record::getId).collect(toSet());
        // An empty dataset skips the lookup call entirely.
        if (sqlHashes != null && !sqlHashes.isEmpty()) {
            //Get the SQLHash->SQLName mapping
            Map<String, String> hashToNameMap = getSqlStatementDao().getSQLNameIDByHashMap(database.getId(),
                    sqlHashes.toArray(new String[sqlHashes.size()]));

            // Ids with no known name keep their hash.
            dataset.forEach(data -> data.setId(hashToNameMap.getOrDefault(data.getId(), data.getId())));
        }
    }

    private List<DataGranularityInterval> intervalsToDetailDBGranularity(List<DataGranularityInterval> intervals) {
        // Sorts the caller's list in place, so the first and last elements give the earliest start
        // and the last end.
        intervals.sort(Comparator.comparing(DataGranularityInterval::getIntervalStart));
        // Example: intervals from 13:00 to 13:30 and 13:30 to 13:50 span 50 minutes, which is
        // under 3600000 ms. If neither has hourly DB granularity, they become one interval read at
        // one-second DB granularity and returned in ten-minute buckets.
        ZonedInterval interval = new ZonedInterval(intervals.get(0).getIntervalStart(),
                intervals.get(intervals.size() - 1).getIntervalEnd());
        // at most one hour
        if (interval.getDurationMillis() <= 3600000L &&
                intervals.stream().noneMatch(i -> i.getDbGranularity() == ONE_HOUR)) {
            return Arrays.asList(new DataGranularityInterval(interval, TEN_MINUTES)
                    .setDbGranularity(ONE_SECOND)
                    .setReturnGranularity(TEN_MINUTES));
        }
        // A span over one hour, or any hourly-granularity interval, leaves the list unchanged
        // apart from the sort.
        return intervals;
    }

    /**
     * Supplies the summary template the parent service runs for root-blocker data.
     */
    @Override
    protected String getRootBlockerSummaryDataQuery() {
        return TOP_ROOT_BLOCKER_SUM_DATA;
    }

    private String getDisplayNameColumns(MonitoredDatabase database) {
        final String displayingColumns;
        // The columns feed COALESCE_FN(${SQL_NAME}), which takes the first non-null. With SQL ids
        // off, the result is LOOKUP.NAME or else the raw BLOCKER.
        if (database.getDisplaySqlId()) {
            if (getRepositoryDatabaseType() == DatabaseType.ORACLE) {
                // For this repository type, name and SQL id are coalesced first, so the outer
                // coalesce receives two arguments instead of three.
                displayingColumns = getSqlTranslator().getCoalesceFunction() + "(LOOKUP.NAME, SI.SQLID), BLOCKER";
            } else {
                displayingColumns = "LOOKUP.NAME, SI.SQLID, BLOCKER";
            }
        } else {
            displayingColumns = "LOOKUP.NAME, BLOCKER";
        }
        return displayingColumns;
    }
}
