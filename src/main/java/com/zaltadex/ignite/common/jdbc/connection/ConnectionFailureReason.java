/*
 * Lists the ways a JDBC connection attempt can fail, pairing each reason with a numeric id and a
 * user-facing message. fromId turns an id back into its constant and falls back to UNKNOWN when
 * nothing matches. getDescription and toString both return the message. The ids run 0 to 29, then
 * 33, then 35 to 53, and each is used once, so the skipped values 30, 31, 32 and 34 decode to
 * UNKNOWN.
 */
package com.zaltadex.ignite.common.jdbc.connection;

import java.util.Arrays;

public enum ConnectionFailureReason {
    /**
     * UNKNOWN also serves as the fallback that fromId returns for any id not declared below, so it
     * must stay defined.
     */
    UNKNOWN(0, "Reason Unknown"),
    INVALID_USER(1, "Invalid user and/or password"),
    INVALID_SID(2, "Invalid SID"),
    INVALID_SERVICE(3, "Invalid Service Name"),
    INVALID_HOST(4, "Invalid Host"),
    INVALID_PORT(5, "Invalid Port"),
    INVALID_HOST_OR_PORT(6, "Invalid Host or Port"), // Either of host or port is wrong. Needs to check both
    INVALID_DATABASE(7, "Invalid Database"),
    DRIVER_NOT_FOUND(8, "Driver Class Not Found"),
    ACCOUNT_LOCKED(9, "Account Locked"),
    INSTANCE_LOOKUP_FAILURE(10, "Information for the specified SQL Server instance could not be retrieved. " +
            "The SQL Server Browser service must be running.  Alternatively, if the instance's port " +
            "is known, enter that port number and omit the instance name in the server field " +
            "(port number can be found in the SQL Server Configuration Manager)."),
    INVALID_CASE_SENSITIVE_USER(11, "Invalid User. Could be caused by a case sensitive database."),
    ORACLE_NETWORK_ERROR(12, "Connection to the Oracle Listener could not established. " +
            "Check that host is accessible and the listener is running on the specified port"),
    /**
     * This message is built once, during class initialization, by calling
     * JdbcConnectionUtils.getOracleConfigurationDirectoryPath. The path it embeds is whatever that
     * call returns when the enum is first loaded, and later changes are not reflected. If the call
     * throws, initialization of the enum fails and every constant becomes unusable.
     */
    NAME_RESOLUTION_ERROR(13, "The connect identifier could not be resolved. " +
            "Check that the Oracle Configuration Directory on the Ignite server [" +
            JdbcConnectionUtils.getOracleConfigurationDirectoryPath() + "] contains a tnsnames.ora and/or an " +
            "ldap.ora file and that the name exists in the tnsnames.ora file or in the LDAP directory specified" +
            " in the ldap.ora file. If a default domain is required, check that a sqlnet.ora file exists in the" +
            " configuration directory and that the default domain has been set in the file."),
    /**
     * Uses the same initialization-time call as NAME_RESOLUTION_ERROR, so both messages embed the
     * same path captured at class load.
     */
    LDAP_COMMUNICATION_ERROR(14, "A connection could not be established to the LDAP server(s) specified in the ldap.ora file located in ["
            + JdbcConnectionUtils.getOracleConfigurationDirectoryPath() + "] on the Ignite server. " +
            "Check that the host(s) and port(s) are correct and accessible."),
    UNSUPPORTED_ORACLE_VERSION(15, "The database version is older than the version supported by Ignite"),
    INVALID_INSTANCE_NAME(16, "The named instance could not be found or TCP/IP is not enabled for the instance"),
    ORACLE_V8_NOTSUPPORTED(17, "Connection to the Oracle database failed. " +
            "This is possibly the result of attempting to connect to an Oracle 8i database. Oracle 8i is not currently supported."),
    TIMEZONE_REGION_NOT_FOUND(18, "The timezone name/region on the client is not supported by the database."),
    ACCESS_DENIED(19, "Access denied"),
    ORACLE_IO_ERROR(20, "The Oracle database may have hit a process limit and will need more processes."),
    SSPI_LIBRARY_NOT_LOADED(21, "Could not load SSPI library (ntmlauth.dll)."),
    TOO_MANY_CONNECTIONS(22, "Too many connections."),
    IP_NOT_ALLOWED(23, "This IP is not allowed to access the server."),
    AZURE_DB_INVALID(24, "Connection to the Azure SQL database could not be established, either database does not exist or the credentials are invalid."),
    AZURE_MISSING_SERVER_DOMAIN(25, "The server name has to include the domain."),
    ORACLE_VERSION_NOT_SUPPORTED(26, "Error validating database connection, it's possible that the JDBC driver does not work with the database version."),
    POSTGRES_LOGIN_NOT_PERMITTED(27, "DPA is not permitted to log in to the database server. This is probably because Disable is selected as the SSL mode, but the database server is configured to support only SSL connections."),
    POSTGRES_AZURE_LOGIN_NOT_PERMITTED(28, "DPA is not permitted to log in to the database server. Verify that the correct username is specified in <username@hostname> format, and that the selected SSL mode corresponds to the database server configuration."),
    POSTGRES_AZURE_INCORRECT_SERVER_NAME_SUFFIX(29, "Unable to connect to the database instance with the provided username. Verify that the correct server name is specified in the @servername suffix of the username."),
    /**
     * Numbering jumps from 29 to 33 here and then to 35. From this constant on, ordinal() no
     * longer equals id: this one has ordinal 30 but id 33.
     */
    SYBASE_JCONNECT_CONNECTION_FAILURE(33, "Connection to the server failed. " +
            "Verify that SSL mode is set correctly (default is \"Require\"). If using SSL mode \"Verify-CA\", verify that the SSL certificate is trusted."),
    SSL_CERTIFICATE_INVALID_HOSTNAME(35, "Server name validation failed: The hostname could not be verified."),
    SSL_CERTIFICATE_VALIDATION_FAILED(36, "Certificate is not valid. The SSL connection test failed."),
    SSL_CERTIFICATE_NOT_TRUSTED(37, "The SSL certificate is not trusted."),
    TLS_HANDSHAKE_FAILED(38, "TLS handshake failed. Could not connect to the server using SSL."),
    SSL_CERTIFICATE_EXPIRED(39, "The SSL certificate has expired."),
    SSL_CERTIFICATE_REVOKED(40, "The SSL certificate has been revoked."),
    CONNECTION_REJECTED(41, "The database server rejected the establishment of the connection." +
            " If you are trying to connect to the server using SSL, verify that the database server is configured to support SSL connections."),
    CONNECTION_FAILURE(42, "Connection to the server failed. " +
            "If you are trying to connect to the server using SSL, verify that your SSL certificate is valid."),
    CONNECTION_TIMEOUT(43, "Connection timed out."),
    CONNECTION_READ_TIMEOUT(44, "Read timed out."),
    CONNECTION_LOST(45, "An established connection was aborted."),
    JAVA_CACERTS_FILE_CORRUPTED(46, "Connection to the server failed. Your Java cacerts file is corrupted."),
    LOGON_DENIED(47, "Connection to the server failed. This is probably because user has not been granted the CREATE SESSION privilege."),
    INVALID_CYBERARK_QUERY(48, "Invalid CyberArk query."),
    MISSING_DATABASE(49, "Database name is missing"),
    MISSING_PASSWORD(50, "Password is not set"),
    MISSING_USERNAME(51, "Username is missing"),
    MISSING_HOST(52, "Host is missing"),
    INVALID_DOMAIN_USER_NAME(53, "Invalid domain user name");

    /**
     * The numeric form used by fromId. It is independent of declaration order, so code that
     * round-trips a reason should use it rather than ordinal().
     */
    private final int id;
    private final String desc;

    ConnectionFailureReason(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the same value as getId.
     */
    public int toInt() {
        return id;
    }

    public String getDescription() {
        return desc;
    }

    /**
     * Scans values(), which is a fresh array on each call, and takes the first constant with a
     * matching id. Because each id is declared once, the match is exact. For example, fromId(33)
     * gives SYBASE_JCONNECT_CONNECTION_FAILURE, while fromId(34) or fromId(-1) gives UNKNOWN. The
     * result is never null.
     */
    public static ConnectionFailureReason fromId(int id) {
        return Arrays.stream(values())
                .filter(reason -> reason.id == id)
                .findFirst()
                .orElse(UNKNOWN);
    }

    /**
     * Returns the message rather than the constant name. valueOf expects the name, so this output
     * cannot be fed back into valueOf; use name() for that.
     */
    @Override
    public String toString() {
        return desc;
    }
}
