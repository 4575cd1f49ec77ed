/*
 * Holds the Oracle-specific connection values (service name, SID, LDAP name, TNS name and TNS
 * descriptor) on top of the shared connection properties, and tags the base with
 * DatabaseType.ORACLE. The constructor copies each value once from an
 * OracleDatabaseConnectionPropertiesBuilder into a final field, so the object does not change
 * afterwards. A value the builder never received stays null.
 */
package com.telletix.dpa.database.oracle.validation.connection.domain;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.oracle.validation.connection.domain.builders.OracleDatabaseConnectionPropertiesBuilder;
import com.telletix.dpa.database.validation.connection.domain.DatabaseConnectionProperties;

/**
 * Connection properties of an Oracle database. At most one of the LDAP name, TNS name and TNS
 * descriptor is set, matching the authentication schema.
 */
public class OracleDatabaseConnectionProperties extends DatabaseConnectionProperties {

    private final String serviceName;
    private final String sid;
    private final String ldapName;
    private final String tnsName;
    private final String tnsDescriptor;

    public OracleDatabaseConnectionProperties(final OracleDatabaseConnectionPropertiesBuilder builder) {
        // The same builder goes to the base constructor, so the shared values are taken from it
        // before the Oracle ones are read below.
        super(DatabaseType.ORACLE, builder);
        this.serviceName = builder.getServiceName();
        this.sid = builder.getSid();
        this.ldapName = builder.getLdapName();
        this.tnsName = builder.getTnsName();
        this.tnsDescriptor = builder.getTnsDescriptor();
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getSid() {
        return sid;
    }

    public String getLdapName() {
        return ldapName;
    }

    public String getTnsName() {
        return tnsName;
    }

    public String getTnsDescriptor() {
        return tnsDescriptor;
    }
}
