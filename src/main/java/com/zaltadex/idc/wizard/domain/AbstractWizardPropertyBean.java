/*
 * Holds the state a database registration wizard collects for one target: connection endpoint,
 * Oracle container and connect details, cloud flags, credentials and driver properties. Values go
 * in through setters, and a few methods derive results from them. setDatabaseType also seeds
 * securityModel and databaseName, so it must run before any explicit setSecurityModel or
 * setDatabaseName call, or it overwrites them. Subclasses supply getConnectionProperties. The
 * administrator and monitoring methods clone that result and attach credential suppliers, and for
 * SQL Server they adjust the authentication scheme from the user name. generateDatabaseName builds
 * a per-type registration name from the same fields.
 */
package com.zaltadex.idc.wizard.domain;

import com.zaltadex.idc.database.ag.AgUtils;
import com.zaltadex.idc.database.domain.DatabaseServerInfo;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.idc.wizard.action.WizardFormId;
import com.zaltadex.idc.wizard.domain.oracle.OracleInstanceCollection;
import com.zaltadex.idc.wizard.domain.oracle.SYSConnectionStatus;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.database.properties.domain.enums.SecurityModel;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Concrete subclasses must implement getConnectionProperties, because both credential-attaching
 * methods below call cloneProperties on its result.
 */
public abstract class AbstractWizardPropertyBean implements WizardPropertyBean, Serializable {

    @Override
    public String toString() {
        // Prints every field except adminPassword and monitoringPassword. certificate and
        // encryptedAdditionalProperties appear as stored, not as their getters would return them.
        return "AbstractWizardPropertyBean{" +
                "validationFlag=" + validationFlag +
                ", wizardFormId=" + wizardFormId +
                ", databaseID=" + databaseID +
                ", displayName='" + displayName + '\'' +
                ", containerId=" + containerId +
                ", containerName='" + containerName + '\'' +
                ", containerGUID='" + containerGUID + '\'' +
                ", isCdbAutoGroupAllowed=" + isCdbAutoGroupAllowed +
                ", host='" + host + '\'' +
                ", port='" + port + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", oracleSID='" + oracleSID + '\'' +
                ", oracleConnectDescriptor='" + oracleConnectDescriptor + '\'' +
                ", oracleConnectName='" + oracleConnectName + '\'' +
                ", oracleConnectionOption='" + oracleConnectionOption + '\'' +
                ", registrationUserType='" + registrationUserType + '\'' +
                ", createRepoUserType='" + createRepoUserType + '\'' +
                ", sslMode='" + sslMode + '\'' +
                ", certificate='" + certificate + '\'' +
                ", jdbcDriverClassName='" + jdbcDriverClassName + '\'' +
                ", oracleDatabaseInformation=" + oracleDatabaseInformation +
                ", databaseVersion=" + databaseVersion +
                ", databaseType=" + databaseType +
                ", instanceName='" + instanceName + '\'' +
                ", machineName='" + machineName + '\'' +
                ", agListenerName='" + agListenerName + '\'' +
                ", encryptedAdditionalProperties='" + encryptedAdditionalProperties + '\'' +
                ", additionalProperties=" + additionalProperties +
                ", jdbcDriverProperties=" + jdbcDriverProperties +
                ", dbServerInfo=" + dbServerInfo +
                ", oracleInstanceNumber=" + oracleInstanceNumber +
                ", oracleInstanceCollection=" + oracleInstanceCollection +
                ", oracleDatabaseName='" + oracleDatabaseName + '\'' +
                ", oracleDatabaseNumber=" + oracleDatabaseNumber +
                ", oracleDatabaseCreationDate=" + oracleDatabaseCreationDate +
                ", mySqlUserHost='" + mySqlUserHost + '\'' +
                ", amazonRDS=" + amazonRDS +
                ", onAzure=" + onAzure +
                ", googleCloud=" + googleCloud +
                ", securityModel=" + securityModel +
                ", databaseName='" + databaseName + '\'' +
                ", sysConnectionStatus=" + sysConnectionStatus +
                ", adminUserAvailable=" + adminUserAvailable +
                ", adminUser='" + adminUser + '\'' +
                ", monitoringUser='" + monitoringUser + '\'' +
                ", domain='" + domain + '\'' +
                ", authenticationSchema=" + authenticationSchema +
                ", isReadOnly=" + isReadOnly +
                ", isContainedUser=" + isContainedUser +
                ", isMassReg=" + isMassReg +
                ", credentialsQuery='" + credentialsQuery + '\'' +
                ", isRac=" + isRac +
                ", previousHostname='" + previousHostname + '\'' +
                ", gmsaAuth='" + gmsaAuth + '\'' +
                '}';
    }

