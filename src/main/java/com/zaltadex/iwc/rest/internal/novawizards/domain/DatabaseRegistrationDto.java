package com.zaltadex.iwc.rest.internal.novawizards.domain;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.properties.domain.enums.AuthenticationSchema;

import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

/**
 * Request body shared by database validation and registration; it is turned into registration
 * properties by the mapper in the controller.
 */
public class DatabaseRegistrationDto {

    /**
     * Only the database type, monitoring user and monitoring password are marked required; every
     * other field may be absent and stays null or false.
     */
    @ApiModelProperty(position = 0, required = true)
    private DatabaseType databaseType;

    @ApiModelProperty(position = 1)
    private String hostname;

    @ApiModelProperty(position = 2)
    private Integer port;

    @ApiModelProperty(position = 3)
    private String database;

    /**
     * Positions 4, 18, 19, 23 and 24 are unused, so the documented field order has gaps; new
     * fields can take those slots without renumbering.
     */
    @ApiModelProperty(position = 5)
    private String deploymentLocationType;

    @ApiModelProperty(position = 6)
    private String sslMode;

    @ApiModelProperty(position = 7)
    private String certificate;

    @ApiModelProperty(position = 8)
    private String credentialsRequest;

    @ApiModelProperty(position = 9)
    private AuthenticationSchema authenticationMethod;

    @ApiModelProperty(position = 10, required = true)
    private String monitoringUser;

    /**
     * The password is kept as a char array, and toString leaves it out.
     */
    @ApiModelProperty(position = 11, required = true)
    private char[] monitoringPassword;
    
    /**
     * A primitive boolean, so a request that omits it means false rather than null.
     */
    @ApiModelProperty(position = 12)
    private boolean skipUserPermissionsValidation;

    @ApiModelProperty(position = 13)
    private String sid;

    @ApiModelProperty(position = 14)
    private String serviceName;

    @ApiModelProperty(position = 15)
    private String tnsDescriptor;

    @ApiModelProperty(position = 16)
    private String tnsName;

    @ApiModelProperty(position = 17)
    private String ldapName;

    @ApiModelProperty(position = 20)
    private String jdbcUrlProperties;

    @ApiModelProperty(position = 21)
    private String connectionProperties;

    @ApiModelProperty(position = 22)
    private String repositoryTablespace;

    @ApiModelProperty(position = 25)
    private String displayName;

    @ApiModelProperty(position = 26)
    private Integer databaseGroupId;

    @ApiModelProperty(position = 27)
    private Set<Integer> alertGroupIds;

    @ApiModelProperty(position = 28)
    private boolean oracleEBusiness;

    /**
     * This field has no ApiModelProperty, so it carries no position in the generated API docs,
     * though it is still bound like the others.
     */
    private boolean gmsaAuth;

    /**
     * Gets database type.
     *
     * @return the database type
     */
    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    /**
     * Sets database type.
     *
     * @param databaseType the database type
     */
    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * Gets hostname.
     *
     * @return the hostname
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Sets hostname.
     *
     * @param hostname the hostname
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Gets port.
     *
     * @return the port
     */
    public Integer getPort() {
        return port;
    }

    /**
     * Sets port.
     *
     * @param port the port
     */
    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * Gets database.
     *
     * @return the database
     */
    public String getDatabase() {
        return database;
    }

    /**
     * Sets database.
     *
     * @param database the database
     */
    public void setDatabase(String database) {
        this.database = database;
    }

    /**
     * Gets deployment location type.
     *
     * @return the deployment location type
     */
    public String getDeploymentLocationType() {
        return deploymentLocationType;
    }

    /**
     * Sets deployment location type.
     *
     * @param deploymentLocationType the deployment location type
     */
    public void setDeploymentLocationType(String deploymentLocationType) {
        this.deploymentLocationType = deploymentLocationType;
    }

