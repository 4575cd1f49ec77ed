package com.zaltadex.idc.wizard.domain;

import com.zaltadex.idc.database.service.ps.PerformanceSchemaConfigAlias;
import com.zaltadex.idc.util.UserValidationAttributes;
import com.zaltadex.idc.util.ValidationAttributes;
import com.zaltadex.idc.wizard.domain.oracle.SYSConnectionStatus;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionTarget;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;
import com.telletix.dpa.database.properties.domain.enums.SecurityModel;

import java.util.List;

/**
 * Wizard state for registering one monitored database; validate() is only a presence check run
 * before the deeper input validation.
 */
public class MonitoredDatabaseRegistrationProperties extends AbstractWizardPropertyBean
{
  private static final long serialVersionUID = 1L;
  
  /**
   * The four defaults below are the starting values for a new registration; the setters accept any
   * int without range checks.
   */
  private static final int DEFAULT_SQLTEXTPOLL_INTERVAL = 120;
  private static final int DEFAULT_DAYS_TO_KEEP = 30;
  private static final int DEFAULT_SUMMARYPOLL_INTERVAL = 600;
  private static final int DEFAULT_QUICKPOLL_INTERVAL = 100;

  /**
   * Kept apart from monitoringPassword so getEncryptedPassword() can fall back to the plain
   * password when nothing was set here.
   */
  private String encryptedPassword;
  /**
   * Defaults to a new user; canRegisterSqlServerWithoutPrivilegedUser() needs this false before it
   * can return true.
   */
  private boolean newMonitoringUser = true;
  /** New default user tablespace name (or null if not specified by user) */
  private String tablespaceName;
  /** User supplied password for sys */
  private String sysPassword;
  /** Flag to indicate if &quot;use sys&quot; connection radio button is selected */
  private boolean connectAsSys;
  /**
   * Defaults to true, so a privileged user is used unless the wizard turns it off.
   */
  private boolean registerWithPrivilegedUser = true;
  /** true if oracle e-business support is enabled (only applicable if databaseType=Oracle) */
  private boolean oracleERPEnabled;
  /** New monitoring user tablespace name (or null if existing user, or default to dpa db) */
  private String monitoringUserTablespace;
  /** New monitoring user temporary tablespace name (or null if existing user, or default to dpa db) */
  private String monitoringUserTempTablespace;
  private int quickpollInterval = DEFAULT_QUICKPOLL_INTERVAL; // Interval values, set to the default
  private int summarypollInterval = DEFAULT_SUMMARYPOLL_INTERVAL; // Interval values, set to the default
  private int daysToKeep = DEFAULT_DAYS_TO_KEEP; // Interval value, set to the default
  private int sqltextInterval = DEFAULT_SQLTEXTPOLL_INTERVAL; // Interval value, set to the default
  private boolean startMonitor = true;
  /** Allows DPA to maintain the order of alert group entries being registered */
  private int entryNumber = -1; 
  /**
   * True (Windows Authentication)
   * False (SQL Server Authentication)
   */
  private boolean isWindowsAuth;
  /**
   * List of AlertGroup objects that this MonitoredDatabase will belong to.
   */
  private List<AlertGroup> alertGroups;
  /**
   * Starts at 1 and is only changed through setRegCount.
   */
  private int regCount = 1;

  private String contactName;
  private String contactEmail;
  /**
   * MySQL performance schema settings; the recommended alias, SELECT only and DISABLED state are
   * the starting values.
   */
  private PerformanceSchemaConfigAlias mysqlPSConfigAlias = PerformanceSchemaConfigAlias.DPA_RECOMMENDED;
  private boolean mysqlEPSelectOption = true;
  private boolean mysqlEPInsertOption;
  private boolean mysqlEPUpdateOption;
  private boolean mysqlEPDeleteOption;
  private boolean gmsaAuth;
  private PerformanceSchemaState psState = PerformanceSchemaState.DISABLED;
  
  private String databaseGroup;

  /**
   * Neither constructor sets a database ID, so validate() only passes if the inherited ID default
   * is zero or above.
   */
  public MonitoredDatabaseRegistrationProperties()
  {
    super();
    // password authentication is the default for every database type
    setAuthenticationSchema(AuthenticationSchema.PASSWORD);
  }

