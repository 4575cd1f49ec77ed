package com.zaltadex.idc.monitor;

import java.util.Date;

import org.quartz.Scheduler;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.SmartLifecycle;

/**
 * A Monitor is responsible for managing the execution of a monitored
 * object.
 * 
 */
public interface Monitor extends  ApplicationContextAware, ApplicationEventPublisherAware, SmartLifecycle {

    /**
     * Get the Monitor ID. This is usually the monitored object ID.
     * 
     * @return The Monitor ID.
     */
    Integer getId();

    /**
     * Get the Monitor name. This is usually the monitored object name.
     * 
     * @return The Monitor name.
     */
    String getName();

    /**
     * Get the ConfigurableApplicationContext for the Monitor. 
     * 
     * @return The ConfigurableApplicationContext for the Monitor. 
     */
    ConfigurableApplicationContext getApplicationContext();

    /**
     * Get the Scheduler used by the Monitor.
     * 
     * @return The Scheduler used by the Monitor. 
     */
    Scheduler getQuartzScheduler();

    /**
     * Set the Scheduler used by the Monitor.
     * 
     * @param quartzScheduler The Scheduler used by the Monitor. 
     */
    void setQuartzScheduler(Scheduler quartzScheduler);

    /**
     * Get the MonitorObject.
     * 
     * @return The MonitorObject.
     */
    MonitoredObject getMonitoredObject();
    
    /**
     * Set the MonitorObject.
     * 
     * @param monitorObject The MonitorObject.
     */
    void setMonitoredObject(MonitoredObject monitorObject);

    
    /**
     * Method to initialize the Monitor.
     */
    void init();

    /**
     * Method to destroy the Monitor.
     */
    void destroy();

    /**
     * Get the Monitor state.
     * 
     * @return The Monitor state.
     */
    MonitorState getState();

    /**
     * Set the Monitor state.
     * 
     * @param state The Monitor state.
     */
    void setState(MonitorState state);

    /**
     * Method to check the health of a Monitor.
     * 
     * @return <code>true</code> if the Monitor is healthy, and <code>false</code>
     * if it is not.
     */
    boolean isHealthy();
    
    /**
     * Indicates if the Monitor is initializing.
     * 
     * @return <code>true</code> if the Monitor is initializing, <code>false</code> if not.
     */
    boolean isInitializing();
    
    /**
     * Indicates if the Monitor is starting.
     * 
     * @return <code>true</code> if the Monitor is starting, <code>false</code> if not.
     */
    boolean isStarting();
    
    /**
     * Indicates if the Monitor is stopping.
     * 
     * @return <code>true</code> if the Monitor is stopping, <code>false</code> if not.
     */
    boolean isStopping();
    
    /**
     * Indicates if the Monitor has been stopped.
     * 
     * @return <code>true</code> if the Monitor has been stopped, <code>false</code> if not.
     */
    boolean isStopped();
    
    /**
     * Indicates if the Monitor has been destroyed.
     * 
     * @return <code>true</code> if the Monitor has been destroyed, <code>false</code> if not.
     */
    boolean isDestroyed();
    
    /**
     * Indicates if the Monitor has encountered an error condition.
     * 
     * @return <code>true</code> if the Monitor has encountered an error condition, <code>false</code> if not.
     */
    boolean isErrored();

    /**
     * Get the job group associated with the Monitor.
     * 
     * @return The job group associated with the Monitor.
     */
    String getMonitorJobGroup();

    /**
     * Set the job group associated with the Monitor.
     * 
     * @param monitorJobGroup The job group associated with the Monitor.
     */
    void setMonitorJobGroup(String monitorJobGroup);

    /**
     * Method to log an exception.
     * The optional context parameter can be used to give
     * additional information about the exception, 
     * especially useful when rethrowing exceptions.
     * 
     * @param e The exception.
     * @param context The context of the exception.
     */
    void logException(Throwable e, String context);

    /**
     * Try to lock the Monitor.
     * 
     * @return <code>true</code> if the lock was 
     * acquired, and <code>false</code> otherwise.
     */
    boolean tryLock();

    /**
     * Unlock the Monitor.
     */
    void unlock();
    
    
    /**
     * Notification that a job has completed.
     * 
     * @param jobName The name of the job.
     */
    void jobCompleted(String jobName);
    
    /**
     * Register a Job's timeout value, in seconds.
     * 
     * @param jobName The name of the job.
     * @param jobTimeout The job timeout value in seconds.
     */
    void registerJobTimeout(String jobName, Integer jobTimeout);
    

    /**
     * Get the last exception message.
     * 
     * @return The last exception message.
     */
    String getLastExceptionMessage();

    /**
     * Get the last exception date.
     * 
     * @return The last exception date.
     */
    Date getLastExceptionTime();

    /**
     * Get the last exception count.
     * 
     * @return The last exception count.
     */
    long getLastExceptionCount();



    /**
     * Update the MonitoredObject with new data
     * if the Monitor does not have a reference to it.
     * 
     * @param monitoredObject The monitored object to update.
     */
    void updateMonitoredObject(MonitoredObject monitoredObject);


    /**
     * Method to clear the state of any monitor flags if they have been set.
     */
    void clearFlags();
}
