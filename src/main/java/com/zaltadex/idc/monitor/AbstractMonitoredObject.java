/*
 * Base class for monitored objects. It holds the shared collaborators (a repository DAO, a
 * parameter service and a Properties set), while subclasses supply the identity, command, status,
 * schedule checks and parameter scope. Parameter reads and writes go through the parameter
 * service, keyed by the subclass's parameter scope and id, so the service must be set before
 * getParameter or updateParameter is called. Replacing the properties empties the old Properties
 * object in place.
 */
package com.zaltadex.idc.monitor;

import com.zaltadex.idc.monitor.domain.MonitorObjectCommand;
import com.zaltadex.idc.monitor.domain.MonitorObjectStatus;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

import java.util.Collection;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMonitoredObject implements MonitoredObject {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    
    private RepositoryDao repositoryDao;
    
    private IgniteParameterService parameterService;
    
    /**
     * This is null until updateMonitoredObjectProperties is first called.
     * getMonitoredObjectProperties returns this same object, so callers see later changes made to
     * it.
     */
    private Properties monitoredObjectProperties;



    /**
     * {@inheritDoc}
     */
    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    /**
     * {@inheritDoc}
     */
    public RepositoryDao getRepositoryDao() {
        return repositoryDao;
    }

    
    /**
     * {@inheritDoc}
     */
    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    /**
     * {@inheritDoc}
     */
    public IgniteParameterService getParameterService() {
        return parameterService;
    }


    
    /**
     * {@inheritDoc}
     */
    public Properties getMonitoredObjectProperties() {
        return monitoredObjectProperties;
    }
    
    /**
     * {@inheritDoc}
     */
    public void updateMonitoredObjectProperties(Properties monitoredObjectProperties) {

        // Make sure that the current properties are cleared. 
        if (this.monitoredObjectProperties != null && this.monitoredObjectProperties != monitoredObjectProperties) {
            // Only a different object is cleared, because passing the same instance again would
            // otherwise empty the properties that are being set. Clearing mutates the old object,
            // so any caller still holding it sees it empty.
            this.monitoredObjectProperties.clear();
            this.monitoredObjectProperties = null;
        }
        
        // Null is accepted here: the old properties are emptied and the getter then returns null.
        this.monitoredObjectProperties = monitoredObjectProperties;
    }

    
    
    
    /**
     * {@inheritDoc}
     */
    public abstract Integer getId();
    
    /**
     * {@inheritDoc}
     */
    public abstract String getName();
    
    
    /**
     * {@inheritDoc}
     */
    public abstract MonitorObjectCommand getCommand();
    
    /**
     * {@inheritDoc}
     */
    public abstract void updateCommand(MonitorObjectCommand command);

    /**
     * {@inheritDoc}
     */
    public abstract MonitorObjectStatus getStatus();
    
    /**
     * {@inheritDoc}
     */
    public abstract void updateStatus(MonitorObjectStatus status);

    
    /**
     * {@inheritDoc}
     */
    public abstract boolean isBlackedOut();
    
    
    /**
     * {@inheritDoc}
     */
    public abstract boolean isMonitorSetToRun();


    
    /**
     * Get the Parameter Scope.
     * 
     * @return The Parameter Scope.
     */
    public abstract ParameterScope getParameterScope();
    
    
    /**
     * {@inheritDoc}
     */
    public ParameterValue getParameter(Parameter parameter) {
        // Delegates to the parameter service with this object's scope and id. If no service was
        // set, this throws a NullPointerException.
        return getParameterService().getParameterValue(parameter, getParameterScope(), getId());
    }
    
    /**
     * {@inheritDoc}
     */
    public void updateParameter(Parameter parameter, ParameterValue parameterValue) {
        // Writes under the same scope and id pair that getParameter reads, so both methods address
        // the same stored value.
        getParameterService().updateParameterValue(parameter, parameterValue, getParameterScope(), getId());
    }

    /**
     * {@inheritDoc}
     */
    public abstract Collection<Parameter> getParameters();

}
