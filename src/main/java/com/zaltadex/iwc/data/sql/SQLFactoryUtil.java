package com.zaltadex.iwc.data.sql;

import com.zaltadex.idc.trending.service.impl.BlockingDimensionType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataSourceTimeRange;
import com.zaltadex.iwc.data.request.DetailDataRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQL fragments shared by the detail and blocking SQL factories: the time and dimension filters of
 * the detail table (CONSW_&lt;dbid&gt;) and the binding of the time ranges of a
 * {@link DataSourceTimeRange}.
 *
 * <p>Only time values are bound as parameters. Filter values are written into the SQL text as
 * checked literals (numbers, or quoted strings with doubled quotes), so the parameter order of a
 * statement depends only on its time filters.</p>
 */
final class SQLFactoryUtil {

	/**
	 * The detail table keeps rows of time slices that are not published yet; this caps them at
	 * the last published one.
	 */
	private static final String PUBLISHED_LIMIT = " <= (select max(IEDX) from CONTT_%s where PUB='Y')";

	private static final String IDLE_BLOCKERS_NAME = "Idle Blockers";

	private SQLFactoryUtil() {
	}

	/**
	 * Builds the time filter of one detail data set, starting with the marker ("where", "and" or
	 * nothing). A real-time data set has no end, so it binds only its start; any other binds its
	 * start and end. Unless unpublished data is wanted, rows after the last published time slice
	 * are left out.
	 *
	 * @param databaseId the monitored database
	 * @param marker the keyword joining the filter to what precedes it
	 * @param alias the alias of the detail table, or null
	 */
	static String getDetailDataTimeFilterClause(String databaseId, String marker, String alias, boolean includeRealtime,
			boolean includeUnpublishedData) {
		String dateColumn = column(alias, "D");
		StringBuilder sb = new StringBuilder();
		// A null marker writes no keyword, and any other is trimmed, so the clause always starts
		// with a space: marker "and", alias "T" gives " and T.D>=?".
		sb.append(' ').append(marker == null ? "" : marker.trim()).append(' ').append(dateColumn);
		// The number and order of "?" here must match what buildSqlObject binds: one for a
		// real-time set, two for any other.
		if (includeRealtime) {
			sb.append(">=?");
		} else {
			sb.append(" between ? and ?");
		}
		if (!includeUnpublishedData) {
			// For databaseId "3" this appends " and D <= (select max(IEDX) from CONTT_3 where
			// PUB='Y')". It binds no parameter, so the bind order is unchanged.
			sb.append(" and ").append(dateColumn).append(String.format(PUBLISHED_LIMIT, databaseId));
		}
		return sb.toString();
	}

	/**
	 * Builds the "and ..." conditions for the dimension filters of a request (the drill-down
	 * bread crumbs). The time slice is not a filter, wait categories become a wait event
	 * condition, and a dimension not recorded in the detail table is ignored.
	 *
	 * @param filters the values to keep per dimension
	 * @param alias the alias of the detail table, or null
	 */
	static String getDimensionFilterClause(Map<DataDimension, List<String>> filters, String alias, String databaseId,
			DatabaseType databaseType) {
		StringBuilder sb = new StringBuilder();
		if (filters == null) {
			return "";
		}
		for (Map.Entry<DataDimension, List<String>> filter : filters.entrySet()) {
			DataDimension dimension = filter.getKey();
			List<String> values = filter.getValue();
			// The time slice is left to the time filter. A null key, or a null or empty list, adds
			// no condition.
			if (dimension == null || values == null || values.isEmpty() || dimension == DataDimension.TIMESLICE) {
				continue;
			}
			// Wait categories have no column of their own, so they filter the wait event column
			// through the category table.
			if (dimension == DataDimension.WAIT_TYPE) {
				sb.append(getWaitCategoryFilterClause(column(alias, DataDimension.WAIT.getDataColumn(databaseType)),
						databaseId, values));
				continue;
			}
			// An aggregate dimension filters the column of its base dimension, mapped through its
			// mapping table.
			DataDimension baseDimension = dimension.isAggregateDimension() ? dimension.getBaseDimensionForAggregrate() : dimension;
			String dataColumn = baseDimension.getDataColumn(databaseType);
			// A dimension with no column for this database type is skipped rather than failing.
			if (dataColumn == null) {
				continue;
			}
			String literals = toLiteralList(values, dimension.isStringData());
			// An "in ()" list needs at least one item. Writing 1=2 rather than skipping keeps the
			// filter from widening the result to every item.
			if (literals.isEmpty()) {
				// None of the values can be an item of this dimension
				sb.append(" and 1=2");
				continue;
			}
			sb.append(" and ").append(column(alias, dataColumn)).append(" in (");
			// For an aggregate this gives " and T.col in (select base from mapping where aggcol in
			// ('x'))".
			if (dimension.isAggregateDimension()) {
				sb.append("select ").append(dimension.getBaseDimensionMappingTableColumn())
						.append(" from ").append(dimension.getAggregateDimensionMappingTable(databaseId))
						.append(" where ").append(dimension.getAggregateDimensionMappingTableColumn())
						.append(" in (").append(literals).append(')');
			} else {
				sb.append(literals);
			}
			sb.append(')');
		}
		return sb.toString();
	}

