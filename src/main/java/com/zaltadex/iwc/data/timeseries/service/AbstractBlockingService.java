/*
 * Builds and runs SQL against a monitored database's blocking tables: CONSW_<id> holds detail
 * rows, and CON_BLOCKING_TEN_MINUTE_<id> and CON_BLOCKING_SUM_<id> hold summaries. Root-blocker
 * retrieval merges two sources: getDetailRootBlockingData reads detail rows in time-split chunks
 * and maps them with a BiFunction, while selectAllButDetailsFromDatabase fills the subclass's
 * summary template and maps rows with a RowMapper. Templates are filled by StrSubstitutor from
 * getCommonQueryParams and getSelectSummaryDataQuery. The positional parameters must follow the
 * interval order held in IntervalsProperties.
 */
package com.zaltadex.iwc.data.timeseries.service;

import com.zaltadex.idc.database.blocking.RootBlockerUtils;
import com.zaltadex.idc.database.blocking.domain.BlockingRow;
import com.zaltadex.idc.database.blocking.domain.RootBlockerDimensionTime;
import com.zaltadex.idc.trending.service.impl.BlockingDimensionType;
import com.zaltadex.idc.trending.service.impl.BlockingSummarizationUtils;
import com.zaltadex.idc.trending.service.impl.SummaryType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.dao.rch.RootBlockerRowResultSetExtractor;
import com.zaltadex.iwc.data.timeseries.IntervalsProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.sqlstatement.dao.SqlStatementDao;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.intellij.lang.annotations.Language;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

/**
 * Base implementation for services which need to retrieve data from the blocking table.
 */
public abstract class AbstractBlockingService extends AbstractRepositoryDao {

	/**
	 * SLICE is the detail time D as whole seconds from the local epoch, and QP divided by 100
	 * gives seconds. The sqlhash filter sits inside the blocker branch, so it restricts only rows
	 * kept for BLER and never rows kept for BLEE.
	 */
	@Language("SQL")
	private static final String ROOT_BLOCKER_DETAIL_DATA_QUERY =
			"select ${TRUNC_TIME} as SLICE, IZHO, QP / 100.0 as WAITTIMESECS, BLEE, BLER " +
					" from CONSW_${DB_ID} where (${DT_DATE_CONDITION}) " +
					"  and (BLEE is not null or (BLER is not null ${SQLHASH_FILTER_IZHO}))";

	/**
	 * Aggregates waiter rows (BLEE set) per IZHO. DT_ADD_DATE_SELECT and DT_TRUNC_TIME let a
	 * caller add a time column to the select and group by; getCommonQueryParams sets both to
	 * empty.
	 */
	@Language("SQL")
	private static final String DETAIL_DATA_QUERY =
			" select IZHO as DIM, sum(QP)/100.0 as WAITTIMESECS${DT_ADD_DATE_SELECT} " +
					" from CONSW_${DB_ID} B where (${DT_DATE_CONDITION}) " +
					"  ${SQLHASH_FILTER_IZHO} " +
					"  and BLEE is not null group by IZHO${DT_TRUNC_TIME}";

	/**
	 * Pairs each waiter row in the range for one IZHO with the row at the same D whose BLER equals
	 * its BLEE, giving the blocker's IZHO as DIM. The left join keeps waiters with no matching
	 * blocker row, leaving DIM null. It binds three parameters: start, end and the IZHO value.
	 */
	@Language("SQL")
	private static final String DETAIL_DATA_QUERY_WITH_BLOCKERS =
			" select BLER.IZHO as DIM, BLEE.QP/100.0 as WAITTIMESECS from CONSW_${DB_ID} BLEE " +
					"left join CONSW_${DB_ID} BLER on BLEE.BLEE = BLER.BLER and BLEE.D = BLER.D " +
					"where BLEE.D >= ? and BLEE.D < ? and BLEE.IZHO = ? and BLEE.BLEE > 0";

