/*
 * Registers a monitored database in the Repository schema and reports each step to the wizard's
 * action collection. execute opens a single-connection datasource to the Repository, binds it to
 * the current thread and draws a new database ID. It then runs the generated creation scripts,
 * loads Oracle ERP module translations when needed, and writes the database record, credentials,
 * parameters, license and certificate data. It ends by grouping the database, commits between
 * stages on the shared connection, and rolls back on failure. The injected collaborators must be
 * set through the setters before execute is called, and the thread binding and datasource are
 * released in finally on every path past the connection step.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.dao.KeyGeneratorDao;
import com.zaltadex.idc.database.domain.DatabaseEdition;
import com.zaltadex.idc.database.domain.DatabaseServerInfo;
import com.zaltadex.idc.database.domain.DatabaseServerInfoUtils;
import com.zaltadex.idc.wizard.dao.ScriptDao;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.SQLScriptException;
import com.zaltadex.idc.wizard.domain.ScriptValidationResult;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.domain.oracle.OracleERPModuleTranslation;
import com.zaltadex.idc.wizard.domain.oracle.OracleInstanceCollection;
import com.zaltadex.idc.wizard.utils.SQLScriptBuilder;
import com.zaltadex.idc.wizard.utils.SQLScripts;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadBoundDataSource;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.mapping.DatabaseEditionMapper;
import com.zaltadex.iwc.alerts.services.AlertManagementServiceImpl;
import com.zaltadex.iwc.database.groups.DatabaseGroupType;
import com.zaltadex.iwc.security.servercert.ServerCertificatesManagementService;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.domain.RepoCredentialsSupplier;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Handles the scripting and database logic for database
 * registration.
 * 
 */