	/**
	 * Builds the condition on the item ID column of the ranked dimension: rows without an item
	 * are left out, and so are the IDs the dimension excludes from rankings (see
	 * {@link DataDimension#getExcludedIdClause()}). The condition is the same whether or not
	 * other dimension filters are applied.
	 *
	 * @param dimension the ranked dimension
	 * @param alias the alias of the table, or null
	 * @param idColumn the column holding the item IDs
	 * @param hasFilters whether dimension filters are applied too
	 */
	static String getDimensionIDFilterClause(DataDimension dimension, String alias, String idColumn, boolean hasFilters) {
		// With no ID column, no condition is added at all.
		if (idColumn == null) {
			return "";
		}
		String qualifiedColumn = column(alias, idColumn);
		StringBuilder sb = new StringBuilder();
		sb.append(" and ").append(qualifiedColumn).append(" is not null");
		if (dimension != null && dimension.hasExcludedIds()) {
			sb.append(" and ").append(qualifiedColumn).append(dimension.getExcludedIdClause());
		}
		return sb.toString();
	}

	/**
	 * Builds the condition keeping the wait events of the given categories (CON_WAIT_CATEGORIES).
	 *
	 * @param eventIdColumn the column holding the wait event ID
	 * @param categories the category names
	 */
	static String getWaitCategoryFilterClause(String eventIdColumn, String databaseId, List<String> categories) {
		// Categories are always quoted as strings. An empty or all-null list adds no condition, so
		// the wait events are then not restricted.
		String literals = toLiteralList(categories, true);
		if (literals.isEmpty()) {
			return "";
		}
		return " and " + eventIdColumn + " in (select EV.ID from CONEV_" + databaseId + " EV, CON_WAIT_CATEGORIES WC"
				+ " where EV.NAME=WC.WAIT_EVENT_NAME and WC.CATEGORY in (" + literals + "))";
	}

	/**
	 * Gets the column of the blocking summary tables holding the wait time shown by a blocking
	 * chart.
	 *
	 * @throws IllegalArgumentException if the filter is not a blocking chart
	 */
	static String getBlockingWaitTimeColumnName(BlockingChartFilter blockingChartFilter) {
		// Switching on a null enum value throws NullPointerException before any case is tried.
		switch (blockingChartFilter) {
			// The "with idle" variants read the same column as their plain counterparts.
			case BLOCKER:
			case BLOCKER_WITH_IDLE:
				return "BLERTIMESECS";
			case BLOCKEE:
				return "BLEETIMESECS";
			case ROOT_BLOCKER:
			case ROOT_BLOCKER_WITH_IDLE:
				return "ROOTIMPACTSECS";
			default:
				throw new IllegalArgumentException("Not a blocking chart filter: " + blockingChartFilter);
		}
	}

