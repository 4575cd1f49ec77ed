/*
 * Holds one database's connection, credential and deployment settings as read-only values for the
 * registration and validation code. A subclass constructor passes its database type and a filled
 * builder. Every field is copied from the builder once and never changes after that. The two
 * property maps are copied into insertion-ordered maps and wrapped read-only, so later changes to
 * the builder's maps do not show here, and a put on a getter's map throws
 * UnsupportedOperationException. The deployment checks each compare against one enum constant, and
 * toString prints only a few identifying fields.
 */
package com.telletix.dpa.database.properties.domain;

import com.telletix.dpa.core.domain.VersionImpl;
import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.properties.domain.builders.DatabasePropertiesBuilder;
import com.telletix.dpa.database.properties.domain.enums.AuthenticationSchema;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.properties.domain.enums.SecurityModel;
import com.telletix.dpa.database.properties.domain.enums.SslMode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Connection and identity properties of a database to be registered for monitoring; immutable,
 * built by the type-specific builders.
 */
public abstract class DatabaseProperties {

    private final DatabaseType type;
    private final Integer id;
    private final String host;
    private final int port;
    private final String monitoringUser;
    private final char[] password;
    private final String credentialsRequest;
    private final SslMode sslMode;
    private final String certificate;
    private final AuthenticationSchema authenticationSchema;
    private final DeploymentLocationType deploymentLocationType;
    private final SecurityModel securityModel;
    private final VersionImpl version;
    private final String edition;
    private final String machineName;
    private final String jdbcDriverClassName;
    private final Map<String, String> jdbcDriverProperties;
    private final Map<String, String> additionalProperties;
    private final boolean skipUserPermissionsValidation;

    /**
     * The type comes from the subclass, not the builder, so the builder holds no type. The
     * builder's maps are never null, because its defaults and its map setters always give a map,
     * so the copies below cannot fail on null.
     */
    protected DatabaseProperties(final DatabaseType type, final DatabasePropertiesBuilder<?, ?> builder) {
        this.type = type;
        this.id = builder.getId();
        this.host = builder.getHost();
        this.port = builder.getPort();
        this.monitoringUser = builder.getMonitoringUser();
        this.password = builder.getPassword();
        this.credentialsRequest = builder.getCredentialsRequest();
        this.sslMode = builder.getSslMode();
        this.certificate = builder.getCertificate();
        this.authenticationSchema = builder.getAuthenticationSchema();
        this.deploymentLocationType = builder.getDeploymentLocationType();
        this.securityModel = builder.getSecurityModel();
        this.version = builder.getVersion();
        this.edition = builder.getEdition();
        this.machineName = builder.getMachineName();
        this.jdbcDriverClassName = builder.getJdbcDriverClassName();
        // Copying before wrapping matters: wrapping alone would still show later puts into the
        // builder's map.
        this.jdbcDriverProperties = Collections.unmodifiableMap(new LinkedHashMap<>(builder.getJdbcDriverProperties()));
        this.additionalProperties = Collections.unmodifiableMap(new LinkedHashMap<>(builder.getAdditionalProperties()));
        this.skipUserPermissionsValidation = builder.isSkipUserPermissionsValidation();
    }

    public DatabaseType getType() {
        return type;
    }

    /**
     * Null when the builder was given no id.
     */
    public Integer getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    /**
     * 0 when no port was given.
     */
    public int getPort() {
        return port;
    }

    public String getMonitoringUser() {
        return monitoringUser;
    }

    public char[] getPassword() {
        return password;
    }

    public String getCredentialsRequest() {
        return credentialsRequest;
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
     * With properties built by the builder the location is never null, since null falls back to
     * ON_PREMISE, so an on-premise database gives false from all three of these checks.
     */
    public boolean isAmazonRds() {
        return deploymentLocationType == DeploymentLocationType.AMAZON;
    }

    public boolean isOnAzure() {
        return deploymentLocationType == DeploymentLocationType.AZURE;
    }

    public boolean isGoogleCloud() {
        return deploymentLocationType == DeploymentLocationType.GOOGLE;
    }

    public SecurityModel getSecurityModel() {
        return securityModel;
    }

    public VersionImpl getVersion() {
        return version;
    }

    public String getEdition() {
        return edition;
    }

    public String getMachineName() {
        return machineName;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    /**
     * Keeps the order in which the entries were put into the builder.
     */
    public Map<String, String> getJdbcDriverProperties() {
        return jdbcDriverProperties;
    }

    public Map<String, String> getAdditionalProperties() {
        return additionalProperties;
    }

    public boolean isSkipUserPermissionsValidation() {
        return skipUserPermissionsValidation;
    }

    /**
     * The password is never part of the text.
     */
    @Override
    public String toString() {
        // The certificate and credentials request are left out as well, and getSimpleName names
        // the concrete subclass.
        return getClass().getSimpleName() + "{type=" + type + ", id=" + id + ", host='" + host + "', port=" + port
                + ", monitoringUser='" + monitoringUser + "', authenticationSchema=" + authenticationSchema
                + ", sslMode=" + sslMode + ", deployment=" + deploymentLocationType + '}';
    }
}
