package com.zaltadex.iwc.data.sql;

import com.zaltadex.idc.trending.service.impl.BlockingDimensionType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataSourceTimeRange;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the SQL for a blocking chart broken down by a secondary dimension over time slices. The
 * top items are ranked into a temporary table first, and the per-slice query then reads from that
 * table.
 */
public class DetailBlockingDataSQLFactory extends BaseDataSQLFactory {
    public SQLObjectList getDimensionByTimeSliceDataSql(final DetailDataRequest request, final DataSourceTimeRange dataSourceTimeRange) {
        return getBlockingDataSQLForDimensionsByTimeSlice(request, dataSourceTimeRange);
    }

    private SQLObjectList getBlockingDataSQLForDimensionsByTimeSlice(DetailDataRequest request, DataSourceTimeRange dataSourceTimeRange) {
        SQLObjectList sqlObjectList = new SQLObjectList();
        String detailDataTableName = getTempTable1();
        // The steps must run in this order. The temporary table has to exist before the ranking
        // insert fills it, and the results query joins against that same table, so its rows decide
        // which series come back.
        addTemporaryTableSqlToList(sqlObjectList, detailDataTableName);
        addTimesliceDimensionRankingSQL(sqlObjectList, detailDataTableName, request, dataSourceTimeRange);
        SQLObject resultsSQL = getDataFromDetailOrSummaryTablesSQL(detailDataTableName, request, dataSourceTimeRange);
        sqlObjectList.addSqlObject(resultsSQL);


        return sqlObjectList;
    }

