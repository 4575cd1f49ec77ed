/*
 * Maps a failed JDBC connection attempt to a CommonConnectionFailureReason and wraps both in a
 * CommonDatabaseConnectionException. translate is the public entry point. It sends a SQLException
 * to a per-vendor evaluator chosen by the repository's database type, and sends anything else to a
 * check for driver-loading and old-Oracle failures. Each evaluator reads the error code, SQLState
 * and message, tests them in a fixed order, returns the first match and falls back to UNKNOWN. For
 * SQL Server with SQLState HY000, a probe connection is opened to the bare host; the host on the
 * caller's properties object is rewritten for the probe and restored afterwards.
 */
package com.zaltadex.ignite.common.jdbc;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.repo.CommonRepositoryProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;

/**
 * Inspects exceptions thrown by JDBC connection attempts to determine probable cause of failed connections
 */
public class CommonConnectionExceptionTranslator {

    // Examine the exception and attempt to determine likely cause of failure
    public static CommonDatabaseConnectionException translate(CommonRepositoryProperties repoProps, Throwable e) {
        // Stays UNKNOWN when the exception is a SQLException but the database type has no case in
        // the switch below.
        CommonConnectionFailureReason reason = CommonConnectionFailureReason.UNKNOWN;

        if (e instanceof SQLException) {
            SQLException sqle = (SQLException) e;
            // Dispatch depends only on the configured type, not on the exception class; the Oracle
            // and SQL Server evaluators also read repoProps to refine their answer.
            switch (repoProps.getDatabaseType()) {
                case ORACLE:
                    reason = evaluateOracleConnectionError(sqle, repoProps);
                    break;
                case SQLSERVER:
                    reason = evaluateSQLServerConnectionError(sqle, repoProps);
                    break;
                case AZURESQLMI:
                    reason = evaluateASMIConnectionError(sqle, repoProps);
                    break;
                case AZURESQLDB:
                    reason = evaluateAzureSqlDbConnectionError(sqle);
                    break;
                case SYBASE:
                    reason = evaluateSybaseConnectionError(sqle);
                    break;
                case DB2:
                    reason = evaluateDB2ConnectionError(sqle);
                    break;
                default:
                    break;
            }
        } else {
            // A non-SQL exception is classified by its class, though the Oracle branch there still
            // checks the configured database type.
            reason = evaluateNonSqlExceptionConnectionError(e, repoProps);
        }

        // The original throwable is kept as the cause, so callers get both the classified reason
        // and the driver's own stack trace.
        return new CommonDatabaseConnectionException(reason, e);
    }

    private static CommonConnectionFailureReason evaluateNonSqlExceptionConnectionError(Throwable e, CommonRepositoryProperties repoProps) {
        // Only the exception itself and its direct cause are checked; a ClassNotFoundException
        // nested two levels deep falls through to UNKNOWN.
        if ((e instanceof ClassNotFoundException)
                || (e.getCause() != null && e.getCause() instanceof ClassNotFoundException)) {
            return CommonConnectionFailureReason.DRIVER_NOT_FOUND;
        } else if ((repoProps.getDatabaseType() == DatabaseType.ORACLE)
                && ((e instanceof ArrayIndexOutOfBoundsException)
                || (e.getCause() != null && e.getCause() instanceof ArrayIndexOutOfBoundsException))) {
            // Indicates that the user is trying to connect to an Oracle 8i (or earlier) instance,
            // which is not supported.
            return CommonConnectionFailureReason.ORACLE_V8_NOTSUPPORTED;
        } else {
            return CommonConnectionFailureReason.UNKNOWN;
        }
    }

