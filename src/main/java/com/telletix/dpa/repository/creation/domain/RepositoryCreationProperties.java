/*
 * Captures a builder's values once, in the constructor, for every database-specific subclass; each
 * subclass passes its own fixed type. Both property maps are copied into unmodifiable maps, so
 * later changes to the builder's maps do not show here, and a null map becomes an empty one. The
 * password stays a char array, and getStringPassword turns it into a String only when asked.
 */
package com.telletix.dpa.repository.creation.domain;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.repository.creation.domain.builders.RepositoryCreationPropertiesBuilder;
import com.telletix.dpa.repository.domain.ConnectionSchema;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What a repository is created from: where the database is, who connects to it (user and password,
 * or a credentials request for the external provider) and whom to contact. Built by the builders of
 * the database types; the password is never part of toString.
 */
public abstract class RepositoryCreationProperties {

    private final DatabaseType databaseType;
    private final String host;
    private final Integer port;
    private final String fullUserName;
    private final char[] password;
    private final String credentialsRequest;
    private final ConnectionSchema connectionSchema;
    private final Map<String, String> jdbcDriverProperties;
    private final Map<String, String> additionalProperties;
    private final String contactEmail;
    private final String contactName;

    /**
     * Protected, so only subclasses create instances. The database type comes from the subclass,
     * not from the builder.
     */
    protected RepositoryCreationProperties(DatabaseType databaseType, RepositoryCreationPropertiesBuilder<?> builder) {
        this.databaseType = databaseType;
        this.host = builder.getHost();
        this.port = builder.getPort();
        this.fullUserName = builder.getFullUserName();
        this.password = builder.getPassword();
        this.credentialsRequest = builder.getCredentialsRequest();
        this.connectionSchema = builder.getConnectionSchema();
        this.jdbcDriverProperties = copy(builder.getJdbcDriverProperties());
        this.additionalProperties = copy(builder.getAdditionalProperties());
        this.contactEmail = builder.getContactEmail();
        this.contactName = builder.getContactName();
    }

    /**
     * Null becomes an empty map, so the two map getters never return null. The copy is wrapped, so
     * any put on the result throws UnsupportedOperationException.
     */
    private static Map<String, String> copy(Map<String, String> properties) {
        return properties != null ? Collections.unmodifiableMap(new HashMap<>(properties)) : Collections.emptyMap();
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getFullUserName() {
        return fullUserName;
    }

    public char[] getPassword() {
        return password;
    }

    /**
     * The null check is needed because String.valueOf(char[]) throws on a null array instead of
     * returning text.
     */
    public String getStringPassword() {
        return password != null ? String.valueOf(password) : null;
    }

    public String getCredentialsRequest() {
        return credentialsRequest;
    }

    public ConnectionSchema getConnectionSchema() {
        return connectionSchema;
    }

    /**
     * Never null, and read-only: see copy.
     */
    public Map<String, String> getJdbcDriverProperties() {
        return jdbcDriverProperties;
    }

    public Map<String, String> getAdditionalProperties() {
        return additionalProperties;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getContactName() {
        return contactName;
    }

    @Override
    public String toString() {
        // String fields are quoted, so a missing host prints as 'null'. The port is unquoted
        // because it may be null.
        return getClass().getSimpleName() + "{databaseType=" + databaseType + ", host='" + host + "', port=" + port
            + ", fullUserName='" + fullUserName + "', credentialsRequest='" + credentialsRequest
            + "', connectionSchema=" + connectionSchema + ", jdbcDriverProperties=" + jdbcDriverProperties
            + ", contactEmail='" + contactEmail + "', contactName='" + contactName + "'}";
    }
}
