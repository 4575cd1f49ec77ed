/*
 * Builds the repository SQL behind trend charts, turning a TrendDataRequest into SQLObject
 * statements whose text has '?' placeholders and whose bound timestamp, long or string parameters
 * are added in the same order the placeholders appear. Single-dimension and hourly-distribution
 * charts follow a fixed order: create a temp table, fill it with the chosen items (ID, VALUE as
 * total, NAME) through addParameterListQueries, then run a select that joins that temp table for
 * series names and rank. Multi-database charts write one SQL template with a ~DBID~ or ~ID~ token,
 * copy it once per database and join the copies with UNION ALL. A static cache of day-summary
 * table date ranges, keyed by database id, is shared by every instance and decides when day-level
 * SQL statistics replace hourly rows.
 */
package com.zaltadex.iwc.data.sql;

import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.data.trends.TrendDataParameterSelectionMode;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.DatabaseNotFoundException;
import com.zaltadex.iwc.database.exceptions.UnauthorizedDatabaseAccessException;
import com.zaltadex.iwc.database.waits.DatabaseWaitCategory;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;
import com.zaltadex.iwc.utils.NumberUtils;
import com.zaltadex.iwc.utils.sql.CaseStatement;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Relies on the base factory for date and weekday filters, temp table names and creation
 * statements, the SQL translator and the repository database type. Each getDateFilter result is
 * matched by one start/end timestamp pair in the parameter list, so any change to how many date
 * filters a query holds must change its parameter count too.
 */
public class TrendDataSQLFactory extends BaseDataSQLFactory {

	/**
	 * Read once when the class loads. Only the exact text "true" turns the day-summary table off;
	 * a missing property or any other value leaves canUseSqlStatsSumByDayTable free to pick it.
	 */
	private static final boolean BYPASS_STATS_DAY_SUM_TABLE =
			"true".equals(System.getProperty("com.zaltadex.iwc.charts.bypassStatsDaySumTable"));

	/**
	 * Maps a database id to a two-element {first, last} DATEHOUR range of that database's
	 * day-summary statistics table. Because it is static, every instance reads and fills the same
	 * cache.
	 */
	private static final Map<String, long[]> SQLSTATS_TABLE_RANGE_CACHE =
			new TimeoutHashMap<String, long[]>(300000L,300000L); // Expires after 5 minutes

	/**
	 * Returns the cached range or asks the trend reporting DAO for the range of
	 * CON_STATS_DAY_SUM_<id>. A null answer is replaced by {0, 0} and that is cached as well, so a
	 * database without the table is not asked again until the entry expires; callers read a first
	 * element of 0 as "no day data".
	 */
	private long[] getSqlStatsSumByDayTableDateRange(String databaseId) {
		long[] result = SQLSTATS_TABLE_RANGE_CACHE.get(databaseId);
		if (result == null) {
			result = getTrendReportingDao().getTrendTableDateRange("CON_STATS_DAY_SUM_" + databaseId);
			if (result == null) {
				result = new long[2];
			}
			SQLSTATS_TABLE_RANGE_CACHE.put(databaseId, result);
		}
		return result;
	}

	/**
	 * Uses the day table only when it is not bypassed, the chart type allows it, the granularity
	 * is DAY and no hour-of-day window applies, since a day row cannot be split by hour. The table
	 * range must then overlap the request. Example: table range from day 10 to day 20 and a
	 * request from day 5 to day 12 gives 10 <= 12 and 20 >= 5, so true; a request from day 21
	 * onward gives false.
	 */
	private boolean canUseSqlStatsSumByDayTable(TrendDataRequest request) {
		if (!BYPASS_STATS_DAY_SUM_TABLE && request.getTrendChartType().supportsStatsDaySummaryTable() &&
				request.getGranularity() == TrendDataGranularity.DAY && !request.getTemporalProperties().dataIsLimitedByHours()) {
			long[] dateRange = getSqlStatsSumByDayTableDateRange(request.getDatabaseId());
			// A first element of 0 is the {0, 0} value cached when the DAO found no range, so such
			// databases fall through to false.
			if (dateRange[0] > 0) {
				return ((dateRange[0] <= request.getEndTime()) && (dateRange[1] >= request.getStartTime()));
			}
		}
		return false;
	}

