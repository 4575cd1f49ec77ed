package com.zaltadex.ignite.common.jdbc.connection;

import com.telletix.dpa.connection.jdbc.domain.JdbcDriver;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.RepoCredentialsSupplier;
import com.telletix.dpa.database.oracle.properties.OracleLdapProperties;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.database.MonitoredDatabasePropertyProvider;
import com.zaltadex.ignite.common.jdbc.CommonJdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.JDBCDriverNotFoundException;
import com.zaltadex.ignite.common.jdbc.datasource.MonitoredDatabaseSingleConnectionDataSource;
import com.zaltadex.ignite.common.jdbc.datasource.PropertySupportingSingleConnectionDataSource;
import com.zaltadex.ignite.common.jdbc.datasource.RepositorySingleConnectionDataSource;
import com.zaltadex.ignite.common.jdbc.exceptions.ConnectionExceptionTranslator;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.zaltadex.ignite.common.jdbc.exceptions.DatasourceValidationException;
import com.zaltadex.ignite.common.jdbc.exceptions.MonitoredDatabaseConnectionException;
import com.zaltadex.ignite.common.jdbc.oracle.OracleNameResolutionProperties;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.RepositoryProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Builds JDBC URLs, connection properties and single-connection data sources for monitored
 * databases and the repository, and holds the driver choices made by system properties.
 */
public class JdbcConnectionUtils {

    protected static final Logger logger = LoggerFactory.getLogger(JdbcConnectionUtils.class);

    /**
     * SQL Server (not the Azure types) uses jTDS unless
     * com.zaltadex.ignite.jdbc.sqlserver.useJtdsDriver is "false".
     */
    public static final boolean USE_JTDS_SS_DRIVER =
            Boolean.parseBoolean(System.getProperty("com.zaltadex.ignite.jdbc.sqlserver.useJtdsDriver", "true"));

    /**
     * Sybase uses jConnect only when com.zaltadex.ignite.jdbc.sybase.useJConnectDriver is "true";
     * jTDS otherwise.
     */
    public static final boolean USE_SYBASE_JCONNECT_DRIVER =
            Boolean.parseBoolean(System.getProperty("com.zaltadex.ignite.jdbc.sybase.useJConnectDriver", "false"));

    /**
     * This is a shared instance. Whether tnsnames.ora or ldap.ora exists decides how Oracle names
     * resolve in buildOracleURL.
     */
    protected static final OracleNameResolutionProperties ORA_NAME_RESOLUTION_PROPERTIES =
            OracleNameResolutionProperties.getInstance();

    private static final String ORACLE_THIN_PREFIX = "jdbc:oracle:thin:@";
    private static final String DRIVER_CLASS_NAME_PROPERTY = "driverClassName";
    /**
     * Servers below this major version fail validateDataSource.
     */
    private static final int ORACLE_MINIMUM_MAJOR_VERSION = 10;

    /**
     * Protected rather than private, so subclasses can use the protected builders; all members are
     * static.
     */
    protected JdbcConnectionUtils() {
    }

    // ------------------------------------------------------------------ drivers

    /**
     * The driver a new connection of the type uses by default: the system properties decide
     * between jTDS and the vendor drivers; MySQL uses the MySQL driver, MariaDB the MariaDB one.
     */
    private static JdbcDriver getDefaultDriver(DatabaseType databaseType) {
        // A null type throws NullPointerException here. Types with no case throw
        // IllegalArgumentException.
        switch (databaseType) {
            case ORACLE:
                return JdbcDriver.ORACLE;
            case SQLSERVER:
                // Both flags are read once, when the class loads, so setting the system property
                // later has no effect.
                return USE_JTDS_SS_DRIVER ? JdbcDriver.JTDS_SQL_SERVER : JdbcDriver.MS_SQL;
            case AZURESQLDB:
            case AZURESQLMI:
                return JdbcDriver.MS_SQL;
            case SYBASE:
                return USE_SYBASE_JCONNECT_DRIVER ? JdbcDriver.SYBASE : JdbcDriver.JTDS_SYBASE;
            case DB2:
                return JdbcDriver.DB2;
            case MYSQL: // the MariaDB driver serves MySQL unless MySQL's own driver is chosen
            case MARIADB:
                return JdbcDriver.MARIADB;
            case POSTGRESQL:
                return JdbcDriver.POSTGRE_SQL;
            default:
                throw new IllegalArgumentException("Jdbc driver not defined for database type [" + databaseType + "]");
        }
    }

