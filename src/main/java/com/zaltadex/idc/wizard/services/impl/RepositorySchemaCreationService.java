/*
 * Creates the repository schema and records the outcome. execute connects as the repository owner
 * through a single-connection data source bound to the current thread. It runs the initial and
 * base DDL and DML scripts from SQLScriptBuilder through ScriptDao, then writes repository
 * parameters in one manual transaction and commits. After the commit it writes the repository
 * properties file through updateRepoPropertiesFile and RepositoryPropertiesService. Failures are
 * recorded in the WizardActionCollection and logged rather than thrown, and the thread binding and
 * data source are released at the end.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.repo.RepositoryPropertiesService;
import com.zaltadex.idc.repo.utils.RepositoryGUIDLocator;
import com.zaltadex.idc.wizard.dao.ScriptDao;
import com.zaltadex.idc.wizard.domain.RepositoryCreationProperties;
import com.zaltadex.idc.wizard.domain.SQLScriptException;
import com.zaltadex.idc.wizard.domain.ScriptValidationResult;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.utils.SQLScriptBuilder;
import com.zaltadex.idc.wizard.utils.SQLScripts;
import com.zaltadex.ignite.common.crypto.utils.CryptoDigestUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadBoundDataSource;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.repo.RepoDatabaseDriverName;
import com.zaltadex.ignite.common.repo.RepositoryProperty;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.utils.BuildDates;
import com.zaltadex.iwc.webservice.repo.RepositoryState;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.dgc.VMID;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Service to construct and execute the SQL required to create the Repository schema in the Repository database.
 */