	@Language("SQL")
	private static final String SUMMARY_DATA_QUERY =
			" select DIMENSIONID as DIM, sum(${S_COL_DATA}) as WAITTIMESECS${S_ADD_DATE_SELECT} ${S_COL_AUX_DATA} " +
					"from ${TABLE_NAME}_${DB_ID} B where  (${S_DATE_CONDITION}) " +
					"  and PERIOD='${PERIOD}' " +
					"  and DIMENSIONTYPE in ( 'S', 'I' ) " +
					"  and ${S_COL_DATA} > 0 " +
					"  ${SQLHASH_FILTER} " +
					"group by DIMENSIONID${S_TRUNC_TIME}";

	protected static final String COLUMN_DATE = "DATEHOUR";
	protected static final String COLUMN_WAIT = "WAITTIMESECS";
	protected static final String COLUMN_ROOT_BLOCKER_DATA = "ROOTBLERSECS";
	protected static final String COLUMN_LABEL = "LABEL";
	protected static final String COLUMN_ID = "ID";

	/**
	 * Longest detail interval, in minutes, that is read from the ten-minute summaries.
	 */
	private static final int ROOT_BLOCKERS_DETAIL_DATA_ACCESS_SUMMARY_SPLIT = 30;

	private SqlStatementDao sqlStatementDao;

	/**
	 * Summary SQL template for root blockers. It is filled with getCommonQueryParams plus
	 * DATA_QUERY, TRUNC_TIME, SQLHASH_FILTER and ORDER, and its placeholders must match the
	 * parameters built in selectAllButDetailsFromDatabase.
	 */
	protected abstract String getRootBlockerSummaryDataQuery();

	/**
	 * Retrieves details for the top N ROOT_BLOCKERs
	 *
	 * @param dimension     Waiters or Root Blockers
	 * @param properties    the interval properties which describe which summary tables should be used to get detailed
	 *                      data from. May not query detail blocking data if it is not available.
	 * @param dataRowMapper the row mapper to map retrieved data.
	 */
	protected <T> List<T> getTopNRootBlockersIncludingDetails(NormalizedDataDimension dimension,
															  MonitoredDatabase database, IntervalsProperties properties, BiFunction<Long, RootBlockerDimensionTime, T> durationMapper, RowMapper<T> dataRowMapper) {
		// A null sqlhash means detail rows are not filtered by IZHO, and summary rows are limited
		// to DIMENSIONID > -10 and ordered by wait descending.
		return getRootBlockersIncludingDetails(dimension, database, properties, durationMapper, dataRowMapper, null);
	}

	protected <T> List<T> getRootBlockersIncludingDetailsBySql(NormalizedDataDimension dimension,
															   MonitoredDatabase database, IntervalsProperties properties, BiFunction<Long, RootBlockerDimensionTime, T> durationMapper, RowMapper<T> dataRowMapper, String sqlhash) {
		return getRootBlockersIncludingDetails(dimension, database, properties, durationMapper, dataRowMapper, sqlhash);
	}

	private <T> List<T> getRootBlockersIncludingDetails(NormalizedDataDimension dimension,
														MonitoredDatabase database, IntervalsProperties properties, BiFunction<Long, RootBlockerDimensionTime, T> durationMapper, RowMapper<T> dataRowMapper, String sqlhash) {
		final List<T> detailData = getDetailRootBlockingData(
				database, dimension, properties, durationMapper, sqlhash);
		final List<T> summaryData = selectAllButDetailsFromDatabase(
				database, dimension, properties, dataRowMapper, sqlhash);
		// Concatenates the lists into a new list, detail rows first, with no removal of
		// duplicates.
		return ListUtils.union(detailData, summaryData);
	}


	private <T> List<T> getDetailRootBlockingData(MonitoredDatabase database, NormalizedDataDimension dimension,
												  IntervalsProperties properties, BiFunction<Long, RootBlockerDimensionTime, T> mapper, String sqlhash) {
		// With no detail data requested, no query runs.
		if (!properties.useDetailData()) {
			return Collections.emptyList();
		}
		Map<String, String> params = new HashMap<>();

		params.put("DB_ID", database.getId().toString());
		params.put("TRUNC_TIME", getDetailDateColumnAsLongTimestamp());
		params.put("DT_DATE_CONDITION", "D >= ? and D < ?");
		// The filter adds a third placeholder; fetchDetailDataIntervals appends sqlhash to the
		// arguments under the same null check, so placeholders and arguments stay in step.
		params.put("SQLHASH_FILTER_IZHO", sqlhash == null ? "" : "and IZHO = ?");

		String query = StrSubstitutor.replace(ROOT_BLOCKER_DETAIL_DATA_QUERY, params);
		return fetchDetailDataIntervals(query, database, dimension, properties.getDetailIntervals(), mapper, sqlhash);
	}

