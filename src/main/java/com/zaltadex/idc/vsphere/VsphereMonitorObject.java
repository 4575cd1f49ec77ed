/*
 * Presents one vSphere server record as a monitored object, taking its id and name from that
 * record and its command, status and version from a Properties set. The constructor sends the
 * properties through updateMonitoredObjectProperties. That method turns the "command" and "status"
 * text into enum values, using UNKNOWN when the text is blank. updateCommand and updateStatus
 * write to convDao first and change the in-memory value only if that write succeeds.
 * isMonitorSetToRun joins the command with the blackout flag. The list of monitored entities is
 * replaced as a whole and handed out as copies.
 */
package com.zaltadex.idc.vsphere;

import com.zaltadex.idc.monitor.AbstractMonitoredObject;
import com.zaltadex.idc.monitor.domain.MonitorObjectCommand;
import com.zaltadex.idc.monitor.domain.MonitorObjectStatus;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.vsphere.dao.ConvDao;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.StringUtils;

/**
 * Represents a VSphere server to monitor
 *
 */
public class VsphereMonitorObject extends AbstractMonitoredObject {
    /**
     * Key that getVersion looks up in the stored monitored-object properties.
     */
    public static final String VERSION_PROPERTY_NAME = "version";

    /**
     * Used by updateCommand and updateStatus, so setConvDao must be called before either of them.
     */
    private ConvDao convDao;

    /**
     * Set from the "command" property, or UNKNOWN when that property is absent or blank.
     */
    private MonitorObjectCommand command;

    private MonitorObjectStatus status;

    private VSphereServer vSphereServer;

    private boolean isBlackedOut;
    
    private Map vSphereServerParameterMap = new ConcurrentHashMap();
    
    /**
     * A list of managed entities being monitored for this VSphereServer.
     */
    private final List monitoredEntities = new ArrayList();

    public VsphereMonitorObject() {
    }

    public VsphereMonitorObject(VSphereServer vSphereServer, Properties properties) {
        this.vSphereServer = vSphereServer;
        // Calls this class's override, so command and status are parsed from the same properties
        // the base class receives.
        updateMonitoredObjectProperties(properties);
    }

    public void setConvDao(ConvDao convDao) {
        this.convDao = convDao;
    }

    public VSphereServer getVsphereServer() {
        return vSphereServer;
    }

    @Override
    public Integer getId() {
        // Id and name come from the server record, not from the properties.
        return vSphereServer.getId();
    }

    @Override
    public String getName() {
        return vSphereServer.getName();
    }

    public String getVersion() {
        // Returns null when the properties hold no "version" entry.
        return getMonitoredObjectProperties().getProperty(VERSION_PROPERTY_NAME);
    }

    @Override
    public void updateMonitoredObjectProperties(Properties properties) {
        // Hands the properties to the base class before command and status are derived from them.
        super.updateMonitoredObjectProperties(properties);

        String commandProperty = properties.getProperty("command");

        // hasText rejects null, empty and whitespace-only values, so a property of "  " yields
        // UNKNOWN.
        if (StringUtils.hasText(commandProperty)) {
            command = MonitorObjectCommand.fromString(commandProperty);
        } else {
            command = MonitorObjectCommand.UNKNOWN;
        }

        String statusProperty = properties.getProperty("status");

        if (StringUtils.hasText(statusProperty)) {
            status = MonitorObjectStatus.fromString(statusProperty);
        } else {
            status = MonitorObjectStatus.UNKNOWN;
        }
    }

    @Override
    public MonitorObjectCommand getCommand() {
        return command;
    }

    @Override
    public void updateCommand(MonitorObjectCommand command) {
        try {
            // Persist first; if the DAO throws, the assignment below is skipped and the previous
            // command stays in memory.
            convDao.setMonitoredVsphereCommand(getId(), command);
            this.command = command;
            logger.debug("Command on monitored vSphere server id [{}] updated to [{}]", getId(), command);
        } catch (Exception e) {
            // The exception is passed twice: once to fill the third placeholder and once as the
            // trailing throwable, so SLF4J also logs its stack trace.
            logger.warn("Unable to set the command [{}] for vsphere server [{}]: {}", command, getName(), e, e);
        }
    }

    @Override
    public MonitorObjectStatus getStatus() {
        return status;
    }

    @Override
    public void updateStatus(MonitorObjectStatus status) {
        try {
            // Same order as updateCommand: a failed write leaves the old status in memory.
            convDao.setMonitoredVsphereStatus(getId(), status);
            this.status = status;
            logger.debug("Status on monitored vSphere server id [{}] updated to [{}]", getId(), status);
        } catch (Exception e) {
            logger.warn("Unable to set the status [{}] for vsphere server [{}]: {}", status, getName(), e, e);
        }
    }

    @Override
    public boolean isBlackedOut() {
        return this.isBlackedOut;
    }

    @Override
    public boolean isMonitorSetToRun() {
        // For example, START with no blackout gives true, START during a blackout gives false, and
        // any other command gives false.
        return command.equals(MonitorObjectCommand.START) && !isBlackedOut();
    }

    /**
     * Returns a copy of the list of monitored entities.  Copies to avoid problems that could be caused by
     * externals changing the list.
     */
    public List getMonitoredEntities() {
        return new ArrayList(monitoredEntities);
    }

    /**
     * @param entities collection of discovered entities
     */
    public void updateMonitoredEntities(List entities) {
        // Clears before adding, so passing null empties the list instead of failing.
        monitoredEntities.clear();
        if (entities != null) {
            monitoredEntities.addAll(entities);
        }
    }

    /**
     * @return monitoring parameter scope
     */
    @Override
    public ParameterScope getParameterScope() {
        return ParameterScope.VSPHERESERVER;
    }

    /**
     * @return vsphere monitoring parameters
     */
    @Override
    public Collection<Parameter> getParameters() {
        return Parameter.getVsphereParameters();
    }
}
