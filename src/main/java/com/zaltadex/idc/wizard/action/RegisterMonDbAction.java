/*
 * Runs the steps of a wizard that registers a database for monitoring, as Spring Web Flow actions
 * that read and change one RegisterMonDbData form object kept in the flow and return an Event
 * whose id picks the next view. Setup methods prefill defaults (admin user, port, repository
 * password, remembered database type); validateDatabaseType picks the branch for the chosen type;
 * validateConnInfo tests the connection and decides the monitoring-user defaults and which warning
 * page to show. Later steps depend on flags set earlier: validateIgniteUser reads newIgniteUser,
 * adminUserAvailable and registerRepo, the Oracle steps read needSys and useSys, and registerMonDb
 * hands the accumulated properties to the registration service and keeps the returned guid for
 * getStatus and cancelCreate. Two wizard cookies carry the last database type and the last Windows
 * user from one run to the next.
 */
package com.zaltadex.idc.wizard.action;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.idc.wizard.WizardDatabaseType;
import com.zaltadex.idc.wizard.command.IDCFormData;
import com.zaltadex.idc.wizard.command.RegisterMonDbData;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.DtuLimitResult;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.oracle.OracleInstance;
import com.zaltadex.idc.wizard.domain.oracle.OracleManualStepsTestResult;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespaces;
import com.zaltadex.idc.wizard.domain.oracle.OracleTemporaryTablespace;
import com.zaltadex.idc.wizard.domain.oracle.SYSConnectionStatus;
import com.zaltadex.idc.wizard.domain.oracle.SysConnectionTestResult;
import com.zaltadex.idc.wizard.services.DatabaseRegistrationService;
import com.zaltadex.idc.wizard.services.impl.DatabaseRegistrationServiceImpl;
import com.zaltadex.idc.wizard.utils.DisplayNameUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.EmailAddressUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.security.LoginThrottle;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.credentials.cyberark.CyberArkCredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.domain.RepoCredentialsSupplier;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.telletix.dpa.database.properties.domain.enums.SecurityModel;
import com.telletix.dpa.database.registration.domain.RegistrationAction;
import com.telletix.dpa.database.registration.domain.RegistrationFlow;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.validation.Errors;
import org.springframework.webflow.core.collection.ParameterMap;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Each public Event method is a flow action; the collaborators below are injected through setters,
 * and every step works on the same RegisterMonDbData, so a flag written in one step is read in a
 * later request.
 */
public class RegisterMonDbAction extends WizardFormAction {

    private static final String AMAZON_RDS_STR = "amazonRds";

    /**
     * Cookie written by validateDatabaseType and read back by setupDefaultDatabaseType, so the
     * type chosen last time is preselected when the wizard is opened again.
     */
    private static final String DEFAULT_DATABASE_TYPE_COOKIE = "RegisterMonitoredDatabaseWizard.defaultDatabaseType";
    /**
     * Lower-case type names compared with the form's databaseType; most checks ignore case, but
     * setupOracleMonitorUser, setupCreateUserScript and the Oracle branch of validateIgniteUser
     * use equals, so those need the exact lower-case value.
     */
    private static final String SQLSERVER_STR = "sql server";
    private static final String AZURE_STR = "azure";
    private static final String ORACLE_STR = "oracle";
    private static final String DB2_STR = "db2";
    private static final String MYSQL_STR = "mysql";
    private static final String MARIADB_STR = "mariadb";

    /**
     * JDBC driver property key that the Azure validation rejects, matched ignoring case, because
     * the authentication method is chosen in its own wizard field.
     */
    public static final String AUTHENTICATION = "AUTHENTICATION";

    private CredentialsService credentialsService;
    private DatabaseRegistrationService databaseRegistrationService;
    private RepoCredentialsSupplier repoCredentialsSupplier;
    /**
     * Used only in registerMonDb, after the older service has started the registration, to record
     * that the old wizard flow was used.
     */
    private com.telletix.dpa.database.registration.DatabaseRegistrationService newDatabaseRegistrationService;


    /**
     * Runs the base setup, stores the step counts and the list of supported types, then looks for
     * the type whose name equals the databaseType request parameter (ignoring case) and whose
     * "amazonRds" attribute matches the amazonRDS parameter. A missing amazonRDS parses to false,
     * so only non-RDS entries can match; for example databaseType=oracle with amazonRDS=true
     * selects the Oracle entry carrying amazonRds. A missing databaseType never matches, and then
     * the unique id, admin user and port are left unset.
     */
    @Override
    public Event setupForm(RequestContext context) throws Exception {

        Event event = super.setupForm(context);
        ParameterMap map = context.getRequestParameters();
        IDCFormData formData = getIDCFormObject(context);
        formData.setNumberOfWizardSteps(getNumberOfWizardSteps());
        formData.setNumberOfWizardStepsMySQL(getNumberOfWizardStepsMySQL());
        formData.setNumberOfWizardStepsAzure(getNumberOfWizardStepsAzure());
        formData.setWizardDatabaseTypes(getDatabaseTypes());

        // Get WizardDatabaseType
        WizardDatabaseType wizardDatabaseType = getDatabaseTypes().stream()
                .filter(type -> type.getDatabaseName().equalsIgnoreCase(map.get("databaseType")) && type.getDatabaseAttributes().contains("amazonRds") == Boolean.parseBoolean(map.get("amazonRDS")))
                .findFirst()
                .orElse(null);

        // Only a RegisterMonDbData form receives the type defaults, the DB2 single-database flag
        // and the repository password; other form types get just the step counts and type list.
        if (formData instanceof RegisterMonDbData) {
            RegisterMonDbData monDbData = (RegisterMonDbData) formData;
            if (wizardDatabaseType != null) {
                monDbData.setDatabaseUniqueId(wizardDatabaseType.getDatabaseUniqueId());
                monDbData.setAdminUser(wizardDatabaseType.getDefaultUserPattern());
                monDbData.setPort(wizardDatabaseType.getDefaultPort());
            }

            monDbData.setMonitorSingleDb2Database(databaseRegistrationService.isDb2MonitorSingleDatabase());

            // The repository password is copied into the form here so later steps can offer it as
            // the monitoring user's password (useRepoPasswordAsIgnitePassword).
            monDbData.setRepoUserPassword(getRepoUserPassword());
        }

        return event;
    }

    /**
     * Delegates to clearDerivedData for RegisterMonDbData and leaves any other form type
     * untouched.
     */
    @Override
    public void resetDerived(RequestContext context) throws Exception {
        IDCFormData formData = getIDCFormObject(context);
        if (formData instanceof RegisterMonDbData) {
            RegisterMonDbData monDbData = (RegisterMonDbData) formData;
            monDbData.clearDerivedData();
        }
    }

    /**
     * Populates the ports and admin users in the event that
     * the database type was set by the parent flow.
     *
     * @param context The request context.
     */
    @SuppressWarnings("unused")
    public void setupSubflow(RequestContext context) throws Exception {

        // The form must be a RegisterMonDbData and databaseType must already be set by the parent
        // flow, because it is read without a null check.
        RegisterMonDbData registerMonDbData = (RegisterMonDbData) getIDCFormObject(context);
        registerMonDbData.setRepoUserPassword(getRepoUserPassword());

        // Only DB2 gets the default admin user pattern and port here; for other types, or when no
        // DB2 entry exists, the form keeps its current values.
        if (registerMonDbData.getDatabaseType().equalsIgnoreCase(DB2_STR)) {
            WizardDatabaseType db2Type = getDatabaseType(DB2_STR);
            if (db2Type != null) {
                registerMonDbData.setAdminUser(db2Type.getDefaultUserPattern());
                registerMonDbData.setPort(db2Type.getDefaultPort());
            }
        }
    }

    /**
     * Any failure, including a form that is not RegisterMonDbData, is logged at debug level and
     * swallowed, so this step never stops the flow; an empty or blank cookie leaves the current
     * selection unchanged.
     */
    @SuppressWarnings("unused")
    public void setupDefaultDatabaseType(RequestContext context) throws Exception {

        try {
            RegisterMonDbData monDbData = (RegisterMonDbData) getFormObject(context);
            String defaultDatabaseType = getWizardCookieValue(context, DEFAULT_DATABASE_TYPE_COOKIE);
            if (StringUtils.hasText(defaultDatabaseType)) {
                monDbData.setDatabaseType(defaultDatabaseType);
            }
        } catch (Exception x) {
            logger.debug("Failed to set default database type selection due to [{}].  " +
                    "You can safely ignore this message.", x.getMessage());
        }
    }