    /**
     * A failure is recognised whether the driver sets the numeric vendor code or only writes the
     * ORA- code into the message text.
     */
    private static CommonConnectionFailureReason evaluateOracleConnectionError(SQLException sqle, CommonRepositoryProperties repoProps) {
        int errorCode = sqle.getErrorCode();
        String errorMessage;

        // A null message becomes the empty string, so the indexOf checks below fail instead of
        // throwing; upper-casing makes the ORA- and phrase checks case-insensitive.
        if (sqle.getMessage() == null) {
            errorMessage = "";
        } else {
            errorMessage = sqle.getMessage().toUpperCase();
        }

        // The first matching branch wins, so a message containing both ORA-01017 and ORA-12505 is
        // reported as INVALID_USER.
        if ((errorCode == 1017) || // invalid user/password
                (errorMessage.indexOf("ORA-01017") > -1)
                || // invalid username/password; logon denied
                (errorMessage.indexOf("ORA-01004") > -1)) // default: username/password edit-box empty
        {
            return CommonConnectionFailureReason.INVALID_USER;
        } else if ((errorCode == 12505) || // invalid SID
                (errorMessage.indexOf("ORA-12505") > -1)) {
            return CommonConnectionFailureReason.INVALID_SID;
        } else if ((errorCode == 12514) || // invalid service
                (errorMessage.indexOf("ORA-12514") > -1)) {
            // ORA-12514 is ambiguous: when the settings rely on name resolution, the missing
            // service is treated as a failed name lookup rather than a wrong service name.
            if (CommonJdbcConnectionUtils.connectionRequiresNameResolution(repoProps)) {
                return CommonConnectionFailureReason.NAME_RESOLUTION_ERROR;
            } else {
                return CommonConnectionFailureReason.INVALID_SERVICE;
            }
        } else if ((errorMessage.indexOf("ORA-12544") > -1)
                || errorMessage.toLowerCase()
                .indexOf("network adapter could not establish the connection") > -1) {
            // The message was already upper-cased, so it is lowered again here to compare against
            // a lowercase phrase; the host check below does the same.
            return CommonConnectionFailureReason.ORACLE_NETWORK_ERROR;
        } else if (errorMessage.toLowerCase().indexOf("unknown host specified") > -1) {
            return CommonConnectionFailureReason.INVALID_HOST;
        } else if (errorMessage.indexOf("ORA-28000") > -1) { // account is locked
            return CommonConnectionFailureReason.ACCOUNT_LOCKED;
        }
        else if (errorMessage.indexOf("COULD NOT RESOLVE THE CONNECT IDENTIFIER") > -1) {
            // Uses the same split as ORA-12514: without name resolution, an unresolvable connect
            // identifier is taken to be a bad host.
            if (CommonJdbcConnectionUtils.connectionRequiresNameResolution(repoProps)) {
                return CommonConnectionFailureReason.NAME_RESOLUTION_ERROR;
            } else {
                return CommonConnectionFailureReason.INVALID_HOST;
            }
        }
        else if (errorMessage.indexOf("JAVAX.NAMING.NAMENOTFOUNDEXCEPTION") > -1) {
            // These checks look for javax.naming exception class names inside the message text. A
            // lookup that found nothing is a resolution error; one that could not reach the
            // directory is an LDAP communication error.
            return CommonConnectionFailureReason.NAME_RESOLUTION_ERROR;
        }
        else if (errorMessage.indexOf("JAVAX.NAMING.COMMUNICATIONEXCEPTION") > -1) {
            return CommonConnectionFailureReason.LDAP_COMMUNICATION_ERROR;
        } else {
            return CommonConnectionFailureReason.UNKNOWN;
        }
    }