    /**
     * Gets ssl mode.
     *
     * @return the ssl mode
     */
    public String getSslMode() {
        return sslMode;
    }

    /**
     * Sets ssl mode.
     *
     * @param sslMode the ssl mode
     */
    public void setSslMode(String sslMode) {
        this.sslMode = sslMode;
    }

    /**
     * Gets credentials request.
     *
     * @return the credentials request
     */
    public String getCredentialsRequest() {
        return credentialsRequest;
    }

    /**
     * Sets credentials request.
     *
     * @param credentialsRequest the credentials request
     */
    public void setCredentialsRequest(String credentialsRequest) {
        this.credentialsRequest = credentialsRequest;
    }

    /**
     * Gets authentication method.
     *
     * @return the authentication method
     */
    public AuthenticationSchema getAuthenticationMethod() {
        return authenticationMethod;
    }

    /**
     * Sets authentication method.
     *
     * @param authenticationMethod the authentication method
     */
    public void setAuthenticationMethod(AuthenticationSchema authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    /**
     * Gets monitoring user.
     *
     * @return the monitoring user
     */
    public String getMonitoringUser() {
        return monitoringUser;
    }

    /**
     * Sets monitoring user.
     *
     * @param monitoringUser the monitoring user
     */
    public void setMonitoringUser(String monitoringUser) {
        this.monitoringUser = monitoringUser;
    }

    /**
     * Gets monitoring password.
     *
     * @return the monitoring password
     */
    public char[] getMonitoringPassword() {
        return monitoringPassword;
    }

    /**
     * Sets monitoring password.
     *
     * @param monitoringPassword the monitoring password
     */
    public void setMonitoringPassword(char[] monitoringPassword) {
        this.monitoringPassword = monitoringPassword;
    }

    /**
     * Gets certificate.
     *
     * @return the certificate
     */
    public String getCertificate() {
        return certificate;
    }

    /**
     * Sets certificate.
     *
     * @param certificate the certificate
     */
    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    /**
     * Gets jdbc url properties.
     *
     * @return the jdbc url properties
     */
    public String getJdbcUrlProperties() {
        return jdbcUrlProperties;
    }

    /**
     * Sets jdbc url properties.
     *
     * @param jdbcUrlProperties the jdbc url properties
     */
    public void setJdbcUrlProperties(String jdbcUrlProperties) {
        this.jdbcUrlProperties = jdbcUrlProperties;
    }

    /**
     * Gets connection properties.
     *
     * @return the connection properties
     */
    public String getConnectionProperties() {
        return connectionProperties;
    }

    /**
     * Sets connection properties.
     *
     * @param connectionProperties the connection properties
     */
    public void setConnectionProperties(String connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    /**
     * Gets display name.
     *
     * @return the display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets display name.
     *
     * @param displayName the display name
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Gets database group id.
     *
     * @return the database group id
     */
    public Integer getDatabaseGroupId() {
        return databaseGroupId;
    }

    /**
     * Sets database group id.
     *
     * @param databaseGroupId the database group id
     */
    public void setDatabaseGroupId(Integer databaseGroupId) {
        this.databaseGroupId = databaseGroupId;
    }

    /**
     * Gets alert group ids.
     *
     * @return the alert group ids
     */
    public Set<Integer> getAlertGroupIds() {
        return alertGroupIds;
    }

    /**
     * Sets alert group ids.
     *
     * @param alertGroupIds the alert group ids
     */
    public void setAlertGroupIds(Set<Integer> alertGroupIds) {
        this.alertGroupIds = alertGroupIds;
    }

    /**
     * Is skip user permissions validation boolean.
     *
     * @return the boolean
     */
    public boolean isSkipUserPermissionsValidation() {
        return skipUserPermissionsValidation;
    }

    /**
     * Sets skip user permissions validation.
     *
     * @param skipUserPermissionsValidation the skip user permissions validation
     */
    public void setSkipUserPermissionsValidation(boolean skipUserPermissionsValidation) {
        this.skipUserPermissionsValidation = skipUserPermissionsValidation;
    }
    /**
     * Gets repository tablespace.
     *
     * @return the repository tablespace
     */
    public String getRepositoryTablespace() {
        return repositoryTablespace;
    }

    /**
     * Sets repository tablespace.
     *
     * @param repositoryTablespace the repository tablespace
     */
    public void setRepositoryTablespace(String repositoryTablespace) {
        this.repositoryTablespace = repositoryTablespace;
    }

    /**
     * Gets sid.
     *
     * @return the sid
     */
    public String getSid() {
        return sid;
    }

    /**
     * Sets sid.
     *
     * @param sid the sid
     */
    public void setSid(String sid) {
        this.sid = sid;
    }

    /**
     * Gets service name.
     *
     * @return the service name
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Sets service name.
     *
     * @param serviceName the service name
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Gets tns descriptor.
     *
     * @return the tns descriptor
     */
    public String getTnsDescriptor() {
        return tnsDescriptor;
    }

    /**
     * Sets tns descriptor.
     *
     * @param tnsDescriptor the tns descriptor
     */
    public void setTnsDescriptor(String tnsDescriptor) {
        this.tnsDescriptor = tnsDescriptor;
    }

    /**
     * Gets tns name.
     *
     * @return the tns name
     */
    public String getTnsName() {
        return tnsName;
    }

    /**
     * Sets tns name.
     *
     * @param tnsName the tns name
     */
    public void setTnsName(String tnsName) {
        this.tnsName = tnsName;
    }

    /**
     * Gets ldap name.
     *
     * @return the ldap name
     */
    public String getLdapName() {
        return ldapName;
    }

    /**
     * Sets ldap name.
     *
     * @param ldapName the ldap name
     */
    public void setLdapName(String ldapName) {
        this.ldapName = ldapName;
    }

    public boolean isOracleEBusiness() {
        return oracleEBusiness;
    }

    public void setOracleEBusiness(boolean oracleEBusiness) {
        this.oracleEBusiness = oracleEBusiness;
    }

    /**
     * Gets gmsa auth
     *
     * @return the gmsa auth
     */
    public boolean isGmsaAuth() {
        return gmsaAuth;
    }

    /**
     * Sets gmsa auth
     *
     * @param gmsaAuth the gmsa auth
     */
    public void setGmsaAuth(boolean gmsaAuth) {
        this.gmsaAuth = gmsaAuth;
    }

    @Override
    public String toString() {
        // Every field except the monitoring password is printed, so this string can go to logs
        // without showing the password.
        return "DatabaseRegistrationDto{" +
                "databaseType=" + databaseType +
                ", hostname='" + hostname + '\'' +
                ", port=" + port +
                ", database='" + database + '\'' +
                ", sid='" + sid + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", tnsDescriptor='" + tnsDescriptor + '\'' +
                ", tnsName='" + tnsName + '\'' +
                ", ldapName='" + ldapName + '\'' +
                ", deploymentLocationType='" + deploymentLocationType + '\'' +
                ", sslMode='" + sslMode + '\'' +
                ", authenticationMethod=" + authenticationMethod +
                ", monitoringUser='" + monitoringUser + '\'' +
                ", credentialsRequest='" + credentialsRequest + '\'' +
                ", certificate='" + certificate + '\'' +
                ", jdbcUrlProperties='" + jdbcUrlProperties + '\'' +
                ", connectionProperties='" + connectionProperties + '\'' +
                ", displayName='" + displayName + '\'' +
                ", databaseGroupId=" + databaseGroupId +
                ", alertGroupIds=" + alertGroupIds +
                ", repositoryTablespace='" + repositoryTablespace + '\'' +
                ", oracleEBusiness=" + oracleEBusiness +
                ", gmsaAuth=" + gmsaAuth +
                '}';
    }
}
