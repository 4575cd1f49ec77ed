/*
 * Wraps each job run of one DatabaseMonitor. Before the run it resets the logging MDC and tags it
 * with the monitor's name. After the run it reports success to the monitor, or on failure logs the
 * exception and stops the monitor if its lock is free. The MDC is cleared again after every run,
 * and no exception goes back to the scheduler.
 */
package com.zaltadex.idc.database.job.listener;

import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.ignite.common.utils.QuartzUtils;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.listeners.JobListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Job listener that sets the logging context for the database monitor's jobs
 * and stops the monitor when a job fails.
 */
public class DatabaseMonitorJobListener
        extends JobListenerSupport implements JobListener {

    private static final Logger LOGGER = 
            LoggerFactory.getLogger(DatabaseMonitorJobListener.class);

    /**
     * Returned by getName, which Quartz uses to identify the listener.
     */
    protected String name;

    /**
     * The monitor whose jobs this listener observes.
     */
    protected DatabaseMonitor databaseMonitor;
    

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of this listener.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /***********************************
     * Simple getters and setters
     ***********************************/
    public DatabaseMonitor getDatabaseMonitor() {
        return databaseMonitor;
    }

    public void setDatabaseMonitor(DatabaseMonitor databaseMonitor) {
        this.databaseMonitor = databaseMonitor;
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.quartz.listeners.JobListenerSupport#jobToBeExecuted(org.quartz.JobExecutionContext
     * )
     */
    @Override
    public void jobToBeExecuted(final JobExecutionContext context) {
        // Clearing first drops any MDC entries left on this scheduler thread by earlier work, so
        // log lines during the job carry only the monitor name.
        MDC.clear();
        MDC.put("name", getDatabaseMonitor().getName());
        LOGGER.trace("Firing {}", context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.quartz.listeners.JobListenerSupport#jobWasExecuted(org.quartz.JobExecutionContext
     * , org.quartz.JobExecutionException)
     */
    @Override
    public void jobWasExecuted(final JobExecutionContext context,
            final JobExecutionException jobException) {
        try {
            QuartzUtils.setJobWasExecuted(context);
            String jobname = context.getJobDetail().getKey().getName();
            LOGGER.trace("jobWasExecuted jobname {} jee {}", jobname,
                    jobException);

            if (jobException != null) {
                getDatabaseMonitor().logException(jobException, 
                        "in job [" + jobname + "]");

                // tryLock does not wait: if another thread holds the monitor's lock, the failure
                // is still logged but the monitor is not stopped here.
                if (getDatabaseMonitor().tryLock()) {
                    try {
                        LOGGER.debug("Stopping monitor in {}", jobname);
                        getDatabaseMonitor().stop();
                    } finally {
                        getDatabaseMonitor().unlock();
                    }
                }
            } else {
                getDatabaseMonitor().jobCompleted(jobname);
            }
        } catch (Exception ex) {
            // Errors in this callback are logged rather than thrown to the scheduler.
            LOGGER.error(ex.getMessage(), ex);
        } finally {
            // Pairs with the clear in jobToBeExecuted so the monitor name does not stay on the
            // thread after the job.
            MDC.clear();
        }
    }

}