    /**
     * Sets the default driver class of the connection's database type.
     */
    public static void setJdbcDriver(ConnectionProperties connProps) {
        // This overwrites any driver already set on the properties.
        connProps.setJdbcDriverClassName(getDefaultDriver(connProps.getDatabaseType()).getDriverClassName());
    }

    /**
     * Loads the repository driver of the type (the MariaDB driver for a MySQL repository) and
     * returns its class name.
     */
    public static String loadDriver(DatabaseType databaseType) {
        return loadDriver(databaseType, getDefaultDriver(databaseType).getDriverClassName());
    }

    /**
     * Loads the named driver class so it registers with DriverManager.
     *
     * @throws JDBCDriverNotFoundException when the class is not on the class path
     */
    public static String loadDriver(DatabaseType databaseType, String driverClassName) {
        try {
            // Loading the class runs its static initializer, which is where a JDBC driver
            // registers itself with DriverManager.
            Class.forName(driverClassName);
        } catch (ClassNotFoundException e) {
            throw new JDBCDriverNotFoundException(driverClassName, databaseType);
        }
        return driverClassName;
    }

    public static boolean isMonDbUsingMicrosoftDriver(String jdbcDriverClassName) {
        // This is an exact class name match, so a null name gives false.
        return JdbcDriver.MS_SQL.getDriverClassName().equals(jdbcDriverClassName);
    }

    public static boolean isRepoUsingMicrosoftDriver(DatabaseType databaseType) {
        // The Azure types always use the Microsoft driver; SQL Server uses it only when jTDS is
        // switched off.
        return databaseType == DatabaseType.AZURESQLDB || databaseType == DatabaseType.AZURESQLMI
                || (databaseType == DatabaseType.SQLSERVER && !USE_JTDS_SS_DRIVER);
    }

    /**
     * Precedence is override, then the set driver, then the type's default. For a repository this
     * may also store the driver on connProps.
     */
    private static String getDriverClassName(ConnectionProperties connProps) {
        // A repository connection with no driver set gets the repository's driver (MariaDB for MySQL).
        if (!StringUtils.hasText(connProps.getJdbcDriverClassName()) && connProps.getConnectionTarget() == ConnectionTarget.REPOSITORY) {
            CommonJdbcConnectionUtils.setRepoJdbcDriver(connProps);
        }
        String driverClassName = connProps.getJdbcDriverClassName();
        if (StringUtils.hasText(connProps.getOverrideDriverClassName())) {
            driverClassName = connProps.getOverrideDriverClassName();
        }
        return StringUtils.hasText(driverClassName) ? driverClassName
                : getDefaultDriver(connProps.getDatabaseType()).getDriverClassName();
    }

    /**
     * AZURESQLDB counts whatever the class name is. SQLSERVER and AZURESQLMI count only by the
     * driver class name.
     */
    private static boolean isMicrosoftDriver(DatabaseType databaseType, String driverClassName) {
        return databaseType == DatabaseType.AZURESQLDB || isMonDbUsingMicrosoftDriver(driverClassName);
    }

    // ------------------------------------------------------------------ authentication

    /**
     * For SQL Server, a user with a domain part ("DOMAIN\\user") means Windows authentication and
     * one without means password authentication; other schemes are left alone.
     */
    public static void updateWinAuthenticationSchema(ConnectionProperties connProps) {
        if (connProps.getDatabaseType() != DatabaseType.SQLSERVER) {
            return;
        }
        String user = connProps.getFullUserName();
        AuthenticationSchema schema = connProps.getAuthenticationScheme();
        // A null user leaves the scheme unchanged.
        if (user == null) {
            return;
        }
        if (user.contains("\\") && (schema == null || schema == AuthenticationSchema.PASSWORD)) {
            connProps.setAuthenticationScheme(AuthenticationSchema.WINDOWS_AUTHENTICATION);
        } else if (!user.contains("\\") && (schema == null || schema == AuthenticationSchema.WINDOWS_AUTHENTICATION)) {
            connProps.setAuthenticationScheme(AuthenticationSchema.PASSWORD);
        }
    }

