package com.zaltadex.idc.monitor;

import com.zaltadex.ignite.common.utils.QuartzUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Base Monitor holding lifecycle state, scheduler and job health bookkeeping; subclasses supply
 * the lifecycle and exception tracking.
 */
public abstract class AbstractMonitor implements Monitor {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The number of times a monitor will attempt to wait for the monitor jobs
     * to complete before stopping.
     */
    private static final int WAIT_FOR_JOB_COMPLETION_RETRIES = 1000;

    /**
     * The amount of time, in milliseconds, a monitor will wait between retries
     * for the monitor jobs to complete before stopping.
     */
    private static final long WAIT_FOR_JOB_COMPLETION_MILLIS = 1000;


    /**
     * The application context for this Monitor.
     */
    private ConfigurableApplicationContext applicationContext;

    private ApplicationEventPublisher applicationEventPublisher;


    /**
     * The current state of the Monitor.
     */
    private MonitorState state;

    /**
     * The monitored object that the Monitor manages.
     */
    private MonitoredObject monitoredObject;

    /**
     * The Quartz scheduler used for monitor jobs.
     */
    private Scheduler quartzScheduler;

    /**
     * The job group used when creating Monitor Jobs
     * and used for removing jobs from the JobStore.
     */
    private String monitorJobGroup;


    /**
     * A monitor lock used to manage stopping a Monitor
     * that has an error.
     */
    private Lock monitorLock = new ReentrantLock();

    /**
     * Job timeout values, in seconds, to determine if a job 
     * is not progressing or late. If the difference between
     * the current time and the time the job was last run
     * exceeds the set value, then the job may not be running,
     * is not running, or is running late.
     */
    private Map jobTimeouts = new ConcurrentHashMap();

    /**
     * The last date a job has run.
     */
    private Map lastJobCompletionDates;



