/*
 * Maps a failed connection attempt to a ConnectionFailureReason and wraps it in a
 * DatabaseConnectionException. translate asks Utils.getRootSQLException for a SQLException. If one
 * comes back, it dispatches on the connection's DatabaseType to a per-database evaluator;
 * otherwise it classifies the throwable by its own class and its direct cause. Each evaluator
 * reads some of the vendor error code, SQL state and message text and walks an ordered if/else
 * chain or switch in which the first matching rule wins. Anything no rule recognises becomes
 * UNKNOWN, and the exception is returned to the caller rather than thrown.
 */
package com.zaltadex.ignite.common.jdbc.exceptions;

import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.database.mysql.validation.handlers.exceptions.rules.sqlexception.MySqlExceptionCodeRule;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Translates Connection Exceptions into known failure reasons for further processing.
 */
public final class ConnectionExceptionTranslator
{
    /**
     * Private, so the class is used only through its static translate method.
     */
    private ConnectionExceptionTranslator() {}

    /**
     * The reason starts as UNKNOWN and stays so when no rule matches or the DatabaseType has no
     * case in the switch. The original throwable, not the extracted SQLException, becomes the
     * cause of the returned exception, so the caller keeps the full chain. connectionProperties is
     * dereferenced here and by several evaluators, so a non-null instance is expected.
     */
    public static DatabaseConnectionException translate(ConnectionProperties connectionProperties, Throwable throwable) {
        ConnectionFailureReason reason = ConnectionFailureReason.UNKNOWN;
        // Only a non-null result selects a per-database evaluator; with a null result the
        // throwable itself is classified in the else branch.
        SQLException e = Utils.getRootSQLException(throwable);
        if (e != null) {
            DatabaseType dbType = connectionProperties.getDatabaseType();
            switch (dbType) {
                case ORACLE:
                    reason = evaluateOracleConnectionError(e, connectionProperties);
                    break;
                case SQLSERVER:
                    reason = evaluateSQLServerConnectionError(e, connectionProperties);
                    break;
                case AZURESQLMI:
                    reason = evaluateASMIConnectionError(e, connectionProperties);
                    break;
                case AZURESQLDB:
                    reason = evaluateAzureSqlDbConnectionError(e, connectionProperties);
                    break;
                case SYBASE:
                    reason = evaluateSybaseConnectionError(e);
                    break;
                case DB2:
                    reason = evaluateDB2ConnectionError(e);
                    break;
                case MYSQL:
                    reason = evaluateMySQLConnectionError(e, connectionProperties);
                    break;
                case MARIADB:
                    reason = evaluateMariaDBConnectionError(e, connectionProperties);
                    break;
                case POSTGRESQL:
                    reason = evaluatePostgreSqlConnectionError(e, connectionProperties);
                    break;
                // Database types with no case above keep UNKNOWN even though a SQLException was
                // found.
                default:
                    break;
            }
        }
        else {
            reason = evaluateNonSqlExceptionConnectionError(throwable, connectionProperties);
        }
        return new DatabaseConnectionException(reason, connectionProperties, throwable);
    }

    /**
     * Classifies failures that produced no SQLException. A ClassNotFoundException on the throwable
     * or its direct cause gives DRIVER_NOT_FOUND for every database type; deeper causes are not
     * examined. The remaining checks run only for ORACLE connections, and everything else returns
     * UNKNOWN.
     */
    private static ConnectionFailureReason evaluateNonSqlExceptionConnectionError(Throwable e, ConnectionProperties connectionProperties) {
        ConnectionFailureReason reason = ConnectionFailureReason.UNKNOWN;
        if (e instanceof ClassNotFoundException || (e.getCause() != null && e.getCause() instanceof ClassNotFoundException)) {
            return ConnectionFailureReason.DRIVER_NOT_FOUND;
        }

        if (connectionProperties.getDatabaseType() == DatabaseType.ORACLE) {
            // Like the driver check, this tests the throwable and its direct cause only.
            if ((e instanceof ArrayIndexOutOfBoundsException) || (e.getCause() != null && e.getCause() instanceof ArrayIndexOutOfBoundsException)) {
                reason = ConnectionFailureReason.ORACLE_V8_NOTSUPPORTED;
            }
            else if (e instanceof DatasourceValidationException){
                reason = ConnectionFailureReason.ORACLE_VERSION_NOT_SUPPORTED;
            }
        }
        return reason;
    }

