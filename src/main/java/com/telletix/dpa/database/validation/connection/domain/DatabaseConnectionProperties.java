/*
 * Holds the settings for one validation connection as a snapshot taken from a
 * DatabaseConnectionPropertiesBuilder. The constructor reads each builder getter once, so later
 * calls to the builder's with-methods do not change a built instance, except through the password
 * array, which both share. The two property maps are copied into insertion-ordered maps and
 * wrapped read-only, so callers can iterate them but any put throws UnsupportedOperationException.
 */
package com.telletix.dpa.database.validation.connection.domain;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.properties.domain.enums.AuthenticationSchema;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.properties.domain.enums.SslMode;
import com.telletix.dpa.database.validation.connection.domain.builders.DatabaseConnectionPropertiesBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What is needed to open a connection to a database for validation; immutable, built by the
 * type-specific builders.
 */
public class DatabaseConnectionProperties {

    /**
     * Passed to the constructor apart from the builder, because the builder holds no database
     * type; the caller of the constructor chooses it.
     */
    private final DatabaseType type;
    private final String host;
    private final int port;
    private final String databaseName;
    private final String username;
    /**
     * The same array the builder was given through withPassword, not a copy; clearing it after use
     * clears it for the builder and its caller too.
     */
    private final char[] password;
    private final SslMode sslMode;
    private final String certificate;
    private final AuthenticationSchema authenticationSchema;
    private final DeploymentLocationType deploymentLocationType;
    private final Map<String, String> jdbcDriverProperties;
    private final Map<String, String> additionalProperties;
    private final int socketTimeout;

    /**
     * The builder's maps are never null, because its with-methods replace null with an empty map,
     * so the map copies below cannot fail on null.
     */
    public DatabaseConnectionProperties(final DatabaseType type, final DatabaseConnectionPropertiesBuilder<?, ?> builder) {
        this.type = type;
        this.host = builder.getHost();
        this.port = builder.getPort();
        this.databaseName = builder.getDatabaseName();
        this.username = builder.getUsername();
        this.password = builder.getPassword();
        this.sslMode = builder.getSslMode();
        this.certificate = builder.getCertificate();
        this.authenticationSchema = builder.getAuthenticationSchema();
        this.deploymentLocationType = builder.getDeploymentLocationType();
        // Copying first keeps the insertion order and detaches this map from the builder's mutable
        // one.
        this.jdbcDriverProperties = Collections.unmodifiableMap(new LinkedHashMap<>(builder.getJdbcDriverProperties()));
        this.additionalProperties = Collections.unmodifiableMap(new LinkedHashMap<>(builder.getAdditionalProperties()));
        this.socketTimeout = builder.getSocketTimeout();
    }

    public DatabaseType getType() {
        return type;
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

    public Map<String, String> getJdbcDriverProperties() {
        return jdbcDriverProperties;
    }

    public Map<String, String> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Socket timeout in seconds; 0 means none.
     */
    public int getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * The password is never part of the text.
     */
    @Override
    public String toString() {
        // Certificate, schema, deployment location, timeout and both property maps are also left
        // out; only the fields named here appear.
        return getClass().getSimpleName() + "{type=" + type + ", host='" + host + "', port=" + port
                + ", databaseName='" + databaseName + "', username='" + username + "', sslMode=" + sslMode + '}';
    }
}