    /**
     * {@inheritDoc}
     */
    public ConfigurableApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * {@inheritDoc}
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The cast fails with ClassCastException if the supplied context is not configurable.
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }

    /**
     * {@inheritDoc}
     */
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }
    
    /**
     * Get the ApplicationEventPublisher.
     * 
     * @return The ApplicationEventPublisher for the Monitor.
     */
    public ApplicationEventPublisher getApplicationEventPublisher() {
        return applicationEventPublisher;
    }


    /**
     * {@inheritDoc}
     */
    public void setMonitoredObject(MonitoredObject monitoredObject) {
        this.monitoredObject = monitoredObject;
    }

    /**
     * {@inheritDoc}
     */
    public MonitoredObject getMonitoredObject() {
        return monitoredObject;
    }

    /**
     * {@inheritDoc}
     */
    public Scheduler getQuartzScheduler() {
        return quartzScheduler;
    }

    /**
     * {@inheritDoc}
     */
    public void setQuartzScheduler(Scheduler quartzScheduler) {
        this.quartzScheduler = quartzScheduler;
    }

    /**
     * {@inheritDoc}
     */
    public MonitorState getState() {
        return state;
    }

    /**
     * {@inheritDoc}
     */
    public void setState(MonitorState state) {
        this.state = state;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isDestroyed() {
        return state == MonitorState.DESTROYED;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isErrored() {
        return state == MonitorState.ERRORED;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isInitializing() {
        return state == MonitorState.INITIALIZING;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isStarting() {
        return state == MonitorState.STARTING;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isStopped() {
        return state == MonitorState.STOPPED;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isStopping() {
        return state == MonitorState.STOPPING;
    }
    
    
    /**
     * {@inheritDoc}
     */
    public boolean isRunning() {
        return state == MonitorState.STARTED;
    }



    /**
     * {@inheritDoc}
     */
    public String getMonitorJobGroup() {
        return monitorJobGroup;
    }

    /**
     * {@inheritDoc}
     */
    public void setMonitorJobGroup(String monitorJobGroup) {
        this.monitorJobGroup = monitorJobGroup;
    }


    /**
     * {@inheritDoc}
     */
    public Integer getId() {
        // Requires a monitored object to be set, otherwise this throws NullPointerException.
        return getMonitoredObject().getId();
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return getMonitoredObject().getName();
    }



    /**
     * {@inheritDoc}
     */
    public boolean tryLock() {
        // Non-blocking so that only one failing job thread stops the monitor; others skip the
        // stop.
        return monitorLock.tryLock();
    }
    
    /**
     * {@inheritDoc}
     */
    public void unlock() {
        // Must only be called by the thread that holds the lock, or ReentrantLock throws
        // IllegalMonitorStateException.
        monitorLock.unlock();
    }


    /**
     * {@inheritDoc}
     */
    public void jobCompleted(String jobName) {
        // Requires lastJobCompletionDates to be set first; it has no default and a null map throws
        // here.
        getLastJobCompletionDates().put(jobName, new Date());
    }
    

    
    /**
     * Get the Map of Job Completion/Timeout Dates.
     * 
     * @return The Map of Job Completion/Timeout Dates.
     */
    public Map getLastJobCompletionDates() {
        return lastJobCompletionDates;
    }

    /**
     * Set the job completion/timeout date.
     * 
     * @param lastJobCompletionDates The job completion/timeout date.
     */
    public void setLastJobCompletionDates(Map lastJobCompletionDates) {
        this.lastJobCompletionDates = lastJobCompletionDates;
    }

    /**
     * Get the last job completion date.
     * 
     * @param jobName The name of the job to get the last completion.
     * @return The last job completion date.
     */
    protected Date getLastJobCompletionDate(String jobName) {
        return (Date) getLastJobCompletionDates().get(jobName);
    }

    /**
     * Set the last job completion date.
     * 
     * @param jobName The name of the job to get the last completion.
     * @param date The job completion date.
     */
    protected void setLastJobCompletionDate(String jobName, Date date) {
        getLastJobCompletionDates().put(jobName, date);
    }

    /**
     * Initialize the job completion dates.
     */
    protected void initializeJobCompletion() {
        Date now = new Date();
        // Stamps every registered job with the same start time so each gets its full tolerance
        // before isHealthy can fail it.
        Iterator entries = getJobTimeouts().entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            setLastJobCompletionDate((String) entry.getKey(), now);
        }
    }
    
    
    /**
     * Get the Map of Job Timeouts.
     * 
     * @return The Map of Job Timeouts.
     */
    public Map getJobTimeouts() {
        return jobTimeouts;
    }

    /**
     * Set the Job Timeouts.
     * 
     * @param jobTimeouts The job timeouts.
     */
    public void setJobTimeouts(Map jobTimeouts) {
        this.jobTimeouts = jobTimeouts;
    }

    /**
     * {@inheritDoc}
     */
    public void registerJobTimeout(String jobName, Integer jobTimeout) {
        getJobTimeouts().put(jobName, jobTimeout);
    }


    /**
     * {@inheritDoc}
     */
    public boolean isHealthy() {
        
        // A monitor that is not in STARTED is reported healthy, so stopped or errored monitors
        // never fail this check.
        if (!isRunning()) {
            return true;
        }
        
        Iterator entries = getJobTimeouts().entrySet().iterator();
        while (entries.hasNext()) {
            
            Map.Entry entry = (Map.Entry) entries.next();
            
            Integer jobTolerance = (Integer) entry.getValue();
            String jobName = (String) entry.getKey();
            
            Date lastJobCompletionDate = getLastJobCompletionDate(jobName);
            // A registered job with no completion date fails health immediately, which is why
            // initializeJobCompletion should run on start.
            if (lastJobCompletionDate == null) {
                // There is an issue because the monitor has not built all 
                // of its jobs after starting.
                logger.warn("The job [{}] has not been created.", jobName);
                return false;
            }
            
            long currentTime = System.currentTimeMillis();
            long lastTime = lastJobCompletionDate.getTime();
            long diffTime = currentTime - lastTime;
            // Integer division truncates; 2999 ms is 2 seconds, so a job is late only once a full
            // second beyond tolerance has passed.
            long elapsedSeconds = diffTime /1000;
            logger.trace("Job {} last run {} tolerance is {}", new Object[] {jobName, elapsedSeconds, jobTolerance});

            // Both the jobTolerance value and elapsedSeconds are in seconds.
            if (elapsedSeconds > jobTolerance) {
                logger.warn("The job [{}] has not been run in [{}] seconds, and its tolerance is set for [{}].", new Object[] {jobName, elapsedSeconds, jobTolerance} );
                return false;
            }
        }
        
        return true;
    }
    


    /**
     * Pause the Monitor Scheduler.
     * 
     * @param waitForJobs Whether to wait for all the monitor jobs to complete.
     */
    protected void pauseScheduler(boolean waitForJobs) {
        try {
            if (quartzScheduler != null) {
                // Standby stops new triggers firing first, so the wait below is not extended by
                // jobs starting meanwhile.
                quartzScheduler.standby();
                
                if (waitForJobs) {
                    waitForJobsToComplete();
                }
            }
            
        } catch (SchedulerException se) {
            // Scheduler errors are logged and swallowed, so callers cannot tell whether the pause
            // succeeded.
            logger.warn(se.getMessage(), se);
        }
    }


    /**
     * Method to wait for a set period of time until all the monitor's jobs
     * have been completed.
     * 
     * @return <code>true</code> if all monitor jobs have completed in the 
     * time interval, and <code>false</code> if not.
     * @throws SchedulerException If there is an error.
     */
    private boolean waitForJobsToComplete() throws SchedulerException {
        // 1000 retries of 1000 ms bounds the wait at roughly 1000 seconds.
        return waitForJobsToComplete(WAIT_FOR_JOB_COMPLETION_RETRIES, WAIT_FOR_JOB_COMPLETION_MILLIS);
    }

    /**
     * Method to wait for a set period of time until all the monitor's jobs
     * have been completed.
     *
     * @param retries The number of times to retry before stopping no matter if the jobs are finished or not.
     * @param retryTime The amount of time, in milliseconds, to sleep between retries.
     * @return <code>true</code> if all monitor jobs have completed in the
     * time interval, and <code>false</code> if not.
     * @throws SchedulerException If there is an error.
     */
    private boolean waitForJobsToComplete(int retries, long retryTime) throws SchedulerException {

        List currentlyExecutingJobs = QuartzUtils.getCurrentlyExecutingJobs(quartzScheduler);
        int attempts = 0;

        // A null list counts as no running jobs; attempts is incremented only while jobs remain,
        // capping sleeps at retries.
        while (currentlyExecutingJobs != null && (!currentlyExecutingJobs.isEmpty()) && (attempts++ < retries)) {
            if (attempts == 1) {
                logger.trace("Waiting for jobs {} to complete.", currentlyExecutingJobs);
            }

            try {
                // Interrupts are swallowed and the loop continues, so an interrupted wait still
                // runs to completion or the retry limit.
                Thread.sleep(retryTime);
            } catch (InterruptedException e) {
            }

            currentlyExecutingJobs = QuartzUtils.getCurrentlyExecutingJobs(quartzScheduler);
        }

        // Re-queries the scheduler, so the result reflects jobs running after the final sleep, not
        // the last list read.
        return 0 == getNumCurrentlyExecutingJobs();
    }

    /**
     * Method to get the numbers of currently executing jobs.
     * 
     * @return the numbers of currently executing jobs.
     * @throws SchedulerException If there is an error.
     */
    private int getNumCurrentlyExecutingJobs() throws SchedulerException {
        
        int numCurrentlyExecutingJobs = 0;

        List currentlyExecutingJobs = QuartzUtils.getCurrentlyExecutingJobs(quartzScheduler);
        // A null list from the scheduler is treated as zero running jobs.
        if (currentlyExecutingJobs != null) {
            numCurrentlyExecutingJobs = currentlyExecutingJobs.size();
        }
        
        return numCurrentlyExecutingJobs;
    } 



    /**
     * {@inheritDoc}
     */
    public abstract void logException(Throwable throwable, String context);
    
    /**
     * {@inheritDoc}
     */
    public abstract String getLastExceptionMessage();
    
    /**
     * {@inheritDoc}
     */
    public abstract Date getLastExceptionTime();
    
    /**
     * {@inheritDoc}
     */
    public abstract long getLastExceptionCount();
    

    /**
     * {@inheritDoc}
     */
    public abstract void clearFlags();


    /**
     * {@inheritDoc}
     */
    public abstract void init();


    /**
     * {@inheritDoc}
     */
    public abstract void start();

    /**
     * {@inheritDoc}
     */
    public abstract void stop();


    /**
     * {@inheritDoc}
     */
    public abstract void destroy();


    /**
     * Event notification method for state changes.
     * 
     * @param state The current monitor state.
     */
    public abstract void eventNotification(MonitorState state);
}
