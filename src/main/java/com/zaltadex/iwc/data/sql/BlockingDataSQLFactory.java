package com.zaltadex.iwc.data.sql;

import com.zaltadex.idc.trending.service.impl.BlockingDimensionType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.trends.TrendDataParameterSelectionMode;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import java.util.ArrayList;
import java.util.List;

/**
 * This class builds the SQLObject lists that fill a temporary table with the top N blocking dimension items
 * and fetch their series data from the hourly blocking summary table.
 */
public class BlockingDataSQLFactory extends BaseDataSQLFactory {

	/**
	 * Primary entry point for building the blocking series SQL. This calls down through all of the distinct list creation methods in this class.
	 * 
	 * @param requestObject data request object
	 * @return SQL list for the request
	 */
	public SQLObjectList getBlockingSeries(TrendDataRequest requestObject) {
		// The order in the list is: temp table preparation, then the top-N insert (plus the
		// optional idle-blocker insert), then the series select. Cleanup is held separately by the
		// list.
		SQLObjectList actTotalsList = new SQLObjectList();
		String tempTableName = getTempTable1();
		// add temporary table setup
		addTemporaryTableSqlToList(actTotalsList, tempTableName);

		StringBuilder sb = new StringBuilder(64);
		// use the hourly summary table = H
		sb.append(BlockingDimensionType.getBlockingSummaryTableName('H'));
		sb.append("_").append(requestObject.getDatabaseId());
		String summaryTableName = sb.toString();
		// add parameter list collection queries
		addParameterListQueries(requestObject, actTotalsList, tempTableName, summaryTableName);
		// add sql for selecting the series data
		actTotalsList.addSqlObject(getDataFromSummaryTableSQL(requestObject, summaryTableName, tempTableName));

		return actTotalsList;
	}

