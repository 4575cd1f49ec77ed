/*
 * Gathers Oracle-specific values through with-methods that each set one field and return this
 * builder, on top of the shared values kept by DatabasePropertiesBuilder. The build method hands
 * the whole builder to the OracleDatabaseProperties constructor, which reads each field back
 * through the getters here. The copy constructor goes the other way, loading every field from
 * existing properties so a caller can change a few values and build again. Fields that are never
 * set keep Java defaults: null for strings and Long values, 0 for long numbers, false for flags,
 * and an empty node list.
 */
package com.telletix.dpa.database.oracle.properties.domain.builders;

import com.telletix.dpa.database.oracle.properties.domain.OracleDatabaseProperties;
import com.telletix.dpa.database.properties.domain.DatabaseClusterProperties;
import com.telletix.dpa.database.properties.domain.builders.DatabasePropertiesBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds {@link OracleDatabaseProperties}.
 */
public class OracleDatabasePropertiesBuilder
        extends DatabasePropertiesBuilder<OracleDatabasePropertiesBuilder, OracleDatabaseProperties> {

    private String serviceName;
    private String sid;
    private String tnsDescriptor;
    private String tnsName;
    private String ldapName;
    private String instanceName;
    private long instanceNumber;
    private String databaseName;
    private long databaseNumber;
    private long creationDate;
    private boolean eBusinessEnabled;
    private boolean multitenant;
    private boolean pdb;
    private Long containerId;
    private String containerGuid;
    private String containerName;
    private Long cdbDbId;
    private boolean rac;
    /**
     * Starts as an empty list, and withRacNodes keeps it non-null, because
     * OracleDatabaseProperties copies it with List.copyOf, which rejects null.
     */
    private List<DatabaseClusterProperties> racNodes = new ArrayList<>();

    public OracleDatabasePropertiesBuilder() {
    }

    /**
     * Starts from the values of existing properties.
     */
    public OracleDatabasePropertiesBuilder(final OracleDatabaseProperties properties) {
        // The superclass copies the shared values first.
        super(properties);
        this.serviceName = properties.getServiceName();
        this.sid = properties.getSid();
        this.tnsDescriptor = properties.getTnsDescriptor();
        this.tnsName = properties.getTnsName();
        this.ldapName = properties.getLdapName();
        this.instanceName = properties.getInstanceName();
        this.instanceNumber = properties.getInstanceNumber();
        this.databaseName = properties.getDatabaseName();
        this.databaseNumber = properties.getDatabaseNumber();
        this.creationDate = properties.getCreationDate();
        this.eBusinessEnabled = properties.isEBusinessEnabled();
        this.multitenant = properties.isMultitenant();
        this.pdb = properties.isPdb();
        this.containerId = properties.getContainerId();
        this.containerGuid = properties.getContainerGuid();
        this.containerName = properties.getContainerName();
        this.cdbDbId = properties.getCdbDbId();
        this.rac = properties.isRac();
        // The list of existing properties is unmodifiable, so it is copied into an ArrayList;
        // without the copy, adding through getRacNodes would throw.
        this.racNodes = new ArrayList<>(properties.getRacNodes());
    }

    /**
     * Each with-method returns this, so calls chain, as in new
     * OracleDatabasePropertiesBuilder().withSid("ORCL").withRac(false).build().
     */
    public OracleDatabasePropertiesBuilder withServiceName(final String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public OracleDatabasePropertiesBuilder withSid(final String sid) {
        this.sid = sid;
        return this;
    }

    public OracleDatabasePropertiesBuilder withTnsDescriptor(final String tnsDescriptor) {
        this.tnsDescriptor = tnsDescriptor;
        return this;
    }

    public OracleDatabasePropertiesBuilder withTnsName(final String tnsName) {
        this.tnsName = tnsName;
        return this;
    }

    public OracleDatabasePropertiesBuilder withLdapName(final String ldapName) {
        this.ldapName = ldapName;
        return this;
    }

    public OracleDatabasePropertiesBuilder withInstanceName(final String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    /**
     * Stays 0 unless this method or the copy constructor sets it.
     */
    public OracleDatabasePropertiesBuilder withInstanceNumber(final long instanceNumber) {
        this.instanceNumber = instanceNumber;
        return this;
    }

    public OracleDatabasePropertiesBuilder withDatabaseName(final String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public OracleDatabasePropertiesBuilder withDatabaseNumber(final long databaseNumber) {
        this.databaseNumber = databaseNumber;
        return this;
    }

    /**
     * Milliseconds since the epoch, the unit that OracleDatabaseProperties.getCreationDate
     * documents.
     */
    public OracleDatabasePropertiesBuilder withCreationDate(final long creationDate) {
        this.creationDate = creationDate;
        return this;
    }

    public OracleDatabasePropertiesBuilder withEBusinessEnabled(final boolean eBusinessEnabled) {
        this.eBusinessEnabled = eBusinessEnabled;
        return this;
    }

    public OracleDatabasePropertiesBuilder withMultitenant(final boolean multitenant) {
        this.multitenant = multitenant;
        return this;
    }

    public OracleDatabasePropertiesBuilder withPdb(final boolean pdb) {
        this.pdb = pdb;
        return this;
    }

    /**
     * Null is kept and passes unchanged into the built properties.
     */
    public OracleDatabasePropertiesBuilder withContainerId(final Long containerId) {
        this.containerId = containerId;
        return this;
    }

    public OracleDatabasePropertiesBuilder withContainerGuid(final String containerGuid) {
        this.containerGuid = containerGuid;
        return this;
    }

    public OracleDatabasePropertiesBuilder withContainerName(final String containerName) {
        this.containerName = containerName;
        return this;
    }

    public OracleDatabasePropertiesBuilder withCdbDbId(final Long cdbDbId) {
        this.cdbDbId = cdbDbId;
        return this;
    }

    public OracleDatabasePropertiesBuilder withRac(final boolean rac) {
        this.rac = rac;
        return this;
    }

    /**
     * Copied; null gives no nodes.
     */
    public OracleDatabasePropertiesBuilder withRacNodes(final List<DatabaseClusterProperties> racNodes) {
        // Because the list is copied, changes the caller makes to its own list afterwards do not
        // reach this builder.
        this.racNodes = racNodes != null ? new ArrayList<>(racNodes) : new ArrayList<>();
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

    public long getDatabaseNumber() {
        return databaseNumber;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public boolean isEBusinessEnabled() {
        return eBusinessEnabled;
    }

    public boolean isMultitenant() {
        return multitenant;
    }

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

    public Long getCdbDbId() {
        return cdbDbId;
    }

    public boolean isRac() {
        return rac;
    }

    /**
     * Returns the builder's own list, not a copy, so adding to it changes the nodes the next build
     * takes.
     */
    public List<DatabaseClusterProperties> getRacNodes() {
        return racNodes;
    }

    @Override
    public OracleDatabaseProperties build() {
        // Each call creates new properties from the current values, so the builder can be reused
        // to build again after more with-calls.
        return new OracleDatabaseProperties(this);
    }
}
