/*
 * Validates a database that is being registered or repointed for monitoring, and checks its
 * monitoring user, before the wizard stores anything. A registration moves through these steps:
 * connection properties are checked, a connection is opened (retrying with changed driver
 * properties when the first attempt fails), the edition and version are checked, and a per-type
 * pass fills the property bean with instance, server, licensing and security details. Each outcome
 * is recorded on a shared MonitoredDatabaseValidationTestResult, whose status later steps read to
 * decide whether to go on. Other checks compare the candidate with the repository: whether it is
 * the repository itself, already registered or partly unregistered, or has a monitoring user
 * matching the repository user. Every data source opened here is closed in a finally block through
 * the inherited closeDataSource helper.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.domain.AgListener;
import com.zaltadex.idc.database.domain.DatabaseServerInfo;
import com.zaltadex.idc.database.domain.DatabaseServerInfoUtils;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.idc.util.PostgreSqlUtils;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.idc.wizard.dao.impl.domain.SqlServerEngineEdition;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.domain.RepositoryConnectionException;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.oracle.OracleInstance;
import com.zaltadex.idc.wizard.domain.oracle.OracleInstanceCollection;
import com.zaltadex.idc.wizard.services.DB2Service;
import com.zaltadex.idc.wizard.services.DatabaseService;
import com.zaltadex.idc.wizard.services.MariaDBService;
import com.zaltadex.idc.wizard.services.MySQLService;
import com.zaltadex.idc.wizard.services.OracleService;
import com.zaltadex.idc.wizard.services.SQLServerService;
import com.zaltadex.idc.wizard.utils.DisplayNameUtils;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.CommonJdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.InvalidConnectionPropertyException;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadBoundDataSource;
import com.zaltadex.ignite.common.jdbc.exceptions.ConnectionExceptionTranslator;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.zaltadex.ignite.common.jdbc.exceptions.DatasourceValidationException;
import com.zaltadex.ignite.common.parameters.FeatureState;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.domain.RepoCredentialsSupplier;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.properties.domain.enums.SecurityModel;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sourceforge.jtds.jdbc.MSSqlServerInfo;

import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Wizard service base that builds on inherited helpers for service delegates, data sources,
 * repository properties and credentials, and adds the DAO, parameter service and repository
 * credential supplier that are set through the setters below.
 */
public class AbstractMonDbWizardService extends AbstractWizardService {

    /**
     * Regular expression for the literal text "[instance]"; the brackets are escaped so replaceAll
     * matches them as characters and not as a character class.
     */
    private static final String INSTANCE_PLACEHOLDER = "\\[instance\\]";

    /**
     * Source of the registered monitored databases and of the repository's own settings; used for
     * the display name uniqueness check and the MySQL repository settings check.
     */
    private RepositoryDao repositoryDao;
    /**
     * Reads repository parameters (validation override, Db2 single-database mode, CDB
     * auto-grouping) and writes per-database parameters after registration.
     */
    private IgniteParameterService parameterService;
    /**
     * Supplies the repository login; used to compare monitoring users with the repository user and
     * to authenticate the repository connection test.
     */
    protected RepoCredentialsSupplier repoCredentialsSupplier;

    /**
     * Decides whether the candidate is the repository itself by reading the repository's identity
     * through the delegate service and comparing it with the candidate's instance name, machine
     * names and port. A type mismatch returns false before any query runs. Each type has its own
     * matching rule.
     */
    protected boolean isRepositoryDatabase(ConnectionProperties connectionProperties, String instanceName, List<String> machineNames) {
        DatabaseType monDBType = connectionProperties.getDatabaseType();
        DatabaseType repoDBType = getRepositoryProperties().getDatabaseType();
        logger.debug("Checking if database being registered is Repository [repoDbType={}, monDbType={}, instanceName={}, machineNames={}]",
                repoDBType, monDBType, instanceName, machineNames);

        // Different engine types can never be the same server, so the repository is not queried at
        // all.
        if (monDBType != getRepositoryProperties().getDatabaseType()) {
            return false;
        }

        DatabaseService repoDatabaseService = getServiceDelegate(monDBType);
        String repoInstanceName = null;
        String repoMachineName = null;
        try {
            // Binds the repository data source to the thread holder before the delegate lookups;
            // the finally block clears it even when a lookup throws, so the binding never outlives
            // this method.
            ThreadBoundDataSource.set(getRepositoryDataSource(), monDBType);
            try {
                repoMachineName = repoDatabaseService.getMachineName();
                logger.debug("Repository machine name found: {}", repoMachineName);
            } catch (Exception e) {
                // When the server cannot report its machine name, the host from the repository
                // properties stands in, so the machine comparison below can still run.
                repoMachineName = getRepositoryProperties().getHost();
                logger.debug("Repository machine name not found, using host from properties file: {}", repoMachineName);
            }
            try {
                switch (monDBType) {
                    // A multitenant Oracle repository is identified by its database name, because
                    // the candidate side also uses the database name for PDB and CDB
                    // registrations; a non-multitenant one uses the instance name from the first
                    // element of the instance information.
                    case ORACLE:
                        OracleService oracleService = (OracleService) repoDatabaseService;
                        DatabaseVersion version = oracleService.getDatabaseVersion();
                        DatabaseInformation databaseInformation = oracleService.getDatabaseInformation(version);
                        if (databaseInformation.isMultitenant()) {
                            repoInstanceName = databaseInformation.getDbName();
                        } else {
                            repoInstanceName = getOracleInstanceName((OracleService) repoDatabaseService);
                        }
                        break;
                    case SQLSERVER:
                        repoInstanceName = ((SQLServerService) repoDatabaseService).getSQLServerName();
                        break;
                    case AZURESQLDB:
                        DatabaseServerInfo dbServerInfo = repoDatabaseService.getDatabaseServerInfo();
                        // Builds "database@host" for Azure SQL Database, the same shape that
                        // isMonitoredDatabaseRepository builds from the candidate's database name
                        // and short host.
                        repoInstanceName = dbServerInfo.getDatabaseName() + "@" + dbServerInfo.getHostName();
                        break;
                    case MYSQL:
                        // The MySQL identity is the server UUID, so two servers on one host still
                        // differ; the port is compared as well further down.
                        repoInstanceName = ((MySQLService) repoDatabaseService).getUUID(connectionProperties);
                        break;
                    // TODO - How is a Sybase db uniquely identified?
                    default:
                        // Other types get no instance name here; their matching rules below rely
                        // on machine name, port and database name instead.
                        break;
                }

                logger.debug("Repository instance name: {}", repoInstanceName);
            } catch (Exception e) {
                // do nothing
            }
        } finally {
            ThreadBoundDataSource.clear();
        }

        // Matching rules per type: Oracle needs instance name and machine; the SQL Server family
        // needs only the instance name; MySQL needs instance name and port; Sybase needs machine
        // and port; Db2 needs machine, port and database name. All string comparisons ignore case.
        switch (monDBType) {
            case ORACLE:
                // For Oracle RAC, machineNames holds the hostnames of every node, so a repository
                // on any node counts as a match.
                return ((repoInstanceName != null) && (repoInstanceName.equalsIgnoreCase(instanceName))
                    && (Utils.containsIgnoreCase(machineNames, repoMachineName)));
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                return ((repoInstanceName != null) && (repoInstanceName.equalsIgnoreCase(instanceName)));
            case MYSQL:
                return ((repoInstanceName != null) && (repoInstanceName.equalsIgnoreCase(instanceName))
                    && (getRepositoryProperties().getPort().equalsIgnoreCase(connectionProperties.getPort())));
            case SYBASE:
                return ((Utils.containsIgnoreCase(machineNames, repoMachineName))
                    && (getRepositoryProperties().getPort().equalsIgnoreCase(connectionProperties.getPort())));
            case DB2:
                return ((Utils.containsIgnoreCase(machineNames, repoMachineName))
                    && (getRepositoryProperties().getPort().equalsIgnoreCase(connectionProperties.getPort()))
                    && (getRepositoryProperties().getDatabaseName().equalsIgnoreCase(connectionProperties.getDatabaseName())));
            default:
                return false;
        }
    }

    /**
     * Validates the connection given with administrator credentials, then copies back the service
     * name, SID, extra properties and driver properties, because the retries inside the validation
     * can change them (for example a service name moved to the SID, or ssl or encrypt added) and
     * the registration must keep the settings that worked.
     */
    protected void validateAdminMonitoredDatabaseConnection(DatabaseService databaseService, ConnectionProperties adminConnectionProperties,
                                                            MonitoredDatabaseRegistrationProperties registrationProperties, MonitoredDatabaseValidationTestResult result) {
        // The last argument is true for SSO or when the registration does not use a privileged
        // user; true makes the validation skip the administrator privilege check.
        validateMonitoredDatabaseConnectionImpl(databaseService, adminConnectionProperties, registrationProperties, result,
                (registrationProperties.getAuthenticationSchema() == AuthenticationSchema.SSO ||
                !registrationProperties.getRegisterUsingPrivilegedUser()));
        registrationProperties.setServiceName(adminConnectionProperties.getServiceName());
        registrationProperties.setOracleSID(adminConnectionProperties.getOracleSID());
        registrationProperties.setAdditionalProperties(adminConnectionProperties.getAdditionalProperties());
        registrationProperties.setJdbcDriverProperties(adminConnectionProperties.getJdbcDriverProperties());
    }