	/*
	 * This method inserts collect query parameters into the temporary table. getDataFromSummaryTable uses this as a TopN result list. It owns the top sql for this data also.
	 * Aggregated dimensions are not supported.
	 */
	private void addParameterListQueries(TrendDataRequest requestObject, SQLObjectList actTotalsList, String tempTableName, String actSummaryTableName) {

		SQLTranslator translator = getSqlTranslator();
		MonitoredDatabase database = requestObject.getDatabase();
		Integer databaseId = database.getId();
		DatabaseType dbType = database.getDatabaseType();

		DataDimension secDim = requestObject.getSecondaryDimension();
		String dimTypeColumnName = BlockingDimensionType.getSummaryTableDimTypeColumnName();
		char dimTypeKey = secDim.getBlockingDimensionType().getKey();
		List<Long> dateFilterBindVars = new ArrayList<Long>();

		StringBuilder sb = new StringBuilder(1024);

		// deal with resolving sql ids to names if appropriate.
		boolean useLookup = secDim == DataDimension.SQL && (database.getDisplaySqlId());

		String nameColumn ="";
		if (useLookup) {
			if (translator.getDatabaseType() == DatabaseType.ORACLE) {
				// String concatenation differs by vendor: Oracle uses ||, MySQL and MariaDB use
				// CONCAT, and others use +.
				nameColumn = "decode(LOOKUP.SQLID,null,cast(TOPN.ID as varchar(100)),'SQLID~'||LOOKUP.SQLID)";
			} else if (translator.getDatabaseType() == DatabaseType.MYSQL || translator.getDatabaseType() == DatabaseType.MARIADB) {
				nameColumn = "case when LOOKUP.SQLID is null then cast(TOPN.ID as char(100)) else CONCAT('SQLID~',LOOKUP.SQLID) end";
			} else {
				nameColumn = "case when LOOKUP.SQLID is null then cast(TOPN.ID as varchar(100)) else 'SQLID~'+LOOKUP.SQLID end";
			}
		} else {
			boolean addAs = translator.getDatabaseType() == DatabaseType.MYSQL || translator.getDatabaseType() == DatabaseType.MARIADB;
			nameColumn = translator.getCoalesceFunction() + "(LOOKUP.NAME," + translator.getConvertToVarchar("TOPN.ID", 30, addAs) + ")";
		}
		sb.append(" select TOPN.ID, TOPN.TOT VALUE, ").append(nameColumn).append(" NAME from (");

		String topNInner = null;
		StringBuilder actInnerSql = new StringBuilder(256);
		boolean hasExclusion = true;
		// Exclusion applies only when the selection is not user defined, excluded items are
		// filtered out, and the dimension has a global exclusion table.
		if (requestObject.getParameterSelectionMode() != TrendDataParameterSelectionMode.USER_DEFINED && requestObject.getFilterOutExcludedDataDimensionItems()
				&& secDim.hasGlobalExclusionTable(requestObject.getDatabaseType()))
			hasExclusion = true;
		else
			hasExclusion = false;

		if (!secDim.isAggregateDimension()) {

			// When the where-style exclusion clause is used, it has already opened the where, so
			// the date filter must start with "and". Otherwise the date filter opens the where
			// itself.
			boolean usek = translator.supportsJoinKeyword() || !hasExclusion;
			String sumClause = "SUM("+SQLFactoryUtil.getBlockingWaitTimeColumnName(requestObject.getBlockingChartFilter()) +")";
			String topNDimensionIdName = BlockingDimensionType.getSummaryTableDimIDColumnName();
			String dateFilterClause = getDateFilter(requestObject, null, SUMMARY_TABLE_DATE_COLUMN, true, usek);
			// Binds are added in the order start time, then end time, matching the date filter's
			// two placeholders.
			dateFilterBindVars.add(requestObject.getStartTime());
			dateFilterBindVars.add(requestObject.getEndTime());

			actInnerSql.append("select ").append(actSummaryTableName).append(".").append(topNDimensionIdName).append(" as ID, ").append(sumClause).append(" as TOT from ")
					.append(actSummaryTableName);
			if (hasExclusion) {
				if (translator.supportsJoinKeyword())
					actInnerSql.append(getJoinWithExclusionTableClauseUsingLeftJoin(databaseId.toString(), actSummaryTableName, topNDimensionIdName, secDim, requestObject.getDatabaseType()));
				else
					actInnerSql.append(getJoinWithExclusionTableClauseUsingWhere(databaseId.toString(), actSummaryTableName, topNDimensionIdName, secDim, requestObject.getDatabaseType()));
			}
			actInnerSql.append(dateFilterClause);
			actInnerSql.append(getWeekdayLimitClause(requestObject, SUMMARY_TABLE_DATE_COLUMN));
			// Add the dimension type join predicate restriction for static dims.
			actInnerSql.append(" and ").append(dimTypeColumnName).append("=").append("'").append(dimTypeKey).append("' ");
			actInnerSql.append(SQLFactoryUtil.getDimensionIDFilterClause(secDim, null, topNDimensionIdName, false));
			// Rows with zero wait time are dropped, so they never rank in the top N.
			actInnerSql.append(" and ").append(SQLFactoryUtil.getBlockingWaitTimeColumnName(requestObject.getBlockingChartFilter())).append(" > 0");

			if (hasExclusion) {
				actInnerSql.append(getDimensionExclusionFilterExpression(secDim, "and", requestObject.getDatabaseType()));
			}
			actInnerSql.append(" GROUP BY ").append(actSummaryTableName).append(".").append(topNDimensionIdName);
			actInnerSql.append(" ORDER BY TOT DESC");
		} else {
			// This path is reached for aggregated dimensions, which blocking charts do not
			// support.
			throw new UnsupportedOperationException("Blocking charts do not support aggregated dimensions.");
		}

		topNInner = actInnerSql.toString();
		// The translator wraps the ordered inner query to keep only the first getTopN() rows.
		String topNExtra = translator.createTopNFilterQuery(topNInner, requestObject.getTopN());
		sb.append(topNExtra).append(") TOPN");

		String lookupTable;
		String lookupTableIDColumnName;
		// get the correct lookup table depending on whether it is a named dimension or not
		if (useLookup) {
			lookupTable = "CON_ORASQLID_" + databaseId;
			lookupTableIDColumnName = "HASH";
		} else if (secDim.isNamedDimension(dbType)) {
			lookupTable = secDim.getLookupTable(databaseId.toString(), dbType);
			lookupTableIDColumnName = secDim.getLookupIdColumn();
		} else {
			lookupTable = "(select 1 ID, 'name' NAME " + translator.getDualClause() + " where 1=2)";
			lookupTableIDColumnName = "ID";
		}

		if (translator.supportsJoinKeyword()) {
			sb.append(" left outer join ").append(lookupTable).append(" LOOKUP on TOPN.ID=LOOKUP.").append(lookupTableIDColumnName);
		} else {
			sb.append(", ").append(lookupTable).append(" LOOKUP where TOPN.ID=LOOKUP.").append(lookupTableIDColumnName).append("(+)");
		}

		// This throws before the insert is added, but the temp table preparation has already been
		// added to the list by the caller.
		if (requestObject.getParameterSelectionMode() == TrendDataParameterSelectionMode.RAC_EVENTS) {
			throw new IllegalArgumentException("Selection mode of RAC is not supported for Blocking charts.");
		}
		if (useLookup) {
			// The first select is wrapped so CON_SQL_NAME can supply a name, falling back to the
			// "SQLID~" or raw ID name built above.
			String rawSqlSelect = sb.toString();
			sb = new StringBuilder(1024);
			sb.append(" select TOPN2.ID, TOPN2.VALUE VALUE, ").append(translator.getCoalesceFunction()).append("(LOOKUP2.NAME, TOPN2.NAME) NAME from (").append(rawSqlSelect).append(") TOPN2");
			if (translator.supportsJoinKeyword()) {
				sb.append(" left outer join CON_SQL_NAME LOOKUP2 on TOPN2.ID=LOOKUP2.HASH");
			} else {
				sb.append(", CON_SQL_NAME LOOKUP2 where TOPN2.ID=LOOKUP2.HASH(+)");
			}
		}

		// insert the topN into the temporary table
		String sqlString = "insert into " + tempTableName + " (ID,VALUE,NAME)" + sb.toString();
		// Only the two date binds exist. Hour and weekday limits are literals inside the SQL.
		SQLObject sqlObject = new SQLObject(getRepositoryDatabaseType(), sqlString, dateFilterBindVars.size());
		for (int i = 0; i < dateFilterBindVars.size(); i++) {
			Long long1 = dateFilterBindVars.get(i);
			sqlObject.addTimeStampParameter(i, long1.longValue());
		}
		actTotalsList.addSqlObject(sqlObject);
		// Idle blockers are inserted after the top-N rows, so the series query can join to them as
		// well.
		if(requestObject.getBlockingChartFilter() == BlockingChartFilter.BLOCKER_WITH_IDLE){
			actTotalsList.addSqlObject(SQLFactoryUtil.buildIdleBlockerInsert(getRepositoryDatabaseType(), tempTableName, true));
		}

	}