    /**
     * Adds the Microsoft driver settings a user needs, unless already set: NTLM integrated
     * security for a domain user, and Azure AD password authentication for a user principal
     * name ("user@domain") on the Azure types. Does nothing for types or drivers other than the
     * Microsoft one.
     */
    public static void setMsJdbcDefaultConnectionProps(ConnectionProperties connProps, String user) {
        DatabaseType databaseType = connProps.getDatabaseType();
        if (databaseType == null || !databaseType.isMicrosoftDatabase()) {
            return;
        }
        // The Azure types get past this check whatever the driver is; SQL Server gets past it only
        // with the Microsoft driver.
        if (databaseType == DatabaseType.SQLSERVER && !isMonDbUsingMicrosoftDriver(getDriverClassName(connProps))) {
            return;
        }
        Map<String, String> additional = connProps.getAdditionalProperties();
        // A key set in either map counts as the caller's choice, so neither NTLM nor Azure AD
        // settings are added on top of it.
        if (isSet(connProps, "integratedSecurity") || isSet(connProps, "authentication")) {
            return;
        }
        String domain = ConnectionProperties.getDomain(user);
        // A domain takes precedence over "@". AZURESQLDB never gets NTLM.
        if (StringUtils.hasText(domain) && databaseType != DatabaseType.AZURESQLDB) {
            additional.put("integratedSecurity", "true");
            additional.put("authenticationScheme", "NTLM");
            additional.put("domain", domain);
        } else if (user != null && user.contains("@") && databaseType != DatabaseType.SQLSERVER) {
            additional.put("authentication", "ActiveDirectoryPassword");
        }
    }

    private static boolean isSet(ConnectionProperties connProps, String key) {
        return connProps.getAdditionalProperties().containsKey(key) || connProps.getJdbcDriverProperties().containsKey(key);
    }

    // ------------------------------------------------------------------ Oracle

    /**
     * True for a complete connect descriptor such as "(DESCRIPTION=(ADDRESS=...))"; false for a
     * TNS alias or LDAP name.
     */
    public static boolean isFullOracleConnectDescriptor(String connectDescriptor) {
        // Leading whitespace is ignored, and null gives false.
        return connectDescriptor != null && connectDescriptor.trim().startsWith("(");
    }

    public static boolean isOracleNameResolutionConfigured() {
        // Either file is enough to enable name resolution.
        return ORA_NAME_RESOLUTION_PROPERTIES.getTnsNamesFileExists() || ORA_NAME_RESOLUTION_PROPERTIES.getLDAPFileExists();
    }

    public static String getOracleConfigurationDirectoryPath() {
        return ORA_NAME_RESOLUTION_PROPERTIES.getConfigurationDirectoryPath();
    }

    /**
     * True only for Oracle with a connect string that is a name to resolve (TNS alias or LDAP).
     */
    public static boolean connectionRequiresNameResolution(ConnectionProperties connProps) {
        // An override URL is used as is, so it never needs resolving.
        return connProps.getDatabaseType() == DatabaseType.ORACLE
                && StringUtils.isEmpty(connProps.getOverrideUrl())
                && StringUtils.hasText(connProps.getOracleConnectionString())
                && !isFullOracleConnectDescriptor(connProps.getOracleConnectionString());
    }