public class RepositorySchemaRegisterDatabaseService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RepositorySchemaRegisterDatabaseService.class);

    /**
     * Key name passed to the database key generator when a new database ID is drawn; the log
     * messages below use the same name for the table that holds the monitored database record.
     */
    private static final String COND = "COND";
    /**
     * Expected number of translation rows in the Repository; any smaller count, zero included,
     * makes execute load the translation file again.
     */
    private static final int MODULE_TRANSLATION_COUNT = 23923;
    /**
     * Classpath resource path, looked up first through the system class loader and then through
     * this class's own loader.
     */
    private static final String MODULE_TRANSLATION_PATH = "resources/database/Oracle/erp_module_translation.txt";

    private ScriptDao scriptDao;
    private KeyGeneratorDao databaseKeyGeneratorDao;
    /**
     * A second key generator type, taking a table and a column name; it draws IDs only for new
     * database groups.
     */
    private com.zaltadex.iwc.core.dao.KeyGeneratorDao databaseGroupKeyGeneratorDao;
    private SQLScriptBuilder sqlScriptBuilder;
    private IgniteParameterService parameterService;
    private ServerCertificatesManagementService serverCertificatesManagementService;
    /**
     * Supplies the Repository login; execute hands it to the connection properties as a method
     * reference.
     */
    private RepoCredentialsSupplier repoCredentialsSupplier;
    /**
     * Queried twice in execute to decide whether database credentials are resolved through
     * CyberArk or stored as user and password.
     */
    private CredentialsInitializer credentialsInitializer;
    private CredentialsService credentialsService;
    private AuditService auditService;

    /**
     * must set sqlScriptBuilder for purposes of building
     * database creation scripts
     * @param sqlScriptBuilder
     */
    public void setSqlScriptBuilder(final SQLScriptBuilder sqlScriptBuilder) {
        this.sqlScriptBuilder = sqlScriptBuilder;
    }

    /**
     * key generator dao - generates unique
     * ids for new databases
     * @param databaseKeyGeneratorDao
     */
    public void setDatabaseKeyGeneratorDao(KeyGeneratorDao databaseKeyGeneratorDao) {
        this.databaseKeyGeneratorDao = databaseKeyGeneratorDao;
    }

    /**
     * Sets the generator used by both grouping methods when a new database group has to be
     * created.
     */
    public void setDatabaseGroupKeyGeneratorDao(
            com.zaltadex.iwc.core.dao.KeyGeneratorDao databaseGroupKeyGeneratorDao) {
        this.databaseGroupKeyGeneratorDao = databaseGroupKeyGeneratorDao;
    }

    /**
     * script dao - runs scripts and inserts simple
     * db data such as parameters
     * @param scriptDao
     */
    public void setScriptDao(ScriptDao scriptDao) {
        this.scriptDao = scriptDao;
    }

    /**
     * parameter service - handles global and
     * database-level parameter values
     * @param parameterService
     */
    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    /**
     * cert management service, sets server certs
     * @param serverCertificatesManagementService
     */
    public void setServerCertificatesManagementService(ServerCertificatesManagementService serverCertificatesManagementService) {
        this.serverCertificatesManagementService = serverCertificatesManagementService;
    }

    /**
     * Required by execute, which calls isCyberArkEnabled on it during every registration that gets
     * that far.
     */
    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    /**
     * Used to store the monitoring user and password when CyberArk is off and the schema is not
     * SSO.
     */
    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    /**
     * Must be set before execute, because execute takes a method reference to it and that
     * expression fails on a null target.
     */
    public void setRepoCredentialsSupplier(RepoCredentialsSupplier repoCredentialsSupplier) {
        this.repoCredentialsSupplier = repoCredentialsSupplier;
    }

    /**
     * Receives the audit event written at the end of a successful registration.
     */
    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    /**
     * validates that a valid set of database creation scripts
     * for the requested DatabaseType parameter can be found
     * 
     * @param databaseType - the type of database for which creation script existence
     * is being tested
     * @return ScriptValidationResult which indicates whether the scripts are valid, and
     * contains a reference to a SQLScriptException indicating the error, if any
     */
    public ScriptValidationResult validateMonitoredDatabaseRegistrationScripts(DatabaseType databaseType) {
        // check for scripts
        final ScriptValidationResult result = new ScriptValidationResult(true);
        try {
            // Builds the scripts for a placeholder ID of 1 only to see whether they can be found;
            // the returned scripts are thrown away, and only a SQLScriptException marks the result
            // invalid.
            sqlScriptBuilder.getMonDatabaseCreationScripts(databaseType, 1);
        } catch (SQLScriptException e) {
            LOGGER.error("Error testing script existence before {} monitored database registration.", databaseType, e);
            result.setValid(false);
            result.setScriptException(e);
        }
        return result;
    }

    /**
     * manages registration for monitored databases of all types - executes
     * instance creation scripts, module loading, and license creation.
     * 
     * uses provided connection properties to open datasource to Repository database schema
     * for purpose of running database creation scripts and setting database
     * records such as license and parameters.
     * 
     * @param connectionProperties 
     * @param registrationProperties
     */
    public void execute(final ConnectionProperties connectionProperties,
                        final MonitoredDatabaseRegistrationProperties registrationProperties,
                        final WizardActionCollection wizardActionCollection) {
        // Stays null until every creation script has run, so a failure in those steps skips the
        // rollback in the catch block.
        Connection connection = null;
        // Assigned in the first try block, which returns on any failure, so the second try block
        // and its finally always see the datasource that was created.
        SingleConnectionDataSource datasource;
        final DatabaseType databaseType = registrationProperties.getDatabaseType();
        
        // open connection to repository database
        try {
            LOGGER.debug("Registering monitored database: {}", registrationProperties.getDisplayName());
            // Stores a method reference rather than credentials, so the repository supplier is
            // consulted whenever the properties call it.
            connectionProperties.setCredentialsSupplier(repoCredentialsSupplier::getCredentials);
            datasource = JdbcConnectionUtils.getSingleConnectionDataSource(connectionProperties);
            // Binds the datasource and its type to the current thread; every later exit path
            // clears this binding again.
            ThreadBoundDataSource.set(datasource, connectionProperties.getDatabaseType());
            LOGGER.debug("Register Mon DB: connected as Repository user");
        } catch (Exception e) {
            wizardActionCollection.addFailedAction("Error connecting to Repository database instance for monitored database instance registration", e);
            LOGGER.error("Register Mon DB: Connection Error", e);
            // The finally block below is not reached from here, so the thread binding is cleared
            // before returning.
            ThreadBoundDataSource.clear();
            return;
        }
        
        // create database instance
        try {
            // The new ID drives the rest of the method: the scripts, the record, parameters,
            // credentials, license, grouping and audit all use it.
            Long databaseId = this.databaseKeyGeneratorDao.generateKey(COND);
            registrationProperties.setDatabaseID(databaseId.intValue());

            // Only a registration count above one adds the suffix; for example, if
            // generateDatabaseName returns SALES and the new ID is 42, the display name becomes
            // SALES_42.
            if (registrationProperties.getRegCount() > 1) {
            	// append database ID to database name ONLY for multiple registrations
            	registrationProperties.setDisplayName(registrationProperties.generateDatabaseName(parameterService) + "_" + databaseId);
			}

            LOGGER.debug("Loading database registration scripts");
            // Scripts are built from the Repository connection's database type, the new ID and the
            // default tablespace name, while the wording of the progress messages follows the
            // registration's own type.
            final SQLScripts scripts = sqlScriptBuilder.getMonDatabaseCreationScripts(connectionProperties.getDatabaseType(),
                                                                                      databaseId.intValue(),
                                                                                      registrationProperties.getDefaultTablespaceName());
            LOGGER.debug("Database registration scripts loaded");
            final String createInitialTablesMessage = AbstractMonDbWizardService.adjustWording("Creating initial tables for monitored database [instance]",
                                                                                               databaseType);
            wizardActionCollection.addInProgressAction(createInitialTablesMessage);
            LOGGER.debug(createInitialTablesMessage);
            // The four scripts run in a fixed order: initial DDL, initial data, base DDL, then
            // base data, with each data step filling tables created just before it.
            scriptDao.runDDL(scripts.getInitSQL());
            LOGGER.debug("Initial tables for monitored database instance created");

            final String initDataMessage = AbstractMonDbWizardService.adjustWording("Inserting data into initial tables for monitored database [instance]",
                                                                                     databaseType);
            wizardActionCollection.addInProgressAction(initDataMessage);
            LOGGER.debug(initDataMessage);
            scriptDao.runDML(scripts.getInitSQLData());
            LOGGER.debug("Data inserted into initial tables for monitored database instance");

            final String createBaseTablesMessage = AbstractMonDbWizardService.adjustWording("Creating base tables for monitored database [instance]",
                                                                                            databaseType);
            wizardActionCollection.addInProgressAction(createBaseTablesMessage);
            LOGGER.debug(createBaseTablesMessage);
            scriptDao.runDDL(scripts.getBaseSQL());
            LOGGER.debug("Base tables for monitored database instance created");

            final String insertDataIntoBaseTablesMessage = AbstractMonDbWizardService.adjustWording("Inserting data into base tables for monitored database [instance]",
                                                                                                     databaseType);
            wizardActionCollection.addInProgressAction(insertDataIntoBaseTablesMessage);
            LOGGER.debug(insertDataIntoBaseTablesMessage);
            scriptDao.runDML(scripts.getBaseSQLData());
            LOGGER.debug("Data inserted into base tables for monitored database instance");
            
            //a check to see if we need to load Oracle erpModule translations
            if (registrationProperties.getDatabaseType() == DatabaseType.ORACLE) {
                try {
                    LOGGER.debug("Checking for Oracle ERP module translations in Repository");
                    int moduleTranslationCount = scriptDao.getModuleTranslationsCount();
                    LOGGER.debug("Number of Module Translations in Repository: {}", moduleTranslationCount);
                    // Worked cases: a count of 0 loads the file only; a count of 500 first removes
                    // the existing rows and then reloads; a count of 23923 or more skips loading
                    // entirely.
                    if (moduleTranslationCount < MODULE_TRANSLATION_COUNT) {
                        if (moduleTranslationCount > 0) {
                            LOGGER.debug("Invalid Module Translation count [expected={}, actual={}]. Reloading translations", MODULE_TRANSLATION_COUNT, moduleTranslationCount);
                            scriptDao.removeModuleTranslations();
                        }

                        String message = "Loading ERP module translations from file";
                        wizardActionCollection.addInProgressAction(message);
                        LOGGER.debug(message);

                        long start = System.currentTimeMillis();
                        List<OracleERPModuleTranslation> translations = loadModuleTranslationsFromFile();
                        if (LOGGER.isDebugEnabled()) {
                            long time = (System.currentTimeMillis() - start);
                            LOGGER.debug("Time to load module translations from file: {} milliseconds", time);
                        }

                        // The loader returns null when the file is missing or cannot be read, and
                        // then nothing is inserted.
                        if (translations != null) {
                            message = "Loading ERP module translations into Repository";
                            wizardActionCollection.addInProgressAction(message);
                            LOGGER.debug(message);

                            start = System.currentTimeMillis();
                            scriptDao.loadModuleTranslations(translations);
                            if (LOGGER.isDebugEnabled()) {
                                long time = (System.currentTimeMillis() - start);
                                LOGGER.debug("Time to load module translations into Repository: {} milliseconds", time);
                            }

                            LOGGER.debug("Oracle ERP module translations loaded");
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Error loading Oracle ERP module translations", e);
                }
            }
            
            LOGGER.debug("Retrieving connection to Repository and setting auto commit off");
            // The single-connection datasource hands back its one connection; from here
            // auto-commit is off, so the following inserts are ended by explicit commits, and the
            // catch block can roll back any that are uncommitted.
            connection = DataSourceUtils.getConnection(datasource);
            connection.setAutoCommit(false);
            
            // This check uses the Repository connection's type, whereas the translation check
            // above uses the registration's type.
            if (connectionProperties.getDatabaseType() == DatabaseType.ORACLE) {
                LOGGER.debug("Setting default tablespace parameter in Repository");
                scriptDao.setRepositoryParameter(Parameter.DEFAULT_TABLESPACE, registrationProperties.getDefaultTablespaceName());
            }
            
            if (registrationProperties.getAlertGroups() != null &&
                ! registrationProperties.getAlertGroups().isEmpty()) {
                LOGGER.debug("Adding to alert groups");
                scriptDao.addDatabaseToAlertGroups(registrationProperties);
                // The static alert cache is refreshed only after the database has been added to at
                // least one alert group.
                AlertManagementServiceImpl.refreshAlertCache();
            }
            
            if (registrationProperties.getDatabaseType() == DatabaseType.SQLSERVER) {
                LOGGER.debug("Inserting 'All Other Waits' row into CONEV_X to be used by AG summarization.");
                // SQL Server only: two summary rows are inserted under the fixed IDs -1 and -99
                // with the labels shown.
                scriptDao.addRowToWaitEvents(registrationProperties, -1, "All Other Waits");
                LOGGER.debug("CONEV_X row inserted");
                LOGGER.debug("Inserting 'Non-AG Databases' row into CONO_X to be used by AG summarization.");
                scriptDao.addRowToOSUsername(registrationProperties, -99, "Non-AG Databases");
                LOGGER.debug("CONO_X row inserted");
            }
            
            // This check and the one before storing credentials below are opposites: with CyberArk
            // on, only the credentials query is stored; with it off and a non-SSO schema, the user
            // and password are stored instead; with it off and SSO, neither is stored.
            if(credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
                LOGGER.debug("Inserting 'CyberArk query' row into CON_CRED_CYBERARK to be used for credentials resolution.");
                scriptDao.addRowToCyberArkCred(databaseId, registrationProperties.getCredentialsQuery());
                LOGGER.debug("CON_CRED_CYBERARK row inserted");
            }
            
            wizardActionCollection.addInProgressAction(AbstractMonDbWizardService.adjustWording("Creating record for monitored database [instance]",
                                                                                                 databaseType));
            LOGGER.debug("Inserting row into COND for monitored database instance");
            scriptDao.insertDatabaseRecord(registrationProperties);
            LOGGER.debug("COND row inserted");
            LOGGER.debug("Committing COND insert transaction");
            // Commits everything since auto-commit was turned off, including the new database
            // record; the parameter and credential writes that follow go through other services.
            connection.commit();
            LOGGER.debug("COND insert committed");
            // Sets the gMSA flag as a parameter scoped to the new database ID, not globally.
            if (registrationProperties.isGmsaAuth()) {
                parameterService.updateParameterValue(Parameter.GMSA_AUTHENTICATION, ParameterValue.TRUE_VALUE,
                        ParameterScope.DATABASE, databaseId.intValue());
                LOGGER.info("gMSA authentication flag inserted in CONDPRM for DB ID - {}", databaseId);
            }
            if (!credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE) && registrationProperties.getAuthenticationSchema() != AuthenticationSchema.SSO) {
                LOGGER.debug("Inserting credentials into COND.");
                credentialsService.setCredentials(registrationProperties.getDatabaseID(), new CredentialsImpl(registrationProperties.getMonitoringUser(),
                        registrationProperties.getMonitoringPassword()));
                LOGGER.debug("Credentials stored in COND.");
            }
            LOGGER.debug("Updating database parameters.");
            parameterService.updateDatabaseParameterValue(registrationProperties.getDatabaseID(), Parameter.DATABASE_VERSION_UPDATED, ParameterValue.FALSE_VALUE);
            LOGGER.debug("Database parameters updated.");

            final String updateDatabaseLicenseMessage = AbstractMonDbWizardService.adjustWording("Updating monitored database [instance] record with license information", databaseType);
            wizardActionCollection.addInProgressAction(updateDatabaseLicenseMessage);
            LOGGER.debug("Updating COND with license information");
            // Must run before the license JSON is built, because it fills in the edition that is
            // serialized with the server info.
            resolveDatabaseEdition(registrationProperties);
            scriptDao.setMonitoredDatabaseLicense(registrationProperties.getDatabaseID(), DatabaseServerInfoUtils.toJson(registrationProperties.getDatabaseServerInfo()));
            LOGGER.debug("COND updated with license information");
            // A certificate only triggers an extra commit of the pending license update before the
            // certificate service writes it for this single database ID.
            if (StringUtils.isNotEmpty(registrationProperties.getCertificate())) {
                connection.commit();
                LOGGER.debug("Updating COND with server certificate");
                serverCertificatesManagementService.setServerCertificate(Set.of(registrationProperties.getDatabaseID()),
                                                                         registrationProperties.getCertificate());
                LOGGER.debug("COND updated with server certificate");
            }
            LOGGER.debug("Committing COND update transaction");
            connection.commit();
            LOGGER.debug("COND update committed");

            // An explicitly configured group takes precedence; RAC grouping happens only for
            // Oracle registrations without one, when the database is flagged RAC or has more than
            // one instance.
            if (StringUtils.isNotEmpty(registrationProperties.getDatabaseGroup())) {
                final String groupName = addDatabaseToGroup(registrationProperties, connection);
                // Both grouping methods return null on missing data or failure, and then no
                // message is added; the registration itself was committed earlier and stands.
                if (groupName != null) {
                    wizardActionCollection.addInProgressAction("Database added to Group " + groupName);
                }
            } else if (registrationProperties.getDatabaseType() == DatabaseType.ORACLE) {
                final OracleInstanceCollection oracleInstanceCollection = registrationProperties.getOracleInstanceCollection();
                if (registrationProperties.isRac() ||
                        (oracleInstanceCollection != null && oracleInstanceCollection.getInstanceCount() > 1)) {
                    wizardActionCollection.addInProgressAction("Adding RAC Database to Database Instance Group");
                    final String groupName = groupRACDatabase(registrationProperties, connection);
                    if (groupName != null) {
                        wizardActionCollection.addInProgressAction("Database added to Group " + groupName);
                    }
                }
            }

            LOGGER.debug("Monitored database instance registration completed: {}", registrationProperties.getDisplayName());
            if(registrationProperties.isAmazonRDS()) {
            	LOGGER.debug("Monitored database instance is running on Amazon RDS."); 
            }

            // Reached only when every earlier step succeeded, so failed registrations are never
            // audited here.
            auditRegistration(registrationProperties);

        } catch (Exception e) {
            // Rollback is attempted only once the connection has been taken and auto-commit
            // switched off, and a rollback error is only logged so that the original failure is
            // still reported.
            if (connection != null) {
                try {
                    connection.rollback();
                } catch (Exception e2) {
                    LOGGER.warn("Error rolling back transaction", e2);
                }
            }

            wizardActionCollection.addFailedAction("Error registering database instance.", e);
            LOGGER.error("Monitored DB Registration Error", e);
            return;
        } finally {
            // Runs after success and after the catch block's return alike, destroying the
            // datasource and clearing the thread binding.
            closeDataSource(connectionProperties, datasource);
            ThreadBoundDataSource.clear();
        }
    }

    /**
     * Adds database edition information to the Database Properties
     *
     * @param registrationProperties Database Registration properties
     */
    private void resolveDatabaseEdition(MonitoredDatabaseRegistrationProperties registrationProperties) {
        // Fills the edition only when it is still missing, and dereferences the server info, so
        // that info must be present by this point.
        DatabaseServerInfo databaseServerInfo = registrationProperties.getDatabaseServerInfo();
        if (databaseServerInfo.getDatabaseEdition() == null) {
            // The switch is on the server info's type, while the mapper lookup below uses the
            // registration's type and the display string uses the registration's edition string.
            switch (databaseServerInfo.getDatabaseType()) {
                case SQLSERVER:
                case ORACLE:
                case SYBASE:
                case POSTGRESQL:
                    DatabaseEditionMapper.DatabaseEditionInfo databaseEditionInfo = DatabaseEditionMapper.getDatabaseEditionInfo(registrationProperties.getDatabaseType(),
                            databaseServerInfo.getEditionString());

                    // An edition string with no mapping gets UNKNOWN and keeps its original
                    // string; a mapped edition also has its string replaced by the mapper's
                    // display form.
                    registrationProperties.getDatabaseServerInfo().setDatabaseEdition(
                            databaseEditionInfo != null ? databaseEditionInfo.getDatabaseEdition()
                                    : DatabaseEdition.UNKNOWN);

                    if (databaseEditionInfo != null) {
                        registrationProperties.getDatabaseServerInfo().setEditionString(
                                DatabaseEditionMapper.getDisplayString(databaseEditionInfo, registrationProperties.getEditionString()));
                    }
                    break;
                default:
                    LOGGER.warn("Resolving edition is not supported for db type [{}]", databaseServerInfo.getDatabaseType());
                    break;
            }
        }
    }

    /**
     * Groups an Oracle RAC node with its siblings, or starts a new RAC group for it, then commits
     * on the shared connection.
     */
    private String groupRACDatabase(final AbstractWizardPropertyBean registrationProperties, final Connection connection) {
        try {
            final int databaseID = registrationProperties.getDatabaseID();
            final String oracleDatabaseName = registrationProperties.getOracleDatabaseName();
            final long oracleDatabaseNumber = registrationProperties.getOracleDatabaseNumber();
            final long oracleDatabaseCreationTime = registrationProperties.getOracleDatabaseCreationDate();

            // All four identifying values must be present, meaning an ID of at least 1, a
            // non-empty name and non-zero number and creation time; otherwise nothing is written
            // and null is returned.
            if (databaseID < 1 || StringUtils.isEmpty(oracleDatabaseName) ||
                    (oracleDatabaseNumber == 0) ||
                    (oracleDatabaseCreationTime == 0)) {
                LOGGER.warn("Could not group RAC database due to missing information [databaseId={}, oracleDatabaseName={}, oracleDatabaseNumber={}, oracleDatabaseCreationTime={}]",
                        databaseID, oracleDatabaseName, oracleDatabaseNumber, oracleDatabaseCreationTime);
                return null;
            }

            String groupName = null;
            // A positive result is the ID of a group that already holds a node matching this name,
            // number and creation time.
            long databaseGroupId = scriptDao.getDatabaseGroupForMatchingNode(databaseID, oracleDatabaseName, oracleDatabaseNumber,
                    oracleDatabaseCreationTime);

            if (databaseGroupId > 0) {
                groupName = scriptDao.getDatabaseGroupName(databaseGroupId);
                LOGGER.debug("Adding database to existing RAC group [{}]", groupName);
                scriptDao.addDatabaseToGroup(databaseID, databaseGroupId);
            } else {
                LOGGER.debug("No matching nodes found. Attempting to find unique group name for database");
                groupName = oracleDatabaseName;
                // Probes names until one is free; for example, if PROD and PROD1 already exist,
                // the probes go PROD, PROD1, PROD2 and the group is named PROD2.
                String testName = groupName;
                int index = 0;
                LOGGER.debug("Testing group name [{}]", testName);
                boolean groupExists = scriptDao.isExistingDatabaseGroup(testName);
                while (groupExists) {
                    index++;
                    testName = groupName + index;
                    LOGGER.debug("Testing group name [{}]", testName);
                    groupExists = scriptDao.isExistingDatabaseGroup(testName);
                }

                groupName = testName;
                // The ID comes from the group key generator, keyed by the group table name and its
                // ID column.
                databaseGroupId = databaseGroupKeyGeneratorDao.generateKey("CONDBGROUP", "ID");
                LOGGER.debug("Creating database group [id={}, name={}]", databaseGroupId, groupName);
                scriptDao.createDatabaseGroup(databaseGroupId, groupName, "RAC");
                LOGGER.debug("Adding database to new RAC group [{}]", groupName);
                scriptDao.addDatabaseToGroup(databaseID, databaseGroupId);
            }

            connection.commit();

            return groupName;
        } catch (Exception e) {
            LOGGER.warn("Error attempting to group RAC database", e);

            try {
                // Rolls back only the grouping work; the registration was committed before this
                // method was called.
                connection.rollback();
            } catch (Exception e2) {
                LOGGER.warn("Error rolling back database grouping transaction", e2);
            }

            return null;
        }
    }

    /**
     * assigns database to configured group. Either adds to existing group,
     * or creates new database group and then assigns database
     * @param registrationProperties
     * @param connection
     * @return database group name if a database group was successfully created/assigned
     */
    private String addDatabaseToGroup(final MonitoredDatabaseRegistrationProperties registrationProperties,
                                      final Connection connection) {
        // Looks the configured group up by name; a positive ID means the group exists, otherwise a
        // new group of the GRP type is created with that name before the database is added.
        try {
            final String databaseGroupName = registrationProperties.getDatabaseGroup();
            final int databaseID = registrationProperties.getDatabaseID();
            long databaseGroupId = scriptDao.getDatabaseGroupId(databaseGroupName);

            if (databaseGroupId > 0) {
                LOGGER.debug("Adding database to existing group [{}]", databaseGroupName);
            } else {
                databaseGroupId = databaseGroupKeyGeneratorDao.generateKey("CONDBGROUP", "ID");
                LOGGER.debug("Creating database group [id={}, name={}]", databaseGroupId, databaseGroupName);
                scriptDao.createDatabaseGroup(databaseGroupId, databaseGroupName, DatabaseGroupType.GRP.getAbbreviation());
                LOGGER.debug("Adding database to new group [{}]", databaseGroupName);
            }

            scriptDao.addDatabaseToGroup(databaseID, databaseGroupId);

            connection.commit();

            // The configured name is returned both for an existing group and for a newly created
            // one; null is returned only after a failure and rollback.
            return databaseGroupName;
        } catch (Exception e) {
            LOGGER.warn("Error attempting to group database", e);

            try {
                connection.rollback();
            } catch (Exception e2) {
                LOGGER.warn("Error rolling back database grouping transaction", e2);
            }

            return null;
        }
    }

    /**
     * Reads the module translation resource into a list, or returns null if the resource is
     * missing or reading fails; an empty list is possible.
     */
    private List<OracleERPModuleTranslation> loadModuleTranslationsFromFile() {
        try {
            URL moduleTranslationFile = ClassLoader.getSystemResource(MODULE_TRANSLATION_PATH);
            if (moduleTranslationFile == null) {
                moduleTranslationFile = this.getClass().getClassLoader().getResource(MODULE_TRANSLATION_PATH);
            }

            if (moduleTranslationFile == null) {
                LOGGER.warn("Could not load Oracle ERP Module Translations. File [{}] not found.", MODULE_TRANSLATION_PATH);
                return null;
            }

            // The reader uses the platform default character set, and try-with-resources closes
            // all three streams even when reading fails.
            try (InputStream stream = moduleTranslationFile.openStream();
                 InputStreamReader streamReader = new InputStreamReader(stream);
                 BufferedReader bufferedReader = new BufferedReader(streamReader);) {

                final List<OracleERPModuleTranslation> translations = new ArrayList<>();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (StringUtils.isEmpty(line)) {
                        continue;
                    }

                    // Each line is split on the pipe character and only the first two fields are
                    // kept; for example, A|B|C yields the pair A and B, while A| yields one field
                    // because split drops trailing empty strings, so that line is skipped.
                    final String[] splitLine = line.split("\\|");
                    if (splitLine.length > 1) {
                        translations.add(new OracleERPModuleTranslation(splitLine[0], splitLine[1]));
                    }
                }

                return translations;
            }
        } catch (Exception e) {
            LOGGER.error("Error reading Module Translation file [{}].", MODULE_TRANSLATION_PATH, e);
            return null;
        }
    }

    /**
     * closes datasource, and clears it from threadlocal
     * @param connectionProperties
     */
    private void closeDataSource(final ConnectionProperties connectionProperties, final SingleConnectionDataSource datasource) {
        LOGGER.debug("Closing datasource [{}]", connectionProperties);
        // The thread binding is cleared before destroy, and a failure in destroy is only logged,
        // so closing never throws back into execute.
        ThreadBoundDataSource.clear();
        if (datasource != null) {
            try {
                datasource.destroy();
            } catch (Exception e) {
                LOGGER.warn("Error closing datasource: {}", e.toString());
            }
        }
    }

    /**
     * Called after any display-name suffix has been applied, so the audit description carries the
     * final name together with the new database ID.
     */
    private void auditRegistration(MonitoredDatabaseRegistrationProperties registrationProperties) {
        auditService.auditEvent(AuditEvent.builder(AuditActivityType.DATABASE_REGISTERED)
                .setEntityId(registrationProperties.getDatabaseID())
                .setDescription("Name: " + registrationProperties.getDisplayName())
                .build());
    }
}