	/**
	 * This method returns the sql to fetch the series data for the top N blocking dimension ids stored in the temporary table,
	 * optionally including idle blockers if enabled.
	 * 
	 * @param requestObject
	 * @param actSummaryTableName activity summary table to fetch from
	 * @param tempTableName temporary table the topN list of blocking dimension ids is put into.
	 * @return sqlObject result.
	 */
	private SQLObject getDataFromSummaryTableSQL(TrendDataRequest requestObject, String actSummaryTableName, String tempTableName) {
		DataDimension secDim = requestObject.getSecondaryDimension();
		char dimTypeKey = secDim.getBlockingDimensionType().getKey();
		// Blocking summary table info:
		String dimTypeColumnName = BlockingDimensionType.getSummaryTableDimTypeColumnName();
		String topNDimensionIdName = BlockingDimensionType.getSummaryTableDimIDColumnName();

		// Passing true is valid here: after the ON predicate, the date filter starts the where
		// clause.
		String dateClause = getDateFilter(requestObject, "SUMMARY_T", SUMMARY_TABLE_DATE_COLUMN, true, true);
		StringBuilder sb = new StringBuilder(1024);

		String dateTruncationColumn = getDateTruncationColumn(requestObject.getGranularity(), "SUMMARY_T" + "." + SUMMARY_TABLE_DATE_COLUMN);

		sb.append("select ");
		// use the tempTable.ID as the series ID
		sb.append("T1.ID").append(" as SERIESID").append(", ");
		// use the tempTable.NAME as the series NAME
		sb.append("NAME").append(" as SERIES").append(", ");
		// use the sql translator to truncate the dateHour value to the requested granularity.
		sb.append(dateTruncationColumn).append(" AS CATEGORYID").append(", ");
		sb.append("SUM(").append("SUMMARY_T.").append(SQLFactoryUtil.getBlockingWaitTimeColumnName(requestObject.getBlockingChartFilter())).append(") AS VALUE").append(", ");
		// Also keep around stored rank for the sort order.
		sb.append("T1.VALUE as SQL_RANK");

		sb.append(" from ").append(tempTableName).append(" T1 ");
		// perform the combination data joins
		sb.append("inner join ").append(actSummaryTableName).append(" SUMMARY_T ");
		sb.append("ON ").append("T1.ID").append("=").append("SUMMARY_T.").append(topNDimensionIdName);
		// incoming date predicates
		sb.append(dateClause);
		// Add the Weekday predicate if necessary.
		sb.append(getWeekdayLimitClause(requestObject, SUMMARY_TABLE_DATE_COLUMN));
		// Add the dimension type predicate, plus the idle blocker type if requested
		sb.append(" AND ").append(dimTypeColumnName).append(" " + "IN").append("(" + "'").append(dimTypeKey).append("'");
		if (requestObject.getBlockingChartFilter() == BlockingChartFilter.BLOCKER_WITH_IDLE) {
			sb.append(",'").append(BlockingDimensionType.IDLE_BLOCKER.getKey()).append("') ");
		} else
			sb.append(") ");

		// group by the truncated date and the series
		sb.append(" group by ").append(dateTruncationColumn).append(", ").append("ID, ").append("NAME, ").append("T1.VALUE");
		// Series are ordered by their top-N total (SQL_RANK), then by time bucket within each
		// series.
		sb.append(" order by SQL_RANK desc, CATEGORYID");

		// This statement has two placeholders, filled in the order start time, then end time.
		SQLObject ao = new SQLObject(getRepositoryDatabaseType(), sb.toString(), 2);
		ao.addTimeStampParameter(0, requestObject.getStartTime());
		ao.addTimeStampParameter(1, requestObject.getEndTime());
		return ao;
	}
}