    /**
     * Instances are Serializable, so changing this value makes earlier serialized forms fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1626086408395048586L;

    /**
     * Starts at 0 and returns to 0 through clearValidationFlag; this class only stores the value,
     * so its meaning comes from callers.
     */
    private int validationFlag = 0;
    /**
     * Default database name that setDatabaseType assigns for SQL Server, Azure SQL MI and Sybase.
     */
    private static final String DATABASE_MASTER = "master";

    /**
     * getOracleConnectionString compares against these option values; "direct" is also the initial
     * oracleConnectionOption and makes that method return null.
     */
    public static final String ORACLE_CONNECT_OPTION_DIRECT = "direct";
    public static final String ORACLE_CONNECT_OPTION_DESCRIPTOR = "descriptor";
    public static final String ORACLE_CONNECT_OPTION_NAMING = "name";
    /**
     * registrationUserType and createRepoUserType start with the same literals as the monitoring
     * and repository constants.
     */
    public static final String USER_TYPE_PRIVILEGED_STR = "privileged";
    public static final String USER_TYPE_MONITORING_STR = "monitoring";
    public static final String USER_TYPE_REPOSITORY_STR = "repository";

    private WizardFormId wizardFormId;

    private int databaseID;

    private String displayName;

    /**
     * isCDB, isSeed and isPDB read this id: 1 is a CDB, 2 the seed, and 3 or more a PDB; 0 or
     * negative values match none of them.
     */
    private Long containerId;// means if container exsit, if is null represent no container
    private String containerName;// if null represent no container
    private String containerGUID;//if null it represent no container

    private boolean isCdbAutoGroupAllowed = true;

    /**
     * Stored as text; generateDatabaseName joins port with the host or machine name for MySQL,
     * PostgreSQL and the default case.
     */
    private String host;
    private String port;
    private String serviceName;
    private String oracleSID;
    private String oracleConnectDescriptor;
    private String oracleConnectName;

    /**
     * Selected option of the three possible connection methods.
     */
    private String oracleConnectionOption = "direct";
    private String registrationUserType = "monitoring";
    private String createRepoUserType = "repository";

    private String sslMode;
    private String certificate;

    private String jdbcDriverClassName;

    /**
     * Kept only for callers; no method here reads it.
     */
    private DatabaseInformation oracleDatabaseInformation;

    private DatabaseVersion databaseVersion;

    private DatabaseType databaseType;

    private String instanceName;

    private String machineName;

    private String agListenerName;

    /** Not null only if additionalProperties was not deserialized upon setting */
    @Nullable
    private String encryptedAdditionalProperties;

    /** Holds the deserialized properties when encryptedAdditionalProperties is null */
    @NotNull
    private Map<String, String> additionalProperties = Map.of();

    @NotNull
    private Map<String, String> jdbcDriverProperties = Map.of();

    /**
     * Written through setLicenseInfo and read by getDatabaseServerInfo and getEditionString.
     */
    private DatabaseServerInfo dbServerInfo;

    private long oracleInstanceNumber = 0;

    private OracleInstanceCollection oracleInstanceCollection = null;

    /**
     * For a PDB, generateDatabaseName uses this instead of instanceName as the first part of the
     * Oracle name.
     */
    private String oracleDatabaseName;
    private long oracleDatabaseNumber;
    private long oracleDatabaseCreationDate;
    private String mySqlUserHost;

    private boolean amazonRDS;

    private boolean onAzure;

    private boolean googleCloud;

    /**
     * Remains UNKNOWN unless setDatabaseType picks a model for Oracle, DB2 or Sybase, or
     * setSecurityModel is called.
     */
    private SecurityModel securityModel = SecurityModel.UNKNOWN;

    /**
     * Set to "master" by setDatabaseType for SQL Server types; generateDatabaseName uses it for
     * Azure SQL DB and for the DB2 single-database suffix.
     */
    private String databaseName;

    /**
     * Protected, so subclasses can change it without the setter.
     */
    protected SYSConnectionStatus sysConnectionStatus = SYSConnectionStatus.UNKNOWN;

