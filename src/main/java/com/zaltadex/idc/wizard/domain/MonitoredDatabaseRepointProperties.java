package com.zaltadex.idc.wizard.domain;

import com.zaltadex.idc.util.UserValidationAttributes;
import com.zaltadex.idc.util.ValidationAttributes;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionTarget;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.Serializable;

/**
 * Wizard state for pointing an existing monitored database at a new connection, keeping the
 * original type for comparison.
 */
public class MonitoredDatabaseRepointProperties extends AbstractWizardPropertyBean implements Serializable
{
  private static final long serialVersionUID = -1842669393665530957L;

  private String encryptedPassword;

  private DatabaseType originalDatabaseType;

  public MonitoredDatabaseRepointProperties()
  {
    super();
  }

  public MonitoredDatabaseRepointProperties(DatabaseType databaseType)
  {
    super();
    setDatabaseType(databaseType);
  }

  /**
   * Determines if the repoint connection to the database is direct, or goes through TNSNames.
   *
   * @return true if the database is not Oracle or the 'oracleConnectionString' field is null or empty.
   */
  public boolean isDirectConnect()
  {
    // For Oracle, any connect string means the connection goes through TNS names rather than host
    // and port.
    if (getDatabaseType() == DatabaseType.ORACLE)
    {
      return StringUtils.isEmpty(getOracleConnectionString());
    }

    return true;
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
    props.setGmsaAuth(isGmsaAuth());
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
    // Always marked as repoint, so user validation can treat it apart from registration; the
    // admin-user flag is never added here.
    userValidationAttributes.add(ValidationAttributes.REPOINT_WIZARD);
    
    props.setUserValidationAttributes(userValidationAttributes);

    props.setAuthenticationScheme(getAuthenticationSchema());
    
    return props;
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
    // A null means nothing was set, so this falls back to the plain monitoring password.
    return encryptedPassword == null ? monitoringPassword : encryptedPassword;
  }

  public DatabaseType getOriginalDatabaseType()
  {
    return originalDatabaseType;
  }

  @Override
  public String toString()
  {
    // Starts with ", " after the brace, e.g. "{, originalDatabaseType=ORACLE, ...}".
    return "MonitoredDatabaseRepointProperties{" +
        ", originalDatabaseType=" + originalDatabaseType +
        ", AbstractWizardPropertyBean=" + super.toString() + 
        "}";
  }

  public void setOriginalDatabaseType(DatabaseType originalDatabaseType)
  {
    this.originalDatabaseType = originalDatabaseType;
  }
}