    /**
     * The first four rules accept either the numeric error code or the matching ORA- text, so an
     * error with code 0 whose message contains ORA-01017 still gives INVALID_USER. The message is
     * upper-cased, which is why every phrase tested here is written in upper case. Rule order
     * decides the result when several would match.
     */
    private static ConnectionFailureReason evaluateOracleConnectionError(SQLException e, ConnectionProperties props) {
        int errorCode = e.getErrorCode();
        String sqlState = e.getSQLState();
        String cause = e.getMessage();
        // A null message becomes an empty string so the contains tests below do not meet null.
        cause = cause == null ? "" : cause.toUpperCase();

        if (errorCode == 1017 || cause.contains("ORA-01017")// invalid username/password; logon denied
            || cause.contains("ORA-01004")) {
            return ConnectionFailureReason.INVALID_USER;
        }
        else if (errorCode == 12505 || cause.contains("ORA-12505")) {
            return ConnectionFailureReason.INVALID_SID;
        }
        else if (errorCode == 12514 || cause.contains("ORA-12514")) {
            // The same error maps to NAME_RESOLUTION_ERROR when
            // JdbcConnectionUtils.connectionRequiresNameResolution reports that these properties
            // need name resolution, and to INVALID_SERVICE otherwise.
            return JdbcConnectionUtils.connectionRequiresNameResolution(props) ? ConnectionFailureReason.NAME_RESOLUTION_ERROR :
                    ConnectionFailureReason.INVALID_SERVICE;
        }
        else if (errorCode == 1045 || cause.contains("ORA-01045")) {
            return ConnectionFailureReason.LOGON_DENIED;
        }
        else if (errorCode == 17002 && sqlState.compareToIgnoreCase("08006") == 0) {
            if (cause.contains("MINUS ONE")) {
                return ConnectionFailureReason.ORACLE_IO_ERROR;
            }
            else if (cause.contains("MISMATCH WITH THE SERVER CERT DN")) {
                return ConnectionFailureReason.SSL_CERTIFICATE_INVALID_HOSTNAME;
            }
            else if (cause.contains("PKIX PATH")){
                return ConnectionFailureReason.SSL_CERTIFICATE_NOT_TRUSTED;
            }
        }
        else if (cause.contains("ORA-12544") || cause.contains("NETWORK ADAPTER COULD NOT ESTABLISH THE CONNECTION")) {
            return ConnectionFailureReason.ORACLE_NETWORK_ERROR;
        }
        else if(cause.contains("UNKNOWN HOST SPECIFIED")){
            return ConnectionFailureReason.INVALID_HOST;
        }
        else if(cause.contains("ORA-28000")){
            return ConnectionFailureReason.ACCOUNT_LOCKED;
        }
        else if(cause.contains("COULD NOT RESOLVE THE CONNECT IDENTIFIER")){
            // Decided like the 12514 case: properties needing name resolution give
            // NAME_RESOLUTION_ERROR, otherwise INVALID_HOST.
            return  JdbcConnectionUtils.connectionRequiresNameResolution(props) ? ConnectionFailureReason.NAME_RESOLUTION_ERROR :
                    ConnectionFailureReason.INVALID_HOST;
        }
        else if(cause.contains("JAVAX.NAMING.NAMENOTFOUNDEXCEPTION")){
            return ConnectionFailureReason.NAME_RESOLUTION_ERROR;
        }
        else if(cause.contains("JAVAX.NAMING.COMMUNICATIONEXCEPTION")){
            return ConnectionFailureReason.LDAP_COMMUNICATION_ERROR;
        }
        else if(cause.contains("ORA-02248")){
            return ConnectionFailureReason.UNSUPPORTED_ORACLE_VERSION;
        }
        else if(cause.contains("ORA-01882")){
            return ConnectionFailureReason.TIMEZONE_REGION_NOT_FOUND;
        }
        return ConnectionFailureReason.UNKNOWN;
    }