    private void addTimesliceDimensionRankingSQL(SQLObjectList sqlObjectList, String detailDataTableName, DetailDataRequest request, DataSourceTimeRange dataSourceTimeRange) {
        SQLTranslator sqlTranslator = getSqlTranslator();

        String databaseId = request.getDatabaseId();
        DatabaseType databaseType = request.getDatabaseType();

        DataDimension requestDimension = request.getSecondaryDimension();

        String summaryTableDimTypeColumnName = BlockingDimensionType.getSummaryTableDimTypeColumnName();
        char blockingDimDescKey = requestDimension.getBlockingDimensionType().getKey();

        boolean useDetailData = dataSourceTimeRange.getUseDetailData();
        boolean useTenMinSumData = dataSourceTimeRange.getUseTenMinuteSummaryData();
        boolean useHourlySumData = dataSourceTimeRange.getUseHourlySummaryData();
        boolean hasFilters = !request.getDimensionFilters().isEmpty();

        boolean useExcludeTable = request.getFilterOutExcludedDataDimensionItems() && requestDimension.hasGlobalExclusionTable(databaseType);
        int numDetailDatasets = 0;

        StringBuilder topBlockingDimensionItemsByTimeSliceSQLSB = new StringBuilder(2048);
        if (useDetailData) {
            String requestDimColNam = requestDimension.getDataColumn(databaseType);

            // create SQL for detail data
            for (int i = 0; i < dataSourceTimeRange.getNumberOfDetailedDatasets(); i++) {
                if (i > 0) {
                    topBlockingDimensionItemsByTimeSliceSQLSB.append(" union all ");
                }

                String prefix = "where";

                // Dividing by 100.0, a decimal literal, keeps the sum of QP from being cut down by
                // integer division. The summary branches sum the wait column as it is stored, with
                // no division.
                topBlockingDimensionItemsByTimeSliceSQLSB.append("select ").append(requestDimColNam).append(" ID, sum(QP)/100.0 WAITTIME");
                topBlockingDimensionItemsByTimeSliceSQLSB.append(" from CONSW_").append(databaseId);
                // if the dimension has an exclude table then join with it to filter out the dimension items that the
                // user chose to not see, or if using Top N items excluded from the the top N to see the next sets of
                // items.
                if (useExcludeTable) {
                    if (sqlTranslator.supportsJoinKeyword()) {
                        topBlockingDimensionItemsByTimeSliceSQLSB.append(getJoinWithExclusionTableClauseUsingLeftJoin(databaseId, "CONSW_" + databaseId, requestDimColNam, requestDimension, databaseType));
                    } else {
                        topBlockingDimensionItemsByTimeSliceSQLSB.append(getJoinWithExclusionTableClauseUsingWhere(databaseId, "CONSW_" + databaseId, requestDimColNam, requestDimension, databaseType));
                        // In this branch the exclusion clause has already opened the WHERE, so the
                        // time filter has to continue it with "and".
                        prefix = "and";
                    }
                } // end if checkExcludedDimensionItems

                boolean useRealtimeData = dataSourceTimeRange.getIncludesRealtimeData(i);
                topBlockingDimensionItemsByTimeSliceSQLSB.append(SQLFactoryUtil.getDetailDataTimeFilterClause(request.getDatabaseId(), prefix, null, useRealtimeData, request.getIncludeUnpublishedData()));
                topBlockingDimensionItemsByTimeSliceSQLSB.append(SQLFactoryUtil.getDimensionFilterClause(request.getDimensionFilters(), null, databaseId, databaseType));
                topBlockingDimensionItemsByTimeSliceSQLSB.append(SQLFactoryUtil.getDimensionIDFilterClause(requestDimension, null, requestDimColNam, hasFilters));
                // add the exclusions last
                if (useExcludeTable) {
                    topBlockingDimensionItemsByTimeSliceSQLSB.append(getDimensionExclusionFilterExpression(requestDimension, "and", databaseType));
                }

                // only rows with a non-null wait time
                String blerColumnName = getDetailBlockingWaitTimeColumnName(request);
                // "group by" has to be the last thing appended to each union branch, so every
                // filter has to come before it.
                topBlockingDimensionItemsByTimeSliceSQLSB.append(" and ").append(blerColumnName).append(" is not null").append(" group by ").append(requestDimColNam);

                ++numDetailDatasets;
            }
        } // end detail data

        // create SQL for the summary data sets (Hourly and Ten minute)
        if (useHourlySumData || useTenMinSumData) {
            if (useDetailData) {
                topBlockingDimensionItemsByTimeSliceSQLSB.append(" union all ");
            }

            // Hourly is listed first and ten-minute sets follow, one entry for each set. The
            // parameter binding order depends on this order.
            List<Character> periodList = new ArrayList<Character>();
            if (useHourlySumData) {
                periodList.add('H');
            }
            if (useTenMinSumData) {
                for (int i = 0; i < dataSourceTimeRange.getNumberOfTenMinuteSummaryDatasets(); i++) {
                    periodList.add('T');
                }
            }
            String summaryTableDimensionIDColumnName = BlockingDimensionType.getSummaryTableDimIDColumnName();

            String waitColumn = SQLFactoryUtil.getBlockingWaitTimeColumnName(request.getBlockingChartFilter());

            String prefix;
            for (int i = 0; i < periodList.size(); i++) {
                // Start out with sql to select from the summary tables
                if (i > 0) {
                    topBlockingDimensionItemsByTimeSliceSQLSB.append(" union all ");
                }
                prefix = " where ";

                char period = periodList.get(i);
                String summaryTableName = BlockingDimensionType.getBlockingSummaryTableName(period) + "_" + databaseId;

                topBlockingDimensionItemsByTimeSliceSQLSB.append("select ").append("SUMTABLE.").append(summaryTableDimensionIDColumnName).append(" ID, ").append("sum(").append("SUMTABLE.").append(waitColumn).append(") ").append("WAITTIME").append(" ").append("from ").append(summaryTableName).append(" ").append("SUMTABLE");

                // if the dimension has an exclude table then join with it to filter out the dimension items that the
                // user chose to not see, or if using Top N items excluded from the top N to see the next sets of items.
                if (useExcludeTable) {
                    if (sqlTranslator.supportsJoinKeyword()) {
                        topBlockingDimensionItemsByTimeSliceSQLSB.append(getJoinWithExclusionTableClauseUsingLeftJoin(databaseId, "SUMTABLE", summaryTableDimensionIDColumnName, requestDimension, databaseType));
                    } else {
                        topBlockingDimensionItemsByTimeSliceSQLSB.append(getJoinWithExclusionTableClauseUsingWhere(databaseId, "SUMTABLE", summaryTableDimensionIDColumnName, requestDimension, databaseType));
                        prefix = " and ";
                    }
                }

                topBlockingDimensionItemsByTimeSliceSQLSB.append(prefix).append("SUMTABLE.DATEHOUR between ? and ?");
                // The blocking summary tables hold several dimension types. This key keeps only
                // the rows for the requested dimension.
                topBlockingDimensionItemsByTimeSliceSQLSB.append(" and ").append(summaryTableDimTypeColumnName).append("='").append(blockingDimDescKey).append("' ");
                topBlockingDimensionItemsByTimeSliceSQLSB.append(" and ").append("PERIOD=" + "'").append(period).append("'");
                // Rows with zero wait time are dropped, so they cannot take up top-N places.
                topBlockingDimensionItemsByTimeSliceSQLSB.append(" and ").append(SQLFactoryUtil.getBlockingWaitTimeColumnName(request.getBlockingChartFilter())).append(" > 0");

                // add the exclusions last to exclude any exclusions
                if (useExcludeTable) {
                    topBlockingDimensionItemsByTimeSliceSQLSB.append(getDimensionExclusionFilterExpression(requestDimension, "and", databaseType));
                }

                topBlockingDimensionItemsByTimeSliceSQLSB.append(SQLFactoryUtil.getDimensionIDFilterClause(requestDimension, "SUMTABLE", summaryTableDimensionIDColumnName, hasFilters));
                topBlockingDimensionItemsByTimeSliceSQLSB.append(" group by SUMTABLE.").append(summaryTableDimensionIDColumnName);
                ++numDetailDatasets;
            } // end for each period type
        } // end summary data

        boolean isSqlId = requestDimension == DataDimension.SQL && request.getDatabase().getDisplaySqlId();

        String nameColumn;

        // need to transform the ID into something better for the sql, i.e. "SQLID~xxx" or hash value
        if (isSqlId) {
            if (sqlTranslator.getDatabaseType() == DatabaseType.ORACLE) {
                // Hashes that have a SQL ID are shown as "SQLID~" followed by the ID. Any others
                // fall back to the numeric ID as text. Each database needs its own string syntax
                // for this.
                nameColumn = "decode" + "(NAMES.SQLID,null,cast(DATA.ID as varchar(100)),'SQLID~'||NAMES.SQLID)";
            } else if (sqlTranslator.getDatabaseType() == DatabaseType.MYSQL || sqlTranslator.getDatabaseType() == DatabaseType.MARIADB) {
                nameColumn = "case when NAMES.SQLID is null then cast(DATA.ID as char(100)) else CONCAT('SQLID~',NAMES.SQLID) end";
            } else {
                nameColumn = "case when NAMES.SQLID is null then cast(DATA.ID as varchar(100)) else 'SQLID~'+NAMES.SQLID end";
            }
        } else {
            String sql = sqlTranslator.getConvertToVarchar("DATA.ID", 100);
            // When no name is found, the ID is shown as text, so NAME is never null as long as the
            // ID is not null.
            nameColumn = sqlTranslator.getCoalesceFunction() + "(NAMES.NAME," + sql + ")";
        }

        StringBuilder topBlockingDimensionItemsSQLSB;
        // Need to roll up multiple datasets (e.g., hourly and 10 minute data; or detail, hourly and 10 minute)
        if (numDetailDatasets > 1) {
            topBlockingDimensionItemsSQLSB = new StringBuilder(2048);
            String prefix = "select ID,sum(WAITTIME) WAITTIME from (";
            String suffix = ") INNERDATA group by ID";
            topBlockingDimensionItemsSQLSB.append(prefix).append(topBlockingDimensionItemsByTimeSliceSQLSB.toString()).append(suffix);
        } else {
            topBlockingDimensionItemsSQLSB = topBlockingDimensionItemsByTimeSliceSQLSB;
        }
        // Aggregated dimensions are rejected here, after the SQL text has been built but before it
        // is used.
        if (requestDimension.isAggregateDimension()) {
            throw new UnsupportedOperationException("Aggregated dimensions do not support blocking time charts.");
        }
        // The ordering has to be in place before the top-N wrapper is applied, so the N rows kept
        // are the ones with the largest WAITTIME.
        topBlockingDimensionItemsSQLSB.append(" order by WAITTIME desc");

        // This keeps only request.getNumberOfItemsToDisplay() items. Everything outside the top N
        // never reaches the temporary table.
        String topNDimensionFilterSql = getSqlTranslator().createTopNFilterQuery(topBlockingDimensionItemsSQLSB.toString(), request.getNumberOfItemsToDisplay());

        StringBuilder selectSQLSB = new StringBuilder(2048);
        selectSQLSB.append(" select ").append("DATA.ID, ").append(nameColumn).append(" NAME, ").append("WAITTIME from (");

        selectSQLSB.append(topNDimensionFilterSql);
        selectSQLSB.append(") DATA");

        // There are alternative names table for this requestDimension if it is not the "SQL" dimension
        StringBuilder outerJoinNameTableSB = new StringBuilder(128);
        String lookupTableColumnName;

        // if user wants sql id instead of hash values
        if (isSqlId) {
            outerJoinNameTableSB.append("CON_ORASQLID_").append(databaseId);
            lookupTableColumnName = "HASH";
        }
        // else if it is a dimension that has alternate names per analyzer
        else {
            String lookupTable = requestDimension.getLookupTable(databaseId, request.getDatabaseType());
            if (lookupTable != null) {
                outerJoinNameTableSB.append(lookupTable);
            }
            if (outerJoinNameTableSB.length() == 0) {
                // otherwise build a null name table
                outerJoinNameTableSB.append("(select 1 ID, 'name' NAME ").append(sqlTranslator.getDualClause()).append(" where 1=2)");
                lookupTableColumnName = "ID";
            } else {
                lookupTableColumnName = requestDimension.getLookupIdColumn();
            }
        }

        if (sqlTranslator.supportsJoinKeyword()) {
            selectSQLSB.append(" left outer join ").append(outerJoinNameTableSB).append(" NAMES on ").append("DATA.ID=NAMES.").append(lookupTableColumnName);
        } else {
            // When the JOIN keyword is not supported, the "(+)" marker gives an outer join in the
            // older style. Rows in DATA with no name still survive.
            selectSQLSB.append(", ").append(outerJoinNameTableSB).append(" NAMES where ").append("DATA.ID=NAMES.").append(lookupTableColumnName).append("(+)");
        }

        // if using the sqlID dimension then outer join to case table if looking for sql names
        if (isSqlId) {
            // In SQL ID mode, the result so far is wrapped once more so readable SQL names can
            // replace the SQLID or hash text whenever CON_SQL_NAME has a match.
            topBlockingDimensionItemsSQLSB = selectSQLSB;
            selectSQLSB = new StringBuilder();
            selectSQLSB.append(" select ").append("OUTERDATA.ID,").append(sqlTranslator.getCoalesceFunction()).append("(SQLNAMES.NAME,OUTERDATA.NAME) NAME, ").append("OUTERDATA.WAITTIME from (");
            selectSQLSB.append(topBlockingDimensionItemsSQLSB.toString()).append(") OUTERDATA");
            // need a left outer join here since a hash value may not be in the name table
            if (sqlTranslator.supportsJoinKeyword()) {
                selectSQLSB.append(" left outer join ").append("CON_SQL_NAME SQLNAMES on OUTERDATA.ID=SQLNAMES.HASH");
            } else {
                selectSQLSB.append(", ").append("CON_SQL_NAME SQLNAMES where OUTERDATA.ID=SQLNAMES.HASH(+)");
            }
        }

        // append the final insert sql at the beginning
        StringBuilder insertSB = new StringBuilder(4096);
        // Every row goes into the temporary table as (ID, NAME, VALUE). VALUE holds the ranking
        // wait time, which is later read back as SQL_RANK.
        insertSB.append("insert into ").append(detailDataTableName).append(" (ID,NAME,VALUE)");
        insertSB.append(selectSQLSB.toString());

        sqlObjectList.addSqlObject(SQLFactoryUtil.buildSqlObject(insertSB.toString(), dataSourceTimeRange, request, getRepositoryDatabaseType()));

        // With BLOCKER_WITH_IDLE, a further row for the idle blocker is inserted after the ranked
        // items. Otherwise the idle series would not be in the table the result query joins with.
        if (request.getBlockingChartFilter() == BlockingChartFilter.BLOCKER_WITH_IDLE) {
            sqlObjectList.addSqlObject(SQLFactoryUtil.buildIdleBlockerInsert(getRepositoryDatabaseType(), detailDataTableName, true));
        }
    }

