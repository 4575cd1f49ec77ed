/*
 * Collects a database's settings through chained with-methods and hands them to the properties
 * constructor through its getters. The type parameter B lets every with-method return the concrete
 * subclass, so subclass-only methods can follow base ones in one chain. Each subclass supplies
 * build, which turns the collected values into a properties object. Enum settings start at
 * DISABLE, PASSWORD, ON_PREMISE and UNKNOWN, and each enum setter maps null back to that default,
 * so these values are never null. A second constructor seeds the builder from existing properties
 * for building a changed copy.
 */
package com.telletix.dpa.database.properties.domain.builders;

import com.telletix.dpa.core.domain.VersionImpl;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.properties.domain.enums.AuthenticationSchema;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.properties.domain.enums.SecurityModel;
import com.telletix.dpa.database.properties.domain.enums.SslMode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the builders of {@link DatabaseProperties}: the properties every database type has.
 *
 * @param <B> the concrete builder type, returned by every with-method
 * @param <P> the properties type built
 */
public abstract class DatabasePropertiesBuilder<B extends DatabasePropertiesBuilder<B, P>, P extends DatabaseProperties> {

    private Integer id;
    private String host;
    /**
     * 0 until withPort is called, which the properties getter reports as no port given.
     */
    private int port;
    private String monitoringUser;
    private char[] password;
    private String credentialsRequest;
    private SslMode sslMode = SslMode.DISABLE;
    private String certificate;
    private AuthenticationSchema authenticationSchema = AuthenticationSchema.PASSWORD;
    private DeploymentLocationType deploymentLocationType = DeploymentLocationType.ON_PREMISE;
    private SecurityModel securityModel = SecurityModel.UNKNOWN;
    private VersionImpl version;
    private String edition;
    private String machineName;
    private String jdbcDriverClassName;
    /**
     * Both maps start empty and the setters replace null with an empty map, so neither is ever
     * null.
     */
    private Map<String, String> jdbcDriverProperties = new LinkedHashMap<>();
    private Map<String, String> additionalProperties = new LinkedHashMap<>();
    private boolean skipUserPermissionsValidation;

    protected DatabasePropertiesBuilder() {
    }

    /**
     * Starts from the values of existing properties.
     */
    protected DatabasePropertiesBuilder(final DatabaseProperties properties) {
        // Every field is taken over, including the id, so a builder made from registered
        // properties keeps their id unless withId changes it.
        this.id = properties.getId();
        this.host = properties.getHost();
        this.port = properties.getPort();
        this.monitoringUser = properties.getMonitoringUser();
        this.password = properties.getPassword();
        this.credentialsRequest = properties.getCredentialsRequest();
        this.sslMode = properties.getSslMode();
        this.certificate = properties.getCertificate();
        this.authenticationSchema = properties.getAuthenticationSchema();
        this.deploymentLocationType = properties.getDeploymentLocationType();
        this.securityModel = properties.getSecurityModel();
        this.version = properties.getVersion();
        this.edition = properties.getEdition();
        this.machineName = properties.getMachineName();
        this.jdbcDriverClassName = properties.getJdbcDriverClassName();
        // Fresh modifiable copies: the properties' own maps are read-only, and a builder sharing
        // them would throw on any later put made through its getters.
        this.jdbcDriverProperties = new LinkedHashMap<>(properties.getJdbcDriverProperties());
        this.additionalProperties = new LinkedHashMap<>(properties.getAdditionalProperties());
        this.skipUserPermissionsValidation = properties.isSkipUserPermissionsValidation();
    }

    /**
     * The unchecked cast holds only when each subclass declares itself as B.
     */
    @SuppressWarnings("unchecked")
    protected final B self() {
        return (B) this;
    }

    /**
     * The properties constructor takes a builder and reads each value through the getters below.
     */
    public abstract P build();

    public B withId(final Integer id) {
        this.id = id;
        return self();
    }

    public B withHost(final String host) {
        this.host = host;
        return self();
    }

    public B withPort(final int port) {
        this.port = port;
        return self();
    }