    /**
     * Repoint variant: the privilege check is always skipped (true), the connection settings that
     * worked are copied back onto the repoint bean, and the direction check runs only after the
     * connection fully validated.
     */
    protected void validateRepointMonitoringDatabaseConnection(DatabaseService databaseService, ConnectionProperties monConnectionProperties,
                                                                   AbstractWizardPropertyBean repointProperties, MonitoredDatabaseValidationTestResult result) {
        logger.debug("AbstractMonDbWizardService validateRepointMonitoringDatabaseConnection  DatabaseService ConnectionProperties {}", monConnectionProperties);
        validateMonitoredDatabaseConnectionImpl(databaseService,monConnectionProperties, repointProperties, result, true);
        repointProperties.setServiceName(monConnectionProperties.getServiceName());
        repointProperties.setOracleSID(monConnectionProperties.getOracleSID());
        repointProperties.setAdditionalProperties(monConnectionProperties.getAdditionalProperties());
        repointProperties.setJdbcDriverProperties(monConnectionProperties.getJdbcDriverProperties());

        // Any earlier failure status is left as it is, and the direction check is not attempted.
        if (result.getStatus() == DatabaseStatus.VALID) {
            validateRepointDirection(databaseService, monConnectionProperties, repointProperties, result);
        }
    }

    /**
     * Returns false when the edition the server reports does not match the SQL Server family
     * member that was selected, and records which pair was confused. Example: AZURESQLMI is
     * selected and the engine edition maps to SQLSERVER, so the status becomes
     * REPOINT_BETWEEN_AZURE_MI_AND_MSSQL and the result is false. Types outside the SQL Server
     * family always pass.
     */
    private boolean isValidCrossDbRepoint(DatabaseService databaseService, DatabaseType databaseType,
                                          MonitoredDatabaseValidationTestResult result) {
        if (databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLDB ||
                databaseType == DatabaseType.AZURESQLMI) {
            // The cast needs the delegate for these three types to be an
            // AbstractBaseSqlServerService; the engine edition is read on the connection already
            // opened by the caller.
            SqlServerEngineEdition actual = ((AbstractBaseSqlServerService) databaseService).getDatabaseEngineEdition();
            if (databaseType != actual.getDatabaseType()) {
                if (databaseType == DatabaseType.AZURESQLDB) {
                    if (actual.getDatabaseType() == DatabaseType.AZURESQLMI) {
                        result.setStatus(DatabaseStatus.REPOINT_BETWEEN_AZURE_DB_AND_AZURE_MI);
                    } else if (actual.getDatabaseType() == DatabaseType.SQLSERVER) {
                        result.setStatus(DatabaseStatus.REPOINT_BETWEEN_AZURE_DB_AND_MSSQL);
                    }
                } else if (databaseType == DatabaseType.AZURESQLMI) {
                    if (actual.getDatabaseType() == DatabaseType.AZURESQLDB) {
                        result.setStatus(DatabaseStatus.REPOINT_BETWEEN_AZURE_MI_AND_AZURE_DB);
                    } else if (actual.getDatabaseType() == DatabaseType.SQLSERVER) {
                        result.setStatus(DatabaseStatus.REPOINT_BETWEEN_AZURE_MI_AND_MSSQL);
                    }
                } else if (databaseType == DatabaseType.SQLSERVER) {
                    if (actual.getDatabaseType() == DatabaseType.AZURESQLDB) {
                        result.setStatus(DatabaseStatus.REPOINT_BETWEEN_MSSQL_AND_AZURE_DB);
                    } else if (actual.getDatabaseType() == DatabaseType.AZURESQLMI) {
                        result.setStatus(DatabaseStatus.REPOINT_BETWEEN_MSSQL_AND_AZURE_MI);
                    }
                }

                // False is returned on any mismatch, even when no status branch matched, so the
                // caller stops before its version checks.
                return false;
            }
        }

        return true;
    }

    /**
     * Points the connection at the system database when the delegate names one, opens a data
     * source, and lets the delegate decide whether repointing this way is allowed. Credential
     * lookup failures become FAILED_TO_RETRIEVE_CREDENTIALS.
     */
    private boolean validateRepointDirection(DatabaseService databaseService, ConnectionProperties monConnectionProperties,
                                             AbstractWizardPropertyBean repointProperties, MonitoredDatabaseValidationTestResult result) {
        logger.debug("Checking validity of repoint direction.");
        SingleConnectionDataSource datasource = null;
        try {
            String defaultDatabase = databaseService.getSystemDatabase();
            if (defaultDatabase != null) {
                logger.debug("Setting connection database to {} [dbType={}]", defaultDatabase, monConnectionProperties.getDatabaseType());
                monConnectionProperties.setDatabaseName(defaultDatabase);
            }
            // The data source is kept only so the finally block can close it; the delegate
            // receives the connection properties, not this data source.
            datasource = getDataSource(monConnectionProperties);
            return databaseService.validateRepointDirection(monConnectionProperties, repointProperties, result);
        } catch (CredentialsException e) {
            result.setStatus(DatabaseStatus.FAILED_TO_RETRIEVE_CREDENTIALS);
            result.setConnectionException(e);
            return false;
        } finally {
            closeDataSource(monConnectionProperties, datasource);
        }
    }

