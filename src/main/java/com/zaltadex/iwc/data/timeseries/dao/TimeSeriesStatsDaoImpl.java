/*
 * Reads statistics for one SQL statement hash as time series. For each granularity interval it
 * picks a source table and builds a SELECT. getStatistics joins these selects with union all,
 * wraps them in a query that regroups by the first interval's return granularity and computes sums
 * and per-execution ratios, then getDataResults turns each row into one record per output column.
 * Union branches need identical columns in identical order; this holds because every column list
 * comes from iterating the same statistic type set. SQL text is filled through StrSubstitutor
 * placeholders, while values bind positionally, so each parameter array follows placeholder order.
 */
package com.zaltadex.iwc.data.timeseries.dao;

import com.zaltadex.idc.database.util.sqlquery.SqlQuery;
import com.zaltadex.idc.database.util.sqlquery.SqlQueryJoiningCollector;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.DataResults;
import com.zaltadex.iwc.data.services.metadata.StatsMetadata;
import com.zaltadex.iwc.data.services.requests.StatsRequest;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;
import com.zaltadex.iwc.utils.sql.CaseStatement;

import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.RowCallbackHandler;

import static com.zaltadex.ignite.common.utils.DateTimeUtils.zdtFromTimestamp;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_HOUR;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.TEN_MINUTES;
import static com.zaltadex.iwc.sqlstatement.SQLStatisticType.EXECUTIONS;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toCollection;
import static java.util.stream.Collectors.toMap;

/**
 * The JdbcTemplate, the SQL translator and the logger come from AbstractRepositoryDao. This class
 * keeps only constant templates and no mutable state of its own.
 */
public class TimeSeriesStatsDaoImpl extends AbstractRepositoryDao implements TimeSeriesStatsDao {

    /**
     * This alias is shared by every inner select and by the outer group-by query. It is also the
     * date column of the aggregated tables and the column each record's time is read from.
     */
    private static final String DATE_COLUMN = "DATEHOUR";
    private static final String SQLHASH_COLUMN = "SQLHASH";
    private static final String WAITTIME_PER_EXECS_COLUMN = "WAITTIME_PER_EXECS";

    /**
     * Per-interval select. The bind values are the hash, the start and the end, plus the period
     * only when periodCondition is present.
     */
    @Language("SQL")
    private static final String SQL_STATS = "select ${truncDateTime} as DATEHOUR, ${statistics} from " +
            "${TABLE_NAME} where ${HASH_COLUMN} = ? and ${DATE_COLUMN} >= ? and ${DATE_COLUMN} < ? ${periodCondition} ${groupBy}";

    /**
     * Sums wait time for one hash into ten-minute buckets of D, exposed as TIMESECS so it can be
     * joined onto detail statistics. It binds hash, start and end.
     */
    @Language("SQL")
    private static final String SQL_WAIT_TIME = "select ${truncDateTime} as DATEHOUR," +
            " sum(QP)/100.0 as TIMESECS from CONSW_${DB_ID} " +
            "where IZHO=? and D >= ? and D < ? group by ${truncDateTime}";

    /**
     * The left join keeps statistic buckets that have no wait-time row, and leaves TIMESECS null
     * for them.
     */
    @Language("SQL")
    private static final String SQL_STATS_FROM_DETAIL = "select st.DATEHOUR, ${statistics} from (${selectStats})" +
            " st left join (${selectWaitTime}) wt on st.DATEHOUR = wt.DATEHOUR";

    /**
     * Regrouping the union by the return granularity sums buckets that different intervals
     * produced for the same period. Rows come out ordered by time.
     */
    @Language("SQL")
    private static final String SQL_GROUP_BY_DATE = "select ${truncDateTime} as DATEHOUR, ${summaries}" +
            " from (${innerQueries}) stats group by ${truncDateTime} order by DATEHOUR";

