package com.zaltadex.idc.monitor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;

/**
 * Monitor JobDetail factory bean that allows a Monitor's parameters
 * to be examined after they have been set. This class also allows a Monitor
 * task timeout value to be set that will be used in monitor health
 * checks. If a task and its trigger has not completed in the specified
 * time frame, then the Monitor is reported as unhealthy.
 * 
 */
public class MonitorJobDetailBean extends JobDetailFactoryBean implements InitializingBean {


    /**
     * The Monitor to register the task timeout value with.
     */
    private Monitor monitor;

    /**
     * The task timeout value, in seconds.
     */
    private Integer jobTimeout;




    /**
     * Get the Monitor.
     * 
     * @return The Monitor.
     */
    public Monitor getMonitor() {
        return monitor;
    }

    /**
     * Set the Monitor.
     * 
     * @param monitor The Monitor.
     */
    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }



    /**
     * Get the Job timeout value.
     * 
     * @return The Job timeout value.
     */
    public Integer getJobTimeout() {
        return jobTimeout;
    }

    /**
     * Set the Job timeout value.
     * 
     * @param taskTimeout The Job timeout value.
     */
    public void setJobTimeout(Integer taskTimeout) {
        this.jobTimeout = taskTimeout;
    }






    /**
     * Registers the job timeout with the monitor once Spring has set all properties.
     */
    public void afterPropertiesSet() {

        // Must run first so getObject returns the built JobDetail whose key name is used below.
        super.afterPropertiesSet();

        if (getJobTimeout() != null) {
            // The timeout is keyed by job name, matching the name reported to jobCompleted; a
            // monitor must be set when a timeout is given.
            monitor.registerJobTimeout(getObject().getKey().getName(), getJobTimeout());
        }

    }

}