    /**
     * Checks if database registration is allowed.
     *
     * @param context The request context.
     * @return yes or no event
     * @throws Exception
     */
    @SuppressWarnings("unused")
    public Event allowRegistration(RequestContext context) throws Exception {

        // Returns yes when the service allows another registration; otherwise stores the current
        // registered-instance count on the form so the no view can show it.
        DatabaseRegistrationService svc = getDatabaseRegistrationService();
        if (svc.allowDatabaseRegistration()) {
            return yes();
        }
        RegisterMonDbData formData = (RegisterMonDbData) getFormObject(context);
        formData.setRegisteredInstanceCount(svc.getNumberOfRegisteredInstances());
        return no();
    }

    /**
     * If Oracle repository then load the repository tablespaces and preselect the default one.
     *
     * @param context the request context
     * @return event
     */
    @SuppressWarnings("unused")
    public Event setupOracleRepositoryTablespaces(RequestContext context) throws Exception {
        // Records the repository type from the enum's toString, and only for an Oracle repository
        // (ignoring case) loads its tablespaces; the event is success for every repository type.
        RegisterMonDbData registerMonDbData = (RegisterMonDbData) getFormObject(context);
        DatabaseRegistrationService svc = getDatabaseRegistrationService();
        registerMonDbData.setRepositoryDatabaseType(svc.getRepositoryProperties().getDatabaseType().toString());
        if (registerMonDbData.getRepositoryDatabaseType().equalsIgnoreCase(ORACLE_STR)) {
            List<OracleTablespace> oracleTablespaces = svc.getOracleTablespacesInRepository();
            registerMonDbData.setOracleTablespaces(oracleTablespaces);
            // The loop has no break, so if several tablespaces are flagged as default the last one
            // wins; if none is flagged the selection stays null.
            if (registerMonDbData.getOracleRepositoryTablespace() == null) { // do not reset if the user has gone back and changed it
                for (OracleTablespace oracleTablespace : oracleTablespaces) {
                    if (oracleTablespace.getUseAsDefaultTablespace()) {
                        registerMonDbData.setOracleRepositoryTablespace(oracleTablespace.getName());
                    }
                }
            }
        }

        return success();
    }

    /**
     * Detect if CyberArk is enabled.
     *
     * @param context the request context
     * @return event
     */
    @SuppressWarnings("unused")
    public Event setupCyberArkFlow(RequestContext context) throws Exception {

        // Stores whether credentials for CredentialsType.DATABASE come from the external
        // credentials lookup; validation steps ask credentialsInitializer again rather than
        // reading this flag.
        RegisterMonDbData registerMonDbData = (RegisterMonDbData) getFormObject(context);
        registerMonDbData.setCyberArkEnabled(credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE));

