/*
 * Collects every analysis finding for one SQL statement, identified by its hash, as a problem of
 * the SQL category that is scored by its weighted wait time. Analysis code fills an instance
 * through setters and add methods, each of which stores one result object in its own field.
 * Statistics and dimension items are instead gathered into holder objects that are created on
 * first use. getProblemAnalysisDataList and getProblemData collect the non-null results into fresh
 * lists: the first feeds getSummary and the chart lookup, and the second also includes statistics
 * and dimensions. The percentage in the summary depends on both wait-time setters having been
 * called first.
 */
package com.zaltadex.iwc.analysis.problem;

import com.zaltadex.idc.database.service.statspoll.SybaseStatsHelper;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.data.DimensionItem;
import com.zaltadex.iwc.analysis.problem.data.ProblemAnalysisData;
import com.zaltadex.iwc.analysis.problem.data.ProblemData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLBlockingWaitTime;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLCreatedTmpDiskTablesData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLExecutionData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLExecutionErrorsData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLFullJoinsData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLMissingJoinClause;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLNoIndexUsedData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLPlanAdviceCollection;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLPlanAdviceData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLPlanStabilityData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLRowsExaminedRatioData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLSortMergePassesData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticsData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLTempTablesCreatedData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLTimePeriod;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLWaitEvent;
import com.zaltadex.iwc.analysis.problem.data.sql.TableScanPlan;
import com.zaltadex.iwc.analysis.problem.data.sql.TableScanPlans;
import com.zaltadex.iwc.analysis.problem.data.sql.TopDimensions;
import com.zaltadex.iwc.analysis.problem.data.sql.TopHours;
import com.zaltadex.iwc.analysis.problem.data.sql.TopWaitEvents;
import com.zaltadex.iwc.analysis.problem.data.sql.historical.IncreasedSQLWaitEvent;
import com.zaltadex.iwc.analysis.problem.data.sql.historical.IncreasedWaitEventContributions;
import com.zaltadex.iwc.analysis.problem.data.sql.historical.SQLAverageExecutionTimeData;
import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;
import com.zaltadex.iwc.sqlstatement.SQLText;
import com.zaltadex.iwc.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProblemSQLStatement extends AbstractProblem {

    /**
     * The class has no setters for hash, name or sqlText, so the constructor fixes them; getItem
     * returns the hash.
     */
    private String hash;
    private String name;
    private SQLText sqlText;
    
    /**
     * Unweighted wait time of this statement; it is the numerator of
     * getPercentOfTotalDatabaseWaitTime and the actual attribute in the XML element.
     */
    private double actualSqlWaitTime;
    /**
     * Returned by getBaseScore, so the problem's score uses this weighted figure rather than the
     * actual wait time.
     */
    private double weightedSqlWaitTime;
    /**
     * Wait time of the whole database instance, used as the denominator for the percentage shown
     * in the summary.
     */
    private double totalDatabaseWaitTime;
    private int sqlRank;
    
    /**
     * One slot per analysis result; each stays null until its setter or add method runs, and both
     * gathered lists leave out null slots.
     */
    private TopWaitEvents topWaitEvents = null;
    private TopHours topHours = null;
    private SQLExecutionData executionData = null;
    private SQLMissingJoinClause missingJoin = null;
    private IncreasedWaitEventContributions increasedWaits = null;
    private SQLBlockingWaitTime blockingWaitTime = null;
    private TableScanPlans tableScanPlans = null;
    private SQLPlanStabilityData planStabilityData = null;
    private SQLAverageExecutionTimeData averageExecutionTimeData = null;
    private SQLPlanAdviceCollection planAdviceData = null;
    private SQLRowsExaminedRatioData rowsExaminedRatioData = null;
    private SQLTempTablesCreatedData tempTablesCreatedData = null;
    private SQLFullJoinsData fullJoinData = null;
    private SQLExecutionErrorsData executionErrorsData = null;
    private SQLSortMergePassesData sortMergePassesData = null;
    private SQLCreatedTmpDiskTablesData createdTmpDiskTablesData = null;
    private SQLNoIndexUsedData noIndexUsedData = null;
    
    /**
     * Kept apart from averageExecutionTimeData because getAverageExecutionTimeIncreased reads a
     * null data field as no increase, so this flag is the only record of whether that analysis ran
     * at all.
     */
    private boolean averageExecutionTimeAnalysisPerformed = false;
    /**
     * Hourly statistics keyed by an Integer key and then by statistic type; stored and returned as
     * given, with no copy.
     */
    private Map<Integer, Map<SQLStatisticType, SQLStatisticValue>> statisticsByHourData = null;

    
    /**
     * addStatistic sets this true once any added value is above zero, and nothing resets it, so
     * statistics can be non-null while this stays false.
     */
    private boolean statisticsValid = false;
    private SQLStatisticsData statistics;
    private TopDimensions topDimensions;
        
    /**
     * getSummary wraps the percentage, formatted with zero decimals, between these two constants.
     */
    public static final String SUMMARY_PREFIX = "accounted for ";
    public static final String SUMMARY_SUFFIX = "% of instance execution time";

    /**
     * Database and id are stored through the superclass setters; the id may be null, as the
     * four-argument constructor passes.
     */
    public ProblemSQLStatement(MonitoredDatabase database, String id, String sqlHash, String sqlName, SQLText sqlText) {
        super();
        setDatabase(database);
        setId(id);
        this.hash = sqlHash;
        this.name = sqlName;
        this.sqlText = sqlText;
    }

    /**
     * Leaves the problem id null.
     */
    public ProblemSQLStatement(MonitoredDatabase database, String hash, String name, SQLText text) {
        this(database, null, hash, name , text);
    }


    public ProblemCategory getCategory() {
        return ProblemCategory.SQL;
    }
    
    /**
     * The score basis is the weighted wait time, not the actual one; it stays 0.0 until
     * setWeightedSqlWaitTime is called.
     */
    public double getBaseScore() {
        return weightedSqlWaitTime;
    }

    public String getItem() {
        return getHash();
    }
    
    public String getSummary() {
        int rankLimit = 50; // only display analysis summaries less than this rank

        String summary = null;
        // A freshly built list of the non-null analysis results, so sorting it below leaves the
        // fields untouched; statistics and dimensions are not in it.
        List<ProblemAnalysisData> list = getProblemAnalysisDataList();
        
        if (!list.isEmpty()) {
            // list is sorted by rank, so get first in list for rank
            Collections.sort(list);
            // Only the first element in the natural order of ProblemAnalysisData is consulted, and
            // its rank alone decides whether its text is appended.
            ProblemAnalysisData data = list.get(0);
            if (data.getAnalysisRank() < rankLimit) {
                summary = data.getAnalysisSummary();
            }
        }
        
        // build the absolute value summary
        String abs = SUMMARY_PREFIX + NumberUtils.formatNumber(this.getPercentOfTotalDatabaseWaitTime(), 0) + SUMMARY_SUFFIX;
        
        // With a qualifying first result the output is the percentage sentence, then ", ", then
        // that result's summary; with no results, or a first rank of 50 or more, only the
        // percentage sentence is returned.
        String summarized = null;
        if (summary != null) {
            summarized = abs + ", " + summary;
        } else {
            summarized = abs;
        }
        return summarized;
    }
    
    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }
    
    public SQLText getSQLText() {
        return sqlText;
    }

    public void setSQLRank(int rank) {
        sqlRank = rank;
    }
    
    public int getSQLRank() {
        return sqlRank;
    }
    
    public void setHourlyStatisticsMap(Map<Integer, Map<SQLStatisticType, SQLStatisticValue>> data) {
        statisticsByHourData = data;
    }
    
    public Map<Integer, Map<SQLStatisticType, SQLStatisticValue>> getHourlyStatisticsMap() {
        return statisticsByHourData;
    }
        
    public void setTopWaitEvents(TopWaitEvents events) {
        this.topWaitEvents = events;
    }

    /**
     * Returns a new empty array instead of null when no wait events were set, so callers can
     * iterate without a null check.
     */
    public SQLWaitEvent[] getTopWaitEvents() {
        if (topWaitEvents != null) {
            return topWaitEvents.getWaitEvents();
        } else {
            return new SQLWaitEvent[0];
        }
    }

    /**
     * Replaces any earlier value; as with the other add methods here, a second call does not
     * accumulate.
     */
    public void addTopHours(TopHours topHours) {
        this.topHours = topHours;
    }
    
    public SQLTimePeriod[] getTopTimePeriods() {
        if (this.topHours != null) {
            return topHours.getTopHours();
        } else {
            return new SQLTimePeriod[0];
        }
    }
    
    public void addMissingJoinIssue(SQLMissingJoinClause missingJoin) {
        this.missingJoin = missingJoin;
    }
    
    public SQLMissingJoinClause getMissingJoin() {
        return this.missingJoin;
    }

    
    public void setIncreasedWaitEventContributions(IncreasedWaitEventContributions waits) {
        this.increasedWaits = waits;
    }
    
    public IncreasedWaitEventContributions getIncreasedWaitEventContributions() {
        return increasedWaits;
    }

    /**
     * Returns an empty array both when no contributions were set and when the contribution object
     * reports zero increased events; in the latter case its own array is not read.
     */
    public IncreasedSQLWaitEvent[] getWaitEventsThatIncreased() {
        if (increasedWaits != null) {
            if (increasedWaits.getNumberOfIncreasedWaitEvents() > 0) {
                return increasedWaits.getWaitEvents();
            } else {
                return new IncreasedSQLWaitEvent[0];
            }
        } else {
            return new IncreasedSQLWaitEvent[0];
        }
    }
    
    public void addExecutionCountData(SQLExecutionData data) {
        this.executionData = data;
    }
    
    public SQLExecutionData getExecutionData(){
        return executionData;
    }
    
    public void addBlockingWaitTime(SQLBlockingWaitTime data) {
        this.blockingWaitTime = data;
    }
    
    public SQLBlockingWaitTime getBlockingWaitTime() {
        return blockingWaitTime;
    }
    
    
    public void setTableScanPlans(TableScanPlans plans) {
        this.tableScanPlans = plans;
    }
    
    public TableScanPlans getTableScanPlans() {
        return this.tableScanPlans;
    }

    /**
     * Returns the immutable shared empty list when no plans were set, so callers must not add to
     * the result.
     */
    public List<TableScanPlan> getPlansWithTableScans() {
        if (tableScanPlans != null) {
            return tableScanPlans.getTableScanPlans();
        } else {
            return Collections.emptyList();
        }
    }

    public void setPlanStabilityData(SQLPlanStabilityData data) {
        this.planStabilityData = data;
    }
    
    public SQLPlanStabilityData getSQLPlanStabilityData() {
        return planStabilityData; 
    }

    public void setPlanAdviceData(SQLPlanAdviceCollection planAdviceData) {
        this.planAdviceData = planAdviceData;
    }

    /**
     * Same empty-list rule as getPlansWithTableScans.
     */
    public List<SQLPlanAdviceData> getPlanAdviceData() {
        if (planAdviceData != null) {
            return planAdviceData.getPlanAdviceData();
        } else {
            return Collections.emptyList();
        }
    }
    
    public void addRowsExaminedRatioData(SQLRowsExaminedRatioData data) {
        rowsExaminedRatioData = data;
    }

    public SQLRowsExaminedRatioData getSqlRowsExaminedRatioData() {
        return rowsExaminedRatioData;
    }

    
    public void addSqlFullJoinsData(SQLFullJoinsData data) {
        fullJoinData = data;
    }

    public SQLFullJoinsData getSqlFullJoinsData() {
        return fullJoinData;
    }
    
    public void addSqlExecutionErrorsData(SQLExecutionErrorsData data) {
        executionErrorsData = data;
    }

    public SQLExecutionErrorsData getSqlExecutionErrorsData() {
        return executionErrorsData;
    }


    public void addSqlSortMergePassesData(SQLSortMergePassesData data) {
        sortMergePassesData = data;
    }

    public SQLSortMergePassesData getSqlSortMergePassesData() {
        return sortMergePassesData;
    }
    
    public void addSqlCreatedTmpDiskTablesData(SQLCreatedTmpDiskTablesData data) {
        this.createdTmpDiskTablesData = data;
    }

    public SQLCreatedTmpDiskTablesData getSqlCreatedTmpDiskTablesData() {
        return createdTmpDiskTablesData;
    }

    public void addSqlNoIndexUsedData(SQLNoIndexUsedData data) {
        noIndexUsedData = data;
    }

    public SQLNoIndexUsedData getSqlNoIndexUsedData() {
        return noIndexUsedData;
    }
        
    public void addTempTablesCreatedData(SQLTempTablesCreatedData data) {
        tempTablesCreatedData = data;
    }

    public SQLTempTablesCreatedData getTempTablesCreatedData() {
        return tempTablesCreatedData;
    }

    public void setAverageExecutionTimeData(SQLAverageExecutionTimeData averageExecutionTimeData) {
        this.averageExecutionTimeData = averageExecutionTimeData;
    }

    public SQLAverageExecutionTimeData getAverageExecutionTimeData() {
        return averageExecutionTimeData;
    }

    /**
     * True whenever average-execution-time data has been set, whatever it contains; the presence
     * of the data is the only signal of an increase.
     */
    public boolean getAverageExecutionTimeIncreased() {
        return (averageExecutionTimeData != null);
    }
    
    public void setAverageExecutionAnalysisPerformed(boolean state) {
        averageExecutionTimeAnalysisPerformed = state;
    }

    public boolean getAverageExecutionAnalysisPerformed() {
        return averageExecutionTimeAnalysisPerformed;
    }
    
    /**
     * The statistics holder is created on the first accepted value and bound to this problem; each
     * accepted value goes to SQLStatisticsData.addStatistic.
     */
    public void addStatistic(SQLStatisticValue stat) {
        
        // On Sybase, a rows-processed value is dropped before anything else, including the
        // validity flag, unless SybaseStatsHelper reports rows-affected data for this database id;
        // a database must be set.
        if (getDatabase().getDatabaseType() == DatabaseType.SYBASE) {
                
            if (SQLStatisticType.ROWS_PROCESSED.equals(stat.getStatisticType())) {
                if (!SybaseStatsHelper.rowsAffectedExists(getDatabase().getId())) {
                    return;
                }
            }
        }
        
        // A value of zero or below is still stored but does not mark the statistics as valid.
        if (stat.getValue() > 0) {
           statisticsValid = true; 
        } 
        if (statistics == null) {
            statistics = new SQLStatisticsData(this);
        }
        statistics.addStatistic(stat);
    }
    
    /**
     * Reflects only positive values, so it can be false while getStatistics returns entries.
     */
    public boolean getHasStatistics() {
        return (statisticsValid);
    }

    public SQLStatisticsData getStatisticData() {
        return statistics;
    }

    public SQLStatisticValue[] getStatistics() {
        if (statistics != null) {
            return statistics.getStatistics();
        } else {
            return new SQLStatisticValue[0];
        }
        
    }

    /**
     * Scans the stored values and stops at the first whose type is a real-time statistic type;
     * false when no statistics were added or none match.
     */
    public boolean getHasRealTimeStatistics() {
        boolean result = false;
        if (statistics != null) {
            SQLStatisticValue[] values = statistics.getStatistics();
            for (int i=0; i < values.length; i++) {
                if (values[i].getStatisticType().isRealTimeStatisticType()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Builds the dimension array only to test its length.
     */
    public boolean getHasDimensions() {
        return getDimensions().length > 0;
    }
    
    public DataDimension[] getDimensions() {
        if (topDimensions != null) {
            return topDimensions.getDimensions();
        } else {
            return new DataDimension[0];
        }
    }

    /**
     * The dimension holder is created on first use and bound to this problem; items go to
     * TopDimensions.addDimensionItem.
     */
    public void addTopDimensionItem(DimensionItem item) {
        if (topDimensions == null) {
            topDimensions = new TopDimensions(this);
        }
        topDimensions.addDimensionItem(item);
    }
    
    public Map<DataDimension, List<DimensionItem>> getTopDimensionMap() {
        if (topDimensions != null) {
            return topDimensions.getDimensionItemsMap();
        } else {
            return Collections.emptyMap();
        }
    }
      


    /**
     * Takes the first PROGRAM item in the order kept by TopDimensions; returns null when there is
     * none.
     */
    public String getTopProgram() {
        String pgm;
        DimensionItem[] items = getDimensionItems(DataDimension.PROGRAM);
        if (items.length > 0) {
            pgm = items[0].getName();
        } else {
            // null indicates no program found
            pgm = null;
        }
        return pgm;
    }

    /**
     * Same rule as getTopProgram, applied to the DBUSER dimension.
     */
    public String getTopDatabaseUser() {
        String user;
        DimensionItem[] items = getDimensionItems(DataDimension.DBUSER);
        if (items.length > 0) {
            user = items[0].getName();
        } else {
            // null indicates no database user found
            user = null;
        }
        return user;
    }
    
    /**
     * Copies the untyped list from TopDimensions into a typed array; toArray throws
     * ArrayStoreException if any element is not a DimensionItem.
     */
    public DimensionItem[] getDimensionItems(DataDimension dimension) {
        if (topDimensions != null) {
            List list = topDimensions.getDimensionItemList(dimension);
            return (DimensionItem[])list.toArray(new DimensionItem[list.size()]);
        } else {
            return new DimensionItem[0];
        }
    }
    

    public void setTotalSqlWaitTime(double time) {
        actualSqlWaitTime = time;
    }
    
    public double getTotalSqlWaitTime() {
        return actualSqlWaitTime;
    }

    /**
     * Formats the actual wait time, not the weighted one, through AnalysisUtils.
     */
    public String getFormattedTotalSqlWaitTime() {
        return AnalysisUtils.getFormattedWaitTime(this.getTotalSqlWaitTime());
    }

    public void setTotalDatabaseWaitTime(double time) {
        totalDatabaseWaitTime = time;
    }
    
    public double getTotalDatabaseWaitTime() {
        return totalDatabaseWaitTime;
    }

    public void setWeightedSqlWaitTime(double time) {
        weightedSqlWaitTime = time;
    }
    
    public double getWeightedSqlWaitTime() {
        return weightedSqlWaitTime;
    }
    
    /**
     * Uses double arithmetic on the two setter values: 30 of statement time against 120 for the
     * instance gives 25.0. A zero instance total yields Infinity, or NaN when both are zero,
     * rather than an exception.
     */
    public double getPercentOfTotalDatabaseWaitTime() {
        return (getTotalSqlWaitTime() / getTotalDatabaseWaitTime()) * 100;
    }

    /**
     * Uses the default formatNumber overload, whereas getSummary asks for zero decimals.
     */
    public String getFormattedPercentOfTotalDatabaseWaitTime() {
        return NumberUtils.formatNumber(getPercentOfTotalDatabaseWaitTime());
    }
    
    /**
     * Walks the analysis results in gathering order and lets the first with the requested type
     * decide. If that result has no supporting chart, the answer is empty even when a later result
     * of the same type has one. Statistics and dimensions are never searched.
     */
    public List<ChartProperties> getSupportingChartProperties(AnalysisType type) {
        
        List<ProblemAnalysisData> list = getProblemAnalysisDataList();
        for (int i=0; i < list.size(); i++) {
            ProblemAnalysisData data = list.get(i);
            if (data.getAnalysisType() == type) {
                if (data.hasSupportingChart()) {
                    return data.getChartProperties();
                } else {
                    return Collections.emptyList();
                }
            }
        }
        return Collections.emptyList();
    }
    
    /**
     * Returns a single string that holds two XML elements, each ending in a newline. For hash abc,
     * actual 12.5, weighted 8.0, database 100.0 and rank 3 it gives <item hash="abc"/> followed by
     * <waitTime actual="12.5" weighted="8.0" database="100.0" rank="3"/>. Values are appended as
     * given, with doubles in Double.toString form.
     */
    public String[] getProblemXMLElements() {
        StringBuffer buff = new StringBuffer();
        buff.append("<item hash=\"").append(getHash()).append("\"/>\n");
        
        buff.append("<waitTime actual=\"").append(this.actualSqlWaitTime);
        buff.append("\" weighted=\"").append(this.weightedSqlWaitTime);
        buff.append("\" database=\"").append(this.totalDatabaseWaitTime);
        buff.append("\" rank=\"").append(this.sqlRank);
        buff.append("\"/>\n");

        return new String[] { buff.toString() };
    }
    
    /**
     * Same fields and order as getProblemAnalysisDataList, plus statistics and topDimensions at
     * the end; each call builds a new list.
     */
    public List<ProblemData> getProblemData() {
        List<ProblemData> list = new ArrayList<ProblemData>();
        if (topWaitEvents != null) list.add(topWaitEvents);
        if (topHours != null) list.add(topHours);
        if (executionData != null) list.add(executionData);
        if (missingJoin != null) list.add(missingJoin);
        if (increasedWaits != null) list.add(increasedWaits);
        if (blockingWaitTime != null) list.add(blockingWaitTime);
        if (tableScanPlans != null) list.add(tableScanPlans);
        if (planStabilityData != null) list.add(planStabilityData);
        if (averageExecutionTimeData != null) list.add(averageExecutionTimeData);
        if (planAdviceData != null) list.add(planAdviceData);
        if (rowsExaminedRatioData != null) list.add(rowsExaminedRatioData);
        if (tempTablesCreatedData != null) list.add(tempTablesCreatedData);
        if (fullJoinData != null) list.add(fullJoinData);
        if (executionErrorsData != null) list.add(executionErrorsData);
        if (sortMergePassesData != null) list.add(sortMergePassesData);
        if (createdTmpDiskTablesData != null) list.add(createdTmpDiskTablesData);
        if (noIndexUsedData != null) list.add(noIndexUsedData);
        if (statistics != null) list.add(statistics);
        if (topDimensions != null) list.add(topDimensions);
        
        return list;
    }
    
    /**
     * Every result field except statistics and topDimensions, in a fixed order; getSummary sorts
     * this list and getSupportingChartProperties searches it in this order.
     */
    protected List<ProblemAnalysisData> getProblemAnalysisDataList() {
        List<ProblemAnalysisData> list = new ArrayList<ProblemAnalysisData>();
        if (topWaitEvents != null) list.add(topWaitEvents);
        if (topHours != null) list.add(topHours);
        if (executionData != null) list.add(executionData);
        if (missingJoin != null) list.add(missingJoin);
        if (increasedWaits != null) list.add(increasedWaits);
        if (blockingWaitTime != null) list.add(blockingWaitTime);
        if (tableScanPlans != null) list.add(tableScanPlans);
        if (planStabilityData != null) list.add(planStabilityData);
        if (averageExecutionTimeData != null) list.add(averageExecutionTimeData);
        if (planAdviceData != null) list.add(planAdviceData);
        if (rowsExaminedRatioData != null) list.add(rowsExaminedRatioData);
        if (tempTablesCreatedData != null) list.add(tempTablesCreatedData);
        if (fullJoinData != null) list.add(fullJoinData);
        if (executionErrorsData != null) list.add(executionErrorsData);
        if (sortMergePassesData != null) list.add(sortMergePassesData);
        if (createdTmpDiskTablesData != null) list.add(createdTmpDiskTablesData);
        if (noIndexUsedData != null) list.add(noIndexUsedData);
        
        return list;
   }
    
    
    /**
     * A database must be set, since its name is read; the three analysis times are wrapped in Date
     * and so are treated as epoch milliseconds.
     */
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("ProblemSQLStatement [");
        buff.append("id=").append(getId());
        buff.append(",database=").append(getDatabase().getName());
        buff.append(",sqlHash=").append(hash);
        buff.append(",sqlName=").append(name);
        
        buff.append(",analysisRunTime=").append(new Date(getAnalysisRunTime()));
        buff.append(",analysisStartTime=").append(new Date(getAnalysisStartTime()));
        buff.append(",analysisEndTime=").append(new Date(getAnalysisEndTime()));

        buff.append("]");
        return buff.toString();
    }

}