  public MonitoredDatabaseRegistrationProperties(DatabaseType databaseType)
  {
    super();
    // Same password default as the no-argument constructor, applied before the type is set.
    setAuthenticationSchema(AuthenticationSchema.PASSWORD);
    setDatabaseType(databaseType);
  }

  /**
   * Simple validation to determine if this is likely a valid registration
   * prior to conducting extensive validation of the inputs.
   *
   * @return a comma (,)-separated string identifiying the invalid fields,
   * or <code>null</code> if all checked fields are populated
   */
  public String validate()
  {
    // Every check runs even after one fails, so the result lists all missing fields at once rather
    // than just the first.
    boolean isValid = true;

    StringBuilder invalidParameters = new StringBuilder();

    if (getDatabaseID() < 0)
    {
      isValid = false;
      // The databaseID entry carries its value, e.g. "databaseID=-1"; the other entries carry only
      // the field name.
      invalidParameters.append("databaseID=").append(getDatabaseID()).append(',');
    }

    if (StringUtils.isEmpty(getMachineName()))
    {
      isValid = false;
      invalidParameters.append("machineName,");
    }

    if (StringUtils.isEmpty(getDatabaseName()))
    {
      isValid = false;
      invalidParameters.append("databaseName,");
    }

    if (getSecurityModel() == SecurityModel.UNKNOWN)
    {
      isValid = false;
      invalidParameters.append("securityModel,");
    }

    if (getDatabaseVersion() == null)
    {
      isValid = false;
      invalidParameters.append("databaseVersion,");
    }

    // A non-empty Oracle connect string can stand in for host, port and service name, which is why
    // it is read once here and reused.
    String connectString = getOracleConnectionString();

    if (StringUtils.isEmpty(getHost()) && StringUtils.isEmpty(connectString))
    {
      isValid = false;
      invalidParameters.append("host");
      invalidParameters.append(',');
    }

    // SQL Server may be registered without a port, but Azure SQL MI is still held to this check.
    if (getDatabaseType() != DatabaseType.SQLSERVER
        && StringUtils.isEmpty(getPort())
        && StringUtils.isEmpty(connectString))
    {
      isValid = false;
      invalidParameters.append("port");
      invalidParameters.append(',');
    }

    if (StringUtils.isEmpty(getMonitoringUser()))
    {
      isValid = false;
      invalidParameters.append("monitoringUser");
      invalidParameters.append(',');
    }

    if (StringUtils.isEmpty(getMonitoringPassword()))
    {
      isValid = false;
      invalidParameters.append("monitoringPassword");
      invalidParameters.append(',');
    }

    // SQL Server and Azure SQL MI need a server name; only Oracle has further checks; other types
    // need nothing more.
    if (getDatabaseType() != DatabaseType.SQLSERVER && getDatabaseType() != DatabaseType.AZURESQLMI)
    {
      if (getDatabaseType() == DatabaseType.ORACLE)
      {
        if (StringUtils.isEmpty(connectString) && StringUtils.isEmpty(getServiceName()))
        {
          isValid = false;
          invalidParameters.append("serviceName");
          invalidParameters.append(',');
        }
        // Oracle registration cannot pass without a default tablespace, even though the field
        // comment allows null.
        if (StringUtils.isEmpty(tablespaceName))
        {
          isValid = false;
          invalidParameters.append("tablespaceName");
          invalidParameters.append(',');
        }
        if (StringUtils.isEmpty(getServerName()))
        {
          isValid = false;
          invalidParameters.append("oracleInstanceName");
          invalidParameters.append(',');
        }
        // Instance numbers start at 1, so zero counts as missing.
        if (getOracleInstanceNumber() <= 0)
        {
          isValid = false;
          invalidParameters.append("oracleInstanceNumber");
          invalidParameters.append(',');
        }
      }
    }
    else
    { // SQLServer
      // Only null fails here; an empty server name still passes for SQL Server.
      if (getServerName() == null)
      {
        isValid = false;
        invalidParameters.append("serverName");
        invalidParameters.append(',');
      }
    }

    if (!isValid)
    { // strip off the trailing ,
      // Drops the trailing comma, so "machineName,port," becomes "machineName,port". Every failing
      // branch appends one, so the string is never empty here.
      return invalidParameters.toString().substring(0, invalidParameters.length() - 1);
    }

    return null;

  }