    /**
     * The message is lower-cased, and a null state or message becomes an empty string, so the
     * equals and contains tests are null-free. Codes 18456 and 18452, or their phrases, both give
     * INVALID_USER. Order matters: HY000 yields INVALID_HOST only after the database rules fail,
     * and 08003 is reached only when no earlier state matched.
     */
    private static ConnectionFailureReason evaluateSQLServerConnectionError(SQLException e, ConnectionProperties props) {
        int errorCode = e.getErrorCode();
        String sqlState = e.getSQLState();
        sqlState = (sqlState == null) ? "" : sqlState;
        String cause = e.getMessage();
        cause = (cause == null) ? "" : cause.toLowerCase();

        if (errorCode == 18456 || cause.contains("login failed for user")){
            return ConnectionFailureReason.INVALID_USER;
        }
        else if (errorCode == 18452 || cause.contains("the login is from an untrusted domain")){
            return ConnectionFailureReason.INVALID_USER;
        }
        else if ("08S03".equals(sqlState) || cause.contains("unknown server host name")) {
            return ConnectionFailureReason.INVALID_HOST;
        }
        else if ("08S01".equals(sqlState) || cause.matches(".*connection to the host.*has failed.*")) {
            return ConnectionFailureReason.INVALID_HOST_OR_PORT;  // ignoring port in this case
        }
        else if (errorCode == 4060 || errorCode == 4064
                    || cause.contains("cannot open database")
                    || cause.contains("cannot open user default database")) {
            return ConnectionFailureReason.INVALID_DATABASE;
        }
        else if ("HY000".equals(sqlState)){
            return ConnectionFailureReason.INVALID_HOST;
        }
        else if ("08003".equals(sqlState) || cause.contains("has no instance named")) {
            return ConnectionFailureReason.INVALID_INSTANCE_NAME;
        }
        else if (cause.contains("native sspi library not loaded")) {
            return ConnectionFailureReason.SSPI_LIBRARY_NOT_LOADED;
        }

        return ConnectionFailureReason.UNKNOWN;
    }

    /**
     * Follows the SQL Server rules with three differences. Code 40615 gives IP_NOT_ALLOWED;
     * database-open failures give AZURE_DB_INVALID instead of INVALID_DATABASE; and 08S01 needs
     * the running-instance phrase as well, rather than either one alone. There are no HY000, 08003
     * or SSPI rules, so those failures end as UNKNOWN.
     */
    private static ConnectionFailureReason evaluateAzureSqlDbConnectionError(SQLException e, ConnectionProperties props) {
        int errorCode = e.getErrorCode();
        String sqlState = e.getSQLState();
        sqlState = (sqlState == null) ? "" : sqlState;
        String cause = e.getMessage();
        cause = (cause == null) ? "" : cause.toLowerCase();

        if (errorCode == 18456 || cause.contains("login failed for user")){
            return ConnectionFailureReason.INVALID_USER;
        }
        else if (errorCode == 18452 || cause.contains("the login is from an untrusted domain")){
            return ConnectionFailureReason.INVALID_USER;
        }
        else if(errorCode == 40615){
            return ConnectionFailureReason.IP_NOT_ALLOWED;
        }
        else if ("08S03".equals(sqlState) || cause.contains("unknown server host name")) {
            return ConnectionFailureReason.INVALID_HOST;
        }
        else if (errorCode == 4060 || errorCode == 4064
                || cause.contains("cannot open database")
                || cause.contains("cannot open user default database")) {
            return ConnectionFailureReason.AZURE_DB_INVALID;
        }
        else if ("08S01".equals(sqlState) && cause.toLowerCase().contains("make sure that an instance of sql server is running on the host and accepting")) {
            return ConnectionFailureReason.INVALID_HOST_OR_PORT;  // ignoring port in this case
        }
        return ConnectionFailureReason.UNKNOWN;
    }