	private <T> List<T> fetchDetailDataIntervals(String query, MonitoredDatabase database, NormalizedDataDimension dimension,
												 List<DataGranularityInterval> detailIntervals, BiFunction<Long, RootBlockerDimensionTime, T> mapper, String sqlhash) {
		List<BlockingDimensionType> types = Collections.singletonList(dimension.getDataDimension().getBlockingDimensionType());

		ResultSetExtractor<Map<Long, List<BlockingRow>>> extractor = new RootBlockerRowResultSetExtractor(types, database.getDatabaseType());

		// Only the first detail interval's length chooses which summary period is sampled for the
		// row estimate. For example, 20 minutes selects the ten-minute summaries and 2 hours
		// selects the hourly ones. The list must not be empty, because get(0) would throw.
		SummaryType period = detailIntervals.get(0).getInterval().getDuration().toMinutes() <= ROOT_BLOCKERS_DETAIL_DATA_ACCESS_SUMMARY_SPLIT
				? SummaryType.TEN_MINUTE_CONSW : SummaryType.HOUR;

		// The estimated rows per period become a sub-interval length, so each detail query covers
		// a bounded amount of data.
		long estimatedRowsPerQuery = getEstimatedNumberOfLatestSummarizedRows(database, period.getPeriod());
		long subintervalDuration = BlockingSummarizationUtils.getSubIntervalTimeInMillis(estimatedRowsPerQuery, period);
		Duration detailDetailQueryDuration = Duration.ofMillis(subintervalDuration);

		// Each detail interval is split into pieces of that length and each piece runs its own
		// query; results are flattened in interval order.
		return detailIntervals.stream()
				.flatMap(i -> i.getInterval().splitByFixedLength(detailDetailQueryDuration).stream())
				.flatMap(i -> {
					final Timestamp startTime = DateTimeUtils.zdtToTimestamp(i.getStartTime());
					final Timestamp endTime = DateTimeUtils.zdtToTimestamp(i.getEndTime());
					Object[] args = {startTime, endTime};
					if (sqlhash != null) {
						args = ArrayUtils.add(args, sqlhash);
					}
					Map<Long, List<BlockingRow>> data = getJdbcTemplate().query(query, args, extractor);
					// A piece with no rows contributes nothing to the result.
					if (data.isEmpty())
						return Stream.empty();
					return remapDetails(data, mapper).stream();
				})
				.collect(Collectors.toList());
	}

	/**
	 * Each map key is passed as the mapper's first argument, with one RootBlockerDimensionTime per
	 * entry under the SQL dimension type; entries under other dimension types are not mapped.
	 */
	private <T> List<T> remapDetails(Map<Long, List<BlockingRow>> data, BiFunction<Long, RootBlockerDimensionTime, T> mapper) {
		return data.entrySet().stream()
				.map((e) -> new ImmutablePair<>(e.getKey(), RootBlockerUtils.getRootBlockerDimensionTimeMap(e.getValue())))
				.map((p) -> new ImmutablePair<>(p.getKey(), p.getValue().get(BlockingDimensionType.SQL)))
				.flatMap((p) -> p.getValue().entrySet().stream().map((e) -> mapper.apply(p.getKey(), e.getValue())))
				.collect(Collectors.toList());
	}