	/**
	 * Add statements to populate the parameter list's temp table.
	 * 
	 * @param request TrendDataRequest
	 * @param list SQLObjectList to hold the SQL statements
	 * @param paramTable Name of the parameter temp table.
	 * @param summaryTable Name of the summary table for the dimension.
	 */
	private void addParameterListQueries(TrendDataRequest request, SQLObjectList list, String paramTable, String summaryTable) {
		// Produces one statement "insert into paramTable (ID,VALUE,NAME) select ..." and possibly
		// an all-others insert. The inner subquery (TOPN) totals time per dimension id; the outer
		// select joins a lookup table for the name; SQL dimensions with SQL_ID display add a
		// second outer stage. All three modes (top N, user list, RAC events) share this path and
		// differ only in the filters and the top-N wrapper.
		SQLTranslator translator = getSqlTranslator();
		TrendDataParameterSelectionMode parameterSelectionMode = request.getParameterSelectionMode();
		MonitoredDatabase database = request.getDatabase();
		String databaseId = database.getId().toString();
		DatabaseType databaseType = database.getDatabaseType();
		DataDimension dimension = request.getSecondaryDimension();
		// Gathers the timestamp values in the same order as the '?' markers in the final insert
		// text. Its size becomes the SQLObject parameter count at the end, so every branch that
		// adds a placeholder must add its value here in the same order.
		List<Long> timestampValues = new ArrayList<Long>();

		// Build up the lookup table per option
		StringBuilder lookupTopNQueryBuilder = new StringBuilder();
		// False only in the SQL_ID display case, where it later selects the CON_ORASQLID lookup
		// table and the extra CON_SQL_NAME stage.
		boolean isSimpleQuery = true;
		String lookupNameColumn = null;
		// With SQL_ID display, NAME becomes 'SQLID~' followed by the SQL_ID when the lookup finds
		// one, and otherwise the numeric id as text. The three branches give the same result in
		// each dialect: Oracle decode with ||, MySQL/MariaDB CONCAT, and + concatenation for the
		// rest.
		if (dimension == DataDimension.SQL && database.getDisplaySqlId()) { // SQL dimension with SQL_ID display configured
			isSimpleQuery = false;
			if (translator.getDatabaseType() == DatabaseType.ORACLE) {
				lookupNameColumn = "decode(LOOKUP.SQLID,null,cast(TOPN.ID as varchar(100)),'SQLID~'||LOOKUP.SQLID)";
			} else if (translator.getDatabaseType() == DatabaseType.MYSQL || translator.getDatabaseType() == DatabaseType.MARIADB) {
				lookupNameColumn = "case when LOOKUP.SQLID is null then cast(TOPN.ID as char(100)) else CONCAT('SQLID~',LOOKUP.SQLID) end";
			} else {
				lookupNameColumn = "case when LOOKUP.SQLID is null then cast(TOPN.ID as varchar(100)) else 'SQLID~'+LOOKUP.SQLID end";
			}
		} else { // All other cases: plain name lookup
			boolean mysql = (translator.getDatabaseType() == DatabaseType.MYSQL ||
					translator.getDatabaseType() == DatabaseType.MARIADB);
			// Falls back to the id converted to a 30-character varchar when no lookup row matches,
			// so NAME is never null for a TOPN row.
			lookupNameColumn = translator.getCoalesceFunction() + "(LOOKUP.NAME," +
					translator.getConvertToVarchar("TOPN.ID", 30, mysql) + ")";
		}
		// The opening "from (" is closed at the TOPN alias once the subquery is built below; VALUE
		// is the TOT total and later serves as the rank.
		lookupTopNQueryBuilder.append(" select TOPN.ID, TOPN.TOT VALUE, ").append(lookupNameColumn).append(" NAME from (");

		StringBuilder subQueryBuilder = new StringBuilder();

		// Exclusion tables do not apply to user-defined lists. Exclusion
		// tables are also not used for aggregate dimensions.
		boolean useExclusionTable =
				((request.getParameterSelectionMode() != TrendDataParameterSelectionMode.USER_DEFINED) &&
						request.getFilterOutExcludedDataDimensionItems() &&
						dimension.hasGlobalExclusionTable(request.getDatabaseType()));

		// Non-aggregate dimensions read the summary table (or the detail table) directly;
		// aggregate dimensions, in the else branch, add up base-dimension rows through a mapping
		// table.
		if (!dimension.isAggregateDimension()) {
			// Whether the date filter starts the where-clause or is joined to a preceding exclusion where-clause
			boolean joinExclusionsToSecondaryFilters = translator.supportsJoinKeyword() || !useExclusionTable;

			// Passed to getFixedDimensionFilter and used to pick EVENTID or KEEQ, because detail
			// and summary tables name their id columns differently.
			boolean useSummaryTableColumns = true;
			String timeIDColumn;
			String timeFilter;
			String timeFieldExpression;
			// Detail granularities read the base table, where time is QP summed and divided by
			// 100.0, filtered on column D; other granularities read hourly TIMESECS filtered on
			// DATEHOUR.
			if (request.getGranularity().requiresDetailData()) {
				// Top dimension query against base table
				useSummaryTableColumns = false;
				timeFieldExpression = "sum(QP)/100.0";
				timeIDColumn = dimension.getDataColumn(request.getDatabaseType());
				timeFilter = getDateFilter(request, null, "D", false, joinExclusionsToSecondaryFilters);
			} else {
				timeIDColumn = dimension.getSummaryTableIDColumn(request.getDatabaseType());
				timeFieldExpression = "sum(TIMESECS)";
				timeFilter = getDateFilter(request, null, "DATEHOUR", true, joinExclusionsToSecondaryFilters);
			}

			// Check if we can give SQL Statistic day-level data
			if (canUseSqlStatsSumByDayTable(request)) {
				// For requests with a day granularity, no bucket sizes smaller than a day, and within the date ranges
				long[] sqlStatsDateRange = getSqlStatsSumByDayTableDateRange(databaseId);
				// Computed once so the day-table branch and both hourly union branches carry the
				// same weekday restriction.
				String dayWeekdayLimit = getWeekdayLimitClause(request, "DATEHOUR");
				// ALLDATA is a UNION ALL of day-table rows inside the table range plus hourly rows
				// for any part of the request outside that range, summed per SQL hash.
				subQueryBuilder.append("select ALLDATA.SQLHASH as ID, sum(ALLDATA.TIMESECS) as TOT from (");
				subQueryBuilder.append("select SQLHASH, TIMESECS from CON_STATS_DAY_SUM_").append(databaseId);
				subQueryBuilder.append(getDateFilter(request, null, "DATEHOUR", false, true));
				subQueryBuilder.append(dayWeekdayLimit);
				// The day branch's date filter is bound to the overlap of request and table.
				// Example: table from day 10 to day 20, request from day 5 to day 25: the day
				// branch gets day 10 to day 20, the first hourly branch day 5 to day 10, and the
				// second, because day 25 is past day 20 plus one day, gets day 21 to day 25. The
				// values are added in the order the branches are appended.
				timestampValues.add(Long.valueOf(Math.max(request.getStartTime(),sqlStatsDateRange[0])));
				timestampValues.add(Long.valueOf(Math.min(request.getEndTime(),  sqlStatsDateRange[1])));
				// Hourly rows cover the part before the first day row; the upper bound is strict,
				// so the first day row is not counted twice.
				if (request.getStartTime() < sqlStatsDateRange[0]) {
					// Union branch with hour level data
					subQueryBuilder.append(" union all ");
					subQueryBuilder.append("select SQLHASH, TIMESECS from CON_STATS_SUM_").append(databaseId);
					subQueryBuilder.append(" where DATEHOUR >= ? and DATEHOUR < ?");
					subQueryBuilder.append(dayWeekdayLimit);
					timestampValues.add(Long.valueOf(request.getStartTime()));
					timestampValues.add(Long.valueOf(sqlStatsDateRange[0]));
				}
				// The last day row covers a whole day (86400000 ms), so hourly data is needed only
				// after that day ends.
				if (request.getEndTime() > (sqlStatsDateRange[1] + 86400000L)) {
					// Union branch with hour level data
					subQueryBuilder.append(" union all ");
					subQueryBuilder.append("select SQLHASH, TIMESECS from CON_STATS_SUM_").append(databaseId);
					subQueryBuilder.append(" where DATEHOUR >= ? and DATEHOUR < ?");
					subQueryBuilder.append(dayWeekdayLimit);
					timestampValues.add(Long.valueOf(sqlStatsDateRange[1] + 86400000L));
					timestampValues.add(Long.valueOf(request.getEndTime()));
				}
				subQueryBuilder.append(") ALLDATA");

				// Set when the exclusion join is written as a WHERE clause, so the next filter has
				// to begin with " and " rather than " where ".
				boolean addAndToWhere = false;

				if (useExclusionTable) {
					if (translator.supportsJoinKeyword()) {
						// Exclusion table needed; check for usage of join syntax
						subQueryBuilder.append(getJoinWithExclusionTableClauseUsingLeftJoin(databaseId, "ALLDATA", "SQLHASH", dimension, request.getDatabaseType()));
					} else {
						// Exclusion table needed; Use WHERE-clause instead
						subQueryBuilder.append(getJoinWithExclusionTableClauseUsingWhere(databaseId, "ALLDATA", "SQLHASH", dimension, request.getDatabaseType()));
						addAndToWhere = true;
					}
				}

				// Holds the connector for the next filter and becomes " and " once any filter has
				// been written, so the first filter opens the WHERE clause and the rest extend it.
				String whereOrAndClause = " where ";
				if (addAndToWhere) {
					whereOrAndClause = " and ";
				}

				// Add exclusions if needed
				if (parameterSelectionMode == TrendDataParameterSelectionMode.TOP_PARAMETERS && dimension.hasExcludedIds()) {
					// In top-N mode the dimension's special ids are kept out of the ranking,
					// compared against the SQL hash column.
					subQueryBuilder.append(whereOrAndClause).append("ALLDATA.SQLHASH").append(dimension.getExcludedIdClause());
					whereOrAndClause = " and ";
				}

				if (parameterSelectionMode == TrendDataParameterSelectionMode.USER_DEFINED) {
					subQueryBuilder.append(whereOrAndClause);
					// The connector was already written just above, so the helper is told this is
					// the first clause and writes only a leading space.
					subQueryBuilder.append(getUserDefinedParameterFilterClause(request, "ALLDATA." + timeIDColumn, false));
					whereOrAndClause = " and ";
				}

				// Add dimension exclusion filters if needed
				if (useExclusionTable) {
					// Receives the current connector, so it extends whatever WHERE clause the
					// previous steps opened.
					subQueryBuilder.append(getDimensionExclusionFilterExpression(dimension, whereOrAndClause, request.getDatabaseType()));
				}
				subQueryBuilder.append(" group by ALLDATA.SQLHASH");
			} else {
				// Other granularity levels; Use per request granularity level
				timestampValues.add(Long.valueOf(request.getStartTime()));
				timestampValues.add(Long.valueOf(request.getEndTime()));

				// Selects the id as ID and the time expression chosen above (sum of TIMESECS, or
				// QP/100) as TOT.
				subQueryBuilder.append("select ").append(summaryTable).append(".").append(timeIDColumn);
				subQueryBuilder.append(" as ID, ").append(timeFieldExpression).append(" as TOT from ").append(summaryTable);

				if (useExclusionTable) {
					if (translator.supportsJoinKeyword()) {
						// Exclusion table needed; check for usage of join syntax
						subQueryBuilder.append(getJoinWithExclusionTableClauseUsingLeftJoin(databaseId, summaryTable, timeIDColumn, dimension, request.getDatabaseType()));
					} else {
						// Exclusion table needed; Use WHERE-clause instead
						subQueryBuilder.append(getJoinWithExclusionTableClauseUsingWhere(databaseId, summaryTable, timeIDColumn, dimension, request.getDatabaseType()));
					}
				}

				// timeFilter was built with joinExclusionsToSecondaryFilters, so it begins with
				// where or and to match whether the exclusion clause already opened a WHERE.
				subQueryBuilder.append(timeFilter);
				subQueryBuilder.append(getWeekdayLimitClause(request, "DATEHOUR"));

				// Adds nothing when the dimension has no excluded ids.
				if (parameterSelectionMode == TrendDataParameterSelectionMode.TOP_PARAMETERS) {
					subQueryBuilder.append(getDimensionIDExclusionClause(dimension, summaryTable + "." + timeIDColumn));
				}

				if (useExclusionTable) {
					// Add dimension exclusion filters if needed
					subQueryBuilder.append(getDimensionExclusionFilterExpression(dimension, "and", request.getDatabaseType()));
				}

				// Passing true makes the helper begin with " and ", since the date filter has
				// already opened the WHERE clause.
				if (parameterSelectionMode == TrendDataParameterSelectionMode.USER_DEFINED) {
					subQueryBuilder.append(getUserDefinedParameterFilterClause(request, summaryTable + "." + timeIDColumn, true));
				}

				subQueryBuilder.append(getFixedDimensionFilter(request, null, useSummaryTableColumns));

				// Limits the wait ranking to events whose name maps to the requested category in
				// CON_WAIT_CATEGORIES. The category is written into the SQL as a literal, not
				// bound, so it adds no parameter.
				if (request.getTrendChartType() == TrendChart.TOP_WAITS_IN_CATEGORY) {
					String idColumn = useSummaryTableColumns ? "EVENTID" : "KEEQ";

					subQueryBuilder.append(" and ").append(idColumn);
					subQueryBuilder.append(" in (select distinct EV.ID from CONEV_").append(databaseId).append(" EV, CON_WAIT_CATEGORIES WC");
					subQueryBuilder.append(" where EV.NAME=WC.WAIT_EVENT_NAME and WC.CATEGORY='").append(request.getWaitCategory()).append("')");
				}
				subQueryBuilder.append(" group by ").append(summaryTable).append(".").append(timeIDColumn);
			}
		} else {
			// The aggregate branch has one date filter, hence one start/end pair.
			timestampValues.add(Long.valueOf(request.getStartTime()));
			timestampValues.add(Long.valueOf(request.getEndTime()));
			// Aggregate dimension: sum up the summary table through the mapping table
			DataDimension baseDimension = dimension.getBaseDimensionForAggregrate();
			String baseIdColumn = baseDimension.getSummaryTableIDColumn(request.getDatabaseType());
			String aggregateTable = dimension.getAggregateDimensionMappingTable(databaseId);
			String baseIDColumn = dimension.getBaseDimensionMappingTableColumn();
			String aggregateIDColumn = dimension.getAggregateDimensionMappingTableColumn();

			subQueryBuilder.append("select MAPTABLE.").append(aggregateIDColumn);
			subQueryBuilder.append(" as ID, sum(TIMESECS) as TOT from ").append(summaryTable).append(" SUMTABLE, ").append(aggregateTable).append(" MAPTABLE");
			subQueryBuilder.append(" where SUMTABLE.").append(baseIdColumn).append("=MAPTABLE.").append(baseIDColumn);

			// The last argument is false because the join condition above already opened the WHERE
			// clause.
			subQueryBuilder.append(getDateFilter(request, "SUMTABLE", "DATEHOUR", true, false));
			subQueryBuilder.append(getWeekdayLimitClause(request, "DATEHOUR"));

			// Exclusions apply to the base dimension's ids, since those are what the summary table
			// holds.
			if (parameterSelectionMode == TrendDataParameterSelectionMode.TOP_PARAMETERS) {
				subQueryBuilder.append(getDimensionIDExclusionClause(baseDimension, "SUMTABLE." + baseIdColumn));
			}

			if (parameterSelectionMode == TrendDataParameterSelectionMode.USER_DEFINED) {
				// User-chosen ids are aggregate ids, so the filter is on the mapping table's
				// aggregate column.
				subQueryBuilder.append(getUserDefinedParameterFilterClause(request, "MAPTABLE." + aggregateIDColumn, true));
			}

			subQueryBuilder.append(getFixedDimensionFilter(request, "SUMTABLE", true));

			subQueryBuilder.append(" group by MAPTABLE.").append(aggregateIDColumn);
		}
		String topNSubQuery;
		// Only top-N mode sorts by total and asks the translator to keep the first N rows; user
		// lists and RAC events keep every matching row.
		if (parameterSelectionMode == TrendDataParameterSelectionMode.TOP_PARAMETERS) {
			// For TOP_PARAMETERS mode, an additional "order by" and a subclause needs to be added
			subQueryBuilder.append(" order by TOT desc");
			topNSubQuery = translator.createTopNFilterQuery(subQueryBuilder.toString(), request.getTopN());
		} else {
			topNSubQuery = subQueryBuilder.toString();
		}

		lookupTopNQueryBuilder.append(topNSubQuery).append(") TOPN");

		String lookupTable, lookupTableIdColumn;
		// The lookup source is the SQL_ID table, the dimension's own lookup table, or a derived
		// table with a "where 1=2" filter that returns no rows, so the outer join never matches
		// and NAME falls back to the id text.
		if (!isSimpleQuery) {
			// Get the table details
			lookupTable = "CON_ORASQLID_" + databaseId;
			lookupTableIdColumn = "HASH";
		} else if (dimension.isNamedDimension(databaseType)) {
			// Get the table details
			lookupTable = dimension.getLookupTable(databaseId, databaseType);
			lookupTableIdColumn = dimension.getLookupIdColumn();
		} else {
			lookupTable = "(select 1 ID, 'name' NAME " + translator.getDualClause() + " where 1=2)";
			lookupTableIdColumn = "ID";
		}

		String andClause = " where ";
		// Uses ANSI left outer join where the translator supports it and the Oracle (+) form
		// otherwise; andClause records whether that form has already opened a WHERE clause.
		if (translator.supportsJoinKeyword()) {
			lookupTopNQueryBuilder.append(" left outer join ").append(lookupTable).append(" LOOKUP on TOPN.ID=LOOKUP.").append(lookupTableIdColumn);
		} else {
			lookupTopNQueryBuilder.append(", ").append(lookupTable).append(" LOOKUP where TOPN.ID=LOOKUP.").append(lookupTableIdColumn).append("(+)");
			andClause = " and ";
		}
		if (parameterSelectionMode == TrendDataParameterSelectionMode.RAC_EVENTS) {
			// Keeps only rows whose lookup entry has GRP='RAC'.
			lookupTopNQueryBuilder.append(andClause).append(" LOOKUP.GRP='RAC'");
		}

		// Wraps the first stage so a CON_SQL_NAME name for the hash, when one exists, is chosen
		// before the SQLID or id text produced earlier.
		if (!isSimpleQuery) {
			// Add stage of SQLID lookup
			String subQuery = lookupTopNQueryBuilder.toString();
			lookupTopNQueryBuilder = new StringBuilder();

			lookupTopNQueryBuilder.append(" select TOPN2.ID, TOPN2.VALUE VALUE, ").append(translator.getCoalesceFunction());
			lookupTopNQueryBuilder.append("(LOOKUP2.NAME, TOPN2.NAME) NAME from (").append(subQuery).append(") TOPN2");

			if (translator.supportsJoinKeyword()) {
				lookupTopNQueryBuilder.append(" left outer join CON_SQL_NAME LOOKUP2 on TOPN2.ID=LOOKUP2.HASH");
			} else {
				lookupTopNQueryBuilder.append(", CON_SQL_NAME LOOKUP2 where TOPN2.ID=LOOKUP2.HASH(+)");
			}
		}
		// The column list ID,VALUE,NAME matches the order of the outer select (ID, VALUE, NAME).
		String sql = "insert into " + paramTable + " (ID,VALUE,NAME)" + lookupTopNQueryBuilder.toString();
		// The count comes from the collected values: 2 in the plain and aggregate paths, and 2, 4
		// or 6 in the day-table path depending on how many hourly branches were added.
		SQLObject object = new SQLObject(getRepositoryDatabaseType(), sql, timestampValues.size());
		for (int i=0;i<timestampValues.size();i++) {
			object.addTimeStampParameter(i, timestampValues.get(i).longValue());
		}
		list.addSqlObject(object);

		// Adds one extra row to the temp table that the later data queries treat as the all-others
		// series.
		if (request.getShowAllOthers()) {
			String showAllOthersName = request.getAllOthersSeriesName();
			// Uses the dimension's default label when the request gives no name.
			if (showAllOthersName == null) {
				showAllOthersName = getAllOtherText(dimension);
			}
			// Escape quotes for use inside the SQL string literal
			if (showAllOthersName != null) {
				// Doubles single quotes, because the name is written into a SQL string literal
				// below.
				showAllOthersName = showAllOthersName.replace("'", "''");
			}
			StringBuilder allOthersSql = new StringBuilder();
			allOthersSql.append("insert into ").append(paramTable).append(" (ID,NAME,VALUE) ");
			// ID -999999 is the id the all-others branches of the data queries produce, so their
			// rows join this entry; VALUE -1 sorts it after entries with non-negative totals when
			// ordered by rank descending.
			allOthersSql.append("select ").append("-999999").append(",'");
			allOthersSql.append(showAllOthersName).append("',-1 ");
			allOthersSql.append(translator.getDualClause());
			// Add filter WHERE clause to avoid generating the all others entry if there are no result rows.
			allOthersSql.append(" where 0 < (select count(*) from ").append(paramTable).append(")");
			if (parameterSelectionMode == TrendDataParameterSelectionMode.TOP_PARAMETERS) {
				// In top-N mode the row is added only when exactly topN items were found; with
				// fewer, the all-others entry is left out.
				allOthersSql.append(" and (select count(*) from ").append(paramTable).append(")=").append(request.getTopN());
			}
			list.addSqlObject(new SQLObject(getRepositoryDatabaseType(), allOthersSql.toString()));
		}
	}

	/**
	 * Convenience method to create a clause for filtering on the user-defined list parameters.
	 * 
	 * @param request TrendDataRequest
	 * @param filterColumn String name of column to filter on
	 * @param isNotFirstClause Flag indicating if this is not the first clause, so it is prefixed with " and "
	 * 
	 * @return String clause to be added to other ANDs
	 */
	private String getUserDefinedParameterFilterClause(TrendDataRequest request, String filterColumn, boolean isNotFirstClause) {
		// Builds "<column> in (...)" from the request's user-defined ids, with a leading " and "
		// when the clause continues a WHERE clause.
		StringBuilder results = new StringBuilder();
		if (isNotFirstClause) {
			results.append(" and ");
		} else {
			results.append(" ");
		}

		results.append(filterColumn).append(" in (");

		String[] ids = request.getUserDefinedParameterIds();

		// SQL does not accept an empty "in ()", so a single fixed value keeps the list valid when
		// no ids were chosen.
		if (ids.length == 0) {
			results.append("-99999999");
		} else {
			// Each id is trimmed and parsed as a long, so any non-numeric id fails with
			// NumberFormatException instead of reaching the SQL. Example: ids "12" and " 7 " give
			// "col in (12,7)".
			results.append(Long.parseLong(ids[0].trim()));
			for (int i=1;i<ids.length;i++) {
				results.append(",").append(Long.parseLong(ids[i].trim()));
			}
		}

		results.append(")");

		return results.toString();
	}

