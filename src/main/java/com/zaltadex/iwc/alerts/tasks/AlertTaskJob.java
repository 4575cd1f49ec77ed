package com.zaltadex.iwc.alerts.tasks;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz job that runs one AlertTask; the task is carried in the job data under "alertTask", which
 * AlertTaskJobListener reads back after execution.
 */
public class AlertTaskJob implements Job {
    private final static Logger LOGGER = LoggerFactory.getLogger(AlertTaskJob.class);
    
    /**
     * Together with the alert and database ids, this prefix forms the job name used as the
     * scheduler key.
     */
    public static final String JOB_NAME_PREFIX = "AlertTaskJob-";
    public static final String JOB_GROUP_NAME = "AlertJobGroup";

    private AlertTask alertTask;
    
    public AlertTaskJob() {
    }

    public AlertTask getAlertTask() {
        return alertTask;
    }
    
    public void setAlertTask(AlertTask alertTask) {
        this.alertTask = alertTask;
    }
    
    /**
     * Generates a unique job name for the specified alert task.  
     * 
     * @param alertTask The alert task for which to generate the job name
     * @return a job name to be used to schedule this alert task
     */
    public static String getJobName(final AlertTask alertTask) {
        // Alert Task Job names are of the format: 
        // AlertTaskJob-<alertTaskId>|<databaseId>  (ex. "AlertTaskJob-1|12")
        // This should uniquely identify the above job in the scheduler
        final StringBuffer jobName = new StringBuffer(JOB_NAME_PREFIX)
            .append(alertTask.getDatabaseAlert().getAlertId())
            .append("|")
            .append(alertTask.getDatabaseAlert().getDatabaseId());
        
        return jobName.toString();
    }
    
    /**
     * Schedules the specified alert task for immediate execution. This method derives a unique job 
     * name from the alert task to avoid scheduling the same alert task more than once. If an 
     * existing job with the same name already exists, it will be replaced by this later one.
     * <p>
     * Note: this calls deleteJob() on the same JobKey name first to avoid getting a 
     * JobPersistenceException if a JobDetail already exists for this JobKey name.
     * 
     * @param scheduler The scheduler to which the job will be scheduled
     * @param alertTask The alert task for which to schedule its execution
     * @throws SchedulerException if there is a failure to schedule the alert task.
     */
    public static void scheduleJob(
            final Scheduler scheduler, final AlertTask alertTask) throws SchedulerException {
        // Needed to prevent getting a ObjectAlreadyExistsException when attempting to schedule
        // an already-scheduled alert job.
        final String jobName = getJobName(alertTask);
        final JobKey jobKey = new JobKey(jobName, JOB_GROUP_NAME);
        try {
            // Deleting first replaces any pending run of the same alert and database; a failure
            // here is only logged, and scheduling goes on.
            scheduler.deleteJob(jobKey);
        } catch(Exception e) {
            LOGGER.warn("Error deleting AlertTaskJob [jobName={}, groupName={}]: {}", 
                jobName, JOB_GROUP_NAME, e.toString());
        }
        
        final JobDataMap jobDataMap = new JobDataMap();
        // Key must match the one AlertTaskJobListener reads.
        jobDataMap.put("alertTask", alertTask);
        
        final JobBuilder jobBuilder = JobBuilder.newJob(AlertTaskJob.class)
            .withIdentity(jobKey)
            .usingJobData(jobDataMap)
            .storeDurably(false);
        
        final JobDetail jobDetail = jobBuilder.build();
        
        // The listener must already be registered under LISTENER_NAME; this looks it up and
        // registers it again for the alert job group, so tasks are passed on for post-processing.
        final JobListener alertTaskJobListener = 
            scheduler
                .getListenerManager()
                .getJobListener(AlertTaskJobListener.LISTENER_NAME);

        scheduler
            .getListenerManager()
            .addJobListener(alertTaskJobListener, GroupMatcher.groupEquals(JOB_GROUP_NAME));
            
        final Trigger trigger = TriggerBuilder.newTrigger()
            .withIdentity(jobName)
            .startNow()
            .withPriority(-10)
            .build();
            
        try {
            scheduler.scheduleJob(jobDetail, trigger);
        }
        catch(ObjectAlreadyExistsException e) {
            LOGGER.warn("Error scheduling AlertTaskJob [jobName={}]: {}", jobName, e.toString());
        }
    }

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {
        // Only runs the alert; notification happens later, in the listener.
        alertTask.execute();
    }
}
