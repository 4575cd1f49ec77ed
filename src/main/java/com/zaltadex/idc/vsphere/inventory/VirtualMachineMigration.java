package com.zaltadex.idc.vsphere.inventory;

import com.zaltadex.idc.vsphere.events.VSphereEventInfo;
import com.zaltadex.idc.vsphere.events.VSphereInventoryEventType;

/**
 * Contains Virtual Machine migration information processed from vCenter events
 */
public class VirtualMachineMigration {

    /**
     * Identifier for the virtual machine that was migrated
     */
    private Long vmId;

    /**
     * Managed Object id for the virtual machine that was migrated
     */
    private String vmMobjId;

    /**
     * Name for the virtual machine that was migrated, can be null if not known
     */
    private String vmName;

    /**
     * Identifier of the host to which the virtual machine was migrated
     */
    private Long toHostId;

    /**
     * Managed Object id of the host to which the virtual machine was migrated
     */
    private String toHostMobjId;

    /**
     * Name of the host to which the virtual machine was migrated, can be null if not known
     */
    private String toHostName;

    /**
     * Identifier of the host from which the virtual machine was migrated
     */
    private Long fromHostId;

    /**
     * Managed Object id of the host from which the virtual machine was migrated
     */
    private String fromHostMobjId;

    /**
     * Name of the host from which the virtual machine was migrated, can be null if not known
     */
    private String fromHostName;

    /**
     * Time at which the migration took place
     */
    private long migrationTime;

    /**
     * This constructor is called to construct a {@link VirtualMachineMigration} using information
     * contained in an event info object
     *
     * @param eventInfo {@link VSphereEventInfo} holding migration information
     */
    public VirtualMachineMigration(VSphereEventInfo eventInfo) {
        // Only migrated events carry the source and destination host fields read below, so any
        // other type is rejected.
        if (eventInfo.getInventoryEventType() != VSphereInventoryEventType.MIGRATED) {
            throw new IllegalArgumentException("Event is not an Inventory Migrated event");
        }

        vmId = eventInfo.getVmEntityId();
        vmMobjId = eventInfo.getVmMobjId();
        vmName = eventInfo.getVmName();
        toHostId = eventInfo.getHostEntityId();
        toHostMobjId = eventInfo.getHostMobjId();
        toHostName = eventInfo.getHostName();
        // The event's host fields name the destination, while the source-host fields name where
        // the machine came from.
        fromHostId = eventInfo.getSourceHostEntityId();
        fromHostMobjId = eventInfo.getSourceHostMobjId();
        fromHostName = eventInfo.getSourceHostName();
        // getCreated must not be null here, or construction fails with NullPointerException.
        migrationTime = eventInfo.getCreated().getTimeInMillis();
    }

    /**
     * Constructor used to construct an instance from the virtual machine information; the host
     * information can be specified afterwards
     *
     * @param vmId Virtual Machine identifier
     * @param vmMobjId Virtual Machine Managed Object identifier
     * @param vmName Virtual Machine name
     * @param migrationTime Date/Time at which migration occurred, in milliseconds since epoch
     */
    public VirtualMachineMigration(Long vmId, String vmMobjId, String vmName, long migrationTime) {
        // Host fields stay null until setDestinationHostInformation and setSourceHostInformation
        // are called.
        this.vmId = vmId;
        this.vmMobjId = vmMobjId;
        this.vmName = vmName;
        this.migrationTime = migrationTime;
    }

    /**
     * This method will be used to retrieve the identifier of the virtual machine that was migrated
     *
     * @return {@link Long} containing the identifier of the virtual machine
     */
    public Long getVmId() {
        return vmId;
    }

    /**
     * This method will be used to retrieve the Managed Object id of the virtual machine that was
     * migrated
     *
     * @return {@link String} containing the managed object identifier of the virtual machine
     */
    public String getVmMobjId() {
        return vmMobjId;
    }

    /**
     * This method will be used to retrieve the name of the virtual machine that was migrated
     *
     * @return name of the virtual machine, if known
     */
    public String getVmName() {
        return vmName;
    }

    /**
     * This method will be used to specify the information for the host to which the virtual
     * machine was migrated
     *
     * @param toHostId Host Entity id
     * @param toHostMobjId Managed Object id of host
     * @param toHostName name of host
     */
    public void setDestinationHostInformation(Long toHostId, String toHostMobjId,
        String toHostName) {
        this.toHostId = toHostId;
        this.toHostMobjId = toHostMobjId;
        this.toHostName = toHostName;
    }

    /**
     * This method will be used to retrieve the host id of the host to which the virtual machine
     * was migrated
     *
     * @return {@link Long} containing the identifier of the host, null if not known
     */
    public Long getDestinationHostId() {
        return toHostId;
    }

    /**
     * This method will be used to retrieve the managed object id of the host to which the virtual
     * machine was migrated
     *
     * @return {@link String} containing the managed object identifier of the host, null if not
     *         known
     */
    public String getDestinationHostMobjId() {
        return toHostMobjId;
    }

    /**
     * This method will be used to retrieve the name of the host to which the virtual machine
     * was migrated
     *
     * @return name of the destination host
     */
    public String getDestinationHostName() {
        // The name getters never return null, so they suit log text; use the id and mobj id
        // getters to tell whether the host is known.
        return toHostName != null ? toHostName : "unknown";
    }

    /**
     * This method will be used to specify the information for the host from which the virtual
     * machine was migrated
     *
     * @param fromHostId Host Entity id
     * @param fromHostMobjId Managed Object id of host
     * @param fromHostName name of host
     */
    public void setSourceHostInformation(Long fromHostId, String fromHostMobjId,
        String fromHostName) {
        this.fromHostId = fromHostId;
        this.fromHostMobjId = fromHostMobjId;
        this.fromHostName = fromHostName;
    }

    /**
     * This method will be used to retrieve the host id of the host from which the virtual machine
     * was migrated
     *
     * @return {@link Long} containing the identifier of the host, null if not known
     */
    public Long getSourceHostId() {
        return fromHostId;
    }

    /**
     * This method will be used to retrieve the managed object id of the host from which the virtual
     * machine was migrated
     *
     * @return {@link String} containing the managed object identifier of the host, null if not
     *         known
     */
    public String getSourceHostMobjId() {
        return fromHostMobjId;
    }

    /**
     * This method will be used to retrieve the name of the host from which the virtual machine
     * was migrated
     *
     * @return name of the source host
     */
    public String getSourceHostName() {
        // As with the destination, a missing source name reads as "unknown" rather than null.
        return fromHostName != null ? fromHostName : "unknown";
    }

    /**
     * This method will be used to retrieve the date and time of migration
     *
     * @return time of migration, in milliseconds since epoch
     */
    public long getMigrationTime() {
        return migrationTime;
    }
}