public class RepositorySchemaCreationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RepositorySchemaCreationService.class);

    /**
     * These collaborators arrive through the setters below and are used without null checks.
     * sqlScriptBuilder is needed by both public methods, while scriptDao and repoPropsService are
     * needed only by execute.
     */
    private ScriptDao scriptDao;
    private RepositoryPropertiesService repoPropsService;
    private SQLScriptBuilder sqlScriptBuilder;
    private CredentialsService credentialsService;

    public void setScriptDao(final ScriptDao scriptDao) {
        this.scriptDao = scriptDao;
    }

    public void setRepositoryPropertiesService(final RepositoryPropertiesService repoPropsService) {
        this.repoPropsService = repoPropsService;
    }

    public void setSqlScriptBuilder(final SQLScriptBuilder sqlScriptBuilder) {
        this.sqlScriptBuilder = sqlScriptBuilder;
    }

    public void setCredentialsService(final CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    /**
     * Validate script existence.
     *
     * @param type Repository database type to validate scripts for.
     * @return Validity result of the scripts.
     */
    public ScriptValidationResult validateRepositoryCreationScripts(final DatabaseType type) {
        // Starts valid and is flipped only by a SQLScriptException. Any other runtime exception
        // from the builder propagates to the caller.
        final ScriptValidationResult result = new ScriptValidationResult(true);
        try {
            // Tablespace is passed as null because only loading the scripts is being tested, and
            // the returned scripts are discarded.
            sqlScriptBuilder.getRepoCreationScripts(type, null);
        } catch (SQLScriptException e) {
            LOGGER.error("Error testing script existence before {} Repository creation.", type, e);
            result.setValid(false);
            result.setScriptException(e);
        }

        return result;
    }

    /**
     * Executes Repository schema creation script.
     *
     * @param repoCreationProperties Repository schema creation properties.
     * @param wizardActionCollection Wizard action collection to log action statuses.
     *
     */
    public void execute(final RepositoryCreationProperties repoCreationProperties, final WizardActionCollection wizardActionCollection) {
        SingleConnectionDataSource repoConnDataSource = null;
        Connection repoConnection = null;

        try {
            LOGGER.debug("Initiating Repository schema creation: {}", repoCreationProperties);
            LOGGER.debug("Creating connection to Repository database as Repository user");

            // Connects with the owner connection properties, not an admin login. The binding to
            // the thread, together with the database type, happens before any ScriptDao call, and
            // those calls take no connection argument.
            repoConnDataSource = JdbcConnectionUtils.getSingleConnectionDataSource(repoCreationProperties.getRepositoryOwnerConnectionProperties());
            ThreadBoundDataSource.set(repoConnDataSource, repoCreationProperties.getDatabaseType());

            LOGGER.debug("Connected to Repository database as Repository user");

        } catch (Exception e) {
            wizardActionCollection.addFailedAction("Error connecting to Repository database instance for Repository creation " +
                    "(connection properties: " + repoCreationProperties.toString() + ")", e);
            LOGGER.error("Error connecting to Repository as Repository user", e);
            // Destroys the data source if it was created before the failure. The method then
            // returns early, so the second stage's finally block and its closeDataSource call do
            // not run.
            if (repoConnDataSource != null) {
                repoConnDataSource.destroy();
            }
            return;
        }

        try {

            LOGGER.debug("Loading Repository schema creation scripts");
            // Loaded only after a connection exists. A missing script therefore surfaces here as
            // the generic "Error creating Repository." failure, and the data source is still
            // closed in finally.
            final SQLScripts sqlScripts = sqlScriptBuilder.getRepoCreationScripts(repoCreationProperties.getDatabaseType(), repoCreationProperties.getTablespaceName());
            LOGGER.debug("Repository schema creation scripts loaded");

            // Each stage is added to the collection as in progress before it runs, so after a
            // failure the last action added names the failing stage. Order matters: initial tables
            // and their data come before base tables and their data.
            String create = "Creating initial tables for Repository";
            wizardActionCollection.addInProgressAction(create);
            LOGGER.debug(create);
            // These four scripts run before auto-commit is switched off below, so the transaction
            // opened there starts after them.
            scriptDao.runDDL(sqlScripts.getInitSQL());
            LOGGER.debug("Initial tables for Repository created");

            String insert = "Inserting data into initial tables for Repository";
            wizardActionCollection.addInProgressAction(insert);
            LOGGER.debug(insert);
            scriptDao.runDML(sqlScripts.getInitSQLData());
            LOGGER.debug("Data inserted into initial tables for Repository");

            create = "Creating base tables for Repository";
            wizardActionCollection.addInProgressAction(create);
            LOGGER.debug(create);
            scriptDao.runDDL(sqlScripts.getBaseSQL());
            LOGGER.debug("Base tables for Repository created");

            insert = "Inserting data into base tables for Repository";
            wizardActionCollection.addInProgressAction(insert);
            LOGGER.debug(insert);
            scriptDao.runDML(sqlScripts.getBaseSQLData());
            LOGGER.debug("Data inserted into base tables for Repository");

            // Set auto commit off to allow rollback in case of parameter insertion failure
            LOGGER.debug("Retrieving connection to Repository database and setting autocommit off");
            // SingleConnectionDataSource hands out one shared connection. Turning auto-commit off
            // here applies to that connection for the statements that follow, and the commit and
            // rollback below act on it.
            repoConnection = DataSourceUtils.getConnection(repoConnDataSource);
            repoConnection.setAutoCommit(false);

            // Stays empty unless the repository state is LICENSED. The same value is written as
            // the REPO_GUID parameter and passed to updateRepoPropertiesFile.
            String guid = "";
            if (repoCreationProperties.getRepositoryState() == RepositoryState.LICENSED) {
                LOGGER.debug("Generating Repository GUID");
                // VMID's string form is unique across Java virtual machines, which makes it usable
                // as a repository identifier.
                guid = new VMID().toString();
                LOGGER.debug("Inserting Repository GUID parameter [{}]", guid);
                scriptDao.setRepositoryParameter(Parameter.REPO_GUID, guid);
                LOGGER.debug("Updating Repository Creation Status parameter [COMPLETED]");
                scriptDao.setRepositoryParameter(Parameter.REPO_CREATION_STATUS, "COMPLETED");
            }
            else {
                LOGGER.debug("Bypassing Repository GUID generation");
                // Non-licensed repositories still get a REPO_GUID parameter, with the empty value,
                // and a STOPPED creation status instead of COMPLETED.
                scriptDao.setRepositoryParameter(Parameter.REPO_GUID, guid);
                LOGGER.debug("Updating Repository Creation Status parameter [STOPPED]");
                scriptDao.setRepositoryParameter(Parameter.REPO_CREATION_STATUS, "STOPPED");
            }

            // Only Oracle repositories store a default tablespace parameter.
            if (repoCreationProperties.getDatabaseType() == DatabaseType.ORACLE) {
                String defaultTablespace = repoCreationProperties.getDefaultTablespaceName();
                LOGGER.debug("Setting Default Tablespace parameter [{}]", defaultTablespace);
                scriptDao.setRepositoryParameter(Parameter.DEFAULT_TABLESPACE, defaultTablespace);
            }

            // Records the default zone of the JVM running the wizard, for example "Europe/Berlin",
            // not the zone of the database server.
            String timeZoneId = TimeZone.getDefault().getID();
            LOGGER.debug("Setting Time Zone ID parameter [{}]", timeZoneId);
            scriptDao.setRepositoryParameter(Parameter.TIMEZONE_ID, timeZoneId);

            Map<String, String> repoParams = repoCreationProperties.getRepositoryParameters();
            if (repoParams != null && !repoParams.isEmpty()) {
                LOGGER.debug("Writing repository properties to table.");
                // Each key must match a Parameter constant name exactly, since valueOf is
                // case-sensitive. "TIMEZONE_ID" works, but "timezone_id" throws
                // IllegalArgumentException, which is logged and skipped so one bad name does not
                // abort creation. These entries are written after the fixed parameters above.
                for (Map.Entry<String, String> myEntry : repoParams.entrySet()) {
                    String name = myEntry.getKey();
                    String value = myEntry.getValue();
                    try {
                        scriptDao.setRepositoryParameter(Parameter.valueOf(name), value);
                    } catch (IllegalArgumentException iae) {
                        LOGGER.warn("Invalid repository parameter name [{}] was ignored.", name);
                    }
                }
            }

            LOGGER.debug("Updating Auto Email Initialized parameter [false]");
            // Written after the supplied parameters, just before the commit.
            scriptDao.setRepositoryParameter(Parameter.AUTOEMAIL_INITIALIZED, String.valueOf(false));

            LOGGER.debug("Committing parameter insertion transaction");
            // Parameters are committed before the properties file is written. If writing the file
            // then fails, the rollback in the catch block finds nothing uncommitted and the
            // parameters stay in the database.
            repoConnection.commit();

            updateRepoPropertiesFile(repoCreationProperties, wizardActionCollection, guid);
        } catch (Exception e) {
            // Rollback errors are swallowed so that the original exception is the one reported.
            if (repoConnection != null)
                try {repoConnection.rollback();} catch (Exception rbe) {}

            // FileNotFoundException is a subclass of IOException, so it must be tested first or
            // its branch would never be reached.
            if (e instanceof FileNotFoundException) {
                wizardActionCollection.addFailedAction("Repository properties file not found.", e);
                LOGGER.error("Repo Schema Creation: File Not Found Exception", e);
            } else if (e instanceof IOException) {
                wizardActionCollection.addFailedAction("I/O exception writing to Repository properties file.", e);
                LOGGER.error("Repo Schema Creation: IO Exception", e);
            } else {
                wizardActionCollection.addFailedAction("Error creating Repository.", e);
                LOGGER.error("Repo Schema Creation Error", e);
            }
        } finally {
            // Runs after success or any failure of the second stage, clearing the thread binding
            // and destroying the connection.
            closeDataSource(repoCreationProperties.getRepositoryOwnerConnectionProperties(), repoConnDataSource);
        }
    }

    /**
     * Writes to the IDC Repository Properties file with the newly created Repository credentials.
     * @param repoCreationProperties Repository creation properties.
     * @param wizardActionCollection Wizard action collection to register action statuses.
     * @param guid Repository GUID.
     * @throws IOException Throws I/O Exception if there is a problem writing to the Repository properties file.
     * @throws FileNotFoundException Throws File Not Found Exception if the Repository properties file is not found.
     */
    public void updateRepoPropertiesFile(final RepositoryCreationProperties repoCreationProperties, final WizardActionCollection wizardActionCollection, final String guid)
            throws IOException, FileNotFoundException {
        final String inProgress = "Updating Repository Properties file";
        wizardActionCollection.addInProgressAction(inProgress);
        // Hex SHA digest of the build date. It is stored only for non-licensed repositories, under
        // DPAS.
        final String hash = CryptoDigestUtils.generateSHADigestWithHexadecimalOutput(BuildDates.getBuildDate());
        LOGGER.debug(inProgress);

        final Map<RepositoryProperty, String> map = new HashMap<RepositoryProperty, String>();
        // Every connection field is stored whatever the database type. Oracle-only keys such as
        // SID therefore hold whatever their getters return for other types, and HashMap accepts
        // null values.
        map.put(RepositoryProperty.USER, repoCreationProperties.getRepositoryUser());
        map.put(RepositoryProperty.PASSWORD, repoCreationProperties.getRepositoryPassword());
        map.put(RepositoryProperty.CYBERARK_QUERY, repoCreationProperties.getCredentialsQuery());
        map.put(RepositoryProperty.HOST, repoCreationProperties.getHost());
        map.put(RepositoryProperty.PORT, repoCreationProperties.getPort());
        map.put(RepositoryProperty.ORACLE_SERVICE_NAME, repoCreationProperties.getServiceName());
        map.put(RepositoryProperty.ORACLE_SID, repoCreationProperties.getSID());
        map.put(RepositoryProperty.ORACLE_CONNECT_DESCRIPTOR, repoCreationProperties.getOracleConnectionString());
        // DB_NAME is left out for Oracle, which has the service name, SID and connect descriptor
        // above instead.
        if (repoCreationProperties.getDatabaseType() != DatabaseType.ORACLE) {
            map.put(RepositoryProperty.DB_NAME, repoCreationProperties.getDatabaseName());
        }
        map.put(RepositoryProperty.DB_TYPE, repoCreationProperties.getDatabaseType().toString());
        map.put(RepositoryProperty.NAME, repoCreationProperties.getRepositoryName());
        map.put(RepositoryProperty.GUID, guid);
        // The hash is derived from the guid even when it is empty, so non-licensed repositories
        // also get a GUID_HASH entry.
        map.put(RepositoryProperty.GUID_HASH, RepositoryGUIDLocator.guidHash(guid));

        // CREATED is "yes" only for LICENSED. Every other state gives "no" plus the DPAS build
        // hash.
        if (repoCreationProperties.getRepositoryState() == RepositoryState.LICENSED) {
            map.put(RepositoryProperty.CREATED, "yes");
        }
        else {
            map.put(RepositoryProperty.CREATED, "no");
            map.put(RepositoryProperty.DPAS, hash);
        }

        // A domain user on SQL Server with the Microsoft driver connects through NTLM integrated security.
        if (repoCreationProperties.getDatabaseType() == DatabaseType.SQLSERVER &&
                repoCreationProperties.getRepositoryUser() != null
                && !StringUtils.isEmpty(ConnectionProperties.getDomain(repoCreationProperties.getRepositoryUser()))
                && !JdbcConnectionUtils.USE_JTDS_SS_DRIVER ) {
            // Adds the two integrated-security entries to the map returned by
            // getJdbcDriverProperties and serializes it, so URL_PROPS carries them. This applies
            // only when the user name yields a non-empty domain and the jTDS driver flag is off;
            // otherwise the driver properties are serialized as given.
            Map<String, String> connectionProps = repoCreationProperties.getJdbcDriverProperties();
            connectionProps.put("authenticationScheme", "NTLM");
            connectionProps.put("integratedSecurity", "true");
            map.put(RepositoryProperty.URL_PROPS, JdbcUtils.serializeProperties(connectionProps));
        } else {
            map.put(RepositoryProperty.URL_PROPS, JdbcUtils.serializeProperties(repoCreationProperties.getJdbcDriverProperties()));
        }

        map.put(RepositoryProperty.ADD_PROPS, JdbcUtils.serializeProperties(repoCreationProperties.getAdditionalProperties()));
        // May be null for database types that the switch below does not list.
        map.put(RepositoryProperty.JDBC_DRIVER_NAME, getRepoDriverName(repoCreationProperties));

        repoPropsService.writeFile(map);
        LOGGER.debug("Repository Properties file updated");
    }

    /**
     * Helper method to return the corresponding JDBC driver name for the input database type.
     * @param repoCreationProperties Repository creation properties.
     * @return Name of the corresponding Repository JDBC driver.
     */
    @Nullable
    private static String getRepoDriverName(final RepositoryCreationProperties repoCreationProperties) {
        final String result;
        // Both Azure types share one driver name. Any type not listed, PostgreSQL included, yields
        // null.
        switch (repoCreationProperties.getDatabaseType()) {
            case ORACLE:
                result = RepoDatabaseDriverName.OracleDriver.name();
                break;
            case SQLSERVER:
                result = RepoDatabaseDriverName.SQLServerDriver.name();
                break;
            case AZURESQLDB:
            case AZURESQLMI:
                result = RepoDatabaseDriverName.AzureSQLDriver.name();
                break;
            case MYSQL:
                result = RepoDatabaseDriverName.MySQLDriver.name();
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Removes the current datasource from the ThreadBoundDataSource, and shuts down connections.
     * @param connectionProperties The connection properties for the datasource that is being closed.
     * @param dataSource The datasource to close.
     */
    private void closeDataSource(final ConnectionProperties connectionProperties, SingleConnectionDataSource dataSource) {
        LOGGER.debug("Closing datasource [{}]", connectionProperties);
        // Clears the thread binding first, even when dataSource is null, so the thread keeps no
        // reference to the source being destroyed.
        ThreadBoundDataSource.clear();
        if (dataSource != null) {
            try {
                // Destroy failures are only logged, so closing never throws out of execute's
                // finally block and cannot hide an earlier failure.
                dataSource.destroy();
            } catch (Exception e) {
                LOGGER.warn("Error closing datasource: {}", e.toString());
            }
            dataSource = null;
        }
    }
}