    // Indicates whether a separate administrator user is available as opposed to only monitoring user
    private boolean adminUserAvailable = true;
    /**
     * The credential lambdas read these fields each time the supplier runs, not when it is built,
     * so later setter calls change what an already returned ConnectionProperties supplies.
     */
    private String adminUser;
    private String adminPassword;
    private String monitoringUser;
    protected String monitoringPassword;
    private String domain;

    /**
     * Only read by updateSqlServerAuthenticationSchema, which changes the cloned connection
     * properties and never this field.
     */
    private AuthenticationSchema authenticationSchema;

    private boolean isReadOnly = false;

    private boolean isContainedUser = true;

    private boolean isMassReg = false;

    private String credentialsQuery;
    private boolean isRac;

    private String previousHostname;
    private boolean gmsaAuth;

    public String getCredentialsQuery() {
        return credentialsQuery;
    }

    public void setCredentialsQuery(String credentialsQuery) {
        // StringUtils.trim returns null for null, so a null query stays null; "  q  " is stored as
        // "q".
        this.credentialsQuery = StringUtils.trim(credentialsQuery);
    }


    /**
     * Assigns type-specific defaults, overwriting any earlier securityModel or databaseName:
     * Oracle gets NON_DBA, DB2 gets MIXED, SQL Server and Azure SQL MI get databaseName "master",
     * and SYBASE gets MIXED and then also "master", because its case continues into the SQL Server
     * case. A null argument throws NullPointerException from the enum switch.
     */
    public void setDatabaseType(DatabaseType databaseType) {
        switch (databaseType) {
            case ORACLE:
                securityModel = SecurityModel.NON_DBA;
                break;
            case DB2:
                securityModel = SecurityModel.MIXED;
                break;
            case SYBASE:
                securityModel = SecurityModel.MIXED;
            case SQLSERVER:
            case AZURESQLMI:
                databaseName = DATABASE_MASTER;
                break;
            case UNKNOWN:
                // Rejected before the field is assigned, so the previous databaseType stays in
                // place.
                throw new IllegalArgumentException("Database Type cannot be Unknown.");
            default:
                break;
        }
        this.databaseType = databaseType;
    }

    public WizardFormId getWizardFormId() {
        return wizardFormId;
    }

