/*
 * Holds the mutable settings used to open a JDBC connection: database type and target, host, port,
 * and database or alternative identifiers. It also holds SSL settings, driver class and override
 * URL, socket timeout, validation flags, and two string maps of extra and driver properties.
 * Credentials are never stored; a supplier is invoked afresh by getCredentials, and getPassword,
 * getUserName and getFullUserName all go through it. Each fetch records the username in
 * lastUsername for toString. cloneProperties yields copies whose maps and validation attributes
 * change independently. getPrimaryPropertiesToString and toString give a short and a full text
 * summary.
 */
package com.zaltadex.ignite.common.jdbc.connection;

import com.zaltadex.idc.util.UserValidationAttributes;
import com.zaltadex.idc.util.ValidationAttributes;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.PropertiesUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * This class encapsulates the properties and other objects required to establish a JDBC
 * connection.
 */
@Deprecated
public class ConnectionProperties {

    /**
     * There is no setter, so this is fixed by the two-argument constructor and stays null with the
     * no-argument one. It chooses the separator in getAdditionalPropertiesAsString and which
     * identifier fields the summaries print.
     */
    private DatabaseType dbType;

    private ConnectionTarget target;

    private String host;
    private String port;
    private String databaseName;

    private String serviceName;
    private String oracleSID;
    private String oracleConnectString;

    // MySQL specific properties
    private String mySQLUserHost;

    /**
     * May be null, in which case getCredentials returns null without throwing. cloneProperties
     * shares this reference, so a copy draws credentials from the same source.
     */
    private Supplier<Credentials> credentialsSupplier;

    /**
     * The getter hands out this live map, so changes made through it affect this object. The
     * setter instead copies into a new HashMap, and a null argument makes that HashMap constructor
     * throw.
     */
    private Map<String, String> additionalProperties = new HashMap<>();
    private Map<String, String> jdbcDriverProperties = new HashMap<>();

    /**
     * Its setter leaves the field untouched when StringUtils.isEmpty reports the argument empty,
     * so a value once set cannot be cleared through the setter. The same holds for
     * overrideDriverClassName.
     */
    private String overrideUrl;
    private String overrideDriverClassName;

    private String sslMode;

    private String certificate;

    private String jdbcDriverClassName;

    /**
     * Default of 300 until setSocketTimeout is called; cloneProperties carries it over.
     */
    private int socketTimeout = 300;

    /**
     * Written only as a side effect of getCredentials and read only by toString. It therefore
     * shows the username from the most recent fetch, or null before the first fetch or when the
     * supplier gave nothing.
     */
    private String lastUsername;

    /**
     * setUserValidationAttributes stores the given reference without copying it, so caller and
     * object share it. toString, cloneProperties and every is/has check below dereference it, so
     * it must not be set to null.
     */
    private UserValidationAttributes userValidationAttributes = new UserValidationAttributes();

    private AuthenticationSchema authenticationScheme;

    private String jdbcDriverName;

    private boolean gmsaAuth;

    public String getJdbcDriverName() {
        return jdbcDriverName;
    }

    public void setJdbcDriverName(String jdbcDriverName) {
        this.jdbcDriverName = jdbcDriverName;
    }

    public ConnectionProperties() {

    }

    /**
     * The only way to set dbType and target. getAdditionalPropertiesAsString dereferences dbType,
     * so it needs an instance built this way.
     */
    public ConnectionProperties(DatabaseType dbType, ConnectionTarget target) {
        this.dbType = dbType;
        this.target = target;
    }

    /**
     * This is a shallow copy apart from userValidationAttributes and the additional and driver
     * property maps, which are copied into new maps. mySQLUserHost, jdbcDriverName and
     * lastUsername are not copied.
     */
    public ConnectionProperties cloneProperties() {
        final ConnectionProperties properties = new ConnectionProperties(dbType, target);

        properties.credentialsSupplier = credentialsSupplier;

        properties.host = host;
        properties.port = port;
        properties.databaseName = databaseName;
        properties.sslMode = sslMode;
        properties.certificate = certificate;
        properties.jdbcDriverClassName = jdbcDriverClassName;

        properties.serviceName = serviceName;
        properties.oracleSID = oracleSID;
        properties.oracleConnectString = oracleConnectString;
        properties.additionalProperties = new HashMap<>(additionalProperties);
        properties.jdbcDriverProperties = new HashMap<>(jdbcDriverProperties);

        // Goes through the setters, so a source value that StringUtils.isEmpty treats as empty
        // leaves the copy's field at its initial null.
        properties.setOverrideUrl(overrideUrl);
        properties.setOverrideDriverClassName(overrideDriverClassName);
        properties.socketTimeout = socketTimeout;
        properties.userValidationAttributes = userValidationAttributes.clone();
        properties.authenticationScheme = authenticationScheme;
        properties.gmsaAuth = gmsaAuth;

        return properties;
    }