	/**
	 * Truncates D to the second, strips milliseconds, takes the difference from the local epoch,
	 * multiplies it by 86400 and rounds to an integer. Scaling by 86400 means the difference is
	 * taken in days: a D 1.5 days after the epoch gives 129600.
	 */
	private String getDetailDateColumnAsLongTimestamp() {
		SQLTranslator sqlTranslator = getSqlTranslator();
		final String localEpochDateClause = sqlTranslator.getLocalEpochDateClause();
		/* truncate to 1 second & return as the long timestamp */
		final String truncClause = sqlTranslator.getDateTruncationPhrase("D", TimeSliceInterval.ONE_SECOND);
		return sqlTranslator.getRoundToIntFunction(
				"(" + sqlTranslator.getDateDifferenceAsNumberPhrase(
						/* truncate milliseconds */
						sqlTranslator.truncateMillisecondsFromDate(truncClause),
						localEpochDateClause) + ")" +
						"*86400");
	}

	/**
	 * Sums BLEETIMESECS for dimension type S at the latest DATEHOUR of the given period and
	 * divides it by the quick poll parameter over 100. For example, 600 with a parameter of 1500
	 * gives 40. A null sum returns 0, and an empty result or a failure is logged and also yields
	 * 0.
	 */
	private long getEstimatedNumberOfLatestSummarizedRows(MonitoredDatabase database, char summaryType) {
		Double estimatedRowCount = 0d;
		// 'T' reads the ten-minute table; any other period reads CON_BLOCKING_SUM.
		String tableName = String.format(summaryType == 'T' ? "CON_BLOCKING_TEN_MINUTE_%s" : "CON_BLOCKING_SUM_%s", database.getId());

		String query = "select sum(BLEETIMESECS) from " + tableName + " where DATEHOUR = (" +
				"           select max(DATEHOUR) from " + tableName +
				"            where PERIOD = ? " +
				"              and DIMENSIONTYPE = 'S' " +
				"      ) " +
				"  and PERIOD = ? " +
				"   and DIMENSIONTYPE = 'S'";
		// The same period binds both the inner max subquery and the outer filter.
		Object[] params = {Character.toString(summaryType), Character.toString(summaryType)};
		try {
			estimatedRowCount = this.getJdbcTemplate().queryForObject(query, params, Double.class);

			if (estimatedRowCount == null) {
				return 0;
			}
		} catch (EmptyResultDataAccessException e) {
			logger.debug("There were no summarized data present to retrieve number of latest summarized rows.");
		} catch (Exception e) {
			logger.error("Failed to retrieve number of latest summarized rows! The query was: {} and params: {}", query, params, e);
		}

		double quickPollInterval = database.getParameter(Parameter.QUICK_POLL_INTERVAL).getDouble() / 100;
		return (long) (estimatedRowCount / quickPollInterval);
	}

	/**
	 * Returns the prefix followed by a SQL truncation of dateColumn to the return granularity, or
	 * an empty string, prefix included, when no return granularity is set.
	 */
	protected String getTruncPhase(String dateColumn, IntervalsProperties properties, String truncPhasePrefix) {
		TimeSliceInterval returnGranularity = properties.getReturnGranularity();
		if (returnGranularity != null) {
			final SQLTranslator translator = getSqlTranslator();

			return truncPhasePrefix + translator.getDateTruncationPhrase(dateColumn, returnGranularity);
		}
		return "";
	}

