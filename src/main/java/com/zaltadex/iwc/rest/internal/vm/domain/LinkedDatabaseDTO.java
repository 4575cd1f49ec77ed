/*
 * Immutable response row for one database linked to a virtual machine, filled by
 * VmLinkController.mapToDTO and read only through getters.
 */
package com.zaltadex.iwc.rest.internal.vm.domain;

/**
 * DTO wrapping Linked Database data.
 */
public class LinkedDatabaseDTO {

    /**
     * Parsed from a string id by the controller before construction.
     */
    private final int dbId;
    private final String dbName;
    private final String dbIp;
    /**
     * Held as long because the controller parses the VM id with Long.parseLong.
     */
    private final long vmId;
    private final String vmName;
    private final String vmIp;
    /**
     * This database's own auto-link setting, as opposed to the repository-wide flag in
     * LinkedDatabasesDTO.
     */
    private final boolean autoLinked;

    public LinkedDatabaseDTO(final int dbId,
                             final String dbName,
                             final String dbIp,
                             final long vmId,
                             final String vmName,
                             final String vmIp,
                             final boolean autoLinked) {
        this.dbId = dbId;
        this.dbName = dbName;
        this.dbIp = dbIp;
        this.vmId = vmId;
        this.vmName = vmName;
        this.vmIp = vmIp;
        this.autoLinked = autoLinked;
    }

    public int getDbId() {
        return dbId;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDbIp() {
        return dbIp;
    }

    public long getVmId() {
        return vmId;
    }

    public String getVmName() {
        return vmName;
    }

    public String getVmIp() {
        return vmIp;
    }

    public boolean isAutoLinked() {
        return autoLinked;
    }
}
