/*
 * Quartz job that passes each run's context to the trend manager's hourlyStoppedDatabaseSummary.
 * Concurrent runs are disallowed and job data is persisted after each run.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.trending.TrendSummarizerManager;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

/**
 * This job executes hourlyStoppedDatabaseSummary() on the trend manager.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class TrendStoppedHourlyJob extends AbstractJob {
    
    /**
     * The Trend Summary Manager.
     */
    public TrendSummarizerManager trendManager;

    /*
     * (non-Javadoc)
     * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
     */
    @Override
    public void execute(JobExecutionContext context) 
            throws JobExecutionException {
        // Nothing is caught here: whatever the manager throws leaves execute unchanged, and a null
        // trend manager gives a NullPointerException.
        getTrendManager().hourlyStoppedDatabaseSummary(context);
    }

    /*
     * Simple getters/setters. 
     */
    public TrendSummarizerManager getTrendManager() {
        return trendManager;
    }

    public void setTrendManager(TrendSummarizerManager trendManager) {
        this.trendManager = trendManager;
    }
}