	private <T> List<T> selectAllButDetailsFromDatabase(MonitoredDatabase database, NormalizedDataDimension dimension, IntervalsProperties properties, RowMapper<T> mapper, String sqlhash) {
		// No summary granularity requested means no query runs.
		if (!properties.useDailyData() && !properties.useHourlyData() && !properties.useTenMinuteData())
			return Collections.emptyList();

		String truncPhase = getTruncPhase(COLUMN_DATE, properties, "");
		Map<String, String> commonParams = getCommonQueryParams(database, dimension, properties);
		commonParams.put("DATA_QUERY", getSelectSummaryDataQuery(properties));
		commonParams.put("TRUNC_TIME", truncPhase);
		// Without sqlhash, DIMENSIONID values of -10 and below are excluded. With sqlhash, one
		// DIMENSIONID is matched through a placeholder that follows each summary part's date
		// parameters.
		commonParams.put("SQLHASH_FILTER", sqlhash == null ? "and DIMENSIONID > -10" : "and DIMENSIONID = ?");
		// Top-N ordering is by wait; a single-sqlhash query is ordered by the truncated time,
		// which is empty when no return granularity is set.
		commonParams.put("ORDER", sqlhash == null ? "WAITTIMESECS desc" : truncPhase);

		String query = StrSubstitutor.replace(getRootBlockerSummaryDataQuery(), commonParams);
		Object[] queryParams;
		if (sqlhash == null) {
			// Skips two values per detail interval, so the array must list detail bounds first.
			// For example, 2 detail and 3 summary intervals give 10 values; copying from index 4
			// leaves 6.
			Object[] timeRanges = properties.getTimeRanges();
			queryParams = Arrays.copyOfRange(timeRanges, properties.getDetailIntervals().size() * 2, timeRanges.length);
		} else {
			// Ten-minute, hourly, then daily, matching the union order of
			// getSelectSummaryDataQuery; each non-empty group ends with the sqlhash for its
			// DIMENSIONID filter.
			List<Object> params = getIntervalParameters(properties.getTenMinuteIntervals(), sqlhash);
			params.addAll(getIntervalParameters(properties.getHourlyIntervals(), sqlhash));
			params.addAll(getIntervalParameters(properties.getDailyIntervals(), sqlhash));
			queryParams = params.toArray();
		}

		try {
			return getJdbcTemplate().query(query, queryParams, mapper);
		} catch (Exception e) {
			logger.error("Failed to retrieve summarized data from the database", e);
			return Collections.emptyList();
		}
	}


	/**
	 * Detail-only returns just the detail query. Otherwise detail and summary parts are joined
	 * with union all, or the summary part is used alone. That part is empty when no summary
	 * granularity is enabled.
	 */
	protected String getSelectTopNDataQuery(IntervalsProperties properties) {
		if (properties.useDetailDataOnly()) {
			return DETAIL_DATA_QUERY;
		}
		final String summary = getSelectSummaryDataQuery(properties);
		if (properties.useDetailData()) {
			return DETAIL_DATA_QUERY + (summary.isEmpty() ? "" : " union all " + summary);
		} else {
			return summary;
		}
	}

	/**
	 * Built the same way as getSelectTopNDataQuery, but without the detail-only shortcut.
	 */
	protected String getSelectDataQueryBySql(IntervalsProperties properties) {
		final String summary = getSelectSummaryDataQuery(properties);
		if (properties.useDetailData()) {
			return DETAIL_DATA_QUERY + (summary.isEmpty() ? "" : " union all " + summary);
		} else {
			return summary;
		}
	}

	/**
	 * Returned unfilled; the caller substitutes DB_ID and binds start, end and the IZHO value.
	 */
	protected String getSelectTopNDataQueryBySql() {
		return DETAIL_DATA_QUERY_WITH_BLOCKERS;
	}

	/**
	 * Emits one SUMMARY_DATA_QUERY per enabled granularity (ten-minute, hourly, then daily) and
	 * joins them with union all, giving an empty string when none is enabled. Hourly and daily
	 * share CON_BLOCKING_SUM and are told apart by PERIOD.
	 */
	private String getSelectSummaryDataQuery(IntervalsProperties properties) {
		List<String> summaryPhases = new ArrayList<>();
		Map<String, String> params;
		if (properties.useTenMinuteData()) {
			params = Map.of("PERIOD", "T", "TABLE_NAME", "CON_BLOCKING_TEN_MINUTE", "S_DATE_CONDITION", "${T_DATE_CONDITION}");

			summaryPhases.add(StrSubstitutor.replace(SUMMARY_DATA_QUERY, params));
		}

		if (properties.useHourlyData()) {
			params = Map.of("PERIOD", "H", "TABLE_NAME", "CON_BLOCKING_SUM", "S_DATE_CONDITION", "${H_DATE_CONDITION}");

			summaryPhases.add(StrSubstitutor.replace(SUMMARY_DATA_QUERY, params));
		}

		if (properties.useDailyData()) {
			params = Map.of("PERIOD", "D", "TABLE_NAME", "CON_BLOCKING_SUM", "S_DATE_CONDITION", "${D_DATE_CONDITION}");

			summaryPhases.add(StrSubstitutor.replace(SUMMARY_DATA_QUERY, params));
		}

		final String data = String.join(" union all ", summaryPhases);
		return data;
	}

