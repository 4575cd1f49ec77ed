package com.zaltadex.idc.repo.job;

import com.zaltadex.idc.database.job.AbstractJob;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job to write to COND log (instance config)
 */
public class CondJob extends AbstractJob {

    private CondLogger condLogger;

    /**
     * Sets the Cond Logger.
     * @param condLogger the Cond Logger
     */
    public void setCondLogger(CondLogger condLogger) {
        this.condLogger = condLogger;
    }

    /**
     * Write to COND log
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Runs on the scheduler thread; the logger must already be set, otherwise this throws
        // NullPointerException rather than skipping the run.
        this.condLogger.writeCondLog();
    }
}
