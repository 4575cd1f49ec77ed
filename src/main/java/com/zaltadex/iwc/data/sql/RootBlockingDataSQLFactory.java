package com.zaltadex.iwc.data.sql;

import com.zaltadex.idc.trending.service.impl.BlockingDimensionType;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataSourceTimeRange;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import java.util.ArrayList;
import java.util.List;

/**
 * This class builds the SQL of the root blocker charts: the blocking rows of the detail data
 * (root blockers are worked out from them in memory), and the root blocker times the summarizer
 * stored in the blocking summary tables (ROOTIMPACTSECS, ROOTBLERSECS).
 */
public class RootBlockingDataSQLFactory extends BaseDataSQLFactory {

	private static final String SUMMARY_IMPACT_COLUMN = "ROOTIMPACTSECS";
	private static final String SUMMARY_BLOCKING_COLUMN = "ROOTBLERSECS";

	/**
	 * Selects the blocking rows (blocked or blocking sessions) of the detail data sets with every
	 * blocking dimension column, the session, the wait time and the sample time in seconds since
	 * the epoch (SLICE), in time order. Dimension filters are not applied here, because a filtered
	 * row may still be a link of a blocking chain.
	 *
	 * @param request the detail data request
	 * @param range the data source time ranges; only the detail ranges are used
	 * @return sql object
	 */
	public SQLObject getDetailSQL(DetailDataRequest request, DataSourceTimeRange range) {
		String databaseId = request.getDatabaseId();
		StringBuilder columns = new StringBuilder();
		// One column for each blocking type that has a detail column, in enum order, each followed
		// by a comma so the fixed columns can follow.
		for (BlockingDimensionType type : BlockingDimensionType.values()) {
			if (type.getDataColumn() != null) {
				columns.append(type.getDataColumn()).append(',');
			}
		}
		columns.append(DataDimension.SESSION.getDataColumn(request.getDatabaseType())).append(',');

		StringBuilder sql = new StringBuilder();
		List<Long> timestamps = new ArrayList<Long>();
		// One select per detail data set, joined by union all; the final order by applies to the
		// whole union.
		for (int i = 0; i < range.getNumberOfDetailedDatasets(); i++) {
			if (i > 0) {
				sql.append(" union all ");
			}
			boolean realtime = range.getIncludesRealtimeData(i);
			sql.append("select ").append(getEpochSecondsColumn("D")).append(" SLICE,");
			// QP is turned into seconds by dividing by 100.0, and the decimal literal keeps the
			// division from being integer-only, so 250 gives 2.5.
			sql.append(columns).append("QP/100.0 WAITTIMESECS,BLEE,BLER,D");
			sql.append(" from CONSW_").append(databaseId);
			sql.append(SQLFactoryUtil.getDetailDataTimeFilterClause(databaseId, "where", null, realtime,
					request.getIncludeUnpublishedData()));
			// The parentheses keep the OR from binding with the time filter's conditions.
			sql.append(" and (BLEE is not null or BLER is not null)");
			// Timestamps must follow the placeholder order: each set's start, then its end only
			// when the set is not realtime.
			timestamps.add(i == 0 ? range.getFirstDetailStartTime() : range.getSecondDetailStartTime());
			if (!realtime) {
				timestamps.add(i == 0 ? range.getFirstDetailEndTime() : range.getSecondDetailEndTime());
			}
		}
		sql.append(" order by D");
		return buildSqlObject(sql.toString(), timestamps);
	}

	/**
	 * Selects the root blocker times of the requested dimension (and of the idle blockers when
	 * they are shown) from the hourly ('H') or ten-minute ('T') blocking summary table, with the
	 * summary time in seconds since the epoch as CATEGORY.
	 *
	 * @param request the detail data request
	 * @param range the data source time ranges
	 * @param period 'H' for the hourly summary range, 'T' for the ten-minute ranges
	 * @return sql object
	 */
	public SQLObject getSummarySQL(DetailDataRequest request, DataSourceTimeRange range, char period) {
		String table = BlockingDimensionType.getBlockingSummaryTableName(period) + "_" + request.getDatabaseId();
		List<Long> timestamps = new ArrayList<Long>();
		StringBuilder dateFilter = new StringBuilder("(");
		// The two ten-minute ranges are OR'd inside the parentheses so the PERIOD and type filters
		// apply to both. Any period other than 'T' uses the hourly range.
		if (period == 'T') {
			dateFilter.append("DATEHOUR between ? and ?");
			timestamps.add(range.getFirstTenMinuteSummaryStartTime());
			timestamps.add(range.getFirstTenMinuteSummaryEndTime());
			if (range.getUseTwoSetsOfTenMinuteSummaryData()) {
				dateFilter.append(" or DATEHOUR between ? and ?");
				timestamps.add(range.getSecondTenMinuteSummaryStartTime());
				timestamps.add(range.getSecondTenMinuteSummaryEndTime());
			}
		} else {
			dateFilter.append("DATEHOUR between ? and ?");
			timestamps.add(range.getHourlySummaryStartTime());
			timestamps.add(range.getHourlySummaryEndTime());
		}
		dateFilter.append(')');

		String category = getEpochSecondsColumn("DATEHOUR");
		StringBuilder sql = new StringBuilder();
		sql.append("select ").append(category).append(" CATEGORY, ").append(BlockingDimensionType.getSummaryTableDimIDColumnName());
		sql.append(" SERIESID, sum(").append(SUMMARY_BLOCKING_COLUMN).append(") WAITTIME, sum(").append(SUMMARY_IMPACT_COLUMN);
		sql.append(") IMPACTTIME from ").append(table);
		sql.append(" where ").append(dateFilter);
		// period is inlined as a literal, so only 'H' or 'T' are expected.
		sql.append(" and PERIOD='").append(period).append("'");
		sql.append(getDimensionTypeFilter(request.getSecondaryDimension(), request.getBlockingChartFilter()));
		// Rows with no root blocker impact are left out.
		sql.append(" and ").append(SUMMARY_IMPACT_COLUMN).append(" > 0");
		// The expression is repeated instead of the CATEGORY alias because not every database
		// accepts a select alias in group by.
		sql.append(" group by ").append(category).append(", ").append(BlockingDimensionType.getSummaryTableDimIDColumnName());
		sql.append(" order by CATEGORY");
		return buildSqlObject(sql.toString(), timestamps);
	}