	/**
	 * Builds RAC overhead against other wait time per time bucket, for one database or every
	 * database of a cluster. A per-database query sums event wait per bucket and event group;
	 * copies for each database are joined with UNION ALL, then summed per bucket with RAC events
	 * mapped to series 1 and all others to series 0.
	 */
	public SQLObjectList getRACOverheadTrendDataSQL(TrendDataRequest request) {

		String[] databaseIds;
		if (request.getTrendChartType() == TrendChart.RAC_OVERHEAD_FOR_CLUSTER) {
			// Multiple databases involved
			databaseIds = request.getDatabaseIds();
			// An empty cluster list would leave no template copy to build, so it is rejected here.
			if (databaseIds.length == 0) {
				throw new IllegalStateException("No databases have been set for RAC Overhead data request");
			}
		} else {
			// 1 database only
			databaseIds = new String[] { request.getDatabaseId() };
		}

		// Passing true lets hourly granularity use DATEHOUR as it is, with no truncation.
		String dateTrunc = getDateTruncationColumn(request.getGranularity(), "S.DATEHOUR", true);
		String dateClause = getDateFilter(request, "S", "DATEHOUR", true, true);

		StringBuilder sbInner = new StringBuilder();
		sbInner.append(" ( ");
		sbInner.append("select ").append(dateTrunc).append(" DATEHOUR, E.GRP EVENTGROUP, sum(S.TIMESECS) WAITTIME");
		// ~DBID~ is replaced by each database id below, giving each copy its own summary and event
		// tables.
		sbInner.append(" from CON_EVENT_SUM_~DBID~ S, CONEV_~DBID~ E");

		sbInner.append(dateClause);
		sbInner.append(" and S.EVENTID=E.ID");

		sbInner.append(" group by ").append(dateTrunc).append(",E.GRP");
		sbInner.append(getOrderByNull());
		sbInner.append(" ) ");
		String srcSQL = sbInner.toString();

		sbInner.setLength(0);
		// The first id starts the text and each later id adds a UNION ALL branch; each branch has
		// its own date filter.
		sbInner.append(srcSQL.replaceAll("~DBID~", databaseIds[0]));
		for (int i=1;i<databaseIds.length;i++) {
			sbInner.append(" UNION ALL ");
			sbInner.append(srcSQL.replaceAll("~DBID~", databaseIds[i]));
		}
		String innerSQL = sbInner.toString();

		String eventGroupMapping, eventGroupNameMapping;
		// CASE where the translator supports it, DECODE otherwise; both map the RAC group to 1 and
		// any other group to 0, then 0 to 'Other Waits' and 1 to 'RAC Overhead'.
		if (getSqlTranslator().supportsCaseStatement()) {
			eventGroupMapping = "CASE EVENTGROUP WHEN 'RAC' THEN 1 ELSE 0 END";
			eventGroupNameMapping = "CASE EVENTGROUPID WHEN 0 THEN 'Other Waits' ELSE 'RAC Overhead' END";
		} else {
			eventGroupMapping = "DECODE(EVENTGROUP,'RAC',1,0)";
			eventGroupNameMapping = "DECODE(EVENTGROUPID,0,'Other Waits','RAC Overhead')";
		}

		StringBuilder sbInner2 = new StringBuilder();
		sbInner2.append("select DATEHOUR CATEGORYID, EVENTGROUPID SERIESID, ").append(eventGroupNameMapping);
		sbInner2.append(" SERIES, WAITTIME VALUE from (");

		sbInner2.append(" select DATEHOUR,").append(eventGroupMapping).append(" EVENTGROUPID, sum(WAITTIME) WAITTIME from (");
		sbInner2.append(innerSQL);
		// Grouping repeats the mapping expression rather than its alias, which holds across the
		// supported dialects.
		sbInner2.append(") DBDATA group by DATEHOUR,").append(eventGroupMapping);
		sbInner2.append(getOrderByNull());
		sbInner2.append(") DATA order by EVENTGROUPID,DATEHOUR");

		long start = request.getStartTime();
		long end = request.getEndTime();

		// Build up SQL
		int paramCount = databaseIds.length * 2;
		// One start/end pair per database, matching one date filter per UNION ALL branch. Example:
		// three databases give 6 parameters.
		SQLObject object = new SQLObject(getRepositoryDatabaseType(), sbInner2.toString(), paramCount);
		// The loop index moves twice per pass (once in the header, once in ++i), so indexes 0,1
		// then 2,3 get start and end.
		for (int i=0;i<paramCount;i++) {
			object.addTimeStampParameter(i, start);
			object.addTimeStampParameter(++i, end);
		}
		return new SQLObjectList(object);
	}

	/**
	 * Builds two series per time bucket: I/O wait (series 0) and Other Wait (series 1). Summary
	 * granularities read the file summary for I/O and subtract it from the total sample wait;
	 * detail granularity splits detail rows on whether CTFL is null.
	 */
	public SQLObject getFileVsOtherWaitTrendDataSQL(TrendDataRequest request) {

		StringBuilder results = new StringBuilder();
		int paramCount;

		SQLTranslator translator = getSqlTranslator();

		if (!request.getGranularity().requiresDetailData()) {
			String dateTrunc = getDateTruncationColumn(request.getGranularity(), "DATEHOUR", true);
			String dateClause = getDateFilter(request, null, "DATEHOUR", true, true);
			String databaseId = request.getDatabaseId();

			String coalesceFunction = translator.getCoalesceFunction();

			// Hour or day bucket; simple selects on the summary tables
			results.append("select ").append(dateTrunc).append(" CATEGORYID, 0 SERIESID, 'I/O Wait' SERIES, sum(TIMESECS) VALUE");
			// Series 0 is the file wait total per bucket.
			results.append(" from CON_FILE_SUM_").append(databaseId).append(dateClause).append(" group by ").append(dateTrunc);

			results.append(" union all ");
			// Series 1 is total sample wait minus file wait. Coalescing the file total to 0 keeps
			// buckets that have no file rows. Example: 50 sec of sample wait and no file rows
			// gives 50 sec of Other Wait.
			results.append("select SAMPSUM.SAMPLEDATE,1, 'Other Wait', SAMPSUM.TOTALWAITTIME - ").append(coalesceFunction).append("(FILESUM.WAITTIME,0) from (");
			results.append("select ").append(dateTrunc).append(" SAMPLEDATE, sum(TIMESECS) TOTALWAITTIME from CON_SAMPLE_SUM_").append(databaseId).append(dateClause);
			results.append(" group by ").append(dateTrunc).append(getOrderByNull());

			results.append(") SAMPSUM");

			if (translator.supportsJoinKeyword()) {
				results.append(" left outer join ");
			} else {
				results.append(", ");
			}

			results.append("(select ").append(dateTrunc).append(" SAMPLEDATE, sum(TIMESECS) WAITTIME");
			// FILESUM repeats the series 0 query so that it can be joined on SAMPLEDATE.
			results.append(" from CON_FILE_SUM_").append(databaseId).append(dateClause).append(" group by ").append(dateTrunc).append(getOrderByNull()).append(") FILESUM");

			if (translator.supportsJoinKeyword()) {
				results.append(" on SAMPSUM.SAMPLEDATE=FILESUM.SAMPLEDATE");
			} else {
				results.append(" where SAMPSUM.SAMPLEDATE=FILESUM.SAMPLEDATE(+)");
			}

			results.append(" order by SERIESID,CATEGORYID");

			// Three date filters appear in this order: file series, sample totals, FILESUM; each
			// needs a start/end pair.
			paramCount = 3;
		} else {
			String seriesValue;
			String otherWaitCaseString;

			// Detail rows with a null CTFL count as Other Wait (1); the others count as I/O Wait
			// (0).
			if (translator.supportsCaseStatement()) {
				seriesValue = "case OTHERWAIT when 1 then 'Other Wait' else 'I/O Wait' end";
				otherWaitCaseString = "case when CTFL is null then 1 else 0 end";
			} else {
				seriesValue = "decode(OTHERWAIT,1,'Other Wait','I/O Wait')";
				otherWaitCaseString = "decode(CTFL,null,1,0)";
			}

			String dateTrunc = getDateTruncationColumn(request.getGranularity(), "D", false);
			String dateClause = getDateFilter(request, null, "D", false, true);

			results.append("select D CATEGORYID, OTHERWAIT SERIESID, ").append(seriesValue).append(" SERIES, WAITTIME VALUE from (");
			results.append("select ").append(dateTrunc).append("D, ").append(otherWaitCaseString);
			results.append(" OTHERWAIT, sum(QP)/100.0 WAITTIME").append(" from CONSW_").append(request.getDatabaseId()).append(dateClause);

			results.append(" group by ").append(dateTrunc).append(",").append(otherWaitCaseString);
			results.append(getOrderByNull());

			results.append(") DATA order by SERIESID,CATEGORYID");

			// The detail path has one date filter, hence one pair.
			paramCount = 1;
		}

		// Binds paramCount pairs, each start then end, at consecutive indexes; index advances
		// through both.
		SQLObject object = new SQLObject(getRepositoryDatabaseType(), results.toString(), paramCount*2);
		int index = 0;
		for (int i=0;i<paramCount;i++) {
			object.addTimeStampParameter(index++, request.getStartTime());
			object.addTimeStampParameter(index++, request.getEndTime());
		}
		return object;
	}

	/**
	 * Splits wait time per bucket into the requested category (INCATEGORY 1) and, when all-others
	 * is on, every other event (INCATEGORY 0). The WAITS subquery maps each event id to that flag
	 * and the main query sums data rows joined to it.
	 */
	public SQLObject getAllWaitInCategoryTrendDataSQL(TrendDataRequest request) {
		String databaseId = request.getDatabaseId();
		DatabaseType databaseType = request.getDatabaseType();
		TrendDataGranularity granularity = request.getGranularity();
		DatabaseWaitCategory waitCategory = request.getWaitCategory();
		SQLTranslator translator = getSqlTranslator();

		StringBuilder sbInner = new StringBuilder();

		// With all-others on, every event is kept through an outer join to the category's event
		// names, and an unmatched name gives 0; otherwise an inner join keeps only category
		// events, each flagged 1.
		if (request.getShowAllOthers()) {
			String inCategoryString;
			if (translator.supportsCaseStatement()) {
				inCategoryString = "case when WC.WAIT_EVENT_NAME is null then 0 else 1 end";
			} else {
				inCategoryString = "decode(WC.WAIT_EVENT_NAME,null,0,1)";
			}

			sbInner.append("select EV.ID,").append(inCategoryString).append(" INCATEGORY");
			sbInner.append(" from CONEV_").append(databaseId).append(" EV");

			if (translator.supportsJoinKeyword()) {
				sbInner.append(" left outer join (select WAIT_EVENT_NAME from CON_WAIT_CATEGORIES where CATEGORY=?) WC");
				sbInner.append(" on EV.NAME=WC.WAIT_EVENT_NAME");
			} else {
				sbInner.append(", (select WAIT_EVENT_NAME from CON_WAIT_CATEGORIES where CATEGORY=?) WC");
				sbInner.append(" where EV.NAME=WC.WAIT_EVENT_NAME(+)");
			}
		} else {
			sbInner.append("select EV.ID,1 INCATEGORY from CONEV_").append(databaseId).append(" EV, CON_WAIT_CATEGORIES WC");
			sbInner.append(" where EV.NAME=WC.WAIT_EVENT_NAME and WC.CATEGORY=?");
		}

		String tableName, idColumn, sumFunctionString, dateColumn;
			// False for detail data so the D column is always truncated, even for HOUR
			// granularity.
			boolean wholeHourIsPossible = true;
			if (granularity.requiresDetailData()) {
				tableName = "CONSW_" + databaseId;
				dateColumn = "D";
				idColumn = DataDimension.WAIT.getDataColumn(databaseType);
				sumFunctionString = "sum(DATA.QP)/100.0";
				wholeHourIsPossible = false;
			} else {
				tableName = DataDimension.WAIT.getHourlySummaryTableName(databaseId, databaseType);
				dateColumn = "DATEHOUR";
				idColumn = DataDimension.WAIT.getSummaryTableIDColumn(databaseType);
				sumFunctionString = "sum(DATA.TIMESECS)";
		}
		String dateTrunc = getDateTruncationColumn(granularity, "DATA." + dateColumn, wholeHourIsPossible);

		// The category display name goes into a SQL literal for series 1; series 0 falls to the
		// CASE default label.
		String caseString = "'" + waitCategory.getDisplayName() + " Waits'";
		CaseStatement caseStatement = new CaseStatement("WAITS.INCATEGORY", "'All Other Waits'");
		caseStatement.addWhenThen("1", caseString);

		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(dateTrunc);
		sb.append(" CATEGORYID, ").append(translator.buildCaseStatement(caseStatement));
		sb.append(" SERIES, WAITS.INCATEGORY SERIESID, ").append(sumFunctionString).append(" VALUE");
		sb.append(" from ").append(tableName).append(" DATA, (").append(sbInner).append(") WAITS");
		sb.append(getDateFilter(request, "DATA", dateColumn, true, true));
		sb.append(" and DATA.").append(idColumn).append("=WAITS.ID");
		sb.append(" group by ").append(dateTrunc).append(",WAITS.INCATEGORY");
		// SERIESID descending puts the category series (1) before all-others (0).
		sb.append(" order by SERIESID desc, CATEGORYID");

		// The category '?' sits in the WAITS subquery, which comes before the date filter in the
		// text, so the string is parameter 0 and the timestamps are 1 and 2.
		SQLObject object = new SQLObject(getRepositoryDatabaseType(), sb.toString(), 3);
		object.addStringParameter(0, waitCategory.toString());
		object.addTimeStampParameter(1, request.getStartTime());
		object.addTimeStampParameter(2, request.getEndTime());
		return object;
	}

