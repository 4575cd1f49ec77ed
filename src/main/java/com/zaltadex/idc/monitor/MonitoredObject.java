package com.zaltadex.idc.monitor;

import com.zaltadex.idc.monitor.domain.MonitorObjectCommand;
import com.zaltadex.idc.monitor.domain.MonitorObjectStatus;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

import java.util.Collection;
import java.util.Properties;

/**
 * The MonitoredObject interface represents an object
 * that is managed by a Monitor.
 * 
 */
public interface MonitoredObject {


    /**
     * Property names for the command and status entries of a monitored object.
     */
    static final String COMMAND_PROPERTY_NAME = "command";
    
    static final String STATUS_PROPERTY_NAME = "status";
    


    /**
     * Get the MonitoredObject ID.
     * 
     * @return The MonitoredObject ID.
     */
    Integer getId();

    /**
     * Get the MonitoredObject name.
     * 
     * @return The MonitoredObject name.
     */
    String getName();
    
    

    /**
     * Set the Data Access Object.
     * 
     * @param repositoryDao The Data Access Object.
     */
    void setRepositoryDao(RepositoryDao repositoryDao);
    
    /**
     * Get the Data Access Object.
     * 
     * @return The Data Access Object.
     */
    RepositoryDao getRepositoryDao();
    

    
    /**
     * Set the Parameter Service.
     * 
     * @param parameterService The Parameter Service.
     */
    void setParameterService(IgniteParameterService parameterService);
    
    /**
     * Get the Parameter Service.
     * 
     * @return The Parameter Service.
     */
    IgniteParameterService getParameterService();
    

    
    /**
     * Get the command data.
     * 
     * @return The command.
     */
    MonitorObjectCommand getCommand();

    /**
     * Update the command data for the MonitoredObject.
     * 
     * @param command The command.
     */
    void updateCommand(MonitorObjectCommand command);
    
    
    
    /**
     * Get the MonitoredObject current status.
     * 
     * @return The current status.
     */
    MonitorObjectStatus getStatus();

    /**
     * Update the current status of the MonitoredObject.
     * 
     * @param status The MonitoredObject status.
     */
    void updateStatus(MonitorObjectStatus status);


    
    /**
     * Check the MonitorObject schedule to see if the MonitorObject is blacked out.
     * 
     * @return <code>true</code> if the MonitorObject is blacked out, and <code>false</code> if not.
     */
    boolean isBlackedOut();
    
    
    /**
     * Indicates whether or not to run the Monitor for the MonitoredObject 
     * based off the state MonitorObject.
     * 
     * @return <code>true</code> if the Monitor should run, and <code>false</code> if not.
     */
    boolean isMonitorSetToRun();

    
    /**
     * Update the MonitoredObject configuration Properties.
     * 
     * @param monitoredObjectProperties The properties.
     */
    void updateMonitoredObjectProperties(Properties monitoredObjectProperties);

    /**
     * Get the MonitoredObject configuration Properties.
     * @return The MonitoredObject Properties.
     */
    Properties getMonitoredObjectProperties();

    
    /**
     * Get the Parameter for the MonitoredObject.
     * 
     * @param parameter The Parameter.
     * @return The Parameter value.
     */
    ParameterValue getParameter(Parameter parameter);

    /**
     * Update the Parameter for the MonitoredObject.
     * 
     * @param parameter The Parameter.
     * @param parameterValue The Parameter value.
     */
    void updateParameter(Parameter parameter, ParameterValue parameterValue);

    /**
     * Get all the available configuration Parameters
     * for the MonitoredObject.
     * 
     * @return The available configuration Parameters.
     */
    Collection<Parameter> getParameters();
}
