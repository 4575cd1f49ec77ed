package com.zaltadex.iwc.core.properties;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.DatabaseSecurityModel;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Database properties
 *
 */
public class DatabaseProperties {
    // Identifation properties
    private Integer id;
    private String displayName;
    private DatabaseType dbType;
    private String rawVersionString;
    private DatabaseVersion databaseVersion;
    private String editionString;
    private String instanceName;
    private String hostName;
    private String machineName;
    private String groupId;
    private boolean monitoringEnabled;
    private boolean alertingEnabled = true;
    private boolean trendingEnabled = true;
    private String serverProperties;
    private DatabaseSecurityModel securityModel;
    // Configuration properties
    private boolean oracleEBusinessEnabled;
    private String oracleDatabaseName;
    private String oracleConnectionString;
    private String port;
    private String defaultDatabase;
    private String serviceName;
    private String oracleSID;
    private String encryptedAdditionalProperties;
    @NotNull
    private Map<String, String> additionalConnectionProperties = Map.of();
    @NotNull
    private Map<String, String> jdbcConnectionProperties = Map.of();
    private String jdbcDriverClassName;
    private String ipAddress;
    private Long virtualMachineId;
    private String virtualMachineName;
    private AuthenticationSchema authenticationSchema;
    private String sslMode;
    private boolean gmsaAuth;

    /**
     * This constructor leaves id null, and equals then treats such an instance as equal only to
     * another instance with a null id.
     */
    private DatabaseProperties() {

    }

    public DatabaseProperties(Integer id, String displayName, String databaseTypeName) {
        this.id = id;
        this.displayName = displayName;
        this.dbType = DatabaseType.fromString(databaseTypeName);
    }

    /**
     * @param port the port to set
     */
    public void setPort(String port) {
        // Only values that parse as an int are stored. Null, empty or non-numeric input is
        // silently ignored and the previous port is kept. For example, "1521" is stored but "abc"
        // leaves the port unchanged.
        try {
            // make sure the port is an integer value
            Integer.parseInt(port);
            this.port = port;
        } catch (NumberFormatException e) {
        }
    }

    /**
     * @return the port
     */
    public String getPort() {
        return port;
    }

    public void setOracleDatabaseName(String oracleDatabaseName) {
        this.oracleDatabaseName = oracleDatabaseName;
    }

    public String getOracleDatabaseName() {
        return oracleDatabaseName;
    }

    public void setDefaultDatabaseOrServiceName(String defaultDatabase) {
        // For Oracle, the value goes to serviceName, and the placeholder "Not Applicable" is
        // skipped so an existing service name is not overwritten. Other types store it as
        // defaultDatabase.
        if (this.dbType == DatabaseType.ORACLE) {
            // if the serviceName is not
            // defined, it is set to the string
            // "Not Applicable"
            if (!"Not Applicable".equals(defaultDatabase)) {
                this.serviceName = defaultDatabase;
            }
        } else {
            this.defaultDatabase = defaultDatabase;
        }
    }

    /**
     * @param defaultDatabase the defaultDatabase to set
     */
    public void setDefaultDatabase(String defaultDatabase) {
        this.defaultDatabase = defaultDatabase;
    }

