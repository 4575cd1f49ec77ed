/*
 * Describes a database being linked to or unlinked from a virtual machine, with a flag for manual
 * changes. The constructor is private, so instances come only from the two factory methods. Link
 * events carry a machine id and name, and unlink events leave both null.
 */
package com.zaltadex.idc.vsphere.residency.events;

/**
 * Represents the change of a database's residency.
 */
public class DatabaseResidencyUpdateEvent {

    private Integer databaseId;
    private String databaseName;
    private boolean linked;
    private boolean manual; 

    private Long virtualMachineId;
    private String virtualMachineName;

    /**
     * Sets linked to true and stores the machine id and name as passed, with no null check.
     */
    public static DatabaseResidencyUpdateEvent createLinkEvent(Integer databaseId, String databaseName,
            boolean manual, Long virtualMachineId, String virtualMachineName) {
        return new DatabaseResidencyUpdateEvent(databaseId, databaseName, true, manual, 
                virtualMachineId, virtualMachineName);
    }

    public static DatabaseResidencyUpdateEvent createUnlinkEvent(Integer databaseId, String databaseName,
            boolean manual) {
        // Passes null for both machine fields, so the machine getters return null on unlink
        // events.
        return new DatabaseResidencyUpdateEvent(databaseId, databaseName, false, manual, null, null);
    }

    private DatabaseResidencyUpdateEvent(Integer databaseId, String databaseName, boolean linked,
            boolean manual, Long virtualMachineId, String virtualMachineName) {

        this.databaseId = databaseId;
        this.databaseName = databaseName;
        this.linked = linked;
        this.manual = manual;

        this.virtualMachineId = virtualMachineId;
        this.virtualMachineName = virtualMachineName;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public boolean isLinkEvent() {
        return linked;
    }
    
    /**
     * Returns the manual flag given to the factory method.
     */
    public boolean getResidencyUpdatedByUser() {
        return manual;
    }

    public Long getVirtualMachineId() {
        return virtualMachineId;
    }

    public String getVirtualMachineName() {
        return virtualMachineName;
    }
}