    /**
     * "jdbc:oracle:thin:@//host:port/service" with a service name, else
     * "jdbc:oracle:thin:@host:port:SID"; the port defaults to 1521.
     */
    protected static String buildOracleDirectConnectURLImpl(String host, String port, String serviceName, String sid) {
        if (StringUtils.isEmpty(host)) {
            throw new IllegalArgumentException("Oracle JDBC URL requires a host name");
        }
        String portToUse = StringUtils.hasText(port) ? port.trim() : String.valueOf(DatabaseType.ORACLE.getDefaultPort());
        // A service name wins when both a service name and a SID are given. For example, host
        // "db", no port, service "sales" gives "jdbc:oracle:thin:@//db:<default port>/sales".
        if (StringUtils.hasText(serviceName)) {
            return ORACLE_THIN_PREFIX + "//" + host.trim() + ":" + portToUse + "/" + serviceName.trim();
        }
        if (StringUtils.hasText(sid)) {
            return ORACLE_THIN_PREFIX + host.trim() + ":" + portToUse + ":" + sid.trim();
        }
        throw new IllegalArgumentException("Oracle JDBC URL requires a service name or SID");
    }

    /**
     * A TNS alias resolved through the tnsnames.ora of the Oracle configuration directory.
     */
    protected static String buildOracleTNSNamesAliasURL(String alias) {
        // The alias must not be null; callers pass only a non-empty connect string.
        return ORACLE_THIN_PREFIX + alias.trim();
    }

    /**
     * An LDAP name resolved through every directory server of ldap.ora, in order, for example
     * "jdbc:oracle:thin:@ldap://ldap1:389/sales,cn=OracleContext,dc=example,dc=com".
     */
    protected static String buildOracleLdapURL(OracleLdapProperties ldapProperties, String name) {
        String context = ldapProperties.getDefaultAdminContext();
        String suffix = "/" + name.trim() + (StringUtils.hasText(context) ? ",cn=OracleContext," + context.trim() : "");
        StringBuilder url = new StringBuilder(ORACLE_THIN_PREFIX);
        String[] servers = ldapProperties.getDirectoryServers();
        for (int i = 0; i < servers.length; i++) {
            if (i > 0) {
                url.append(' ');
            }
            url.append("ldap://").append(servers[i]).append(suffix);
        }
        return url.toString();
    }

    private static String buildOracleURL(ConnectionProperties connProps) {
        String connectString = connProps.getOracleConnectionString();
        // Without a connect string, host, port and service name or SID are used.
        if (StringUtils.isEmpty(connectString)) {
            return buildOracleDirectConnectURLImpl(connProps.getHost(), connProps.getPort(), connProps.getServiceName(),
                    connProps.getOracleSID());
        }
        if (isFullOracleConnectDescriptor(connectString)) {
            return ORACLE_THIN_PREFIX + connectString.trim();
        }
        OracleLdapProperties ldapProperties = ORA_NAME_RESOLUTION_PROPERTIES.getLDAPProperties();
        // LDAP is used only when there is no tnsnames.ora and ldap.ora names servers. Otherwise
        // the name is treated as a TNS alias, even when no tnsnames.ora exists.
        if (!ORA_NAME_RESOLUTION_PROPERTIES.getTnsNamesFileExists() && ldapProperties != null
                && ldapProperties.getDirectoryServers().length > 0) {
            return buildOracleLdapURL(ldapProperties, connectString);
        }
        return buildOracleTNSNamesAliasURL(connectString);
    }

    // ------------------------------------------------------------------ URLs and properties