    /**
     * Objects.toString turns a null state or message into an empty string. The host-failure regex
     * is evaluated once and reused: with state 08S03 it gives INVALID_HOST, and with 08S01 or any
     * other state it gives INVALID_HOST_OR_PORT. The latter applies only after the user and
     * database rules have been tried.
     */
    private static ConnectionFailureReason evaluateASMIConnectionError(SQLException e, ConnectionProperties props) {
        int errorCode = e.getErrorCode();

        String sqlState = e.getSQLState();
        sqlState = Objects.toString(sqlState, "");

        String cause = e.getMessage();
        cause = Objects.toString(cause, "").toLowerCase();
        boolean lookingForHost = cause.matches(".*connection to the host.*has failed.*");

        if (errorCode == 18456 || cause.contains("login failed for user")) {
            return ConnectionFailureReason.INVALID_USER;
        } else if (errorCode == 18452 || cause.contains("the login is from an untrusted domain")) {
            return ConnectionFailureReason.INVALID_USER;
        } else if ("08S03".equals(sqlState) && lookingForHost) {
            return ConnectionFailureReason.INVALID_HOST;
        } else if ("08S01".equals(sqlState) && lookingForHost) {
            return ConnectionFailureReason.INVALID_HOST_OR_PORT;  // ignoring port in this case
        } else if (errorCode == 4060 || errorCode == 4064
                || cause.contains("cannot open database")
                || cause.contains("cannot open user default database")) {
            return ConnectionFailureReason.INVALID_DATABASE;
        } else if (lookingForHost) {
            return ConnectionFailureReason.INVALID_HOST_OR_PORT;
        }

        return ConnectionFailureReason.UNKNOWN;
    }

    /**
     * Same shape as the SQL Server evaluator: an error code or a lower-cased phrase, first match
     * wins. Code 4002, or any message containing 'login failed', gives INVALID_USER before the
     * host and database rules run.
     */
    private static ConnectionFailureReason evaluateSybaseConnectionError(SQLException e) {
        int errorCode = e.getErrorCode();
        String sqlState = e.getSQLState();
        sqlState = (sqlState == null) ? "" : sqlState;
        String cause = e.getMessage();
        cause = (cause == null) ? "" : cause.toLowerCase();

        if (errorCode == 4002 || cause.contains("login failed")){
            return ConnectionFailureReason.INVALID_USER;
        }
        else if ("08S03".equals(sqlState) || cause.contains("unknown server host name")) {
            return ConnectionFailureReason.INVALID_HOST;
        }
        else if (errorCode == 911 || cause.contains("attempt to locate entry in sysdatabases")) {
            return ConnectionFailureReason.INVALID_DATABASE;
        }
        else if ("JZ006".equals(sqlState) && JdbcConnectionUtils.USE_SYBASE_JCONNECT_DRIVER){
            return ConnectionFailureReason.SYBASE_JCONNECT_CONNECTION_FAILURE;
        }
        return ConnectionFailureReason.UNKNOWN;
    }

    /**
     * User and host failures are recognised from message text alone, and only code -3282 marks an
     * invalid database.
     */
    private static ConnectionFailureReason evaluateDB2ConnectionError(SQLException e) {
        int errorCode = e.getErrorCode();
        String sqlState = e.getSQLState();
        sqlState = (sqlState == null) ? "" : sqlState;
        String cause = e.getMessage();
        cause = (cause == null) ? "" : cause.toLowerCase();

        if (cause.contains("authorization failure")){
            return ConnectionFailureReason.INVALID_USER;
        }
        else if (cause.contains("unknown host")) {
            return ConnectionFailureReason.INVALID_HOST;
        }
        else if (errorCode == -3282) {
            return ConnectionFailureReason.INVALID_DATABASE;
        }
        return ConnectionFailureReason.UNKNOWN;
    }