    /**
     * Get statistics data of a sql statement, grouped by the return granularity.
     * Secondary statistics (per execution values) are computed along with the primary ones.
     *
     * @param inIntervals Data density intervals for which statistics are requested
     * @param request Request containing sql hash and sql statistic types
     * @return List of statistics timeseries
     */
    @Override
    public DataResults<Record> getStatistics(MonitoredDatabase database,
                                             List<DataGranularityInterval> inIntervals, StatsRequest request) {
        logger.trace("getStatistics(intervals = [{}], request = [{}])", inIntervals, request);
        // Intervals dropped here get no query. The original list is still used below to pick the
        // weight of empty results.
        List<DataGranularityInterval> intervals = HybridDataUtils.filterEmptyDbIntervals(inIntervals);
        final Set<SQLStatisticType> statisticTypes = request.getSqlStatisticTypes();

        if (intervals.isEmpty()) {
            if (!inIntervals.isEmpty()) {
                // intervals are empty because there is a hole in db data
                // we have to return empty records with data granularity specific weight
                return getEmptyDataResults(inIntervals.get(0).getIdealGranularity().getIntervalInSeconds(),
                        statisticTypes);
            }
            // With no intervals at all, the empty series are weighted as one hour.
            return getEmptyDataResults(ONE_HOUR.getIntervalInSeconds(), statisticTypes);
        }

        List<SqlQuery> queries = new ArrayList<>();

        // The db granularity picks the source. Ten-minute data comes from CON_STATS_TEN_MINUTE
        // with PERIOD T, hourly and daily data from CON_STATS_SUM with PERIOD H or D, and
        // second-level data from the CONSS/CONSW detail join.
        for (DataGranularityInterval interval : intervals) {
            switch (interval.getDbGranularity()) {
                case TEN_MINUTES:
                    queries.add(buildStatsDataQueryTenMinute(database, request, interval));
                    break;
                case ONE_HOUR:
                    queries.add(buildStatsDataQueryHourly(database, request, interval));
                    break;
                case ONE_DAY:
                    queries.add(buildStatsDataQueryDaily(database, request, interval));
                    break;
                // A db granularity outside these four cases adds no query, so its interval
                // contributes no rows.
                case ONE_SECOND:
                    queries.add(buildStatsDetailDataQuery(database, request, interval));
            }
        }

        SqlQuery unionQuery = queries.stream()
                .collect(new SqlQueryJoiningCollector(" union all "))
                .orElse(null);

        // Unlike the empty-interval path above, this path does not build one empty series per
        // statistic.
        if (unionQuery == null) {
            return DataResults.emptyResults();
        }

        // Only the first interval's return granularity drives truncation and weight, so all
        // intervals are regrouped as if they shared it.
        SqlQuery groupByQuery = buildGroupByQuery(unionQuery, statisticTypes, intervals.get(0).getReturnGranularity());

        logger.trace("Getting statistics using query [{}]", groupByQuery.getQuery());

        // Use return granularity of the first interval.
        return getDataResults(intervals.get(0).getReturnGranularity().getIntervalInSeconds(), statisticTypes, groupByQuery);
    }

    /**
     * Creates every output series first, then streams the rows and appends one record per series
     * for each kept row. Example: types {EXECUTIONS, T} give four series (the two column names,
     * WAITTIME_PER_EXECS and T's name plus _PER_EXECS), so each kept row adds four records with
     * the same time and weight.
     */
    private DataResults<Record> getDataResults(long weight, Set<SQLStatisticType> statisticTypes, SqlQuery query) {
        Map<String, DataResult<Record>> results = getEmptyResultSet(weight, statisticTypes);

        getJdbcTemplate().query(query.getQuery(), query.getParameters(), (RowCallbackHandler) row -> {
            // Exclude data buckets with no executions.
            if (row.getDouble(EXECUTIONS.getColumnName()) != 0) {
                // Each map key is a column alias of the outer query, so the value is read by that
                // name. A SQL NULL, such as a guarded per-execution ratio or a missing TIMESECS,
                // comes back from getDouble as 0.
                results.forEach((columnName, result) -> {
                    try {
                        result.getDataset().add(new Record()
                                .setTime(zdtFromTimestamp(row.getTimestamp(DATE_COLUMN)))
                                .setValue(row.getDouble(columnName))
                                .setWeight(weight));
                    } catch (SQLException e) {
                        // A failure on one column is logged and only that column is skipped. The
                        // row can therefore appear in some series and be missing from others.
                        logger.error("Can't process result set of query: [{}]", query.getQuery(), e);
                    }
                });
            }
        });

        // Series order follows the map's iteration order, which toMap does not specify.
        return new DataResults<>(new ArrayList<>(results.values()));
    }

