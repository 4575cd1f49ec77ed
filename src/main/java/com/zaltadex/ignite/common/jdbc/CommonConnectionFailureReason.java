/*
 * Lists the classified causes of a failed repository connection, each with a user-facing
 * description that toString returns and that CommonDatabaseConnectionException appends to its
 * message.
 */
package com.zaltadex.ignite.common.jdbc;

import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;

/**The reason that repository connection attempts could not be established to the database.
 * @see CommonDatabaseConnectionException#getConnectionFailureReason()
 */
public enum CommonConnectionFailureReason {

    /**
     * The translator's fallback when no rule matches, including for database types it has no case
     * for.
     */
    UNKNOWN("Reason Unknown"),
    INVALID_USER("Invalid user and/or password"),
    INVALID_SID("Invalid SID"),
    INVALID_SERVICE("Invalid Service Name"),
    INVALID_HOST("Invalid Host"),
    INVALID_PORT("Invalid Port"),
    INVALID_HOST_OR_PORT("Invalid Host or Port"), // used for Azure SQL MI
    INVALID_DATABASE("Invalid Database"),
    DRIVER_NOT_FOUND("Driver Class Not Found"),
    ACCOUNT_LOCKED("Account Locked"),
    /**
     * Returned by the translator when SQL Server reports HY000 but the probe connection finds the
     * host reachable.
     */
    INSTANCE_LOOKUP_FAILURE("Information for the specified SQL Server instance could not be retrieved. The SQL Server Browser service must be running.  Alternatively, if the instance's port is known, enter that port number and omit the instance name in the server field (port number can be found in the SQL Server Configuration Manager)."),
    INVALID_CASE_SENSITIVE_USER("Invalid User. Could be cause by case sensitive database."),
    ORACLE_NETWORK_ERROR("Connection to the Oracle Listener could not established. Check that host is accessible and the listener is running on the specified port"),
    /**
     * The configuration directory path is joined into this text when the enum constants are built
     * at class initialization, so later changes to the path are not reflected; the same holds for
     * the next constant.
     */
    NAME_RESOLUTION_ERROR("The connect identifier could not be resolved. Check that the Oracle Configuration Directory on the Ignite server [" + JdbcConnectionUtils.getOracleConfigurationDirectoryPath() + "] contains a tnsnames.ora and/or an ldap.ora file and that the name exists in the tnsnames.ora file or in the LDAP directory specified in the ldap.ora file. If a default domain is required, check that a sqlnet.ora file exists in the configuration directory and that the default domain has been set in the file."),
    LDAP_COMMUNICATION_ERROR("A connection could not be established to the LDAP server(s) specified in the ldap.ora file located in [" + JdbcConnectionUtils.getOracleConfigurationDirectoryPath() + "] on the Ignite server. Check that the host(s) and port(s) are correct and accessible."),
    UNSUPPORTED_ORACLE_VERSION("The database version is older than the version supported by Ignite"),
    INVALID_INSTANCE_NAME("The named instance could not be found or TCP/IP is not enabled for the instance"),
    ORACLE_V8_NOTSUPPORTED("Connection to the Oracle database failed. This is possibly the result of attempting to connect to an Oracle 8i database. Oracle 8i is not currently supported."),
    IP_NOT_ALLOWED("This IP is not allowed to access the server."),
    AZURE_DB_INVALID("Connection to the Azure SQL database could not be established, either database does not exist or the credentials are invalid.");


    private final String desc;

    CommonConnectionFailureReason(String desc){
        this.desc = desc;
    }

    /**
     * Returns the description instead of the constant name, so string conversion and the exception
     * message show readable text, while name() still gives the identifier.
     */
    @Override
    public String toString(){
        return desc;
    }
}
