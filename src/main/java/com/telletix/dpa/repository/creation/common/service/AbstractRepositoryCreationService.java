/*
 * Creates a new repository database from a set of creation properties, provided they pass
 * validation: it runs schema scripts, writes repository parameters in one transaction, persists
 * the repository properties file, installs evaluation licenses and then waits for the IDC to
 * start. Subclasses supply the database-specific parts through abstract hooks: connection
 * properties, validation service, database type, tablespace, repository name, extra parameters and
 * extra file entries. A single ConnectionProperties object is built per call, given a credentials
 * supplier, and shared by the script step and the parameter step; each step opens and closes the
 * data source itself. Failures in those two steps surface as DpaException with BAD_REQUEST, while
 * license failures only add warning messages.
 */
package com.telletix.dpa.repository.creation.common.service;

import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.idc.repo.RepositoryPropertiesService;
import com.zaltadex.idc.repo.credentials.RepoCyberarkCredentialsSupplier;
import com.zaltadex.idc.repo.utils.RepositoryGUIDLocator;
import com.zaltadex.idc.wizard.dao.ScriptDao;
import com.zaltadex.idc.wizard.utils.SQLScriptBuilder;
import com.zaltadex.idc.wizard.utils.SQLScripts;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.repo.RepositoryProperty;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.services.AutoEmailConfigurationService;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.cyberark.CyberArkRemoteCredentialsManager;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.database.utils.JdbcUtils;
import com.telletix.dpa.repository.ConnectionUtils;
import com.telletix.dpa.repository.creation.RepositoryCreationService;
import com.telletix.dpa.repository.creation.RepositoryValidationService;
import com.telletix.dpa.repository.creation.domain.BaseSqlServerRepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.RepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;
import com.telletix.dpa.repository.creation.domain.builders.SqlServerRepositoryCreationPropertiesBuilder;
import com.telletix.dpa.rest.HttpStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.dgc.VMID;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Several private steps cast creation properties back to T without a check; the casts hold because
 * every value comes from the T argument of createRepository or from a rebuild of it.
 */