	/**
	 * Builds a top-N trend over several databases together. The first insert fills temp table 1
	 * with totals per bucket, id and name taken from every database; the second puts the top N
	 * names by overall total into temp table 2; the final select joins both on NAME, so only top
	 * names are returned, ranked by their total.
	 */
	public SQLObjectList getAggregatedDatabaseInstanceTrendDataSQL(TrendDataRequest request) {

		SQLTranslator translator = getSqlTranslator();

		SQLObjectList list = new SQLObjectList();

		String[] tempTables;
		// Use temp tables to hold the summarized details
		tempTables = getTempTable1And2();
		String tempTable1 = tempTables[0];
		String tempTable2 = tempTables[1];
		addTemporaryTableSqlToList(list, tempTable1);
		addTemporaryTableSqlToList(list, tempTable2);

		// Table names, id columns and lookup tables are all resolved for the Oracle type, whatever
		// type each database is.
		DatabaseType databaseType = DatabaseType.ORACLE;

		String dateTrunc = getDateTruncationColumn(request.getGranularity(), "DATEHOUR", true);
		String dateClause = getDateFilter(request, null, "DATEHOUR", true, true);
		String coalesceFunction = translator.getCoalesceFunction();

		DataDimension dimension = request.getSecondaryDimension();
		// The ~DBID~ token is passed in as the database id, so table names carry it and each copy
		// is given its real id later.
		String table = dimension.getHourlySummaryTableName("~DBID~", databaseType);
		String idColumn = dimension.getSummaryTableIDColumn(databaseType);

		String displayTable;
		String displayIdColumn;
		String displayNameColumn = "NAME";

		String[] databaseIds = request.getDatabaseIds();

		boolean isSimpleQuery = true;

		// SQL dimension uses the SQL_ID lookup unless any database loads as Oracle without SQL_ID
		// display, in which case every copy uses the simple lookup. Databases that come back null
		// or fail to load are ignored in this check.
		if (dimension == DataDimension.SQL) {
			Repository repository = request.getRepository();
			// SQL_ID lookup unless an Oracle database does not display SQL_IDs
			isSimpleQuery = false;
			for (String dbId : databaseIds) {
				try {
					MonitoredDatabase database = repository.getDatabaseById(NumberUtils.tryParseInt(dbId));
					if (database != null) {
						if (database.getDatabaseType() == DatabaseType.ORACLE && !database.getDisplaySqlId()) {
							isSimpleQuery = true;
							break;
						}
					}
				} catch (Exception e) {
					// Unable to get database or unauthorized
				}
			}
		}

		// In SQL_ID mode the display name is the SQLID column of CON_ORASQLID; other modes read
		// NAME.
		if (!isSimpleQuery) {
			displayTable = "CON_ORASQLID_~DBID~";
			displayIdColumn = "HASH";
			displayNameColumn = "SQLID";
		} else if (dimension.isNamedDimension(databaseType)) {
			displayTable = dimension.getLookupTable("~DBID~", databaseType);
			displayIdColumn = dimension.getLookupIdColumn();
		} else {
			// The dimension has no dimension table
			displayTable = "(select 1 ID, 'name' NAME " + translator.getDualClause() + " where 1=2)";
			displayIdColumn = "ID";
		}

		StringBuilder sbInner2 = new StringBuilder();
		boolean mysql = (translator.getDatabaseType() == DatabaseType.MYSQL ||
				translator.getDatabaseType() == DatabaseType.MARIADB);
		// The name falls back to the id as a 30-character varchar when the lookup has no match.
		sbInner2.append("select DBDATA.DATEHOUR,DBDATA.ID,").append(coalesceFunction).append("(LOOKUP.").append(displayNameColumn);
		sbInner2.append(", ").append(translator.getConvertToVarchar("DBDATA.ID", 30, mysql)).append(") NAME, WAITTIME from (");

		sbInner2.append("select ").append(dateTrunc).append(" DATEHOUR, ").append(idColumn).append(" ID, sum(TIMESECS) WAITTIME");

		sbInner2.append(" from ").append(table).append(dateClause);

		// Only top-N mode removes the dimension's special ids.
		if (request.getParameterSelectionMode() == TrendDataParameterSelectionMode.TOP_PARAMETERS) {
			sbInner2.append(getDimensionIDExclusionClause(dimension, idColumn));
		}

		sbInner2.append(" group by ").append(dateTrunc).append(",").append(idColumn);
		sbInner2.append(getOrderByNull());
		sbInner2.append(") DBDATA");

		if (translator.supportsJoinKeyword()) {
			sbInner2.append(" left outer join ").append(displayTable).append(" LOOKUP on DBDATA.ID=LOOKUP.").append(displayIdColumn);
		} else {
			sbInner2.append(",").append(displayTable).append(" LOOKUP where DBDATA.ID=LOOKUP.").append(displayIdColumn).append("(+)");
		}

		String srcSQL = sbInner2.toString();

		// As in addParameterListQueries, a CON_SQL_NAME name, when found, is chosen before the
		// first-stage name.
		if (!isSimpleQuery) {
			// Add sql_id lookup stage
			sbInner2.setLength(0);

			sbInner2.append("select DBDATA2.DATEHOUR,DBDATA2.ID,").append(coalesceFunction).append("(LOOKUP2.NAME,DBDATA2.NAME) NAME,");
			sbInner2.append("DBDATA2.WAITTIME from (").append(srcSQL).append(") DBDATA2");

			if (translator.supportsJoinKeyword()) {
				sbInner2.append(" left outer join CON_SQL_NAME LOOKUP2 on DBDATA2.ID=LOOKUP2.HASH");
			} else {
				sbInner2.append(",CON_SQL_NAME LOOKUP2 where DBDATA2.ID=LOOKUP2.HASH(+)");
			}

			srcSQL = sbInner2.toString();
		}

		// Each database gets one copy, joined with UNION ALL; the first id has no leading UNION.
		sbInner2.setLength(0);
		sbInner2.append(srcSQL.replaceAll("~DBID~", databaseIds[0]));
		for (int i=1;i<databaseIds.length;i++) {
			sbInner2.append(" UNION ALL ");
			sbInner2.append(srcSQL.replaceAll("~DBID~", databaseIds[i]));
		}
		String innerSQL = sbInner2.toString();

		sbInner2.setLength(0);
		sbInner2.append("insert into ").append(tempTable1).append(" (DATEHOUR,ID,NAME,VALUE)");
		// Summing by DATEHOUR, ID and NAME merges rows with the same key from different databases
		// into one row.
		sbInner2.append(" select DATEHOUR,ID,NAME,sum(WAITTIME) from (").append(innerSQL).append(") ALLDATA");
		sbInner2.append(" group by DATEHOUR,ID,NAME").append(getOrderByNull());

		long start = request.getStartTime();
		long end = request.getEndTime();

		// Build up SQL
		int paramCount = databaseIds.length * 2;
		// One start/end pair per database copy, bound at consecutive index pairs as in the RAC
		// method.
		SQLObject object = new SQLObject(getRepositoryDatabaseType(), sbInner2.toString(), paramCount);
		for (int i=0;i<paramCount;i++) {
			object.addTimeStampParameter(i, start);
			object.addTimeStampParameter(++i, end);
		}
		list.addSqlObject(object);

		// Put the top N (regardless of date) into the second temp table
		sbInner2.setLength(0);
		sbInner2.append("insert into ").append(tempTable2).append(" (NAME,VALUE) ");
		// Totals by NAME over the whole range, ordered descending, and cut to topN by the
		// translator; VALUE in temp table 2 keeps that total.
		String topNSQL = translator.createTopNFilterQuery("select NAME,sum(VALUE) WAITTIME from " + tempTable1 + " group by NAME order by WAITTIME desc", request.getTopN());
		sbInner2.append(topNSQL);
		list.addSqlObject(new SQLObject(getRepositoryDatabaseType(), sbInner2.toString()));

		StringBuilder sb = new StringBuilder();

		// For the SQL dimension each id is its own series. For other dimensions rows are grouped
		// by name without the id and SERIESID is the name's total, so ids that share a name form
		// one series.
		if (dimension == DataDimension.SQL) {
			sb.append("select T1.DATEHOUR CATEGORYID, T1.ID SERIESID, T1.NAME SERIES, sum(T1.VALUE) VALUE, T2.VALUE SQL_RANK");
			sb.append(" from ").append(tempTable1).append(" T1, ").append(tempTable2).append(" T2");
			sb.append(" where T1.NAME=T2.NAME group by T1.DATEHOUR,T1.ID,T1.NAME,T2.VALUE order by T2.VALUE desc, T1.NAME, T1.DATEHOUR");
		} else {
			sb.append("select T1.DATEHOUR CATEGORYID, T2.VALUE SERIESID, T1.NAME SERIES, sum(T1.VALUE) VALUE, T2.VALUE SQL_RANK");
			sb.append(" from ").append(tempTable1).append(" T1, ").append(tempTable2).append(" T2");
			sb.append(" where T1.NAME=T2.NAME group by T1.DATEHOUR,T1.NAME,T2.VALUE order by T2.VALUE desc, T1.NAME, T1.DATEHOUR");
		}

		list.addSqlObject(new SQLObject(getRepositoryDatabaseType(), sb.toString()));
		return list;
	}

	/**
	 * Charts one series per database listed in the user-defined ids. Each database gets its own
	 * insert into temp table 1 with a value for every sampled bucket, zero when no event wait was
	 * recorded; temp table 2 then holds each database's total, which ranks the series in the final
	 * select.
	 */
	public SQLObjectList getDatabaseInstanceTrendDataSQL(TrendDataRequest request) {

		SQLTranslator translator = getSqlTranslator();

		SQLObjectList list = new SQLObjectList();

		String[] tempTables = getTempTable1And2();
		String tempTable1 = tempTables[0];
		String tempTable2 = tempTables[1];
		addTemporaryTableSqlToList(list, tempTable1);
		addTemporaryTableSqlToList(list, tempTable2);

		String dateTrunc = getDateTruncationColumn(request.getGranularity(), "DATEHOUR", true);
		String dateClause = getDateFilter(request, null, "DATEHOUR", true, true);
		String coalesceFunction = translator.getCoalesceFunction();
		boolean supportsJoins = translator.supportsJoinKeyword();
		// For the RAC-wait chart the event summary is joined to the event table and limited to
		// GRP='RAC'; otherwise all event wait is summed.
		boolean useRacWaits = (request.getTrendChartType() == TrendChart.TOP_INSTANCES_BY_RAC_WAIT);

		StringBuilder sbInner = new StringBuilder();

		sbInner.append("insert into ").append(tempTable1).append(" (ID,NAME,DATEHOUR,VALUE)");
		// ~ID~ and ~NAME~ are replaced per database below; the name lands inside a SQL string
		// literal.
		sbInner.append(" select ~ID~ ID, '~NAME~' NAME, SAMP.DATEHOUR,").append(coalesceFunction).append("(DATA.VALUE,0) VALUE from (");

		// SAMP lists every bucket with sample rows, so buckets with no event time still produce a
		// row and the coalesce gives them 0.
		sbInner.append("select distinct ").append(dateTrunc).append(" DATEHOUR");
		sbInner.append(" from CON_SAMPLE_SUM_~ID~ ").append(dateClause).append(") SAMP");

		if (supportsJoins) {
			sbInner.append(" left outer join ");
		} else {
			sbInner.append(", ");
		}

		sbInner.append("(select ").append(dateTrunc).append(" DATEHOUR, sum(TIMESECS) VALUE");
		sbInner.append(" from CON_EVENT_SUM_~ID~ ");
		// The S and E aliases and the event join exist only for the RAC chart; the plain query
		// reads CON_EVENT_SUM without an alias.
		if (useRacWaits) {
			sbInner.append(" S, CONEV_~ID~ E ");
		}
		sbInner.append(dateClause);
		if (useRacWaits) {
			// RAC waits
			sbInner.append(" and S.EVENTID=E.ID and E.GRP='RAC'");
		}

		sbInner.append(" group by ").append(dateTrunc).append(getOrderByNull());
		sbInner.append(" ) DATA ");

		if (supportsJoins) {
			sbInner.append(" on SAMP.DATEHOUR=DATA.DATEHOUR");
		} else {
			sbInner.append(" where SAMP.DATEHOUR=DATA.DATEHOUR(+)");
		}

		String innerSQL = sbInner.toString();

		long start = request.getStartTime();
		long end = request.getEndTime();

		// Build up SQL for each database
		String[] ids = request.getUserDefinedParameterIds();
		for (int i=0;i<ids.length;i++) {
			// Each user-defined id is taken as a repository database id.
			Integer databaseId = NumberUtils.tryParseInt(ids[i]);
			String sql;
			try {
				Repository repository = request.getRepository();
				// Databases not found, or not accessible to the user, throw and are skipped, so
				// they get no insert and no series.
				MonitoredDatabase db = repository.getDatabaseById(databaseId);
				String name = db.getName();
				// Escape quotes for use inside the SQL string literal
				if (name != null) {
					// Doubles single quotes so the name stays a valid SQL literal when it replaces
					// ~NAME~.
					name = name.replace("'", "''");
				}
				sql = StringUtils.replaceAll(innerSQL, "~ID~", databaseId.toString());
				sql = StringUtils.replaceAll(sql, "~NAME~", name);
				// The SAMP and DATA subqueries each hold a date filter, giving two start/end pairs
				// in that order.
				SQLObject object = new SQLObject(getRepositoryDatabaseType(), sql, 4);
				object.addTimeStampParameter(0, start);
				object.addTimeStampParameter(1, end);
				object.addTimeStampParameter(2, start);
				object.addTimeStampParameter(3, end);
				list.addSqlObject(object);
			} catch (DatabaseNotFoundException dnfe) {
				// Skip over this parameter
				continue;
			} catch (UnauthorizedDatabaseAccessException udae) {
				// Skip over this parameter
				continue;
			}
		}

		// Put the parameters (regardless of date) into the second temp table
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append(tempTable2).append(" (ID,VALUE) ");
		// Each database's total over all buckets becomes the rank used in the final ordering.
		sb.append("select ID,sum(VALUE) from ").append(tempTable1).append(" group by ID").append(getOrderByNull());
		list.addSqlObject(new SQLObject(getRepositoryDatabaseType(), sb.toString()));

		StringBuilder sb2 = new StringBuilder();
		sb2.append("select T1.DATEHOUR CATEGORYID, T1.ID SERIESID, T1.NAME SERIES, T1.VALUE, T2.VALUE SQL_RANK");
		sb2.append(" from ").append(tempTable1).append(" T1, ").append(tempTable2).append(" T2");
		sb2.append(" where T1.ID=T2.ID order by T2.VALUE desc, T1.NAME, T1.DATEHOUR");
		list.addSqlObject(new SQLObject(getRepositoryDatabaseType(), sb2.toString()));
		return list;
	}