        return success();
    }

    /**
     * Setup the oracle monitor user
     *
     * @param context the request context
     * @return event
     */
    @SuppressWarnings("unused")
    public Event setupOracleMonitorUser(RequestContext context) throws Exception {
        // Creates the Oracle monitoring user from the registration properties only while
        // newIgniteUser is true and the type is exactly "oracle", then clears newIgniteUser so
        // running this step again does not try to create the user twice.
        RegisterMonDbData registerMonDbData = (RegisterMonDbData) getIDCFormObject(context);
        if (registerMonDbData.isNewIgniteUser() && registerMonDbData.getDatabaseType().equals(ORACLE_STR)) {
            DatabaseRegistrationService databaseRegistrationService = getDatabaseRegistrationService();
            databaseRegistrationService.createUserForOracleManualSteps(registerMonDbData.getMonitoredDatabaseRegistrationProperties());
            registerMonDbData.setNewIgniteUser(false);
        }

        return success();
    }

    /**
     * Setup the create user script for display to the user based on selected DB types.
     *
     * @param context the request context
     * @return event
     */
    @SuppressWarnings("unused")
    public Event setupCreateUserScript(RequestContext context) throws Exception {
        // Only mysql, azure and mariadb load a user-creation script; for every other type
        // createMonUserScript keeps its earlier value.
        RegisterMonDbData registerMonDbData = (RegisterMonDbData) getIDCFormObject(context);
        if (registerMonDbData.getDatabaseType().equals(MYSQL_STR)
                || registerMonDbData.getDatabaseType().equals(AZURE_STR) || registerMonDbData.getDatabaseType().equals(MARIADB_STR)) {
            registerMonDbData.setCreateMonUserScript(
                    getDatabaseRegistrationService().loadUserCreationScript(registerMonDbData.getMonitoredDatabaseRegistrationProperties()));
        }
        return success();
    }

    /**
     * Provide the UTL_CON script
     *
     * @param context the request context
     * @return event
     */
    @SuppressWarnings("unused")
    public Event setupUTLCON(RequestContext context) throws Exception {
        RegisterMonDbData registerMonDbData = (RegisterMonDbData) getIDCFormObject(context);

        // The script is chosen from the monitored database's version, which must be present on the
        // registration properties.
        final DatabaseVersion databaseVersion = registerMonDbData.getMonitoredDatabaseRegistrationProperties().getDatabaseVersion();
        String scriptFile = null;

        // Picks the script by major version in descending order: 12 or higher gets the 12c script,
        // 11 the 11g script, 10 the 10g script, 9 the 9i script. At 8 or below the minor version
        // decides, so 8.2 gets utl_con_8iplus and 8.1 gets the plain utl_con script.
        if (databaseVersion.getMajorVersionNumber() > 11) {
            scriptFile = "resources/database/Oracle/utl_con_12c.plb";
        } else if (databaseVersion.getMajorVersionNumber() > 10) {
            scriptFile = "resources/database/Oracle/utl_con_11g.plb";
        } else if (databaseVersion.getMajorVersionNumber() > 9) {
            scriptFile = "resources/database/Oracle/utl_con_10g.plb";
        } else if (databaseVersion.getMajorVersionNumber() > 8) {
            scriptFile = "resources/database/Oracle/utl_con_9i.plb";
        } else if (databaseVersion.getMinorVersionNumber() > 1) {
            scriptFile = "resources/database/Oracle/utl_con_8iplus.plb";
        } else {
            scriptFile = "resources/database/Oracle/utl_con.plb";
        }

        // The file text is stored on the form so the view can show it for manual setup.
        registerMonDbData.setUtlCon(FileUtils.getFileContents(scriptFile));
        return success();
    }

    @SuppressWarnings("unused")
    public Event validateDatabaseType(RequestContext context) throws Exception {

        logger.info("Validating Mon DB DatabaseType");
        IDCFormData formData = getIDCFormObject(context);
        RegisterMonDbData registerMonDbData = (RegisterMonDbData) formData;
        Errors errors = getFormErrors(context);
        String dbType = registerMonDbData.getDatabaseType();
        
        // Database type is required
        if (dbType == null || dbType.trim().isEmpty()) {
            errors.rejectValue("databaseType", "reg.mondb.selectDatabaseType");
        }

        if (errors.hasErrors()) {
            return error();
        }

        // Clears a connection failure flag left by an earlier attempt before the user moves on to
        // enter connection details.
        registerMonDbData.setConnectionFailed(false);        
        setWizardCookie(context, DEFAULT_DATABASE_TYPE_COOKIE, registerMonDbData.getDatabaseType());

        // DB2 is routed to its own information step before any SQL Server defaulting runs.
        if (registerMonDbData.getDatabaseType().equalsIgnoreCase(DB2_STR)) {
            return result("db2Information");
        }

        // For SQL Server with no admin user yet, the name saved in the lastWinUser cookie by a
        // previous Windows-authenticated connection is offered again; an empty cookie changes
        // nothing.
        if (registerMonDbData.getDatabaseType().equalsIgnoreCase(SQLSERVER_STR)
                && StringUtils.isEmpty(registerMonDbData.getAdminUser())) {
            String lastWinUser = getWizardCookieValue(context, "IgniteWizards.lastWinUser");
            if (!StringUtils.isEmpty(lastWinUser)) {
                registerMonDbData.setAdminUser(lastWinUser);
            }
        }

        // The event id is the unique id stored by setupForm, so the flow branches per database
        // type.
        return result(registerMonDbData.getDatabaseUniqueId());
    }

    /**
     * Validates information required for monitoring the database, oracle connection formats are handled.
     *
     * @param context Request context
     * @return Event
     * @throws Exception Possible exception
     */
    @SuppressWarnings("unused")
    public Event validateConnInfo(RequestContext context) throws Exception {
        // Warnings and the failure flag are reset before the type-specific validator runs;
        // DatabaseType.fromString maps the form string, and only AZURESQLDB takes the Azure path,
        // every other type the shared one.
        RegisterMonDbData formData = (RegisterMonDbData) getIDCFormObject(context);

        // clear warnings
        formData.getWarnings().clear();
        formData.setConnectionFailed(false);

        DatabaseType dbType = DatabaseType.fromString(formData.getDatabaseType());
        switch (dbType) {
            case AZURESQLDB:
                return validateAzureConnInfoFormData(context);
            default:
                return validateConnInfoMerged(context);
        }
    }

    /**
     * Checks required fields, tests the connection through validateDatabaseForMonitoring, sets
     * monitoring-user defaults from the security model and repository, handles Oracle SYS status
     * and tablespaces, then chooses the event by priority: repository-as-monitored-database
     * warnings, the InnoDB warning, the DTU limit, RAC, the RDS resemblance messages, DB2 OS
     * authentication, and finally success or successNoAdminAvail.
     */
    @SuppressWarnings("unused")
    private Event validateConnInfoMerged(RequestContext context) throws Exception {

        RegisterMonDbData formData = (RegisterMonDbData) getIDCFormObject(context);
        Errors errors = getFormErrors(context);

        String dbType = formData.getDatabaseType();
        boolean isMysql = dbType.equalsIgnoreCase(MYSQL_STR);
        boolean isSqlServer = dbType.equalsIgnoreCase(SQLSERVER_STR);
        boolean isOracle = dbType.equalsIgnoreCase(ORACLE_STR);
        boolean isDB2 = dbType.equalsIgnoreCase(DB2_STR);
        boolean isMariaDB = dbType.equalsIgnoreCase(MARIADB_STR);
        // These strings are compared without null checks, so the registration user type, Oracle
        // connect option and admin auth type must always be set on the form; any registration type
        // other than "privileged" counts as not privileged.
        boolean isRegTypePrivileged = formData.getRegistrationUserType().equals("privileged");  // default to not-privileged
        boolean isDirectConnect = formData.getOracleConnectOption().equals("direct");
        boolean isDescriptorConnect = formData.getOracleConnectOption().equals("descriptor");
        boolean isWindowsAuth = formData.getAdminUserAuthType().equals("winAuth");

        // RAC warnings are cleared because isRacWarningNeeded may add them again for this attempt.
        formData.getRacWarnings().clear();

        // if reg user type was changed in the wizard post back we need to clear out any previous erroneous values
        if (isMysql || isMariaDB) {
            // Only MySQL and MariaDB offer the privileged or non-privileged choice here, so only
            // they reset the monitoring-user settings when that choice changes.
            checkRegistrationUserTypeChanged(formData);
        }

        // With the external credentials lookup only the query is required. Otherwise adminUser is
        // required except for non-privileged MySQL or MariaDB, and adminPassword only for
        // privileged MySQL or MariaDB, Oracle and DB2, so SQL Server never needs a password at
        // this point.
        if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
            isFieldNull(errors, "credentialsQuery", formData.getCredentialsQuery());
        } else {
            if (!(isMysql || isMariaDB) || isRegTypePrivileged) {
                isFieldNull(errors, "adminUser", formData.getAdminUser());
            }
            if (((isMysql || isMariaDB) && isRegTypePrivileged) || isOracle || isDB2) {
                isFieldNull(errors, "adminPassword", formData.getAdminPassword());
            }
        }

        // An Oracle connection by descriptor or by connect name clears host, port and service name
        // so stale direct-connect values do not reach the properties, then requires the descriptor
        // or the name.
        if (isOracle && !isDirectConnect) {
            formData.setHost(null);
            formData.setPort(null);
            formData.setServiceName(null);
            if (isDescriptorConnect) {
                isFieldNull(errors, "oracleConnectDescriptor", formData.getOracleConnectDescriptor(), "connectionInfo.oracleConnectDescriptor");
            } else {
                isFieldNull(errors, "oracleConnectName", formData.getOracleConnectName(), "connectionInfo.oracleName");
            }
        } else {
            // Direct Oracle and every other type clear the TNS fields and require a host; a port
            // is required for all but SQL Server, DB2 also needs the database name and Oracle the
            // service name.
            formData.setTnsName(null);
            formData.setOracleConnectDescriptor(null);
            formData.setOracleConnectName(null);
            isFieldNull(errors, "host", formData.getHost());
            if (!isSqlServer) {
                isFieldNull(errors, "port", formData.getPort());
            }
            if (isDB2) {
                isFieldNull(errors, "existingDatabaseName", formData.getExistingDatabaseName());
            } else if (isOracle) {
                isFieldNull(errors, "serviceName", formData.getServiceName());
            }

            // Returns before the port parse so a missing port is reported once as required rather
            // than again as not a number.
            if (errors.hasErrors()) {
                return error();
            }

            // The port only has to parse as an int: "1521" passes, "15a1" or a value above
            // 2147483647 is rejected; no range check is made.
            if (!isSqlServer) {
                try {
                    Integer.valueOf(formData.getPort());
                } catch (NumberFormatException e) {
                    errors.rejectValue("port", "error.connInfoPortNotNumber", "The database instance port must be a number");
                }
            }
        }
        boolean isOsAuthentication = false;
        // SQL Server only
        if (isSqlServer && isWindowsAuth) {
            formData.setOsAuthentication(true);
            isOsAuthentication = true;

            String adminUser = formData.getAdminUser();
            if (!StringUtils.isEmpty(adminUser) && !adminUser.contains("\\")) {
                if (adminUser.contains("/")) {
                    formData.setAdminUser(adminUser.replaceAll("/", "\\\\"));
                } else {
                    errors.reject("errors.invalidWindowsAuthUserName");
                }
            }
        }

        if (errors.hasErrors()) {
            return error();
        }

        formData.setDisplayName(null);

        MonitoredDatabaseRegistrationProperties properties = formData.getMonitoredDatabaseRegistrationProperties();
        DatabaseRegistrationService registrationService = getDatabaseRegistrationService();

        // One service call tests the connection; the security model, SYS status and Oracle
        // instance data read below come from the same properties object afterwards.
        MonitoredDatabaseValidationTestResult validationResult = registrationService.validateDatabaseForMonitoring(properties);

        // The status is judged for the monitoring ("ignite") user when a non-privileged MySQL or
        // MariaDB registration is used, and for the admin user in every other case.
        if (isMysql || isMariaDB) {
            // mysql always has readOnly property
            formData.setReadOnly(properties.isReadOnly());

            if (!isRegTypePrivileged) {
                validateConnectionStatus("ignite", errors, validationResult, formData);
            } else {
                validateConnectionStatus("admin", errors, validationResult, formData);
            }
        } else {
            validateConnectionStatus("admin", errors, validationResult, formData);
        }

        // connectionFailed is set only when the result carries an exception; loginError records a
        // throttled login failure for the admin user and returns error.
        if (errors.hasErrors()) {
            if (validationResult.getConnectionException() != null) {
                formData.setConnectionFailed(true);
            }
            return loginError("Connection Information", properties.getAdministratorUser());
        }

        // store last winuser name
        boolean isRac = false;
        // The Windows user is saved only after a successful connection, for validateDatabaseType
        // to prefill next time.
        if (isOsAuthentication) {
            setWizardCookie(context, "IgniteWizards.lastWinUser", formData.getAdminUser());
        }

        // RAC detection applies only to Oracle and may add RAC warnings as a side effect.
        if (isOracle) {
            isRac = isRacWarningNeeded(properties, formData, isDescriptorConnect);
        }

        RepositoryProperties repoProperties = registrationService.getRepositoryProperties();
        String repoUser = getRepoUserUsername();
        boolean isDB2OSAuth = false;
        // The security model decides whether a monitoring user must be created. OPERATING_SYSTEM
        // never creates one: DB2 reuses the admin credentials and later returns db2OSAuth, and
        // with a Windows-authenticated SQL Server repository (a backslash in the repository user)
        // a SQL Server target reuses the repository user. The other models reuse that repository
        // user for SQL Server targets, otherwise default an empty user to the repository user.
        SecurityModel securityModel = properties.getSecurityModel();
        // determine if we need to create an ignite user
        switch (securityModel) {
            case OPERATING_SYSTEM:
                formData.setOsAuthentication(true);
                formData.setNewIgniteUser(false);
                if (properties.getDatabaseType() == DatabaseType.DB2) {
                    // For DB2 OS Authentication, use admin user and password.  No ignite user required.
                    formData.setNewIgniteUser(false);
                    formData.setIgniteUser(formData.getAdminUser());
                    formData.setIgnitePassword(formData.getAdminPassword());
                    isDB2OSAuth = true;
                } else if (repoProperties.getDatabaseType() == DatabaseType.SQLSERVER && repoUser.contains("\\")) {
                    // If the repository is SQL Server and is using Windows authentication then we want to grant
                    // that user +/- the _m in the target monitored database.
                    if (properties.getDatabaseType() == DatabaseType.SQLSERVER) {
                        formData.setNewIgniteUser(false);
                        formData.setIgniteUser(repoUser);
                    }
                    formData.setUseRepoPasswordAsIgnitePassword(false);
                    formData.setUseRepoPasswordAsIgnitePasswordHidden(true);
                }
                break;
            case DBA:
            case NON_DBA:
            case MIXED:
            case UNKNOWN:
                formData.setOsAuthentication(false);
                // Handling SQL Server Windows auth repo
                if (repoProperties.getDatabaseType() == DatabaseType.SQLSERVER && repoUser.contains("\\")) {
                    // If the repo user is taking on the monitoring role then we do not create the user.
                    formData.setRepoSqlServerWindowsAuth(true);
                    if (properties.getDatabaseType() == DatabaseType.SQLSERVER) {
                        formData.setNewIgniteUser(false);
                        formData.setIgniteUser(repoUser);
                    } else {
                        // For a non-SQL Server target with a Windows-authenticated repository, an
                        // empty monitoring user becomes "dpa_" plus the part after the backslash,
                        // so "DOMAIN\monitor" gives "dpa_monitor"; a user already typed in is
                        // kept.
                        String monUser = formData.getIgniteUser();
                        if (monUser == null || monUser.isEmpty()) {
                            formData.setNewIgniteUser(true);
                            formData.setIgniteUser("dpa_" + repoUser.substring(repoUser.indexOf("\\") + 1));
                        }
                    }
                    formData.setUseRepoPasswordAsIgnitePassword(false);
                    formData.setUseRepoPasswordAsIgnitePasswordHidden(true);
                } else { // non-SQL Server database type and/or not windows authentication
                    // An empty monitoring user defaults to the repository user with the repository
                    // password and is marked for creation; a user already entered is left alone.
                    String monUser = formData.getIgniteUser();
                    if (monUser == null || monUser.isEmpty()) {
                        formData.setIgniteUser(repoUser);
                        formData.setUseRepoPasswordAsIgnitePassword(true);
                        formData.setNewIgniteUser(true);
                    }
                }
                break;
            default:
                break;
        }

        //is it an oracle + a SYS connection test
        if (properties.getDatabaseType() == DatabaseType.ORACLE) {
            // Either can-connect SYS status turns on useSys. CANNOT_CONNECT turns off useSys and
            // useOracleSysPassword, and for Amazon RDS also needSys; any other status leaves the
            // flags as they were.
            SYSConnectionStatus sysConnectionStatus = properties.getSYSConnectionStatus();
            switch (sysConnectionStatus) {
                case CAN_CONNECT_WITHOUT_SYSDBA:
                case CAN_CONNECT_REQUIRES_SYSDBA:
                    formData.setUseSys(true);
                    break;
                case CANNOT_CONNECT:
                    formData.setUseSys(false);
                    formData.setUseOracleSysPassword(false);
                    if (formData.isAmazonRDS()) {
                        formData.setNeedSys(false);
                        formData.setUseOracleSysPassword(false);
                    }
                    break;
                default:
                    break;
            }

            // Tablespaces are read with the same validation result, and the admin status is
            // checked again afterwards; a failure takes the same login-error path with the display
            // name cleared.
            OracleTablespaces oracleTablespaces = registrationService.getOracleTablespacesInMonDb(properties, validationResult);

            // validate admin user
            validateConnectionStatus("admin", errors, validationResult, formData);

            if (errors.hasErrors()) {
                if (validationResult.getConnectionException() != null) {
                    formData.setConnectionFailed(true);
                }
                formData.setDisplayName(null);
                return loginError("Connection Information", properties.getAdministratorUser());
            }

            // The permanent and temporary lists are kept on the form for the later tablespace
            // choice.
            List<OracleTablespace> monDbPermTablespaces = oracleTablespaces.getPermanentTablespaces();
            List<OracleTemporaryTablespace> monDbTempTablespaces = oracleTablespaces.getTemporaryTablespaces();
            formData.setOracleMonDbPermTablespaces(monDbPermTablespaces);
            formData.setOracleMonDbTempTablespaces(monDbTempTablespaces);
        }

        boolean adminUserAvailable = formData.getAdminUserAvailable();
        // checkIfDtuLimitReached adds its message to the warnings list, so it runs before the list
        // is checked; a DTU warning alone falls through both status branches to the
        // dtuLimitReached check.
        boolean dtuLimitReached = checkIfDtuLimitReached(formData);

        List<Object> warnings = formData.getWarnings();
        if (!warnings.isEmpty()) {
            // When the monitored database is the repository itself and OS authentication is off, a
            // new monitoring user is planned; for a MySQL repository the plan depends on
            // adminUserAvailable.
            if (validationResult.getStatus() == DatabaseStatus.DATABASE_IS_REPOSITORY) {
                if (!formData.isOsAuthentication()) {
                    formData.setNewIgniteUser(true);
                    String repoType = formData.getRepositoryDatabaseType();
                    if (repoType.equalsIgnoreCase(MYSQL_STR)) {
                        // Mysql default behavior is to create the user by default when the repo matches the mon db
                        formData.setNewIgniteUser(adminUserAvailable);

                        // With the external credentials lookup, the query's user name is fetched;
                        // a lookup failure is reported on credentialsQuery as
                        // FAILED_TO_RETRIEVE_CREDENTIALS, and without an admin user a name equal
                        // to the repository user is rejected because no separate user could be
                        // created.
                        if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
                            // get the credentials and check to make sure
                            String userName;
                            try {
                                userName = credentialsService.getCredentials(formData.getCredentialsQuery()).getUsername();
                            } catch (CyberArkCredentialsException e) {
                                validationResult.setStatus(DatabaseStatus.FAILED_TO_RETRIEVE_CREDENTIALS);
                                validationResult.setConnectionException(e);
                                validateConnectionStatus("credentialsQuery", errors, validationResult, formData);
                                return error();
                            }
                            if (!adminUserAvailable && registrationService.repoUserMatchMonUser(userName)) {
                                // couldn't create new igniteUser so make sure new user/password doesn't match repo user/password
                                errors.reject("error.monUserMatchesRepoUser");
                                return error(); // get out now
                            }
                        }

                        // With an admin user available, an empty monitoring user becomes the
                        // repository user plus "_m" with the repository password prefilled in both
                        // password fields, and a typed name gains the suffix, so "monitor" becomes
                        // "monitor_m" while "monitor_m" stays unchanged.
                        if (adminUserAvailable) {
                            String igniteUser = formData.getIgniteUser();
                            if (igniteUser == null || igniteUser.isEmpty()) {
                                formData.setIgniteUser(repoUser + "_m"); // this is the default behavior for mysql
                                String password = repoCredentialsSupplier.getStringPassword();
                                // pre populate the user info with the confirmed ignite password
                                formData.setIgnitePassword(password);
                                formData.setConfirmIgnitePassword(password);
                            } else if (!igniteUser.endsWith("_m")) {
                                formData.setIgniteUser(igniteUser + "_m"); // this is the default behavior for mysql
                            }
                        }
                    } else if (repoType.equalsIgnoreCase(ORACLE_STR) || !repoUser.contains("\\")) {
                        formData.setIgniteUser(repoUser + "_m"); // this is the default behavior for oracle
                    } else {
                        // MS SQL Server - windows auth, User won't be created
                        formData.setIgniteUser(null);
                        formData.setIgnitePassword(null);
                    }
                } else {
                    // Under OS authentication no user is created and the monitoring credentials
                    // are cleared.
                    formData.setNewIgniteUser(false);
                    formData.setIgniteUser(null);
                    formData.setIgnitePassword(null);
                }

                // registerRepo is passed later to validateMonitoringUser; the warning page depends
                // only on whether an admin user is available.
                formData.setRegisterRepo(true);
                if (adminUserAvailable)
                    return result("warning"); // multiple warnings jsp
                else
                    return result("warningNoAdminAvail"); // no admin user is available
            } else if (validationResult.getStatus() == DatabaseStatus.INNODB_FILE_PER_TABLE_NOT_ENABLED) {
                return result("warning");
            }
        }

        if (dtuLimitReached) {
            if (adminUserAvailable) {
                return result("warning"); // multiple warnings jsp
            } else {
                return result("warningNoAdminAvail"); // no admin user is available
            }
        }

        if (isRac) {
            if (adminUserAvailable) {
                return result("warning");
            } else {
                return result("warningNoAdminAvail");
            }
        }

        // The Amazon RDS resemblance sub-statuses add a labelled message to the warnings, log it
        // and show the warning page, whether or not the form says RDS.
        if (validationResult.getSubStatus() == DatabaseStatus.RESEMBLES_AMAZON_RDS) {
            String message = labels.getString("reg.mondb.connInfoRegisterRDS");
            logger.info(message);
            warnings.add(message);
            if (adminUserAvailable)
                return result("warning");
            else
                return result("warningNoAdminAvail"); // no admin user is available
        }

        if (validationResult.getSubStatus() == DatabaseStatus.DOES_NOT_RESEMBLE_AMAZON_RDS) {
            String message = labels.getString("reg.mondb.connInfoRegisterNonRDS");
            logger.info(message);
            warnings.add(message);
            if (adminUserAvailable)
                return result("warning");
            else
                return result("warningNoAdminAvail"); // no admin user is available
        }

        // DB2 OS authentication gets its own event only when none of the warning branches above
        // returned first.
        if (isDB2OSAuth) {
            return result("db2OSAuth");
        }
            
        if (adminUserAvailable) {
            return success(); // a single setup monitoring for monitored database
        } else {
            return result("successNoAdminAvail"); // no admin user is available
        }
    }

    /**
     * Validate azure database specific information
     *
     * @param context Flow request context
     * @return event
     * @throws Exception Possible Exception
     */
    private Event validateAzureConnInfoFormData(RequestContext context) throws Exception {
        // Same shape as the shared validation but for Azure SQL Database: the registration user
        // type change is always checked, the admin user is required only for a privileged
        // registration without the external credentials lookup, and no password or port is checked
        // here.
        RegisterMonDbData registerMonDbData = (RegisterMonDbData) getIDCFormObject(context);
        Errors errors = getFormErrors(context);

        boolean regTypPrivileged = registerMonDbData.getRegistrationUserType().equals("privileged");  // default to not-privileged

        // clear warnings
        registerMonDbData.getWarnings().clear();
        registerMonDbData.setConnectionFailed(false);

        checkRegistrationUserTypeChanged(registerMonDbData);

        final boolean isCyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE);

        if (isCyberArkEnabled) {
            isFieldNull(errors, "credentialsQuery", registerMonDbData.getCredentialsQuery());
        } else if (regTypPrivileged) {
            // AdminUser is required only for Privileged user.
            isFieldNull(errors, "adminUser", registerMonDbData.getAdminUser());
        }

        // The host must contain a dot, so "myserver" is rejected while
        // "myserver.database.windows.net" passes.
        if (!isFieldNull(errors, "host", registerMonDbData.getHost())) {
            if (!registerMonDbData.getHost().contains(".")) {
                errors.rejectValue("host", "error.invalidHost.azure.domain", null, "The server name has to include the domain.");
            }
        }

        isFieldNull(errors, "existingDatabaseName", registerMonDbData.getExistingDatabaseName());

        // check for authentication key  in jdbc properties - authentication type is already selected in the wizard
        if (registerMonDbData.getMonitoredDatabaseRegistrationProperties()
                .getJdbcDriverProperties()
                .entrySet()
                .stream().anyMatch(e -> e.getKey().equalsIgnoreCase(AUTHENTICATION))) {
            errors.rejectValue("", "error.unsupportedAuthParameterInJdbcUrlProperties.app.error", null, 
              "Unsupported parameter - 'authentication' in the field  'JDBC URL Properties'. " +
                      "Please select the authentication type in 'Authentication method' drop down");
        }

        // If form data has errors. Show error message.
        if (errors.hasErrors()) {
            return error();
        }

        // Since the fields are valid, clear the display name
        registerMonDbData.setDisplayName(null);

        MonitoredDatabaseRegistrationProperties properties = registerMonDbData.getMonitoredDatabaseRegistrationProperties();
        DatabaseRegistrationService registrationService = getDatabaseRegistrationService();

        MonitoredDatabaseValidationTestResult validationResult = registrationService.validateDatabaseForMonitoring(properties);

        if (!regTypPrivileged) {
            validateConnectionStatus("ignite", errors, validationResult, registerMonDbData);
        } else {
            validateConnectionStatus("admin", errors, validationResult, registerMonDbData);
        }

        // On a failed connection the JDBC driver properties are also cleared before the login
        // failure is recorded.
        if (errors.hasErrors()) {
            if (validationResult.getConnectionException() != null) {
                registerMonDbData.setConnectionFailed(true);
            }
            if (!properties.getJdbcDriverProperties().isEmpty()) {
                properties.getJdbcDriverProperties().clear();
            }
            return loginError("Connection Information", properties.getAdministratorUser());
        }

        // using information from repository
        RepositoryProperties repoProperties = registrationService.getRepositoryProperties();
        registerMonDbData.setOsAuthentication(false);
        String monUser = registerMonDbData.getIgniteUser();
        // Handling SQL Server Windows auth repo
        if (repoProperties.getUser().contains("\\")) {
            // If the repo user is taking on the monitoring role then we do not create the user.
            registerMonDbData.setRepoSqlServerWindowsAuth(true);
            if (monUser == null || monUser.isEmpty()) {
                registerMonDbData.setNewIgniteUser(true);
                String repoUser = repoProperties.getUser();
                registerMonDbData.setIgniteUser("dpa_" + repoUser.substring(repoUser.indexOf("\\") + 1));
            }
            registerMonDbData.setUseRepoPasswordAsIgnitePassword(false);
            registerMonDbData.setUseRepoPasswordAsIgnitePasswordHidden(true);
        } else if (!isCyberArkEnabled && (monUser == null || monUser.isEmpty())) {
            // non windows auth repository user
            registerMonDbData.setIgniteUser(repoProperties.getUser());
            registerMonDbData.setUseRepoPasswordAsIgnitePassword(true);
            registerMonDbData.setNewIgniteUser(true);
        }

        boolean adminUserAvailable = registerMonDbData.getAdminUserAvailable();
        boolean dtuLimitReached = checkIfDtuLimitReached(registerMonDbData);

        List<Object> warnings = registerMonDbData.getWarnings();
        if (!warnings.isEmpty()) {
            // defaultUserName starts as the monitoring user read before the defaults above were
            // applied, and is replaced by the query's user name when the external credentials
            // lookup is on.
            if (validationResult.getStatus() == DatabaseStatus.DATABASE_IS_REPOSITORY) {
                registerMonDbData.setNewIgniteUser(adminUserAvailable);
                registerMonDbData.setRegisterRepo(true);
                String defaultUserName = monUser;
                if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
                    // get the credentials and check to make sure
                    try {
                        defaultUserName = credentialsService.getCredentials(registerMonDbData.getCredentialsQuery()).getUsername();
                    } catch (CyberArkCredentialsException e) {
                        validationResult.setStatus(DatabaseStatus.FAILED_TO_RETRIEVE_CREDENTIALS);
                        validationResult.setConnectionException(e);
                        validateConnectionStatus("credentialsQuery", errors, validationResult, registerMonDbData);
                        return error();
                    }
                }

                if (!adminUserAvailable && registrationService.repoUserMatchMonUser(defaultUserName)) {
                    // couldn't create new igniteUser so make sure new user/password doesn't match repo user/password
                    errors.reject("error.monUserMatchesRepoUser");
                    return error(); // get out now
                }

                // With an admin user available the monitoring user is always set to the repository
                // user plus "_m", replacing any earlier default.
                if (adminUserAvailable) {
                    registerMonDbData.setIgniteUser(repoProperties.getUser() + "_m");
                    return result("warning"); // multiple warnings jsp
                } else {
                    return result("warningNoAdminAvail"); // no admin user is available
                }
            } else if (validationResult.getStatus().equals(DatabaseStatus.INNODB_FILE_PER_TABLE_NOT_ENABLED)) {
                return result("warning");
            }
        }

        if (dtuLimitReached) {
            if (adminUserAvailable) {
                return result("warning"); // multiple warnings jsp
            } else {
                return result("warningNoAdminAvail"); // no admin user is available
            }
        }

        // Everything is good - no warnings
        if (adminUserAvailable) {
            return success(); // a single setup monitoring for monitored database
        } else {
            return result("successNoAdminAvail"); // no admin user is available
        }
    }

    /**
     * A null previous type, the first visit, only records the current type. A switch to
     * "privileged" turns on the repository password and clears the monitoring user; a switch to
     * non-privileged turns it off and keeps the user. The current type is always stored for the
     * next comparison.
     */
    private void checkRegistrationUserTypeChanged(RegisterMonDbData registerMonDbData) {
        String previousType = registerMonDbData.getPreviousRegistrationUserType();
        if (previousType != null && !previousType.equalsIgnoreCase(registerMonDbData.getRegistrationUserType())) {
            // switched between privileged and non-privileged reg user types, reset the monitoring user settings
            boolean useRepoPswAsIgnitePsw = registerMonDbData.getRegistrationUserType().equals("privileged"); // default to not-privileged
            registerMonDbData.setUseRepoPasswordAsIgnitePassword(useRepoPswAsIgnitePsw);
            if (useRepoPswAsIgnitePsw) {
                registerMonDbData.setIgniteUser(null);
            }
        }
        registerMonDbData.setPreviousRegistrationUserType(registerMonDbData.getRegistrationUserType());
    }

    /**
     * Only an Azure SQL Database repository is checked; the service projects the DTU use of adding
     * this one type, and when the limit is reached the labelled message is formatted with the
     * current limit, consumed and projected DTU as arguments 0, 1 and 2 and added to the warnings.
     */
    private boolean checkIfDtuLimitReached(RegisterMonDbData data) {

        DatabaseRegistrationService registrationService = getDatabaseRegistrationService();
        if (registrationService.getRepositoryProperties().getDatabaseType() == DatabaseType.AZURESQLDB) {
            DatabaseType type = DatabaseType.fromString(data.getDatabaseType());
            DtuLimitResult dtuLimitResult = databaseRegistrationService.checkAzureDtuLimit(Collections.singletonList(type));
            logger.info("Azure Repository DTU limit check result: {}", dtuLimitResult);

            if (dtuLimitResult.isDtuLimitReached()) {
                String message = MessageFormat.format(labels.getString("reg.mondb.dtuLimitReached"),
                        dtuLimitResult.getCurrentDtuLimit(), dtuLimitResult.getConsumedDtu(), dtuLimitResult.getProjectedDtu());
                data.getWarnings().add(message);
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * We only want to issue this warning if the instance we specified is NOT actually the SID and it IS actually the service name
     * with multiple cluster instances hidden behind a single service name alias.
     */
    private boolean isRacWarningNeeded(MonitoredDatabaseRegistrationProperties properties, RegisterMonDbData formData,
                                       boolean isDescriptorConnect) {
        // Fewer than two instances means this is not RAC.
        if (properties.getOracleInstanceCollection().getInstanceCount() < 2) {
            // The rac flag is set as a side effect whichever way the method returns, so it
            // reflects the instance count even when no warning is produced.
            formData.setRac(false);
            return false;
        } else {
            formData.setRac(true);
        }

        // Only non-multitenant databases can skip the warning by naming a specific instance.
        if (isStandaloneForRacDetection(properties)) {
            // On a non-multitenant database, a descriptor containing "instance_name" in any case,
            // such as "(INSTANCE_NAME=orcl1)", or a non-empty SID names one instance, so no
            // warning is needed. For example, three instances with a SID set give rac true but
            // return false.
            if (isDescriptorConnect) {
                String instanceName = properties.getOracleConnectDescriptor();
                if (!StringUtils.isEmpty(instanceName) && instanceName.toLowerCase().contains("instance_name")) {
                    return false;
                }
            }
            if (StringUtils.isNotEmpty(properties.getOracleSID())) {
                return false;
            }
        }

        // Every other case with two or more instances adds the RAC messages and returns true,
        // which routes the shared validation to a warning page.
        instanceDetectionMsg(properties, formData);
        return true;
    }

    /**
     * Missing database information counts as standalone, so the named-instance exemption still
     * applies.
     */
    private static boolean isStandaloneForRacDetection(MonitoredDatabaseRegistrationProperties properties) {
        DatabaseInformation databaseInformation = properties.getOracleDatabaseInformation();
        return (databaseInformation == null || !databaseInformation.isMultitenant());
    }

    @SuppressWarnings("unused")
    public Event validateIgniteUser(RequestContext context) throws Exception {
        // With the external credentials lookup on, the user name and password checks are skipped
        // because the credentials come from the query.
        boolean cyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE);

        RegisterMonDbData formData = (RegisterMonDbData) getIDCFormObject(context);
        Errors errors = getFormErrors(context);

        formData.getWarnings().clear();
        formData.getRacWarnings().clear();

        if (!cyberArkEnabled) {
            // ignite user is required
            isFieldNull(errors, "igniteUser", formData.getIgniteUser());

            // validate ignite password
            if (!formData.isUseRepoPasswordAsIgnitePassword()) {
                isFieldNull(errors, "ignitePassword", formData.getIgnitePassword());
            }

            if (errors.hasErrors()) {
                return error();
            }
        }

        // if we didn't end up with an admin user to do the creation then we can't create the user
        if (!formData.getAdminUserAvailable()) {
            // Without an admin user the monitoring user cannot be created, so newIgniteUser is
            // forced off before the confirmation and name checks that depend on it.
            formData.setNewIgniteUser(false);
        }

        // only have this check when the ignite user is new
        if (formData.isNewIgniteUser() && !formData.isUseRepoPasswordAsIgnitePassword()) {

            // required confirm password
            isFieldNull(errors, "confirmIgnitePassword", formData.getConfirmIgnitePassword());

            // The confirmation is checked only for a new user who types a password instead of
            // reusing the repository one.
            validateConfirmPassword(formData, errors);
        }

        // sql server only for now
        if (formData.getDatabaseType().equalsIgnoreCase(SQLSERVER_STR) && formData.getIgniteUserAuthType().equals("winAuth")) {
            formData.setOsAuthentication(true);

            // normalize to backslash
            String ignite = formData.getIgniteUser();
            if (!StringUtils.isEmpty(ignite) && !ignite.contains("\\")) {
                if (ignite.contains("/")) {
                    formData.setIgniteUser(ignite.replaceAll("/", "\\\\"));
                } else {
                    errors.reject("errors.invalidWindowsAuthUserName");
                }
            }
        }

        if (errors.hasErrors()) {
            return error();
        }

        // make sure igniteUser and ignitePassword are different when ignite user is new
        if (formData.isNewIgniteUser() &&
                formData.getIgniteUser().equalsIgnoreCase(formData.getIgnitePassword())) {
            errors.rejectValue("igniteUser", "reg.mondb.igniteUserEqualsPassword");
        }

        // Validate the monitoring user.
        DatabaseRegistrationService registrationSvc = getDatabaseRegistrationService();

        // Determine if display name should be forced for availability group listeners.
        formData.setDisableDisplayName(false);
        // For an availability group listener the display name is locked when the repository
        // parameter AG_INSTANCE_NAME_UPDATE_ENABLED is true; reaching the parameter service casts
        // the injected service to DatabaseRegistrationServiceImpl, so another implementation would
        // throw ClassCastException.
        if (formData.isAgListener()) {
            ParameterValue repoParameterValue = ((DatabaseRegistrationServiceImpl) databaseRegistrationService)
                    .getParameterService().getRepositoryParameterValue(Parameter.AG_INSTANCE_NAME_UPDATE_ENABLED);
            if (repoParameterValue != null && repoParameterValue.getBoolean()) {
                formData.setDisableDisplayName(true);
            }
        }

        UserValidationResult validationResult = registrationSvc.validateMonitoringUser(
                formData.getMonitoredDatabaseRegistrationProperties(), formData.isNewIgniteUser(), formData.isRegisterRepo());
        validateIgniteUserStatus(errors, validationResult, formData, true, false);

        // Did we encounter an error?
        if (errors.hasErrors()) {
            // Failures are throttled under the credentials query when the external lookup is on,
            // otherwise under the monitoring user name.
            if (cyberArkEnabled) {
                return loginError("CyberArk Query", formData.getCredentialsQuery());
            }
            return loginError("Monitoring User", formData.getIgniteUser());
        }

        // For Oracle, an existing user whose creation, UTL_CON package and permissions are all
        // already in place skips the SYS step; a new user on a non-RDS database requires it; a new
        // user on RDS leaves the flags unchanged. Oracle always goes to oracleInfo.
        if (formData.getDatabaseType().equals(ORACLE_STR)) {
            if (!formData.isNewIgniteUser()) {
                // check if setup has already been done
                OracleManualStepsTestResult res = getDatabaseRegistrationService().
                        validateOracleManualSetup(formData.getMonitoredDatabaseRegistrationProperties());
                if (res.isIgniteUserCreated() && res.isIgniteUserUtlConPermissionsGranted() && res.isUtlConCreated()) {
                    // if setup has already been done skip sys connection step
                    formData.setNeedSys(false);
                    formData.setUseSys(false);
                    formData.setUseOracleSysPassword(false);
                }
            } else if (!formData.isAmazonRDS()) {
                // a new ignite user on a non-RDS database requires the sys connection
                formData.setNeedSys(true);
                formData.setUseSys(true);
                formData.setUseOracleSysPassword(true);
            }
            return result("oracleInfo");
        }

        return success();
    }

    @SuppressWarnings("unused")
    public Event validateOracleInfo(RequestContext context) throws Exception {
        RegisterMonDbData formData = (RegisterMonDbData) getIDCFormObject(context);
        Errors errors = getFormErrors(context);

        formData.getWarnings().clear();
        formData.getRacWarnings().clear();

        // if use sys then check the password
        if (formData.isUseSys()) {
            // A null or blank SYS password is rejected with a message that links to the manual
            // steps event.
            if (formData.getOracleSysPassword() == null || formData.getOracleSysPassword().trim().isEmpty()) {
                errors.rejectValue("oracleSysPassword", "reg.mondb.oracleSysPasswordNull", "The SYS Password can not be empty. Click <a href=\"javascript:buttonSubmit('_eventId_manualSteps')\">here</a> to manually setup the monitored database.");
                return error();
            }

            DatabaseRegistrationService registrationSvc = getDatabaseRegistrationService();
            MonitoredDatabaseRegistrationProperties properties = formData.getMonitoredDatabaseRegistrationProperties();

            SysConnectionTestResult testResult = registrationSvc.validateOracleConnectionAsSys(properties);

            // A failed SYS test rejects the password; unless the cause is an
            // IllegalStateException, the SYS connection user name is used for the throttle, and if
            // reading it throws the literal "sys" is used instead.
            if (!testResult.connectionSucceeded()) {
                errors.rejectValue("oracleSysPassword", "reg.mondb.oracleSysPasswordNotValid");
                if (!(testResult.getConnectionException() instanceof IllegalStateException)) {
                    try {
                        return loginError("Oracle Info", 
                                properties.getConnectionPropertiesForSYS().getUserName());
                    } catch (Exception ex) {
                        // failed to get user, ok to use default
                    }
                }
                return loginError("Oracle Info", "sys");
            }
            // A working SYS connection sets useOracleSysPassword; when SYS is needed but not
            // chosen, the flow goes to the manual steps to check whether setup was done by hand.
            formData.setUseOracleSysPassword(true);
        } else if (formData.isNeedSys()) {
            /**
             * if we don't have a sys password go to manualSteps and see if we
             * really need one or not
             */
            return result("manualSteps");
        }

        return success();
    }

    @SuppressWarnings("unused")
    public Event validateManualSteps(RequestContext context) throws Exception {

        RegisterMonDbData formData = (RegisterMonDbData) getIDCFormObject(context);
        Errors errors = getFormErrors(context);

        formData.getWarnings().clear();
        formData.getRacWarnings().clear();

        DatabaseRegistrationService registrationSvc = getDatabaseRegistrationService();
        MonitoredDatabaseRegistrationProperties properties = formData.getMonitoredDatabaseRegistrationProperties();

        // Each of the three manual-setup checks adds its own global error, so the user sees every
        // missing step at once.
        OracleManualStepsTestResult oracleManualStepsTestResult = registrationSvc.validateOracleManualSetup(properties);
        if (!oracleManualStepsTestResult.isIgniteUserCreated()) {
            errors.reject("reg.mondb.oracleManualStepUserError");
        }
        if (!oracleManualStepsTestResult.isUtlConCreated()) {
            errors.reject("reg.mondb.oracleManualStepUTLCONError");
        }
        if (!oracleManualStepsTestResult.isIgniteUserUtlConPermissionsGranted()) {
            errors.reject("reg.mondb.oracleManualStepPermissionError");
        }

        if (errors.hasErrors()) {
            return error();
        }

        // if validation is successful then make sure we don't go back to try the sys connection
        formData.setUseOracleSysPassword(false);
        // Clearing newIgniteUser stops setupOracleMonitorUser from trying to create a user that
        // was already created by hand.
        formData.setNewIgniteUser(false);
        return success();
    }

    @SuppressWarnings("unused")
    public Event validateRepoTablespace(RequestContext context) throws Exception {
        RegisterMonDbData formData = (RegisterMonDbData) getIDCFormObject(context);
        Errors errors = getFormErrors(context);

        formData.getWarnings().clear();
        formData.getRacWarnings().clear();

        List<OracleTablespace> tempTablespaces = formData.getOracleTablespaces();
        OracleTablespace repoTablespace = null;
        // The chosen tablespace is found by name ignoring case; with no match, null is passed to
        // the service check.
        for (OracleTablespace tablespace : tempTablespaces) {
            if (tablespace.getName().equalsIgnoreCase(formData.getOracleRepositoryTablespace())) {
                repoTablespace = tablespace;
                break;
            }
        }

        DatabaseRegistrationService registrationSvc = getDatabaseRegistrationService();
        // Only the permanent tablespace status from the service result is reported into the
        // errors.
        validateTablespaceStatus(formData, errors,
                registrationSvc.validateOracleTablespaceForMonitoring(repoTablespace).getPermanentTablespaceStatus());

        // Did we encounter an error?
        if (errors.hasErrors()) return error();

        return success();
    }

    @SuppressWarnings("unused")
    public Event registerMonDb(RequestContext context) throws Exception {

        RegisterMonDbData registerMonDbData = (RegisterMonDbData) getIDCFormObject(context);
        DatabaseRegistrationService registrationSvc = getDatabaseRegistrationService();
        Errors errors = getFormErrors(context);

        logger.info("Validating monitored database display name.");
        // display name
        if (!isFieldNull(errors, "displayName", registerMonDbData.getDisplayName())) {
            // The DisplayNameUtils checks receive the errors object and these branches only log; a
            // name that passes is trimmed and upper-cased, so " prod-db1 " becomes "PROD-DB1".
            if (DisplayNameUtils.isDisplayNameLengthValidForField(registerMonDbData.getDisplayName().trim(), "displayName", errors)) {
                if (DisplayNameUtils.isDisplayNameValidForField(registerMonDbData.getDisplayName().trim(), "displayName", errors)) {
                    registerMonDbData.setDisplayName(registerMonDbData.getDisplayName().toUpperCase().trim());
                } else {
                    // The invalid-character hint is logged only when the server is not using
                    // double-byte characters.
                    if (!ServerInfoUtils.isUsingDoubleByteCharacters()) {
                        logger.info("The monitored database display name requires alphanumeric characters, hyphen, underscore, colon, backslash or at sign.  No whitespace.");
                    }
                }
            } else {
                logger.info("The monitored database display name has an invalid length.  min=5, max=400");
            }
        } else {
            logger.info("The monitored database display name is a required.");
        }

        if (errors.hasErrors()) {
            return error();
        }

        //Reset from previous attempts
        registerMonDbData.setComplete(false);
        // complete and failed are reset before starting, and the returned guid is stored for
        // getStatus and cancelCreate.
        registerMonDbData.setFailed(false);
        String guid = registrationSvc.registerMonitoredDatabase(registerMonDbData.getMonitoredDatabaseRegistrationProperties());

        // record the registration in the new registration service
        newDatabaseRegistrationService.saveRegistrationInfo(RegistrationAction.REGISTRATION_OLD, RegistrationFlow.WIZARD_OLD);
        registerMonDbData.setGuid(guid);
        return success();
    }

    @SuppressWarnings("unused")
    public Event retryCreate(RequestContext context) throws Exception {
        // Changes no state; it only returns success so the flow can move on.
        return success();
    }

    @SuppressWarnings("unused")
    public Event cancelCreate(RequestContext context) throws Exception {
        logger.info("Cancelling register mon db action");
        IDCFormData idcFormData = getIDCFormObject(context);
        // Cancels the activity by the guid stored by registerMonDb and marks the form failed.
        getDatabaseRegistrationService().cancelActivity(idcFormData.getGuid());
        idcFormData.setFailed(true);
        return success();
    }

    @SuppressWarnings("unused")
    public Event resetAfterCreateAttempt(RequestContext context) throws Exception {
        RegisterMonDbData registerMonDbData = (RegisterMonDbData) getIDCFormObject(context);
        registerMonDbData.setFailed(false);
        registerMonDbData.setComplete(false);
        // Clears the complete and failed flags and the validate key so another creation attempt
        // starts fresh.
        registerMonDbData.clearValidateKey();
        return success();
    }

    /**
     * Determine whether there is an alert group for the selected database type.
     *
     * @param context flow request context
     * @return Result if there is an alert group, success otherwise
     * @throws Exception exception
     */
    @SuppressWarnings({"unused", "unchecked", "rawtypes"})
    public Event hasAlertGroupForDatabaseType(RequestContext context) throws Exception {

        RegisterMonDbData registerMonDbData = (RegisterMonDbData) getIDCFormObject(context);
        DatabaseType type = DatabaseType.fromString(registerMonDbData.getDatabaseType());
        List monitoredDatabases = getDatabaseRegistrationService().getAlertGroups(type);
        // A null or empty list means no alert group and returns success; otherwise the list is
        // stored for the view and hasAlertGroup is returned.
        if (monitoredDatabases == null || monitoredDatabases.isEmpty()) {
            return success();
        } else {
            registerMonDbData.setAlertGroups(monitoredDatabases);
            return result("hasAlertGroup");
        }
    }

    /**
     * Validate Confirm Password
     */
    private void validateConfirmPassword(RegisterMonDbData formData, Errors errors) {
        // The comparison is exact and case-sensitive and runs only for a new monitoring user.
        if (formData.isNewIgniteUser() && !formData.getIgnitePassword().equals(formData.getConfirmIgnitePassword())) {
            errors.rejectValue("confirmIgnitePassword", "error.unmatchedConfirmPassword");
        }
    }

    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    /**
     * Returns the injected service; the class uses this getter and the field itself
     * interchangeably.
     */
    private DatabaseRegistrationService getDatabaseRegistrationService() {
        return databaseRegistrationService;
    }

    public void setDatabaseRegistrationService(DatabaseRegistrationService databaseRegistrationService) {
        this.databaseRegistrationService = databaseRegistrationService;
    }
    
    public void setRepoCredentialsSupplier(RepoCredentialsSupplier repoCredentialsSupplier) {
        this.repoCredentialsSupplier = repoCredentialsSupplier;
    }

    public void setNewDatabaseRegistrationService(com.telletix.dpa.database.registration.DatabaseRegistrationService newDatabaseRegistrationService) {
        this.newDatabaseRegistrationService = newDatabaseRegistrationService;
    }

    @Override
    public Event getStatus(RequestContext context) throws Exception {
        // Delegates to the inherited overload with this form and the registration service.
        return getStatus(getIDCFormObject(context), getDatabaseRegistrationService());
    }

    /**
     * Validate contact information.
     *
     * @param context the request context
     * @return Event
     * @throws Exception
     */
    @SuppressWarnings("unused")
    public Event validateContactInfo(RequestContext context) throws Exception {
        RegisterMonDbData formData = (RegisterMonDbData) getIDCFormObject(context);
        Errors errors = getFormErrors(context);

        String email = formData.getContactEmail();
        // The email is required (label contact.email); validateEmail returns null for a valid
        // address, otherwise its message is passed as the error argument.
        if (!isFieldNull(errors, "contactEmail", email, "contact.email")) {
            String invalidEmailMsg = EmailAddressUtils.validateEmail(email, true);
            if (invalidEmailMsg != null) {
                errors.reject("error.invalidEmailAddress", new Object[]{invalidEmailMsg},
                        "Invalid Email: " + invalidEmailMsg);
            }
        }

        if (errors.hasErrors()) {
            return error();
        }

        // Ensure contact name has value
        if (StringUtils.isEmpty(formData.getContactName())) {
            // Reached only with a valid email; an empty contact name defaults to the part before
            // the "@", so "ops@host" gives "ops".
            formData.setContactName(email.split("@")[0]);
        }

        return success();
    }

    /**
     * Determine if email notifications are configured.
     *
     * @param context request context
     * @return success or error
     * @throws Exception exception
     */
    public Event validateAutoEmailHasContact(RequestContext context) throws Exception {
        // Returns success only when the repository parameter AUTOEMAIL_HAS_CONTACT is true; like
        // validateIgniteUser it casts the injected service to DatabaseRegistrationServiceImpl to
        // reach the parameter service.
        if (((DatabaseRegistrationServiceImpl) databaseRegistrationService).
                getParameterService().getRepositoryParameterValue(Parameter.AUTOEMAIL_HAS_CONTACT).getBoolean()) {
            return success();
        } else {
            return error();
        }
    }

    @SuppressWarnings("unused")
    public Event getPerformanceSchemaState(RequestContext context) throws Exception {
        RegisterMonDbData registerMonDbData = (RegisterMonDbData) getIDCFormObject(context);
        MonitoredDatabaseRegistrationProperties properties =
                registerMonDbData.getMonitoredDatabaseRegistrationProperties();

        // Reads the performance schema state for the current properties and stores it on the form
        // for display.
        registerMonDbData.setPerformanceSchemaState(databaseRegistrationService.getPerformanceSchemaState(properties));
        return success();
    }

    @Override
    protected String getWizardFamily() {
        return labels.getString("html.help.family.registerDatabase");
    }

    /**
     * Records a failed login with LoginThrottle, labelled "Monitored Database Wizard (" plus the
     * step name and keyed by the user name, then returns error.
     */
    private Event loginError(String where, String who) {
        LoginThrottle.onFailure("Monitored Database Wizard (" + where + ")", who, null);
        return error();
    }

    /**
     * Skips a null message and any message already in the collection by equals, so calling
     * instanceDetectionMsg more than once adds no duplicates; the scan is linear and insertion
     * order is kept.
     */
    private static void putWarning(Collection<Object> coll, Object msg) {
        if (msg != null) {
            for (Object m : coll) {
                if (msg.equals(m))
                    return;
            }
            coll.add(msg);
        }
    }

    /**
     * Adds up to three RAC warnings: the heading with the PDB or non-PDB recommendation, the
     * connection details, and the instance list. The text holds HTML tags such as i and br, so the
     * view must render it as HTML.
     */
    private void instanceDetectionMsg(MonitoredDatabaseRegistrationProperties properties, RegisterMonDbData formData) {
        List<Object> warnings = formData.getRacWarnings();
        StringBuilder warning = new StringBuilder();
        warning.append(labels.getString("reg.mondb.multipleInstancesAttemptToRegister"));

        if (properties.isPDB()) {
            warning.append(labels.getString("reg.mondb.PDBRACRecommandation"));
        } else {
            warning.append(labels.getString("reg.mondb.nonPDBRACRecommandation"));
        }
        putWarning(warnings, warning.toString());
        StringBuilder instanceInfo = new StringBuilder();
        String serviceName = properties.getServiceName();
        // A direct connection shows the service name, falling back to the SID when it is empty,
        // plus host and port; other connect options show the form's pretty host and port string.
        if (formData.isOracleDirectConnect()) {
            instanceInfo.append(labels.getObject("connectionInfo.serviceName").toString()).append(": <i>").append(StringUtils.isEmpty(serviceName) ? properties.getOracleSID() : serviceName).append("</i><br />");
            instanceInfo.append(labels.getObject("connectionInfo.host").toString()).append(": <i>").append(properties.getHost()).append("</i><br />");
            instanceInfo.append(labels.getObject("connectionInfo.port").toString()).append(": <i>").append(properties.getPort()).append("</i>");
        } else {
            instanceInfo.append(labels.getObject("connectionInfo.databaseInstance").toString()).append(": <i>").append(formData.getPrettyHostPort()).append("</i>");
        }
        putWarning(warnings, instanceInfo.toString());

        StringBuilder instanceMsg = new StringBuilder();
        instanceMsg.append(labels.getObject("reg.mondb.multipleInstancesList").toString()).append(": <i>");
        instanceMsg.append(getInstancesMsg(properties)).append("</i>");

        putWarning(warnings, instanceMsg.toString());
    }

    /**
     * Joins instance and host names with "@" and separates entries with ", " but adds none after
     * the last, so two instances give "orcl1@hostA, orcl2@hostB".
     */
    private static StringBuilder getInstancesMsg(MonitoredDatabaseRegistrationProperties properties) {
        StringBuilder instancesMsg = new StringBuilder();
        OracleInstance[] instances = properties.getOracleInstanceCollection().getInstances();
        for (int i = 0; i < instances.length; i++) {
            instancesMsg.append(instances[i].getInstanceName());
            instancesMsg.append("@");
            instancesMsg.append(instances[i].getHostName());
            if (i + 1 < instances.length) {
                instancesMsg.append(", ");
            }
        }

        return instancesMsg;
    }
    
    /**
     * The repository user name and password both come from the injected supplier, which must be
     * set before any step that reads them.
     */
    private String getRepoUserUsername() {
        return repoCredentialsSupplier.getUsername();
    }
    
    private String getRepoUserPassword() {
        return repoCredentialsSupplier.getStringPassword();
    }
}
