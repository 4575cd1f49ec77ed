/*
 * Collects what is needed to register a database instance for monitoring: the server and port, the
 * database or service to reach, how the monitoring user authenticates, optional privileged
 * credentials for setting that user up, connection property strings, and how the instance is named
 * and grouped. Fields are filled one by one through setters and read back through getters. The
 * only defaults are the authentication schema, which starts as the PASSWORD constant's name, and
 * the primitive flags, which start false. Several fields apply only to some database types, as
 * their documentation says, and nothing in this class checks which fields fit which type.
 */
package com.zaltadex.iwc.rest.external.registration.domain;

import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.properties.domain.enums.SslMode;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Request body for registering a database instance for monitoring. Passwords are char arrays so
 * they can be cleared after use.
 */
@ApiModel("RegisterDatabase")
public class RegisterDatabaseDto {
  /**
   * Required only in the API documentation; a request without a type leaves this null, and nothing
   * here rejects it.
   */
  @ApiModelProperty(
      value = "The type of the database instance.",
      required = true,
      position = 0)
  private DatabaseType databaseType;

  @ApiModelProperty(
      value = "The host name or IP address of the database server.",
      required = true,
      position = 1)
  private String serverName;

  /**
   * An Integer rather than an int, so a missing port stays null, which the documentation says
   * means the type's default port; an int would read as 0.
   */
  @ApiModelProperty(
      value = "The port of the database instance. When missing, the default port of the database type is used.",
      position = 2)
  private Integer port;

  @ApiModelProperty(
      value = "The database to connect to (Azure SQL Database, PostgreSQL, Db2).",
      position = 3)
  private String database;

  @ApiModelProperty(
      value = "Oracle only: the service name of the database instance.",
      position = 4)
  private String serviceName;

  /**
   * According to its documentation, this is used only when no service name is given; this class
   * stores both fields independently.
   */
  @ApiModelProperty(
      value = "Oracle only: the SID of the database instance, used when no service name is given.",
      position = 5)
  private String sid;

  @ApiModelProperty(
      value = "Where the database instance is deployed, e.g. on premises or in a cloud.",
      position = 6)
  private DeploymentLocationType deployment;

  /**
   * Stored as a String rather than an AuthenticationSchema, so any text, including the listed
   * aliases, binds without being matched to enum constants. It starts as the PASSWORD constant's
   * name, so a request that leaves it out means password authentication.
   */
  @ApiModelProperty(
      value = "How the monitoring user authenticates. Azure SQL accepts PASSWORD, AD (or MEP) and ADSP (or MESP).",
      position = 7)
  private String authenticationSchema = AuthenticationSchema.PASSWORD.name();

  /**
   * Under the usual bean naming, the accessors isIsgMSA and setIsgMSA both map to the property
   * name isgMSA, so renaming them changes the request field.
   */
  @ApiModelProperty(
      value = "SQL Server only: use the Windows group managed service account DPA runs as for the monitoring user.",
      position = 8)
  private boolean isgMSA;

  /**
   * Null when the request gives none; this class sets no default mode.
   */
  @ApiModelProperty(
      value = "The SSL mode of the connection.",
      position = 9)
  private SslMode sslMode;

  @ApiModelProperty(
      value = "A privileged user used to create the monitoring user and the monitoring objects.",
      position = 10)
  private String sysAdminUser;

  /**
   * The example makes the documentation show a plain string sample for the char array.
   */
  @ApiModelProperty(
      value = "The password of the privileged user.",
      example = "string",
      position = 11)
  private char[] sysAdminPassword;

  @ApiModelProperty(
      value = "Oracle only: the password of the SYS user.",
      example = "string",
      position = 12)
  private char[] sysPassword;

  @ApiModelProperty(
      value = "The user DPA monitors the database instance with.",
      position = 13)
  private String monitoringUser;

  @ApiModelProperty(
      value = "The password of the monitoring user.",
      example = "string",
      position = 14)
  private char[] monitoringUserPassword;

  /**
   * Defaults to false, so the request names an existing monitoring user unless it sets this flag.
   */
  @ApiModelProperty(
      value = "Whether DPA creates the monitoring user.",
      position = 15)
  private boolean monitoringUserIsNew;

  /**
   * According to their documentation, both tablespace names apply only when monitoringUserIsNew is
   * set.
   */
  @ApiModelProperty(
      value = "Oracle only: the default tablespace of a new monitoring user.",
      position = 16)
  private String monitoringUserTableSpace;

  @ApiModelProperty(
      value = "Oracle only: the temporary tablespace of a new monitoring user.",
      position = 17)
  private String monitoringUserTempTableSpace;

  @ApiModelProperty(
      value = "Oracle repository only: the tablespace for the data of this database instance.",
      position = 18)
  private String repositoryTableSpace;

  @ApiModelProperty(
      value = "Oracle only: monitor the Oracle E-Business Suite.",
      position = 19)
  private boolean oracleEBusinessEnabled;

  @ApiModelProperty(
      value = "The CyberArk query for the monitoring credentials, when CyberArk is enabled.",
      position = 20)
  private String cyberArkQuery;