    public void setWizardFormId(WizardFormId wizardFormId) {
        this.wizardFormId = wizardFormId;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    @Override
    public void clearValidationFlag() {
        validationFlag = 0;
    }

    @Override
    public int getValidationFlag() {
        return validationFlag;
    }

    @Override
    public void setValidationFlag(int validationFlag) {
        this.validationFlag = validationFlag;
    }

    public DatabaseVersion getDatabaseVersion() {
        return databaseVersion;
    }

    public void setDatabaseVersion(DatabaseVersion databaseVersion) {
        this.databaseVersion = databaseVersion;
    }

    /**
     * Returns an empty string rather than null when no version has been set.
     */
    public String getVersionString() {
        return databaseVersion == null ? "" : databaseVersion.getVersionString();
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public SecurityModel getSecurityModel() {
        return securityModel;
    }

    public void setSecurityModel(SecurityModel securityModel) {
        this.securityModel = securityModel;
    }

    /**
     * Server name and Oracle instance name share the instanceName field, so setting one changes
     * the other.
     */
    public String getServerName() {
        return instanceName;
    }

    public void setServerName(final String instanceName) {
        this.instanceName = instanceName;
    }

    public String getOracleSID() {
        return oracleSID;
    }

    public void setOracleSID(final String oracleSID) {
        this.oracleSID = oracleSID;
    }

    public String getOracleInstanceName() {
        return this.getServerName();
    }

    public void setOracleInstanceName(final String instanceName) {
        this.setServerName(instanceName);
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(final String machineName) {
        this.machineName = machineName;
    }

    public String getAgListenerName() {
        return agListenerName;
    }

    public void setAgListenerName(final String agListenerName) {
        this.agListenerName = agListenerName;
    }

    @NotNull
    public Map<String, String> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Nulling the raw string makes getEncryptedAdditionalProperties serialize this map from now
     * on. The map is stored as given.
     */
    public void setAdditionalProperties(@NotNull final Map<String, String> additionalProperties) {
        this.additionalProperties = additionalProperties;
        this.encryptedAdditionalProperties = null;
    }

    public String getEncryptedAdditionalProperties() {
        // Returns the kept raw string when the last setEncryptedAdditionalProperties call could
        // not turn it into entries; otherwise it serializes the current map.
        return encryptedAdditionalProperties == null ? JdbcUtils.serializeProperties(additionalProperties) : encryptedAdditionalProperties;
    }

    /**
     * Keeps exactly one form authoritative. If the text yields entries such as {a=b}, the map
     * replaces additionalProperties and the raw string is dropped. If it yields no entries, the
     * text is kept verbatim and additionalProperties keeps whatever it held before.
     */
    public void setEncryptedAdditionalProperties(String encryptedAdditionalProperties) {
        Map<String, String> of = JdbcUtils.deserializeProperties(encryptedAdditionalProperties);
        if (of.isEmpty()) {
            this.encryptedAdditionalProperties = encryptedAdditionalProperties;
        } else {
            this.encryptedAdditionalProperties = null;
            this.additionalProperties = of;
        }
    }

    @NotNull
    public Map<String, String> getJdbcDriverProperties() {
        return jdbcDriverProperties;
    }

    public void setJdbcDriverProperties(@NotNull Map<String, String> jdbcDriverProperties) {
        this.jdbcDriverProperties = jdbcDriverProperties;
    }

    public DatabaseServerInfo getDatabaseServerInfo() {
        return dbServerInfo;
    }

    /**
     * Despite its name, this is the only writer of dbServerInfo, which getDatabaseServerInfo
     * returns.
     */
    public void setLicenseInfo(final DatabaseServerInfo dbServerInfo) {
        this.dbServerInfo = dbServerInfo;
    }

    /**
     * Returns an empty string when no server info has been set.
     */
    public String getEditionString() {
        return dbServerInfo == null ? "" : dbServerInfo.getEditionString();
    }

    public int getDatabaseID() {
        return databaseID;
    }

    public void setDatabaseID(int databaseID) {
        this.databaseID = databaseID;
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(final String port) {
        this.port = port;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(final String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Another accessor pair for oracleSID, equivalent to getOracleSID and setOracleSID.
     */
    public String getSID() {
        return oracleSID;
    }

    public void setSID(final String oracleSID) {
        this.oracleSID = oracleSID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getOracleInstanceNumber() {
        return oracleInstanceNumber;
    }

    public void setOracleInstanceNumber(final long oracleInstanceNumber) {
        this.oracleInstanceNumber = oracleInstanceNumber;
    }


    public DatabaseInformation getOracleDatabaseInformation() {
        return oracleDatabaseInformation;
    }

    public void setOracleDatabaseInformation(final DatabaseInformation oracleDatabaseInformation) {
        this.oracleDatabaseInformation = oracleDatabaseInformation;
    }

    /**
     * Must not return null, because getConnectionPropertiesForAdministrator and
     * getConnectionPropertiesForMonitoringUser call cloneProperties on the result.
     */
    public abstract ConnectionProperties getConnectionProperties();

    public void setConnectionProperties(ConnectionProperties connectionProperties) {
    }

    public OracleInstanceCollection getOracleInstanceCollection() {
        return oracleInstanceCollection;
    }

    public void setOracleInstanceCollection(
            final OracleInstanceCollection oracleInstanceCollection) {
        this.oracleInstanceCollection = oracleInstanceCollection;
    }

    public String getSslMode() {
        return sslMode;
    }

    public void setSslMode(String sslMode) {
        this.sslMode = sslMode;
    }

    /**
     * Percent-encoded values are decoded as UTF-8 on every read while the field keeps the encoded
     * text. For example, "a%2Bb" is returned as "a+b", and a malformed escape makes URLDecoder
     * throw IllegalArgumentException. Values without '%' are returned unchanged, so a literal '+'
     * survives.
     */
    public String getCertificate() {
        if (com.zaltadex.ignite.common.utils.StringUtils.isNotEmpty(certificate) && certificate.contains("%")) {
            return URLDecoder.decode(certificate, StandardCharsets.UTF_8);
        }
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public void setJdbcDriverClassName(String jdbcDriverClassName) {
        this.jdbcDriverClassName = jdbcDriverClassName;
    }

    /**
     * Builds the registration name per database type, starting from "INVALID" when the needed
     * fields are missing. Except for the SQL Server availability group case, the result is
     * upper-cased at the end. A null databaseType throws NullPointerException at the switch.
     */
    public String generateDatabaseName(IgniteParameterService configParamService) {
        String name = "INVALID";
        boolean forceUpperCase = true;
        switch (this.getDatabaseType()) {
            case ORACLE:
                // The local copy shadows the field so a PDB can swap in oracleDatabaseName. For
                // example, instance "orcl" on machine "host1" gives "ORCL_HOST1".
                String instanceName = this.instanceName;
                if (isPDB()) {
                    // for a PDB, use the PDB name itself
                    instanceName = this.oracleDatabaseName;
                }
                if (instanceName != null && this.machineName != null) {
                    name = instanceName + "_" + this.machineName;
                }
                break;
            case SQLSERVER:
                // A listener name hands naming to AgUtils and turns off upper-casing, so that
                // result keeps its case.
                if (this.agListenerName != null) {
                    name = AgUtils.generateDatabaseNameForListener(this.instanceName, this.agListenerName, this.databaseID);
                    forceUpperCase = false;
                } else {
                    if (this.instanceName != null) {
                        name = this.instanceName;
                    }
                }
                break;
            case AZURESQLMI:
                if (this.instanceName != null) {
                    name = this.instanceName;
                }
                break;
            // Keeps only the first DNS label of the server name. For example, databaseName "db1"
            // on "srv.example.net" gives "db1@srv", which the final upper-casing turns into
            // "DB1@SRV".
            case AZURESQLDB:
                if (this.instanceName != null && this.getDatabaseName() != null) {
                    String azureSqlDbInstanceName = this.instanceName;
                    if (azureSqlDbInstanceName.contains(".")) {
                        azureSqlDbInstanceName = azureSqlDbInstanceName.substring(0, azureSqlDbInstanceName.indexOf('.'));
                    }
                    name = this.getDatabaseName() + "@" + azureSqlDbInstanceName.toLowerCase();
                }
                break;
            case MYSQL:
                // Prefers machineName over instanceName, and both need a non-empty port. For
                // example, machine "box" and port "3306" give "BOX:3306".
                if (!com.zaltadex.ignite.common.utils.StringUtils.isEmpty(this.machineName)
                        && !com.zaltadex.ignite.common.utils.StringUtils.isEmpty(this.port)) {
                    name = this.machineName + ":" + this.port;
                } else if (!com.zaltadex.ignite.common.utils.StringUtils.isEmpty(this.instanceName)
                        && !com.zaltadex.ignite.common.utils.StringUtils.isEmpty(this.port)) {
                    name = this.instanceName + ":" + this.port;
                }
                break;
            case POSTGRESQL:
                // Nothing is checked here, so a missing host becomes the text "null", for example
                // "NULL:5432".
                name = this.host + ":" + port;
                break;
            default:
                if (!com.zaltadex.ignite.common.utils.StringUtils.isEmpty(this.machineName)
                        && !com.zaltadex.ignite.common.utils.StringUtils.isEmpty(this.port)) {
                    name = this.machineName + ":" + this.port;
                }
                // In DB2 single-database mode the suffix is added even when the name is still
                // "INVALID". For example, databaseName "sample" gives "INVALID\SAMPLE".
                if (this.getDatabaseType() == DatabaseType.DB2 && Db2Utils.isDb2MonitorSingleDatabase(configParamService)) {
                    name = name + "\\" + this.getDatabaseName();
                }
        }
        // Upper-casing comes last, so it also covers suffixes added above, such as the DB2
        // database name.
        if (forceUpperCase) {
            name = name.toUpperCase();
        }
        return name;
    }

    public SYSConnectionStatus getSYSConnectionStatus() {
        return sysConnectionStatus;
    }

    public void setSYSConnectionStatus(SYSConnectionStatus sysConnectionStatus) {
        this.sysConnectionStatus = sysConnectionStatus;
    }

    public String getOracleDatabaseName() {
        return oracleDatabaseName;
    }

    public void setOracleDatabaseName(final String oracleDatabaseName) {
        this.oracleDatabaseName = oracleDatabaseName;
    }

    public long getOracleDatabaseNumber() {
        return oracleDatabaseNumber;
    }

    public void setOracleDatabaseNumber(final long oracleDatabaseNumber) {
        this.oracleDatabaseNumber = oracleDatabaseNumber;
    }

    public long getOracleDatabaseCreationDate() {
        return oracleDatabaseCreationDate;
    }

    public void setOracleDatabaseCreationDate(
            final long oracleDatabaseCreationDate) {
        this.oracleDatabaseCreationDate = oracleDatabaseCreationDate;
    }

    public String getmySqlUserHost() {
        return mySqlUserHost;
    }

    public void setmySqlUserHost(String mySqlUserHost) {
        this.mySqlUserHost = mySqlUserHost;
    }

    //get the connection properties with the current Credentials
    public ConnectionProperties getConnectionPropertiesForAdministrator(Supplier<Credentials> credentials) {
        // Works on a clone, so the template from getConnectionProperties is never changed. A
        // caller-supplied supplier wins and skips the authentication scheme adjustment. Otherwise
        // admin credentials are used only when the clone reports an admin user; the
        // adminUserAvailable field is not consulted here.
        final ConnectionProperties connectionProperties = getConnectionProperties().cloneProperties();
        if (credentials != null) {
            connectionProperties.setCredentialsSupplier(credentials);
            return connectionProperties;
        }
        if (connectionProperties.hasAdminUser()) {
            connectionProperties.setCredentialsSupplier(() -> new CredentialsImpl(adminUser, adminPassword));

            updateSqlServerAuthenticationSchema(connectionProperties, adminUser);

            return connectionProperties;
        }
        //If there is no admin user, it will be default to monitor user
        return getConnectionPropertiesForMonitoringUser(null);
    }

    //get the connection properties with the monitor Credentials
    public ConnectionProperties getConnectionPropertiesForMonitoringUser(Supplier<Credentials> credentials) {
        // Same pattern as the administrator method: a caller-supplied supplier bypasses the stored
        // monitoring credentials and the SQL Server scheme adjustment.
        final ConnectionProperties connectionProperties = getConnectionProperties().cloneProperties();
        if (credentials != null) {
            connectionProperties.setCredentialsSupplier(credentials);
            return connectionProperties;
        }

        //Default to monitoring user
        connectionProperties.setCredentialsSupplier(() -> new CredentialsImpl(monitoringUser, monitoringPassword));

        updateSqlServerAuthenticationSchema(connectionProperties, monitoringUser);

        return connectionProperties;
    }

    /**
     * Applies only when databaseType is SQLSERVER, not Azure SQL MI, and the user name is
     * non-null. With PASSWORD and a user like "DOMAIN\svc" the clone switches to
     * WINDOWS_AUTHENTICATION. With WINDOWS_AUTHENTICATION and a user like "sa" it switches to
     * PASSWORD. Any other scheme is left unchanged.
     */
    private void updateSqlServerAuthenticationSchema(ConnectionProperties connectionProperties, String userName) {
        if (databaseType == DatabaseType.SQLSERVER && userName != null) {
            // if user name contains domain or host name but auth schema is "Password" we should change auth schema to "Windows"
            // and opposite
            if (authenticationSchema == AuthenticationSchema.PASSWORD && userName.contains("\\")) {
                connectionProperties.setAuthenticationScheme(AuthenticationSchema.WINDOWS_AUTHENTICATION);
            } else if (authenticationSchema == AuthenticationSchema.WINDOWS_AUTHENTICATION && !userName.contains("\\")) {
                connectionProperties.setAuthenticationScheme(AuthenticationSchema.PASSWORD);
            }
        }
    }

    public String getMonitoringUser() {
        return monitoringUser;
    }

    public void setMonitoringUser(final String monitoringUser) {
        this.monitoringUser = monitoringUser;
    }

    public String getMonitoringPassword() {
        return monitoringPassword;
    }

    public void setMonitoringPassword(final String monitoringPassword) {
        this.monitoringPassword = monitoringPassword;
    }

    public void setAdministratorPassword(String password) {
        this.adminPassword = password;
    }

    public String getAdministratorPassword() {
        return adminPassword;
    }

    public String getAdministratorUser() {
        return adminUser;
    }

    public void setAdministratorUser(String adminUser) {
        this.adminUser = adminUser;
    }

    public String getOracleConnectDescriptor() {
        return oracleConnectDescriptor;
    }

    public void setOracleConnectDescriptor(String oracleConnectDescriptor) {
        this.oracleConnectDescriptor = oracleConnectDescriptor;
    }

    public String getOracleConnectName() {
        return oracleConnectName;
    }

    public void setOracleConnectName(String oracleConnectName) {
        this.oracleConnectName = oracleConnectName;
    }

    public String getOracleConnectionOption() {
        return oracleConnectionOption;
    }

    public void setOracleConnectionOption(String oracleConnectionOption) {
        this.oracleConnectionOption = oracleConnectionOption;
    }

    public String getRegistrationUserType() {
        return registrationUserType;
    }

    public void setRegistrationUserType(String registrationUserType) {
        this.registrationUserType = registrationUserType;
    }

    public String getCreateRepoUserType() {
        return createRepoUserType;
    }

    public void setCreateRepoUserType(String createRepoUserType) {
        this.createRepoUserType = createRepoUserType;
    }

    public boolean getAdminUserAvailable() {
        return adminUserAvailable;
    }

    public void setAdminUserAvailable(boolean adminUserAvailable) {
        this.adminUserAvailable = adminUserAvailable;
    }

    /**
     * Returns the descriptor or the connect name for those options, and null for "direct", for
     * null and for any other value. Calling equals on the constants keeps a null option from
     * throwing.
     */
    public String getOracleConnectionString() {
        if (ORACLE_CONNECT_OPTION_DESCRIPTOR.equals(oracleConnectionOption)) {
            return oracleConnectDescriptor;
        }
        if (ORACLE_CONNECT_OPTION_NAMING.equals(oracleConnectionOption)) {
            return oracleConnectName;
        }
        return null;
    }

    public boolean isAmazonRDS() {
        return amazonRDS;
    }

    public void setAmazonRDS(boolean amazonRDS) {
        this.amazonRDS = amazonRDS;
    }

    public boolean isOnAzure() {
        return onAzure;
    }

    public void setOnAzure(boolean onAzure) {
        this.onAzure = onAzure;
    }

    public boolean isGoogleCloud() {
        return googleCloud;
    }

    public void setGoogleCloud(boolean googleCloud) {
        this.googleCloud = googleCloud;
    }

    /**
     * For SQL Server, major version 11 or higher qualifies: 10 gives false and 11 gives true. This
     * assumes a version has been set, since a null databaseVersion throws NullPointerException.
     */
    public boolean isAGSupportedForVersion() {
        if (getDatabaseType() != DatabaseType.SQLSERVER) {
            return false;
        }

        if (getDatabaseVersion().getMajorVersionNumber() >= 11) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Also requires major version 13 or higher, so a SQL Server at version 12 supports AGs but not
     * distributed AGs.
     */
    public boolean isDistributedAGsSupportedForVersion() {
        if (isAGSupportedForVersion() && getDatabaseVersion().getMajorVersionNumber() >= 13) {
            return true;
        } else {
            return false;
        }
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public Long getContainerId() {
        return containerId;
    }

    public void setContainerId(Long containerId) {
        this.containerId = containerId;
    }

    public String getContainerGUID() {
        return containerGUID;
    }

    public void setContainerGUID(String containerGUID) {
        this.containerGUID = containerGUID;
    }

    /**
     * A null container id makes all three container checks false.
     */
    public boolean isPDB() {
        return containerId != null && containerId >= 3;
    }

    public boolean isCDB() {
        return containerId != null && containerId == 1;
    }

    public boolean isSeed() {
        return containerId != null && containerId == 2;
    }

    public boolean isCdbAutoGroupAllowed() {
        return this.isCdbAutoGroupAllowed;
    }

    public void setIsCdbAutoGroupAllowed(boolean isCdbAutoGroupAllowed) {
        this.isCdbAutoGroupAllowed = isCdbAutoGroupAllowed;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    public void setAuthenticationSchema(AuthenticationSchema authenticationSchema) {
        this.authenticationSchema = authenticationSchema;
    }

    public AuthenticationSchema getAuthenticationSchema() {
        return authenticationSchema;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.isReadOnly = readOnly;
    }

    public boolean isContainedUser() {
        return isContainedUser;
    }

    public void setContainedUser(boolean containedUser) {
        this.isContainedUser = containedUser;
    }

    public boolean isMassReg() {
        return isMassReg;
    }

    public void setMassReg(boolean massReg) {
        this.isMassReg = massReg;
    }

    public boolean isRac() {
        return isRac;
    }

    public void setRac(boolean isRac) {
        this.isRac = isRac;
    }

    public String getPreviousHostname() {
        return previousHostname;
    }

    public void setPreviousHostname(String previousHostname) {
        this.previousHostname = previousHostname;
    }

    public boolean isGmsaAuth() {
        return gmsaAuth;
    }

    public void setGmsaAuth(boolean gmsaAuth) {
        this.gmsaAuth = gmsaAuth;
    }
}
