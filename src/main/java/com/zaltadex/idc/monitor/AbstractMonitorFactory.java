/*
 * Base class for monitor factories. It holds the repository monitor passed to
 * setRepositoryMonitor, so that subclasses can reach it through getRepositoryMonitor while they
 * build monitors in createMonitor.
 */
package com.zaltadex.idc.monitor;

import com.zaltadex.idc.repo.RepositoryMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMonitorFactory implements MonitorFactory {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    
    /**
     * This is null until setRepositoryMonitor is called, and the getter returns it unchanged.
     */
    private RepositoryMonitor repositoryMonitor;

    
    
    /**
     * {@inheritDoc}
     */
    public void setRepositoryMonitor(RepositoryMonitor repositoryMonitor) {
        this.repositoryMonitor = repositoryMonitor;
    }


    /**
     * Get the Repository Monitor.
     * 
     * @return The Repository Monitor.
     */
    public RepositoryMonitor getRepositoryMonitor() {
        return repositoryMonitor;
    }


    
    public abstract Monitor createMonitor(MonitoredObject monitoredObject) throws Exception;

}