	/**
	 * Charts, for one SQL hash, each wait event's time per execution in each bucket. Temp table 1
	 * holds the hours with executions (VALUE = EXECS, VALUE2 = TIMESECS), temp table 2 holds event
	 * time per bucket for those hours only, and the final select divides event time by the
	 * bucket's executions. Event totals give the ranking, and execution count, average and total
	 * wait columns are added to each row.
	 */
	public SQLObjectList getAverageWaitForSQLTrendDataSQL(TrendDataRequest request) {
		SQLObjectList list = new SQLObjectList();
		String sqlHash = request.getFixedParameterId();
		String databaseId = request.getDatabaseId();
		long start = request.getStartTime();
		long end = request.getEndTime();

		// Use temp tables to hold the summarized details
		String[] tempTables = getTempTable1And2();
		String tempTable1 = tempTables[0];
		String tempTable2 = tempTables[1];
		addTemporaryTableSqlToList(list, tempTable1);
		addTemporaryTableSqlToList(list, tempTable2);

		String dateClause = getDateFilter(request, null, "DATEHOUR", true, true);
		String dateTrunc = getDateTruncationColumn(request.getGranularity(), "DATEHOUR", true);

		// Put all applicable data in temp1 (this is used to determine what falls inside the normal window)
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append(tempTable1).append(" (DATEHOUR,VALUE,VALUE2)");
		sb.append(" select DATEHOUR,EXECS,TIMESECS from CON_STATS_SUM_").append(databaseId);
		sb.append(dateClause);
		// EXECS>0 means every STATS bucket later has a positive execution count, so the divisions
		// by EXECS and by sum(VALUE) never divide by zero.
		sb.append(" and SQLHASH=? and EXECS>0");
		SQLObject object = new SQLObject(getRepositoryDatabaseType(), sb.toString(), 3);
		object.addTimeStampParameter(0, start);
		object.addTimeStampParameter(1, end);
		// The hash must parse as a long; otherwise NumberFormatException ends the build.
		object.addLongParameter(2, Long.parseLong(sqlHash));
		list.addSqlObject(object);

		// Put the wait events for the hours found in temp1
		StringBuilder sb2 = new StringBuilder();
		sb2.append("insert into ").append(tempTable2).append(" (DATEHOUR,ID,VALUE)");
		sb2.append(" select ").append(dateTrunc).append(",EVENTID,sum(TIMESECS) from CON_SQL_SUM_").append(databaseId);
		sb2.append(" where SQLHASH=?");
		// No date parameters are needed here, because temp table 1 is already limited to the date
		// range.
		sb2.append(" and DATEHOUR in (select DATEHOUR from ").append(tempTable1).append(")");
		sb2.append(" group by ").append(dateTrunc).append(", EVENTID");
		SQLObject object2 = new SQLObject(getRepositoryDatabaseType(), sb2.toString(), 1);
		object2.addLongParameter(0, Long.parseLong(sqlHash));
		list.addSqlObject(object2);

		StringBuilder sb3 = new StringBuilder();
		sb3.append("select DATA.DATEHOUR CATEGORYID, DATA.ID SERIESID, EV.NAME SERIES, DATA.VALUE/STATS.EXECS VALUE, RANKING.SQL_RANK, ");
		sb3.append("STATS.EXECS \"SQL Executions\", STATS.AVGWAIT \"Average SQL Wait (sec)\", STATS.TOTALWAIT \"Total SQL Wait (sec)\"");
		sb3.append(" from ").append(tempTable2).append(" DATA,CONEV_").append(databaseId).append(" EV,");
		// STATS totals executions and wait per bucket. Example: two hours in one day with 4 and 6
		// executions and 8 and 2 sec of wait give EXECS 10, TOTALWAIT 10, AVGWAIT 1.0; an event
		// with 5 sec that day gets VALUE 0.5.
		sb3.append("(select ").append(dateTrunc).append(" DATEHOUR,sum(VALUE) EXECS, sum(VALUE2) TOTALWAIT, sum(VALUE2)/sum(VALUE) AVGWAIT from ");
		sb3.append(tempTable1).append(" group by ").append(dateTrunc).append(getOrderByNull());
		sb3.append(") STATS,");
		// An event's rank is its total time over all hours.
		sb3.append("(select ID,sum(VALUE) SQL_RANK from ").append(tempTable2).append(" group by ID").append(getOrderByNull()).append(") RANKING");
		sb3.append(" where DATA.DATEHOUR=STATS.DATEHOUR and DATA.ID=RANKING.ID and DATA.ID=EV.ID");
		sb3.append(" order by SQL_RANK desc, SERIES, CATEGORYID");

		list.addSqlObject(new SQLObject(getRepositoryDatabaseType(), sb3.toString()));

		return list;
	}

	/**
	 * Returns the statements in running order: create the temp table, insert the chosen items
	 * (plus an optional all-others row), then the data select. The table read by the parameter
	 * insert depends on granularity, chart type and whether the dimension is an aggregate.
	 */
	public SQLObjectList getSingleDimensionTrendDataSQL(TrendDataRequest request) {
		SQLObjectList list = new SQLObjectList();
		String databaseId = request.getDatabaseId();
		DatabaseType databaseType = request.getDatabaseType();
		boolean useDetailTable = request.getGranularity().requiresDetailData();
		SQLObject object;
		String summaryTable;

		DataDimension dimension = request.getSecondaryDimension();
		// Detail granularities read the CONSW detail table whatever the dimension.
		if (useDetailTable) {
			summaryTable = "CONSW_" + databaseId;
		} else {
			// These two chart types read another dimension's summary table than the secondary one:
			// SQL for waits-for-SQL and PLAN for SQLs-for-plan.
			if (request.getTrendChartType() == TrendChart.TOP_WAITS_FOR_SQL) {
				// Override the dimension
				summaryTable = DataDimension.SQL.getHourlySummaryTableName(databaseId, databaseType);
			} else if (request.getTrendChartType() == TrendChart.TOP_SQLS_FOR_PLAN) {
				// Override the dimension
				summaryTable = DataDimension.PLAN.getHourlySummaryTableName(databaseId, databaseType);
			} else if (dimension.isAggregateDimension()) {
				// Aggregate dimensions have no summary table of their own and read their base
				// dimension's table.
				DataDimension baseDimension = dimension.getBaseDimensionForAggregrate();
				summaryTable = baseDimension.getHourlySummaryTableName(databaseId, databaseType);
			} else {
				summaryTable = dimension.getHourlySummaryTableName(databaseId, databaseType);
			}
		}

		// The selected items reside in a temp table, populated here
		String tempTable = getTempTable1();
		addTemporaryTableSqlToList(list, tempTable);

		addParameterListQueries(request, list, tempTable, summaryTable);

		TrendChart trendChartType = request.getTrendChartType();
		// SQL charts whose database collects statistics, and both average charts, use the
		// statistics query, which reports executions and per-execution values.
		if ((trendChartType == TrendChart.TOP_SQL && request.getDatabase().isStatisticsCollected()) ||
				trendChartType == TrendChart.TOP_SQL_AVERAGE ||
				trendChartType == TrendChart.ONE_SQL_AVERAGE) {
			// Special SQL handling to support stats elapsed-time and per-exec-time
			object = getSQLWithStatisticsTrendDataSQL(request, tempTable);
		} else {
			if (useDetailTable) {
				object = getSingleDimensionDataFromDetailTableSQL(request, summaryTable, tempTable);
			} else {
				object = getSingleDimensionDataFromSummaryTableSQL(request, summaryTable, tempTable);
			}
		}
		list.addSqlObject(object);

		return list;
	}

	/**
	 * Sums detail time (QP/100) per chosen id and bucket, joined to the temp table for name and
	 * rank. With all-others on, a first UNION ALL branch sums rows whose id is not in the temp
	 * table under ID -999999. The final LOOKUP join matches those rows only when
	 * addParameterListQueries inserted the -999999 entry.
	 */
	private SQLObject getSingleDimensionDataFromDetailTableSQL(TrendDataRequest request, String detailTable, String tempTable) {
		SQLTranslator translator = getSqlTranslator();
		DataDimension dimension = request.getSecondaryDimension();
		String databaseId = request.getDatabaseId();
		DatabaseType databaseType = request.getDatabaseType();
		String idColumn;

		if (!dimension.isAggregateDimension()) {
			// Regular cases - use subtables of main application dimension table
			idColumn = dimension.getDataColumn(databaseType);
		} else {
			// Aggregated dimension - use mapping table to calcluate to higher level
			DataDimension baseDimension = dimension.getBaseDimensionForAggregrate();
			idColumn = baseDimension.getDataColumn(databaseType);
		}

		// False forces a truncation phrase on D even for HOUR granularity.
		String dateTrunc = getDateTruncationColumn(request.getGranularity(), "DATATABLE.D", false);
		String sqlDateClause = getDateFilter(request, "DATATABLE", "D", false, true);
		String dimensionFilterString = getFixedDimensionFilter(request, "DATATABLE", false);
		String dimensionIDExclusionClause = getDimensionIDExclusionClause(dimension, "DATATABLE."+idColumn);

		// Do main data content query
		StringBuilder sb = new StringBuilder();
		sb.append("select DATA.ID as SERIESID,LOOKUP.NAME as SERIES,DATA.DATEHOUR as CATEGORYID, DATA.TOT as VALUE, LOOKUP.VALUE as SQL_RANK from (");

		if (request.getShowAllOthers()) {
			// Show all others
			sb.append("select ").append("-999999").append(" as ID, ").append(dateTrunc).append(" as DATEHOUR, sum(DATATABLE.QP)/100.0 as TOT from ").append(detailTable).append(" DATATABLE");

			// If not an aggregate dimension, no mapping table is needed
			if (!dimension.isAggregateDimension()) {
				// An outer join to the temp table followed by "T1.ID is null" keeps only rows
				// whose id was not chosen.
				if (translator.supportsJoinKeyword()) {
					sb.append(" left outer join ").append(tempTable).append(" T1 on DATATABLE.").append(idColumn).append("=T1.ID");
				} else {
					sb.append(", ").append(tempTable).append(" T1");
				}

				sb.append(sqlDateClause);

				if (!translator.supportsJoinKeyword()) {
					sb.append(" and DATATABLE.").append(idColumn).append("=T1.ID(+)");
				}
				sb.append(" and T1.ID is null");
				// The branch returns rows only when the temp table holds exactly topN real items;
				// -999999 is left out of the count.
				if (request.getParameterSelectionMode() == TrendDataParameterSelectionMode.TOP_PARAMETERS) {
					sb.append(" and (select count(*) from ").append(tempTable).append(" where ID <> -999999)=").append(request.getTopN());
				}
			} else {
				// Aggregated dimension - use mapping table

				String mapTable = dimension.getAggregateDimensionMappingTable(databaseId);
				String baseIDColumn = dimension.getBaseDimensionMappingTableColumn();
				String aggregateIDColumn = dimension.getAggregateDimensionMappingTableColumn();

				// For aggregates the detail row is mapped to its aggregate id first, then the
				// anti-join runs on the aggregate id.
				if (translator.supportsJoinKeyword()) {
					sb.append(" inner join ").append(mapTable).append(" MAPTABLE");
					sb.append(" on DATATABLE.").append(idColumn).append(" = MAPTABLE.").append(baseIDColumn);
					sb.append(" left outer join ").append(tempTable).append(" T1");
					sb.append(" on MAPTABLE.").append(aggregateIDColumn).append(" = T1.ID");

					sb.append(sqlDateClause);
				} else {
					sb.append(", ").append(mapTable).append(" MAPTABLE");
					sb.append(", ").append(tempTable).append(" T1");
					sb.append(sqlDateClause);
					sb.append(" and DATATABLE.").append(idColumn).append("=MAPTABLE.").append(baseIDColumn);
					sb.append(" and MAPTABLE.").append(aggregateIDColumn).append(" = T1.ID(+)");
				}
			}
			// For the aggregate path this is the anti-join condition that keeps unmapped-to-temp
			// rows.
			sb.append(" and T1.ID is null");
			sb.append(dimensionFilterString);
			sb.append(dimensionIDExclusionClause);
			sb.append(" group by ").append(dateTrunc);

			sb.append(" UNION ALL ");
		}

		// If not an aggregate dimension, no mapping table is needed
		if (!dimension.isAggregateDimension()) {
			// The chosen items: an inner join to the temp table keeps only ids that were inserted.
			sb.append(" select DATATABLE.").append(idColumn).append(" as ID,").append(dateTrunc).append(" as DATEHOUR, sum(DATATABLE.QP)/100.0 as TOT").append(" from ");
			sb.append(detailTable).append(" DATATABLE, ").append(tempTable).append(" T1").append(sqlDateClause).append(" and DATATABLE.").append(idColumn).append("=T1.ID").append(dimensionFilterString).append(dimensionIDExclusionClause);
			sb.append(" group by DATATABLE.").append(idColumn).append(",").append(dateTrunc);
		} else {
			// Aggregated dimension - use mapping table
			String mapTable = dimension.getAggregateDimensionMappingTable(databaseId);
			String baseIDColumn = dimension.getBaseDimensionMappingTableColumn();
			String aggregateIDColumn = dimension.getAggregateDimensionMappingTableColumn();

			sb.append(" select MAPTABLE.").append(aggregateIDColumn).append(" as ID,").append(dateTrunc).append(" as DATEHOUR, sum(DATATABLE.QP)/100.0 as TOT from ").append(detailTable).append(" DATATABLE, ");
			sb.append(mapTable).append(" MAPTABLE, ");
			sb.append(tempTable).append(" T1").append(sqlDateClause).append(" and DATATABLE.").append(idColumn).append("=MAPTABLE.").append(baseIDColumn);
			sb.append(" and MAPTABLE.").append(aggregateIDColumn).append("=T1.ID");
			sb.append(dimensionFilterString).append(dimensionIDExclusionClause);
			sb.append(" group by MAPTABLE.").append(aggregateIDColumn).append(",").append(dateTrunc);
		}
		// LOOKUP supplies NAME and the VALUE used as SQL_RANK; rows whose ID has no temp table
		// entry drop out here.
		sb.append(") DATA,").append(tempTable).append(" LOOKUP");
		sb.append(" where LOOKUP.ID=DATA.ID");

		// Make sure order is consistent
		sb.append(" order by SQL_RANK desc,SERIES,CATEGORYID");

		// Each date clause takes one start/end pair: the all-others branch, when present, comes
		// first in the text, then the chosen items, giving 4 or 2.
		int paramCount = request.getShowAllOthers() ? 4 : 2;
		SQLObject object =  new SQLObject(getRepositoryDatabaseType(), sb.toString(), paramCount);
		long start = request.getStartTime();
		long end = request.getEndTime();
		// Note the order depends on the query above
		object.addTimeStampParameter(0, start);
		object.addTimeStampParameter(1, end);
		if (paramCount > 2) {
			object.addTimeStampParameter(2, start);
			object.addTimeStampParameter(3, end);
		}
		return object;
	}