    public Supplier<Credentials> getCredentialsSupplier() {
        return credentialsSupplier;
    }

    /**
     * Nothing is cached: every call runs the supplier again. If the supplier is null, or returns
     * null, the result and lastUsername are both null.
     */
    public Credentials getCredentials() {
        Credentials credentials = Optional.ofNullable(credentialsSupplier)
                .map(Supplier::get)
                .orElse(null);

        this.lastUsername = Optional.ofNullable(credentials)
                .map(Credentials::getUsername)
                .orElse(null);

        return credentials;
    }

    public void setCredentialsSupplier(Supplier<Credentials> credentialsSupplier) {
        this.credentialsSupplier = credentialsSupplier;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public String getOverrideUrl() {
        return overrideUrl;
    }

    public void setOverrideUrl(String overrideUrl) {
        if(!StringUtils.isEmpty(overrideUrl)) {
            this.overrideUrl = overrideUrl;
        }
    }

    public String getOverrideDriverClassName() {
        return overrideDriverClassName;
    }

    public void setOverrideDriverClassName(String overrideDriverClassName) {
        if(!StringUtils.isEmpty(overrideDriverClassName)) {
            this.overrideDriverClassName = overrideDriverClassName;
        }
    }

    public ConnectionTarget getConnectionTarget() {
        return target;
    }

    public DatabaseType getDatabaseType() {
        return dbType;
    }

    /**
     * getPassword, getUserName and getFullUserName each call getCredentials, so reading both
     * username and password invokes the supplier twice.
     */
    public String getPassword() {
        return CredentialsUtils.getPasswordString(getCredentials());
    }

    public String getUserName() {
        return getUser(getFullUserName());
    }

    public String getFullUserName() {
        return CredentialsUtils.getUsername(getCredentials());
    }

    public static String getUser(String username){
        if (username == null) return null;
        String parts[] = username.split("\\\\");
        if (parts.length == 2) username = parts[1];
        return username;
    }

    public static String getDomain(String username){
        if (StringUtils.isEmpty(username) || !username.contains("\\")) return null;
        String parts[] = username.split("\\\\");
        if(parts.length > 0){
            return parts[0];
        }
        return null;
    }

    public void setOracleConnectionString(String oracleConnectString) {
        this.oracleConnectString = oracleConnectString;
    }

    public String getOracleConnectionString() {
        return oracleConnectString;
    }

    public void setMySQLUserHost(String mySQLUserHost) {
        this.mySQLUserHost = mySQLUserHost;
    }

    public String getMySQLUserHost() {
        return mySQLUserHost;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getOracleSID() {
        return oracleSID;
    }

    public void setOracleSID(String oracleSID) {
        this.oracleSID = oracleSID;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getSslMode() {
        return sslMode;
    }

    public void setSslMode(String  sslMode) {
        this.sslMode = sslMode ;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public void setJdbcDriverClassName(String jdbcDriverClassName) {
        this.jdbcDriverClassName = jdbcDriverClassName;
    }

    @NotNull
    public Map<String, String> getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperties(@NotNull Map<String, String> properties) {
        additionalProperties = new HashMap<>(properties);
    }

    /**
     * A duplicate key replaces the earlier value; the same applies to addJdbcDriverProperty.
     */
    public void addAdditionalProperty(String key, String value) {
        additionalProperties.put(key, value);
    }

    /**
     * Returns the value that was removed, or null if the key was absent.
     */
    public String removeAdditionalProperty(String key) {
        return additionalProperties.remove(key);
    }

    /**
     * Method for getting additional properties with a standard separator for database type.
     *
     * @return String with key value pair of additional properties separated according to DatabaseType.
     */
    @NotNull
    public String getAdditionalPropertiesAsString() {
        // Entries are sorted by key, so the text does not depend on HashMap iteration order. For
        // example, with a separator of ";", {b=2, a=1} gives "a=1;b=2". An empty map gives an
        // empty string.
        final String propertySeparator = dbType.getPropertySeparator();
        return additionalProperties.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(propertySeparator));
    }

    @NotNull
    public Map<String, String> getJdbcDriverProperties() {
        return jdbcDriverProperties;
    }

    public void setJdbcDriverProperties(@NotNull Map<String, String> properties) {
        jdbcDriverProperties = new HashMap<>(properties);
    }

    public void addJdbcDriverProperty(String key, String value) {
        jdbcDriverProperties.put(key, value);
    }

    public void removeJdbcDriverProperty(String key) {
        jdbcDriverProperties.remove(key);
    }

    public void setUserValidationAttributes(UserValidationAttributes userValidationAttributes) {
        this.userValidationAttributes = userValidationAttributes;
    }

    private UserValidationAttributes getUserValidationAttributes() {
        return userValidationAttributes;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    /**
     * For the ORACLE type, only the first non-null of service name, SID and connect string is
     * printed, and nothing is added if all three are null. Other types always print the database
     * name, even when it is null.
     */
    public String getPrimaryPropertiesToString() {
        final StringBuilder builder = new StringBuilder();

        builder.append("databaseType=").append(this.dbType);
        builder.append(",host=").append(this.host);
        builder.append(",port=").append(this.port);
        builder.append(",jdbcDriverClassName=").append(this.jdbcDriverClassName);

        if (dbType == DatabaseType.ORACLE) {
            if (serviceName != null) {
                builder.append(",serviceName=").append(this.serviceName);
            } else if (oracleSID != null) {
                builder.append(",SID=").append(this.oracleSID);
            } else if (oracleConnectString != null) {
                builder.append(",connectString=").append(oracleConnectString);
            }
        } else {
            builder.append(",database=").append(this.databaseName);
        }

        return builder.toString();
    }

    @Override
    public String toString() {
        // Unlike getPrimaryPropertiesToString, this prints all three identifiers for ORACLE, nulls
        // included. It never calls the supplier; it shows only lastUsername. Both maps pass
        // through PropertiesUtils.sanitizePasswords before being appended.
        final StringBuilder builder = new StringBuilder();

        builder.append("Connection Properties [databaseType=").append(this.dbType);
        builder.append(",source=").append(this.target);
        builder.append(",host=").append(this.host);
        builder.append(",port=").append(this.port);
        builder.append(",jdbcDriverClassName=").append(this.jdbcDriverClassName);

        if (dbType == DatabaseType.ORACLE) {
            builder.append(",serviceName=").append(this.serviceName);
            builder.append(",SID=").append(this.oracleSID);
            builder.append(",connString=").append(this.oracleConnectString);
        } else {
            builder.append(",databaseName=").append(this.databaseName);
        }

        builder.append(",lastUsername=").append(this.lastUsername);
        builder.append(",overrideUrl=").append(overrideUrl);
        builder.append(",socketTimeout=").append(socketTimeout);
        // Each map and the validation attributes get a bracketed section only when non-empty, so
        // empty ones leave no trace in the output.
        if (!additionalProperties.isEmpty()) {
            builder.append(",additionalProperties [");
            builder.append(PropertiesUtils.sanitizePasswords(additionalProperties));
            builder.append(']');
        }
        if (!jdbcDriverProperties.isEmpty()) {
            builder.append(",jdbcDriverProperties [");
            builder.append(PropertiesUtils.sanitizePasswords(jdbcDriverProperties));
            builder.append(']');
        }
        if(userValidationAttributes.size() > 0) {
            builder.append(", userValidationAttributes [");
            builder.append(userValidationAttributes);
            builder.append(']');
        }

        builder.append(']');

        return builder.toString();
    }

    /**
     * Convenience methods for checking DB engine attributes.
     */

    public boolean isAmazonRDS() {
        // Each check below reads the shared userValidationAttributes and is true only when that
        // set contains the named attribute.
        return userValidationAttributes.contains(ValidationAttributes.AMAZON_RDS);
    }

    public boolean isOnAzure() {
        return userValidationAttributes.contains(ValidationAttributes.ON_AZURE);
    }

    public boolean isGoogleCloud() {
        return userValidationAttributes.contains(ValidationAttributes.GOOGLE_CLOUD);
    }

    public boolean isRepoint() {
        return userValidationAttributes.contains(ValidationAttributes.REPOINT_WIZARD);
    }

    public boolean isCreateRepository() {
        return userValidationAttributes.contains(ValidationAttributes.CREATE_REPO_WIZARD);
    }

    public boolean hasAdminUser() {
        return userValidationAttributes.contains(ValidationAttributes.ADMIN_USER_AVAILABLE);
    }

    public AuthenticationSchema getAuthenticationScheme() {
        return authenticationScheme;
    }

    public void setAuthenticationScheme(AuthenticationSchema authenticationScheme) {
        this.authenticationScheme = authenticationScheme;
    }

    public boolean isGmsaAuth() {
        return gmsaAuth;
    }

    public void setGmsaAuth(boolean gmsaAuth) {
        this.gmsaAuth = gmsaAuth;
    }
}