	/**
	 * Builds the statement adding the idle blockers series to a ranking table (ID, NAME, VALUE).
	 * Its ID is the idle blocker hash code the idle rows are summed under.
	 *
	 * @param rankLast true to give it a rank below every ranked item, false for a rank of zero
	 */
	static SQLObject buildIdleBlockerInsert(DatabaseType repositoryDatabaseType, String tableName, boolean rankLast) {
		// With rankLast true this inserts (hash,'Idle Blockers',-1). The fixed name holds no
		// quote, so it needs no doubling.
		String sql = "insert into " + tableName + " (ID,NAME,VALUE) values ("
				+ BlockingDimensionType.IDLE_BLOCKER.getHashCode() + ",'" + IDLE_BLOCKERS_NAME + "'," + (rankLast ? "-1" : "0") + ")";
		return new SQLObject(repositoryDatabaseType, sql);
	}

	/**
	 * Binds the time ranges of the data sources to a statement, in the order its time filters
	 * were written: each detail data set (its start, and its end unless it is real-time), then the
	 * hourly summary range, then the first and second ten-minute summary ranges.
	 */
	static SQLObject buildSqlObject(String sql, DataSourceTimeRange range, DetailDataRequest request,
			DatabaseType repositoryDatabaseType) {
		// The order here must follow the order of the time filters in the SQL text: detail sets,
		// then hourly, then the two ten-minute ranges.
		List<Long> timestamps = new ArrayList<Long>();
		int detailSets = range.getNumberOfDetailedDatasets();
		if (detailSets > 0) {
			timestamps.add(range.getFirstDetailStartTime());
			// Data sets are indexed from zero: 0 is the first detail set, 1 the second.
			if (!range.getIncludesRealtimeData(0)) {
				timestamps.add(range.getFirstDetailEndTime());
			}
		}
		if (detailSets > 1) {
			timestamps.add(range.getSecondDetailStartTime());
			if (!range.getIncludesRealtimeData(1)) {
				timestamps.add(range.getSecondDetailEndTime());
			}
		}
		if (range.getUseHourlySummaryData()) {
			timestamps.add(range.getHourlySummaryStartTime());
			timestamps.add(range.getHourlySummaryEndTime());
		}
		if (range.getUseTenMinuteSummaryData()) {
			timestamps.add(range.getFirstTenMinuteSummaryStartTime());
			timestamps.add(range.getFirstTenMinuteSummaryEndTime());
		}
		// The second ten-minute range is read on its own flag, independent of the flag of the
		// first.
		if (range.getUseTwoSetsOfTenMinuteSummaryData()) {
			timestamps.add(range.getSecondTenMinuteSummaryStartTime());
			timestamps.add(range.getSecondTenMinuteSummaryEndTime());
		}
		// Example: one non-real-time detail set plus hourly data gives four parameters, bound at
		// indexes 0 to 3.
		SQLObject object = new SQLObject(repositoryDatabaseType, sql, timestamps.size());
		for (int i = 0; i < timestamps.size(); i++) {
			object.addTimeStampParameter(i, timestamps.get(i));
		}
		return object;
	}

	/**
	 * A null or empty alias gives the bare column; alias "T" and column "D" give "T.D".
	 */
	private static String column(String alias, String column) {
		return (alias == null || alias.isEmpty()) ? column : alias + "." + column;
	}

	/**
	 * Writes the values as a comma separated list of SQL literals. String values are quoted with
	 * their quotes doubled; numeric values that are not whole numbers are dropped.
	 */
	private static String toLiteralList(List<String> values, boolean stringData) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			// Null values are skipped rather than written as NULL.
			if (value == null) {
				continue;
			}
			String literal;
			if (stringData) {
				// Example: the value it's becomes 'it''s'.
				literal = "'" + value.replace("'", "''") + "'";
			} else {
				try {
					// The value is trimmed and rewritten, so " 42 " becomes 42. Values such as
					// "4.5", "abc" or ones out of long range are dropped.
					literal = String.valueOf(Long.parseLong(value.trim()));
				} catch (NumberFormatException e) {
					continue;
				}
			}
			// Commas go only between items, so the list never starts or ends with one.
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(literal);
		}
		return sb.toString();
	}
}