    /**
     * @return the defaultDatabase
     */
    public String getDefaultDatabase() {
        return defaultDatabase;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public void setOracleSID(String oracleSID) {
        this.oracleSID = oracleSID;
    }

    public String getOracleSID() {
        return this.oracleSID;
    }

    public boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    public void setMonitoringEnabled(boolean monitoringEnabled) {
        this.monitoringEnabled = monitoringEnabled;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Integer getId() {
        return id;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public DatabaseType getDatabaseType() {
        return dbType;
    }

    public DatabaseVersion getDatabaseVersion() {
        return databaseVersion;
    }

    public String getEditionString() {
        return editionString;
    }

    public void setEditionString(String editionString) {
        this.editionString = editionString;
    }

    public void setSecurityModel(String securityModelName) {
        securityModel = DatabaseSecurityModel.fromString(securityModelName);
    }

    public DatabaseSecurityModel getSecurityModel() {
        return securityModel;
    }

    public boolean getUsesDBASecurityModel() {
        return (securityModel == DatabaseSecurityModel.DBA);
    }

    /**
     * @param oracleConnectionString
     *            the oracleConnectionString to set
     */
    public void setOracleConnectionString(String oracleConnectionString) {
        this.oracleConnectionString = oracleConnectionString;
    }

    /**
     * @return the oracleConnectionString
     */
    public String getOracleConnectionString() {
        // An Oracle connection string that was set is hidden for non-Oracle types, which always
        // get null here.
        return (dbType == DatabaseType.ORACLE) ? oracleConnectionString : null;
    }

    public void setVersionString(String versionString) {

        // Null, empty or unchanged input is ignored, so databaseVersion is rebuilt only when the
        // raw string actually changes.
        if (versionString != null && !(versionString.isEmpty()) && !versionString.equals(rawVersionString)) {
            // Update version instance
            rawVersionString = versionString;
            if (dbType == DatabaseType.DB2) {
                /*
                 * Set version using the fixed pack date if available, e.g.
                 * "SQL11030 FixPak 208". Though there is an ellipsis in this
                 * process it is the best way to facilitate specific checks on
                 * "DB2 10", "DB2 10.1" and "DB2 10.5" (without the fix packs
                 * such minor versions lose their validity).
                 */
                String[] versionStringParts = versionString.split(" FixPak ");
                // This keeps the text before " FixPak " as the version. For example, "SQL11030
                // FixPak 208" gives version "SQL11030" and fix pack "208". Without the marker, the
                // fix pack stays null.
                String rawDB2Version = versionStringParts[0].trim();
                String db2FixPackDate = null;
                if (versionStringParts.length > 1) {
                    try {
                        db2FixPackDate = versionStringParts[1].trim();
                    } catch (Exception e) {
                        // Eat an exception tidying up the version string
                    }
                }
                // Configure DatabaseVersion instance
                databaseVersion = new DatabaseVersion(DatabaseType.DB2, rawDB2Version, db2FixPackDate);
            } else {
                // Configure DatabaseVersion instance
                databaseVersion = new DatabaseVersion(dbType, rawVersionString);
            }
        }

    }

    public String getServerProperties() {
        return serverProperties;
    }

    public void setServerProperties(String serverProperties) {
        String validatedServerProperties = null;
        // Values of length 2 or less, such as "{}", are stored as null rather than as an empty
        // value.
        if (serverProperties != null && serverProperties.length() > 2) {
            validatedServerProperties = serverProperties;
        }
        this.serverProperties = validatedServerProperties;
    }

    /**
     * @return the machineName
     */
    public String getMachineName() {
    	// This falls back to hostName when no machine name has been set.
    	return machineName != null ? machineName : hostName;
    }

    /**
     * @param machineName the machineName to set
     */
    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public void setAlertingEnabled(boolean alertingEnabled) {
        this.alertingEnabled = alertingEnabled;
    }

    public boolean isAlertingEnabled() {
        return alertingEnabled;
    }

    public void setTrendingEnabled(boolean trendingEnabled) {
        this.trendingEnabled = trendingEnabled;
    }

    public boolean isTrendingEnabled() {
        return trendingEnabled;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on id. Two instances with a null id are equal.
        return (o instanceof DatabaseProperties) && Objects.equals(getId(), ((DatabaseProperties) o).getId());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashing uses only id, matching equals, and a null id hashes to 31.
        result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
        return result;
    }

    // Oracle only
    // --

    public boolean isOracleEBusinessEnabled() {
        return oracleEBusinessEnabled;
    }

    public void setOracleEBusinessEnabled(boolean oracleEBusinessEnabled) {
        this.oracleEBusinessEnabled = oracleEBusinessEnabled;
    }

    // --

    public void setAdditionalConnectionProperties(@NotNull Map<String, String> value) {
        // Setting the map form clears any raw serialized value kept earlier, so the getter then
        // serializes this map instead.
        additionalConnectionProperties = value;
        encryptedAdditionalProperties = null;
    }

    @NotNull
    public Map<String, String> getAdditionalConnectionProperties() {
        return additionalConnectionProperties;
    }

    /**
     * Returns additional connection properties serialized in the legacy format, unless a raw
     * value that could not be deserialized was set.
     */
    public String getEncryptedAdditionalProperties() {
        // A raw value that could not be deserialized takes precedence and is returned unchanged.
        // Otherwise the current map is serialized, so an empty map yields whatever JdbcUtils
        // produces for no properties.
        return encryptedAdditionalProperties == null ? JdbcUtils.serializeProperties(additionalConnectionProperties)
                : encryptedAdditionalProperties;
    }

    /**
     * UI sets additional connection properties in the serialized form using the legacy format.
     * This method will deserialize those to the map form as used by the rest of the application.
     * <p>
     * If nothing could be deserialized, the given value is kept as is so that it is not lost.
     * <p>
     * See {@link #setAdditionalConnectionProperties} about the map form.
     *
     * @see #getEncryptedAdditionalProperties
     */
    public void setEncryptedAdditionalProperties(String encryptedAdditionalProperties) {

        Map<String, String> deserialized = JdbcUtils.deserializeProperties(encryptedAdditionalProperties);

        // An empty deserialization result keeps the raw string and empties the map. A
        // non-empty result replaces the map and drops the raw string.
        if (deserialized.isEmpty()) {

            this.encryptedAdditionalProperties = encryptedAdditionalProperties;
            this.additionalConnectionProperties = deserialized;

        } else {

            this.encryptedAdditionalProperties = null;
            this.additionalConnectionProperties = deserialized;
        }
    }

    /**
     * The map is stored by reference, with no copy made.
     */
    public void setJdbcConnectionProperties(@NotNull Map<String, String> value) {
        jdbcConnectionProperties = value;
    }

    @NotNull
    public Map<String, String> getJdbcConnectionProperties() {
        return jdbcConnectionProperties;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public void setJdbcDriverClassName(String jdbcDriverClassName) {
        this.jdbcDriverClassName = jdbcDriverClassName;
    }

    public void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    /**
     * @param virtualMachineId the virtual machine ID to set
     */
    public void setVirtualMachineId(Long virtualMachineId) {
        this.virtualMachineId = virtualMachineId;
    }

    /**
     * @return the virtual machine ID
     */
    public Long getVirtualMachineId() {
        return virtualMachineId;
    }

    /**
     * @param virtualMachineName the virtual machine name to set
     */
    public void setVirtualMachineName(String virtualMachineName) {
        this.virtualMachineName = virtualMachineName;
    }

    /**
     * @return the virtual machine name
     */
    public String getVirtualMachineName() {
        return virtualMachineName;
    }

    public AuthenticationSchema getAuthenticationSchema() {
        return authenticationSchema;
    }

    public void setAuthenticationSchema(AuthenticationSchema authenticationSchema) {
        this.authenticationSchema = authenticationSchema;
    }

    public String getSslMode() {
        return sslMode;
    }

    public void setSslMode(String sslMode) {
        this.sslMode = sslMode;
    }

    public boolean isGmsaAuth() {
        return gmsaAuth;
    }

    public void setGmsaAuth(boolean gmsaAuth) {
        this.gmsaAuth = gmsaAuth;
    }

}