  /**
   * Both property strings are kept as raw text in the documented name=value form with semicolons;
   * this class does not split or check them, so e.g. "a=1;b=2" is stored as given.
   */
  @ApiModelProperty(
      value = "JDBC URL properties, as name=value pairs separated by semicolons.",
      position = 21)
  private String jdbcUrlProperties;

  @ApiModelProperty(
      value = "Additional connection properties, as name=value pairs separated by semicolons.",
      position = 22)
  private String connectionProperties;

  @ApiModelProperty(
      value = "The name shown for the database instance in DPA.",
      position = 23)
  private String displayName;

  @ApiModelProperty(
      value = "The database group to add the database instance to.",
      position = 24)
  private String databaseGroup;

  public DatabaseType getDatabaseType() {
    return databaseType;
  }

  public void setDatabaseType(DatabaseType databaseType) {
    this.databaseType = databaseType;
  }

  public String getServerName() {
    return serverName;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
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

  public DeploymentLocationType getDeployment() {
    return deployment;
  }

  public void setDeployment(DeploymentLocationType deployment) {
    this.deployment = deployment;
  }

  public String getAuthenticationSchema() {
    return authenticationSchema;
  }

  public void setAuthenticationSchema(String authenticationSchema) {
    this.authenticationSchema = authenticationSchema;
  }

  public boolean isIsgMSA() {
    return isgMSA;
  }

  public void setIsgMSA(boolean isgMSA) {
    this.isgMSA = isgMSA;
  }

  public SslMode getSslMode() {
    return sslMode;
  }

  public void setSslMode(SslMode sslMode) {
    this.sslMode = sslMode;
  }

  public String getSysAdminUser() {
    return sysAdminUser;
  }

  public void setSysAdminUser(String sysAdminUser) {
    this.sysAdminUser = sysAdminUser;
  }

  /**
   * The getter and setter share the caller's array rather than copying it, so clearing that array
   * after use also clears it here. The same holds for the other two password fields.
   */
  public char[] getSysAdminPassword() {
    return sysAdminPassword;
  }

  public void setSysAdminPassword(char[] sysAdminPassword) {
    this.sysAdminPassword = sysAdminPassword;
  }

  public char[] getSysPassword() {
    return sysPassword;
  }

  public void setSysPassword(char[] sysPassword) {
    this.sysPassword = sysPassword;
  }

  public String getMonitoringUser() {
    return monitoringUser;
  }

  public void setMonitoringUser(String monitoringUser) {
    this.monitoringUser = monitoringUser;
  }

  public char[] getMonitoringUserPassword() {
    return monitoringUserPassword;
  }

  public void setMonitoringUserPassword(char[] monitoringUserPassword) {
    this.monitoringUserPassword = monitoringUserPassword;
  }

  public boolean isMonitoringUserIsNew() {
    return monitoringUserIsNew;
  }

  public void setMonitoringUserIsNew(boolean monitoringUserIsNew) {
    this.monitoringUserIsNew = monitoringUserIsNew;
  }

  public String getMonitoringUserTableSpace() {
    return monitoringUserTableSpace;
  }

  public void setMonitoringUserTableSpace(String monitoringUserTableSpace) {
    this.monitoringUserTableSpace = monitoringUserTableSpace;
  }

  public String getMonitoringUserTempTableSpace() {
    return monitoringUserTempTableSpace;
  }

  public void setMonitoringUserTempTableSpace(String monitoringUserTempTableSpace) {
    this.monitoringUserTempTableSpace = monitoringUserTempTableSpace;
  }

  public String getRepositoryTableSpace() {
    return repositoryTableSpace;
  }

  public void setRepositoryTableSpace(String repositoryTableSpace) {
    this.repositoryTableSpace = repositoryTableSpace;
  }

  public boolean isOracleEBusinessEnabled() {
    return oracleEBusinessEnabled;
  }

  public void setOracleEBusinessEnabled(boolean oracleEBusinessEnabled) {
    this.oracleEBusinessEnabled = oracleEBusinessEnabled;
  }

  public String getCyberArkQuery() {
    return cyberArkQuery;
  }

  public void setCyberArkQuery(String cyberArkQuery) {
    this.cyberArkQuery = cyberArkQuery;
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

  public String getDatabaseGroup() {
    return databaseGroup;
  }

  public void setDatabaseGroup(String databaseGroup) {
    this.databaseGroup = databaseGroup;
  }

  /**
   * Passwords are left out.
   */
  @Override
  public String toString() {
    // Prints only some of the fields. Besides the passwords, it omits the service name, SID, gMSA
    // flag, SSL mode, privileged user, the three tablespaces, the e-business flag, the credential
    // query, both property strings and the database group.
    return "RegisterDatabaseDto{"
        + "databaseType=" + databaseType
        + ", serverName='" + serverName + '\''
        + ", port=" + port
        + ", database='" + database + '\''
        + ", deployment=" + deployment
        + ", authenticationSchema='" + authenticationSchema + '\''
        + ", monitoringUser='" + monitoringUser + '\''
        + ", monitoringUserIsNew=" + monitoringUserIsNew
        + ", displayName='" + displayName + '\''
        + '}';
  }
}