    /**
     * Appends driver properties in the URL syntax of the type: ";k=v" for the SQL Server, Sybase
     * and DB2 drivers, "?k=v&k2=v2" for MySQL, MariaDB and PostgreSQL. Oracle URLs take no
     * properties and are returned unchanged.
     */
    public static String appendPropertiesToUrl(String url, Map<String, String> properties, DatabaseType databaseType,
            String jdbcDriverClassName) {
        // An Oracle URL takes no properties; buildProperties passes Oracle driver properties as
        // connection properties instead.
        if (properties == null || properties.isEmpty() || databaseType == DatabaseType.ORACLE) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        switch (databaseType) {
            case MYSQL:
            case MARIADB:
            case POSTGRESQL: {
                // A URL that already ends in "?" or "&" takes the first property without another
                // separator. For example, "db" plus a=1 and b=2 gives "db?a=1&b=2", and "db?x=1"
                // plus a=1 gives "db?x=1&a=1".
                char last = sb.length() > 0 ? sb.charAt(sb.length() - 1) : ' ';
                boolean first = true;
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    if (first && sb.indexOf("?") < 0) {
                        sb.append('?');
                    } else if (!(first && (last == '?' || last == '&'))) {
                        sb.append('&');
                    }
                    sb.append(entry.getKey()).append('=').append(entry.getValue());
                    first = false;
                }
                break;
            }
            case DB2: {
                if (sb.charAt(sb.length() - 1) != ';') {
                    // "jdbc:db2://host:port/db" takes its properties after a colon
                    sb.append(':');
                }
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    sb.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
                }
                break;
            }
            default:
                // A ';' goes before each property unless the URL already ends in one, so ".../db"
                // plus a=1 gives ".../db;a=1".
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    if (sb.charAt(sb.length() - 1) != ';') {
                        sb.append(';');
                    }
                    sb.append(entry.getKey()).append('=').append(entry.getValue());
                }
                break;
        }
        return sb.toString();
    }

    /**
     * The URL for the connection properties (the override URL when one is set) with the driver
     * properties appended.
     */
    private static String buildUrl(ConnectionProperties connProps, String driverClassName) {
        // An override URL is returned verbatim; the driver properties are not appended to it.
        if (StringUtils.hasText(connProps.getOverrideUrl())) {
            return connProps.getOverrideUrl();
        }
        DatabaseType databaseType = connProps.getDatabaseType();
        String host = connProps.getHost();
        // Oracle can connect by connect string alone; its host check is in
        // buildOracleDirectConnectURLImpl.
        if (databaseType != DatabaseType.ORACLE && StringUtils.isEmpty(host)) {
            throw new IllegalArgumentException(databaseType + " JDBC URL requires a host name");
        }
        // Blank values become null, so the default port applies and the database part is left out.
        String port = StringUtils.hasText(connProps.getPort()) ? connProps.getPort().trim() : null;
        String database = StringUtils.hasText(connProps.getDatabaseName()) ? connProps.getDatabaseName().trim() : null;
        String url;
        switch (databaseType) {
            case ORACLE:
                url = buildOracleURL(connProps);
                break;
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                url = buildSqlServerURL(connProps, driverClassName, host, port, database);
                break;
            case SYBASE:
                // The jConnect URL has no "//" after its prefix, while the jTDS URL does.
                url = JdbcDriver.SYBASE.getDriverClassName().equals(driverClassName)
                        ? JdbcDriver.SYBASE.getUrlPrefix() + host.trim() + ":" + portOrDefault(port, databaseType) + (database != null ? "/" + database : "")
                        : JdbcDriver.JTDS_SYBASE.getUrlPrefix() + "//" + host.trim() + ":" + portOrDefault(port, databaseType) + (database != null ? "/" + database : "");
                break;
            case DB2:
                url = JdbcDriver.DB2.getUrlPrefix() + "//" + host.trim() + ":" + portOrDefault(port, databaseType) + "/" + (database != null ? database : "");
                break;
            case MYSQL:
            case MARIADB:
                url = "jdbc:mysql://" + host.trim() + ":" + portOrDefault(port, databaseType) + "/" + (database != null ? database : "");
                break;
            case POSTGRESQL:
                url = JdbcDriver.POSTGRE_SQL.getUrlPrefix() + "//" + host.trim() + ":" + portOrDefault(port, databaseType) + "/" + (database != null ? database : "");
                break;
            default:
                throw new IllegalArgumentException("Database type [" + databaseType + "] is not currently supported");
        }
        return appendPropertiesToUrl(url, connProps.getJdbcDriverProperties(), databaseType, driverClassName);
    }

    private static String portOrDefault(String port, DatabaseType databaseType) {
        return port != null ? port : String.valueOf(databaseType.getDefaultPort());
    }

    /**
     * A host may name an instance as "host\\instance" (or "host/instance"). jTDS takes the port,
     * database, instance and domain in the URL; the Microsoft driver takes either the instance or
     * the port.
     */
    private static String buildSqlServerURL(ConnectionProperties connProps, String driverClassName, String host,
            String port, String database) {
        // Backslash is tried first, then slash, and tokens after the second are ignored. For
        // example, "srv\\inst" gives server "srv" and instance "inst".
        String[] tokens = host.split("\\\\");
        if (tokens.length == 1) {
            tokens = host.split("/");
        }
        String server = tokens[0].trim();
        String instance = tokens.length > 1 ? tokens[1].trim() : null;
        StringBuilder sb = new StringBuilder();
        if (isMicrosoftDriver(connProps.getDatabaseType(), driverClassName)) {
            sb.append(JdbcDriver.MS_SQL.getUrlPrefix()).append("//").append(server);
            // With the Microsoft driver, a named instance replaces the port, so the port is
            // dropped.
            if (StringUtils.hasText(instance)) {
                sb.append(";instanceName=").append(instance);
            } else if (port != null) {
                sb.append(':').append(port);
            }
            if (database != null) {
                sb.append(";databaseName=").append(database);
            }
        } else {
            sb.append(JdbcDriver.JTDS_SQL_SERVER.getUrlPrefix()).append("//").append(server);
            if (port != null) {
                sb.append(':').append(port);
            }
            if (database != null) {
                sb.append('/').append(database);
            }
            if (StringUtils.hasText(instance)) {
                sb.append(";instance=").append(instance);
            }
            // jTDS takes the Windows domain in the URL; the Microsoft driver takes it as a
            // property.
            String domain = ConnectionProperties.getDomain(connProps.getFullUserName());
            if (StringUtils.hasText(domain)) {
                sb.append(";domain=").append(domain.trim());
            }
        }
        return sb.toString();
    }

    /**
     * The connection properties for the connection properties: user and password (the domain
     * part dropped for the SQL Server and Sybase types), the additional properties, Oracle's
     * driver properties, and the socket timeout in the unit of each driver.
     */
    private static Properties buildProperties(ConnectionProperties connProps, String driverClassName) {
        DatabaseType databaseType = connProps.getDatabaseType();
        Properties properties = new Properties();
        Credentials credentials = connProps.getCredentials();
        if (credentials != null) {
            String fullUser = credentials.getUsername();
            String user = (databaseType.isMicrosoftDatabase() || databaseType == DatabaseType.SYBASE)
                    ? ConnectionProperties.getUser(fullUser) : fullUser;
            if (StringUtils.hasText(user)) {
                properties.setProperty("user", user.trim());
            }
            String password = credentials.getStringPassword();
            // An empty password is still sent; only a null one is left out.
            if (password != null) {
                properties.setProperty("password", password);
            }
            if (isMicrosoftDriver(databaseType, driverClassName)) {
                String domain = ConnectionProperties.getDomain(fullUser);
                // Unlike setMsJdbcDefaultConnectionProps, this checks only integratedSecurity
                // before adding NTLM.
                if (StringUtils.hasText(domain) && databaseType != DatabaseType.AZURESQLDB && !isSet(connProps, "integratedSecurity")) {
                    properties.setProperty("integratedSecurity", "true");
                    properties.setProperty("authenticationScheme", "NTLM");
                    properties.setProperty("domain", domain);
                }
            }
        }
        if (databaseType == DatabaseType.ORACLE) {
            properties.putAll(connProps.getJdbcDriverProperties());
        }
        if (databaseType == DatabaseType.MYSQL && connProps.getConnectionTarget() == ConnectionTarget.REPOSITORY) {
            // the repository pool sets its session variables in one multi-statement (MySQLC3PORepositoryConnectionCustomizer)
            properties.setProperty("allowMultiQueries", "true");
        }
        // The additional properties go in after user, password and NTLM, so they override them.
        // The socket timeout comes later and never overrides them.
        properties.putAll(connProps.getAdditionalProperties());
        addSocketTimeout(properties, databaseType, driverClassName, connProps.getSocketTimeout());
        return properties;
    }

    private static void addSocketTimeout(Properties properties, DatabaseType databaseType, String driverClassName, int timeoutSeconds) {
        // Zero or negative means no timeout is set.
        if (timeoutSeconds <= 0) {
            return;
        }
        String key;
        long value;
        // Units differ by driver. Thirty seconds becomes "30000" for Oracle, the Microsoft driver,
        // MySQL and MariaDB, but "30" for jTDS, Sybase and PostgreSQL. The Microsoft-driver branch
        // must come before the general Microsoft branch, or it would get seconds.
        if (databaseType == DatabaseType.ORACLE) {
            key = "oracle.jdbc.ReadTimeout";
            value = timeoutSeconds * 1000L;
        } else if (databaseType.isMicrosoftDatabase() && isMicrosoftDriver(databaseType, driverClassName)) {
            key = "socketTimeout";
            value = timeoutSeconds * 1000L;
        } else if (databaseType.isMicrosoftDatabase() || databaseType == DatabaseType.SYBASE
                || databaseType == DatabaseType.POSTGRESQL) {
            key = "socketTimeout";
            value = timeoutSeconds;
        } else if (databaseType == DatabaseType.MYSQL || databaseType == DatabaseType.MARIADB) {
            key = "socketTimeout";
            value = timeoutSeconds * 1000L;
        } else {
            // DB2, and any other type not named above, gets no socket timeout.
            return;
        }
        // A timeout the caller set under the same key is kept.
        if (!properties.containsKey(key)) {
            properties.setProperty(key, Long.toString(value));
        }
    }

    /**
     * The URL and properties to open a connection with the connection properties' credentials.
     */
    public static JdbcConnectionInformation getMonitoringConnectionInformation(ConnectionProperties connProps) {
        // The driver is resolved once, so the URL syntax and properties match the driver that gets
        // loaded.
        String driverClassName = getDriverClassName(connProps);
        loadDriver(connProps.getDatabaseType(), driverClassName);
        return new JdbcConnectionInformation(buildUrl(connProps, driverClassName), buildProperties(connProps, driverClassName));
    }

    // ------------------------------------------------------------------ data sources

    /**
     * A single-connection data source for the connection properties, its connection opened;
     * connections are not closed by callers.
     *
     * @throws DatabaseConnectionException if the connection fails, with the failure's reason
     */
    public static SingleConnectionDataSource getSingleConnectionDataSource(ConnectionProperties connProps) {
        String driverClassName = getDriverClassName(connProps);
        Properties properties = buildProperties(connProps, driverClassName);
        // This is added after buildProperties, so it cannot be replaced by an additional property
        // of the same name.
        properties.setProperty(DRIVER_CLASS_NAME_PROPERTY, driverClassName);
        loadDriver(connProps.getDatabaseType(), driverClassName);
        return openConnection(new PropertySupportingSingleConnectionDataSource(buildUrl(connProps, driverClassName), properties, true),
                connProps);
    }

    /**
     * As getSingleConnectionDataSource, as the data source of a monitored database.
     */
    public static MonitoredDatabaseSingleConnectionDataSource getMontorSingleConnectionDataSource(ConnectionProperties connProps) {
        String driverClassName = getDriverClassName(connProps);
        Properties properties = buildProperties(connProps, driverClassName);
        properties.setProperty(DRIVER_CLASS_NAME_PROPERTY, driverClassName);
        loadDriver(connProps.getDatabaseType(), driverClassName);
        MonitoredDatabaseSingleConnectionDataSource dataSource = new MonitoredDatabaseSingleConnectionDataSource(
                connProps.getDatabaseType(), buildUrl(connProps, driverClassName),
                properties.getProperty("user"), properties.getProperty("password"));
        // The data source's own properties are put last, so they win over ours for keys that
        // clash.
        if (dataSource.getConnectionProperties() != null) {
            properties.putAll(dataSource.getConnectionProperties());
        }
        dataSource.setConnectionProperties(properties);
        return openConnection(dataSource, connProps);
    }

    private static <T extends SingleConnectionDataSource> T openConnection(T dataSource, ConnectionProperties connProps) {
        try {
            // Both SQL and runtime failures go through the translator, which receives connProps so
            // it can give the failure's reason.
            dataSource.initConnection();
        } catch (SQLException | RuntimeException e) {
            throw ConnectionExceptionTranslator.translate(connProps, e);
        }
        return dataSource;
    }

    /**
     * A data source for a monitored database with the connection properties' own credentials;
     * the database's driver is used when the properties name none.
     *
     * @throws MonitoredDatabaseConnectionException if the connection to a MonitoredDatabase fails
     */
    public static MonitoredDatabaseSingleConnectionDataSource getMonitoredDatabaseDataSource(MonitoredDatabasePropertyProvider database,
            ConnectionProperties connProps) {
        // This writes the database's driver into the caller's connProps.
        if (StringUtils.isEmpty(connProps.getJdbcDriverClassName())) {
            connProps.setJdbcDriverClassName(database.getJdbcDriverClassName());
        }
        try {
            return getMontorSingleConnectionDataSource(connProps);
        } catch (DatabaseConnectionException e) {
            // Only a MonitoredDatabase is wrapped; other providers rethrow the original exception.
            throw database instanceof MonitoredDatabase ? new MonitoredDatabaseConnectionException((MonitoredDatabase) database, e) : e;
        }
    }

    /**
     * As the two-argument form, with the given credentials.
     */
    public static MonitoredDatabaseSingleConnectionDataSource getMonitoredDatabaseDataSource(MonitoredDatabasePropertyProvider database,
            ConnectionProperties connProps, Supplier<Credentials> credentialsSupplier) {
        // The supplier is set on the result of cloneProperties, never on connProps itself.
        ConnectionProperties properties = connProps.cloneProperties();
        properties.setCredentialsSupplier(credentialsSupplier);
        return getMonitoredDatabaseDataSource(database, properties);
    }

    /**
     * A single-connection data source on the repository, connecting with the repository
     * credentials.
     */
    public static RepositorySingleConnectionDataSource getSingleConnectionRepositoryDataSource(
            RepositoryProperties repositoryProperties, RepoCredentialsSupplier credentialsSupplier) {
        ConnectionProperties connProps = repositoryProperties.getConnectionProperties();
        // This sets the supplier on the repository's own connection properties. It must happen
        // before buildProperties, which reads the credentials.
        connProps.setCredentialsSupplier(credentialsSupplier::getCredentials);
        String driverClassName = getDriverClassName(connProps);
        Properties properties = buildProperties(connProps, driverClassName);
        properties.setProperty(DRIVER_CLASS_NAME_PROPERTY, driverClassName);
        loadDriver(connProps.getDatabaseType(), driverClassName);
        // Unlike the other data sources, no connection is opened here, so connection failures
        // surface later.
        return new RepositorySingleConnectionDataSource(connProps.getDatabaseType(), buildUrl(connProps, driverClassName),
                properties, true);
    }

    // ------------------------------------------------------------------ validation

    /**
     * A cheap query that checks a connection of the type is alive; null for an unknown type.
     */
    public static String getValidationQuery(DatabaseType databaseType) {
        // Null gives null, and the caller then skips the query.
        if (databaseType == null) {
            return null;
        }
        switch (databaseType) {
            case ORACLE:
                return "select 1 from dual";
            case DB2:
                return "select 1 from sysibm.sysdummy1";
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
            case SYBASE:
            case MYSQL:
            case MARIADB:
            case POSTGRESQL:
                return "select 1";
            default:
                return null;
        }
    }

    /**
     * Runs the validation query of the type on the connection and checks the server version is
     * still supported (Oracle 10 or later).
     *
     * @throws DatasourceValidationException when the query fails or the version is unsupported
     */
    public static void validateDataSource(Connection connection, DatabaseType databaseType) {
        String query = getValidationQuery(databaseType);
        try {
            if (query != null) {
                // The result of next() is ignored; only an SQLException fails validation. Both
                // resources are closed by try-with-resources.
                try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
                    rs.next();
                }
            }
            // The version is checked even when there is no validation query.
            if (databaseType == DatabaseType.ORACLE) {
                int majorVersion = connection.getMetaData().getDatabaseMajorVersion();
                if (majorVersion < ORACLE_MINIMUM_MAJOR_VERSION) {
                    throw new DatasourceValidationException("Unsupported " + databaseType + " version [" + majorVersion + "]");
                }
            }
        } catch (SQLException e) {
            throw new DatasourceValidationException("Unable to validate the " + databaseType + " connection [" + e.getMessage() + "]", e);
        }
    }
}