    public B withMonitoringUser(final String monitoringUser) {
        this.monitoringUser = monitoringUser;
        return self();
    }

    public B withPassword(final char[] password) {
        this.password = password;
        return self();
    }

    public B withCredentialsRequest(final String credentialsRequest) {
        this.credentialsRequest = credentialsRequest;
        return self();
    }

    /**
     * Null or unknown modes give DISABLE.
     */
    public B withSslMode(final String sslMode) {
        // Trims the value and accepts '-' for '_', so "verify-full" gives VERIFY_FULL, while a
        // value such as "tls" gives DISABLE rather than an error.
        this.sslMode = SslMode.fromString(sslMode).orElse(SslMode.DISABLE);
        return self();
    }

    public B withCertificate(final String certificate) {
        this.certificate = certificate;
        return self();
    }

    /**
     * Null gives PASSWORD.
     */
    public B withAuthenticationSchema(final AuthenticationSchema authenticationSchema) {
        this.authenticationSchema = authenticationSchema != null ? authenticationSchema : AuthenticationSchema.PASSWORD;
        return self();
    }

    /**
     * Takes the stored key or the constant name; null or unknown values give PASSWORD.
     */
    public B withAuthenticationSchema(final String authenticationSchema) {
        // fromString never returns null, so the enum overload's null default is not reached from
        // here; for example "win_auth" and "windows_authentication" both give
        // WINDOWS_AUTHENTICATION.
        return withAuthenticationSchema(AuthenticationSchema.fromString(authenticationSchema));
    }

    /**
     * Null gives ON_PREMISE.
     */
    public B withDeploymentLocationType(final DeploymentLocationType deploymentLocationType) {
        this.deploymentLocationType = deploymentLocationType != null ? deploymentLocationType : DeploymentLocationType.ON_PREMISE;
        return self();
    }

    /**
     * Trims the value and ignores case, matching either the display value or the constant name: "
     * on-premise " gives ON_PREMISE and "AZURE" gives AZURE, while null or unknown text gives
     * ON_PREMISE.
     */
    public B withDeploymentLocationType(final String deploymentLocationType) {
        return withDeploymentLocationType(DeploymentLocationType.fromString(deploymentLocationType));
    }

    /**
     * Null gives UNKNOWN.
     */
    public B withSecurityModel(final SecurityModel securityModel) {
        this.securityModel = securityModel != null ? securityModel : SecurityModel.UNKNOWN;
        return self();
    }

    public B withVersion(final VersionImpl version) {
        this.version = version;
        return self();
    }

    public B withEdition(final String edition) {
        this.edition = edition;
        return self();
    }

    public B withMachineName(final String machineName) {
        this.machineName = machineName;
        return self();
    }

    public B withJdbcDriverClassName(final String jdbcDriverClassName) {
        this.jdbcDriverClassName = jdbcDriverClassName;
        return self();
    }

    /**
     * Copied; null gives no properties.
     */
    public B withJdbcDriverProperties(final Map<String, String> jdbcDriverProperties) {
        // Copying keeps later changes to the caller's map out of this builder, and the insertion
        // order of the entries is kept.
        this.jdbcDriverProperties = jdbcDriverProperties != null ? new LinkedHashMap<>(jdbcDriverProperties) : new LinkedHashMap<>();
        return self();
    }

    /**
     * Copied; null gives no properties.
     */
    public B withAdditionalProperties(final Map<String, String> additionalProperties) {
        // Same copy rule as for the JDBC driver properties: the order is kept and the caller's map
        // is not shared.
        this.additionalProperties = additionalProperties != null ? new LinkedHashMap<>(additionalProperties) : new LinkedHashMap<>();
        return self();
    }

    /**
     * When set, the monitoring user's permissions are not checked during validation.
     */
    public B skipUserPermissionsValidation(final boolean skipUserPermissionsValidation) {
        // Defaults to false, so permissions are checked unless this is called with true.
        this.skipUserPermissionsValidation = skipUserPermissionsValidation;
        return self();
    }

    public Integer getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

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
     * Returns the builder's own modifiable map, not a copy; the properties constructor copies it
     * before wrapping it.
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
}