    /**
     * Creates the sql object to get data from either the detail, hourly or 10min data.
     * <p/>
     * This sql has the following parameters in this order
     * - start time of first detail set if valid
     * - end time of first   detail set if valid
     * - start and end time of first detail set again if idle blockers are included
     * - start time of second detail set if valid
     * - if not using real time
     * - end time of   second detail set if valid
     * - start time of hourly set if valid
     * - end time of   hourly set if valid
     * - start time of first  10 min set if valid
     * - end time of   first  10 min set if valid
     * - start time of second  10 min set if valid
     * - end time of   second  10 min set if valid
     *
     * @param detailDataTableName table that contains the time slice data (may be a temporary table or a custom table)
     * @param request             original request from user
     * @param dataSourceTimeRange the data source time ranges
     * @return a sql object to get data from the detail or summary data
     */
    private SQLObject getDataFromDetailOrSummaryTablesSQL(String detailDataTableName, DetailDataRequest request, DataSourceTimeRange dataSourceTimeRange) {
        SQLTranslator sqlTranslator = getSqlTranslator();
        String floorStatement = sqlTranslator.getFloorFunction();
        String databaseId = request.getDatabaseId();

        DataDimension requestDimension = request.getSecondaryDimension();

        String summaryTableDimensionIDColumnName = BlockingDimensionType.getSummaryTableDimIDColumnName();
        String summaryTableDimTypeColumnName = BlockingDimensionType.getSummaryTableDimTypeColumnName();
        char blockingDimDescKey = requestDimension.getBlockingDimensionType().getKey();

        DatabaseType databaseType = request.getDatabaseType();

        boolean useDetailData = dataSourceTimeRange.getUseDetailData();
        boolean useTwoDetailedDatasets = dataSourceTimeRange.getUseTwoSetsOfDetailedData();
        boolean useTenMinSumData = dataSourceTimeRange.getUseTenMinuteSummaryData();
        boolean useTwoTenMinSumDatasets = dataSourceTimeRange.getUseTwoSetsOfTenMinuteSummaryData();
        boolean useHourlySumData = dataSourceTimeRange.getUseHourlySummaryData();

        // get time slice information
        TimeSliceInterval timeSliceInterval = request.getInterval();
        long numReportSecondsInTimeSlice = timeSliceInterval.getIntervalInSeconds();
        String startFromEpochSeconds = sqlTranslator.getConvertToDateClause(timeSliceInterval.getTimeSliceStart(request.getStartTime()));

        boolean isRealTimeData = request.isRealTimeDataRequest();

        StringBuilder timesliceDataSQLSB = new StringBuilder(2048);

        // create SQL for detail data
        if (useDetailData) {
            // the formula gives the seconds since the start of the first time slice, floored to the
            // time slice interval.
            String timeSlicedColumn = floorStatement + "(" + sqlTranslator.getRoundToIntFunction(
                            "(" + sqlTranslator.getDateDifferenceAsNumberPhrase(sqlTranslator.truncateMillisecondsFromDate("D"), startFromEpochSeconds)
                                            + ")*86400") + "/" + numReportSecondsInTimeSlice + ")*" + numReportSecondsInTimeSlice;

            String requestDimColNam = requestDimension.getDataColumn(databaseType);

            timesliceDataSQLSB.append("select ")
                            .append(timeSlicedColumn).append(" SECONDS_FROM_EPOCH, ").append("ID, sum(QP)/100.0 WAITTIME").append(" from (");

            int numDetailedDataSets = dataSourceTimeRange.getNumberOfDetailedDatasets();

            for (int i = 0; i < numDetailedDataSets; i++) {
                if (i > 0) {
                    timesliceDataSQLSB.append(" union all ");
                }
                String prefix;
                boolean useRealTimeData = dataSourceTimeRange.getIncludesRealtimeData(i);

                String dimensionFilterClause = SQLFactoryUtil.getDimensionFilterClause(request.getDimensionFilters(), "SW", databaseId, databaseType);

                if (requestDimension.isAggregateDimension()) {
                    throw new UnsupportedOperationException("Aggregated dimensions do not support blocking time charts.");
                }

                // start by getting time slice columns joining the detail data
                // with the tracked items table
                timesliceDataSQLSB.append("select SW.D,").append("T.ID ID,").append(" SW.QP").append(" from CONSW_").append(databaseId).append(" SW");

                prefix = " where ";
                if (sqlTranslator.supportsJoinKeyword()) {
                    // The inner join limits the detail rows to the items that were put into the
                    // temporary table. The "(+)" form is used when the JOIN keyword is not
                    // supported.
                    timesliceDataSQLSB.append(" inner join ").append(detailDataTableName).append(" T on SW.").append(requestDimColNam).append("=T.ID");
                } else {
                    timesliceDataSQLSB.append(",").append(detailDataTableName).append(" T where SW.").append(requestDimColNam).append("=T.ID(+)");
                    prefix = " and ";
                }

                timesliceDataSQLSB.append(SQLFactoryUtil.getDetailDataTimeFilterClause(databaseId, prefix, "SW", useRealTimeData, request.getIncludeUnpublishedData())).append(dimensionFilterClause);

                // only rows with a non-null wait time
                String blerColumnName = getDetailBlockingWaitTimeColumnName(request);
                timesliceDataSQLSB.append(" and ").append(blerColumnName).append(" is not null");


                // With BLOCKER_WITH_IDLE, each detail set gets an extra branch. It collapses rows
                // with BLEE < 0 into one synthetic series whose ID is the idle blocker hash code.
                // The inner distinct keeps duplicate (D, QP, BLEE) rows from being counted twice.
                if (request.getBlockingChartFilter() == BlockingChartFilter.BLOCKER_WITH_IDLE) {
                    final long joinId = BlockingDimensionType.IDLE_BLOCKER.getHashCode();
                    timesliceDataSQLSB.append(" union all ");
                    timesliceDataSQLSB.append("select distinct D, ").append(joinId).append(" ID, sum(QP) WAITTIME FROM (");
                    timesliceDataSQLSB.append("select distinct D, QP, BLEE");
                    timesliceDataSQLSB.append(" from CONSW_").append(databaseId);
                    // if the dimension has an exclude table then join with it to filter out the dimension items that the
                    // user chose to not see, or if using Top N items excluded from the the top N to see the next sets of
                    // items.
                    boolean useExcludeTable = request.getFilterOutExcludedDataDimensionItems() && requestDimension.hasGlobalExclusionTable(databaseType);
                    String where = "where";
                    String requestDimColNamLocal = requestDimension.getDataColumn(databaseType);

                    if (useExcludeTable) {
                        if (sqlTranslator.supportsJoinKeyword()) {
                            timesliceDataSQLSB.append(getJoinWithExclusionTableClauseUsingLeftJoin(databaseId, "CONSW_" + databaseId, requestDimColNamLocal, requestDimension, databaseType));
                        } else {
                            timesliceDataSQLSB.append(getJoinWithExclusionTableClauseUsingWhere(databaseId, "CONSW_" + databaseId, requestDimColNamLocal, requestDimension, databaseType));
                            where = "and";
                        }
                    }


                    // Here the real-time flag is always false, unlike the main detail branch,
                    // which uses the value for each dataset. The "?" markers this adds are covered
                    // by the repeated start and end binds below.
                    timesliceDataSQLSB.append(SQLFactoryUtil.getDetailDataTimeFilterClause(request.getDatabaseId(), where, null, false, request.getIncludeUnpublishedData())).append(SQLFactoryUtil.getDimensionIDFilterClause(requestDimension, null, requestDimColNamLocal, !request.getDimensionFilters().isEmpty())).append(" and BLEE < 0");
                    timesliceDataSQLSB.append(") X");
                    timesliceDataSQLSB.append(" group by D");
                }
            }
            // Rows are regrouped by slice and ID across all detail sets, including any
            // idle-blocker branches.
            timesliceDataSQLSB.append(") DETAILDATA group by ").append(timeSlicedColumn).append(",").append("ID");
        } // end detail data

        // create SQL for the summary data sets (Hourly and Ten minute)
        if (useHourlySumData || useTenMinSumData) {
            if (useDetailData) {
                timesliceDataSQLSB.append(" union all ");
            }

            // the formula gives the seconds since the start of the first time slice, floored to the
            // time slice interval.
            String timeSlicedColumn = floorStatement + "(" + sqlTranslator.getRoundToIntFunction("(" + sqlTranslator.getDateDifferenceAsNumberPhrase("DATEHOUR", startFromEpochSeconds) + ")*86400") + "/" + numReportSecondsInTimeSlice + ")*" + numReportSecondsInTimeSlice;

            List<Character> periodList = new ArrayList<Character>();
            if (useHourlySumData) {
                periodList.add('H');
            }
            if (useTenMinSumData) {
                for (int i = 0; i < dataSourceTimeRange.getNumberOfTenMinuteSummaryDatasets(); i++) {
                    periodList.add('T');
                }
            }

            timesliceDataSQLSB.append("select ").append(timeSlicedColumn).append(" SECONDS_FROM_EPOCH, ").append("ID, sum(TIMESECS) WAITTIME").append(" from (");

            String waitColumn = SQLFactoryUtil.getBlockingWaitTimeColumnName(request.getBlockingChartFilter());
            String prefix;
            for (int i = 0; i < periodList.size(); i++) {
                if (i > 0) {
                    timesliceDataSQLSB.append(" union all ");
                }
                char period = periodList.get(i);
                String summaryTableName = BlockingDimensionType.getBlockingSummaryTableName(period) + "_" + databaseId;

                timesliceDataSQLSB.append("select ").append("SUMTABLE.DATEHOUR, ").append("SUMTABLE.").append(summaryTableDimensionIDColumnName).append(" ID, ").append(waitColumn).append(" TIMESECS ").append("from ").append(summaryTableName).append(" SUMTABLE");

                if (sqlTranslator.supportsJoinKeyword()) {
                    timesliceDataSQLSB.append(" inner join ").append(detailDataTableName).append(" T on SUMTABLE.").append(summaryTableDimensionIDColumnName).append("=T.ID");
                    prefix = " where ";
                } else {
                    timesliceDataSQLSB.append(", ").append(detailDataTableName).append(" T ").append(" where SUMTABLE.").append(summaryTableDimensionIDColumnName).append("=T.ID(+)");
                    prefix = " and ";
                }

                timesliceDataSQLSB
                                .append(prefix).append(" SUMTABLE.DATEHOUR between ? and ?")
                                .append(" and ").append(summaryTableDimTypeColumnName).append(" IN('").append(blockingDimDescKey).append("'");

                // Add the idle blocker type if BlockerWithIdle is requested
                if (request.getBlockingChartFilter() == BlockingChartFilter.BLOCKER_WITH_IDLE) {
                    // With BLOCKER_WITH_IDLE, the IN list also accepts the idle-blocker dimension
                    // type, so idle rows from the summary tables join the same sum. Otherwise the
                    // list is closed with only the requested key.
                    timesliceDataSQLSB.append(",'").append(BlockingDimensionType.IDLE_BLOCKER.getKey()).append("') ");
                } else {
                    timesliceDataSQLSB.append(") ");
                }

                timesliceDataSQLSB
                                .append(" and ").append("PERIOD=" + "'").append(period).append("' ");
            }
            // Summary rows are grouped by slice and ID. The outer query then adds these sums to
            // the detail sums.
            timesliceDataSQLSB.append(") SUMMARYDATA group by ").append(timeSlicedColumn).append(", ").append("ID");
        } // end summary data

        // connect the time slice SQL (called FINALDATASET) to the temporary name table that has top dimension items
        // Select' a category variable - number of seconds from the epoch used to determine which time slice a value is in
        // Select' a granular dimension variable (SQL id, SQL hash value, etc.)
        // Select' the value summed from the detail and summary data sets

        StringBuilder sql = new StringBuilder(2048);
        // The summed slice data is joined with the temporary table T, so only the top-ranked items
        // come back. T supplies the series name, and T.VALUE (the ranking wait time) supplies
        // SQL_RANK.
        sql.append("select SECONDS_FROM_EPOCH CATEGORY, ").append("T.ID SERIESID, ").append("T.NAME SERIES, ").append("WAITTIME VALUE, ").append("T.VALUE SQL_RANK from (")
                        .append("select SECONDS_FROM_EPOCH, ").append("ID, sum(WAITTIME) WAITTIME from (")
                        .append(timesliceDataSQLSB.toString())
                        .append(") FULLDATASET group by SECONDS_FROM_EPOCH,ID")
                        .append(") FINALDATASET,")
                        .append(detailDataTableName).append(" T where ")
                        .append("FINALDATASET.ID=T.ID");

        // Categories are ascending when the primary order is inverted and descending otherwise.
        // Within a category, higher-ranked series always come first.
        if (request.getInvertPrimaryDimensionOrder() == true) {
            sql.append(" order by ").append(" CATEGORY").append("").append(", ").append("SQL_RANK desc");

        } else {
            sql.append(" order by ").append(" CATEGORY").append(" desc").append(", ").append("SQL_RANK desc");
        }
        int numOfTimestampParams = 0;

        // determine how many parameters are inserted for this multiple use sql
        if (useDetailData) {
            if (useTwoDetailedDatasets) {
                // These counts size the SQLObject for the time-stamp placeholders added below. If
                // the "?" markers in the generated SQL change, this arithmetic and the
                // addTimeStampParameter calls below must change with them, or the slots and the
                // binds will disagree.
                numOfTimestampParams = (request.getBlockingChartFilter() == BlockingChartFilter.BLOCKER_WITH_IDLE) ? 7 : 3;
            } else {
                numOfTimestampParams = (request.getBlockingChartFilter() == BlockingChartFilter.BLOCKER_WITH_IDLE) ? 3 : 1;
            }
            if (!isRealTimeData) {
                ++numOfTimestampParams;
            }
        }

        if (useTenMinSumData) {
            numOfTimestampParams += 2;
            if (useTwoTenMinSumDatasets) {
                numOfTimestampParams += 2;
            }
        }

        if (useHourlySumData) {
            numOfTimestampParams += 2;
        }

        SQLObject sqlObject = new SQLObject(getRepositoryDatabaseType(), sql.toString(), numOfTimestampParams);

        // Parameters are bound in the same order as the union branches are written: detail first,
        // then hourly, then the ten-minute sets. Hourly comes before ten-minute because periodList
        // puts 'H' ahead of every 'T'.
        int index = 0;
        if (useDetailData) {
            // The first detail start is always bound. The matching end is bound either here, when
            // there are two sets, or further down only when the request is not real time.
            sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getFirstDetailStartTime());

            if (useTwoDetailedDatasets) {
                sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getFirstDetailEndTime());

                // Add the midrange tests if Idle Blocker
                if (request.getBlockingChartFilter() == BlockingChartFilter.BLOCKER_WITH_IDLE) {
                    // With BLOCKER_WITH_IDLE, the idle-blocker subquery repeats the detail time
                    // filter, so the same start and end are bound again in sequence.
                    sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getFirstDetailStartTime());
                    sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getFirstDetailEndTime());
                }

                sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getSecondDetailStartTime());
            }

            // A real-time request binds no closing end time, because the detail time filter for
            // real-time data leaves the range open.
            if (!isRealTimeData) {
                if (useTwoDetailedDatasets) {
                    sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getSecondDetailEndTime());
                } else {
                    sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getFirstDetailEndTime());
                }
            }
            // The idle-blocker subquery always uses a closed range, so its start and end are bound
            // for real-time requests too.
            if (request.getBlockingChartFilter() == BlockingChartFilter.BLOCKER_WITH_IDLE) {
                if (useTwoDetailedDatasets) {
                    sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getSecondDetailStartTime());
                    sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getSecondDetailEndTime());
                } else {
                    sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getFirstDetailStartTime());
                    sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getFirstDetailEndTime());
                }
            }
        }

        if (useHourlySumData) {
            sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getHourlySummaryStartTime());
            sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getHourlySummaryEndTime());
        }

        if (useTenMinSumData) {
            sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getFirstTenMinuteSummaryStartTime());
            sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getFirstTenMinuteSummaryEndTime());

            if (useTwoTenMinSumDatasets) {
                sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getSecondTenMinuteSummaryStartTime());
                sqlObject.addTimeStampParameter(index++, dataSourceTimeRange.getSecondTenMinuteSummaryEndTime());
            }
        }

        return sqlObject;
    }

    /**
     * Maps the chart filter to the detail wait-time column. BLOCKER and BLOCKER_WITH_IDLE both
     * read BLER, and BLOCKEE reads BLEE. Any other value throws.
     */
    private static String getDetailBlockingWaitTimeColumnName(DetailDataRequest request) {
        BlockingChartFilter blockingChartFilter = request.getBlockingChartFilter();

        switch (blockingChartFilter) {
            case BLOCKER:
            case BLOCKER_WITH_IDLE:
                return "BLER";
            case BLOCKEE:
                return "BLEE";
        }

        throw new IllegalArgumentException("Cannot find blocking wait time column.  Unrecognized blocker type = " + blockingChartFilter.toString());
    }
}