    /**
     * Gives the same primary and secondary series a query would produce, but each with no records.
     */
    private DataResults<Record> getEmptyDataResults(long weight, Set<SQLStatisticType> statisticTypes) {
        Map<String, DataResult<Record>> results = getEmptyResultSet(weight, statisticTypes);
        return new DataResults<>(new ArrayList<>(results.values()));
    }

    /**
     * Primary series are keyed by column name and per-execution series by secondary name. toMap
     * throws IllegalStateException if two types map to one key, and putAll lets a secondary entry
     * replace a primary one that has the same key.
     */
    private Map<String, DataResult<Record>> getEmptyResultSet(long weight, Set<SQLStatisticType> statisticTypes) {
        Map<String, DataResult<Record>> results = statisticTypes.stream().collect(
                toMap(SQLStatisticType::getColumnName, t ->
                        new DataResult<>(createMetadata(t, weight, false), new ArrayList<>())));
        results.putAll(statisticTypes.stream().collect(
                toMap(this::getSecondaryStatisticName, t ->
                        new DataResult<>(createMetadata(t, weight, true), new ArrayList<>()))));
        return results;
    }

    private SqlQuery buildStatsDataQueryConss(MonitoredDatabase database, StatsRequest request,
                                             DataGranularityInterval interval, boolean omitWaitTime) {
        // The detail table uses H as the hash column and D as the date column. The empty period
        // value leaves out both the PERIOD filter and its parameter.
        return buildStatsDataQuery(request, interval, "CONSS_" + database.getId(), "H", "D", "", omitWaitTime);
    }

    private SqlQuery buildStatsDataQueryTenMinute(MonitoredDatabase database, StatsRequest request,
                                                  DataGranularityInterval interval) {
        // TIMESECS is selected only when EXECUTIONS is requested, because only that type's
        // secondary statistic divides wait time by executions. The same rule applies in the hourly
        // and daily builders.
        return buildStatsDataQuery(request, interval, "CON_STATS_TEN_MINUTE_" + database.getId(),
                SQLHASH_COLUMN, DATE_COLUMN, "T", !request.getSqlStatisticTypes().contains(EXECUTIONS));
    }

    private SqlQuery buildStatsDataQueryHourly(MonitoredDatabase database, StatsRequest request,
                                               DataGranularityInterval interval) {
        return buildStatsDataQuery(request, interval, "CON_STATS_SUM_" + database.getId(),
                SQLHASH_COLUMN, DATE_COLUMN, "H", !request.getSqlStatisticTypes().contains(EXECUTIONS));
    }

    private SqlQuery buildStatsDataQueryDaily(MonitoredDatabase database, StatsRequest request,
                                              DataGranularityInterval interval) {
        // Daily rows share the hourly table and are told apart only by PERIOD D.
        return buildStatsDataQuery(request, interval, "CON_STATS_SUM_" + database.getId(),
                SQLHASH_COLUMN, DATE_COLUMN, "D", !request.getSqlStatisticTypes().contains(EXECUTIONS));
    }

    //Build join of conss and consw tables
    private SqlQuery buildStatsDetailDataQuery(MonitoredDatabase database, StatsRequest request,
                                               DataGranularityInterval interval) {
        Integer id = database.getId();
        Set<SQLStatisticType> statisticTypes = request.getSqlStatisticTypes();
        long hash = request.getSqlHash();

        // CONSS selects never include TIMESECS. When EXECUTIONS is requested, TIMESECS is supplied
        // by the wait-time subquery instead.
        boolean includeExecutions = statisticTypes.contains(EXECUTIONS);
        SqlQuery inner = buildStatsDataQueryConss(database, request, interval, true);
        if (includeExecutions) {
            SqlQuery join = buildWaitTimeDataQuery(id, hash, interval);
            // The outer select reads plain aliases with no sums. TIMESECS comes from wt and every
            // other column from st.
            String query = StrSubstitutor.replace(SQL_STATS_FROM_DETAIL,
                    Map.of("statistics",
                    columnListToString(getPrimaryStatsColumnList(statisticTypes, false, false)),
                    "selectStats", inner.getQuery(),
                    "selectWaitTime", join.getQuery()));
            // selectStats comes before selectWaitTime in the template, so the CONSS binds must
            // come before the CONSW binds.
            return new SqlQuery(query, ArrayUtils.addAll(inner.getParameters(), join.getParameters()));
        }
        // Without EXECUTIONS no wait time is needed, which matches the group-by query leaving
        // TIMESECS out.
        return inner;
    }

