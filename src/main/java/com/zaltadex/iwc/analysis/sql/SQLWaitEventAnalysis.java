/*
 * Finds the wait events that make up a large share of a SQL statement's wait time. An hourly
 * top-waits trend data set is fetched for the statement, with each series being one wait event.
 * Each event's total is scaled by a per-event multiplier from the analysis properties. The
 * weighted value is then compared, as a percentage of the statement's total SQL wait time, with a
 * configured threshold. Matching events are collected into TopWaitEvents, which is set on the
 * statement only if at least one matched.
 */
package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLWaitEvent;
import com.zaltadex.iwc.analysis.problem.data.sql.TopWaitEvents;
import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequestImpl;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.database.MonitoredDatabase;

public class SQLWaitEventAnalysis extends AbstractSQLAnalysis 
{
    @Override
    public AnalysisType getAnalysisType()
    {
        return AnalysisType.SQL_WAITEVENTS;
    }

    @Override
    protected void runAnalysisImpl(AnalysisProperties analysisProperties, Problem problem) 
    {
        ProblemSQLStatement sql = (ProblemSQLStatement)problem;
        double percentSQLWaitThreshold = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.waits.percentSQLWait");
        
        // Get the top wait events for the SQL
        DataDimensionDataSet dataSet = getSQLByWaitDataSet(sql.getHash(), analysisProperties);
        // A null data set ends the analysis with nothing stored.
        if (dataSet == null) {
        	return;
        }
        
        // Get the total SQL wait time
        double totalSQLWaitTime = sql.getTotalSqlWaitTime();
        
        // Check each wait event against the percent threshold. Note the threshold
        // is checked against the weighted wait
        float[] seriesTotals = dataSet.getSeriesTotals();
        String[] seriesIds = dataSet.getSeriesIds();
        String[] series = dataSet.getSeries();
        TopWaitEvents topWaitEvents = new TopWaitEvents(sql, getAnalysisRank(), getProblemScoreAdjustment());
        
        // series, seriesIds and seriesTotals are read in parallel by the same index.
        for (int i = 0; i < series.length; i++) {
            String waitEventName = series[i];
            double totalWaitTime = seriesTotals[i];
            float multiplier = analysisProperties.getWaitEventWaitTimeMultiplier(waitEventName);
            double weightedWaitTime = totalWaitTime*multiplier;
            // The comparison is inclusive. An event with 40 actual wait and a multiplier of 1.5
            // weighs 60, which is 20% of a 300 total and passes a threshold of 20.
            if ((weightedWaitTime / totalSQLWaitTime)*100 >= percentSQLWaitThreshold) {
                SQLWaitEvent waitEvent = new SQLWaitEvent(seriesIds[i], waitEventName);
                waitEvent.setWaitTimeMultiplier(multiplier);
                waitEvent.setActualWaitTime(totalWaitTime);
                waitEvent.setWeightedWaitTime(weightedWaitTime);
                // The stored percentage uses the actual time, not the weighted one, so in the
                // example above it reads about 13.3% even though the event qualified.
                waitEvent.setPercentOfTotalWaitTime((totalWaitTime/totalSQLWaitTime)*100);
                topWaitEvents.addWaitEvent(waitEvent);
            }
        }
        
        // Add any top wait events with the sql
        if (topWaitEvents.getWaitEventCount() > 0)
        {
            sql.setTopWaitEvents(topWaitEvents);
        }
    }
    
    /**
     * Builds a request like the one in the time-period analysis, but for the top-waits-for-SQL
     * chart and at hourly granularity.
     */
    private DataDimensionDataSet getSQLByWaitDataSet(String sqlHash, AnalysisProperties analysisProperties)
    {
        MonitoredDatabase database = analysisProperties.getDatabase();
        TrendDataRequest request = new TrendDataRequestImpl(database.getRepository(), 
                                       database, TrendChart.TOP_WAITS_FOR_SQL);
        request.setFixedParameter(sqlHash, sqlHash);
        request.setTopN(500);
        request.setShowAllOthers(true);
        request.setGranularity(TrendDataGranularity.HOUR);
        request.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
        request.getTemporalProperties().setCustomDateRange(analysisProperties.getStartTime(), analysisProperties.getStartTime());
        int[] tdrHourRange = AnalysisUtils.getTrendDataHourRange(analysisProperties.getEndTime());
        if (tdrHourRange != null)
        {
            request.getTemporalProperties().setHourRange(tdrHourRange[0], tdrHourRange[1]);
        }
        return getDataSet(request);
    }
}