    /**
     * Checks run in this order: login, host, database, SQLState HY000, then instance name; the
     * first hit decides the result.
     */
    private static CommonConnectionFailureReason evaluateSQLServerConnectionError(
            SQLException sqle, CommonRepositoryProperties repoProps) {
        int errorCode = sqle.getErrorCode();
        // A null SQLState or message is replaced by the empty string, so equals and indexOf below
        // cannot throw.
        String exceptionSQLState = sqle.getSQLState();
        if (exceptionSQLState == null) {
            exceptionSQLState = "";
        }

        String exceptionMessage = sqle.getMessage();
        if (exceptionMessage == null) {
            exceptionMessage = "";
        }
        exceptionMessage = exceptionMessage.toLowerCase();

        // Codes 18456 and 18452, and their message texts, both map to INVALID_USER through
        // separate branches.
        if ((errorCode == 18456) ||
                (exceptionMessage.indexOf("login failed for user") > -1)
                ) {
            return CommonConnectionFailureReason.INVALID_USER;
        } else if ((errorCode == 18452) ||
                (exceptionMessage.indexOf("the login is from an untrusted domain") > -1)
                ) {
            return CommonConnectionFailureReason.INVALID_USER;
        } else if (exceptionSQLState.equals("08S03") ||
                exceptionMessage.indexOf("unknown server host name") > -1) {
            return CommonConnectionFailureReason.INVALID_HOST;
        } else if ((errorCode == 4060) || // Cannot open database
                (errorCode == 4064) || // Cannot open database
                (exceptionMessage.indexOf("cannot open database") > -1) || // Cannot open database
                (exceptionMessage.indexOf("cannot open user default database") > -1) // Cannot open database
                ) {
            // Tested before HY000, so a database error carrying that SQLState is still reported as
            // INVALID_DATABASE.
            return CommonConnectionFailureReason.INVALID_DATABASE;
        } else if (exceptionSQLState.equals("HY000")) {
            // Information for the specified SQL Server instance could not be retrieved.
            // See if we can get a connection to the host
            if (isSQLServerHostAccessible(repoProps)) {
                // HY000 alone does not show whether the host or the instance lookup failed, so a
                // probe connection to the bare host decides: if the host resolves, the instance
                // lookup is blamed.
                return CommonConnectionFailureReason.INSTANCE_LOOKUP_FAILURE;
            } else {
                return CommonConnectionFailureReason.INVALID_HOST;
            }
        } else if (exceptionSQLState.equals("08003") ||
                exceptionMessage.indexOf("has no instance named") > -1) {
            // This occurs if the user specifies an instance name
            // in instanceName but this instance does not exist.
            return CommonConnectionFailureReason.INVALID_INSTANCE_NAME;
        } else {
            return CommonConnectionFailureReason.UNKNOWN;
        }
    }

    /**
     * Follows the SQL Server checks with these differences: code 40615 yields IP_NOT_ALLOWED,
     * database errors yield AZURE_DB_INVALID, and 08S01 counts as a bad host only with the
     * not-running phrase; no probe connection is attempted.
     */
    private static CommonConnectionFailureReason evaluateAzureSqlDbConnectionError(SQLException sqle) {

        int errorCode = sqle.getErrorCode();
        String exceptionSqlState = sqle.getSQLState();
        if (exceptionSqlState == null) exceptionSqlState = "";
        String exceptionMessage = sqle.getMessage();
        if (exceptionMessage == null) {
            exceptionMessage = "";
        }
        exceptionMessage = exceptionMessage.toLowerCase();

        if (errorCode == 18456
                || exceptionMessage.contains("login failed for user")) {
            return CommonConnectionFailureReason.INVALID_USER;
        } else if (errorCode == 18452
                || exceptionMessage.contains("the login is from an untrusted domain")) {
            return CommonConnectionFailureReason.INVALID_USER;
        } else if (errorCode == 40615) {
            return CommonConnectionFailureReason.IP_NOT_ALLOWED;
        } else if ("08S03".equals(exceptionSqlState)
                || exceptionMessage.contains("unknown server host name")) {
            return CommonConnectionFailureReason.INVALID_HOST;
        } else if (errorCode == 4060 // Cannot open database
                || errorCode == 4064
                || exceptionMessage.contains("cannot open database") // Cannot open database
                || exceptionMessage.contains("cannot open user default database") // Cannot open database
        ) {
            return CommonConnectionFailureReason.AZURE_DB_INVALID;
        } else if ("08S01".equals(exceptionSqlState) && exceptionMessage.toLowerCase().contains("make sure that an instance of sql server is running on the host and accepting")) {
            // SQLState 08S01 with any other message falls through to UNKNOWN.
            return CommonConnectionFailureReason.INVALID_HOST;
        } else {
            return CommonConnectionFailureReason.UNKNOWN;
        }
    }