    private SqlQuery buildStatsDataQuery(StatsRequest request, DataGranularityInterval interval,
                                         String tableName, String hashColumn, String dateColumn,
                                         String periodValue, boolean omitWaitTime) {
        TimeSliceInterval returnGranularity = interval.getReturnGranularity();
        // Sums and truncation are used only when returned buckets are coarser than stored ones.
        // For example, ten-minute rows returned hourly are summed per truncated hour, while hourly
        // rows returned hourly are read as they are.
        boolean doGroupBy = interval.getReturnGranularity().isLongerThan(interval.getDbGranularity());
        String truncDateTime = doGroupBy ? getSqlTranslator().getDateTruncationPhrase(dateColumn, returnGranularity) : dateColumn;

        List<Pair<String, String>> statsColumnList =
                getPrimaryStatsColumnList(request.getSqlStatisticTypes(), doGroupBy, omitWaitTime);

        boolean usePeriod = StringUtils.isNotEmpty(periodValue);
        String periodCondition = usePeriod ? "and PERIOD = ?" : "";

        // The groupBy value itself contains ${truncDateTime}, which StrSubstitutor resolves
        // recursively from the same map.
        String sql = StrSubstitutor.replace(SQL_STATS, Map.of("TABLE_NAME", tableName,
                "DATE_COLUMN", dateColumn,
                "statistics", columnListToString(statsColumnList),
                "periodCondition", periodCondition,
                "HASH_COLUMN", hashColumn,
                "groupBy", doGroupBy ? "group by " + "${truncDateTime}" : "",
                "truncDateTime", truncDateTime));
        // Binds are in template order: hash, start, end, then the optional period. Both bounds are
        // rounded to ten-minute boundaries, the start with the flag true and the end with false.
        Object[] params = {
                request.getSqlHash(),
                DateTimeUtils.zdtToTimestamp(DateTimeUtils.
                        roundTime(interval.getIntervalStart(), TEN_MINUTES.getIntervalInMillis(), true)),
                DateTimeUtils.zdtToTimestamp(DateTimeUtils.
                        roundTime(interval.getIntervalEnd(), TEN_MINUTES.getIntervalInMillis(), false))
        };
        // Appended only when the PERIOD condition is in the SQL, so the parameter count matches
        // the placeholder count.
        if (usePeriod) {
            params = ArrayUtils.add(params, periodValue);
        }
        return new SqlQuery(sql, params);
    }

    private SqlQuery buildWaitTimeDataQuery(Integer databaseId, long hash, DataGranularityInterval interval) {
        // Truncates to ten minutes whatever the return granularity is, so wt.DATEHOUR values
        // always fall on ten-minute boundaries.
        String sql = StrSubstitutor.replace(SQL_WAIT_TIME, Map.of(
                "truncDateTime", getSqlTranslator().getDateTruncationPhrase("D", TEN_MINUTES),
                "DB_ID", databaseId.toString()));
        // Round times of query to ten minutes
        ZonedDateTime start = DateTimeUtils.roundTime(interval.getIntervalStart(), TEN_MINUTES.getIntervalInMillis(),
                true);
        ZonedDateTime end = DateTimeUtils.roundTime(interval.getIntervalEnd(), TEN_MINUTES.getIntervalInMillis(),
                false);
        Object[] params = new Object[] {
                hash,
                DateTimeUtils.zdtToTimestamp(start),
                DateTimeUtils.zdtToTimestamp(end)
        };
        return new SqlQuery(sql, params);
    }

    private SqlQuery buildGroupByQuery(SqlQuery inner, Set<SQLStatisticType> statisticTypes, TimeSliceInterval interval) {
        String sql = StrSubstitutor.replace(SQL_GROUP_BY_DATE, Map.of("truncDateTime",
                getSqlTranslator().getDateTruncationPhrase(DATE_COLUMN, interval),
                "summaries",
                columnListToString(getStatsColumnList(statisticTypes)),
                "innerQueries",
                inner.getQuery()));
        // The wrapper adds no placeholders, so the union's parameters are passed on unchanged.
        return new SqlQuery(sql, inner.getParameters());
    }