  @Override
  public String toString()
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append("MonitoredDatabaseRegistrationProperties [");
    buffer.append("databaseID=").append(getDatabaseID());
    // database type can be null in tests
    if (getDatabaseType() != null) 
    {
      // No comma is written before databaseType, so it runs straight on from the ID, e.g.
      // "databaseID=5databaseType=ORACLE".
      buffer.append("databaseType=").append(getDatabaseType());
    } 
    else 
    {
      buffer.append("databaseType=null");
    }
    if (StringUtils.isNotEmpty(getDisplayName()))
    {
      buffer.append(",displayName=").append(getDisplayName());
    } 
    else 
    {
      buffer.append(",displayName=null");
    }
    if (getDatabaseType() != null)
    {
      // Oracle keeps its database name under a different label, so databaseName is left out below
      // for Oracle.
      if (getDatabaseType() == DatabaseType.ORACLE) 
      {
        // for Oracle, the getDatabaseName() field contains the OracleDatabaseName
        buffer.append(",OracleDatabaseName=").append(getDatabaseName());
      } 
    }
    if (StringUtils.isNotEmpty(getMachineName()))
    {
      buffer.append(",machineName=").append(getMachineName());
    }
    else
    {
      buffer.append(",machineName=null");
    }
    if (StringUtils.isNotEmpty(getHost()))
    {
      buffer.append(",host=").append(getHost());
    }
    if (StringUtils.isNotEmpty(getPort()))
    {
      buffer.append(",port=").append(getPort());
    } 
    if (getDatabaseType() != null)
    {
      if (getDatabaseType() != DatabaseType.ORACLE)
      {
        buffer.append(",databaseName=").append(getDatabaseName());
      }
    }
    if (getDatabaseVersion() != null)
    {
      buffer.append(",databaseVersion=").append(getDatabaseVersion());
    }
    else
    {
      buffer.append(",databaseVersion=null");
    }
    if (getDatabaseType() == DatabaseType.ORACLE) 
    {
      buffer.append(",serviceName/SID=").append(getServiceName());
      buffer.append(",connectString=").append(getOracleConnectionString());
    }        
    if (!StringUtils.isEmpty(getMonitoringUser()))
    {
      buffer.append(",monitoringUser=").append(getMonitoringUser());
    }
    if(getDatabaseType() != null)
    {
      if (getDatabaseType() == DatabaseType.ORACLE)
      {
        buffer.append(",tablespace=").append(tablespaceName);
        buffer.append(",oracleInstanceName=").append(getServerName());
        buffer.append(",oracleInstanceNumber=").append(getOracleInstanceNumber());
      }
    }
    if(getDatabaseType() != null)
    {
      if (getDatabaseType() == DatabaseType.SQLSERVER || getDatabaseType() == DatabaseType.AZURESQLMI)
      {
        buffer.append(",SQLServerServerName=").append(getServerName());
      }
    }
    buffer.append(",securityModel=").append(getSecurityModel());
    buffer.append(",quickpollInterval=").append(quickpollInterval);
    buffer.append(",summarypollInterval=").append(summarypollInterval);
    buffer.append(",daysToKeep=").append(daysToKeep);
    buffer.append(",sqltextInterval=").append(sqltextInterval);
    if (StringUtils.isNotEmpty((databaseGroup)))
    {
      buffer.append(",databaseGroup=").append(databaseGroup);
    }
    // Passwords are never written out, so this text can go into logs without exposing credentials.
    buffer.append(",getJdbcDriverProperties=").append(getJdbcDriverProperties());
    buffer.append(']');