	/**
	 * Like the detail version but reads hourly TIMESECS. A SAMP skeleton pairs every sampled
	 * bucket with every temp table id and is outer-joined to the data, so each series has a row
	 * for each bucket, zero when it has no time.
	 */
	private SQLObject getSingleDimensionDataFromSummaryTableSQL(TrendDataRequest request, String summaryTable, String tempTable) {
		SQLTranslator translator = getSqlTranslator();
		DataDimension dimension = request.getSecondaryDimension();
		String databaseId = request.getDatabaseId();
		DatabaseType databaseType = request.getDatabaseType();
		String idColumn;

		if (!dimension.isAggregateDimension()) {
			// Regular cases - use subtables of main application dimension table
			idColumn = dimension.getSummaryTableIDColumn(databaseType);
		} else {
			// Aggregated dimension - use mapping table to calcluate to higher level
			DataDimension baseDimension = dimension.getBaseDimensionForAggregrate();
			idColumn = baseDimension.getSummaryTableIDColumn(databaseType);
		}

		String dateTrunc = getDateTruncationColumn(request.getGranularity(), "SUMTABLE.DATEHOUR", true);

		String sqlDateClause = getDateFilter(request, "SUMTABLE", "DATEHOUR", true, true);
		String dimensionFilterString = getFixedDimensionFilter(request, "SUMTABLE", true);
		String dimensionIDExclusionClause = getDimensionIDExclusionClause(dimension, "SUMTABLE."+idColumn);

		StringBuilder sb = new StringBuilder();
		sb.append("select SAMPDATA.ID as SERIESID,LOOKUP.NAME as SERIES,SAMPDATA.DATEHOUR as CATEGORYID, ");
		sb.append(translator.getCoalesceFunction());
		sb.append("(SAMPDATA.TOT,0) as VALUE, LOOKUP.VALUE as SQL_RANK");
		sb.append(" from (select SAMP.DATEHOUR, DATA.TOT,SAMP.ID from ");

		// Lists distinct buckets crossed with all temp table ids, the all-others entry included.
		// Example: 3 ids over 24 hourly buckets give 72 skeleton rows.
		sb.append(" (select distinct ").append(dateTrunc).append(" as DATEHOUR, T1.ID");
		sb.append(" from CON_SAMPLE_SUM_").append(databaseId).append(" SUMTABLE, ").append(tempTable).append(" T1");
		sb.append(sqlDateClause);

		if (translator.supportsJoinKeyword()) {
			sb.append(") SAMP left outer join (");
		} else {
			sb.append(") SAMP, (");
		}

		// The all-others branch mirrors the detail version, with SUMTABLE.TIMESECS in place of QP.
		if (request.getShowAllOthers()) {
			// Show all others
			sb.append("select ").append("-999999").append(" as ID, ").append(dateTrunc).append(" as DATEHOUR, sum(SUMTABLE.TIMESECS) as TOT from ").append(summaryTable).append(" SUMTABLE");

			// If not an aggregate dimension, no mapping table is needed
			if (!dimension.isAggregateDimension()) {
				if (translator.supportsJoinKeyword()) {
					sb.append(" left outer join ").append(tempTable).append(" T1 on SUMTABLE.").append(idColumn).append("=T1.ID");
				} else {
					sb.append(", ").append(tempTable).append(" T1");
				}

				sb.append(sqlDateClause);

				if (!translator.supportsJoinKeyword()) {
					sb.append(" and SUMTABLE.").append(idColumn).append("=T1.ID(+)");
				}
				sb.append(" and T1.ID is null");
				if (request.getParameterSelectionMode() == TrendDataParameterSelectionMode.TOP_PARAMETERS) {
					sb.append(" and (select count(*) from ").append(tempTable).append(" where ID <> -999999)=").append(request.getTopN());
				}
			} else {
				// Aggregated dimension - use mapping table

				String mapTable = dimension.getAggregateDimensionMappingTable(databaseId);
				String baseIDColumn = dimension.getBaseDimensionMappingTableColumn();
				String aggregateIDColumn = dimension.getAggregateDimensionMappingTableColumn();

				if (translator.supportsJoinKeyword()) {
					sb.append(" inner join ").append(mapTable).append(" MAPTABLE");
					sb.append(" on SUMTABLE.").append(idColumn).append(" = MAPTABLE.").append(baseIDColumn);
					sb.append(" left outer join ").append(tempTable).append(" T1");
					sb.append(" on MAPTABLE.").append(aggregateIDColumn).append(" = T1.ID");

					sb.append(sqlDateClause);
				} else {
					sb.append(", ").append(mapTable).append(" MAPTABLE");
					sb.append(", ").append(tempTable).append(" T1");
					sb.append(sqlDateClause);
					sb.append(" and SUMTABLE.").append(idColumn).append("=MAPTABLE.").append(baseIDColumn);
					sb.append(" and MAPTABLE.").append(aggregateIDColumn).append(" = T1.ID(+)");
				}
			}
			sb.append(" and T1.ID is null");
			sb.append(dimensionFilterString);
			sb.append(dimensionIDExclusionClause);
			sb.append(" group by ").append(dateTrunc);

			sb.append(" UNION ALL ");
		}

		// If not an aggregate dimension, no mapping table is needed
		if (!dimension.isAggregateDimension()) {
			// Chosen items only, through an inner join to the temp table on the summary id column.
			sb.append(" select SUMTABLE.").append(idColumn).append(" as ID,").append(dateTrunc).append(" as DATEHOUR, sum(SUMTABLE.TIMESECS) as TOT").append(" from ");
			sb.append(summaryTable).append(" SUMTABLE, ").append(tempTable).append(" T1").append(sqlDateClause).append(" and SUMTABLE.").append(idColumn).append("=T1.ID").append(dimensionFilterString).append(dimensionIDExclusionClause);
			sb.append(" group by SUMTABLE.").append(idColumn).append(",").append(dateTrunc).append(getOrderByNull());
		} else {
			// Aggregated dimension - use mapping table
			String mapTable = dimension.getAggregateDimensionMappingTable(databaseId);
			String baseIDColumn = dimension.getBaseDimensionMappingTableColumn();
			String aggregateIDColumn = dimension.getAggregateDimensionMappingTableColumn();

			sb.append(" select MAPTABLE.").append(aggregateIDColumn).append(" as ID,").append(dateTrunc).append(" as DATEHOUR, sum(SUMTABLE.TIMESECS) as TOT from ");
			sb.append(summaryTable).append(" SUMTABLE, ").append(mapTable).append(" MAPTABLE, ");
			sb.append(tempTable).append(" T1").append(sqlDateClause).append(" and SUMTABLE.").append(idColumn).append("=MAPTABLE.").append(baseIDColumn);
			sb.append(" and MAPTABLE.").append(aggregateIDColumn).append("=T1.ID");
			sb.append(dimensionFilterString).append(dimensionIDExclusionClause);
			sb.append(" group by MAPTABLE.").append(aggregateIDColumn).append(",").append(dateTrunc).append(getOrderByNull());
		}
		sb.append(") DATA");

		// The join on both bucket and id fills each skeleton row with its own total, or null,
		// which the outer coalesce turns into 0.
		if (translator.supportsJoinKeyword()) {
			sb.append(" on (SAMP.DATEHOUR=DATA.DATEHOUR and SAMP.ID=DATA.ID)");
		} else {
			sb.append(" where SAMP.DATEHOUR=DATA.DATEHOUR(+) and SAMP.ID=DATA.ID(+)");
		}
		sb.append(") SAMPDATA,").append(tempTable).append(" LOOKUP");
		sb.append(" where LOOKUP.ID=SAMPDATA.ID");

		// Make sure order is consistent
		sb.append(" order by SQL_RANK desc,SERIES,CATEGORYID");

		// The SAMP date filter comes first, then the optional all-others branch, then the chosen
		// items: 6 parameters with all-others, 4 without.
		int paramCount = request.getShowAllOthers() ? 6 : 4;
		SQLObject object =  new SQLObject(getRepositoryDatabaseType(), sb.toString(), paramCount);
		long start = request.getStartTime();
		long end = request.getEndTime();
		// Note the order depends on the query above
		object.addTimeStampParameter(0, start);
		object.addTimeStampParameter(1, end);
		object.addTimeStampParameter(2, start);
		object.addTimeStampParameter(3, end);
		if (paramCount > 4) {
			object.addTimeStampParameter(4, start);
			object.addTimeStampParameter(5, end);
		}
		return object;
	}

