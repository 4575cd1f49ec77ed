/*
 * Mutable holder for one registered database row, filled field by field by the row mapper in
 * RegistrationInformationDaoImpl.
 */
package com.zaltadex.ignite.license.dao;

import com.zaltadex.ignite.common.database.DatabaseType;

public class RegisteredDatabaseRecord {
    private DatabaseType databaseType;
    /**
     * Filled there from getInt, so a SQL NULL ID arrives as 0 rather than null.
     */
    private Integer id;
    private String name;
    /**
     * Holds the raw text of the LICENSE column.
     */
    private String serverProperties;
    /**
     * Stays null when the row's VMID is null, zero or negative, since the mapper sets it only for
     * positive values.
     */
    private Long virtualMachineId;
    private String editionString;

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerProperties() {
        return serverProperties;
    }

    public void setServerProperties(String serverProperties) {
        this.serverProperties = serverProperties;
    }

    public Long getVirtualMachineId() {
        return virtualMachineId;
    }

    public void setVirtualMachineId(Long virtualMachineId) {
        this.virtualMachineId = virtualMachineId;
    }

    public String getEditionString() {
        return editionString;
    }

    public void setEditionString(String editionString) {
        this.editionString = editionString;
    }
}