    return buffer.toString();
  }

  /**
   * @return flag to indicate whether this is a new monitoring user or not
   */
  public boolean isMonitoringUserNew()
  {
    return newMonitoringUser;
  }

  /**
   * Sets the flag to indicate whether this is a new monitoring user or not
   */
  public void setMonitoringUserIsNew(boolean isNew)
  {
    newMonitoringUser = isNew;
  }

  /**
   * @return the startMonitor
   */
  public boolean getStartMonitor()
  {
    return startMonitor;
  }

  /**
   * @param startMonitor the startMonitor to set
   */
  public void setStartMonitor(boolean startMonitor)
  {
    this.startMonitor = startMonitor;
  }

  public void setRegCount(int count)
  {
    regCount = count;
  }

  public int getRegCount()
  {
    return regCount;
  }

  /**
   * MonitoredDatabaseRegistrationProperties need to be able to be sorted into the order that they were added
   *
   * @param entryNumber is the number of this MonitoredDatabaseRegistrationProperties
   */
  public void setEntryNumber(int entryNumber)
  {
    this.entryNumber = entryNumber;
  }

  /**
   * MonitoredDatabaseRegistrationProperties need to be able to be sorted into the order that they were added
   *
   * @return the number of this MonitoredDatabaseRegistrationProperties
   */
  public int getEntryNumber()
  {
    return entryNumber;
  }

  /**
   * @param isWindowsAuth - whether Windows Authentication is used
   */
  public void setIsWindowsAuth(boolean isWindowsAuth)
  {
    this.isWindowsAuth = isWindowsAuth;
  }

  /**
   * @return whether Windows Authentication is used
   */
  public boolean isWindowsAuth()
  {
    return isWindowsAuth;
  }

  /**
   * @return the connection properties needed to connect to this database
   */
  @Override
  public ConnectionProperties getConnectionProperties()
  {
    ConnectionProperties props = new ConnectionProperties(getDatabaseType(), ConnectionTarget.DATABASE);
    props.setHost(getHost());
    props.setPort(getPort());
    // Oracle connects by service name, SID or connect string; every other known type connects by
    // database name, and UNKNOWN gets neither.
    if (getDatabaseType() == DatabaseType.ORACLE)
    {
      props.setServiceName(getServiceName());
      props.setOracleSID(getOracleSID());
      props.setOracleConnectionString(getOracleConnectionString());
    }
    else if (getDatabaseType() != DatabaseType.UNKNOWN)
    {
      props.setDatabaseName(getDatabaseName());
    }
    props.setSslMode(getSslMode());
    props.setAdditionalProperties(getAdditionalProperties());
    props.setJdbcDriverProperties(getJdbcDriverProperties());
    props.setJdbcDriverClassName(getJdbcDriverClassName());
    props.setAuthenticationScheme(getAuthenticationSchema());
    props.setGmsaAuth(gmsaAuth);
    
    UserValidationAttributes userValidationAttributes = new UserValidationAttributes();
    if (isAmazonRDS()) 
    {
      userValidationAttributes.add(ValidationAttributes.AMAZON_RDS);
    }
    if (isOnAzure())
    {
      userValidationAttributes.add(ValidationAttributes.ON_AZURE);
    }
    if (isGoogleCloud())
    {
      userValidationAttributes.add(ValidationAttributes.GOOGLE_CLOUD);
    }
    // The admin-user flag is held back for PostgreSQL and for Azure SQL DB using AD or ADSP
    // authentication, even when an admin user is available.
    if (getAdminUserAvailable() 
        && !(getDatabaseType() == DatabaseType.POSTGRESQL || 
             (getDatabaseType() == DatabaseType.AZURESQLDB && 
              List.of(AuthenticationSchema.AD, AuthenticationSchema.ADSP).contains(getAuthenticationSchema()))))
    {
      userValidationAttributes.add(ValidationAttributes.ADMIN_USER_AVAILABLE);
    }
    
    props.setUserValidationAttributes(userValidationAttributes);
    
    return props;
  }

  /**
   * @return the connection properties needed to connect to this database
   * using the sys account
   */
  public ConnectionProperties getConnectionPropertiesForSYS()
  {
    // The guard order matters: type first, then status, then password, so each error names the
    // first unmet precondition.
    if (getDatabaseType() != DatabaseType.ORACLE)
    {
      throw new IllegalStateException("SYS connections are valid for Oracle databases only");
    }

    // we should have already done this check before getting to this point
    // (but lets me be extra-careful)
    if (sysConnectionStatus == SYSConnectionStatus.UNKNOWN)
    {
      throw new IllegalStateException("SYS Connection Status has not been set");
    }

    if (sysConnectionStatus == SYSConnectionStatus.CANNOT_CONNECT)
    {
      throw new IllegalStateException("Database does not allow remote connections as SYS");
    }

    if (StringUtils.isEmpty(sysPassword))
    {
      throw new IllegalStateException("SYS password has not been provided");
    }

    // Builds on the normal properties and swaps only the credentials, so host, SSL and driver
    // settings stay the same as for the monitoring user.
    ConnectionProperties props = getConnectionProperties();
    // The lambda reads sysPassword when it is called, not when it is built, so a later
    // setSYSPassword changes what is supplied.
    props.setCredentialsSupplier(() -> new CredentialsImpl("sys", sysPassword));

    if (sysConnectionStatus == SYSConnectionStatus.CAN_CONNECT_REQUIRES_SYSDBA)
    {
      // Added only when the status says SYSDBA is required; the sys login otherwise uses the plain
      // logon.
      props.addAdditionalProperty("internal_logon", "sysdba");
    }

    return props;
  }

  /**
   *
   * @return the current tablespace name (null if none specified by user)
   */
  public String getDefaultTablespaceName()
  {
    return tablespaceName;
  }

  /**
   * Sets the current tablespace name (only supports setting a single name).
   *
   * See {@link #getDefaultTablespaceName}
   */
  public void setDefaultTablespaceName(String tableSpaceName)
  {
    tablespaceName = tableSpaceName;
  }

  /**
   *
   * @return the current user tablespace name (null if none specified by user)
   */
  public String getMonitoringUserTablespaceName()
  {
    return monitoringUserTablespace;
  }

  /**
   * sets the current user tablespace name (only supports setting a single name)
   *
   * See {@link #getMonitoringUserTablespaceName}
   */
  public void setMonitoringUserTablespaceName(String tableSpaceName)
  {
    monitoringUserTablespace = tableSpaceName;
  }

  /**
   *
   * @return the current monitoring user temporary tablespace name (null if none specified by user)
   */
  public String getMonitoringUserTemporaryTablespaceName()
  {
    return monitoringUserTempTablespace;
  }

  /**
   * sets the current user temporary tablespace name (only supports setting a single name)
   *
   * See {@link #getMonitoringUserTemporaryTablespaceName}
   */
  public void setMonitoringUserTemporaryTablespaceName(String tableSpaceName)
  {
    monitoringUserTempTablespace = tableSpaceName;
  }

  /** Sets the String to return when {@code #getEncryptedPassword()} is called */
  public void setPassword(String encryptedMonitoringPassword)
  {
    this.encryptedPassword = encryptedMonitoringPassword;
  }
  
  /**
   * @return the password that the monitoring user is authenticated with
   */
  public String getPassword()
  {
    return monitoringPassword;
  }

  /** Return any password that was explicitly set, or the monitoring password */
  public String getEncryptedPassword()
  {
    // A null here means nothing was set, so the plain monitoring password is returned. An empty
    // string is still returned as it is.
    return encryptedPassword == null ? monitoringPassword : encryptedPassword;
  }

  public int getQuickpollInterval()
  {
    return quickpollInterval;
  }

  public void setQuickpollInterval(int quickpollInterval)
  {
    this.quickpollInterval = quickpollInterval;
  }

  public int getSummarypollInterval()
  {
    return summarypollInterval;
  }

  public void setSummarypollInterval(int summarypollInterval)
  {
    this.summarypollInterval = summarypollInterval;
  }

  public int getDaysToKeep()
  {
    return daysToKeep;
  }

  public void setDaysToKeep(int daysToKeep)
  {
    this.daysToKeep = daysToKeep;
  }

  public int getSqltextInterval()
  {
    return sqltextInterval;
  }

  public void setSqltextInterval(int sqltextInterval)
  {
    this.sqltextInterval = sqltextInterval;
  }

  public String getSysPassword()
  {
    return sysPassword;
  }

  public void setSYSPassword(String sysPassword)
  {
    this.sysPassword = sysPassword;
  }

  public boolean getRegisterUsingSysConnection()
  {
    // Sys is used only when the radio button is set and the status is not CANNOT_CONNECT; an
    // UNKNOWN status still allows it.
    return (sysConnectionStatus != SYSConnectionStatus.CANNOT_CONNECT) && connectAsSys;
  }

  public void setRegisterUsingSysConnection(boolean connectAsSys)
  {
    this.connectAsSys = connectAsSys;
  }
  /**
   * Whether to use an additional privileged user.
   * <code>true</code> to use a privileged user login or <code>false</code> no privileged login
   */
  public boolean getRegisterUsingPrivilegedUser()
  {
    return registerWithPrivilegedUser;
  }

  public void setRegisterUsingPrivilegedUser(boolean registerWithPrivilegedUser)
  {
    this.registerWithPrivilegedUser = registerWithPrivilegedUser;
  }


  public boolean isOracleEBusinessEnabled()
  {
    return oracleERPEnabled;
  }

  public void setOracleEBusinessEnabled(boolean isEnabled)
  {
    // Outside Oracle the flag is always forced false. Set the database type before this call, or
    // the value is lost.
    if (getDatabaseType() == DatabaseType.ORACLE)
       oracleERPEnabled = isEnabled;
    else
      oracleERPEnabled = false;
  }

  public boolean getOracleEBusinessEnabled()
  {
    return oracleERPEnabled;
  }

  /**
   * Sets the List of AlertGroup's that this MonitoredDatabase will belong to.
   *
   * @param alertGroups is a List of AlertGroups
   */
  public void setAlertGroups(List<AlertGroup> alertGroups)
  {
    this.alertGroups = alertGroups;
  }

  /**
   * @return a List of AlertGroups that this MonitoredDatabase belongs to.
   */
  public List<AlertGroup> getAlertGroups()
  {
    return alertGroups;
  }

  public String getContactName()
  {
    return contactName;
  }

  public void setContactName(String contactName)
  {
    this.contactName = contactName;
  }

  public String getContactEmail()
  {
    return contactEmail;
  }

  public void setContactEmail(String contactEmail)
  {
    this.contactEmail = contactEmail;
  }

  /**
   * @return alias used to determine perfSchemaConfigScript
   */
  public PerformanceSchemaConfigAlias getPerformanceSchemaDPAConfigAlias()
  {
    return mysqlPSConfigAlias;
  }

  public void setPerformanceSchemaDPAConfigAlias(PerformanceSchemaConfigAlias alias)
  {
    mysqlPSConfigAlias = alias;
  }

  public boolean isMysqlEPSelectOption()
  {
    return mysqlEPSelectOption;
  }

  public void setMysqlEPSelectOption(boolean mysqlEPSelectOption)
  {
    this.mysqlEPSelectOption = mysqlEPSelectOption;
  }

  public boolean isMysqlEPInsertOption()
  {
    return mysqlEPInsertOption;
  }

  public void setMysqlEPInsertOption(boolean mysqlEPInsertOption)
  {
    this.mysqlEPInsertOption = mysqlEPInsertOption;
  }

  public boolean isMysqlEPUpdateOption()
  {
    return mysqlEPUpdateOption;
  }

  public void setMysqlEPUpdateOption(boolean mysqlEPUpdateOption)
  {
    this.mysqlEPUpdateOption = mysqlEPUpdateOption;
  }

  public boolean isMysqlEPDeleteOption()
  {
    return mysqlEPDeleteOption;
  }

  public void setMysqlEPDeleteOption(boolean mysqlEPDeleteOption)
  {
    this.mysqlEPDeleteOption = mysqlEPDeleteOption;
  }

  public PerformanceSchemaState getPerformanceSchemaState()
  {
    return psState;
  }

  public void setPerformanceSchemaState(PerformanceSchemaState performanceSchemaState)
  {
    this.psState = performanceSchemaState;
  }

  public String getDatabaseGroup() {
    return databaseGroup;
  }

  public void setDatabaseGroup(String databaseGroup) {
    this.databaseGroup = databaseGroup;
  }

  /**
   * Can register Sql server without a privileged user if no administrator
   * user or password was supplied and the monitoring user is an existing user.
   *
   * @return <code>true</code> if no administrator credentials were supplied and the monitoring user is an existing user
   *         <code>false</code> otherwise
   */
  public boolean canRegisterSqlServerWithoutPrivilegedUser()
  {
    // All three must hold: an SQL Server or Azure SQL MI type, no admin user or password, and an
    // existing monitoring user.
    return (getDatabaseType() == DatabaseType.SQLSERVER || getDatabaseType() == DatabaseType.AZURESQLMI)
              && StringUtils.isEmpty(getAdministratorUser()) && StringUtils.isEmpty(getAdministratorPassword()) && !newMonitoringUser;
  }

  @Override
  public boolean isGmsaAuth()
  {
    return gmsaAuth;
  }

  @Override
  public void setGmsaAuth(boolean gmsaAuth)
  {
    this.gmsaAuth = gmsaAuth;
  }


}
