/*
 * Holds the inputs of a form for registering a monitored database and translates between
 * form-friendly values and a MonitoredDatabaseRegistrationProperties object. Most accessors
 * delegate straight to that shared object, while others keep local fields, wrap lists for page
 * display, or derive a value when read. getMonitoredDatabaseRegistrationProperties copies the
 * cloud flags, database type, monitoring password and authentication schema into the object before
 * returning it. Several setters depend on state set earlier: the MySQL event options read the
 * stored database type, alert-group picks need the available groups, and the default tablespace
 * pick keeps an existing choice. clearData resets the connection inputs through the same setters.
 */
package com.zaltadex.idc.wizard.command;

import com.zaltadex.idc.database.service.ps.PerformanceSchemaConfigAlias;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;
import com.zaltadex.idc.wizard.domain.oracle.OracleTemporaryTablespace;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends IDCFormData and overrides several of its setters so each value is stored in the
 * superclass and also pushed into monDbRegProps.
 */
public class RegisterMonDbData extends IDCFormData {
    private static final long serialVersionUID = 1L;

    private String serviceName;
    private String sid;

    private boolean rac = false;
    // DO NOT ADD PRIMITIVE MEMBERS UNLESS NEEDED
    MonitoredDatabaseRegistrationProperties monDbRegProps = new MonitoredDatabaseRegistrationProperties();
    /**
     * Picks Windows authentication in the schema fallback of
     * getMonitoredDatabaseRegistrationProperties, and turns on the SQL Server fallbacks from the
     * monitoring user and password to the admin ones.
     */
    private boolean osAuthentication;

    private boolean repoSqlServerWindowsAuth;
    private String repositoryDatabaseType;
    private List<OracleTablespace> oracleTablespaces;
    private List<OracleTemporaryTablespace> oracleMonDbTempTablespaces;
    /**
     * Display wrappers built from oracleTablespaces in the same order, rebuilt each time
     * setOracleTablespaces runs.
     */
    private List<WizardTablespace> wizardTablespaces;
    /**
     * Display wrappers for the permanent tablespaces, or null when the last list given was null.
     */
    private List<WizardTablespace> monDbWizardPermTablespaces;
    private String utlCon;
    private boolean needSys = true;
    private boolean useSys = true;
    private boolean repoValid = true;
    private boolean registerRepo = false;
    private boolean monitorSingleDb = false;
    private String tnsName;
    /**
     * Held only here until getMonitoredDatabaseRegistrationProperties copies it, or the repository
     * password, into the properties object.
     */
    private String ignitePassword;
    private boolean useRepoPasswordAsIgnitePassword;
    private boolean useRepoPasswordAsIgnitePasswordHidden;
    private String adminUserAuthType = "winAuth";
    private String igniteUserAuthType = null;  // winAuth with OS authentication, otherwise adminUserAuthType.

    private int registeredInstanceCount = 0;
    // All available alert groups; the picked ones are kept in monDbRegProps
    private List<AlertGroup> alertGroups;
    /**
     * The raw comma-separated id string is kept so setAlertGroups can apply it again to a newly
     * supplied list of groups.
     */
    private String alertGroupsPicked;
    /**
     * Used as the monitoring password in place of ignitePassword when
     * useRepoPasswordAsIgnitePassword is true.
     */
    private String repoUserPassword;
    private boolean disableDisplayName = false;
    private boolean isCyberArkEnabled;
    private String previousRegistrationUserType = null;
    private String authenticationMethod;


    public String getAuthenticationMethod() {
        return this.authenticationMethod;
    }