    /**
     * Core connection validation shared by registration and repoint. It checks the properties,
     * opens and validates a connection, retries with adjusted driver properties by database type,
     * checks the edition and version and optionally the administrator privileges, then fills the
     * bean for monitoring. Failures are written to result and are not thrown to the caller; the
     * connection properties object is changed in place by the retries.
     */
    private void validateMonitoredDatabaseConnectionImpl(DatabaseService databaseService, ConnectionProperties monConnectionProperties,
                                                         AbstractWizardPropertyBean monPropertyBean, MonitoredDatabaseValidationTestResult result,
                                                         boolean adminUserCheck) {
        logger.debug("AbstractMonDbWizardService validateMonitoredDatabaseConnectionImpl  DatabaseService ConnectionProperties {}", monConnectionProperties);
        final DatabaseType databaseType = monConnectionProperties.getDatabaseType();
        SingleConnectionDataSource datasource = null;
        try {
            // Fails fast with InvalidConnectionPropertyException or CredentialsException before
            // any connection is attempted; both are handled by the outer catch blocks.
            databaseService.validateConnectionProperties(monConnectionProperties, monPropertyBean.getCredentialsQuery(), CredentialsType.DATABASE);

            // Overriding the database name makes the test connection use the engine's system
            // database, which the delegate gives for the wizards, in place of whatever the user
            // entered.
            String defaultDatabase = databaseService.getSystemDatabaseForWizards();
            if (defaultDatabase != null) {
                logger.debug("Setting connection database to {} [dbType={}]", defaultDatabase, databaseType);
                monConnectionProperties.setDatabaseName(defaultDatabase);
            }
            // a not yet registered mon db connection calculates the JdbcDriverClassName and stores it in monPropertyBean
            logger.debug("AbstractMonDbWizardService validateMonitoredDatabaseConnectionImpl DatabaseID {}", monPropertyBean.getDatabaseID() );
            if ( 0 == monPropertyBean.getDatabaseID() ) {
                JdbcConnectionUtils.setJdbcDriver(monConnectionProperties);
                monPropertyBean.setJdbcDriverClassName(monConnectionProperties.getJdbcDriverClassName());
            } else {
                // An already registered database keeps its stored driver class; only the Windows
                // authentication schema is refreshed and copied back to the bean.
                JdbcConnectionUtils.updateWinAuthenticationSchema(monConnectionProperties);
                monPropertyBean.setAuthenticationSchema(monConnectionProperties.getAuthenticationScheme());
            }
            try {
                datasource = getDataSource(monConnectionProperties);
                // Opening the data source and running the validation query are separate steps, so
                // a connection that opens but does not pass the validation query still fails here.
                validateDatasource(datasource, databaseType);
            } catch(DatabaseConnectionException dce) {
                logger.info("Error validating monitored database connection properties ", dce);
                switch (databaseType) {
                    case ORACLE: {
                        // if the connection failed for invalid service name, we'll assume
                        // they may possibly have provided the wrong one.  Attempt to
                        // connect using the service name as an SID.
                        if (dce.getConnectionFailureReason() == ConnectionFailureReason.INVALID_SERVICE
                            && monConnectionProperties.getOracleSID() == null
                            && monConnectionProperties.getServiceName() != null) {
                            String serviceName = monConnectionProperties.getServiceName();
                            monConnectionProperties.setOracleSID(serviceName);
                            monConnectionProperties.setServiceName(null);
                            logger.debug("Attempting to connect using [{}] as SID in place of service name", serviceName);
                            try {
                                datasource = getDataSource(monConnectionProperties);
                                validateDatasource(datasource, databaseType);
                                logger.debug("Connection succeeded using [{}] as SID", serviceName);
                            } catch (DatabaseConnectionException dce1) {
                                // on the 2nd attempt, we're only interested in knowing
                                // if INVALID_SID was encountered.  Otherwise we'll use
                                // the original exception and message
                                logger.debug("Connection failed using [{}] as SID", serviceName);
                                // INVALID_SID on the second try means the value really is a
                                // service name, so the original properties and error are restored;
                                // any other failure reason is more specific and is reported in
                                // place of the first.
                                if (dce1.getConnectionFailureReason() == ConnectionFailureReason.INVALID_SID) {
                                    // put service name back
                                    monConnectionProperties.setServiceName(serviceName);
                                    monConnectionProperties.setOracleSID(null);
                                    // use the original exception
                                    throw dce;
                                }
                                else {
                                    // use the 2nd exception to narrow the problem
                                    throw dce1;
                                }
                            } catch (DatasourceValidationException dve) {
                                logger.warn("{} - [{}]", dve.getMessage(), monConnectionProperties);
                                throw ConnectionExceptionTranslator.translate(monConnectionProperties, dve);
                            }
                        } else
                            throw dce;
                        break;
                    }
                    case SQLSERVER: {
                        // The retries below are only for a driver that isMonDbUsingMicrosoftDriver
                        // does not recognise; for a recognised driver the first error is rethrown
                        // at once.
                        if (!JdbcConnectionUtils.isMonDbUsingMicrosoftDriver(monConnectionProperties.getJdbcDriverClassName())) {
                            String username = monConnectionProperties.getFullUserName();
                            if (dce.getConnectionFailureReason() == ConnectionFailureReason.INVALID_USER && !StringUtils.isEmpty(ConnectionProperties.getDomain(username))) {
                                logger.debug("Attempting to connect using useNTLMv2 property set to [true]");
                                monConnectionProperties.addJdbcDriverProperty("useNTLMv2", "true");
                                try {
                                    datasource = getDataSource(monConnectionProperties);
                                } catch (DatabaseConnectionException dce2) {
                                    monConnectionProperties.removeJdbcDriverProperty("useNTLMv2");
                                    throw dce;
                                }
                            } else if (StringUtils.isEmpty(monConnectionProperties.getJdbcDriverProperties().get("ssl"))) {   // only retry with ssl when no ssl property was given
                                logger.debug("Attempting to connect using ssl property set to [request]");
                                monConnectionProperties.addJdbcDriverProperty("ssl", "request");
                                try {
                                    datasource = getDataSource(monConnectionProperties);
                                    result.setSecureConnection(true);
                                } catch (DatabaseConnectionException dce2) {
                                    // For a domain login, ssl=request and useNTLMv2=true are tried
                                    // together as a last step; when that fails, both added
                                    // properties are removed and the first error is reported.
                                    if (!StringUtils.isEmpty(ConnectionProperties.getDomain(username))) {
                                        // add the useNTLMv2 option and try again
                                        logger.debug("Attempting to connect using properties useNTLMv2=true and ssl=request");
                                        monConnectionProperties.addJdbcDriverProperty("useNTLMv2", "true");
                                        try {
                                            datasource = getDataSource(monConnectionProperties);
                                            result.setSecureConnection(true);
                                        } catch (DatabaseConnectionException dce3) {
                                            monConnectionProperties.removeJdbcDriverProperty("useNTLMv2");
                                            monConnectionProperties.removeJdbcDriverProperty("ssl");
                                            throw dce;
                                        }
                                    } else {
                                        monConnectionProperties.removeJdbcDriverProperty("ssl");
                                        throw dce;
                                    }
                                }
                            } else
                                throw dce;
                        } else
                            throw dce;
                        break;
                    }
                    case AZURESQLDB: {
                        // Encryption is added only when the user left "encrypt" unset; newEncrypt
                        // records this so a failed retry removes only what was added here.
                        boolean newEncrypt = StringUtils.isEmpty(monConnectionProperties.getJdbcDriverProperties().get("encrypt"));
                        if(newEncrypt){
                            logger.debug("Attempting to connect using encrypt property set to [true]");
                            monConnectionProperties.addJdbcDriverProperty("encrypt","true");
                        }
                        // The helper switches the authentication property to another value. Its
                        // return value is treated as the previous value: it is compared with the
                        // current one and written back if the retry fails.
                        String authParam = CommonJdbcConnectionUtils.setDifferentSqlServerAuthenticationParameter(monConnectionProperties.getJdbcDriverProperties(),
                                "authentication");
                        String authenticationParameter = monConnectionProperties.getJdbcDriverProperties().get("authentication");

                        // Example: the property was "A" before and is "B" after the switch, so
                        // newauth is true; a null return or an unchanged value means no
                        // authentication retry.
                        boolean newauth = (authParam != null) && !authParam.equals(authenticationParameter);

                        // The connection is retried only when at least one property was actually
                        // changed, since retrying the same settings cannot give a different
                        // result.
                        if (newEncrypt || newauth) {
                            try {
                                datasource = getDataSource(monConnectionProperties);
                                result.setSecureConnection(true);
                            } catch (DatabaseConnectionException exception) {
                                if (newEncrypt) {
                                    monConnectionProperties.removeJdbcDriverProperty("encrypt");
                                }
                                if (newauth) {
                                    monConnectionProperties.addJdbcDriverProperty("authentication", authParam);
                                }
                                throw dce;
                            }
                        } else {
                            throw dce;
                        }

                        break;
                      }
                    case MYSQL: {

                        // The warning explains a possible server authentication plugin mismatch
                        // with the driver; it is only logged, and the SSL retry below still runs.
                        if (MySQLUtils.isUnsupportedAuthenticationError(dce)) {
                            String newLine = System.lineSeparator()+"\t\t";
                            String message = newLine +"------------------------------------------------------------------------------"+
                                    newLine+"If the database you are trying to register is a MySQL 8+ database, this"+
                                    newLine+"error may be caused by the fact that 'caching_sha2_password' is not yet"+
                                    newLine+"supported by the MariaDB jdbc driver."+
                                    newLine+"To get things working you can run the following command on the user..."+
                                    newLine+"ALTER USER 'user'@'host' IDENTIFIED WITH mysql_native_password BY 'password'"+
                                    newLine+"------------------------------------------------------------------------------";

                            logger.warn(message);
                        }

                        logger.debug("Attempting to connect using ssl property set to [request]");
                        // useSSL=true is added only when the user gave no useSSL value, and it is
                        // removed again if the retry fails, so a user setting is never
                        // overwritten.
                        boolean newSsl = StringUtils.isEmpty(monConnectionProperties.getJdbcDriverProperties().get("useSSL"));
                        if(newSsl){
                            monConnectionProperties.addJdbcDriverProperty("useSSL","true");
                        }

                        try {
                            datasource = getDataSource(monConnectionProperties);
                            result.setSecureConnection(true);
                        } catch (DatabaseConnectionException dce2) {
                            if (newSsl) {
                                monConnectionProperties.removeJdbcDriverProperty("useSSL");
                            }
                            throw dce;
                        }
                        break;
                    }
                    case MARIADB: {
                        logger.debug("MariaDB: Attempting to connect using ssl property set to [request]");
                        // Same rule as MySQL: try useSSL=true only when it was unset, mark the
                        // result secure on success, and remove the added flag and rethrow the
                        // first error on failure.
                        boolean newUseSsl = StringUtils.isEmpty(monConnectionProperties.getJdbcDriverProperties().get("useSSL"));
                        if(newUseSsl){
                            monConnectionProperties.addJdbcDriverProperty("useSSL","true");
                        }
                        try {
                            datasource = getDataSource(monConnectionProperties);
                            result.setSecureConnection(true);
                        } catch (DatabaseConnectionException dce2) {
                            if (newUseSsl) {
                                monConnectionProperties.removeJdbcDriverProperty("useSSL");
                            }
                            throw dce;
                        }
                        break;
                    }
                    default: {
                        // Types without a retry strategy report the first connection error
                        // unchanged.
                        throw dce;
                    }
                }
            } catch (DatasourceValidationException dve) {
                // The translator turns a failed validation query into a connection exception that
                // the outer handlers report on the result.
                logger.warn("{} - [{}]", dve.getMessage(), monConnectionProperties);
                throw ConnectionExceptionTranslator.translate(monConnectionProperties, dve);
            }
            // connection success
            logger.debug("AbstractMonDbWizardService validateMonitoredDatabaseConnectionImpl Checking administrative privileges for {}", monConnectionProperties.getUserName());
            // A cross-edition mismatch has already written its status, so nothing else is checked.
            if (!isValidCrossDbRepoint(databaseService, databaseType, result)) {
                return;
            }
            DatabaseVersion dbVersion = databaseService.getDatabaseVersion();
            // A MySQL selection whose version string identifies MariaDB, or a MariaDB selection
            // with no version from the delegate, is reported as a wrong host, since the two
            // engines are served by different delegates.
            if (databaseType.equals(DatabaseType.MYSQL) && MySQLUtils.isMariaDb(dbVersion.getVersionString())){
                logger.debug("MariaDB Host provided instead of MySQL");
                throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_HOST_OR_PORT, "host","Host Name is not of MySQL.");
            } else if (databaseType.equals(DatabaseType.MARIADB) && (dbVersion == null)) {
                logger.debug("MySQL Host provided instead of MariaDB");
                throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_HOST_OR_PORT, "host","Host Name is not of MariaDB.");
            }
            logger.debug("AbstractMonDbWizardService validateMonitoredDatabaseConnectionImpldbVersion {}", dbVersion);
            if (databaseService.isValidVersionForMonitoring(dbVersion, monConnectionProperties)) {
                // Because of the short circuit, isValidAdminUser is called only when
                // adminUserCheck is false; true means the privilege check is skipped and treated
                // as passed.
                if (!(adminUserCheck || databaseService.isValidAdminUser(monConnectionProperties, result))) {
                    logger.debug("User provided is not valid monitoring user [user={}]", monConnectionProperties.getUserName());
                    return;
                }

                try {
                    // validateDBsForMonitoring sets its own failure status before throwing, so the
                    // exception is dropped and only the status on result is reported.
                    validateDBsForMonitoring(databaseService, monConnectionProperties, monPropertyBean, result);
                } catch (Exception e) {
                    return;
                }
            } else {
                // Amazon RDS gets its own unsupported-version status so that case can be reported
                // apart from the general one.
                if (monConnectionProperties.isAmazonRDS()) {
                    result.setStatus(DatabaseStatus.UNSUPPORTED_AMAZON_RDS_VERSION);
                    logger.debug("Database version is not supported for monitoring on Amazon RDS [dbType={}, version={}]",
                        databaseType, dbVersion.getVersionString());
                } else {
                    result.setStatus(DatabaseStatus.UNSUPPORTED_VERSION);
                    logger.debug("Database version is not supported for monitoring [dbType={}, version={}]",
                        databaseType, dbVersion.getVersionString());
                }
            }
        } catch (CredentialsException e) {
            logger.error("Failed to retrieve credentials", e);
            result.setStatus(DatabaseStatus.FAILED_TO_RETRIEVE_CREDENTIALS);
            result.setConnectionException(e);
        } catch (InvalidConnectionPropertyException e) {
            logger.debug("Connection not attempted due to invalid connection property: {}", e.getMessage());
            // Property errors carry their own failure reason; connection errors report their
            // reason with the underlying cause in place of the wrapper.
            result.setFailedConnection(e.getFailureReason(), e);
        } catch (DatabaseConnectionException e) {
            logger.debug("Connection to database failed [exception={}]", e.toString());
            result.setFailedConnection(e.getConnectionFailureReason(), e.getCause());
        } finally {
            // Runs on every path, including early returns, so the test connection is released
            // whatever the outcome.
            closeDataSource(monConnectionProperties, datasource);
        }
    }

    /**
     * Runs the validation query through a connection borrowed from the data source and closed by
     * try-with-resources. It is skipped when the JVM property
     * com.zaltadex.idc.wizard.skip.datasource.validation parses as true, or for Oracle when the
     * MONITOR_VALIDATION_OVERRIDE repository parameter is true.
     */
    private void validateDatasource(SingleConnectionDataSource dataSource, DatabaseType databaseType){
        logger.debug("AbstractMonDbWizardService validateDatasource databaseType {}", databaseType );
        String skip = System.getProperty("com.zaltadex.idc.wizard.skip.datasource.validation","false");
        logger.debug("AbstractMonDbWizardService validateDatasource skip {}", skip );
        // The override is read only for Oracle; for other types the && short circuit means the
        // parameter service is never asked.
        boolean overrideValidation = databaseType == DatabaseType.ORACLE && parameterService.getRepositoryParameterValue(Parameter.MONITOR_VALIDATION_OVERRIDE).getBoolean();
        logger.debug("AbstractMonDbWizardService validateDatasource overrideValidation {}", overrideValidation);

        if (!Boolean.parseBoolean(skip) && !overrideValidation){
            try (Connection connection = dataSource.getConnection()) {
                JdbcConnectionUtils.validateDataSource(connection, databaseType);
            } catch (DatasourceValidationException dve) {
                // Validation failures are rethrown as they are so their message survives, while
                // any other exception, for example from getConnection, is wrapped as a validation
                // failure with the original as cause.
                throw dve;
            } catch (Exception e) {
                throw new DatasourceValidationException("Unable to validate the repository database connection. " + e, e);
            }
        }
    }

    /**
     * Returns true only when the display name passes the upper-case format check and no other
     * registered database already uses it. A bad format sets a status but still runs the duplicate
     * scan, which can replace that status with DUPLICATE_DISPLAY_NAME.
     */
    public boolean validateDisplayName(AbstractWizardPropertyBean monPropertyBean, MonitoredDatabaseValidationTestResult result) {
        logger.debug("Validate the display name.");
        String displayName = monPropertyBean.getDisplayName();

        boolean validDisplayNameUpperCase = DisplayNameUtils.isDisplayNameValidUpperCase(displayName);

        if (!validDisplayNameUpperCase) {
            // The status depends on whether the server is running with double-byte characters, so
            // the message can describe multi-byte naming rules.
            if(ServerInfoUtils.isUsingDoubleByteCharacters()) {
                result.setStatus(DatabaseStatus.INVALID_MULTI_BYTE_DISPLAY_NAME);
            } else {
                result.setStatus(DatabaseStatus.INVALID_DISPLAY_NAME);
            }
         }
        for ( MonitoredDatabaseProperties md : repositoryDao.getMonitoredDatabases(true)) {
            // The bean's own id is skipped, so editing a database that keeps its name is not
            // reported as a duplicate; new registrations use id 0.
            if (md.getId() != monPropertyBean.getDatabaseID()) {
                // The comparison is exact and case-sensitive: "Sales" and "SALES" are not
                // duplicates here.
                if ( md.getName().equals(displayName)) {
                    result.setStatus(DatabaseStatus.DUPLICATE_DISPLAY_NAME);
                    return false;
                }
            }
        }
        logger.debug("validateDisplayName {}", validDisplayNameUpperCase);
        return validDisplayNameUpperCase;
    }

    /**
     * Sets DATABASE_ALREADY_REGISTERED when the repository already has this database, unless the
     * JVM property allows duplicates, and then checks for a partly unregistered database only
     * while the result is still usable.
     */
    protected void validateMonitoredDatabaseRegistrationStatus(MonitoredDatabaseValidationTestResult result, AbstractWizardPropertyBean monPropertyBean) {
        DatabaseType databaseType = monPropertyBean.getDatabaseType();
        logger.debug("Checking if database is already registered in Repository [dbType={}, machineName={}, port={}, instanceName={}, databaseName={}]",
            databaseType, monPropertyBean.getMachineName(), monPropertyBean.getPort(), getInstanceName(monPropertyBean), monPropertyBean.getDatabaseName());
        if (getRepositoryConfigurationDao().isDatabaseRegistered(monPropertyBean, parameterService, getRepositoryProperties())) {
            // Boolean.getBoolean is true only when the system property exists and equals "true"
            // ignoring case; a missing or other value keeps duplicates blocked.
            boolean allowDuplicate = Boolean.getBoolean("com.zaltadex.idc.wizard.allowDuplicateDatabaseRegistration");
            if (!allowDuplicate) {
                logger.debug("Database is currently registered in Repository. Duplicate registrations NOT allowed in Repository.");
                result.setStatus(DatabaseStatus.DATABASE_ALREADY_REGISTERED);
            } else {
                logger.debug("Database is currently registered in Repository. Duplicate registrations allowed in Repository.");
            }
        } else {
            logger.debug("Database is not currently registered in Repository");
        }

        // A limited PostgreSQL instance is not VALID but still counts as usable here, so it gets
        // the partial-unregistration check too.
        if (result.getStatus() == DatabaseStatus.VALID || PostgreSqlUtils.isLimitedPostgreSqlInstance(result)) {
            logger.debug("Checking if database is partially unregistered in Repository");
            if (getRepositoryConfigurationDao().isDatabasePartiallyUnregistered(monPropertyBean.getDisplayName())) {
                logger.debug("Database is partially unregistered in Repository");
                result.setStatus(DatabaseStatus.DATABASE_PARTIALLY_UNREGISTERED);
            } else {
                logger.debug("Database is not partially unregistered in Repository");
            }
        }
    }

    /**
     * For a MySQL repository, marks the result when innodb_file_per_table is off. The setting
     * counts as enabled only when FILE_PER_TABLE prints as "1": an Integer 1 or the text "1"
     * passes, while null or "ON" does not. The status is set on result and nothing is thrown.
     */
    protected void checkRepositoryDatabaseSettings(MonitoredDatabaseValidationTestResult result) {
        if (getRepositoryProperties().getDatabaseType() == DatabaseType.MYSQL) {
            Map<String, ?> repoDatabaseSettings = repositoryDao.getDatabaseSettings(DatabaseType.MYSQL);
            boolean isFilePerTableEnabled = false;
            Object filePerTable = repoDatabaseSettings.get("FILE_PER_TABLE");
            if ((filePerTable != null) && (filePerTable.toString().equalsIgnoreCase("1"))) {
                isFilePerTableEnabled = true;
            }
            if (!isFilePerTableEnabled) {
                result.setStatus(DatabaseStatus.INNODB_FILE_PER_TABLE_NOT_ENABLED);
                logger.debug("Repository database is not running with recommended settings: 'innodb_file_per_table' is not enabled.");
            }
        }
    }

    /**
     * Gives the identifier used in the registration log message: the Oracle instance name, the
     * server name for the SQL Server family and MySQL, and null for other types.
     */
    private String getInstanceName(AbstractWizardPropertyBean monPropertyBean) {
        DatabaseType databaseType = monPropertyBean.getDatabaseType();
        switch (databaseType) {
            case ORACLE:
                return getOracleInstanceName(monPropertyBean);
            case SQLSERVER:
            case AZURESQLDB:
            case MYSQL:
            case AZURESQLMI:
                return monPropertyBean.getServerName();
            default:
                return null;
        }
    }

    private String getOracleInstanceName(AbstractWizardPropertyBean monPropertyBean) {
        return monPropertyBean.getOracleInstanceName();
    }

    /**
     * Takes the first element of the delegate's instance information, the slot that
     * validateOracleForMonitoring reads as the instance name.
     */
    private String getOracleInstanceName(OracleService service) {
        String instanceInformation[] = service.getInstanceInformation();
        return instanceInformation[0];
    }

    /**
     * Collects the candidate's instance name and machine names from the bean, then asks
     * isRepositoryDatabase whether they identify the repository. On a match it sets
     * DATABASE_IS_REPOSITORY and returns true; any exception is logged and treated as not the
     * repository.
     */
    public boolean isMonitoredDatabaseRepository(MonitoredDatabaseValidationTestResult result, AbstractWizardPropertyBean monPropertyBean, ConnectionProperties monConnectionProperties) {
        String instanceName = null;
        List<String> machineNames  = new ArrayList<>();
        // The machine name found during validation is preferred; the typed host is the fallback
        // when the bean has none yet.
        machineNames.add(monPropertyBean.getMachineName() != null?monPropertyBean.getMachineName():monConnectionProperties.getHost());

        DatabaseType databaseType = monPropertyBean.getDatabaseType();
        switch (databaseType) {
            case ORACLE:
                // For Oracle RAC, we are also interested in all the lower level machine names
                OracleInstanceCollection instanceCollection = monPropertyBean.getOracleInstanceCollection();
                // Node hostnames are added only for more than one instance, so a single-instance
                // database contributes just its own machine name.
                if ((instanceCollection != null) && (instanceCollection.getInstanceCount() > 1)) {
                    OracleInstance[] instanceArray = instanceCollection.getInstances();
                    for (OracleInstance oracleInstance : instanceArray) {
                        machineNames.add(oracleInstance.getHostName());
                    }
                }
                // Multitenant registrations are identified by database name, matching how the
                // repository side is identified when it is multitenant.
                if (monPropertyBean.isPDB() || monPropertyBean.isCDB()) {
                    // Oracle multitenant pluggable or container database
                    instanceName = monPropertyBean.getOracleDatabaseName();
                } else {
                    // Oracle non-multitenant database
                    instanceName = getOracleInstanceName(monPropertyBean);
                }
                break;
            case SQLSERVER:
            case MYSQL:
            case AZURESQLMI:
                instanceName = monPropertyBean.getServerName();
                break;
            case AZURESQLDB:
                // Uses the typed host, not the machine name, and keeps only the first label.
                // Example: host "alpha.beta.gamma" and database "sales" give "sales@alpha", the
                // same shape as the repository's database@host name.
                String serverName = monPropertyBean.getHost();
                // get just host name out of FQDN
                if (serverName.contains(".")) {
                    serverName = serverName.substring(0, serverName.indexOf('.'));
                }
                instanceName = monPropertyBean.getDatabaseName() + "@" + serverName;
                break;
            default:
                break;
        }

        try {
            if (isRepositoryDatabase(monConnectionProperties, instanceName, machineNames)) {
                logger.debug("Determined that database is Repository");
                result.setStatus(DatabaseStatus.DATABASE_IS_REPOSITORY);
                return true;
            }
        } catch (Exception e) {
            logger.debug("Error occurred checking if database being registered is Repository: {}", e.toString());
        }

        return false;
    }

    /**
     * Checks the monitoring user's credentials and returns a UserValidationResult. It first picks
     * which connection properties to connect with: the monitoring user's for SQL Server SSO or the
     * isCyberArk mode, else the monitoring or administrator user depending on type and
     * registration mode. It then rejects empty usernames or passwords and a reused repository
     * user, and hands off to validateUserConnection.
     */
    public UserValidationResult validateMonitoringUser(AbstractWizardPropertyBean propertyBean, boolean newUser, boolean registeringRepository) {
        logger.debug("AbstractMonDbWizardService validateMonitoringUser newUser {} registeringRepository {}", newUser, registeringRepository);
        final String monUser = propertyBean.getMonitoringUser();
        final String monPassword = propertyBean.getMonitoringPassword();
        final UserValidationResult userValResult = new UserValidationResult(monUser, monPassword, newUser);

        DatabaseType databaseType = propertyBean.getDatabaseType();
        String[] tableSpaces = null;
        final boolean isSqlServerSso  = (databaseType == DatabaseType.SQLSERVER && propertyBean.getAuthenticationSchema() == AuthenticationSchema.SSO);
        final boolean isCyberArk = credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE);
        final boolean isPostgresGssapi = databaseType == DatabaseType.POSTGRESQL && propertyBean.getAuthenticationSchema() == AuthenticationSchema.GSSAPI;
        logger.debug("AbstractMonDbWizardService validateMonitoringUser isSqlServerSso {} isCyberArk {} isPostgresGssapi {}", isSqlServerSso, isCyberArk, isPostgresGssapi);
        ConnectionProperties monConnectionProperties = null;
        // In these two modes the monitoring user's own connection is used and the local
        // empty-field and repository-user checks are skipped; with isCyberArk the credentials come
        // from a supplier that queries the credentials service.
        if (isSqlServerSso || isCyberArk) {
            // use the credentials from the monitoring user
            monConnectionProperties = propertyBean.getConnectionPropertiesForMonitoringUser(
                isCyberArk ? () -> credentialsService.getCredentials(propertyBean.getCredentialsQuery()) : null);
            if (isSqlServerSso) {
                monConnectionProperties.setAuthenticationScheme(AuthenticationSchema.SSO);
            }
        } else {
            // use the administrator or the monitoring user credentials
            if(propertyBean instanceof MonitoredDatabaseRegistrationProperties){
                DatabaseType databaseTypeForConnectionProperties = propertyBean.getDatabaseType();
                // For these types a registration without a privileged user connects as the
                // monitoring user itself; all other cases connect as the administrator, who can
                // check or create the monitoring user.
                if ((databaseTypeForConnectionProperties == DatabaseType.ORACLE || databaseTypeForConnectionProperties == DatabaseType.AZURESQLMI
                        || databaseTypeForConnectionProperties == DatabaseType.SQLSERVER || databaseTypeForConnectionProperties == DatabaseType.POSTGRESQL)) {
                    MonitoredDatabaseRegistrationProperties registrationProperties = (MonitoredDatabaseRegistrationProperties) propertyBean;
                    if (!registrationProperties.getRegisterUsingPrivilegedUser()) {
                        monConnectionProperties = propertyBean.getConnectionPropertiesForMonitoringUser(null);
                    } else {
                        monConnectionProperties =  propertyBean.getConnectionPropertiesForAdministrator(null);
                    }
                    if(databaseTypeForConnectionProperties == DatabaseType.ORACLE) {
                        // Oracle gets the default and temporary tablespace names, in that order,
                        // for creating or checking the user.
                        tableSpaces =  new String[]{registrationProperties.getMonitoringUserTablespaceName(), registrationProperties.getMonitoringUserTemporaryTablespaceName()};
                    }
                } else {
                    monConnectionProperties = propertyBean.getConnectionPropertiesForAdministrator(null);
                }
            } else {
                monConnectionProperties = propertyBean.getConnectionPropertiesForAdministrator(null);
            }
        }
        if( StringUtils.isNotEmpty(propertyBean.getCertificate())) {
            monConnectionProperties.setCertificate(propertyBean.getCertificate());
        }
        if (isCyberArk) {
            logger.debug("Validating monitoring user connection [cyberArkQuery={}, registeringRepository={}, connProps={}]", propertyBean.getCredentialsQuery(),
                registeringRepository, monConnectionProperties);
        } else {
            logger.debug("Validating monitoring user connection [userName={}, newUser={}, registeringRepository={}, connProps={}]",
                monUser, newUser, registeringRepository, monConnectionProperties);
        }

        if (isSqlServerSso || isCyberArk) {
            return validateUserConnection(propertyBean, newUser, tableSpaces , monConnectionProperties);
        }

        boolean gmsaAuth = propertyBean.isGmsaAuth();
        // check for empty monitoring user
        if (StringUtils.isEmpty(monUser) &&(!gmsaAuth)) {
            logger.debug("No monitoring user specified");
            userValResult.setStatus(UserStatus.INVALID_EMPTY_USERNAME);
            return userValResult;
        } else if (!isPostgresGssapi && StringUtils.isEmpty(monPassword) &&(!gmsaAuth)) {
            logger.debug("No monitoring user password specified");
            userValResult.setStatus(UserStatus.INVALID_EMPTY_PASSWORD);
            return userValResult;
        } else if (registeringRepository && monUser != null && repoUserMatchMonUser(monUser)) {
            // if registering Repository as a monitored database, make sure the
            // monitoring user doesn't match the repository configuration
            logger.debug("Monitoring user matches Repository user (registering Repository as monitored database)");
            userValResult.setStatus(UserStatus.INVALID_REPO_MON_USER_MATCH);
            return userValResult;
        }

        if (isPostgresGssapi) {
            // Tablespaces are an Oracle concept, so the GSSAPI path always passes null.
            return validateUserConnection(propertyBean, newUser, null, monConnectionProperties);
        } else {
            return validateUserConnection(propertyBean, newUser, tableSpaces, monConnectionProperties);
        }

    }

    /**
     * Connects with connProps and asks the delegate to validate the monitoring user. It points the
     * connection at the system database, refreshes the authentication schema and, for new
     * registrations without a driver, picks the JDBC driver and records it on the bean. A failed
     * credential lookup returns INVALID_CREDENTIALS_NOT_FETCHED instead of throwing; the data
     * source is closed in finally.
     */
    protected UserValidationResult validateUserConnection(AbstractWizardPropertyBean abstractWizardPropertyBean, boolean newUser, String[] tableSpaces, ConnectionProperties connProps) {
        logger.debug("Validating monitoring user connection [abstractWizardPropertyBean={}, newUser={}, tablespaces={}, connProps={}]", abstractWizardPropertyBean, newUser, tableSpaces, connProps);
        final DatabaseService databaseService = getServiceDelegate(connProps.getDatabaseType());
        SingleConnectionDataSource datasource = null;
        final boolean isCyberArk = credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE);

        try {
            String defaultDatabase = databaseService.getSystemDatabaseForWizards();
            if (defaultDatabase != null) {
                logger.debug("Setting connection database to {} [dbType={}]", defaultDatabase, connProps.getDatabaseType());
                connProps.setDatabaseName(defaultDatabase);
            }
            JdbcConnectionUtils.updateWinAuthenticationSchema(connProps);
            abstractWizardPropertyBean.setAuthenticationSchema(connProps.getAuthenticationScheme());
            if ( 0 == abstractWizardPropertyBean.getDatabaseID() && StringUtils.isEmpty(connProps.getJdbcDriverClassName())){
                JdbcConnectionUtils.setJdbcDriver(  connProps );
                abstractWizardPropertyBean.setJdbcDriverClassName(connProps.getJdbcDriverClassName());
            }
            try {
                // For an existing user, newUser (false) is passed on to the two-argument
                // getDataSource; a new user uses the single-argument form.
                if (newUser) {
                    datasource = getDataSource(connProps);
                } else {
                    datasource = getDataSource(connProps, newUser);
                }
            } catch (CredentialsException e) {
                UserValidationResult result = new UserValidationResult(UserStatus.INVALID_CREDENTIALS_NOT_FETCHED);
                result.setCredentialsException(e);
                return result;
            }

            // Repoints and connections without an administrator user are validated in
            // repository-registration mode.
            boolean registeringRepository = connProps.isRepoint() || !connProps.hasAdminUser();

            // A connection that authenticates as ActiveDirectoryServicePrincipal is also validated
            // in repository-registration mode; the property value is compared ignoring case.
            if ((connProps.getJdbcDriverProperties() != null) && (connProps.getJdbcDriverProperties().get("authentication") != null)
                    && ((connProps.getJdbcDriverProperties().get("authentication").equalsIgnoreCase("ActiveDirectoryServicePrincipal")))) {
                registeringRepository = true;
            }

            ConnectionProperties monConnectionProperties = abstractWizardPropertyBean.getConnectionPropertiesForMonitoringUser(
                isCyberArk ? () -> credentialsService.getCredentials(abstractWizardPropertyBean.getCredentialsQuery()) : null);
            Credentials userPass = monConnectionProperties.getCredentials();
            logger.debug("AbstractDatabaseService validateUserConnection ConnectionProperties {}", monConnectionProperties.getDatabaseType());
            UserValidationResult userValResult = null;
            // Azure SQL Database validates against the monitoring user's own connection
            // properties; every other type validates with connProps and the credentials read from
            // the monitoring user's properties.
            if( monConnectionProperties.getDatabaseType() == DatabaseType.AZURESQLDB ){
                if (abstractWizardPropertyBean.isMassReg()) {
                    userValResult = databaseService.validateMonitoringUserMassRegistration(monConnectionProperties, abstractWizardPropertyBean, !newUser);
                } else {
                    userValResult = databaseService.validateMonitoringUser(monConnectionProperties, userPass, tableSpaces, newUser, registeringRepository);
                    String monUser = abstractWizardPropertyBean.getMonitoringUser();
                    // A failure is retried once with a switched authentication method, only for
                    // the isCyberArk mode or when the bean's monitoring user is the user of the
                    // connection properties; if the retry fails too, the previous method is
                    // written back.
                    if ( !(userValResult.isValid()) && (isCyberArk || monUser.equals(monConnectionProperties.getUserName()))) {
                        Map<String,String> properties = monConnectionProperties.getJdbcDriverProperties();
                        String authParam = CommonJdbcConnectionUtils.setDifferentSqlServerAuthenticationParameter( properties, "authentication");
                        userValResult = databaseService.validateMonitoringUser(monConnectionProperties, userPass, tableSpaces, newUser, registeringRepository);
                        if ( !(userValResult.isValid()) ) {
                            monConnectionProperties.addJdbcDriverProperty("authentication", authParam);
                        }
                    }
                }
            } else {
                userValResult = databaseService.validateMonitoringUser(connProps, userPass, tableSpaces, newUser, registeringRepository);
            }

            // The delegate records the user's host part on connProps during validation; MySQL and
            // MariaDB copy it to the bean for later use.
            if (abstractWizardPropertyBean.getDatabaseType() == DatabaseType.MYSQL || abstractWizardPropertyBean.getDatabaseType() == DatabaseType.MARIADB){
                abstractWizardPropertyBean.setmySqlUserHost(connProps.getMySQLUserHost());
            }
            logger.debug("AbstractDatabaseService validateUserConnection userValResult {}", userValResult.isValid());
            return userValResult;
        } finally {
            closeDataSource(connProps, datasource);
        }
    }

    /**
     * Compares with the repository username after trimming both sides and ignoring case. Example:
     * " Admin " matches "admin". The username is not checked for null here; validateMonitoringUser
     * passes a user only after checking it is not null.
     */
    public  boolean repoUserMatchMonUser(String userName) {

        return  repoCredentialsSupplier.getUsername().trim().equalsIgnoreCase(userName.trim());

    }


    public RepositoryDao getRepositoryDao() {
        return repositoryDao;
    }

    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    public IgniteParameterService getParameterService() {
        return parameterService;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setRepoCredentialsSupplier( RepoCredentialsSupplier repoCredentialsSup ) {
        this.repoCredentialsSupplier = repoCredentialsSup;
    }

    /**
     * Fills the property bean with everything needed to register the database: version, licensing
     * info, type-specific details, database name, machine name, port and display name. It sets
     * VALID only at the end. Every failure sets a specific status on result before throwing, which
     * the caller relies on since it drops the exception.
     */
    private void validateDBsForMonitoring( DatabaseService databaseService, ConnectionProperties monConnectionProperties,
                                           AbstractWizardPropertyBean monPropertyBean, MonitoredDatabaseValidationTestResult result) throws Exception {
        DatabaseType databaseType = monConnectionProperties.getDatabaseType();
        DatabaseVersion dbVersion = databaseService.getDatabaseVersion();
        result.setDatabaseVersion(dbVersion);
        monPropertyBean.setDatabaseVersion(dbVersion);

        try {
            // Licensing information is required; a null result is turned into an exception so the
            // same handler logs it, sets the status and rethrows.
            DatabaseServerInfo dbLicensingInfo = databaseService.getDatabaseServerInfo();
            if (dbLicensingInfo == null) {
                logger.error("Unable to retrieve instance information for licensing");
                result.setStatus(DatabaseStatus.COULD_NOT_RETRIEVE_INSTANCE_LICENSE_INFORMATION);
                throw new Exception("Unable to retrieve instance information for licensing");
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("License info is {}", DatabaseServerInfoUtils.toJson(dbLicensingInfo));
                }
                monPropertyBean.setLicenseInfo(dbLicensingInfo);
            }
        } catch (Exception e) {
            logger.error("Error retrieving instance information for licensing", e);
            result.setStatus(DatabaseStatus.COULD_NOT_RETRIEVE_INSTANCE_LICENSE_INFORMATION);
            throw e;
        }

        // Each type-specific pass sets the security model and the server or instance identity; an
        // unlisted type ends the validation with an exception.
        switch (databaseType) {
            case ORACLE: {
                validateOracleForMonitoring(databaseService, monConnectionProperties, monPropertyBean, result);
                break;
            }
            case SQLSERVER:
            case AZURESQLDB: {
                validateSQLServerForMonitoring(databaseService, monPropertyBean, result);
                break;
            }
            case MYSQL: {
                validateMySQLForMonitoring(databaseService, monPropertyBean);
                break;
            }
            case SYBASE: {
                validateSybaseForMonitoring(monPropertyBean);
                break;
            }
            case AZURESQLMI : {
                validateAzureSqlMIForMonitoring(databaseService, monPropertyBean, result);
                break;
            }
            case DB2: {
                validateDB2ForMonitoring(databaseService, monPropertyBean, result);
                break;
            }
            case MARIADB: {
                validateMariaDBForMonitoring(databaseService, monPropertyBean);
                break;
            }
            default: {
                logger.error("Unknown database type encountered during user validation.");
                throw new Exception("Unknown database type encountered during user validation.");
            }
        }

        // Stores the database name actually used for the connection, which may be the system
        // database set earlier, not the one typed in.
        monPropertyBean.setDatabaseName( monConnectionProperties.getDatabaseName());

        logger.debug("Retrieving database machine name");
        String machineName = databaseService.getMachineName();
        if (machineName != null) {
            monPropertyBean.setMachineName(machineName);
            logger.debug("Database Machine Name: {}", monPropertyBean.getMachineName());
        } else {
            // Sybase cannot register without a server-reported machine name; the other types fall
            // back to the typed host.
            if(databaseType == DatabaseType.SYBASE) {
                logger.warn("Database Machine Name could not be retrieved for Sybase database");
                result.setStatus(DatabaseStatus.COULD_NOT_RETRIEVE_SERVER_NAME);
                throw new Exception("Database Machine Name could not be retrieved for Sybase database");
            }
            logger.debug("Database Machine Name could not be retrieved - Using provided host name");
            machineName = monPropertyBean.getHost();
            monPropertyBean.setMachineName(machineName);
            logger.debug("Database Machine Name: {}", monPropertyBean.getMachineName());
        }

        // An empty port on SQL Server is stored as 1433, the standard port, so registrations made
        // without a port still record one.
        if (databaseType == DatabaseType.SQLSERVER && StringUtils.isEmpty(monConnectionProperties.getPort())) {
            monPropertyBean.setPort("1433");
        } else {
            monPropertyBean.setPort(monConnectionProperties.getPort());
        }

        // A display name is generated only when none was given; one chosen by the user is kept.
        if (monPropertyBean.getDisplayName() == null ||
                (monPropertyBean.getDisplayName() != null && monPropertyBean.getDisplayName().isEmpty())) {
            monPropertyBean.setDisplayName(monPropertyBean.generateDatabaseName( parameterService));
        }

        // The multitenant statuses set by the Oracle pass are kept; throwing after every field is
        // filled stops the method before it overwrites them with VALID.
        if (result.getStatus() == DatabaseStatus.ORACLE_DATABASE_IS_MULTI_TENANT
            || result.getStatus() == DatabaseStatus.ORACLE_DATABASE_IS_MULTI_TENANT_AND_CDBSEED) {
            throw new Exception("Oracle multi-tenant database ignored.");
        }

        logger.debug("Database passed validation for monitoring");
        result.setStatus(DatabaseStatus.VALID);
    }

    /**
     * Checks that the monitoring views are readable for this version and the configured
     * single-database mode. On failure it keeps MON_DB2_PERMISSIONS_REQUIRED if the delegate set
     * it, otherwise reports INVALID_DB2_USER, and throws. Success sets the operating system
     * security model.
     */
    private void validateDB2ForMonitoring(DatabaseService dbService, AbstractWizardPropertyBean monPropertyBean, MonitoredDatabaseValidationTestResult result) throws Exception {
        logger.debug("Validating access to DB2 monitoring views");
        boolean db2MonitorSingleDatabase = Db2Utils.isDb2MonitorSingleDatabase(parameterService);
        DatabaseVersion dbVersion = dbService.getDatabaseVersion();
        if (!((DB2Service)dbService).validViewAccessForMonitoring(dbVersion, db2MonitorSingleDatabase, result)) {
            logger.debug("Error occurred accessing DB2 monitoring views (see previous log entry)");
            if (result.getStatus() != DatabaseStatus.MON_DB2_PERMISSIONS_REQUIRED) {
                result.setStatus(DatabaseStatus.INVALID_DB2_USER);
            }
            throw new Exception("Error occurred accessing Db2 monitoring views (see previous log entry)");
        }

        monPropertyBean.setSecurityModel(SecurityModel.OPERATING_SYSTEM);
    }

    /**
     * Records whether the server allows only Windows authentication and sets the matching security
     * model, stores the server name, and, where availability groups are supported outside Amazon
     * RDS, records the listener name the candidate was reached through.
     */
    private void validateSQLServerForMonitoring(DatabaseService dbService, AbstractWizardPropertyBean monPropertyBean, MonitoredDatabaseValidationTestResult result) throws Exception {
        logger.debug("Checking SQL Server authentication policy");
        boolean isWindowsAuthenticationOnly = ((SQLServerService) dbService).isServerWindowsAuthenticationOnly();
        logger.debug("SQL Server in Windows Authentication Only Mode: {}", isWindowsAuthenticationOnly);
        result.setWindowsAuthenticationOnly(isWindowsAuthenticationOnly);
        monPropertyBean.setSecurityModel(isWindowsAuthenticationOnly ? SecurityModel.OPERATING_SYSTEM : SecurityModel.MIXED);

        String sqlServerName = null;
        logger.debug("Retrieving SQL Server name");
        sqlServerName = ((SQLServerService) dbService).getSQLServerName();
        String monDbServerName = monPropertyBean.getHost();
        // When the server name has no instance part but the typed host does, the host part is used
        // to build MSSqlServerInfo; if that constructor throws, the instance is reported as
        // unreachable. Example: "hostA\INST" splits on the backslash into two parts, and
        // "hostA/INST" does so on the second split on "/"; a plain "hostA" stays one part and is
        // skipped.
        if(monDbServerName != null && !sqlServerName.contains("\\"))	{
            String[]  hostAndInstanceName = monDbServerName.split("\\\\");
            if(hostAndInstanceName.length == 1) {
                hostAndInstanceName = monDbServerName.split("/");
            }
            if(hostAndInstanceName.length > 1) {
                try {
                    // constructing the server info checks that the SQL Server host can be reached
                    new MSSqlServerInfo(hostAndInstanceName[0]);
                } catch(Exception e) {
                    result.setStatus(DatabaseStatus.COULD_NOT_CONNECT_TO_SQLSERVER_INSTANCE);
                    throw new Exception("ERROR - Database instance name and port invalid");
                }
            }
        }
        logger.debug("SQL Server Name is {}", sqlServerName);
        monPropertyBean.setServerName(sqlServerName);
        if (monPropertyBean.isAGSupportedForVersion() && !monPropertyBean.isAmazonRDS()) {
            List<AgListener> agListenerList = ((SQLServerService) dbService).getAGListenerList(monPropertyBean);
            // A listener name is taken only when there are listeners and none of them is
            // distributed; the first listener matching the bean's host and port wins, and a
            // listener without a DNS name records an empty string.
            if (!agListenerList.isEmpty() && agListenerList.stream().noneMatch(AgListener::isDistributed)) {
                agListenerList.stream()
                        .filter(agListener -> agListener.isMonDbTheListener(monPropertyBean.getHost(), monPropertyBean.getPort()))
                        .findFirst()
                        .ifPresent(listener -> monPropertyBean.setAgListenerName(listener.getDnsName().orElse("")));
            }
        }
    }

    /**
     * Rejects servers whose engine edition, read from the server info on the bean, is not Azure
     * SQL Managed Instance, and records whether it looked like Azure SQL Database or anything
     * else. On success it sets the mixed security model and stores the instance's server name.
     */
    private void validateAzureSqlMIForMonitoring(DatabaseService dbService, AbstractWizardPropertyBean monPropertyBean, MonitoredDatabaseValidationTestResult result) throws Exception {
        logger.debug("Checking Azure SQL Managed Instance engine edition");

        SqlServerEngineEdition serverEdition = SqlServerEngineEdition.fromInt(monPropertyBean.getDatabaseServerInfo().getEngineEdition());
        if (serverEdition != SqlServerEngineEdition.AZURE_SQL_MANAGED_INSTANCE) {
            if (serverEdition == SqlServerEngineEdition.AZURE_SQL_DATABASE) {
                result.setStatus(DatabaseStatus.REPOINT_BETWEEN_AZURE_MI_AND_AZURE_DB);
            } else {
                result.setStatus(DatabaseStatus.REPOINT_BETWEEN_AZURE_MI_AND_MSSQL);
            }
            throw new Exception("ERROR - Database is not an Azure SQL Managed Instance");
        }

        monPropertyBean.setSecurityModel(SecurityModel.MIXED);

        String sqlServerName = null;
        logger.debug("Retrieving Azure SQL Managed Instance name");
        sqlServerName = ((SQLServerService) dbService).getSQLServerName();
        logger.debug("Azure SQL Managed Instance Name is {}", sqlServerName);
        monPropertyBean.setServerName(sqlServerName);
    }

    /**
     * Reads the instance information and database information for Oracle, records instance,
     * container and database identity on the bean, and records the instance collection and, for
     * privileged or SYS registrations, SYS access. Multitenant restrictions are reported only as
     * status; the caller throws on them after all fields are filled.
     */
    private void validateOracleForMonitoring(DatabaseService dbService, ConnectionProperties monConnectionProperties, AbstractWizardPropertyBean monPropertyBean, MonitoredDatabaseValidationTestResult result) throws Exception {
        monPropertyBean.setSecurityModel(SecurityModel.NON_DBA);

        // validate access to v$instance
        logger.debug("Retrieving Oracle instance information");

        String instanceName = null;
        String instanceNumber = null;
        String hostName = null;
        try {
            String instanceInformation[] = ((OracleService) dbService).getInstanceInformation();
            // Instance and host names should not be empty
            if (StringUtils.isEmpty(instanceInformation[0]) || StringUtils.isEmpty(instanceInformation[2])) {
                logger.warn("Could not retrieve instance information [instanceName={}, hostName={}]",
                    instanceInformation[0], instanceInformation[2]);
                result.setStatus(DatabaseStatus.COULD_NOT_RETRIEVE_INSTANCE_INFORMATION);
                throw new Exception("Could not retrieve instance information [instanceName=" + instanceInformation[0] + ", hostName=" + instanceInformation[2] + "]");
            }
            instanceName = instanceInformation[0];
            instanceNumber = instanceInformation[1];
            hostName = instanceInformation[2];
        } catch (Exception e) {
            // The throw from the empty-value check is also caught here, so every failure path ends
            // with COULD_NOT_RETRIEVE_INSTANCE_INFORMATION and the exception rethrown.
            logger.error("Error retrieving instance information from v$instance by user [{}]", monConnectionProperties.getUserName(), e);
            result.setStatus(DatabaseStatus.COULD_NOT_RETRIEVE_INSTANCE_INFORMATION);
            throw e;
        }

        monPropertyBean.setOracleInstanceName(instanceName);

        try{
            // A non-numeric instance number only logs a warning and leaves the number unset; it
            // does not stop registration.
            monPropertyBean.setOracleInstanceNumber(Long.parseLong(instanceNumber));
        } catch (NumberFormatException e){
            logger.warn("Oracle Instance Number not a valid number: {}", instanceNumber);
        }
        logger.debug("Oracle Instance Information [instanceName={}, instanceNumber={}, hostName={}]",
            instanceName, instanceNumber, hostName);

        logger.debug("Retrieving Oracle database information");
        DatabaseVersion dbVersion = dbService.getDatabaseVersion();
        DatabaseInformation dbInfo = ((OracleService) dbService).getDatabaseInformation(dbVersion);
        monPropertyBean.setOracleDatabaseInformation(dbInfo);
        if(dbInfo.isMultitenant()) {
            monPropertyBean.setContainerGUID(dbInfo.getDbGuid());
            monPropertyBean.setContainerId(dbInfo.getContainerID());
            monPropertyBean.setContainerName(dbInfo.getCdbName());
            // The container details are stored whether or not multitenant databases are allowed; a
            // refusal only sets the status, which the caller turns into a stop.
            if(!((OracleService) dbService).allowMultitenantDatabase()) {
                logger.warn("Oracle database is a multitenant container database, stopping the monitored instance wizard");
                result.setStatus(DatabaseStatus.ORACLE_DATABASE_IS_MULTI_TENANT);
            }
            if (monPropertyBean.isCDB()) {
                logger.info("Oracle database is a multitenant CDB container database.");
            } else if (monPropertyBean.isSeed()) {
                logger.warn("Oracle database is a multitenant container database but instance is not PDB but CDB$SEED, stopping the monitored instance wizard");
                result.setStatus(DatabaseStatus.ORACLE_DATABASE_IS_MULTI_TENANT_AND_CDBSEED);
            } else {
                logger.info("Oracle database is a multitenant container database");
            }
        }
        monPropertyBean.setIsCdbAutoGroupAllowed(parameterService.getRepositoryParameterValue(Parameter.ORACLE_CDB_AUTO_GROUP).getBoolean());

        monPropertyBean.setOracleDatabaseNumber(dbInfo.getDbId());
        monPropertyBean.setOracleDatabaseName(dbInfo.getDbName());
        monPropertyBean.setOracleDatabaseCreationDate(dbInfo.getDbCreateDate());

        logger.debug("Checking for multiple Oracle instances");
        OracleInstanceCollection instanceCollection = ((OracleService) dbService).getOracleInstanceCollection();
        monPropertyBean.setOracleInstanceCollection(instanceCollection);
        logger.debug("Number of instances detected:  {}", instanceCollection.getInstanceCount());

        logger.debug("Checking for SYS access to database");
        if(monPropertyBean instanceof MonitoredDatabaseRegistrationProperties) {
            MonitoredDatabaseRegistrationProperties registrationProperties = (MonitoredDatabaseRegistrationProperties) monPropertyBean;
            // SYS access is checked only for registrations that use a SYS or privileged
            // connection; repoint beans and other registrations skip it.
            if(registrationProperties.getRegisterUsingSysConnection() || registrationProperties.getRegisterUsingPrivilegedUser()) {
                monPropertyBean.setSYSConnectionStatus(((OracleService) dbService).getSYSConnectionStatus(monPropertyBean));
            }
        }
    }

    /**
     * Sybase needs no checks here beyond the machine name handled by the caller; only the mixed
     * security model is recorded.
     */
    private void validateSybaseForMonitoring(AbstractWizardPropertyBean monPropertyBean) {
        monPropertyBean.setSecurityModel(SecurityModel.MIXED);
    }

    /**
     * Stores the server UUID as the server name, the same identity isRepositoryDatabase uses for a
     * MySQL repository, and records whether the server is read-only.
     */
    private void validateMySQLForMonitoring(DatabaseService dbService, AbstractWizardPropertyBean monPropertyBean) {
        monPropertyBean.setSecurityModel(SecurityModel.NON_DBA);
        MySQLService mySqlService = (MySQLService) dbService;
        String mySqlName = mySqlService.getUUID( monPropertyBean.getConnectionProperties());
        logger.debug("MySQL Name is {}", mySqlName);
        monPropertyBean.setServerName(mySqlName);
        monPropertyBean.setReadOnly(mySqlService.isReadOnly());
    }

    /**
     * Same steps as MySQL through the MariaDB delegate: the UUID becomes the server name and the
     * read-only flag is recorded.
     */
    private void validateMariaDBForMonitoring(DatabaseService dbService, AbstractWizardPropertyBean monPropertyBean) {
        monPropertyBean.setSecurityModel(SecurityModel.NON_DBA);
        MariaDBService mariaDBService = (MariaDBService) dbService;
        String mariaDBName = mariaDBService.getUUID(monPropertyBean.getConnectionProperties());
        logger.debug("MariaDB Name is {}", mariaDBName);
        monPropertyBean.setServerName(mariaDBName);
        monPropertyBean.setReadOnly(mariaDBService.isReadOnly());
    }

    /**
     * Stores where the database runs as a per-database parameter. The checks are ordered, so the
     * first flag that is set wins: Amazon RDS, then Azure, then Google Cloud, else on premise.
     */
    void updateDeploymentDbProperty(AbstractWizardPropertyBean monPropertyBean){
        DeploymentLocationType deploymentLocation;
        if(monPropertyBean.getConnectionProperties().isAmazonRDS()){
            deploymentLocation = DeploymentLocationType.AMAZON;
        } else if (monPropertyBean.getConnectionProperties().isOnAzure()) {
            deploymentLocation =  DeploymentLocationType.AZURE;
        } else if (monPropertyBean.getConnectionProperties().isGoogleCloud()) {
            deploymentLocation =  DeploymentLocationType.GOOGLE;
        } else {
            deploymentLocation =  DeploymentLocationType.ON_PREMISE;
        }

        parameterService.updateDatabaseParameterValue(monPropertyBean.getDatabaseID(),
                Parameter.DATABASE_DEPLOYMENT, new ParameterValue(deploymentLocation.toString()));

    }

    /**
     * Sets predicate collection for plan polling to AUTO_ON or AUTO_OFF depending on whether the
     * stored version supports it, then lets the Oracle delegate save the database information
     * gathered during validation. Both writes need the bean's database id, so this runs after the
     * database has an id.
     */
    void updateOracleDbParameters(AbstractWizardPropertyBean monPropertyBean){
        //updatePlanpollPredicate parameter
        boolean isCollectionSupported = PlanUtils.isPredicateCollectionSupported(monPropertyBean.getDatabaseVersion());
        FeatureState predicateCollection = isCollectionSupported ?
               FeatureState.AUTO_ON : FeatureState.AUTO_OFF;
        ParameterValue value = new ParameterValue(predicateCollection.toString());
        parameterService.updateDatabaseParameterValue(monPropertyBean.getDatabaseID(), Parameter.PLANPOLL_COLLECT_PREDICATES, value);
        //updateDatabaseInformationParameters
        OracleService service = (OracleService)getServiceDelegate(monPropertyBean.getDatabaseType());
        DatabaseInformation oracleDatabaseInformation = monPropertyBean.getOracleDatabaseInformation();
        service.updateDatabaseInformationParameters(parameterService, monPropertyBean.getDatabaseID(), oracleDatabaseInformation);
    }

    /**
     * Fills the "[instance]" wording placeholder for a database type. Example: "Monitor the
     * [instance] now" becomes "Monitor the instance now"; for Azure SQL Database the placeholder
     * is removed, leaving "Monitor the  now", and the following replace turns the double space
     * into one, giving "Monitor the now".
     */
    public static String adjustWording(String text, DatabaseType dbType) {
        if(dbType == DatabaseType.AZURESQLDB) {
            return text.replaceAll(INSTANCE_PLACEHOLDER, "").replaceAll(" {2}", " ");
        } else {
            return text.replaceAll(INSTANCE_PLACEHOLDER, "instance");
        }
    }

    /**
     * Opens a data source and, for a failure over a driver that isMonDbUsingMicrosoftDriver
     * recognises, retries once with a switched authentication property, except on Azure SQL
     * Managed Instance. If the retry also fails, the previous value is put back and the retry's
     * error is thrown; otherwise the first error is rethrown unchanged.
     */
    protected SingleConnectionDataSource tryDatasource(ConnectionProperties props) throws DatabaseConnectionException {
        DatabaseType databaseType = props.getDatabaseType();
        try {
            return getDataSource(props);
        } catch (DatabaseConnectionException dce) {
            if(databaseType != DatabaseType.AZURESQLMI && JdbcConnectionUtils.isMonDbUsingMicrosoftDriver(props.getJdbcDriverClassName())){
                final String property = "authentication";
                Map<String,String> properties = props.getJdbcDriverProperties();
                String authParam = CommonJdbcConnectionUtils.setDifferentSqlServerAuthenticationParameter( properties , property);
                try{
                    return getDataSource(props);
                }catch(DatabaseConnectionException e){
                    properties.put( property, authParam);
                    throw e;
                }
            } else {
                throw dce;
            }
        }
    }

    /**
     * Test connection to Repository.  The repository is expected to have been created.
     * @throws RepositoryConnectionException if the Repository is not created or cannot be connected to
     */
    protected final void testRepositoryConnection() throws RepositoryConnectionException {
        // Fails with RepositoryConnectionException both when no repository exists and when a
        // connection cannot be opened; the test data source is always closed.
        logger.debug("Testing connection to Repository");
        if (isRepositoryCreated()) {
            SingleConnectionDataSource datasource = null;
            ConnectionProperties connectionProperties = getRepositoryProperties().getConnectionProperties().cloneProperties();
            // The repository supplier's getCredentials becomes the credentials source for the
            // cloned properties before the connection is attempted.
            connectionProperties.setCredentialsSupplier(repoCredentialsSupplier::getCredentials);
            try {
                datasource = getDataSource(connectionProperties);
                logger.debug("Repository connection test passed");
            } catch (DatabaseConnectionException dce) {
                logger.debug("Repository connection test failed: {}", dce.toString());
                throw new RepositoryConnectionException(dce);
            } finally {
                closeDataSource(connectionProperties, datasource);
            }
        } else {
            logger.debug("Repository not created");
            throw new RepositoryConnectionException("A Repository has not been created");
        }
    }
}