public abstract class AbstractRepositoryCreationService<T extends RepositoryCreationProperties>
        implements RepositoryCreationService<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRepositoryCreationService.class);

    @Autowired
    private SQLScriptBuilder sqlScriptBuilder;

    @Autowired
    private ScriptDao scriptDao;

    @Autowired
    private RepositoryPropertiesService repoPropsService;

    @Autowired
    private AutoEmailConfigurationService autoEmailService;

    @Autowired
    private CredentialsInitializer credentialsInitializer;

    /**
     * Optional bean, so it may be null; getCredentialsSupplier dereferences it only when CyberArk
     * is enabled for REPOSITORY credentials.
     */
    @Autowired(required = false)
    private CyberArkRemoteCredentialsManager cyberArkRemoteCredentialsManager;

    @Autowired
    private LicenseInformationService licenseInformationService;

    @Autowired
    private RepositoryMonitor repositoryMonitor;

    /**
     * Optional bean as well; setUpDpaWithNewRepository calls it only when CyberArk is enabled for
     * REPOSITORY credentials.
     */
    @Autowired(required = false)
    private RepoCyberarkCredentialsSupplier repoCredentialsSupplier;

    /**
     * The validation result is returned whether or not creation ran; when mandatory requirements
     * are missing, nothing is created and no email is sent.
     */
    @Override
    public RepositoryValidationResult createRepository(T properties) {
        RepositoryValidationResult validationResult = getRepositoryValidationService().validate(properties);
        if (!validationResult.isMissingMandatoryRequirements()) {
            LOGGER.debug("Validation passed, creating the repository");
            // An empty contact name falls back to the part of the email before the first '@'; a
            // null email at this point would throw.
            String contactName = StringUtils.isEmpty(properties.getContactName())
                    ? this.getContactNameFromEmail(properties.getContactEmail())
                    : properties.getContactName();
            this.autoEmailService.repositoryBeingCreated(contactName, properties.getContactEmail());

            ConnectionProperties connectionProperties = this.getObsoleteConnectionProperties(properties);
            // Credentials are fetched lazily through the supplier, so CyberArk lookups happen only
            // when a connection is opened.
            connectionProperties.setCredentialsSupplier(getCredentialsSupplier(properties));

            // Windows domain logins on SQL Server, outside the jTDS driver, switch the creation
            // properties to integrated NTLM authentication; connectionProperties was built earlier
            // and is not rebuilt.
            if (connectionProperties.getDatabaseType() == DatabaseType.SQLSERVER
                    && connectionProperties.getFullUserName() != null
                    && !com.zaltadex.ignite.common.utils.StringUtils.isEmpty(ConnectionProperties.getDomain(connectionProperties.getFullUserName()))
                    && !JdbcConnectionUtils.USE_JTDS_SS_DRIVER) {

                properties = updateRepositoryJdbcDriverProperties(properties);
            }

            // The order matters: parameters need the tables created by the scripts, licenses are
            // installed into the finished repository, and the wait runs last.
            this.runScripts(properties, connectionProperties);
            this.setUpDpaWithNewRepository(properties, connectionProperties);
            this.createEvalLicences();
            this.waitTillIdcStarted();
            LOGGER.debug("Repository has been created");
        }
        return validationResult;
    }

    protected RepositoryPropertiesService getRepoPropsService() {
        return repoPropsService;
    }

    /**
     * Must return a non-null object, because createRepository sets the credentials supplier on it
     * right away.
     */
    protected abstract ConnectionProperties getObsoleteConnectionProperties(T properties);

    protected abstract RepositoryValidationService getRepositoryValidationService();

    protected abstract DatabaseType getRepositoryType();

    protected abstract String getTablespaceName(T properties);

    /**
     * Runs inside the parameter transaction, after the GUID and creation status and before the
     * time zone, so whatever it writes commits or rolls back with them.
     */
    protected abstract void setSpecificConprmParameters();

    /**
     * Runs after USER, PASSWORD, CYBERARK_QUERY, HOST and PORT are put and before the type, name,
     * GUID and property entries, so it can replace the first group but not the second.
     */
    protected abstract void setSpecificRepoProperties(Map<RepositoryProperty, String> repoProps, T properties);

    protected abstract String getRepositoryName(T properties);

    // Template Pattern -- start
    private void runScripts(RepositoryCreationProperties properties, ConnectionProperties connectionProperties) {
        try {
            // The returned data source is not used here; it is obtained before any script runs and
            // closed in the finally block whatever the outcome.
            ConnectionUtils.getDataSource(connectionProperties);

            LOGGER.debug("Loading Repository schema creation scripts");
            SQLScripts repoCreationScripts = this.sqlScriptBuilder.getRepoCreationScripts(
                    this.getRepositoryType(),
                    this.getTablespaceName((T) properties));
            LOGGER.debug("Repository schema creation scripts loaded");

            LOGGER.debug("Creating initial tables for Repository");
            // Four steps in fixed order: init DDL, init data, base DDL, base data; each data step
            // fills tables created by the DDL step just before it.
            this.scriptDao.runDDL(repoCreationScripts.getInitSQL());
            LOGGER.debug("Initial tables for Repository created");

            LOGGER.debug("Inserting data into initial tables for Repository");
            this.scriptDao.runDML(repoCreationScripts.getInitSQLData());
            LOGGER.debug("Data inserted into initial tables for Repository");

            LOGGER.debug("Creating base tables for Repository");
            this.scriptDao.runDDL(repoCreationScripts.getBaseSQL());
            LOGGER.debug("Base tables for Repository created");

            LOGGER.debug("Inserting data into base tables for Repository");
            this.scriptDao.runDML(repoCreationScripts.getBaseSQLData());
            LOGGER.debug("Data inserted into base tables for Repository");

            LOGGER.debug("Retrieving connection to Repository database and setting autocommit off");
        } catch (Exception e) {
            LOGGER.error("Repo Schema Creation Error", e);
            throw new DpaException(ExceptionCode.CREATING_REPO_SQL_ERROR, MessageSeverity.ERROR,
                    HttpStatus.BAD_REQUEST, e.getMessage());
        } finally {
            ConnectionUtils.closeDataSource(connectionProperties);
        }
    }

    private void setUpDpaWithNewRepository(T properties, ConnectionProperties connectionProperties) {
        Connection connection = null;
        // Read once up front, so the post-commit credentials hand-off below uses the same answer
        // as the whole call.
        boolean isCyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.REPOSITORY);
        try {
            connection = DataSourceUtils.getConnection(ConnectionUtils.getDataSource(connectionProperties));
            // With autocommit off, the parameter writes below are meant to end together in the
            // commit, or in the rollback in the catch block.
            connection.setAutoCommit(false);

            LOGGER.debug("Generating Repository GUID");
            // A VMID string is unique across JVMs; the same value goes into the repository
            // parameter, the properties file and its hash.
            final String repoGuid = new VMID().toString();
            LOGGER.debug("Inserting Repository GUID parameter [{}]", repoGuid);
            this.scriptDao.setRepositoryParameter(Parameter.REPO_GUID, repoGuid);

            LOGGER.debug("Updating Repository Creation Status parameter [COMPLETED]");
            this.scriptDao.setRepositoryParameter(Parameter.REPO_CREATION_STATUS, "COMPLETED");

            this.setSpecificConprmParameters();

            // The repository records the JVM default time zone of the process that created it.
            String timeZoneId = TimeZone.getDefault().getID();
            LOGGER.debug("Setting Time Zone ID parameter [{}]", timeZoneId);
            this.scriptDao.setRepositoryParameter(Parameter.TIMEZONE_ID, timeZoneId);

            // Only Oracle repositories store a default tablespace parameter.
            if (this.getRepositoryType() == DatabaseType.ORACLE) {
                final String tableSpaceName = this.getTablespaceName(properties);
                LOGGER.debug("Setting default table space name [{}]", tableSpaceName);
                this.scriptDao.setRepositoryParameter(Parameter.DEFAULT_TABLESPACE, tableSpaceName);
            }

            LOGGER.debug("Updating Auto Email Initialized parameter [false]");
            this.scriptDao.setRepositoryParameter(Parameter.AUTOEMAIL_INITIALIZED, "false");

            LOGGER.debug("Committing parameter insertion transaction");
            connection.commit();

            // Credentials are handed to the supplier only after the commit succeeds; this assumes
            // the optional bean exists whenever CyberArk is enabled.
            if (isCyberArkEnabled) {
                repoCredentialsSupplier.onCredentialsRetrieved(connectionProperties.getCredentials());
            }

            // Same SQL Server domain-login rule as in createRepository, applied to the properties
            // passed in; this test rejects an empty user name as well as a null one.
            if (!com.zaltadex.ignite.common.utils.StringUtils.isEmpty(connectionProperties.getFullUserName())
                    && !StringUtils.isEmpty(ConnectionProperties.getDomain(connectionProperties.getFullUserName()))
                    && connectionProperties.getDatabaseType() == DatabaseType.SQLSERVER
                    && !JdbcConnectionUtils.USE_JTDS_SS_DRIVER) {

                properties = updateRepositoryJdbcDriverProperties(properties);
            }

            // The file is written after the commit, so an IOException from it reaches the catch
            // block with the parameters already committed.
            this.updateRepoPropertiesFile(properties, repoGuid);

        } catch (Exception e) {
            // Rollback failures are swallowed so that the original exception is the one logged and
            // rethrown.
            try {
                if (connection != null) {
                    connection.rollback();
                }
            } catch (Exception e1) {
                // do nothing, writing to the log will happen below
            }
            // FileNotFoundException is checked first because it is a subclass of IOException and
            // would otherwise fall into the IOException branch.
            if (e instanceof FileNotFoundException) {
                LOGGER.error("Repo Schema Creation: File Not Found Exception", e);
            } else if (e instanceof IOException) {
                LOGGER.error("Repo Schema Creation: IO Exception", e);
            } else {
                LOGGER.error("Repo Schema Creation Error", e);
            }
            throw new DpaException(ExceptionCode.CREATING_REPO_SQL_ERROR, MessageSeverity.ERROR,
                    HttpStatus.BAD_REQUEST, e.getMessage());
        } finally {
            // Runs on both success and failure, after the connection has been committed or rolled
            // back.
            ConnectionUtils.closeDataSource(connectionProperties);
        }
    }

    private void updateRepoPropertiesFile(T properties, String repoGuid) throws IOException {
        LOGGER.debug("Updating Repository Properties file");
        Map<RepositoryProperty, String> repoProps = new HashMap<>();

        repoProps.put(RepositoryProperty.USER, properties.getFullUserName());
        repoProps.put(RepositoryProperty.PASSWORD, properties.getStringPassword());
        repoProps.put(RepositoryProperty.CYBERARK_QUERY, properties.getCredentialsRequest());
        repoProps.put(RepositoryProperty.HOST, properties.getHost());
        // A null port stays null; otherwise it is stored as text, e.g. 1433 becomes "1433".
        repoProps.put(RepositoryProperty.PORT, Optional.ofNullable(properties.getPort())
                .map(py -> py.toString()).orElse(null));
        // Called after the common connection entries, so the entries put after this call always
        // override anything the subclass sets for those keys.
        setSpecificRepoProperties(repoProps, properties);
        repoProps.put(RepositoryProperty.DB_TYPE, this.getRepositoryType().toString());
        repoProps.put(RepositoryProperty.NAME, getRepositoryName(properties));
        repoProps.put(RepositoryProperty.GUID, repoGuid);
        // The hash is stored next to the raw GUID so both can be read back from the file.
        repoProps.put(RepositoryProperty.GUID_HASH, RepositoryGUIDLocator.guidHash(repoGuid));
        repoProps.put(RepositoryProperty.CREATED, "yes");
        // Both property maps are stored in serialized form, and the URL properties include any
        // integratedSecurity or NTLM entries added earlier.
        repoProps.put(RepositoryProperty.ADD_PROPS, JdbcUtils
                .serializeProperties(properties.getAdditionalProperties()));
        repoProps.put(RepositoryProperty.URL_PROPS, JdbcUtils
                .serializeProperties(properties.getJdbcDriverProperties()));

        this.repoPropsService.writeFile(repoProps);
        LOGGER.debug("Repository Properties file updated");
    }

    private String getContactNameFromEmail(String email) {
        // Returns the text before the first '@', e.g. "ab@cd" gives "ab"; without an '@' the whole
        // string comes back.
        return email.split("@")[0];
    }

    private void createEvalLicences() {
        LOGGER.debug("Creating eval licenses");
        try {
            // The returned map holds one entry per license that failed; each entry logs a warning
            // and adds one warning message for the REST response.
            Map<?, ?> errors = this.licenseInformationService.installDefaultLicenses();

            for (Map.Entry<?, ?> entry : errors.entrySet()) {
                LOGGER.warn("There was an error installing evaluation license for {}. "
                        + "Please contact TelleTix support for help.", entry.getKey());
                RestMessageHandler.addMessage(ExceptionCode.EVAL_LICENSE_CREATION_ERROR, MessageSeverity.WARNING);
            }

        } catch (LicenseException | IOException e) {
            LOGGER.error("Failed to create eval licenses.", e);
            RestMessageHandler.addMessage(ExceptionCode.EVAL_LICENSE_CREATION_ERROR, MessageSeverity.WARNING, e);
        }
    }

    protected Supplier<Credentials> getCredentialsSupplier(RepositoryCreationProperties properties) {
        // The choice is made once at call time, while each lambda reads the credentials request or
        // the user name and password only when invoked; a null user name becomes "".
        return credentialsInitializer.isCyberArkEnabled(CredentialsType.REPOSITORY)
                ? () -> cyberArkRemoteCredentialsManager.getCredentials(properties.getCredentialsRequest())
                : () -> new CredentialsImpl(Objects.requireNonNullElse(properties.getFullUserName(), ""),
                                            properties.getPassword());
    }

    private void waitTillIdcStarted() {
        try {
            long t0 = System.currentTimeMillis();
            // The deadline is 30 * 1000 = 30000 ms after the start; with 500 ms sleeps that allows
            // about 60 state checks.
            long timeout = t0 + 30 * 1000;
            // Returns on STARTED or on timeout without saying which, so a slow start lets
            // createRepository finish anyway.
            while (IDCStateProviderService.getState() != IDCState.STARTED && System.currentTimeMillis() < timeout) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
        }
    }

    private T updateRepositoryJdbcDriverProperties(T properties) {
        BaseSqlServerRepositoryCreationProperties sqlServerProperties =
                (BaseSqlServerRepositoryCreationProperties) properties;

        // Copying into a new map leaves the caller's driver properties untouched, and the two puts
        // overwrite any existing values for those keys.
        Map<String, String> driverProperties = new HashMap<>(sqlServerProperties.getJdbcDriverProperties());
        driverProperties.put("integratedSecurity", "true");
        driverProperties.put("authenticationScheme", "NTLM");

        // Every other field is copied unchanged into a fresh properties object, so the caller must
        // use the returned value instead of the one it passed in.
        SqlServerRepositoryCreationPropertiesBuilder sqlServerRepoPropsBuilder =
                new SqlServerRepositoryCreationPropertiesBuilder()
                        .withHost(sqlServerProperties.getHost())
                        .withPort(sqlServerProperties.getPort())
                        .withDatabaseName(sqlServerProperties.getDatabaseName())
                        .withJdbcDriverProperties(driverProperties)
                        .withAdditionalProperties(sqlServerProperties.getAdditionalProperties())
                        .withConnectionSchema(properties.getConnectionSchema())
                        .withFullUsername(properties.getFullUserName())
                        .withPassword(properties.getPassword())
                        .withCredentialsRequest(sqlServerProperties.getCredentialsRequest())
                        .withContactEmail(properties.getContactEmail())
                        .withContactName(properties.getContactName());
        return (T) sqlServerRepoPropsBuilder.build();
    }
    // Template Pattern -- end
}