    /**
     * The connection-to-host-failed message is classified three ways. With SQLState 08S03 it gives
     * INVALID_HOST, and with 08S01 it gives INVALID_HOST_OR_PORT. Database checks come before the
     * final state-less branch, so they win there.
     */
    private static CommonConnectionFailureReason evaluateASMIConnectionError(
            SQLException sqle, CommonRepositoryProperties repoProps) {
        int errorCode = sqle.getErrorCode();
        // Objects.toString replaces a null SQLState or message with the empty string, like the
        // explicit null checks in the other evaluators.
        String exceptionSQLState = Objects.toString(sqle.getSQLState(), "");
        String exceptionMessage = Objects.toString(sqle.getMessage(), "").toLowerCase();

        // This message is used for both a wrong host and a wrong port
        boolean connectionWrongHost = exceptionMessage.matches(".*connection to the host.*has failed.*");

        // The connectionWrongHost flag uses String.matches, which must match the whole message.
        // Because '.' does not cross line breaks by default, a message spread over several lines
        // does not set it.
        if ((errorCode == 18456) ||
                (exceptionMessage.contains("login failed for user"))
                ) {
            return CommonConnectionFailureReason.INVALID_USER;
        } else if ((errorCode == 18452) ||
                (exceptionMessage.contains("the login is from an untrusted domain"))
                ) {
            return CommonConnectionFailureReason.INVALID_USER;
        } else if ("08S03".equals(exceptionSQLState) && connectionWrongHost) {
            /*
             * com.microsoft.sqlserver.jdbc.SQLServerException: Connection to the host , has failed.
             * */
            return CommonConnectionFailureReason.INVALID_HOST;
        } else if ("08S01".equals(exceptionSQLState) && connectionWrongHost) {
            /*
             * com.microsoft.sqlserver.jdbc.SQLServerException: Connection to the host , has failed.
             * */
            return CommonConnectionFailureReason.INVALID_HOST_OR_PORT;
        } else if ((errorCode == 4060) || // Cannot open database
                (errorCode == 4064) || // Cannot open database
                (exceptionMessage.contains("cannot open database")) // Cannot open database
                || exceptionMessage.contains("cannot open user default database") // Cannot open database
        ) {
            return CommonConnectionFailureReason.INVALID_DATABASE;
        } else if (connectionWrongHost) {
            /*
             * com.microsoft.sqlserver.jdbc.SQLServerException: Connection to the host , has failed.
             * */
            return CommonConnectionFailureReason.INVALID_HOST_OR_PORT;
        } else {
            return CommonConnectionFailureReason.UNKNOWN;
        }
    }

    private static CommonConnectionFailureReason evaluateSybaseConnectionError(SQLException sqle) {
        int errorCode = sqle.getErrorCode();
        String exceptionSQLState = sqle.getSQLState();
        if (exceptionSQLState == null) {
            exceptionSQLState = "";
        }

        String exceptionMessage = sqle.getMessage();
        if (exceptionMessage == null) {
            exceptionMessage = "";
        }
        exceptionMessage = exceptionMessage.toLowerCase();


        // The bare phrase "login failed" is broader than the SQL Server test, so any message
        // containing it maps to INVALID_USER.
        if ((errorCode == 4002) ||
                (exceptionMessage.indexOf("login failed") > -1)
                ) {
            return CommonConnectionFailureReason.INVALID_USER;
        } else if (exceptionSQLState.equals("08S03") ||
                exceptionMessage.indexOf("unknown server host name") > -1) {
            return CommonConnectionFailureReason.INVALID_HOST;
        } else if ((errorCode == 911) // Cannot open database
                || (exceptionMessage.indexOf("attempt to locate entry in sysdatabases") > -1) // Cannot open database
        ) {
            return CommonConnectionFailureReason.INVALID_DATABASE;
        } else {
            return CommonConnectionFailureReason.UNKNOWN;
        }
    }

