package com.zaltadex.idc.monitor;

import com.zaltadex.idc.repo.RepositoryMonitor;

/**
 * Monitor factories are responsible for creating {@link Monitor} implementations
 * for all executable monitored objects.
 * 
 */
public interface MonitorFactory {


    /**
     * Set the Repository Monitor.
     * 
     * @param repositoryMonitor The Repository Monitor.
     */
    void setRepositoryMonitor(RepositoryMonitor repositoryMonitor);


    /**
     * Method to create a Monitor for a MonitoredObject.
     * 
     * @param monitoredObject The MonitoredObject.
     * @return The Monitor for the MonitoredObject.
     * @throws Exception If there is an error.
     */
    Monitor createMonitor(MonitoredObject monitoredObject) throws Exception;
}
