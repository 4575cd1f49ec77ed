/*
 * Collects the Oracle connection values through chained with* setters, each of which stores its
 * argument as given (null included) and returns this builder. build hands the builder itself to
 * the OracleDatabaseConnectionProperties constructor, which reads the values back through the
 * getters here and in the base builder. The base builder is parameterised with this builder type
 * and the properties type it produces.
 */
package com.telletix.dpa.database.oracle.validation.connection.domain.builders;

import com.telletix.dpa.database.oracle.validation.connection.domain.OracleDatabaseConnectionProperties;
import com.telletix.dpa.database.validation.connection.domain.builders.DatabaseConnectionPropertiesBuilder;

/**
 * Builds {@link OracleDatabaseConnectionProperties}.
 */
public class OracleDatabaseConnectionPropertiesBuilder
        extends DatabaseConnectionPropertiesBuilder<OracleDatabaseConnectionPropertiesBuilder, OracleDatabaseConnectionProperties> {

    private String serviceName;
    private String sid;
    private String ldapName;
    private String tnsName;
    private String tnsDescriptor;

    public OracleDatabaseConnectionPropertiesBuilder withServiceName(final String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public OracleDatabaseConnectionPropertiesBuilder withSid(final String sid) {
        this.sid = sid;
        return this;
    }

    public OracleDatabaseConnectionPropertiesBuilder withLdapName(final String ldapName) {
        this.ldapName = ldapName;
        return this;
    }

    public OracleDatabaseConnectionPropertiesBuilder withTnsName(final String tnsName) {
        this.tnsName = tnsName;
        return this;
    }

    public OracleDatabaseConnectionPropertiesBuilder withTnsDescriptor(final String tnsDescriptor) {
        this.tnsDescriptor = tnsDescriptor;
        return this;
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

    /**
     * Each call creates a new object from the field values at that moment, so later with* calls do
     * not alter properties already built, and repeated calls give separate objects.
     */
    @Override
    public OracleDatabaseConnectionProperties build() {
        return new OracleDatabaseConnectionProperties(this);
    }
}