    private List<Pair<String, String>> getStatsColumnList(Set<SQLStatisticType> statisticTypes) {
        // The outer columns are sums of every primary column, followed by one per-execution column
        // for each requested type.
        List<Pair<String, String>> statsColumnList = getPrimaryStatsColumnList(statisticTypes, true, !statisticTypes.contains(EXECUTIONS));

        String sumExecsColumn = "sum(EXECS)";
        // ${COLUMN} is left unresolved here and filled in for each type by getStatsColumn.
        String sumColumnDivExecs = "sum(${COLUMN})/" +
                getSqlTranslator().getConvertToDecimal(sumExecsColumn, 20, 6);
        CaseStatement caseStatementEntry = new CaseStatement(sumExecsColumn, sumColumnDivExecs);
        // A zero sum(EXECS) maps to null, so a bucket with no executions yields null instead of
        // dividing by zero.
        caseStatementEntry.addWhenThen("0", "null");
        String caseStatement = getSqlTranslator().buildCaseStatement(caseStatementEntry);
        // The supplier returns statsColumnList itself, so the secondary columns are appended after
        // the primaries.
        statisticTypes.stream().map(i -> getStatsColumn(i, caseStatement)).collect(toCollection(() -> statsColumnList));
        return statsColumnList;
    }

    private Pair<String, String> getStatsColumn(SQLStatisticType type, String template) {
        String column;
        // For EXECUTIONS the divided column is TIMESECS, which gives wait time per execution under
        // the WAITTIME_PER_EXECS alias.
        if (type == EXECUTIONS) {
            column = "TIMESECS";
        } else {
            column = type.getColumnName();
        }
        String expression = StrSubstitutor.replace(template, Map.of("COLUMN", column));

        // Columns whose name contains DREADS are converted with precision 38 and scale 0; all
        // others use 20 and 6.
        if (column.contains("DREADS")) {
            return new ImmutablePair<>(getSecondaryStatisticName(type), getSqlTranslator().getConvertToDecimal(expression,38,0));
        }
        return new ImmutablePair<>(getSecondaryStatisticName(type), getSqlTranslator().getConvertToDecimal(expression,20,6));
    }

    /**
     * Returns alias/expression pairs. The EXECUTIONS column is always added because getDataResults
     * filters rows on it. Example: types {T} with requireSum true and omitWaitTime true give [(T,
     * sum(T)), (E, sum(E))], where E is the EXECUTIONS column name.
     */
    private List<Pair<String, String>> getPrimaryStatsColumnList(Set<SQLStatisticType> statisticTypes,
                                                                 boolean requireSum, boolean omitWaitTime) {
        List<Pair<String, String>> statsColumnList = statisticTypes.stream().map(i -> new ImmutablePair<>(i.getColumnName(),
                requireSum ? "sum(" + i.getColumnName() + ")" : i.getColumnName()))
                .collect(Collectors.toList());
        if (!statisticTypes.contains(EXECUTIONS)) {
            String executionColumnName = EXECUTIONS.getColumnName();
            statsColumnList.add(new ImmutablePair<>(executionColumnName,
                    requireSum ? "sum(" + executionColumnName + ")" : executionColumnName));
        }
        if (!omitWaitTime) {
            statsColumnList.add(new ImmutablePair<>("TIMESECS",
                    requireSum ? "sum(TIMESECS)" : "TIMESECS"));
        }
        return statsColumnList;
    }

    private String columnListToString(List<Pair<String, String>> columns) {
        // Renders each pair as its expression, then as, then the alias, separated by commas, for
        // example sum(T) as T, sum(E) as E.
        return columns.stream().map(i -> i.getValue() + " as " + i.getKey())
                .collect(joining(", "));
    }

    private StatsMetadata createMetadata(SQLStatisticType type, long weight, boolean isSecondaryStatistic) {
        return new StatsMetadata().setStatisticType(type).setWeight(weight).setSecondaryStatistic(isSecondaryStatistic);
    }

    /**
     * Result keys and query aliases both use this naming, so values can be read back by name. A
     * null type yields null.
     */
    private String getSecondaryStatisticName(SQLStatisticType type) {
        if (type == null) {
            return null;
        }
        return type == EXECUTIONS ? WAITTIME_PER_EXECS_COLUMN : type.getColumnName() + "_PER_EXECS";
    }

}