    /*
    com.ibm.db2.jcc.am.SqlInvalidAuthorizationSpecException: Authorization failure using security mechanism 3.. ERRORCODE=-4214, SQLSTATE=28000
    com.ibm.db2.jcc.am.SqlNonTransientConnectionException: A communication error occurred during operations on the connection's underlying socket, socket input stream, or socket output stream. Error location: Reply.fill() - Insufficient data in input stream, need 4 but found only -1.  Carriage control bytes = 5.  There are unconsumed bytes in the input stream.  End Of Stream reached successfully since there are no outstanding requests.  Input stream length = -1.  Error Code: -4499. Cause: null
    com.ibm.db2.jcc.am.SqlNonTransientConnectionException: Unknown host .  ERRORCODE=-4444, SQLSTATE=08001
     */
    private static CommonConnectionFailureReason evaluateDB2ConnectionError(SQLException sqle) {
        int errorCode = sqle.getErrorCode();
        String exceptionSQLState = sqle.getSQLState();
        if (exceptionSQLState == null) {
            exceptionSQLState = "";
        }

        String exceptionMessage = sqle.getMessage();
        if (exceptionMessage == null) {
            exceptionMessage = "";
        }
        exceptionMessage = exceptionMessage.toLowerCase();

        // Message phrases are tested before the error code, so "authorization failure" in the
        // message wins even when the code is -3282.
        if (exceptionMessage.indexOf("authorization failure") > -1) {
            return CommonConnectionFailureReason.INVALID_USER;
        } else if (exceptionMessage.indexOf("unknown host") > -1) {
            return CommonConnectionFailureReason.INVALID_HOST;
        } else if ((errorCode == -3282)  //Database "XX" not found
        ) {
            // For the samples above, the first gives INVALID_USER and the third INVALID_HOST; the
            // communication error matches neither phrase nor this code and ends as UNKNOWN.
            return CommonConnectionFailureReason.INVALID_DATABASE;
        } else {
            return CommonConnectionFailureReason.UNKNOWN;
        }
    }

    /**
     * This method will check that the SQL Server host on which the named
     * instance resides can be connected to.
     *
     * @return false if the host is unknown, otherwise true
     */
    private static boolean isSQLServerHostAccessible(CommonRepositoryProperties repoProps) {
        // The outer finally puts this saved host back on every path, including when an exception
        // escapes the probe.
        String originalHost = repoProps.getHost();
        try {
            String host = originalHost;
            // If this is a named instance then just use the host name
            if (host.indexOf("\\") > -1 || host.indexOf("/") > -1) {
                // For example, dbhost\SQL1 splits on the backslash to dbhost. dbhost/SQL1 gives
                // one part from that split, so it is split again on "/" and also yields dbhost.
                String[] parts = host.split("\\\\");
                if (parts.length == 1) {
                    parts = host.split("/");
                }
                host = parts[0].trim();
            }

            Connection connection = null;

            try {
                // The URL and connection properties are built from repoProps, so the host must be
                // swapped on the object itself before they are read.
                repoProps.setHost(host);
                String url = CommonJdbcConnectionUtils.getUrl(repoProps);
                Properties connectionProps = new Properties();
                connectionProps.putAll(CommonJdbcConnectionUtils.getConnectionPropertyMap(repoProps));
                // A successful connection shows the host is reachable; it is closed in the finally
                // block, and the method returns true.
                connection = DriverManager.getConnection(url, connectionProps);
            } catch (Exception e) {
                // Only a SQLException with SQLState 08S03 or the unknown-host phrase counts as an
                // unreachable host; any other failure, SQL or not, leaves the result true.
                if (e instanceof SQLException) {
                    SQLException sqle = (SQLException) e;
                    String exceptionSQLState = sqle.getSQLState() != null ? sqle.getSQLState() : "";
                    String exceptionMessage = null;
                    if (sqle.getMessage() != null) {
                        exceptionMessage = sqle.getMessage().toLowerCase();
                    } else {
                        exceptionMessage = "";
                    }
                    if (exceptionSQLState.equals("08S03") ||
                            exceptionMessage.indexOf("unknown server host name") > -1) {
                        return false;
                    }
                }
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException sqle) {
                        // nop
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            repoProps.setHost(originalHost);
        }

        // Reached on success and on every failure not recognised above as an unknown host, so a
        // doubtful case is reported as INSTANCE_LOOKUP_FAILURE.
        return true;
    }


}
