package com.zaltadex.idc.monitor;

import com.zaltadex.ignite.common.utils.QuartzUtils;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.listeners.JobListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * A Quartz job listener that reports job results to its Monitor
 * and stops the Monitor if a job fails.
 * 
 */
public class MonitorJobListener extends JobListenerSupport implements JobListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitorJobListener.class);

    

    /**
     * The job listener name.
     */
    protected String name;
    
    /**
     * The monitor to attach status on executed jobs.
     */
    protected Monitor monitor;

    
    /**
     * Get the job listener name.
     * 
     * @return The job listener name.
     */
    public String getName() {
        return name;
    }


    /**
     * Set the job listener name.
     * 
     * @param name The job listener name.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    

    /**
     * Get the monitor.
     * 
     * @return The monitor.
     */
    public Monitor getMonitor() {
        return monitor;
    }

    
    /**
     * Set the monitor.
     * 
     * @param monitor The monitor.
     */
    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }

    
   
    
    /**
     * {@inheritDoc}
     */
    public void  jobToBeExecuted(JobExecutionContext context) {
        
        // monitor jobs are fired by the scheduler and are 
        // multi-threaded, so this method maybe be called by different
        // threads. 
        // NOTE: must be careful of MDC here b/c threading issues.
        MDC.clear();
        // The MDC is per thread, so it is cleared and refilled for each job to avoid a previous
        // job's name leaking into logs.
        MDC.put("name", getMonitor().getName());
        
        LOGGER.trace("Firing {}", context);
    }
    
        
    /**
     * {@inheritDoc}
     */
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {


        // Any failure here is logged rather than thrown, so listener errors never propagate into
        // the scheduler.
        try {
            // Mark the job as executed.
            QuartzUtils.setJobWasExecuted(context);

            // grab the job name
            String jobName = context.getJobDetail().getKey().getName();

            // A failed job does not record a completion date, so the monitor also stops looking
            // healthy while it remains running.
            if (jobException != null) {

                // log the exception
                getMonitor().logException(jobException, "in job ["+jobName+"]");

                // Only the thread that wins the lock stops the monitor; concurrent failing jobs
                // skip the stop instead of blocking.
                if (getMonitor().tryLock()) {

                    try {

                        // stop/kill the monitor
                        LOGGER.debug("Stopping monitor in {}", jobName);
                        // The stop happens inside try so the lock is always released even if
                        // stopping throws.
                        getMonitor().stop();

                    } finally {                     
                        // Release the monitor lock
                        getMonitor().unlock();
                    }

                }

            } else {
                // Notify the monitor that a job has completed
                getMonitor().jobCompleted(jobName);
            }

        } catch (Exception e){
            // The finally below clears the MDC so pooled scheduler threads do not carry this
            // monitor's name into later jobs.
            LOGGER.error(e.getMessage(), e);
        } finally {

            // monitor jobs are fired by the scheduler and are 
            // multi-threaded, so this method maybe be called by different
            // threads. 
            // NOTE: must be careful of MDC here b/c threading issues.
            MDC.clear();
        }

    }


}
