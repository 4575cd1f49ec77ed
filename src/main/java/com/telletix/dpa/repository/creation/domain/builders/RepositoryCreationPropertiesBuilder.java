/*
 * Abstract base of a self-typed builder: each with-method stores its argument unchanged and
 * returns self(). That makes chains keep the concrete type, so new
 * OracleRepositoryCreationPropertiesBuilder().withHost("h").withSid("s") compiles because withHost
 * already returns the Oracle builder. The getters expose the stored values to the object that
 * build() creates. No field is validated or defaulted, so any unset field reads as null.
 */
package com.telletix.dpa.repository.creation.domain.builders;

import com.telletix.dpa.repository.creation.domain.RepositoryCreationProperties;
import com.telletix.dpa.repository.domain.ConnectionSchema;

import java.util.Map;

/**
 * Collects the properties common to all repository types; each with-method returns the concrete
 * builder, so calls can be chained.
 *
 * @param <B> the concrete builder
 */
public abstract class RepositoryCreationPropertiesBuilder<B extends RepositoryCreationPropertiesBuilder<B>> {

    private String host;
    /**
     * Boxed, so an unset port reads as null rather than 0.
     */
    private Integer port;
    private String fullUserName;
    /**
     * The array reference is stored, not copied, so later changes to the caller's array show here
     * too.
     */
    private char[] password;
    private String credentialsRequest;
    private ConnectionSchema connectionSchema;
    /**
     * Both maps are kept by reference, the same way as the password array.
     */
    private Map<String, String> jdbcDriverProperties;
    private Map<String, String> additionalProperties;
    private String contactEmail;
    private String contactName;

    /**
     * The unchecked cast is correct only when a subclass names itself as B, as
     * OracleRepositoryCreationPropertiesBuilder does.
     */
    @SuppressWarnings("unchecked")
    protected B self() {
        return (B) this;
    }

    /**
     * Declared with the base return type; subclasses narrow it, as the Oracle and SQL Server
     * builders do.
     */
    public abstract RepositoryCreationProperties build();

    public B withHost(String host) {
        this.host = host;
        return self();
    }

    public B withPort(Integer port) {
        this.port = port;
        return self();
    }

    public B withFullUsername(String fullUserName) {
        this.fullUserName = fullUserName;
        return self();
    }

    public B withPassword(char[] password) {
        this.password = password;
        return self();
    }

    public B withCredentialsRequest(String credentialsRequest) {
        this.credentialsRequest = credentialsRequest;
        return self();
    }

    public B withConnectionSchema(ConnectionSchema connectionSchema) {
        this.connectionSchema = connectionSchema;
        return self();
    }

    public B withJdbcDriverProperties(Map<String, String> jdbcDriverProperties) {
        this.jdbcDriverProperties = jdbcDriverProperties;
        return self();
    }

    public B withAdditionalProperties(Map<String, String> additionalProperties) {
        this.additionalProperties = additionalProperties;
        return self();
    }

    public B withContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
        return self();
    }

    public B withContactName(String contactName) {
        this.contactName = contactName;
        return self();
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

    public String getCredentialsRequest() {
        return credentialsRequest;
    }

    public ConnectionSchema getConnectionSchema() {
        return connectionSchema;
    }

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
}
