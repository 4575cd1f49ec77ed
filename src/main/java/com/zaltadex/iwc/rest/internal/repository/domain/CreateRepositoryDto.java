/*
 * Mutable bean with only the implicit no-argument constructor and a getter and setter per field,
 * so a deserializer can fill it through setters. No field is checked here and any of them may stay
 * null. The @ApiModelProperty positions run from 0 to 15 without gaps and set the order of the
 * fields in the generated API docs. Only databaseType is marked required. Which of the other
 * fields matter depends on the database type.
 */
package com.zaltadex.iwc.rest.internal.repository.domain;

import com.telletix.dpa.database.domain.enums.DatabaseType;

import io.swagger.annotations.ApiModelProperty;

/**
 * Request body for creating the DPA repository; it is turned into creation properties by
 * RepositoryPropertiesMapper.
 */
public class CreateRepositoryDto {

    /**
     * A new field should take the next free position, 16; reusing a number leaves the docs order
     * of the two fields undefined.
     */
    @ApiModelProperty(position = 0, required = true)
    private DatabaseType databaseType;

    @ApiModelProperty(position = 1)
    private String hostName;

    /**
     * Null means the default port of the database type.
     */
    @ApiModelProperty(position = 2)
    private Integer port;

    /**
     * SQL Server, Azure SQL Database and MySQL: the repository database.
     */
    @ApiModelProperty(position = 3)
    private String database;

    /**
     * Oracle only; so are sid, tnsDescriptor, connectionSchema and tablespace.
     */
    @ApiModelProperty(position = 4)
    private String serviceName;

    @ApiModelProperty(position = 5)
    private String sid;

    @ApiModelProperty(position = 6)
    private String tnsDescriptor;

    @ApiModelProperty(position = 7)
    private String connectionSchema;

    /**
     * Paired with repositoryPassword; both can stay empty when cyberArkQuery supplies the login
     * instead.
     */
    @ApiModelProperty(position = 8)
    private String repositoryUser;

    /**
     * A char array can be overwritten once it has been used, which a String cannot.
     */
    @ApiModelProperty(position = 9)
    private char[] repositoryPassword;

    /**
     * Used instead of the repository user credentials when CyberArk provides them.
     */
    @ApiModelProperty(position = 10)
    private String cyberArkQuery;

    @ApiModelProperty(position = 11)
    private String tablespace;

    /**
     * Serialized name=value pairs, like connectionProperties.
     */
    @ApiModelProperty(position = 12)
    private String jdbcUrlProperties;

    /**
     * Kept as one unparsed string; splitting it into pairs happens outside this class.
     */
    @ApiModelProperty(position = 13)
    private String connectionProperties;

    /**
     * contactName and contactEmail carry no connection details; they are stored with the
     * repository as its contact.
     */
    @ApiModelProperty(position = 14)
    private String contactName;

    @ApiModelProperty(position = 15)
    private String contactEmail;

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * Takes null, which keeps the default port, as the field comment states.
     */
    public void setPort(Integer port) {
        this.port = port;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getTnsDescriptor() {
        return tnsDescriptor;
    }

    public void setTnsDescriptor(String tnsDescriptor) {
        this.tnsDescriptor = tnsDescriptor;
    }

    public String getConnectionSchema() {
        return connectionSchema;
    }

    public void setConnectionSchema(String connectionSchema) {
        this.connectionSchema = connectionSchema;
    }

    public String getRepositoryUser() {
        return repositoryUser;
    }

    public void setRepositoryUser(String repositoryUser) {
        this.repositoryUser = repositoryUser;
    }

    /**
     * Returns the stored array itself, not a copy, so clearing the returned array also clears this
     * field.
     */
    public char[] getRepositoryPassword() {
        return repositoryPassword;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show up here.
     */
    public void setRepositoryPassword(char[] repositoryPassword) {
        this.repositoryPassword = repositoryPassword;
    }

    public String getCyberArkQuery() {
        return cyberArkQuery;
    }

    public void setCyberArkQuery(String cyberArkQuery) {
        this.cyberArkQuery = cyberArkQuery;
    }

    public String getTablespace() {
        return tablespace;
    }

    public void setTablespace(String tablespace) {
        this.tablespace = tablespace;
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

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    @Override
    public String toString() {
        // Leaves out repositoryPassword, tnsDescriptor, jdbcUrlProperties and
        // connectionProperties. A new field appears here only if it is added by hand.
        return "CreateRepositoryDto{" +
                "databaseType=" + databaseType +
                ", hostName='" + hostName + '\'' +
                ", port=" + port +
                ", database='" + database + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", sid='" + sid + '\'' +
                ", connectionSchema='" + connectionSchema + '\'' +
                ", repositoryUser='" + repositoryUser + '\'' +
                ", cyberArkQuery='" + cyberArkQuery + '\'' +
                ", tablespace='" + tablespace + '\'' +
                ", contactName='" + contactName + '\'' +
                ", contactEmail='" + contactEmail + '\'' +
                '}';
    }
}