    /**
     * The rule order carries meaning. Code -1 with state HY0000 means TOO_MANY_CONNECTIONS only
     * when the message says so; otherwise the same pair falls into the INVALID_USER rule. For
     * example, -1/HY0000 with 'Too many connections' yields TOO_MANY_CONNECTIONS, while -1/HY0000
     * with 'Access denied' yields INVALID_USER. Host and port rules test the throwable from
     * Utils.getRootCause, not the SQLException itself.
     */
    private static ConnectionFailureReason evaluateMariaDBConnectionError(SQLException e, ConnectionProperties props) {
        int errorCode = e.getErrorCode();
        String sqlState = e.getSQLState();
        sqlState = (sqlState == null) ? "" : sqlState;
        String cause = e.getMessage();
        cause = (cause == null) ? "" : cause.toLowerCase();
        // Fetched once and reused by the UnknownHostException, ConnectException and
        // NumberFormatException tests.
        Throwable rootCause = Utils.getRootCause(e);

        if (errorCode == 1044) {
            return ConnectionFailureReason.ACCESS_DENIED;
        } else if (errorCode == -1 && "HY0000".equals(sqlState) && cause.contains("too many connections")) {
            return ConnectionFailureReason.TOO_MANY_CONNECTIONS;
        } else if ((errorCode == -1 && "HY0000".equals(sqlState)) || errorCode == 1045 ||
                errorCode == 1046 || errorCode == 1698 ||
                MySQLUtils.isUnsupportedAuthenticationError(e)) {
            return ConnectionFailureReason.INVALID_USER;
        } else if (rootCause instanceof UnknownHostException) {
            return ConnectionFailureReason.INVALID_HOST;
        } else if ((errorCode == -1 && "08".equals(sqlState) && rootCause instanceof ConnectException) ||
                (errorCode == 0 && "08S01".equals(sqlState))) {
            return ConnectionFailureReason.INVALID_HOST_OR_PORT;
        } else if ("08001".equals(sqlState) && rootCause instanceof NumberFormatException &&
                cause.contains("cannot load connection class because of underlying exception")) {
            return ConnectionFailureReason.INVALID_PORT;
        } else if (errorCode == 1049) {
            return ConnectionFailureReason.INVALID_DATABASE;
        }

        return ConnectionFailureReason.UNKNOWN;
    }

