/*
 * Fluent builder that adds four Oracle-specific strings to the common connection fields of its
 * base class. Each with-method overwrites its field and returns this, so a later call for the same
 * field wins. build() hands the builder itself to the OracleRepositoryCreationProperties
 * constructor, so the properties get whatever values the builder holds at that moment.
 */
package com.telletix.dpa.repository.creation.domain.builders;

import com.telletix.dpa.repository.creation.domain.OracleRepositoryCreationProperties;

/**
 * Builds the creation properties of an Oracle repository.
 */
public class OracleRepositoryCreationPropertiesBuilder
        extends RepositoryCreationPropertiesBuilder<OracleRepositoryCreationPropertiesBuilder> {

    /**
     * A field that is never set stays null up to build. Nothing here checks which of service name,
     * SID or TNS descriptor was given.
     */
    private String serviceName;
    private String sid;
    private String tnsDescriptor;
    private String tablespace;

    public OracleRepositoryCreationPropertiesBuilder withServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public OracleRepositoryCreationPropertiesBuilder withSid(String sid) {
        this.sid = sid;
        return this;
    }

    public OracleRepositoryCreationPropertiesBuilder withTnsDescriptor(String tnsDescriptor) {
        this.tnsDescriptor = tnsDescriptor;
        return this;
    }

    public OracleRepositoryCreationPropertiesBuilder withTablespace(String tablespace) {
        this.tablespace = tablespace;
        return this;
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

    @Override
    public OracleRepositoryCreationProperties build() {
        return new OracleRepositoryCreationProperties(this);
    }
}
