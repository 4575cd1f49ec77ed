/*
 * Finds the hours in which a SQL statement's wait time is concentrated. runAnalysisImpl requires
 * the analysis window to span at least a configured number of hours. It loads the statement's
 * wait-by-hour data set through getSQLWaitByHourDataSet and builds one SQLTimePeriod per hour
 * category with positive wait. With 3 to 9 such hours it keeps those holding at least a configured
 * percentage of total wait, and with 10 or more it keeps hours above a Larson threshold computed
 * from all hourly waits. Kept hours are attached to the statement as TopHours.
 */
package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLTimePeriod;
import com.zaltadex.iwc.analysis.problem.data.sql.TopHours;
import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.analysis.utils.DataSetStatistics;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequestImpl;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.ArrayList;
import java.util.List;

public class SQLTimePeriodAnalysis extends AbstractSQLAnalysis 
{
    @Override
    public AnalysisType getAnalysisType()
    {
        return AnalysisType.SQL_TIMEPERIODS;
    }

    @Override
    protected void runAnalysisImpl(AnalysisProperties analysisProperties, Problem problem) 
    {
        // Requires at least the minimum number of hours to analyze
        double minimumHours = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.timeperiods.minimumHoursInAnalysis");
        long startTime = analysisProperties.getStartTime();
        long endTime = analysisProperties.getEndTime();
        // The window is in milliseconds, and dividing by 3600000. gives fractional hours. A
        // 90-minute window is 1.5 hours and fails a minimum of 2.
        if ((endTime - startTime)/3600000. < minimumHours)
        {
            return;
        }
        
        ProblemSQLStatement sql = (ProblemSQLStatement)problem;
        
        // Get the wait by hour time series data
        DataDimensionDataSet dataSet = getSQLWaitByHourDataSet(sql.getHash(), analysisProperties);
        
        // If we don't have at least 3 time periods, return
        String[] categoryIds = dataSet.getCategoryIds();
        float[] categoryTotals = dataSet.getCategoryTotals();
        float totalWaitTime = dataSet.getTotalTime();
        List<SQLTimePeriod> timePeriods = new ArrayList<SQLTimePeriod>();
        for (int i = 0; i < categoryIds.length; i++)
        {
            float timePeriodWaitTime = categoryTotals[i];
            if (timePeriodWaitTime > 0) {
                // Category ids are parsed as integer hour numbers, and Integer.parseInt throws
                // NumberFormatException for any id that is not one.
                int timePeriod = Integer.parseInt(categoryIds[i]);
                // Each period is given the data set's total wait time alongside its own, and hours
                // with zero wait are left out.
                timePeriods.add(new SQLTimePeriod(timePeriod, timePeriodWaitTime, totalWaitTime));
            }
        }
        int timePeriodCount = timePeriods.size();
        // Fewer than 3 hours with wait time stores nothing.
        if (timePeriodCount < 3)
        {
            return;
        }
        
        TopHours topHours = new TopHours(sql, getAnalysisRank(), getProblemScoreAdjustment());
        // This count covers every hour with wait, not just the hours later added as top hours.
        topHours.setNumberOfHoursWithWaitTime(timePeriodCount);
        
        // If we have less than 10 data points, we just check for anything that is
        // x% of the total SQL wait time, otherwise, we will consider the Larson 
        // threshold
        if (timePeriodCount < 10)
        {
            // Check if any time slot represents at least the percent of total SQL wait
            double percentSQLWaitThreshold = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.timeperiods.percentSQLWait");
            for (SQLTimePeriod timePeriod: timePeriods)
            {
                // For example, an hour with 30 of 200 total wait is 15%, which is kept when the
                // threshold is 15 or lower.
                if ((timePeriod.getTimePeriodWaitTime()/totalWaitTime)*100 >= percentSQLWaitThreshold)
                {
                    topHours.addTimePeriod(timePeriod);
                }
            }
        
        }
        else
        {
            // Calculate Larson threshold from all data points
            DataSetStatistics stats = new DataSetStatistics();
            for (SQLTimePeriod timePeriod: timePeriods)
            {
                stats.addValue(timePeriod.getTimePeriodWaitTime());
            }

            double[] outlierDetectionParameters = getOutlierDetectionParameters(analysisProperties);
            // The two configured outlier parameters are passed in order. Only hours strictly
            // greater than the resulting threshold are added.
            double threshold = stats.getLarsonThreshold(outlierDetectionParameters[0], outlierDetectionParameters[1]);
            double max = stats.getMaximum();
            // If even the largest hourly wait is not above the threshold, no hour can be, so the
            // loop is skipped.
            if (max > threshold)
            {
                // Add anything > threshold to the top hours structure
                for (SQLTimePeriod timePeriod: timePeriods)
                {
                    if (timePeriod.getTimePeriodWaitTime() > threshold)
                    {
                        topHours.addTimePeriod(timePeriod);
                    }
                }
            }
        }
        
        // Add any top hours with the sql
        if (topHours.getHourCount() > 0)
        {
            sql.addTopHours(topHours);
        }
    }
    
    /**
     * Builds a wait-distribution trend request fixed on this SQL hash, with a top-N of 500 plus
     * all others and a user-defined duration. The hour range from AnalysisUtils is applied only
     * when it is non-null.
     */
    private DataDimensionDataSet getSQLWaitByHourDataSet(String sqlHash, AnalysisProperties analysisProperties)
    {
        MonitoredDatabase database = analysisProperties.getDatabase();
        TrendDataRequest request = new TrendDataRequestImpl(database.getRepository(), 
                                       database, TrendChart.WAIT_DISTRIBUTION_FOR_SQL);
        request.setFixedParameter(sqlHash, sqlHash);
        request.setTopN(500);
        request.setShowAllOthers(true);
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