	protected Map<String, String> getCommonQueryParams(MonitoredDatabase database, NormalizedDataDimension dimension, IntervalsProperties properties) {
		Map<String, String> params = new HashMap<>();
		params.put("DB_ID", database.getId().toString());
		// Repeats one range per detail interval, joined by or. For example, two intervals give
		// ((B.D >= ? and B.D < ?) or (B.D >= ? and B.D < ?)), which binds four parameters.
		final String DT_DATE_CONDITION = StringUtils.repeat("(B.D >= ? and B.D < ?)", " or ",
				properties.getDetailIntervals().size());
		params.put("DT_DATE_CONDITION", "(" + DT_DATE_CONDITION + ")");

		// The ten-minute, hourly and daily conditions use the same pattern on DATEHOUR, each sized
		// to its own interval list.
		final String T_DATE_CONDITION = StringUtils.repeat("(" + COLUMN_DATE + " >= ? and " + COLUMN_DATE + " < ?)", " or ",
				properties.getTenMinuteIntervals().size());
		params.put("T_DATE_CONDITION", "(" + T_DATE_CONDITION + ")");

		final String H_DATE_CONDITION = StringUtils.repeat("(" + COLUMN_DATE + " >= ? and " + COLUMN_DATE + " < ?)", " or ",
				properties.getHourlyIntervals().size());
		params.put("H_DATE_CONDITION", "(" + H_DATE_CONDITION + ")");

		final String D_DATE_CONDITION = StringUtils.repeat("(" + COLUMN_DATE + " >= ? and " + COLUMN_DATE + " < ?)", " or ",
				properties.getDailyIntervals().size());
		params.put("D_DATE_CONDITION", "(" + D_DATE_CONDITION + ")");

		params.put("CAST_DIM", getSqlTranslator().getConvertToVarchar("DIM", 100));
		params.put("COALESCE_FN", getSqlTranslator().getCoalesceFunction());

		params.put("LOOKUP_TABLE_NAME", dimension.getDataDimension().getLookupTable(database.getId().toString(), database.getDatabaseType()));

		// These keys default to empty, so substituted queries have no time column or time grouping
		// unless a caller overwrites them in the returned map.
		params.put("DT_ADD_DATE_SELECT", "");
		params.put("S_ADD_DATE_SELECT", "");
		params.put("S_COL_AUX_DATA", "");

		params.put("DT_TRUNC_TIME", "");
		params.put("S_TRUNC_TIME", "");

		// WAITERS sums BLEETIMESECS. ROOT_BLOCKERS sums ROOTIMPACTSECS and adds a summed
		// ROOTBLERSECS column. Any other dimension throws IllegalArgumentException.
		switch (dimension) {
			case WAITERS:
				params.put("S_COL_DATA", "BLEETIMESECS");
				break;
			case ROOT_BLOCKERS:
				params.put("S_COL_DATA", "ROOTIMPACTSECS");
				params.put("S_COL_AUX_DATA", ", sum(" + COLUMN_ROOT_BLOCKER_DATA + ") as " + COLUMN_ROOT_BLOCKER_DATA);
				break;
			default:
				throw new IllegalArgumentException("Requested dimension is not implemented!");
		}
		return params;
	}

	/**
	 * Adds start and end for each interval, then one trailing sqlhash; for example, two intervals
	 * give [s1, e1, s2, e2, sqlhash]. An empty list adds nothing, not even the sqlhash.
	 */
	protected List<Object> getIntervalParameters(List<DataGranularityInterval> intervals, String sqlhash) {
		List<Object> params = new ArrayList<>();
		if (!intervals.isEmpty()) {
			intervals.forEach(i -> {
				params.add(DateTimeUtils.zdtToTimestamp(i.getIntervalStart()));
				params.add(DateTimeUtils.zdtToTimestamp(i.getIntervalEnd()));
			});
			params.add(sqlhash);
		}
		return params;
	}

	public SqlStatementDao getSqlStatementDao() {
		return sqlStatementDao;
	}

	public void setSqlStatementDao(SqlStatementDao sqlStatementDao) {
		this.sqlStatementDao = sqlStatementDao;
	}
}