	/**
	 * Selects the root blocker times of the requested dimension (and of the idle blockers when
	 * they are shown) from the hourly blocking summary table, with the summary time truncated to
	 * the granularity of the request as CATEGORY.
	 *
	 * @param request the trend data request
	 * @return sql object
	 */
	public SQLObject getHourlySQL(TrendDataRequest request) {
		String table = BlockingDimensionType.getBlockingSummaryTableName('H') + "_" + request.getDatabaseId();
		String category = getDateTruncationColumn(request.getGranularity(), SUMMARY_TABLE_DATE_COLUMN);

		StringBuilder sql = new StringBuilder();
		sql.append("select ").append(category).append(" CATEGORY, ").append(BlockingDimensionType.getSummaryTableDimIDColumnName());
		sql.append(" SERIESID, sum(").append(SUMMARY_BLOCKING_COLUMN).append(") WAITTIME, sum(").append(SUMMARY_IMPACT_COLUMN);
		sql.append(") IMPACTTIME from ").append(table);
		sql.append(getDateFilter(request, null, SUMMARY_TABLE_DATE_COLUMN, false, true));
		sql.append(" and PERIOD='H'");
		sql.append(getWeekdayLimitClause(request, SUMMARY_TABLE_DATE_COLUMN));
		sql.append(getDimensionTypeFilter(request.getSecondaryDimension(), request.getBlockingChartFilter()));
		sql.append(" and ").append(SUMMARY_IMPACT_COLUMN).append(" > 0");
		sql.append(" group by ").append(category).append(", ").append(BlockingDimensionType.getSummaryTableDimIDColumnName());
		sql.append(" order by CATEGORY");

		// Start and end fill the two placeholders of the date filter, in that order.
		List<Long> timestamps = new ArrayList<Long>();
		timestamps.add(request.getStartTime());
		timestamps.add(request.getEndTime());
		return buildSqlObject(sql.toString(), timestamps);
	}

	private String getDimensionTypeFilter(DataDimension dimension, BlockingChartFilter blockingChartFilter) {
		StringBuilder sb = new StringBuilder(" and ");
		sb.append(BlockingDimensionType.getSummaryTableDimTypeColumnName()).append(" in ('");
		// The secondary dimension must be summarized for blocking, or this throws
		// NullPointerException.
		sb.append(dimension.getBlockingDimensionType().getKey()).append('\'');
		if (blockingChartFilter == BlockingChartFilter.ROOT_BLOCKER_WITH_IDLE) {
			sb.append(",'").append(BlockingDimensionType.IDLE_BLOCKER.getKey()).append('\'');
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * The column as whole seconds since the epoch (local time, as stored in the repository).
	 */
	private String getEpochSecondsColumn(String dateColumn) {
		SQLTranslator translator = getSqlTranslator();
		String truncated = translator.truncateMillisecondsFromDate(
				translator.getDateTruncationPhrase(dateColumn, TimeSliceInterval.ONE_SECOND));
		// The date difference is in days, so multiplying by 86400 gives seconds; 1.5 days becomes
		// 129600. Measuring from the local epoch keeps the repository's local time.
		return translator.getRoundToIntFunction(
				"(" + translator.getDateDifferenceAsNumberPhrase(truncated, translator.getLocalEpochDateClause()) + ")*86400");
	}

	private SQLObject buildSqlObject(String sql, List<Long> timestamps) {
		// Parameter indexes start at 0, in the order the timestamps were added.
		SQLObject object = new SQLObject(getRepositoryDatabaseType(), sql, timestamps.size());
		for (int i = 0; i < timestamps.size(); i++) {
			object.addTimeStampParameter(i, timestamps.get(i));
		}
		return object;
	}
}
