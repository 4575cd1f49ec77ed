package com.zaltadex.idc.monitor;

import java.util.List;

import org.quartz.Scheduler;
import org.springframework.context.ApplicationListener;

/**
 * The Monitor Manager is responsible for managing all MonitoredObject's Monitor lifecycles.
 * 
 */
public interface MonitorManager extends  ApplicationListener {

    /**
     * Method to start the MonitorManager.
     */
    void start();

    /**
     * Method to shutdown the MonitorManager.
     */
    void shutdown();


    /**
     * Method to set the MonitorFactory.
     * 
     * @param monitorFactory The MonitorFactory.
     */
    void setMonitorFactory(MonitorFactory monitorFactory);


    /**
     * Get the Scheduler used by the MonitorManager. Use this method to handle special
     * Scheduler needs.
     * 
     * @return The Scheduler used by the MonitorManager.
     */
    Scheduler getQuartzScheduler();

    /**
     * Set the Scheduler used by the MonitorManager. It is preferred that the
     * Scheduler is fully configured before setting it. This method will not
     * automatically trigger the Monitors.
     * 
     * @param quartzScheduler The Scheduler used by the MonitorManager.
     */
    void setQuartzScheduler(Scheduler quartzScheduler);


    /**
     * Get a Monitor by its ID. Note that this is usually the same
     * as the MonitoredObject ID that the Monitor references.
     * 
     * @param id The ID of the Monitor.
     * @return The Monitor by its ID. <code>null</code> if
     * there is no Monitor.
     */
    Monitor getMonitorByID(Integer id);

    /**
     * Get all the Monitors.
     * 
     * @return All the Monitors. Evaluates to zero-length array
     * if there are no Monitor's.
     */
    Monitor[] getMonitors();


    /**
     * Indicates if the MonitorManager contains any Monitor's.
     * 
     * @return <code>true</code> if the MonitorManager contains any Monitor's, and <code>false</code> if not.
     */
    boolean containsMonitors();


    /**
     * Method to update Monitor's.
     * 
     * @param monitorObjects The MonitoredObject's that need a Monitor.
     * @param throttledMonitorIds The throttled monitor MonitoredObject ID's.
     */
    void updateMonitors(List monitorObjects, List throttledMonitorIds);


    /**
     * Method to stop and destroy a Monitor.
     * 
     * @param id The ID of the Monitor.
     */
	void destroyMonitor(Integer id);

	/**
	 * Method to start a Monitor.
	 * @param id The ID of the Monitor.
	 */
	void startMonitor(Integer id);

	/**
	 * Method to stop a Monitor.
	 * @param id The ID of the Monitor.
	 */
	void stopMonitor(Integer id);
}