    public void setAuthenticationMethod(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public boolean isRegisterRepo() {
        return this.registerRepo;
    }

    public void setRegisterRepo(boolean registerRepo) {
        this.registerRepo = registerRepo;
    }

    public boolean isRepoSqlServerWindowsAuth() {
        return this.repoSqlServerWindowsAuth;
    }

    public void setRepoSqlServerWindowsAuth(boolean repoSqlServerWindowsAuth) {
        this.repoSqlServerWindowsAuth = repoSqlServerWindowsAuth;
    }

    public String getAdminPassword() {
        return monDbRegProps.getAdministratorPassword();
    }

    public void setAdminPassword(String adminPassword) {
        monDbRegProps.setAdministratorPassword(adminPassword);
    }

    public String getCredentialsQuery() {
        return monDbRegProps.getCredentialsQuery();
    }

    public void setCyberArkEnabled(boolean cyberArkEnabled) {
        this.isCyberArkEnabled = cyberArkEnabled;
    }

    public boolean isCyberArkEnabled() {
        return isCyberArkEnabled;
    }

    public void setCredentialsQuery(String credentialsQuery) {
        monDbRegProps.setCredentialsQuery(credentialsQuery);
    }

    public String getAdminUser() {
        return monDbRegProps.getAdministratorUser();
    }

    public void setAdminUser(String adminUser) {
        monDbRegProps.setAdministratorUser(adminUser);
    }

    public String getHost() {
        return monDbRegProps.getHost();
    }

    public void setHost(String host) {
        monDbRegProps.setHost(host);
    }

    @Override
    public String getIgnitePassword() {
        // Copying to a local keeps the fallback from being stored: with SQL Server, OS
        // authentication and an empty field, each call returns the admin password while the field
        // stays empty.
        String ignitePassword = this.ignitePassword;
        // The database type is compared with "sql server" ignoring case, so "SQL Server" also
        // matches.
        if (StringUtils.isEmpty(ignitePassword)
                && getDatabaseType().equalsIgnoreCase("sql server")
                && isOsAuthentication()) {
            ignitePassword = getAdminPassword();
        }
        return ignitePassword;
    }

    public void setIgnitePassword(String ignitePassword) {
        this.ignitePassword = ignitePassword;
    }

    public boolean isUseRepoPasswordAsIgnitePassword() {
        return useRepoPasswordAsIgnitePassword;
    }

    public void setUseRepoPasswordAsIgnitePassword(boolean useRepoPasswordAsIgnitePassword) {
        this.useRepoPasswordAsIgnitePassword = useRepoPasswordAsIgnitePassword;
    }

    public boolean isUseRepoPasswordAsIgnitePasswordHidden() {
        return useRepoPasswordAsIgnitePasswordHidden;
    }

    public void setUseRepoPasswordAsIgnitePasswordHidden(boolean useRepoPasswordAsIgnitePasswordHidden) {
        this.useRepoPasswordAsIgnitePasswordHidden = useRepoPasswordAsIgnitePasswordHidden;
    }

    @Override
    public String getIgniteUser() {
        // As with the password, an empty monitoring user under SQL Server with OS authentication
        // resolves to the admin user on each read without being written back.
        String igniteUser = monDbRegProps.getMonitoringUser();
        if (StringUtils.isEmpty(igniteUser)
                && getDatabaseType().equalsIgnoreCase("sql server")
                && isOsAuthentication()) {
            igniteUser = getAdminUser();
        }
        return igniteUser;
    }

    public void setIgniteUser(String igniteUser) {
        monDbRegProps.setMonitoringUser(igniteUser);
    }

    public String getPort() {
        return monDbRegProps.getPort();
    }

    public void setPort(String port) {
        // Trims the port and lets null through, so " 1521 " is stored as "1521" and clearData can
        // still reset it to null.
        monDbRegProps.setPort(port == null ? port : port.trim());
    }

    @NotNull
    public String getJdbcDriverProperties() {
        // Serializes the driver property map into one string for the form; the setter below parses
        // such a string back into a map, so a value makes a round trip through the JdbcUtils
        // format.
        return JdbcUtils.serializeProperties(monDbRegProps.getJdbcDriverProperties());
    }

    /**
     * The parameter may be null, which clearData passes to reset the properties.
     */
    public void setJdbcDriverProperties(@Nullable String driverProps) {
        monDbRegProps.setJdbcDriverProperties(JdbcUtils.deserializeProperties(driverProps));
    }

    @NotNull
    public String getAdditionalProperties() {
        return JdbcUtils.serializeProperties(monDbRegProps.getAdditionalProperties());
    }

    public void setAdditionalProperties(@Nullable String addProps) {
        monDbRegProps.setAdditionalProperties(JdbcUtils.deserializeProperties(addProps));
    }

    public String getContactName() {
        return monDbRegProps.getContactName();
    }

    public void setContactName(String contactName) {
        monDbRegProps.setContactName(contactName);
    }

    public String getContactEmail() {
        return monDbRegProps.getContactEmail();
    }

    public void setContactEmail(String contactEmail) {
        monDbRegProps.setContactEmail(contactEmail);
    }

    public boolean isNewIgniteUser() {
        return monDbRegProps.isMonitoringUserNew();
    }

    public void setNewIgniteUser(boolean newIgniteUser) {
        monDbRegProps.setMonitoringUserIsNew(newIgniteUser);
    }

    public MonitoredDatabaseRegistrationProperties getMonitoredDatabaseRegistrationProperties() {
        // Refreshes the derived values on each call, mutating and returning the shared instance
        // rather than building a new one.
        monDbRegProps.setAmazonRDS(isAmazonRDS());
        monDbRegProps.setOnAzure(isOnAzure());
        monDbRegProps.setGoogleCloud(isGoogleCloud());
        monDbRegProps.setDatabaseType(DatabaseType.fromString(getDatabaseType()));
        // When useRepoPasswordAsIgnitePassword is true the repository password wins; otherwise
        // getIgnitePassword applies, including its SQL Server fallback to the admin password.
        String monitoringPassword = !isUseRepoPasswordAsIgnitePassword() ? getIgnitePassword() : getRepoUserPassword();
        monDbRegProps.setMonitoringPassword(monitoringPassword);
        // Checks the ADSP key before the AD key, both ignoring case, and falls back to the OS flag
        // only when neither matches or the method is null.
        if (authenticationMethod != null && authenticationMethod.equalsIgnoreCase(AuthenticationSchema.ADSP.getDbKey())) {
            monDbRegProps.setAuthenticationSchema(AuthenticationSchema.ADSP);
        } else if (authenticationMethod != null && authenticationMethod.equalsIgnoreCase(AuthenticationSchema.AD.getDbKey())) {
            monDbRegProps.setAuthenticationSchema(AuthenticationSchema.AD);
        } else {
            // For example, with a null authenticationMethod and osAuthentication true the schema
            // becomes WINDOWS_AUTHENTICATION, and with it false the schema becomes PASSWORD.
            monDbRegProps.setAuthenticationSchema(this.osAuthentication ? AuthenticationSchema.WINDOWS_AUTHENTICATION : AuthenticationSchema.PASSWORD);
        }
        return monDbRegProps;
    }

    public void setMonitoredDatabaseRegistrationProperties(MonitoredDatabaseRegistrationProperties monDbRegProps) {
        this.monDbRegProps = monDbRegProps;
    }

    public boolean isOsAuthentication() {
        return osAuthentication;
    }

    public void setOsAuthentication(boolean osAuthentication) {
        this.osAuthentication = osAuthentication;
    }

    public String getExistingDatabaseName() {
        return monDbRegProps.getDatabaseName();
    }

    public void setExistingDatabaseName(String existingDatabaseName) {
        monDbRegProps.setDatabaseName(existingDatabaseName);
    }

    public String getRepositoryDatabaseType() {
        return repositoryDatabaseType;
    }

    public void setRepositoryDatabaseType(String repositoryDatabaseType) {
        this.repositoryDatabaseType = repositoryDatabaseType;
    }

    public String getOracleRepositoryTablespace() {
        // Oracle repo will use same properties as oracle monitored
        return monDbRegProps.getDefaultTablespaceName();
    }

    public void setOracleRepositoryTablespace(String tablespaceName) {
        monDbRegProps.setDefaultTablespaceName(tablespaceName);
    }

    public List<OracleTablespace> getOracleTablespaces() {
        return oracleTablespaces;
    }

    public void setOracleTablespaces(List<OracleTablespace> oracleTablespaces) {
        // Each OracleTablespace gets its own wrapper, so wizardTablespaces and oracleTablespaces
        // stay the same length and order.
        List<WizardTablespace> wizardTS = new ArrayList<WizardTablespace>();
        for (OracleTablespace ts : oracleTablespaces) {
            // convert OracleTablespace object to WizardTablespace so we can use
            // this field to display in the wizard web page
            WizardTablespace wTS = new WizardTablespace();
            wTS.setOracleTablespace(ts);
            wizardTS.add(wTS);
        }
        this.wizardTablespaces = wizardTS;
        this.oracleTablespaces = oracleTablespaces;
    }

    /**
     * For jsp displaying purpose.
     */
    public List<WizardTablespace> getWizardTablespaces() {
        return wizardTablespaces;
    }

    public boolean isRepoValid() {
        return repoValid;
    }

    public void setRepoValid(boolean repoValid) {
        this.repoValid = repoValid;
    }

    public void clearDerivedData() {
        // Drops only the container id, name and GUID, leaving the connection inputs untouched.
        monDbRegProps.setContainerId(null);
        monDbRegProps.setContainerName(null);
        monDbRegProps.setContainerGUID(null);
    }

    @Override
    public void clearData() {
        // Resets through the public setters so the overrides update the superclass and
        // monDbRegProps together.
        setAdminUser(null);
        setAdminPassword(null);
        // Only an RDS form switches the admin auth type to "sqlAuth"; in other cases the current
        // type is kept.
        if(super.isAmazonRDS())
            setAdminUserAuthType("sqlAuth");
        setHost(null);
        setPort(null);
        // Marks the monitoring user as new again before the name and password are cleared.
        setNewIgniteUser(true);
        setIgniteUser(null);
        setIgnitePassword(null);
        setAdditionalProperties(null);
        setJdbcDriverProperties(null);
        setConfirmIgnitePassword(null);
        setExistingDatabaseName(null);
        setServiceName(null);
        setRac(false);
        setOracleRepositoryTablespace(null);
        setOracleMonDbPermTablespaces(null);
        setOracleMonDbTempTablespaces(null);
        setOracleSysPassword(null);
        setOracleTablespace(null);
        setOracleTempTablespace(null);
        setUseSys(true);
        setEbusinessEnabled(false);
        setOracleConnectDescriptor(null);
        setOracleConnectName(null);
        // Restores "direct" so getPrettyHostPort goes back to building host and port text.
        setOracleConnectOption("direct");
        setRegCount(1);

        setConnectionFailed(false);
        setRegistrationUserType("privileged");
        // With true, setAdminUserAvailable clears nothing, and the admin credentials were already
        // reset above.
        setAdminUserAvailable(true);
    }

    public void clearValidateKey() {
        monDbRegProps.clearValidationFlag();
    }

    public String getPrettyHostPort() {
        String dbType = getDatabaseType();
        // Starts from the database type name, which is returned when no better location is found.
        String instanceLocation = dbType;
        // Only Oracle with a connect option other than "direct" uses the name or descriptor;
        // "direct" Oracle falls through to the host and port branch.
        if (dbType.equalsIgnoreCase("oracle") && !getOracleConnectOption().equals("direct")) {
            if (getOracleConnectOption().equals("name")) {
                // For example, option "name" with connect name "ORCL" gives "ORCL"; an empty name
                // leaves the database type string.
                String connectName = getOracleConnectName();
                if (!StringUtils.isEmpty(connectName)) {
                    instanceLocation = connectName;
                }
            } else {
                // getOracleConnectDescriptor never returns an empty string because of its
                // fallback, so this branch always yields a descriptor.
                String connectDesc = getOracleConnectDescriptor();
                if (!StringUtils.isEmpty(connectDesc)) {
                    instanceLocation = connectDesc;
                }
            }
        } else if (!StringUtils.isEmpty(getHost())) {
            instanceLocation = getHost();
            // Host "db01" with port "1433" gives "db01:1433", while a host containing a backslash
            // is returned without the port.
            if (!instanceLocation.contains("\\") && !StringUtils.isEmpty(getPort())) {
                instanceLocation += ":" + getPort();
            }
        }
        return instanceLocation;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
        // Because we can have both SID/Service name set, but only one is valid
        //  we need this reflected in the property objects
        monDbRegProps.setServiceName(this.serviceName);

        // A non-empty service name clears the SID in the properties object, but the local sid
        // field keeps its value.
        if (!StringUtils.isEmpty(serviceName)) {
            monDbRegProps.setOracleSID(null);
        }
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
        // Because we can have both SID/Service name set, but only one is valid
        //  we need this reflected in the property objects
        monDbRegProps.setSID(sid);

        // A non-empty SID clears the service name in the properties, so for example
        // setServiceName("svc") followed by setSid("ORCL") leaves only the SID set there.
        if (!StringUtils.isEmpty(sid)) {
            monDbRegProps.setServiceName(null);
        }
    }


    public String getOracleTablespace() {
        return monDbRegProps.getMonitoringUserTablespaceName();
    }

    public void setOracleTablespace(String oracleTablespace) {
        monDbRegProps.setMonitoringUserTablespaceName(oracleTablespace);
    }

    public String getOracleTempTablespace() {
        return monDbRegProps.getMonitoringUserTemporaryTablespaceName();
    }

    public void setOracleTempTablespace(String oracleTempTablespace) {
        monDbRegProps.setMonitoringUserTemporaryTablespaceName(oracleTempTablespace);
    }

    public String getOracleSysPassword() {
        return monDbRegProps.getSysPassword();
    }

    public void setOracleSysPassword(String oracleSysPassword) {
        monDbRegProps.setSYSPassword(oracleSysPassword);
    }

    public boolean isUseOracleSysPassword() {
        return monDbRegProps.getRegisterUsingSysConnection();
    }

    public void setUseOracleSysPassword(boolean useOracleSysPassword) {
        monDbRegProps.setRegisterUsingSysConnection(useOracleSysPassword);
    }

    public void setOracleMonDbPermTablespaces(List<OracleTablespace> oracleTablespaces) {
        // A null argument sets the display list to null and skips the default-tablespace pick.
        List<WizardTablespace> wizardTS = null;
        if (oracleTablespaces != null) {
            wizardTS = new ArrayList<WizardTablespace>();
            for (OracleTablespace ts : oracleTablespaces) {
                // convert OracleTablespace object to WizardTablespace so we can use
                // this field to display in the wizard web page
                WizardTablespace wTS = new WizardTablespace();
                wTS.setOracleTablespace(ts);
                wizardTS.add(wTS);
                // Set the default tablespace
                if (getOracleTablespace() == null && ts.getUseAsDefaultTablespace()) {
                    setOracleTablespace(ts.getName());
                }
            }
            this.monDbWizardPermTablespaces = wizardTS;

        } else {
            monDbWizardPermTablespaces = null;
        }
    }

    public List<WizardTablespace> getMonDbWizardPermTablespaces() {
        return monDbWizardPermTablespaces;
    }

    public void setOracleMonDbTempTablespaces(List<OracleTemporaryTablespace> oracleTempTablespaces) {
        this.oracleMonDbTempTablespaces = oracleTempTablespaces;
    }

    public List<OracleTemporaryTablespace> getOracleMonDbTempTablespaces() {
        return oracleMonDbTempTablespaces;
    }

    public boolean isUseSys() {
        return useSys;
    }

    public void setUseSys(boolean useSys) {
        this.useSys = useSys;
    }

    public boolean isEbusinessEnabled() {
        return monDbRegProps.getOracleEBusinessEnabled();
    }

    public void setEbusinessEnabled(boolean ebusinessEnabled) {
        monDbRegProps.setOracleEBusinessEnabled(ebusinessEnabled);
    }

    public String getUtlCon() {
        return utlCon;
    }

    public void setUtlCon(String utlCon) {
        this.utlCon = utlCon;
    }

    public boolean isRac() {
        return rac;
    }

    public void setRac(boolean rac) {
        this.rac = rac;
    }

    public String getInstanceName() {
        return monDbRegProps.getOracleInstanceName();
    }

    public void setInstanceName(String instanceName) {
        monDbRegProps.setOracleInstanceName(instanceName);
    }

    public String getDisplayName() {
        return this.monDbRegProps.getDisplayName();
    }

    public void setDisplayName(String displayName) {
        this.monDbRegProps.setDisplayName(displayName);
    }

    public void setRegCount(int regCount) {
        monDbRegProps.setRegCount(regCount);
    }

    public int getRegCount() {
        return monDbRegProps.getRegCount();
    }

    public boolean isNeedSys() {
        return needSys;
    }

    public boolean isAgListener() {
        return StringUtils.hasText(monDbRegProps.getAgListenerName());
    }

    public String getAgListenerName() {
        return monDbRegProps.getAgListenerName();
    }

    public void setNeedSys(boolean needSys) {
        this.needSys = needSys;
    }

    public String getTnsName() {
        return tnsName;
    }

    public void setTnsName(String tnsName) {
        this.tnsName = tnsName;
    }

    public String getOracleConnectDescriptor() {
        String connectDesc = monDbRegProps.getOracleConnectDescriptor();
        if(StringUtils.isEmpty(connectDesc)) {
            // With no stored descriptor, a fixed descriptor string is returned so the field is
            // never empty.
            connectDesc = "(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = myserver.mycompany.com)" +
                    "(PORT = 1521)))(CONNECT_DATA =(SERVICE_NAME = myserver)))";
        }
        return connectDesc;
    }

    public void setOracleConnectDescriptor(String oracleConnectDescriptor) {
        monDbRegProps.setOracleConnectDescriptor(oracleConnectDescriptor);
    }

    public String getOracleConnectName() {
        return monDbRegProps.getOracleConnectName();
    }

    public void setOracleConnectName(String oracleConnectName) {
        monDbRegProps.setOracleConnectName(oracleConnectName);
    }

    @Override
    public void setOracleConnectOption(String oracleConnectOption) {
        // Keeps the superclass value and the properties object in step; getPrettyHostPort reads
        // the option through getOracleConnectOption, which this class does not override.
        super.setOracleConnectOption(oracleConnectOption);
        monDbRegProps.setOracleConnectionOption(oracleConnectOption);
    }

    //====== Additional properties
    @Override
    public void setRegistrationUserType(String registrationUserType) {
        super.setRegistrationUserType(registrationUserType);
    }

    @Override
    public boolean getAdminUserAvailable() {
        // Reads the flag from the properties object, while the setter below writes it to both the
        // superclass and the properties.
        return this.monDbRegProps.getAdminUserAvailable();
    }

    @Override
    public void setAdminUserAvailable(boolean adminUserAvailable) {
        super.setAdminUserAvailable(adminUserAvailable);
        this.monDbRegProps.setAdminUserAvailable(adminUserAvailable);

        // When no admin user is available, the admin user and password are cleared so stale
        // credentials are not kept in the properties.
        if (!adminUserAvailable) {
            setAdminUser(null);
            setAdminPassword(null);
        }
    }

    @Override
    public String getCreateMonUserScript() {
        return super.getCreateMonUserScript();
    }

    @Override
    public void setCreateMonUserScript(String createMonUserScript) {
        super.setCreateMonUserScript(createMonUserScript);
    }

    public boolean isAllowDuplicateDatabaseRegistration() {
        // Reads the JVM system property on each call; it is true only when the property is set to
        // "true", ignoring case, and false when the property is absent.
        return Boolean.getBoolean("com.zaltadex.idc.wizard.allowDuplicateDatabaseRegistration");
    }

    public String getAdminUserAuthType() {
        return this.adminUserAuthType;
    }

    public void setAdminUserAuthType(String adminUserAuthType) {
        this.adminUserAuthType = adminUserAuthType;
    }

    public String getIgniteUserAuthType() {
        // OS authentication overrides and overwrites any value set before with "winAuth".
        if (isOsAuthentication()) {
            this.igniteUserAuthType = "winAuth";
        } else if (this.igniteUserAuthType == null) {
            this.igniteUserAuthType = this.adminUserAuthType;
        }
        return this.igniteUserAuthType;
    }

    public void setIgniteUserAuthType(String igniteUserAuthType) {
        this.igniteUserAuthType = igniteUserAuthType;
    }

    public void setRegisteredInstanceCount(int count) {
        this.registeredInstanceCount = count;
    }

    public int getRegisteredInstanceCount() {
        return this.registeredInstanceCount;
    }

    //
    // FYI: the setter for the alert groups is actually a comma delimited list
    // of the ids of the alert groups.  But we store the actual group
    // objects in a list and we also can use this list
    // to set the display name.......

    public void setAlertGroupsPicked(String groups) {
        alertGroupsPicked = groups;

        // Builds a fresh list, so the selection in the properties object is replaced, not merged.
        List<AlertGroup> group = new ArrayList<AlertGroup>();
        // Clears each selected flag first, so only groups named in the new string end up selected.
        for(AlertGroup ag:alertGroups)
            ag.setSelected(false);

        if(StringUtils.hasText(groups)) {
            // Ids are split on commas without trimming, and an id with no matching group is
            // skipped.
            String[] grpids = groups.split(",");

            for(String grpid:grpids) {
                for(AlertGroup ag:alertGroups) {
                    // The first group with a matching id wins, and the result list follows the
                    // order of the string: "3,1" gives groups 3 and then 1, with both marked
                    // selected.
                    if(ag.getId().equals(grpid)) {
                        group.add(ag);
                        ag.setSelected(true);
                        break;
                    }
                }
            }
        }

        // A null or blank string stores an empty list, which getAlertGroupsPickedDisplay turns
        // into an empty string.
        monDbRegProps.setAlertGroups(group);
    }

    public String getAlertGroupsPicked() {
        return alertGroupsPicked;
    }

    public String getAlertGroupsPickedDisplay() {
        List<AlertGroup> grps = monDbRegProps.getAlertGroups();
        // Joins the group names with ", ": names "Ops" and "DBA" give "Ops, DBA", and an empty
        // list gives "".
        String result = "";

        String sep = "";
        for(AlertGroup grp:grps) {
            result += sep + grp.getName();
            sep = ", ";
        }

        return result;
    }

    public List<AlertGroup> getAlertGroupsPickedList() {
        return monDbRegProps.getAlertGroups();
    }

    public void setAlertGroups(List<AlertGroup> alertGroups) {
        this.alertGroups = alertGroups;
        // Applies the picked string again so the selected flags and the properties list match the
        // new groups; with no string yet picked, nothing is selected.
        setAlertGroupsPicked(alertGroupsPicked);
    }

    public List<AlertGroup> getAlertGroups() {
        return this.alertGroups;
    }

    public boolean isHasAlertGroups() {
        // False when the list is null as well as when it is empty.
        return this.alertGroups != null && !this.alertGroups.isEmpty();
    }



    public void setMonitorSingleDb2Database(boolean monitorSingleDb) {
        this.monitorSingleDb = monitorSingleDb;
    }

    public boolean getMonitorSingleDb2Database() {
        return this.monitorSingleDb;
    }

    public void setPerformanceSchemaState(PerformanceSchemaState option) {
        this.monDbRegProps.setPerformanceSchemaState(option);
    }

    public PerformanceSchemaState getPerformanceSchemaState() {
        return this.monDbRegProps.getPerformanceSchemaState();
    }

    public void setmysqlPSConfigAlias(PerformanceSchemaConfigAlias option){
        this.monDbRegProps.setPerformanceSchemaDPAConfigAlias(option);
    }

    public PerformanceSchemaConfigAlias getmysqlPSConfigAlias(){
        return this.monDbRegProps.getPerformanceSchemaDPAConfigAlias();
    }

    public boolean isMysqlEPSelectOption() {
        return this.monDbRegProps.isMysqlEPSelectOption();
    }

    public void setMysqlEPSelectOption(boolean option) {
        // For MySQL with the "typical" option the flag is forced to true whatever is passed; this
        // reads the type stored in monDbRegProps, so setDatabaseType must run first.
        if ((this.monDbRegProps.getDatabaseType() == DatabaseType.MYSQL) && getMysqlConfigOption().equals("typical")) {
            this.monDbRegProps.setMysqlEPSelectOption(true);
        } else {
            this.monDbRegProps.setMysqlEPSelectOption(option);
        }
    }

    public boolean isMysqlEPInsertOption() {
        return this.monDbRegProps.isMysqlEPInsertOption();
    }

    public void setMysqlEPInsertOption(boolean option) {
        // Same rule as the select option: MySQL with "typical" always stores true.
        if ((this.monDbRegProps.getDatabaseType() == DatabaseType.MYSQL) && getMysqlConfigOption().equals("typical")) {
            this.monDbRegProps.setMysqlEPInsertOption(true);
        } else {
            this.monDbRegProps.setMysqlEPInsertOption(option);
        }
    }

    public boolean isMysqlEPUpdateOption() {
        return this.monDbRegProps.isMysqlEPUpdateOption();
    }

    public void setMysqlEPUpdateOption(boolean option) {
        // Same rule as the select option: MySQL with "typical" always stores true.
        if ((this.monDbRegProps.getDatabaseType() == DatabaseType.MYSQL) && getMysqlConfigOption().equals("typical")) {
            this.monDbRegProps.setMysqlEPUpdateOption(true);
        } else {
            this.monDbRegProps.setMysqlEPUpdateOption(option);
        }
    }

    public boolean isMysqlEPDeleteOption() {
        return this.monDbRegProps.isMysqlEPDeleteOption();
    }

    public void setMysqlEPDeleteOption(boolean option) {
        // Same rule as the select option: MySQL with "typical" always stores true.
        if ((this.monDbRegProps.getDatabaseType() == DatabaseType.MYSQL) && getMysqlConfigOption().equals("typical")) {
            this.monDbRegProps.setMysqlEPDeleteOption(true);
        } else {
            this.monDbRegProps.setMysqlEPDeleteOption(option);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // The superclass flag is set first; only turning read-only on changes the
        // performance-schema settings, and turning it off leaves them as they are.
        super.setReadOnly(readOnly);
        if (readOnly) {
            setReadOnlyPSSettings();
        }
    }

    private void setReadOnlyPSSettings() {
        // Forces the "custom" option with the AS_IS alias, so the current performance-schema
        // configuration is left unchanged.
        setMysqlConfigOption("custom");
        setmysqlPSConfigAlias(PerformanceSchemaConfigAlias.AS_IS);
    }

    public String getRepoUserPassword() {
        return this.repoUserPassword;
    }

    public void setRepoUserPassword(String password) {
        this.repoUserPassword = password;
    }


    public String getPreviousRegistrationUserType() {
        return previousRegistrationUserType;
    }

    public void setPreviousRegistrationUserType(String previousRegistrationUserType) {
        this.previousRegistrationUserType = previousRegistrationUserType;
    }


    public void setDisableDisplayName(boolean disableDisplayName) {
        this.disableDisplayName = disableDisplayName;
    }


    public boolean getDisableDisplayName() {
        return disableDisplayName;
    }

    @Override
    public void setDatabaseType(String databaseType) {
        super.setDatabaseType(databaseType);
        // Keeps the properties object's type in step at once, which the MySQL option setters
        // depend on before getMonitoredDatabaseRegistrationProperties runs.
        monDbRegProps.setDatabaseType(DatabaseType.fromString(databaseType));
    }
}