    /**
     * Shares its rule chain with the MariaDB evaluator, except when props.isGoogleCloud() is true.
     * In that case only the two SQL-state checks inside that branch run, and any other failure
     * skips every error-code rule and returns UNKNOWN.
     */
    private static ConnectionFailureReason evaluateMySQLConnectionError(SQLException e, ConnectionProperties props) {
        int errorCode = e.getErrorCode();
        String sqlState = e.getSQLState();
        sqlState = (sqlState == null) ? "" : sqlState;
        String cause = e.getMessage();
        cause = (cause == null) ? "" : cause.toLowerCase();
        Throwable rootCause = Utils.getRootCause(e);

        if (props.isGoogleCloud()) {
            // Invalid hostname
            if (StringUtils.equalsIgnoreCase("_" + sqlState, MySqlExceptionCodeRule._08.name())) {
                return ConnectionFailureReason.INVALID_HOST_OR_PORT;
            }

            // Invalid username
            else if (StringUtils.equalsIgnoreCase("_" + sqlState, MySqlExceptionCodeRule._08004.ruleName()) ||
                    StringUtils.equalsIgnoreCase("_" + sqlState, MySqlExceptionCodeRule._28000.ruleName()))
                return ConnectionFailureReason.INVALID_USER;

        } else if (errorCode == 1044) {
            return ConnectionFailureReason.ACCESS_DENIED;
        } else if (errorCode == -1 && "HY0000".equals(sqlState) && cause.contains("too many connections")) {
            return ConnectionFailureReason.TOO_MANY_CONNECTIONS;
        } else if ((errorCode == -1 && "HY0000".equals(sqlState)) || errorCode == 1045 ||
                errorCode == 1046 || errorCode == 1698 ||
                MySQLUtils.isUnsupportedAuthenticationError(e)) {
            return ConnectionFailureReason.INVALID_USER;
        } else if (rootCause instanceof UnknownHostException) {
            return ConnectionFailureReason.INVALID_HOST;
        } else if ((errorCode == -1 && "08".equals(sqlState) && rootCause instanceof ConnectException) ||
                (errorCode == 0 && "08S01".equals(sqlState))) {
            return ConnectionFailureReason.INVALID_HOST_OR_PORT;
        } else if ("08001".equals(sqlState) && rootCause instanceof NumberFormatException &&
                cause.contains("cannot load connection class because of underlying exception")) {
            return ConnectionFailureReason.INVALID_PORT;
        } else if (errorCode == 1049) {
            return ConnectionFailureReason.INVALID_DATABASE;
        }


        return ConnectionFailureReason.UNKNOWN;
    }

    /**
     * Classification rests on the SQL state alone. The state is upper-cased so that a lower-case
     * state such as 3d000 still matches. A null state returns UNKNOWN before the root cause is
     * fetched.
     */
    private static ConnectionFailureReason evaluatePostgreSqlConnectionError(SQLException e, ConnectionProperties props) {
        String sqlState = e.getSQLState();

        if (sqlState == null) {
            return ConnectionFailureReason.UNKNOWN;
        }

        Throwable rootCause = Utils.getRootCause(e);
        switch (sqlState.toUpperCase()) {
            case "08004":  // CONNECTION_REJECTED
                return ConnectionFailureReason.CONNECTION_REJECTED;
            case "08001":  // SQLCLIENT_UNABLE_TO_ESTABLISH_SQLCONNECTION
                return ConnectionFailureReason.INVALID_HOST_OR_PORT;  // ignoring port
            case "08006":  // CONNECTION_FAILURE
                // Within state 08006 the root cause decides: InvalidAlgorithmParameterException
                // gives JAVA_CACERTS_FILE_CORRUPTED, anything else CONNECTION_FAILURE.
                if (rootCause instanceof InvalidAlgorithmParameterException)
                    return ConnectionFailureReason.JAVA_CACERTS_FILE_CORRUPTED;
                else
                    return ConnectionFailureReason.CONNECTION_FAILURE;
            case "3D000":  // INVALID_CATALOG_NAME
                return ConnectionFailureReason.INVALID_DATABASE;
            case "28000":  // INVALID_AUTHORIZATION_SPECIFICATION
                // The same state maps to a separate Azure reason when props.isOnAzure() is true.
                if (props.isOnAzure())
                    return ConnectionFailureReason.POSTGRES_AZURE_LOGIN_NOT_PERMITTED;
                else
                    return ConnectionFailureReason.POSTGRES_LOGIN_NOT_PERMITTED;
            case "28001":  // Azure only
                // Outside Azure this state breaks out of the switch instead of returning, so it
                // reaches the final return of UNKNOWN.
                if (props.isOnAzure())
                    return ConnectionFailureReason.POSTGRES_AZURE_INCORRECT_SERVER_NAME_SUFFIX;
                else
                    break;
            case "28P01": // Invalid User
                return ConnectionFailureReason.INVALID_USER;
            default:
                return ConnectionFailureReason.UNKNOWN;
        }

        // Reached only through the 28001 break on a non-Azure connection; every other case returns
        // inside the switch.
        return ConnectionFailureReason.UNKNOWN;
    }
}
