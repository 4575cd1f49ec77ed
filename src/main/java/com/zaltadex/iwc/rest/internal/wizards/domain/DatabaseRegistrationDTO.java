/*
 * A plain data holder for the details needed to register a database: its type and address,
 * cloud-hosting flags, credential and authentication settings, extra JDBC and connection
 * properties, and the groups it should join. Each field has a getter and setter and nothing else,
 * so the class performs no validation. The ApiModelProperty annotations only set the order and
 * required markers of each property in generated API documentation. Nothing in this class enforces
 * the required markers, so any field may arrive null.
 */
package com.zaltadex.iwc.rest.internal.wizards.domain;

import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;

import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.Set;

/**
 * A no-argument constructor plus setters lets a deserializer fill the object field by field, so
 * fields that are never set stay at their Java defaults.
 */
public class DatabaseRegistrationDTO {

    @ApiModelProperty(position = 0, required = true)
    private DatabaseType databaseType;

    @ApiModelProperty(position = 1, required = true)
    private String hostname;

    @ApiModelProperty(position = 2, required = true)
    private Integer port;

    @ApiModelProperty(position = 3)
    private String database;

    /**
     * A primitive flag, so it reads false when the request leaves it out, not null.
     */
    @ApiModelProperty(position = 4)
    private boolean amazonRDS;

    @ApiModelProperty(position = 5)
    private boolean onAzure;

    @ApiModelProperty(position = 8)
    private String credentialsRequest;

    /**
     * May be null when no method is supplied, since this class assigns no default.
     */
    @ApiModelProperty(position = 9)
    private AuthenticationSchema authenticationMethod;

    @ApiModelProperty(position = 10, required = true)
    private String monitoringUser;

    /**
     * Held as a char array rather than a String; the getter and setter pass the same array
     * reference in and out.
     */
    @ApiModelProperty(position = 11, required = true)
    private char[] monitoringPassword;
    
    @ApiModelProperty(position = 12)
    private String certificate;
      
    @ApiModelProperty(position = 20)
    private String jdbcUrlProperties;
    
    @ApiModelProperty(position = 21)
    private String connectionProperties;

    @ApiModelProperty(position = 25)
    private String displayName;

    /**
     * A boxed Integer, so a missing group is null rather than zero.
     */
    @ApiModelProperty(position = 26)
    private Integer databaseGroupId;
   
    /**
     * May hold null internally, but callers reading through the getter never see null.
     */
    @ApiModelProperty(position = 27)
    private Set<Integer> alertGroupIds;

    public DatabaseRegistrationDTO() {
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public boolean isAmazonRDS() {
        return amazonRDS;
    }

    public void setAmazonRDS(boolean amazonRDS) {
        this.amazonRDS = amazonRDS;
    }

    public boolean isOnAzure() {
        return onAzure;
    }

    public void setOnAzure(boolean onAzure) {
        this.onAzure = onAzure;
    }

    public String getCredentialsRequest() {
        return credentialsRequest;
    }

    public void setCredentialsRequest(String credentialsRequest) {
        this.credentialsRequest = credentialsRequest;
    }

    public AuthenticationSchema getAuthenticationMethod() {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(AuthenticationSchema authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public String getMonitoringUser() {
        return monitoringUser;
    }

    public void setMonitoringUser(String monitoringUser) {
        this.monitoringUser = monitoringUser;
    }

    /**
     * Returns the stored array itself, so a caller that clears or edits it changes this object's
     * password too.
     */
    public char[] getMonitoringPassword() {
        return monitoringPassword;
    }

    public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	/**
	 * Stores the caller's array by reference, so later edits to that array show through the
	 * getter.
	 */
	public void setMonitoringPassword(char[] monitoringPassword) {
        this.monitoringPassword = monitoringPassword;
    }

    public String getJdbcUrlProperties() {
        return jdbcUrlProperties;
    }

    public void setJdbcUrlProperties(String jdbcUrlProperties) {
        this.jdbcUrlProperties = jdbcUrlProperties;
    }

    public String getConnectionProperties() {
        return connectionProperties;
    }

    public void setConnectionProperties(String connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Integer getDatabaseGroupId() {
        return databaseGroupId;
    }

    public void setDatabaseGroupId(Integer databaseGroupId) {
        this.databaseGroupId = databaseGroupId;
    }

    /**
     * Substitutes Collections.emptySet() when nothing was set; that set is immutable, so callers
     * must not add to it. A non-null set is returned as the live stored instance.
     */
    public Set<Integer> getAlertGroupIds() {
        return alertGroupIds != null ? alertGroupIds : Collections.emptySet();
    }

    public void setAlertGroupIds(Set<Integer> alertGroupIds) {
        this.alertGroupIds = alertGroupIds;
    }

}
