package com.zaltadex.iwc.data.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataSourceTimeRange;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.utils.sql.CaseStatement;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses summary and detail tables to generate the SQL to meet user requests
 */
public class DetailDataSQLFactory extends BaseDataSQLFactory {

	/**
	 * SQL function to decode latch events
	 */
	private static final String LATCH_DECODE = "DECODE(e.name,'latch free',decode(lname,'library cache',decode(kqtz,chr(0),'CPU',0,'CPU','library cache'),lname),DECODE(e.name,'latch: library cache',decode(kqtz,0,'CPU','latch: library cache'), e.name ))";
	
	/**
	 * Column name used to get the name of the event in SQL statements
	 */
	private static final String EVENT_NAME_COL = "E.NAME";
	
	/**
	 * @param database
	 * @param earliestDetailStartTime
	 * @return whether the SQL being generated needs to consider the use of the latch yielding functionality
	 */
	private boolean requiresEventLatchDecode(MonitoredDatabase database, long earliestDetailStartTime) {
		// Oracle data from a database registered by legacy Ignite that predates the PI upgrade
		// needs its latch event names decoded
		if (database.getDatabaseType() == DatabaseType.ORACLE && !database.registeredByLegacyIgnite() ==  false
			&& earliestDetailStartTime < database.getRepository().getPIUpgradeTime()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the WAIT primary dimension is supported. Any other dimension throws instead of
	 * returning partial SQL.
	 */
	public SQLObject getSingleDimensionDataSQL(DetailDataRequest request,
			DataSourceTimeRange timeRange) {
		DataDimension dimension = request.getPrimaryDimension();
		if (dimension == DataDimension.WAIT) {
			return getWaitEventOnlyDataSQL(request, timeRange);
		} else {
			throw new UnsupportedOperationException("Single dimension data only supported for dimension type [WAIT]");
		}
	}

	/**
	 * Returns wait event by wait event category data
	 * @param request
	 * @param timeRange
	 * @return sql object
	 */
	private SQLObject getWaitEventOnlyDataSQL(
			DetailDataRequest request, DataSourceTimeRange timeRange) {
		StringBuilder sql = new StringBuilder();
		String id = request.getDatabaseId();
		int numberOfStatementsGenerated = 0;
		if (timeRange.getUseDetailData()) {
			// Fetch from the detail data
			boolean requiresLatch = requiresEventLatchDecode(request.getDatabase(),timeRange.getEarliestDetailStartTime());
			// One select per detailed dataset. Two datasets are two non-continuous time windows,
			// and each binds its own time placeholders in the same order.
			for (int t=0; t<timeRange.getNumberOfDetailedDatasets(); ++t) {
				if (t>0) {
					// Two sets of detailed data need to be fetched for a user query
					sql.append(" union all ");
				}
				boolean includeRealTime = timeRange.getIncludesRealtimeData(t);
				// With latch decoding, events are grouped by the decoded name and then joined back
				// to CONEV_ by name. This gives the decoded name its own event ID, so the outer
				// aggregation can merge it with summary rows.
				if (requiresLatch) {
					// We will need to yield the latch category to the CPU for eligible rows in CONSW_x
					sql.append("select E.ID CATEGORYID, DATA.EVENT_NAME CATEGORY, WAIT_COUNT VALUE from (");
					// QP is divided by 100.0, not 100, to keep the fraction. For example, a QP sum
					// of 250 gives 2.5, where integer division would give 2.
					sql.append("select ").append(LATCH_DECODE).append(" EVENT_NAME, sum(QP)/100.0 WAIT_COUNT");
					sql.append(getDetailDataTableList(id, requiresLatch));
					sql.append(getDetailDataFilterClause(request, DataDimension.WAIT, requiresLatch, includeRealTime));
					sql.append(" group by ").append(LATCH_DECODE);
					sql.append(") DATA, CONEV_").append(id).append(" E");
					sql.append(" where E.NAME=DATA.EVENT_NAME");
				} else {
					// Latch normalization doesn't need to be done for this detail data component
					sql.append("select E.ID CATEGORYID, E.NAME CATEGORY, sum(QP)/100.0 VALUE ");
					sql.append(getDetailDataTableList(id, requiresLatch));
					sql.append(getDetailDataFilterClause(request, DataDimension.WAIT, requiresLatch, includeRealTime));
					sql.append(" group by ").append("E.ID,E.NAME");
				}
				
				++numberOfStatementsGenerated;
			}
		}
		if (timeRange.getUseHourlySummaryData() || timeRange.getUseTenMinuteSummaryData()) {
			// Fetch from the hourly or 10 minute event summary tables
			if (timeRange.getUseDetailData()) {
				// Combine with the detail data above
				sql.append(" union all ");
			}
			// The order in this list must match the order in which buildSqlObject binds summary
			// time ranges: hourly, then first ten-minute, then second ten-minute.
			List<String> summaryTables = new ArrayList<String>();
			if (timeRange.getUseHourlySummaryData()) {
				summaryTables.add("CON_EVENT_SUM_"+id);
			}
			if (timeRange.getUseTenMinuteSummaryData()) {
				summaryTables.add("CON_EVENT_TEN_MINUTE_"+id);
			}
			// The ten-minute table is added a second time for the second non-continuous window.
			// The SQL text is identical, so only the bound parameters tell the two selects apart.
			if (timeRange.getUseTwoSetsOfTenMinuteSummaryData()) {
				summaryTables.add("CON_EVENT_TEN_MINUTE_"+id);
			}
			for (int t=0; t<summaryTables.size(); ++t) {
				if (t>0) {
					// Multiple summary tables need to be fetched for a user query
					sql.append(" union all ");
				}
				String table = summaryTables.get(t);
				sql.append("select DATA.EVENTID CATEGORYID, E.NAME CATEGORY, VALUE from (");
				sql.append("select EVENTID, sum(TIMESECS) VALUE from ").append(table);
				sql.append(" where DATEHOUR between ? and ?");
				sql.append(" group by EVENTID) DATA, CONEV_").append(id);
				sql.append(" E where DATA.EVENTID=E.ID");
				// The WAIT_TYPE filter applies only to summary rows here. Detail rows get their
				// filters through getDetailDataFilterClause.
				List<String> categories = request.getDimensionFilters().get(DataDimension.WAIT_TYPE);
				if (categories!=null && !categories.isEmpty()) {
					sql.append(SQLFactoryUtil.getWaitCategoryFilterClause("E.ID", id, categories));
				}
				
				++numberOfStatementsGenerated;
			}
		}
		// Sources overlap by category, so the union is summed again. Without this an event could
		// appear once per source.
		if (numberOfStatementsGenerated>0) {
			// The results need to be aggregated based on the ID and name used
			String sqlStatements = sql.toString();
			sql = new StringBuilder();
			sql.append("select CATEGORYID, CATEGORY, sum(VALUE) VALUE from (");
			sql.append(sqlStatements);
			sql.append(") FULLDATASET group by CATEGORYID, CATEGORY");
		}
		// Sorts by value, largest first, with ties broken by category name so the output order is
		// stable.
		sql.append(" order by VALUE desc, CATEGORY");
		
		return SQLFactoryUtil.buildSqlObject(sql.toString(), timeRange, request, getRepositoryDatabaseType());
	}

	/**
	 * Statement order matters. Both temp tables are created first. table1 is filled with per-item,
	 * per-event data. table2 gets the top-N ranking from table1. table2 names are filled in.
	 * Finally the two tables are joined.
	 */
	public SQLObjectList getDimensionByWaitDataSql(DetailDataRequest request,
			DataSourceTimeRange range) {
		String[] tempTables = getTempTable1And2();
		String table1 = tempTables[0];
		String table2 = tempTables[1];
		SQLObjectList list = new SQLObjectList();
		addTemporaryTableSqlToList(list, table1);
		addTemporaryTableSqlToList(list, table2);
		// Need the SQL to generate the initial dataset and rankings by SQL and its components
		list.addSqlObject(getDimensionByWaitInitialDataSql(request, range, table1));
		list.addSqlObject(getDimensionByWaitRankingSql(request, table1, table2));
		// Need SQL here to get and update the names before we perform the final join to generate the result set
		SQLObject sql = getDimensionByWaitDimensionNamesSql(request, table2);
		// A null names statement is skipped, so the final join then reads NAME exactly as the
		// ranking insert left it.
		if (sql != null) {
			list.addSqlObject(sql);
		}
		// This is the final SQL that should always be added to the list
		list.addSqlObject(getDimensionByWaitFinalDataSql(request, table1, table2));

		return list;
	}
	
	/**
	 * Gets the initial data for each dimension associated with a wait event that has wait data.
	 * The data structure of this result set will be ID, EVENT_NAME, WAIT_TIME and will be integrated
	 * into the table used by this object instance
	 * @param request
	 * @param range
	 * @param table
	 * @return things to execute
	 */
	private SQLObject getDimensionByWaitInitialDataSql(
			DetailDataRequest request, DataSourceTimeRange range, String table) {
		String id = request.getDatabaseId();
		// We need to get by the primary dimension used by the user here
		DataDimension dimension = request.getPrimaryDimension();
		if (dimension.isAggregateDimension()) {
			// Always use the base data dimension if an aggregate dimension is involved
			dimension = dimension.getBaseDimensionForAggregrate();
		}
		String dimensionIDCol = dimension.isStringData() ? "IDSTR" : "ID";
		StringBuilder sql = new StringBuilder();
		sql.append("insert into ").append(table).append(" (").append(dimensionIDCol).append(",NAME,VALUE) ");
		StringBuilder dataSql = new StringBuilder();

		if (range.getUseDetailData()) {
			// This is the query on detailed data
			boolean requiresLatch = requiresEventLatchDecode(request.getDatabase(),range.getEarliestDetailStartTime());
			String eventCol = requiresLatch ? LATCH_DECODE : EVENT_NAME_COL;
			// The detail select uses the base dimension column, but getDetailDataFilterClause
			// below receives the same base dimension. Filters and ID columns therefore refer to
			// the same thing.
			String dimCol = "SW." + dimension.getDataColumn(request.getDatabaseType());
			for (int t=0; t<range.getNumberOfDetailedDatasets(); ++t) {
				boolean includeRealtime = range.getIncludesRealtimeData(t);
				if (t>0) {
					// Looks like we have multiple non-continuous sets of detail data to fetch
					dataSql.append(" union all ");
				}
				dataSql.append("select ").append(dimCol).append(" ID,").append(eventCol).append(" EVENT_NAME, sum(QP)/100.0 WAIT_TIME");
				dataSql.append(getDetailDataTableList(id, requiresLatch));
				dataSql.append(getDetailDataFilterClause(request, dimension, requiresLatch, includeRealtime));
				dataSql.append(" group by ").append(dimCol).append(",").append(eventCol);
			}
		}
		// Summary rows are keyed by SQL hash, whatever the primary dimension is, so the summary
		// part only lines up with the dimension when the IDs are hashes.
		if (range.getUseHourlySummaryData() || range.getUseTenMinuteSummaryData()) {
			// Summary data is keyed by the SQL hash
			if (range.getUseDetailData()) {
				// Looks like we have multiple non-continuous sets of data to fetch
				dataSql.append(" union all ");
			}
			List<String> summaryTables = new ArrayList<String>();
			if (range.getUseHourlySummaryData()) {
				summaryTables.add("CON_SQL_SUM_"+id);
			}
			if (range.getUseTenMinuteSummaryData()) {
				summaryTables.add("CON_SQL_TEN_MINUTE_"+id);
			}
			if (range.getUseTwoSetsOfTenMinuteSummaryData()) {
				summaryTables.add("CON_SQL_TEN_MINUTE_"+id);
			}
			for (int t=0; t<summaryTables.size(); ++t) {
				if (t>0) {
					// We have more than one summary table to fetch data from
					dataSql.append(" union all ");
				}
				String summaryTable = summaryTables.get(t);
				dataSql
					.append("select SUMTABLE.SQLHASH ID, E.NAME EVENT_NAME, sum(SUMTABLE.TIMESECS) WAIT_TIME")
					.append(" from ").append(summaryTable).append(" SUMTABLE, CONEV_").append(id).append(" E")
					.append(" where SUMTABLE.EVENTID=E.ID and SUMTABLE.DATEHOUR BETWEEN ? and ?")
					// There are records with negative SQL hash values...so skip those
					.append(" and SUMTABLE.SQLHASH > -10");
				// Filter the data based on the wait category if specified by the user
				List<String> categories = request.getDimensionFilters().get(DataDimension.WAIT_TYPE);
				if (categories!=null && !categories.isEmpty()) {
					dataSql.append(SQLFactoryUtil.getWaitCategoryFilterClause("E.ID",id, categories));
				}
				dataSql.append(" group by SUMTABLE.SQLHASH, E.NAME");
			}
		}
		// This checks the request's own dimension, not the possibly replaced local one, to decide
		// whether the results need mapping to an aggregate.
		if (!request.getPrimaryDimension().isAggregateDimension()) {
			// We can use something similar for both these types
			sql.append("select ID,EVENT_NAME,SUM(WAIT_TIME) WAIT_TIME from (");
			sql.append(dataSql.toString());
			// It is possible when data is being generated that it may not have an associated event...don't match this to our dimension
			sql.append(") DATA where EVENT_NAME is not null group by ID, EVENT_NAME");
		} else {
			DataDimension aggregrateDimension = request.getPrimaryDimension();
			String aggregateMappingTable = aggregrateDimension.getAggregateDimensionMappingTable(id);
			String columnBaseMap = aggregrateDimension.getBaseDimensionMappingTableColumn();
			String columnAggMap = aggregrateDimension.getAggregateDimensionMappingTableColumn();
			// This is necessary since our user wants to see results for an aggregate dimension
			sql.append("select MAPTABLE.").append(columnAggMap).append(" ID, DATA.EVENT_NAME, sum(WAIT_TIME) WAIT_TIME from (");
			sql.append(dataSql.toString());
			// This is an inner join with the mapping table, so base IDs with no mapping row drop
			// out of the aggregate results.
			sql.append(") DATA, ").append(aggregateMappingTable).append(" MAPTABLE ")
				.append("where DATA.ID=MAPTABLE.").append(columnBaseMap)
				.append(" and DATA.EVENT_NAME is not null")	
				.append(" group by MAPTABLE.").append(columnAggMap).append(", DATA.EVENT_NAME");
		}
		return SQLFactoryUtil.buildSqlObject(sql.toString(),range, request, getRepositoryDatabaseType());
	}
	
	/**
	 * Ranks the SQL statements across the non-summarized and summarized data sets
	 * @param request
	 * @param table1
	 * @param table2
	 * @return sql object
	 */
	private SQLObject getDimensionByWaitRankingSql(DetailDataRequest request,
			String table1, String table2) {
		DataDimension dimension = request.getPrimaryDimension();
		// Get the dimension ID column
		String dimCol = dimension.isStringData() ? "IDSTR" : "ID";
		String sql = 
			"select " + dimCol + ",sum(VALUE) TOTALWAIT from " + table1 + " group by " + dimCol + " order by TOTALWAIT desc, " + dimCol;
		sql = "insert into " + table2 + " (" + dimCol + ",VALUE) " + getSqlTranslator().createTopNFilterQuery(sql, request.getNumberOfItemsToDisplay());
		return new SQLObject(getRepositoryDatabaseType(),sql);
	}
	
	/**
	 * Updates the name of the data category if necessary
	 * @param request
	 * @param table
	 * @return sql to run
	 */
	private SQLObject getDimensionByWaitDimensionNamesSql(
			DetailDataRequest request, String table) {
		DataDimension dimension = request.getPrimaryDimension();
		// Figure out if we can map the category/series data from the ID alone
		boolean idMatchesNames = 
			!dimension.hasLookupTable(request.getDatabaseType()) || (dimension==DataDimension.SQL && !request.getShowSQLNames());
		// Check if we want to show SQLIDs exclusively
		boolean useSQLID = dimension==DataDimension.SQL && request.getDatabase().getDisplaySqlId();
		SQLTranslator translator = getSqlTranslator();
		StringBuilder sql = new StringBuilder();
		if (idMatchesNames) {
			// This is an easy approach to do without any outer joins against another table
			sql.append("update ").append(table).append(" set NAME=");
			// A numeric ID is converted to a varchar of 100 characters so that it fits the NAME
			// column.
			if (dimension.isStringData()) {
				sql.append("IDSTR");
			} else {
				sql.append(translator.getConvertToVarchar("ID", 100));
			}
		} else if (useSQLID) {
			// Display SQLIDs as much as possible, even when taking SQL names into consideration
			String conOraSqlIDTable = "CON_ORASQLID_"+request.getDatabaseId();
			// Each repository dialect needs its own UPDATE form. Oracle uses nvl and ||. The
			// branch for other databases uses UPDATE ... FROM and + for string joining. MySQL and
			// MariaDB use CONCAT.
			if (translator.getDatabaseType()==DatabaseType.ORACLE) {
				sql
					.append("update ").append(table).append(" DATA set NAME=")
					.append("nvl((select NAMES.NAME from CON_SQL_NAME NAMES where NAMES.HASH=DATA.ID),")
					.append("nvl((select 'SQLID~'||IDS.SQLID from ").append(conOraSqlIDTable).append(" IDS where IDS.HASH=DATA.ID),DATA.ID))");
			} else if (translator.getDatabaseType() != DatabaseType.MYSQL && translator.getDatabaseType() != DatabaseType.MARIADB) {
				sql
					.append("update DATA set NAME=")
					.append("coalesce((select NAMES.NAME from CON_SQL_NAME NAMES where NAMES.HASH=DATA.ID),")
					.append("coalesce((select 'SQLID~'+IDS.SQLID from ").append(conOraSqlIDTable).append(" IDS where IDS.HASH=DATA.ID),").append(
							translator.getConvertToVarchar("DATA.ID", 100)).append(")")
					.append(") from ").append(table).append(" DATA");
			} else {
				sql
					.append("update ").append(table).append(" DATA set NAME=")
					.append("coalesce((select NAMES.NAME from CON_SQL_NAME NAMES where NAMES.HASH=DATA.ID),")
					.append("coalesce((select CONCAT('SQLID~',IDS.SQLID) from ").append(conOraSqlIDTable).append(" IDS where IDS.HASH=DATA.ID),DATA.ID))");
			}
		} else {
			// Just use the lookup table associated with the dimension
			String lookupTableName = dimension.getLookupTable(request.getDatabaseId(), request.getDatabaseType());
			String idCol = dimension.getLookupIdColumn();
			// Databases other than Oracle, MySQL and MariaDB get the UPDATE alias ... FROM form.
			// The others update the table through an alias directly.
			if (translator.getDatabaseType() != DatabaseType.ORACLE && translator.getDatabaseType() != DatabaseType.MYSQL && translator.getDatabaseType() != DatabaseType.MARIADB) {
				sql
					.append("update DATA set NAME=")
					.append("coalesce((select LOOKUP.NAME from ").append(lookupTableName).append(" LOOKUP where LOOKUP.").append(idCol).append("=DATA.ID),")
					.append(translator.getConvertToVarchar("DATA.ID", 100)).append(") from ").append(table).append(" DATA");
			} else {
				String coalesceFunc = translator.getDatabaseType() == DatabaseType.ORACLE ? "nvl" : "coalesce";
				sql
					.append("update ").append(table).append(" DATA").append(" set NAME=").append(coalesceFunc).append("((select LOOKUP.NAME from ").append(lookupTableName).append(" LOOKUP where LOOKUP.").append(idCol).append("=DATA.ID),DATA.ID)");
			}
		}
		return new SQLObject(getRepositoryDatabaseType(),sql.toString());
	}
	
	/**
	 * Just performs a join of the intermediate results with the ranking temporary table in order to get the final result set
	 * @param request
	 * @param table1
	 * @param table2
	 * @return sql object
	 */
	private SQLObject getDimensionByWaitFinalDataSql(
			DetailDataRequest request, String table1, String table2) {
		DataDimension dimension = request.getPrimaryDimension();
		// Get the dimension ID column
		String dimCol = dimension.isStringData() ? "IDSTR" : "ID";
		StringBuilder sql = new StringBuilder();
		sql
			.append("select 0 SERIESID, T1.").append(dimCol).append(" CATEGORYID, T2.NAME CATEGORY, T1.NAME SERIES, T1.VALUE VALUE, T2.VALUE SQL_RANK");
		sql
			.append(" from ").append(table1).append(" T1, ").append(table2).append(" T2");
		sql
			.append(" where T1.").append(dimCol).append("=T2.").append(dimCol);
		sql
			.append(" order by SQL_RANK desc, CATEGORY, VALUE desc");
		return new SQLObject(getRepositoryDatabaseType(),sql.toString());
	}
	
	public SQLObject getWaitEventsByTimeSliceDataSql(
			DetailDataRequest request, DataSourceTimeRange range) {
		SQLTranslator translator = getSqlTranslator();
		String floorFn = translator.getFloorFunction();
		TimeSliceInterval interval = request.getInterval();
		long timeSlice = interval.getIntervalInSeconds();
		String id = request.getDatabaseId();
		boolean useDetailData = range.getUseDetailData();
		boolean useFirstTenMinuteSummaryData = range.getUseTenMinuteSummaryData();
		boolean useSecondTenMinuteSummaryData = range.getUseTwoSetsOfTenMinuteSummaryData();
		boolean useHourSummaryData = range.getUseHourlySummaryData();
		StringBuilder sql = new StringBuilder();
		// All time buckets are measured from the start of the slice that contains the request
		// start time, not from the raw start time.
		String timeSliceStart = translator.getConvertToDateClause(interval.getTimeSliceStart(request.getStartTime()));
		if (useDetailData) {
			// This is detail data
			String timeExpression =
				floorFn + "(" + translator.getRoundToIntFunction("("+translator.getDateDifferenceAsNumberPhrase(translator.truncateMillisecondsFromDate("EPOCH_TIME"), timeSliceStart)+")*86400") + "/" + timeSlice + ")*" + timeSlice;
			sql
				.append("select ").append(timeExpression).append(" SECONDS_FROM_EPOCH, EVENT_ID, EVENT_NAME, sum(WAIT_COUNT) VALUE from (");
			// Latch events need special handling when fetching data
			boolean requiresLatch = requiresEventLatchDecode(request.getDatabase(), range.getEarliestDetailStartTime());
			// The table list is built once because every detail dataset in this request uses the
			// same latch setting.
			String detailDataTables = getDetailDataTableList(id, requiresLatch);
			for (int t=0; t<range.getNumberOfDetailedDatasets(); ++t) {
				if (t>0) {
					// Need more than one set of data to fetch from detail source tables
					sql.append(" union all ");
				}
				boolean includeRealTime = range.getIncludesRealtimeData(t);
				// The inner query fixes EVENT_ID at 0. The real ID comes from the join with CONEV_
				// on the decoded name.
				if (requiresLatch) {
					// We have to consider yielding the latch wait events to the CPU if it happens within CONSW_x
					// Do this in two parts 
					// #1 Group by EVENT_ID (always 0 in this case)
					// #2 Join back with the table that has the event name and ID to get correct ID in final result
					sql.append("select INNERDATA.EPOCH_TIME, E.ID EVENT_ID, E.NAME EVENT_NAME, WAIT_COUNT from (");
					sql
						.append("select SW.D EPOCH_TIME, 0 EVENT_ID,").append(LATCH_DECODE).append(" EVENT_NAME,sum(QP)/100.0 WAIT_COUNT");
					sql.append(detailDataTables);
					sql.append(getDetailDataFilterClause(request, DataDimension.WAIT, requiresLatch, includeRealTime));
					// The grouping is by raw sample time D. Slicing happens in the outer query so
					// that rows from several datasets can share a bucket.
					sql.append(" group by D,").append(LATCH_DECODE);
					sql.append(") INNERDATA, CONEV_").append(id);
					sql.append(" E where E.NAME=INNERDATA.EVENT_NAME");
				} else {
					sql
						.append("select SW.D EPOCH_TIME, E.ID EVENT_ID, E.NAME EVENT_NAME, sum(QP)/100.0 WAIT_COUNT");
					sql.append(detailDataTables);
					sql.append(getDetailDataFilterClause(request, DataDimension.WAIT, requiresLatch, includeRealTime));
					sql.append(" group by D,E.ID,E.NAME");
				}
			}
			sql
				.append(") DATA group by ").append(timeExpression).append(",EVENT_ID,EVENT_NAME");
		}
		if (useHourSummaryData || useFirstTenMinuteSummaryData) {
			if (useDetailData) {
				sql.append(" union all ");
			}
			// This is summary data
			String timeExpression =
				floorFn + "(" + translator.getRoundToIntFunction("("+translator.getDateDifferenceAsNumberPhrase("DATEHOUR", timeSliceStart)+")*86400") + "/" + timeSlice + ")*" + timeSlice;
			sql
				.append("select ").append(timeExpression).append(" SECONDS_FROM_EPOCH, EVENT_ID, EVENT_NAME, sum(WAIT_TIME) VALUE from (");
			List<String> summaryTables = new ArrayList<String>();
			if (useHourSummaryData) {
				summaryTables.add("CON_EVENT_SUM_"+id);
			}
			if (useFirstTenMinuteSummaryData) {
				summaryTables.add("CON_EVENT_TEN_MINUTE_"+id);
			}
			if (useSecondTenMinuteSummaryData) {
				summaryTables.add("CON_EVENT_TEN_MINUTE_"+id);
			}
			for (int t=0; t<summaryTables.size(); ++t) {
				if (t>0) {
					// We have more than one summary table to fetch data from
					sql.append(" union all ");
				}
				String summaryTable = summaryTables.get(t);
				// No aggregation happens here. The outer group by sums TIMESECS for each slice and
				// event.
				sql.append("select SUMTABLE.DATEHOUR, E.ID EVENT_ID, E.NAME EVENT_NAME, TIMESECS WAIT_TIME");
				sql.append(" from ").append(summaryTable).append(" SUMTABLE, CONEV_").append(id).append(" E");
				sql.append(" where SUMTABLE.EVENTID=E.ID");
				sql.append(" and SUMTABLE.DATEHOUR BETWEEN ? and ?");
				// Filter the data based on the wait category if specified by the user
				List<String> categories = request.getDimensionFilters().get(DataDimension.WAIT_TYPE);
				if (categories!=null && !categories.isEmpty()) {
					sql.append(SQLFactoryUtil.getWaitCategoryFilterClause("E.ID",id, categories));
				}
			}
			sql.append(") DATA group by ").append(timeExpression).append(", EVENT_ID, EVENT_NAME");
		}
		StringBuilder dataSql = new StringBuilder();
		// Re-summing is needed only when both detail and summary parts exist, because only then
		// can the same slice and event appear twice.
		if (useDetailData && (useHourSummaryData || useFirstTenMinuteSummaryData)) {
			// We need to aggregate this up one level if we have more than one component to the data type
			dataSql.append(
				"select SECONDS_FROM_EPOCH CATEGORY, EVENT_ID SERIESID, EVENT_NAME SERIES, sum(VALUE) VALUE from (");
			dataSql.append(sql.toString());
			dataSql.append(") FULLDATASET");
			dataSql.append(" group by SECONDS_FROM_EPOCH, EVENT_ID, EVENT_NAME");
		} else {
			dataSql.append(
				"select SECONDS_FROM_EPOCH CATEGORY, EVENT_ID SERIESID, EVENT_NAME SERIES, VALUE from (");
			dataSql.append(sql.toString());
			dataSql.append(") FULLDATASET");
		}
		// Sort by time slice (descending unless inverted), then by value
		String direction = request.getInvertPrimaryDimensionOrder() ? "" : " desc";
		dataSql.append(" order by CATEGORY").append(direction).append(", VALUE desc");
		
		return SQLFactoryUtil.buildSqlObject(dataSql.toString(), range, request, getRepositoryDatabaseType());
	}
	
	/**
	 * Creates sql objects to fetch the SQL ranking by using detail and/or summary data
	 * and builds the list of SQLObjects required to rank
	 * @param target
	 * @param table
	 * @param w
	 * @param tr
	 * @param numberOfRanks
	 */
	private void addTimesliceDimensionRankingSqlsToList(SQLObjectList target, String table, DetailDataRequest w, DataSourceTimeRange tr, int numberOfRanks) {
		SQLTranslator translator = getSqlTranslator();
		String id = w.getDatabaseId();
		DatabaseType dbType = w.getDatabaseType();
		DataDimension secondaryDimension = w.getSecondaryDimension();
		DataDimension activeDimension = secondaryDimension.isAggregateDimension() ?
			secondaryDimension.getBaseDimensionForAggregrate() :
			secondaryDimension;
		boolean hasDetail = tr.getUseDetailData();
		boolean hasHourlyData = tr.getUseHourlySummaryData();
		boolean hasTenMinuteData = tr.getUseTenMinuteSummaryData();
		boolean hasSecondTenMinuteData = tr.getUseTwoSetsOfTenMinuteSummaryData();
		// Optimized filter flag
		boolean hasFilter = !w.getDimensionFilters().isEmpty();
		boolean useGlobalExclusionTable = (w.getFilterOutExcludedDataDimensionItems() && activeDimension.hasGlobalExclusionTable(dbType));
		StringBuilder dataSourceSql = new StringBuilder();
		int numberOfSelects = 0;
		if (hasDetail) {
			// Get the column that we're going to use in the query on detail data
			String dbColumn = activeDimension.getDataColumn(dbType);
			for (int t=0; t<tr.getNumberOfDetailedDatasets(); ++t) {
				if (t>0) {
					dataSourceSql.append(" union all ");
				}
				boolean hasRealTimeData = tr.getIncludesRealtimeData(t);
				// The exclusion join without the JOIN keyword opens its own WHERE, so the time
				// filter must continue it with "and".
				String firstFilterMarker = "where";
				dataSourceSql.append("select ").append(dbColumn).append(" ID, sum(QP)/100.0 WAITTIME");
				dataSourceSql.append(" from CONSW_").append(id); 
				if (useGlobalExclusionTable) {
					if (translator.supportsJoinKeyword()) {
						dataSourceSql.append(
							getJoinWithExclusionTableClauseUsingLeftJoin(
								id, "CONSW_"+id, dbColumn, activeDimension, dbType));
					} else {
						dataSourceSql.append(
							getJoinWithExclusionTableClauseUsingWhere(
								id, "CONSW_"+id, dbColumn, activeDimension, dbType));
						firstFilterMarker = "and";
					}
				}
				// The detail table has no alias here, so the time and dimension filter helpers get
				// null for the alias.
				dataSourceSql.append(SQLFactoryUtil.getDetailDataTimeFilterClause(w.getDatabaseId(),firstFilterMarker, null,hasRealTimeData,w.getIncludeUnpublishedData()));
				dataSourceSql.append(SQLFactoryUtil.getDimensionFilterClause(w.getDimensionFilters(), null, id, dbType));
				dataSourceSql.append(SQLFactoryUtil.getDimensionIDFilterClause(activeDimension, null, dbColumn, hasFilter));
				if (useGlobalExclusionTable) {
					dataSourceSql.append(getDimensionExclusionFilterExpression(activeDimension, "and", dbType));
				}
				dataSourceSql.append(" group by ").append(dbColumn);
				++numberOfSelects;
			}
		}
		if (hasHourlyData || hasTenMinuteData) {
			if (hasDetail) {
				dataSourceSql.append(" union all ");
			}
			List<String> summaryTables = new ArrayList<String>();
			if (hasHourlyData) {
				summaryTables.add(
					activeDimension.getHourlySummaryTableName(id, dbType));
			}
			if (hasTenMinuteData) {
				summaryTables.add(
					activeDimension.getTenMinuteSummaryTableName(id, dbType));
			}
			if (hasSecondTenMinuteData) {
				summaryTables.add(
					activeDimension.getTenMinuteSummaryTableName(id, dbType));
			}
			for (int t=0; t<summaryTables.size(); ++t) {
				String table2Use = summaryTables.get(t);
				// Get the column that we're going to use in the query on summary data
				String dbColumn = activeDimension.getSummaryTableIDColumn(dbType);
				if (t>0) {
					// We have more than one summary table to fetch data from
					dataSourceSql.append(" union all ");
				}
				// Same idea as the detail part: the WHERE-style exclusion join forces the date
				// filter to start with "and".
				String filterMarker = " where ";
				dataSourceSql.append("select SUMTABLE.").append(dbColumn).append(" ID, sum(SUMTABLE.TIMESECS) WAITTIME from ").append(table2Use).append(" SUMTABLE");
				if (useGlobalExclusionTable) {
					if (translator.supportsJoinKeyword()) {
						dataSourceSql.append(
								getJoinWithExclusionTableClauseUsingLeftJoin(
									id, "SUMTABLE", dbColumn, activeDimension, dbType));
					} else {
						dataSourceSql.append(
								getJoinWithExclusionTableClauseUsingWhere(
										id, "SUMTABLE", dbColumn, activeDimension, dbType));
						filterMarker = " and ";
					}					
				}
				dataSourceSql.append(filterMarker).append("SUMTABLE.DATEHOUR between ? and ?");
				if (useGlobalExclusionTable) {
					dataSourceSql.append(getDimensionExclusionFilterExpression(activeDimension, "and", dbType));
				}
				// The summary branch adds no general dimension filters, only the dimension ID
				// filter.
				dataSourceSql.append(SQLFactoryUtil.getDimensionIDFilterClause(activeDimension, "SUMTABLE", dbColumn, hasFilter));
				dataSourceSql.append(" group by SUMTABLE.").append(dbColumn);
				++numberOfSelects;
			}
		}
		// SQL ID display only applies when the base dimension is SQL. Names then come from
		// CON_ORASQLID_ by hash, with CON_SQL_NAME layered on top further down.
		boolean isSQLID = activeDimension==DataDimension.SQL && w.getDatabase().getDisplaySqlId();
		String columnReturnString = "";
		if (isSQLID) {
			if (translator.getDatabaseType()==DatabaseType.ORACLE) {
				// The decode function in Oracle will substitute the SQL hash if SQLID is missing for a given SQL hash
				columnReturnString = "decode(NAMES.SQLID,null,cast(DATA.ID as varchar(100)),'SQLID~'||NAMES.SQLID)";
			} else if (translator.getDatabaseType() != DatabaseType.MYSQL && translator.getDatabaseType() != DatabaseType.MARIADB) {
				// The case statement will substitute a string representation of the SQL hash if SQLID is missing for a given SQL hash
				columnReturnString = "case when NAMES.SQLID is null then cast(DATA.ID as varchar(100)) else 'SQLID~'+NAMES.SQLID end";
			} else {
				columnReturnString = "case when NAMES.SQLID is null then cast(DATA.ID as char(100)) else CONCAT('SQLID~',NAMES.SQLID) end";
			}
		} else {
			// The coalesce function will substitute a string representation of the ID we have if for some reason there is a missing name associated with this category
			columnReturnString = translator.getCoalesceFunction() + "(NAMES.NAME," + translator.getConvertToVarchar("DATA.ID", 100) + ")";
		}

		String query;
		// Several sources can yield the same ID, so their wait times are summed before the top-N
		// cut. A single source is already grouped by ID.
		if (numberOfSelects>1) {
			// Query has multiple parts, the data across the union all parts should be gathered up to get the top N
			query = "select ID,sum(WAITTIME) WAITTIME from (" + dataSourceSql.toString() + ") INNERDATA group by ID";
		} else {
			// We have a single component to the query no need to sum up data
			query = dataSourceSql.toString();
		}
		// Aggregate dimensions are ranked on their mapped totals. The top N therefore counts
		// aggregate items, not base items.
		if (secondaryDimension.isAggregateDimension()) {
			// Now we need to map the results in the query to the aggregate dimension in order to get the top N of those
			String aggregateMappingTable = secondaryDimension.getAggregateDimensionMappingTable(id);
			String columnBaseMap = secondaryDimension.getBaseDimensionMappingTableColumn();
			String columnAggMap = secondaryDimension.getAggregateDimensionMappingTableColumn();
			// This is necessary since our user wants to see results for an aggregate dimension
			StringBuilder selectToGetTopN = new StringBuilder();
			selectToGetTopN
				.append("select MAPTABLE.").append(columnAggMap).append(" ID, sum(BASEDATA.WAITTIME) WAITTIME from (")
				.append(query)
				.append(") BASEDATA, ").append(aggregateMappingTable).append(" MAPTABLE")
				.append(" where BASEDATA.ID=MAPTABLE.").append(columnBaseMap)
				.append(" group by MAPTABLE.").append(columnAggMap);
			query = selectToGetTopN.toString();
		}
		query = query + " order by WAITTIME desc";
		// The top-N cut runs after the sort by wait time, so exactly the N largest are kept. Name
		// joins come afterwards and do not change which rows are picked.
		query = getSqlTranslator().createTopNFilterQuery(query, numberOfRanks);
		StringBuilder mainSQLName = new StringBuilder();
		mainSQLName.append(" select DATA.ID, ").append(columnReturnString).append(" NAME, WAITTIME from (");
		mainSQLName.append(query);
		mainSQLName.append(") DATA");
		String lookup;
		String lookupID;
		if (isSQLID) {
			lookup = "CON_ORASQLID_"+id;
			lookupID = "HASH"; // In this table, the hash column name is named "HASH" instead of "ID"
		} else {
			lookup = secondaryDimension.getLookupTable(id, w.getDatabaseType());
			// A dimension with no lookup table joins an empty inline row set. The outer join keeps
			// every ranked row, and the name always falls back to the ID text.
			if (lookup==null) {
				// Without a lookup table, join against an empty row set
				lookup = "(select 1 ID, 'name' NAME "+translator.getDualClause()+" where 1=2)";
				lookupID = "ID";
			} else {
				lookupID = secondaryDimension.getLookupIdColumn();
			}
		}
		// Generate the SQL to get the rankings
		if (translator.supportsJoinKeyword()) {
			mainSQLName.append(" left outer join ").append(lookup).append(" NAMES on DATA.ID=NAMES.").append(lookupID);
		} else {
			// The old-style Oracle (+) outer join is used where the JOIN keyword is unsupported.
			mainSQLName.append(", ").append(lookup).append(" NAMES where DATA.ID=NAMES.").append(lookupID).append("(+)");
		}
		// When SQL IDs are shown, a second outer join prefers a CON_SQL_NAME name over the SQLID
		// text.
		if (isSQLID) {
			// We will join the SQL ranking data with the look up table of SQL names
			String originalRankingSql = mainSQLName.toString();
			mainSQLName = new StringBuilder();
			mainSQLName
			.append(" select OUTERDATA.ID,")
			.append(translator.getCoalesceFunction()).append("(SQLNAMES.NAME,OUTERDATA.NAME) NAME, OUTERDATA.WAITTIME from (")
				;
			mainSQLName.append(originalRankingSql);
			mainSQLName.append(") OUTERDATA");
			// Join the SQL ranking/ID data with name data
			if (translator.supportsJoinKeyword()) {
				mainSQLName.append(" left outer join CON_SQL_NAME SQLNAMES on OUTERDATA.ID=SQLNAMES.HASH");
			} else {
				mainSQLName.append(", CON_SQL_NAME SQLNAMES where OUTERDATA.ID=SQLNAMES.HASH(+)");
			}
		}
		
		StringBuilder finalSQL = new StringBuilder("insert into ");
		finalSQL.append(table).append(" (ID,NAME,VALUE)");
		finalSQL.append(mainSQLName.toString());
		target.addSqlObject(SQLFactoryUtil.buildSqlObject(finalSQL.toString(),tr, w, getRepositoryDatabaseType()));

		// The "all others" row uses ID -999999, the same value the time-slice queries coalesce
		// unmatched items to. This lets their inner join on T.ID keep those rows. A VALUE of -1
		// puts it last under SQL_RANK desc.
		if (w.getShowAllOthers()) {
			StringBuilder otherDataSQL = new StringBuilder();
			otherDataSQL.append("insert into ").append(table).append(" (ID,NAME,VALUE)");
			otherDataSQL.append(" values (");
			otherDataSQL.append("-999999").append(",");
			// The text is put into the literal unescaped, so a quote in getAllOtherText would
			// break the statement.
			otherDataSQL.append("'").append(getAllOtherText(secondaryDimension)).append("',");
			// The "all others" row gets a negative ranking value
			otherDataSQL.append("-1)");
			target.addSqlObject(new SQLObject(getRepositoryDatabaseType(),otherDataSQL.toString()));
		}


	}

	/**
	 * Gets the SQL statistics data for a dimensions by timeslice data, returns the wait time, average time and
	 * executions for each dimension category at the interval requested by the user
	 * @param request
	 * @param range
	 * @return sql object list
	 */
	public SQLObjectList getSQLByTimeSliceDataSql(DetailDataRequest request, DataSourceTimeRange range) {
		SQLTranslator translator = getSqlTranslator();
		SQLObjectList list = new SQLObjectList();
		String table1 = getTempTable1();
		addTemporaryTableSqlToList(list, table1);
		// Use our method for getting the dimension rankings and add to the list of objects
		addTimesliceDimensionRankingSqlsToList(list, table1, request, range, request.getNumberOfItemsToDisplay());
		String floorFn = translator.getFloorFunction();
		String id = request.getDatabaseId();
		boolean useDetailData = range.getUseDetailData();
		boolean hasFirstTenMinuteData = range.getUseTenMinuteSummaryData();
		boolean hasSecondTenMinuteData = range.getUseTwoSetsOfTenMinuteSummaryData();
		boolean hasHourSummaryData = range.getUseHourlySummaryData();
		TimeSliceInterval interval = request.getInterval();
		long timeSlice = interval.getIntervalInSeconds();
		String timeSliceStart = translator.getConvertToDateClause(interval.getTimeSliceStart(request.getStartTime()));
		boolean isRealTimeRequest = request.isRealTimeDataRequest();
		StringBuilder sql = new StringBuilder();
		if (useDetailData) {
			String timeExpression =
				floorFn + "(" + translator.getRoundToIntFunction("("+translator.getDateDifferenceAsNumberPhrase(translator.truncateMillisecondsFromDate("D"), timeSliceStart)+")*86400") + "/" + timeSlice + ")*" + timeSlice;
			// Items not in the ranking table get ID -999999 through the left join, so their time
			// counts toward "all others" instead of being lost.
			String keepCoalesceFunction = translator.getCoalesceFunction();
			int totalDetailSets = range.getNumberOfDetailedDatasets();
			StringBuilder waitDataSQL = new StringBuilder();
			waitDataSQL.append(" (");
			waitDataSQL.append("select ").append(timeExpression).append(" SECONDS_FROM_EPOCH, ID, sum(QP)/100.0 WAITTIME from (");
			for (int t=0; t<totalDetailSets; ++t) {
				if (t>0) {
					// Need more than one set of data to fetch from detail source tables
					waitDataSQL.append(" union all ");
				}
				boolean hasRealTimeData = range.getIncludesRealtimeData(t);
				waitDataSQL
					.append("select SW.D,").append(translator.getCoalesceFunction()).append("(T.ID,").append("-999999").append(") ID,")
					.append("QP ")
					.append("from CONSW_").append(id).append(" SW");
				String filterMarker;
				if (translator.supportsJoinKeyword()) {
					// Wait samples join the ranking on IZHO and statistics join on H, so both
					// sides use the ranked IDs.
					waitDataSQL.append(" left outer join ").append(table1).append(" T on SW.IZHO=T.ID ");
					filterMarker = "where";
				} else {
					waitDataSQL.append(", ").append(table1).append(" T where SW.IZHO=T.ID(+) ");
					filterMarker = "and";
				}
				waitDataSQL.append(SQLFactoryUtil.getDetailDataTimeFilterClause(id, filterMarker, "SW", hasRealTimeData,request.getIncludeUnpublishedData()));				
			}	
			waitDataSQL
			.append(") INNERWAITDATA group by ").append(timeExpression).append(",ID) WAITDATA");	
			// Now we fetch the executions from the detail SQL statistics
			StringBuilder avgDataSQL = new StringBuilder();
			avgDataSQL.append(" (");
			avgDataSQL.append("select ").append(timeExpression).append(" SECONDS_FROM_EPOCH, ID, sum(EXECS) EXECS from (");
			for (int t=0; t<totalDetailSets; ++t) {
				if (t>0) {
					// Need more than one set of data to fetch from detail source tables
					avgDataSQL.append(" union all ");
				}
				boolean hasRealTimeData = range.getIncludesRealtimeData(t);
				avgDataSQL
					.append("select SS.D,").append(translator.getCoalesceFunction()).append("(T.ID,").append("-999999").append(") ID,")
					.append("EXECS ")
					.append("from CONSS_").append(id).append(" SS");
				String filterMarker;
				if (translator.supportsJoinKeyword()) {
					avgDataSQL.append(" left outer join ").append(table1).append(" T on SS.H=T.ID ");
					filterMarker = "where";
				} else {
					avgDataSQL.append(", ").append(table1).append(" T where SS.H=T.ID(+) ");
					filterMarker = "and";
				}
				avgDataSQL.append(SQLFactoryUtil.getDetailDataTimeFilterClause(id, filterMarker, "SS", hasRealTimeData,request.getIncludeUnpublishedData()));				
			}
			avgDataSQL
			.append(") INNERSTATSDATA group by ").append(timeExpression).append(",ID) STATSDATA");
			
			// Waits are left-joined to executions by slice and ID, and missing executions become
			// 0. Slices with wait but no statistics are kept.
			sql
				.append("select WAITDATA.SECONDS_FROM_EPOCH, WAITDATA.ID, WAITDATA.WAITTIME, ").append(keepCoalesceFunction).append("(STATSDATA.EXECS,0) EXECS from ");
			if (translator.supportsJoinKeyword()) {
				sql
					.append(waitDataSQL.toString())
					.append(" left outer join ").append(avgDataSQL)
					.append(" on WAITDATA.SECONDS_FROM_EPOCH=STATSDATA.SECONDS_FROM_EPOCH and WAITDATA.ID=STATSDATA.ID")
				;
			} else {
				sql
					.append(waitDataSQL.toString()).append(",").append(avgDataSQL.toString())
					.append(" where WAITDATA.SECONDS_FROM_EPOCH=STATSDATA.SECONDS_FROM_EPOCH(+) and WAITDATA.ID=STATSDATA.ID(+)");
			}
		}
		if (hasHourSummaryData || hasFirstTenMinuteData) {
			if (useDetailData) {
				sql.append(" union all ");
			}
			// This is summary data
			String timeExpression =
				floorFn + "(" + translator.getRoundToIntFunction("("+translator.getDateDifferenceAsNumberPhrase("DATEHOUR", timeSliceStart)+")*86400") + "/" + timeSlice + ")*" + timeSlice;
			sql
				.append("select ").append(timeExpression).append(" SECONDS_FROM_EPOCH, ID, sum(TIMESECS) WAITTIME, sum(EXECS) EXECS from (");
			List<String> summaryTables = new ArrayList<String>();
			if (hasHourSummaryData) {
				summaryTables.add("CON_STATS_SUM_"+id);
			}
			if (hasFirstTenMinuteData) {
				summaryTables.add("CON_STATS_TEN_MINUTE_"+id);
			}
			if (hasSecondTenMinuteData) {
				summaryTables.add("CON_STATS_TEN_MINUTE_"+id);
			}
			for (int t=0; t<summaryTables.size(); ++t) {
				if (t>0) {
					// We have more than one summary table to fetch data from
					sql.append(" union all ");
				}
				String summaryTable = summaryTables.get(t);
				String hashCol = "SQLHASH";

				sql.append("select SUMTABLE.DATEHOUR,").append(translator.getCoalesceFunction()).append("(T.ID,").append("-999999").append(") ID,")
					.append("TIMESECS,")
					.append("EXECS");
				sql.append(" from ").append(summaryTable).append(" SUMTABLE");
				String filterMarker= " where ";
				if (translator.supportsJoinKeyword()) {
					sql.append(" left outer join ").append(table1).append(" T on SUMTABLE.").append(hashCol).append("=T.ID");
				} else {
					sql.append(", ").append(table1).append(" T");
					sql.append(" where SUMTABLE.").append(hashCol).append("=T.ID(+)");
					filterMarker = " and ";
				}
				sql.append(filterMarker).append("SUMTABLE.DATEHOUR between ? and ?");
			}
			sql.append(") SUMMARYDATA group by ").append(timeExpression).append(", ID");
		}
		// Idle slices are only added for intervals of ten minutes or more.
		boolean addIdleTimeToCharts = request.getIncludeIdleTimeSlices() && interval.getIntervalInSeconds()>=TimeSliceInterval.TEN_MINUTES.getIntervalInSeconds();
		if (addIdleTimeToCharts) {
			// Create a series of zero values if idle time is to be considered
			String timeExpression =
				floorFn + "(" + translator.getRoundToIntFunction("("+translator.getDateDifferenceAsNumberPhrase("IEDX", timeSliceStart)+")*86400") + "/" + timeSlice + ")*" + timeSlice;
			// Gives every sampled slice a zero row for each ranked item, so slices with no wait
			// still appear. This is a cross join with table1 and has no join condition.
			sql
			.append(" union all ");
			sql
				.append("select SAMPLEDATA.SECONDS_FROM_EPOCH,T.ID,0 WAITTIME,0 EXECS from (");
			// The sample times in CONTT_x give every time slice that was sampled
			sql.append("select distinct ").append(timeExpression).append(" SECONDS_FROM_EPOCH from (");
			sql.append("select IEDX from CONTT_").append(id);
			// Real-time requests bound sample times by the slice start in the SQL text, so they
			// bind no parameters here.
			if (isRealTimeRequest) {
				sql
					.append(" where IEDX >= ").append(timeSliceStart);
			} else {
				sql
					.append(" where IEDX between ? and ?");
				//  Don't include records where PUB=N 
				if (!request.getIncludeUnpublishedData()) {
					sql.append(" and PUB='Y'");
				}
			}
			sql.append(") TT");
			sql.append(") SAMPLEDATA, ").append(table1).append(" T");
		}

		// Build the case statements at the last minute to be sent to the query
		CaseStatement detailLevelStatement = new CaseStatement("EXECS", "1.0*WAITTIME/EXECS");
		detailLevelStatement.addWhenThen("0", "null");
		String detailLevelStatementStr = translator.buildCaseStatement(detailLevelStatement);
		CaseStatement avstatement = new CaseStatement("EXECS", "EXECS");
		avstatement.addWhenThen("0", "null");
		String avStatementStr = translator.buildCaseStatement(avstatement);

		StringBuilder dataSql = new StringBuilder();
		// CATEGORYID is the slice offset in milliseconds, which is SECONDS_FROM_EPOCH times 1000.
		dataSql.append("select SECONDS_FROM_EPOCH*1000 CATEGORYID, SECONDS_FROM_EPOCH CATEGORY, T.ID SERIESID, T.NAME SERIES, WAITTIME VALUE, T.VALUE SQL_RANK, ");
		dataSql.append(detailLevelStatementStr).append(" \"Average (seconds)\", ");
		dataSql.append(avStatementStr).append(" \"Executions\"");
		dataSql.append(" from (");
		dataSql.append("select SECONDS_FROM_EPOCH, ID, sum(WAITTIME) WAITTIME, sum(EXECS) EXECS from (");
		dataSql.append(sql.toString());
		dataSql.append(") FULLDATASET group by SECONDS_FROM_EPOCH, ID");
		dataSql.append(") FINALDATASET,").append(table1).append(" T where ");
		dataSql.append("FINALDATASET.ID=T.ID");
		// Sort by time slice (descending unless inverted), then by ranking
		String direction = request.getInvertPrimaryDimensionOrder() ? "" : " desc";
		dataSql.append(" order by CATEGORY").append(direction).append(", SQL_RANK desc");

		// Get the number of parameters expected
		int numberOfParameters = 0;
		if (useDetailData) {
			if (range.getUseTwoSetsOfDetailedData()) {
				numberOfParameters = 6;
			} else {
				numberOfParameters=2;
			}
			if (!isRealTimeRequest) {
				numberOfParameters = numberOfParameters + 2;
			}
		}
		if (hasHourSummaryData) {
			numberOfParameters = numberOfParameters + 2;
		}
		if (hasFirstTenMinuteData) {
			numberOfParameters = numberOfParameters + 2;
		}
		if (hasSecondTenMinuteData) {
			numberOfParameters = numberOfParameters + 2;
		}
		if (addIdleTimeToCharts && !isRealTimeRequest) {
			numberOfParameters = numberOfParameters + 2;
		}
		SQLObject sqlObject = new SQLObject(getRepositoryDatabaseType(),dataSql.toString(), numberOfParameters);
		// Set the data source time range parameters, once for the wait data and once for the statistics data
		int index = 0;
		if (useDetailData) {
			for (int i=0; i<2; ++i) {
				sqlObject.addTimeStampParameter(index++, range.getFirstDetailStartTime());
				if (range.getUseTwoSetsOfDetailedData()) {
					sqlObject.addTimeStampParameter(index++, range.getFirstDetailEndTime());
					sqlObject.addTimeStampParameter(index++, range.getSecondDetailStartTime());
				}
				if (!isRealTimeRequest) {
					if (range.getUseTwoSetsOfDetailedData()) {
						sqlObject.addTimeStampParameter(index++, range.getSecondDetailEndTime());
					} else {
						sqlObject.addTimeStampParameter(index++, range.getFirstDetailEndTime());
					}
				}
			}
		}
		if (hasHourSummaryData) {
			sqlObject.addTimeStampParameter(index++, range.getHourlySummaryStartTime());
			sqlObject.addTimeStampParameter(index++, range.getHourlySummaryEndTime());
		}
		if (hasFirstTenMinuteData) {
			sqlObject.addTimeStampParameter(index++, range.getFirstTenMinuteSummaryStartTime());
			sqlObject.addTimeStampParameter(index++, range.getFirstTenMinuteSummaryEndTime());
		}
		if (hasSecondTenMinuteData) {
			sqlObject.addTimeStampParameter(index++, range.getSecondTenMinuteSummaryStartTime());
			sqlObject.addTimeStampParameter(index++, range.getSecondTenMinuteSummaryEndTime());
		}
		if (addIdleTimeToCharts && !isRealTimeRequest) {
			sqlObject.addTimeStampParameter(index++, request.getStartTime()); // This is the user requested period
			sqlObject.addTimeStampParameter(index++, request.getEndTime());
		}
		list.addSqlObject(sqlObject);
		
		return list;
	}
	
	public SQLObjectList getDimensionByTimeSliceDataSql(
			DetailDataRequest request, DataSourceTimeRange range) {
		// SQL statistics are used only for the SQL secondary dimension, when the only filter (if
		// any) is on SQL itself and the interval supports statistics. Anything else falls back to
		// wait data.
		if (request.getSecondaryDimension()==DataDimension.SQL &&
			(request.getDimensionFilters().isEmpty() ||
			request.getDimensionFilters().size()==1 && request.getDimensionFilters().get(DataDimension.SQL)!=null) &&
			request.getInterval().getIntervalSupportsSQLStatistics()) {
			// Show SQL Statistics data by timeslice instead of wait events by timeslice where only SQL is specified
			return getSQLByTimeSliceDataSql(request, range);
		} else {
			// Generic wait data for the secondary dimension
			return getNonSQLDimensionByTimeSliceDataSql(request, range);
		}
	}
	
	/**
	 * Gets the dimension by timeslice data generically for any secondary dimension
	 * @param request
	 * @param range
	 * @return sql list
	 */
	private SQLObjectList getNonSQLDimensionByTimeSliceDataSql(DetailDataRequest request, DataSourceTimeRange range) {
		SQLTranslator translator = getSqlTranslator();
		SQLObjectList list = new SQLObjectList();
		String table1 = getTempTable1();
		addTemporaryTableSqlToList(list, table1);
		addTimesliceDimensionRankingSqlsToList(list, table1, request, range, request.getNumberOfItemsToDisplay());
		String floorFn = translator.getFloorFunction();
		String id = request.getDatabaseId();
		DatabaseType dbType = request.getDatabaseType();
		boolean useDetailData = range.getUseDetailData();
		boolean useSecondDetailData = range.getUseTwoSetsOfDetailedData();
		boolean hasFirstTenMinuteData = range.getUseTenMinuteSummaryData();
		boolean hasSecondTenMinuteData = range.getUseTwoSetsOfTenMinuteSummaryData();
		boolean hasHourSummaryData = range.getUseHourlySummaryData();
		TimeSliceInterval interval = request.getInterval();
		long timeSlice = interval.getIntervalInSeconds();
		DataDimension secondaryDimension = request.getSecondaryDimension();
		DataDimension activeDimension = secondaryDimension;
		String betweenMapTable = null;
		String betweenBaseColumn = null;
		String betweenAggColumn = null;
		// For an aggregate dimension, the data is read at base level and mapped to aggregate IDs
		// through the mapping table. Those IDs are what the ranking table holds.
		if (secondaryDimension.isAggregateDimension()) {
			// Query the base dimension and map it to the aggregate dimension
			activeDimension = secondaryDimension.getBaseDimensionForAggregrate();
			betweenMapTable = secondaryDimension.getAggregateDimensionMappingTable(id);
			betweenBaseColumn = secondaryDimension.getBaseDimensionMappingTableColumn();
			betweenAggColumn = secondaryDimension.getAggregateDimensionMappingTableColumn();
		}
		String timeSliceStart = translator.getConvertToDateClause(interval.getTimeSliceStart(request.getStartTime()));
		boolean isRealTimeRequest = request.isRealTimeDataRequest();
		StringBuilder sql = new StringBuilder();
		if (useDetailData) {
			String timeExpression =
				floorFn + "(" + translator.getRoundToIntFunction("("+translator.getDateDifferenceAsNumberPhrase(translator.truncateMillisecondsFromDate("D"), timeSliceStart)+")*86400") + "/" + timeSlice + ")*" + timeSlice;
			String detailColumn = activeDimension.getDataColumn(dbType);
			sql.append("select ").append(timeExpression).append(" SECONDS_FROM_EPOCH, ID, sum(QP)/100.0 WAITTIME from (");
			for (int t=0; t<range.getNumberOfDetailedDatasets(); ++t) {
				if (t>0) {
					sql.append(" union all ");
				}
				boolean hasRealTimeData = range.getIncludesRealtimeData(t);
				String detailTimeFilterClause = SQLFactoryUtil.getDetailDataTimeFilterClause(
						id, "and", "SW", hasRealTimeData,request.getIncludeUnpublishedData());
				String dimensionFilters = SQLFactoryUtil.getDimensionFilterClause(request.getDimensionFilters(), "SW", id, dbType);
				if (!secondaryDimension.isAggregateDimension()) {
					sql
						.append("select SW.D,").append(translator.getCoalesceFunction()).append("(T.ID,").append("-999999").append(") ID,")
						.append(" SW.QP")
						.append(" from CONSW_").append(id).append(" SW");
					String filterMarker;
					if (translator.supportsJoinKeyword()) {
						sql.append(" left outer join ").append(table1).append(" T on SW.").append(detailColumn).append("=T.ID");
						filterMarker = " where ";
					} else {
						sql.append(",").append(table1).append(" T where SW.").append(detailColumn).append("=T.ID(+)");
						filterMarker = " and ";
					}
					// Rows with a null dimension value are dropped instead of being counted as
					// "all others".
					sql.append(filterMarker).append("SW.").append(detailColumn).append(" is not null ")
					   .append(detailTimeFilterClause)
					   .append(dimensionFilters);
				} else {
					sql
						.append("select SW.D,").append(translator.getCoalesceFunction()).append("(T.ID,").append("-999999").append(") ID,")
						.append(" sum(SW.QP) QP")
						.append(" from CONSW_").append(id).append(" SW");
					String filterMarker;
					if (translator.supportsJoinKeyword()) {
						// The mapping join is inner, so base values with no mapping are dropped.
						// Mapped values that miss the top N still fall to -999999.
						sql.append(" inner join ").append(betweenMapTable).append(" MAPTABLE")
						   .append(" on SW.").append(detailColumn).append("=MAPTABLE.").append(betweenBaseColumn);
					   sql.append(" left outer join ").append(table1).append(" T")
					      .append(" on MAPTABLE.").append(betweenAggColumn).append("=T.ID");
					   filterMarker = " where ";
					} else {
						sql.append(", ")
						   .append(betweenMapTable).append(" MAPTABLE, ").append(table1).append(" T")
						   .append(" where SW.").append(detailColumn).append("=MAPTABLE.").append(betweenBaseColumn)
						   .append(" and MAPTABLE.").append(betweenAggColumn).append("=T.ID(+)");
						   filterMarker = " and ";
					}
					sql.append(filterMarker).append("SW.").append(detailColumn).append(" is not null ")
				       .append(detailTimeFilterClause)
				       .append(dimensionFilters);
					// The inner group by merges base rows that map to the same aggregate ID at the
					// same sample time.
					sql.append(" group by SW.D, ").append(translator.getCoalesceFunction()).append("(T.ID,").append("-999999").append(")");
				}
			}
			sql
				.append(") DETAILDATA group by ").append(timeExpression).append(",ID");
		}
		if (hasHourSummaryData || hasFirstTenMinuteData) {
			// This is summary data
			if (useDetailData) {
				sql.append(" union all ");
			}
			String timeExpression =
				floorFn + "(" + translator.getRoundToIntFunction("("+translator.getDateDifferenceAsNumberPhrase("DATEHOUR", timeSliceStart)+")*86400") + "/" + timeSlice + ")*" + timeSlice;
			sql
				.append("select ").append(timeExpression).append(" SECONDS_FROM_EPOCH, ID, sum(TIMESECS) WAITTIME from (");
			List<String> summaryTables = new ArrayList<String>();
			if (hasHourSummaryData) {
				summaryTables.add(
					activeDimension.getHourlySummaryTableName(id, dbType));
			}
			if (hasFirstTenMinuteData) {
				summaryTables.add(
					activeDimension.getTenMinuteSummaryTableName(id, dbType));
			}
			if (hasSecondTenMinuteData) {
				summaryTables.add(
					activeDimension.getTenMinuteSummaryTableName(id, dbType));
			}
			for (int t=0; t<summaryTables.size(); ++t) {
				String table2Use = summaryTables.get(t);
				String summaryDimensionColumn = activeDimension.getSummaryTableIDColumn(dbType);
				if (t>0) {
					// We have more than one summary table to fetch data from
					sql.append(" union all ");
				}
				if (!secondaryDimension.isAggregateDimension()) {
					sql.append("select SUMTABLE.DATEHOUR,").append(translator.getCoalesceFunction()).append("(T.ID,").append("-999999").append(") ID,")
						.append(" TIMESECS")
						.append(" from ").append(table2Use).append(" SUMTABLE");
					String filterMarker;
					if (translator.supportsJoinKeyword()) {
						sql.append(" left outer join ").append(table1).append(" T on SUMTABLE.")
						   .append(summaryDimensionColumn).append("=T.ID");
						filterMarker = " where ";
					} else {
						sql.append(", ").append(table1).append(" T ").append(" where SUMTABLE.").append(summaryDimensionColumn).append("=T.ID(+)");
						filterMarker = " and ";
					}
					sql.append(filterMarker).append("SUMTABLE.").append(summaryDimensionColumn).append(" is not null")
					   .append(" and SUMTABLE.DATEHOUR BETWEEN ? and ?");
				} else {
					sql.append("select SUMTABLE.DATEHOUR,").append(translator.getCoalesceFunction()).append("(T.ID,").append("-999999").append(") ID,")
						.append(" sum(TIMESECS) TIMESECS")
						.append(" from ").append(table2Use).append(" SUMTABLE");
					String filterMarker;
					if (translator.supportsJoinKeyword()) {
						sql.append(" inner join ").append(betweenMapTable).append(" MAPTABLE")
						   .append(" on SUMTABLE.").append(summaryDimensionColumn).append("=MAPTABLE.").append(betweenBaseColumn);
					   sql.append(" left outer join ").append(table1).append(" T")
					      .append(" on MAPTABLE.").append(betweenAggColumn).append("=T.ID");
					   filterMarker = " where ";
					} else {
						sql.append(", ")
						   .append(table1).append(" T, ").append(betweenMapTable).append(" MAPTABLE")
						   .append(" where SUMTABLE.").append(summaryDimensionColumn).append("=MAPTABLE.").append(betweenBaseColumn)
						   .append(" and MAPTABLE.").append(betweenAggColumn).append("=T.ID(+)");
					   filterMarker = " and ";
					}
					sql.append(filterMarker).append("SUMTABLE.").append(summaryDimensionColumn).append(" is not null")
					   .append(" and SUMTABLE.DATEHOUR BETWEEN ? and ?");
					sql.append(" group by SUMTABLE.DATEHOUR, ").append(translator.getCoalesceFunction()).append("(T.ID,").append("-999999").append(")");
				}
			}
			sql.append(") SUMMARYDATA group by ").append(timeExpression).append(", ID");
		}
		
		boolean addIdleTimeToCharts = request.getIncludeIdleTimeSlices() && interval.getIntervalInSeconds()>=TimeSliceInterval.TEN_MINUTES.getIntervalInSeconds();
		if (addIdleTimeToCharts) {
			// Create a series of zero values if idle time is to be considered
			String timeExpression =
				floorFn + "(" + translator.getRoundToIntFunction("("+translator.getDateDifferenceAsNumberPhrase("IEDX", timeSliceStart)+")*86400") + "/" + timeSlice + ")*" + timeSlice;
			sql
			.append(" union all ");
			sql
				.append("select SAMPLEDATA.SECONDS_FROM_EPOCH, T.ID, 0 WAITTIME from (");
			// The sample times in CONTT_x give every time slice that was sampled
			sql.append("select distinct ").append(timeExpression).append(" SECONDS_FROM_EPOCH from (");
			sql.append("select IEDX from CONTT_").append(id);
			if (isRealTimeRequest) {
				sql
					.append(" where IEDX >= ").append(timeSliceStart);
			} else {
				sql
					.append(" where IEDX between ? and ?");
				//  Don't include records where PUB=N 
				if (!request.getIncludeUnpublishedData()) {
					sql.append(" and PUB='Y'");
				}
			}
			sql.append(") TT");
			sql.append(") SAMPLEDATA, ").append(table1).append(" T");
		}

		StringBuilder finalSQL = new StringBuilder();
		finalSQL
			.append("select SECONDS_FROM_EPOCH CATEGORY, T.ID SERIESID, T.NAME SERIES, WAITTIME VALUE, T.VALUE SQL_RANK from (")
			.append("select SECONDS_FROM_EPOCH, ID, sum(WAITTIME) WAITTIME from (")
			.append(sql.toString())
			.append(") FULLDATASET group by SECONDS_FROM_EPOCH,ID")
			.append(") FINALDATASET,")
			.append(table1).append(" T where FINALDATASET.ID=T.ID");
		// Sort by time slice (descending unless inverted), then by ranking
		String direction = request.getInvertPrimaryDimensionOrder() ? "" : " desc";
		finalSQL.append(" order by CATEGORY").append(direction).append(", SQL_RANK desc");

		// Get number of parameters expected
		int numberOfParameters = 0;
		if (useDetailData) {
			if (useSecondDetailData) {
				numberOfParameters = 3;
			} else {
				numberOfParameters=1;
			}
			if (!isRealTimeRequest) {
				// Add the end time parameter when not doing a real-time query
				numberOfParameters = numberOfParameters + 1;
			}
		}
		if (hasHourSummaryData) {
			numberOfParameters = numberOfParameters + 2;
		}
		if (hasFirstTenMinuteData) {
			numberOfParameters = numberOfParameters + 2;
		}
		if (hasSecondTenMinuteData) {
			numberOfParameters = numberOfParameters + 2;
		}
		if (addIdleTimeToCharts && !isRealTimeRequest) {
			numberOfParameters = numberOfParameters + 2;
		}
		SQLObject sqlObject = new SQLObject(getRepositoryDatabaseType(),finalSQL.toString(), numberOfParameters);
		// Set the data source time range parameters
		int index = 0;
		if (useDetailData) {
			sqlObject.addTimeStampParameter(index++, range.getFirstDetailStartTime());
			if (useSecondDetailData) {
				sqlObject.addTimeStampParameter(index++, range.getFirstDetailEndTime());
				sqlObject.addTimeStampParameter(index++, range.getSecondDetailStartTime());
			}
			if (!isRealTimeRequest) {
				if (useSecondDetailData) {
					sqlObject.addTimeStampParameter(index++, range.getSecondDetailEndTime());
				} else {
					sqlObject.addTimeStampParameter(index++, range.getFirstDetailEndTime());
				}
			}
		}
		if (hasHourSummaryData) {
			sqlObject.addTimeStampParameter(index++, range.getHourlySummaryStartTime());
			sqlObject.addTimeStampParameter(index++, range.getHourlySummaryEndTime());
		}
		if (hasFirstTenMinuteData) {
			sqlObject.addTimeStampParameter(index++, range.getFirstTenMinuteSummaryStartTime());
			sqlObject.addTimeStampParameter(index++, range.getFirstTenMinuteSummaryEndTime());
		}
		if (hasSecondTenMinuteData) {
			sqlObject.addTimeStampParameter(index++, range.getSecondTenMinuteSummaryStartTime());
			sqlObject.addTimeStampParameter(index++, range.getSecondTenMinuteSummaryEndTime());
		}
		if (addIdleTimeToCharts && !isRealTimeRequest) {
			sqlObject.addTimeStampParameter(index++, request.getStartTime()); // This is the time period we want to sample for non-real time requests
			sqlObject.addTimeStampParameter(index++, request.getEndTime()); // This is the time period we want to sample for non-real time requests
		}
		
		list.addSqlObject(sqlObject);
		return list;
	}
	
	/**
	 * Generates the list of tables that we're pulling data from
	 * @param databaseId
	 * @param requiresLatch whether the latch name table is needed
	 * @return sql
	 */
	private String getDetailDataTableList(String databaseId, boolean requiresLatch) {
		StringBuilder sql = new StringBuilder();
		// Latch decoding needs the latch name table as well
		if (requiresLatch) {
			// The aliases E, SW and L are fixed. LATCH_DECODE, the event join and the dimension
			// columns all refer to them by these names.
			sql.append(" from CONEV_").append(databaseId).append(" E, CONSW_").append(databaseId).append(" SW, CONL_").append(databaseId).append(" L");
		} else {
			sql.append(" from CONEV_").append(databaseId).append(" E, CONSW_").append(databaseId).append(" SW");
		}
		
		return sql.toString();
	}

	/**
	 * Gets the detail data filter clause to use in the query
	 * @param request
	 * @param dimension
	 * @param hasLatch
	 * @param includeRealTime 
	 * @return filter clause expression
	 */
	private String getDetailDataFilterClause(DetailDataRequest request, DataDimension dimension, boolean hasLatch, boolean includeRealTime) {
		StringBuilder filter = new StringBuilder();
		// Always have to do the event lookup even if we're only including real-time data
		filter.append(" where SW.KEEQ=E.ID");
		// Time bounds are added with "and" because the event join above already opened the WHERE
		// clause. Each call adds this dataset's time placeholders, so calls must happen in dataset
		// order.
		filter.append(SQLFactoryUtil.getDetailDataTimeFilterClause(request.getDatabaseId(), "and", "SW", includeRealTime,request.getIncludeUnpublishedData()));
		if (hasLatch) {
			// Use outer join to get latch names
			filter.append(" and SW.IDSQ=L.ID(+)");
		}
		filter.append(SQLFactoryUtil.getDimensionFilterClause(request.getDimensionFilters(), "SW", 
				request.getDatabaseId(),request.getDatabaseType()));
		// A non-empty filter map switches the ID filter to its optimized form. It does not matter
		// which dimension is filtered.
		boolean useOptimized = !request.getDimensionFilters().isEmpty();
		filter.append(SQLFactoryUtil.getDimensionIDFilterClause(dimension, "SW", dimension.getDataColumn(request.getDatabaseType()), useOptimized));
		
		return filter.toString();
	}
	
	public SQLObject getBlockingSQLByTimeSliceData(
			DetailDataRequest request, DataSourceTimeRange dataSourceTimeRange) {
		SQLTranslator translator = getSqlTranslator();
		TimeSliceInterval interval = request.getInterval();
		long timeSlice = interval.getIntervalInSeconds();
		String id = request.getDatabaseId();
		String timeSliceStart = translator.getConvertToDateClause(interval.getTimeSliceStart(request.getStartTime()));
		String totalSeconds = translator.getRoundToIntFunction("("+translator.getDateDifferenceAsNumberPhrase(translator.truncateMillisecondsFromDate("D"), timeSliceStart)+")*86400");
		String timeExpression =
			translator.getFloorFunction() + "(" + totalSeconds + "/" + timeSlice + ")*" + timeSlice;
		int dataSourceNumber = 0;
		boolean hasRealTimeData = dataSourceTimeRange.getIncludesRealtimeData(dataSourceNumber);
		// The marker is empty because the time filter directly follows "where". The
		// blocked-session condition is then joined on with "and".
		String timeFilters = SQLFactoryUtil.getDetailDataTimeFilterClause(request.getDatabaseId(), "",
			"SW", hasRealTimeData, request.getIncludeUnpublishedData());
		String direction = request.getInvertPrimaryDimensionOrder() ? "" : " desc";
		String tableList = "CONSW_" + id + " SW";
		StringBuilder sql = new StringBuilder();
		// QP is divided by the integer 100 here, so the result's precision depends on the
		// repository's integer division. Each sessions count is per slice.
		sql.append("    select").append("        " + timeExpression + " CATEGORY,").append("        'BLOCKEE' SERIES,").append("        1 SERIESID," + "        sum(SW.QP)/100 VALUE,").append("        count(distinct SW.VDSI) SESSIONS").append("    from").append("        " + tableList).append("    where").append("        " + timeFilters + " and").append("        SW.BLEE IS NOT NULL").append("    group by").append("        " + timeExpression + " ");
		sql.append("order by").append("    CATEGORY "+direction+",").append("    VALUE desc");
		List<Long> timeStamps = new ArrayList<Long>();
		timeStamps.add(dataSourceTimeRange.getFirstDetailStartTime());
		// Real-time requests bind only a start time, since the time filter then has no upper
		// bound.
		if (!request.isRealTimeDataRequest()) {
			timeStamps.add(dataSourceTimeRange.getFirstDetailEndTime());
		}
		SQLObject sqlObject = new SQLObject(getRepositoryDatabaseType(),sql.toString(), timeStamps.size());
		for (int i=0; i<timeStamps.size(); ++i) {
			sqlObject.addTimeStampParameter(i, timeStamps.get(i));
		}
		return sqlObject;
	}
	
}
