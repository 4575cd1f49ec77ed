package com.zaltadex.iwc.alerts.tasks;

import com.zaltadex.iwc.alerts.tasks.postprocessor.AlertTaskPostProcessor;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.listeners.JobListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the processing of the scheduled AlertTasks after the actual AlertTask job execution 
 * occurs, by submitting each executed task to the {@link AlertTaskPostProcessor}.
 * 
 * @see AlertTaskPostProcessor#submitAlertTask(AlertTask)
 */
public class AlertTaskJobListener extends JobListenerSupport {
    private final static Logger LOGGER = 
        LoggerFactory.getLogger(AlertTaskJobListener.class);
    
    /** Listener Name used to manage AlertTaskJobListeners externally to the scheduler */
    public static final String LISTENER_NAME = "AlertTaskJobListener";

    private AlertTaskPostProcessor alertTaskProcessor;

    public AlertTaskJobListener() { }
    
    /**
     * Sets the {@link AlertTaskPostProcessor} to be used by this listener to process 
     * {@link AlertTask} instances after job execution.
     * 
     * @param alertTaskProcessor the {@link AlertTaskPostProcessor} to set.
     */
    public void setAlertTaskPostProcessor(final AlertTaskPostProcessor alertTaskProcessor) {
        this.alertTaskProcessor = alertTaskProcessor;
    }

    @Override
    public String getName() {
        return LISTENER_NAME;
    }

    /**
     * Only jobs that ran without a JobExecutionException are passed to the post-processor;
     * failures are only logged.
     */
    @Override
    public void jobWasExecuted(
            final JobExecutionContext context, final JobExecutionException jobException) {
        if(jobException == null) {
            try {
                final AlertTask task = 
                    (AlertTask) context.getJobDetail().getJobDataMap().get("alertTask");
                
                // A failure in the post-processor is caught separately so the task can be named in
                // the log.
                try {
                    alertTaskProcessor.submitAlertTask(task);
                }
                catch(Exception e) {
                    LOGGER.error("Error submitting AlertTask [{}] for processing", task, e);
                }
            }
            catch(Exception e) {
                LOGGER.error("Error retrieving AlertTask from JobExecutionContext", e);
            }
        }
        else {
            LOGGER.warn("Error in alert task job execution", jobException);
        }
    }
}
