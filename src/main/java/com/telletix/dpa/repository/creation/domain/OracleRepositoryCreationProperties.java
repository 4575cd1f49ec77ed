/*
 * Holds Oracle creation properties with the type fixed to ORACLE. The base constructor copies the
 * shared connection fields and this constructor copies the four Oracle fields from the builder.
 * Nothing here chooses between service name, SID and descriptor: all three are kept as given, and
 * any of them may be null.
 */
package com.telletix.dpa.repository.creation.domain;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.repository.creation.domain.builders.OracleRepositoryCreationPropertiesBuilder;

/**
 * Repository creation properties of Oracle: service name or SID, or a TNS descriptor, and the
 * tablespace of the repository.
 */
public class OracleRepositoryCreationProperties extends RepositoryCreationProperties {

    private final String serviceName;
    private final String sid;
    private final String tnsDescriptor;
    private final String tablespace;

    public OracleRepositoryCreationProperties(OracleRepositoryCreationPropertiesBuilder builder) {
        super(DatabaseType.ORACLE, builder);
        this.serviceName = builder.getServiceName();
        this.sid = builder.getSid();
        this.tnsDescriptor = builder.getTnsDescriptor();
        this.tablespace = builder.getTablespace();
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

    public String getTablespace() {
        return tablespace;
    }
}