	/**
	 * Builds the SQL statistics series. A SAMP skeleton crosses sampled buckets with temp table
	 * ids; DATA sums TIMESECS as TOT and EXECS per hash and bucket, either from the hourly
	 * statistics table or from the day table with hourly edges. The two are outer-joined, names
	 * and ranks come from the temp table, and getSQLStatsSelect shapes the final columns.
	 */
	private SQLObject getSQLWithStatisticsTrendDataSQL(TrendDataRequest request, String tempTable) {

		List<Long> params = new ArrayList<Long>();
		SQLTranslator translator = getSqlTranslator();
		String coalesceFunctionString = translator.getCoalesceFunction();
		boolean supportsJoins = translator.supportsJoinKeyword();
		String databaseId = request.getDatabaseId();

		// This is the base for all queries: date and sql ID in the parameter table
		String dateTrunc = getDateTruncationColumn(request.getGranularity(), "SUMTABLE.DATEHOUR", true);
		String sqlDateClause = getDateFilter(request, "SUMTABLE", "DATEHOUR", true, true);

		StringBuilder searchBuilder = new StringBuilder();
		searchBuilder.append("select distinct ").append(dateTrunc).append(" as DATEHOUR, T1.ID");
		searchBuilder.append(" from CON_SAMPLE_SUM_").append(databaseId).append(" SUMTABLE, ").append(tempTable).append(" T1").append(sqlDateClause);

		String searchQueryString = searchBuilder.toString();
		// The skeleton's date filter comes first in the text, so its pair is bound first.
		params.add(Long.valueOf(request.getStartTime()));
		params.add(Long.valueOf(request.getEndTime()));

		StringBuilder builder2 = new StringBuilder();
		if (canUseSqlStatsSumByDayTable(request)) {
			// For requests with a day granularity, no bucket sizes smaller than a day, and within the date ranges
			long[] sqlStatsDateRange = getSqlStatsSumByDayTableDateRange(databaseId);
			builder2.append("select SQLHASH ID, DATEHOUR, sum(TIMESECS) TOT, sum(EXECS) EXECS from (");

			builder2.append("select SQLHASH,SUMTABLE.DATEHOUR,TIMESECS,EXECS from CON_STATS_DAY_SUM_").append(databaseId).append(" SUMTABLE, ");
			// The same date filter text is reused for the day table, but its values are bound to
			// the request range clipped to the table range.
			builder2.append(tempTable).append(" T").append(sqlDateClause);
			builder2.append(" and SUMTABLE.SQLHASH=T.ID");
			params.add(Long.valueOf(Math.max(request.getStartTime(),sqlStatsDateRange[0])));
			params.add(Long.valueOf(Math.min(request.getEndTime(),  sqlStatsDateRange[1])));
			String dayWeekdayLimit = getWeekdayLimitClause(request, "SUMTABLE.DATEHOUR");

			if (request.getStartTime() < sqlStatsDateRange[0]) {
				// Union branch with hour level data
				builder2.append(" union all ");
				// Hourly edge rows are truncated to the day bucket so that the outer group by
				// DATEHOUR merges them with day rows.
				builder2.append("select SQLHASH ID, ").append(dateTrunc).append(" DATEHOUR, TIMESECS, EXECS from CON_STATS_SUM_").append(databaseId).append(" SUMTABLE, ");
				builder2.append(tempTable).append(" T where SUMTABLE.DATEHOUR >= ? and SUMTABLE.DATEHOUR < ?").append(dayWeekdayLimit).append(" and SUMTABLE.SQLHASH=T.ID");
				params.add(Long.valueOf(request.getStartTime()));
				params.add(Long.valueOf(sqlStatsDateRange[0]));
			}
			// Hourly data is needed only after the last day row, which covers 86400000 ms.
			if (request.getEndTime() > (sqlStatsDateRange[1] + 86400000L)) {
				// Union branch with hour level data
				builder2.append(" union all ");
				builder2.append("select SQLHASH ID, ").append(dateTrunc).append(" DATEHOUR, TIMESECS, EXECS from CON_STATS_SUM_").append(databaseId).append(" SUMTABLE, ");
				builder2.append(tempTable).append(" T where SUMTABLE.DATEHOUR >= ? and SUMTABLE.DATEHOUR < ?").append(dayWeekdayLimit).append(" and SUMTABLE.SQLHASH=T.ID");
				params.add(Long.valueOf(sqlStatsDateRange[1] + 86400000L));
				params.add(Long.valueOf(request.getEndTime()));
			}
			// Collapses day rows and hourly edge rows into one total per hash and bucket.
			builder2.append(") UNIONDATA group by SQLHASH,DATEHOUR").append(getOrderByNull());
		} else {
			// Default behaviour:
			builder2.append("select SQLHASH ID, ").append(dateTrunc).append(" DATEHOUR, sum(TIMESECS) TOT, sum(EXECS) EXECS");
			builder2.append(" from CON_STATS_SUM_").append(databaseId).append(" SUMTABLE, ").append(tempTable).append(" T").append(sqlDateClause);
			builder2.append(" and SUMTABLE.SQLHASH=T.ID");
			builder2.append(" group by SQLHASH," + dateTrunc).append(getOrderByNull());

			// The default path has one date filter, bound to the full request range.
			params.add(Long.valueOf(request.getStartTime()));
			params.add(Long.valueOf(request.getEndTime()));
		}
		String dataQueryString = builder2.toString();

		StringBuilder sb = new StringBuilder();
		// TOP_SQL reports total time as the value; the average charts report time per execution.
		sb.append(getSQLStatsSelect(translator, (request.getTrendChartType() == TrendChart.TOP_SQL)));
		sb.append(" from (select SAMP.ID, LOOKUP.NAME, SAMP.DATEHOUR, ");
		sb.append(coalesceFunctionString).append("(DATA.TOT,0) TOT, ").append(coalesceFunctionString).append("(DATA.EXECS,0) EXECS,");
		sb.append(" LOOKUP.VALUE SQL_RANK from (");
		sb.append(searchQueryString).append(") SAMP");
		if (supportsJoins) {
			// The outer join keeps every skeleton row; LOOKUP, joined on the skeleton id, supplies
			// name and rank.
			sb.append(" left outer join (").append(dataQueryString).append(") DATA on SAMP.DATEHOUR=DATA.DATEHOUR and SAMP.ID=DATA.ID, ");
			sb.append(tempTable).append(" LOOKUP");
			sb.append(" where LOOKUP.ID=SAMP.ID");
		} else {
			sb.append(", (").append(dataQueryString).append(") DATA, ");
			sb.append(tempTable).append(" LOOKUP");
			sb.append(" where SAMP.DATEHOUR=DATA.DATEHOUR(+) and SAMP.ID=DATA.ID(+) and LOOKUP.ID=SAMP.ID");
		}

		sb.append(") ALLDATA order by SQL_RANK desc, SERIES, DATEHOUR");

		// Parameters are bound in collection order: skeleton, then the day-table or hourly branch,
		// then any edge branches. That gives 4, 6 or 8 values.
		SQLObject object =  new SQLObject(getRepositoryDatabaseType(), sb.toString(), params.size());
		for (int i=0;i<params.size();i++) {
			object.addTimeStampParameter(i, params.get(i).longValue());
		}
		return object;
	}

	/**
	 * Makes the final select list from three CASE expressions on EXECS, each with TOT/EXECS or
	 * EXECS as the default. Example: TOT 12 and EXECS 4 give an average of 3; with EXECS 0 the
	 * average value becomes 0, while the seconds and Executions columns become null, so table
	 * cells show no value.
	 */
	private String getSQLStatsSelect(SQLTranslator translator, boolean statSelected) {
		CaseStatement caseStatement = new CaseStatement("EXECS", "TOT/EXECS");
		caseStatement.addWhenThen("0", "0");
		String averageValue = translator.buildCaseStatement(caseStatement);
		caseStatement = new CaseStatement("EXECS", "TOT/EXECS");
		caseStatement.addWhenThen("0", "null");
		String averageSeconds = translator.buildCaseStatement(caseStatement);
		// When executions are null/0, we want to have table cells show no value rather than 0.
		caseStatement = new CaseStatement("EXECS", "EXECS");
		caseStatement.addWhenThen("0", "null");
		String outputExecs = translator.buildCaseStatement(caseStatement);

		StringBuilder selectBuilder = new StringBuilder("select ID SERIESID, NAME SERIES, DATEHOUR CATEGORYID, ");
		// With statSelected VALUE is the total time and an extra "Average (seconds)" column is
		// added; otherwise VALUE is the average.
		if (statSelected) {
			selectBuilder.append("TOT");
		} else {
			selectBuilder.append(averageValue);
		}
		selectBuilder.append(" VALUE, SQL_RANK, ");
		if (statSelected) {
			selectBuilder.append(averageSeconds).append(" \"Average (seconds)\", ");
		}
		selectBuilder.append(outputExecs).append(" \"Executions\"");

		return selectBuilder.toString();
	}

	/**
	 * Builds an hour-of-day profile. Time is summed per id and hour number over the range, divided
	 * by the number of hourly sample rows for that hour number, and reported for each chosen id
	 * (and optionally all-others) against every sampled hour. The returned list runs: create temp
	 * table, fill it, select.
	 */
	public SQLObjectList getHourlyDistributionDataSQL(TrendDataRequest request) {
		SQLTranslator translator = getSqlTranslator();
		SQLObjectList list = new SQLObjectList();
		String databaseId = request.getDatabaseId();
		DatabaseType databaseType = request.getDatabaseType();
		DataDimension fixedDimension = request.getFixedDimension();
		String fixedParameterId = request.getFixedParameterId();
		DataDimension dimension = request.getSecondaryDimension();
		String table;
		// This chart reads the SQL summary table while idColumn still comes from the secondary
		// dimension.
		if (request.getTrendChartType() == TrendChart.WAIT_DISTRIBUTION_FOR_SQL) {
			table = DataDimension.SQL.getHourlySummaryTableName(databaseId, databaseType);
		} else {
			table = dimension.getHourlySummaryTableName(databaseId, databaseType);
		}
		String idColumn = dimension.getSummaryTableIDColumn(databaseType);

		// The selected items reside in a temp table, populated here
		String tempTable = getTempTable1();
		addTemporaryTableSqlToList(list, tempTable);

		// Fill in the temp table
		addParameterListQueries(request, list, tempTable, table);

		StringBuilder sb = new StringBuilder();
		sb.append("select LOOKUP.ID, LOOKUP.NAME, INNERDATA.H, INNERDATA.TOT, LOOKUP.VALUE SQL_RANK from (");

		if (request.getShowAllOthers()) {
			// The "All Others" group
			sb.append(getHourlyDataQueryForAllOthers(dimension, table, idColumn, tempTable, fixedDimension, fixedParameterId));
			sb.append(" union all ");
		}

		// The selected items (those in the temp table)
		sb.append(getHourlyDataQueryForSpecificParameters(table, idColumn, tempTable, fixedDimension, fixedParameterId));

		sb.append(") INNERDATA,").append(tempTable).append(" LOOKUP");
		sb.append(" where INNERDATA.ID=LOOKUP.ID");

		// Get the number of samples table
		StringBuilder builder = new StringBuilder();
		// Crossing the per-hour sample counts with every temp table row gives one row per id per
		// sampled hour.
		builder.append("select H,NUM_SAMPLES,ID,NAME,VALUE SQL_RANK from (");
		builder.append(getNumberOfSamplesPerHourQuery(databaseId));
		builder.append(")INNERSAMP ,");
		builder.append(tempTable);

		StringBuilder statement = new StringBuilder();
		statement.append("select SAMP.ID SERIESID, SAMP.NAME SERIES, SAMP.H CATEGORYID,");
		// An average per sample. Example: 30 sec for an id in hour 9 across 10 sample rows gives
		// 3; hours with no data give 0.
		statement.append(translator.getCoalesceFunction()).append("(DATA.TOT/SAMP.NUM_SAMPLES,0)");
		statement.append(" VALUE, SAMP.SQL_RANK");
		statement.append(" from (").append(builder.toString()).append(") SAMP");
		String andClause = "where";

		if (translator.supportsJoinKeyword()) {
			statement.append(" left outer join (").append(sb.toString()).append(") DATA on (SAMP.H=DATA.H and SAMP.ID=DATA.ID) ");
		} else {
			statement.append(", (").append(sb.toString()).append(") DATA where DATA.H(+)=SAMP.H and DATA.ID(+)=SAMP.ID ");
			andClause = "and";
		}

		// With an hour window only hours between the start and end hour are kept, both inclusive.
		if (request.getTemporalProperties().dataIsLimitedByHours()) {
			statement.append(andClause);
			statement.append(" SAMP.H between ").append(request.getTemporalProperties().getStartHour());
			statement.append(" and ").append(request.getTemporalProperties().getEndHour());
		}

		statement.append(" order by SAMP.SQL_RANK DESC, SAMP.NAME, SAMP.H");

		long start = request.getStartTime();
		long end = request.getEndTime();

		// Build up SQL
		int paramCount = request.getShowAllOthers() ? 6 : 4;
		// The sample-count query comes first in the text (one pair), then all-others when present,
		// then the chosen items; every pair is the same start and end.
		SQLObject object =  new SQLObject(getRepositoryDatabaseType(), statement.toString(), paramCount);
		object.addTimeStampParameter(0, start);
		object.addTimeStampParameter(1, end);
		object.addTimeStampParameter(2, start);
		object.addTimeStampParameter(3, end);
		if (paramCount==6) {
			object.addTimeStampParameter(4, start);
			object.addTimeStampParameter(5, end);
		}
		list.addSqlObject(object);

		return list;
	}

	/**
	 * Sums hourly rows per id and hour number for ids with no entry in the temp table; PERIOD='H'
	 * limits it to hourly summary rows.
	 */
	private String getHourlyDataQueryForAllOthers(DataDimension dimension, String table, String idColumn, String tempTable, DataDimension fixedDimension, String fixedParameterId) {
		String hourFieldName = getSqlTranslator().getDateToHourNumberClause("SUMTABLE.DATEHOUR");
		StringBuilder sb = new StringBuilder();
		sb.append("select SUMTABLE.").append(idColumn);
		sb.append(" ID, ").append(hourFieldName).append(" H, sum(SUMTABLE.TIMESECS) TOT");
		sb.append(" from ").append(table).append(" SUMTABLE");

		if (getSqlTranslator().supportsJoinKeyword()) {
			sb.append(" left outer join ").append(tempTable).append(" T1 on SUMTABLE.").append(idColumn).append("=T1.ID where");
		} else {
			sb.append(", ").append(tempTable).append(" T1 where SUMTABLE.").append(idColumn).append("=T1.ID(+) and ");
		}
		sb.append(" T1.ID is null");
		sb.append(" and SUMTABLE.DATEHOUR between ? and ? and SUMTABLE.PERIOD='H'");

		sb.append(getDimensionIDExclusionClause(dimension, "SUMTABLE." +idColumn));

		// Only SQL and WAIT fixed dimensions add a filter; other fixed dimensions add nothing
		// here.
		if (fixedDimension != null) {
			if (fixedDimension == DataDimension.SQL) {
				// The fixed id is trimmed and parsed as a long before being written into the SQL;
				// non-numeric text throws.
				sb.append(" and SUMTABLE.SQLHASH=").append(Long.parseLong(fixedParameterId.trim()));
			} else if (fixedDimension == DataDimension.WAIT) {
				sb.append(" and SUMTABLE.EVENTID=").append(Long.parseLong(fixedParameterId.trim()));
			}
		}

		sb.append(" group by SUMTABLE.").append(idColumn).append(",").append(hourFieldName);

		return sb.toString();
	}

