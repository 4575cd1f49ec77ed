/*
 * Holds an Oracle database's connection names, instance and database identity, container details
 * and cluster nodes. All of them are copied from an OracleDatabasePropertiesBuilder in the
 * constructor, while the shared values go to DatabaseProperties with the type fixed to ORACLE.
 * Every field is final. Numbers and flags that were never set are 0 or false, while the Long
 * container fields can be null. The node list is an unmodifiable copy, so later changes to the
 * builder's list do not reach it.
 */
package com.telletix.dpa.database.oracle.properties.domain;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.oracle.properties.domain.builders.OracleDatabasePropertiesBuilder;
import com.telletix.dpa.database.properties.domain.DatabaseClusterProperties;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;

import java.util.List;

/**
 * Properties of an Oracle database: how to reach it (SID, service name, TNS or LDAP name) and,
 * once validated, which instance and database it is.
 */
public class OracleDatabaseProperties extends DatabaseProperties {

    private final String serviceName;
    private final String sid;
    private final String tnsDescriptor;
    private final String tnsName;
    private final String ldapName;
    private final String instanceName;
    /**
     * Is 0 when the builder never set it.
     */
    private final long instanceNumber;
    private final String databaseName;
    private final long databaseNumber;
    private final long creationDate;
    private final boolean eBusinessEnabled;
    private final boolean multitenant;
    private final boolean pdb;
    /**
     * Boxed, unlike the long numbers, so it can be null; it stays null unless withContainerId was
     * called.
     */
    private final Long containerId;
    private final String containerGuid;
    private final String containerName;
    /**
     * Boxed like containerId, so it can be null when it was never set.
     */
    private final Long cdbDbId;
    private final boolean rac;
    private final List<DatabaseClusterProperties> racNodes;

    public OracleDatabaseProperties(final OracleDatabasePropertiesBuilder builder) {
        super(DatabaseType.ORACLE, builder);
        this.serviceName = builder.getServiceName();
        this.sid = builder.getSid();
        this.tnsDescriptor = builder.getTnsDescriptor();
        this.tnsName = builder.getTnsName();
        this.ldapName = builder.getLdapName();
        this.instanceName = builder.getInstanceName();
        this.instanceNumber = builder.getInstanceNumber();
        this.databaseName = builder.getDatabaseName();
        this.databaseNumber = builder.getDatabaseNumber();
        this.creationDate = builder.getCreationDate();
        this.eBusinessEnabled = builder.isEBusinessEnabled();
        this.multitenant = builder.isMultitenant();
        this.pdb = builder.isPdb();
        this.containerId = builder.getContainerId();
        this.containerGuid = builder.getContainerGuid();
        this.containerName = builder.getContainerName();
        this.cdbDbId = builder.getCdbDbId();
        this.rac = builder.isRac();
        // List.copyOf makes an unmodifiable copy, and it throws NullPointerException if the
        // builder's list holds a null node.
        this.racNodes = List.copyOf(builder.getRacNodes());
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getSid() {
        return sid;
    }

    public String getTnsDescriptor() {
        return tnsDescriptor;
    }

    public String getTnsName() {
        return tnsName;
    }

    public String getLdapName() {
        return ldapName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public long getInstanceNumber() {
        return instanceNumber;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * The DBID.
     */
    public long getDatabaseNumber() {
        return databaseNumber;
    }

    /**
     * Creation time of the database, in milliseconds since the epoch.
     */
    public long getCreationDate() {
        return creationDate;
    }

    public boolean isEBusinessEnabled() {
        return eBusinessEnabled;
    }

    public boolean isMultitenant() {
        return multitenant;
    }

    /**
     * True for a pluggable database of a container database.
     */
    public boolean isPdb() {
        return pdb;
    }

    public Long getContainerId() {
        return containerId;
    }

    public String getContainerGuid() {
        return containerGuid;
    }

    public String getContainerName() {
        return containerName;
    }

    /**
     * DBID of the container database, for a pluggable database.
     */
    public Long getCdbDbId() {
        return cdbDbId;
    }

    public boolean isRac() {
        return rac;
    }

    public List<DatabaseClusterProperties> getRacNodes() {
        // The list is unmodifiable, so adding to it throws UnsupportedOperationException.
        return racNodes;
    }
}
