/*
 * Collects connection settings through chained with-methods and hands them to the
 * DatabaseConnectionProperties constructor, which reads them back through the getters here. The
 * self-typed parameter B lets each with-method return the concrete subclass, so subclass setters
 * can follow base ones in one chain. A setting that is never set keeps its field default: port and
 * socket timeout 0, no host, name, user, password or certificate, SSL DISABLE, authentication
 * PASSWORD, location ON_PREMISE and empty property maps.
 */
package com.telletix.dpa.database.validation.connection.domain.builders;

import com.telletix.dpa.database.properties.domain.enums.AuthenticationSchema;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.properties.domain.enums.SslMode;
import com.telletix.dpa.database.validation.connection.domain.DatabaseConnectionProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the builders of {@link DatabaseConnectionProperties}.
 *
 * @param <B> the concrete builder type, returned by every with-method
 * @param <P> the properties type built
 */
public abstract class DatabaseConnectionPropertiesBuilder<B extends DatabaseConnectionPropertiesBuilder<B, P>,
        P extends DatabaseConnectionProperties> {

    private String host;
    private int port;
    private String databaseName;
    private String username;
    private char[] password;
    private SslMode sslMode = SslMode.DISABLE;
    private String certificate;
    private AuthenticationSchema authenticationSchema = AuthenticationSchema.PASSWORD;
    private DeploymentLocationType deploymentLocationType = DeploymentLocationType.ON_PREMISE;
    private Map<String, String> jdbcDriverProperties = new LinkedHashMap<>();
    private Map<String, String> additionalProperties = new LinkedHashMap<>();
    private int socketTimeout;

    /**
     * The unchecked cast holds only while each subclass names itself as B, as in X extends
     * DatabaseConnectionPropertiesBuilder<X, XProperties>.
     */
    @SuppressWarnings("unchecked")
    protected final B self() {
        return (B) this;
    }

    /**
     * The builder keeps its settings after build, as nothing here clears them.
     */
    public abstract P build();

    public B withHost(final String host) {
        this.host = host;
        return self();
    }

    public B withPort(final int port) {
        this.port = port;
        return self();
    }

    public B withDatabaseName(final String databaseName) {
        this.databaseName = databaseName;
        return self();
    }

    public B withUsername(final String username) {
        this.username = username;
        return self();
    }

    /**
     * Stores the caller's array itself; the built properties keep that same reference.
     */
    public B withPassword(final char[] password) {
        this.password = password;
        return self();
    }

    /**
     * Null or unknown modes give DISABLE.
     */
    public B withSslMode(final String sslMode) {
        this.sslMode = SslMode.fromString(sslMode).orElse(SslMode.DISABLE);
        return self();
    }

    public B withCertificate(final String certificate) {
        this.certificate = certificate;
        return self();
    }

    /**
     * Takes the stored key or the constant name; null or unknown values give PASSWORD.
     */
    public B withAuthenticationSchema(final String authenticationSchema) {
        this.authenticationSchema = AuthenticationSchema.fromString(authenticationSchema);
        return self();
    }

    /**
     * Null gives ON_PREMISE.
     */
    public B withDeploymentLocationType(final DeploymentLocationType deploymentLocationType) {
        // Unlike SSL mode and schema, this takes the enum itself, so only null needs a fallback.
        this.deploymentLocationType = deploymentLocationType != null ? deploymentLocationType : DeploymentLocationType.ON_PREMISE;
        return self();
    }

    /**
     * Copied; null gives no properties.
     */
    public B withJdbcDriverProperties(final Map<String, String> jdbcDriverProperties) {
        // A fresh copy on each call, so later changes to the caller's map are not seen, and a
        // second call replaces the earlier entries rather than merging with them.
        this.jdbcDriverProperties = jdbcDriverProperties != null ? new LinkedHashMap<>(jdbcDriverProperties) : new LinkedHashMap<>();
        return self();
    }

    /**
     * Copied; null gives no properties.
     */
    public B withAdditionalProperties(final Map<String, String> additionalProperties) {
        // Follows the same replace-not-merge rule as the driver properties.
        this.additionalProperties = additionalProperties != null ? new LinkedHashMap<>(additionalProperties) : new LinkedHashMap<>();
        return self();
    }

    /**
     * @param socketTimeout seconds, 0 for none
     */
    public B withSocketTimeout(final int socketTimeout) {
        // No range check: a negative value is stored as given.
        this.socketTimeout = socketTimeout;
        return self();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getUsername() {
        return username;
    }

    public char[] getPassword() {
        return password;
    }

    public SslMode getSslMode() {
        return sslMode;
    }

    public String getCertificate() {
        return certificate;
    }

    public AuthenticationSchema getAuthenticationSchema() {
        return authenticationSchema;
    }

    public DeploymentLocationType getDeploymentLocationType() {
        return deploymentLocationType;
    }

    /**
     * Returns the builder's own mutable map, not a copy; the properties constructor makes the
     * copy.
     */
    public Map<String, String> getJdbcDriverProperties() {
        return jdbcDriverProperties;
    }

    public Map<String, String> getAdditionalProperties() {
        return additionalProperties;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }
}