	/**
	 * The chosen ids' hourly totals by hour number, joined to the temp table so only inserted ids
	 * remain.
	 */
	private String getHourlyDataQueryForSpecificParameters(String table, String idColumn, String tempTable, DataDimension fixedDimension, String fixedParameterId) {
		String hourFieldName = getSqlTranslator().getDateToHourNumberClause("SUMTABLE.DATEHOUR");
		StringBuilder sb = new StringBuilder();
		sb.append("select SUMTABLE.").append(idColumn);
		sb.append(" ID, ").append(hourFieldName).append(" H, sum(SUMTABLE.TIMESECS) TOT");
		sb.append(" from ").append(table).append(" SUMTABLE, ").append(tempTable).append(" T1");
		sb.append(" where SUMTABLE.DATEHOUR between ? and ? and SUMTABLE.PERIOD='H'");

		if (fixedDimension != null) {
			if (fixedDimension == DataDimension.SQL) {
				sb.append(" and SUMTABLE.SQLHASH=").append(Long.parseLong(fixedParameterId.trim()));
			} else if (fixedDimension == DataDimension.WAIT) {
				sb.append(" and SUMTABLE.EVENTID=").append(Long.parseLong(fixedParameterId.trim()));
			}
		}

		sb.append(" and SUMTABLE.").append(idColumn).append("=T1.ID");

		sb.append(" group by SUMTABLE.").append(idColumn).append(",").append(hourFieldName);

		sb.append(getOrderByNull());

		return sb.toString();
	}

	/**
	 * Counts hourly sample rows per hour number over the range; this count is the divisor for each
	 * hour's total.
	 */
	private String getNumberOfSamplesPerHourQuery(String databaseId) {
		String hourFieldName = getSqlTranslator().getDateToHourNumberClause("DATEHOUR");
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(hourFieldName);
		sb.append(" H, count(1) NUM_SAMPLES from CON_SAMPLE_SUM_").append(databaseId);
		sb.append(" where PERIOD = 'H' and DATEHOUR between ? and ?");
		sb.append(" group by ").append(hourFieldName);
		sb.append(getOrderByNull());
		return sb.toString();
	}

	/**
	 * Returns null, not an empty list, when the database does not collect statistics, the fixed
	 * dimension is not SQL, or no SQL id is given; callers must check for null. Otherwise it
	 * writes one summed column per summarized statistic type, aliased by its display name.
	 */
	public SQLObjectList getSecondaryStatisticalDataSQL(TrendDataRequest request) {

		MonitoredDatabase database = request.getDatabase();

		if (!database.isStatisticsCollected() ||
				request.getFixedDimension() != DataDimension.SQL ||
				StringUtils.isEmpty(request.getFixedParameterId())) {

			// Wrong database, or not one sql selected
			return null;
		}

		// Filter out the details in use and display names
		SQLStatisticType[] types = SQLStatisticType.getSummarizedTypes(database);

		String databaseId = request.getDatabaseId();

		String dateTrunc = getDateTruncationColumn(request.getGranularity(), "DATEHOUR", true);
		String dateClause = getDateFilter(request, null, "DATEHOUR", true, true);

		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(dateTrunc).append(" CATEGORYID");

		for (int i=0;i<types.length;i++) {
			String columnName = types[i].getColumnName();
			String displayName = types[i].getName();
			// Display names become quoted column aliases.
			sb.append(",sum(").append(columnName).append(") as \"").append(displayName).append("\"");
		}

		sb.append(" from CON_STATS_SUM_").append(databaseId).append(dateClause);
		sb.append(" and SQLHASH=?");

		sb.append(" group by ").append(dateTrunc);

		sb.append(" order by CATEGORYID");

		SQLObject object =  new SQLObject(getRepositoryDatabaseType(), sb.toString(), 3);
		object.addTimeStampParameter(0, request.getStartTime());
		object.addTimeStampParameter(1, request.getEndTime());
		object.addLongParameter(2, Long.parseLong(request.getFixedParameterId()));
		return new SQLObjectList(object);
	}

	/**
	 * Returns one series: the chosen statistic summed per bucket for the fixed SQL hash, with the
	 * statistic id and name written as literal series columns.
	 */
	public SQLObjectList getSQLStatisticDataSQL(TrendDataRequest request) {

		SQLStatisticType statType = request.getSQLStatisticType();
		int id = statType.getId();
		String name = statType.getName();
		String dateTrunc = getDateTruncationColumn(request.getGranularity(), "DATEHOUR", true);
		String selectedSQLName = statType.getColumnName();

		StringBuilder builder = new StringBuilder();
		builder.append("select D CATEGORYID, '").append(id).append("' SERIESID, '").append(name).append("' SERIES, VALUE from (");
		builder.append("select ").append(dateTrunc).append(" D, sum(").append(selectedSQLName).append(") VALUE");
		builder.append(" from CON_STATS_SUM_").append(request.getDatabaseId());
		builder.append(getDateFilter(request, null, "DATEHOUR", true, true));
		builder.append(" and SQLHASH=?");
		builder.append(" group by ").append(dateTrunc);
		builder.append(") STATDATA order by CATEGORYID");

		SQLObject object =  new SQLObject(getRepositoryDatabaseType(), builder.toString(), 3);
		object.addTimeStampParameter(0, request.getStartTime());
		object.addTimeStampParameter(1, request.getEndTime());
		object.addLongParameter(2, Long.parseLong(request.getFixedParameterId()));
		return new SQLObjectList(object);
	}

	/**
	 * Returns the chosen statistic and the execution count per bucket as VALUE and VALUE_EXECS, so
	 * per-execution values can be computed from them.
	 */
	public SQLObject getSQLStatisticDataPerExecSQL(TrendDataRequest request) {

		String dateClause = getDateFilter(request, null, "DATEHOUR", true, true);
		String dateTrunc = getDateTruncationColumn(request.getGranularity(), "DATEHOUR", true);
		SQLStatisticType statType1 = request.getSQLStatisticType();
		SQLStatisticType statType2 = SQLStatisticType.EXECUTIONS;

		int id = statType1.getId();
		String name = statType1.getName();

		String selectedSQLName = statType1.getColumnName();
		String selectedSQLName2 = statType2.getColumnName();
		StringBuilder builder = new StringBuilder();

		builder.append("select D CATEGORYID, ");
		builder.append("'").append(id).append("' SERIESID, '").append(name).append("' SERIES, VALUE, VALUE_EXECS from (");
		builder.append("select ").append(dateTrunc).append(" D, sum(").append(selectedSQLName).append(") VALUE, ");
		builder.append("sum(").append(selectedSQLName2).append(") VALUE_EXECS");
		builder.append(" from CON_STATS_SUM_").append(request.getDatabaseId());
		builder.append(dateClause);

		builder.append(" and SQLHASH=?");
		builder.append(" group by ").append(dateTrunc);
		builder.append(") STATDATA order by CATEGORYID");

		SQLObject object =  new SQLObject(getRepositoryDatabaseType(), builder.toString(), 3);
		object.addTimeStampParameter(0, request.getStartTime());
		object.addTimeStampParameter(1, request.getEndTime());
		object.addLongParameter(2, Long.parseLong(request.getFixedParameterId()));
		return object;
	}

	/**
	 * Averages the per-bucket averages, so each bucket counts once whatever its executions.
	 * Example: buckets with 10 sec over 5 execs and 40 sec over 10 execs give 2 and 4, so the
	 * result is 3. SQLHASH=? comes before the date bounds, so the hash is parameter 0.
	 */
	public SQLObject getHistoricalAverageSQLWaitSQL(TrendDataGranularity granularity, String databaseId, String sqlHash, long startDate, long endDate) {
		String dateTrunc = getDateTruncationColumn(granularity, "DATEHOUR", true);

		// This query will determine the global average seconds/execution for the selected time frame
		StringBuilder sb = new StringBuilder();
		sb.append("select avg(AVGWAIT) from (");
		sb.append("select ").append(dateTrunc).append(" DH, sum(TIMESECS)/sum(EXECS) AVGWAIT");
		sb.append(" from CON_STATS_SUM_").append(databaseId);
		sb.append(" where EXECS>0 and SQLHASH=? and DATEHOUR between ? and ?");
		// Hourly granularity is restricted to PERIOD='H' rows.
		if (granularity == TrendDataGranularity.HOUR) {
			sb.append(" and PERIOD='H'");
		}
		sb.append(" group by ").append(dateTrunc);

		sb.append(getOrderByNull());
		sb.append(") DATA");

		SQLObject object =  new SQLObject(getRepositoryDatabaseType(), sb.toString(), 3);
		object.addLongParameter(0, Long.parseLong(sqlHash));
		object.addTimeStampParameter(1, startDate);
		object.addTimeStampParameter(2, endDate);
		return object;
	}

	/**
	 * Counts distinct buckets in the half-open range [startDate, endDate). With no hash it counts
	 * sample-table buckets and execsOnly is ignored; with a hash it counts that SQL's statistics
	 * buckets, and only those with executions when execsOnly is set.
	 */
	public SQLObject getNumberOfTimePeriodsSQL(TrendDataGranularity granularity, String databaseId, long startDate, long endDate, String sqlHash, boolean execsOnly) {

		String dateTrunc = getDateTruncationColumn(granularity, "DATEHOUR", true);
		String whereClause;
		if (granularity == TrendDataGranularity.HOUR) {
			whereClause = " PERIOD='H'";
		} else {
			whereClause =  null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("select count(*) from (select distinct ").append(dateTrunc).append(" PERIODS from ");
		boolean isExecsQuery;
		if (sqlHash == null) {
			// No execs
			sb.append("CON_SAMPLE_SUM_");
			isExecsQuery = false;
		} else {
			sb.append("CON_STATS_SUM_");
			isExecsQuery = execsOnly;
		}
		sb.append(databaseId);
		sb.append(" where DATEHOUR >= ? and DATEHOUR < ?");
		if (whereClause != null) {
			sb.append(" and ").append(whereClause);
		}
		if (sqlHash != null) {
			sb.append(" and SQLHASH=?");
		}
		if (isExecsQuery) {
			sb.append(" and EXECS>0");
		}

		sb.append(") TIMEPERIODS");

		// The hash adds a third parameter after the two timestamps.
		int paramCount = (sqlHash != null ? 3 : 2);
		SQLObject object =  new SQLObject(getRepositoryDatabaseType(), sb.toString(), paramCount);
		object.addTimeStampParameter(0, startDate);
		object.addTimeStampParameter(1, endDate);
		if (sqlHash != null) {
			object.addLongParameter(2, Long.parseLong(sqlHash));
		}
		return object;
	}

	/**
	 * Returns "" when the request has no fixed dimension; otherwise " and [alias.]<id
	 * column>=<id>", using the detail or summary column to match granularity. Example: alias
	 * SUMTABLE and fixed id " 42" give " and SUMTABLE.<column>=42".
	 */
	private String getFixedDimensionFilter(TrendDataRequest request, String alias, boolean isSummaryTable) {
		String dimensionFilterString = "";
		// Filter using the selected values for the dimension, if relevant
		if (request.hasFixedDimension()) {
			DataDimension fixedDimension = request.getFixedDimension();
			String fixedDimensionID = request.getFixedParameterId();
			String dimensionIDValue;

			StringBuilder columnBuilder = new StringBuilder();
			columnBuilder.append(" and ");
			if (!StringUtils.isEmpty(alias)) {
				columnBuilder.append(alias).append(".");
			}
			if (request.getGranularity().requiresDetailData()) {
				dimensionIDValue = fixedDimension.getDataColumn(request.getDatabaseType());
			} else {
				dimensionIDValue = fixedDimension.getSummaryTableIDColumn(request.getDatabaseType());
			}
			columnBuilder.append(dimensionIDValue).append("=");
			// Parsing as a long means only numeric ids reach the SQL; anything else throws.
			dimensionFilterString = columnBuilder.append(Long.parseLong(fixedDimensionID.trim())).toString();
		}
		return dimensionFilterString.toString();
	}

	/**
	 * Returns "" when the dimension has no excluded ids, so it can always be appended.
	 */
	private String getDimensionIDExclusionClause(DataDimension dimension, String columnName) {
		// Add special-case value exclusion clauses if necessary
		if (dimension.hasExcludedIds()) {
			return " and " + columnName + dimension.getExcludedIdClause();
		}
		return "";
	}

	/**
	 * Hourly granularity on the DATEHOUR column needs no truncation and returns the column
	 * unchanged. Any other case, including detail columns where useDateHourColumn is false, gets
	 * the translator's truncation phrase for the granularity. Example: HOUR with "DATEHOUR" and
	 * true gives "DATEHOUR"; DAY gives the truncation phrase.
	 */
	private String getDateTruncationColumn(TrendDataGranularity granularity, String baseDateColumn, boolean useDateHourColumn) {
		SQLTranslator translator = getSqlTranslator();
		String dateTrunc;
		if (useDateHourColumn && granularity == TrendDataGranularity.HOUR) {
			dateTrunc = baseDateColumn;
		} else {
			dateTrunc = translator.getDateTruncationPhrase(baseDateColumn, granularity.getTruncationType());
		}
		return dateTrunc;
	}

	/**
	 * Appended after group by clauses; the text comes from MySQLUtils based on the repository
	 * database type, so the same builders serve every repository type.
	 */
	private String getOrderByNull() {
		return MySQLUtils.getOrderByNullString(getRepositoryDatabaseType());
	}
}
