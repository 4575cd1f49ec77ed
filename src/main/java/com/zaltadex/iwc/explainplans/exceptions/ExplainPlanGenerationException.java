/*
 * Turns a raw error from generating an explain plan into an exception with a classified reason and
 * a message for the user. The Throwable factory strips a data access wrapper. It then finds a
 * reason by testing the database type against the message text and the first SQLException in the
 * cause chain, and builds the text for that reason. The String factory only trims driver stack
 * text and always yields UNKNOWN. The private constructor keeps the raw message, the reason and
 * the database name, which callers read through the getters.
 */
package com.zaltadex.iwc.explainplans.exceptions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.explainplans.generators.ExplainPlanParameters;
import com.zaltadex.iwc.utils.ExceptionUtils;

import java.sql.SQLException;

import org.springframework.dao.DataAccessException;

public class ExplainPlanGenerationException extends ExplainPlanException {
    private static final long serialVersionUID = -6744418326315494551L;
    /**
     * Cap on the lines of driver error text that formatExceptionMessage copies into the message.
     */
    private static final int DATA_ACCESS_ERROR_MAX_LINES = 50;
    /**
     * Raw error text as received, kept apart from the formatted text that getMessage returns.
     */
    private String originalErrorMessage;
    private String dbName;
    /**
     * Overwritten by the constructor with the reason the factory chose.
     */
    private ExplainPlanGenerationErrorReason errorReason = ExplainPlanGenerationErrorReason.UNKNOWN;

    /**
     * Builds an UNKNOWN exception from plain text with no cause, keeping the raw text as the
     * original message. errorMessage must be non-null because processErrorMessage calls isEmpty on
     * it.
     */
    public static ExplainPlanGenerationException getException(String errorMessage, String dbName) {
        String message = processErrorMessage(errorMessage, dbName);
        return new ExplainPlanGenerationException(ExplainPlanGenerationErrorReason.UNKNOWN, errorMessage, message,
                dbName, null);

    }

    /**
     * Both the reason and the message come from the unwrapped cause, so the stored original
     * message is that cause's message rather than the wrapper's. parameters supplies the database
     * type, name and timeout and must carry a database.
     */
    public static ExplainPlanGenerationException getException(Throwable exception, ExplainPlanParameters parameters) {
        Throwable cause = ExceptionUtils.removeDataAccessException(exception);

        ExplainPlanGenerationErrorReason errorReason = getErrorReasonFromCause(cause, parameters);
        String message = getMessageFromErrorReason(errorReason, parameters, cause);
        return new ExplainPlanGenerationException(errorReason, cause.getMessage(), message, parameters.getDatabase()
                .getName(), cause);
    }

    private static String processErrorMessage(String errorMessage, String dbName) {
        String text = errorMessage;
        String message;
        // An empty string yields a fixed not-available message instead of an empty error section.
        if (errorMessage.isEmpty()) {
            message = "Explain Plan not available in this context";
        } else {
            message = "Error generating plan:\n\n";

            // cut off the jTDS driver stack trace
            int index = errorMessage.indexOf("at net.sourceforge.jtds.jdbc");
            // Keeps only the text before the first driver frame and copies text without one whole.
            // For example, a 300-character message whose frame starts at index 120 keeps its first
            // 120 characters.
            if (index == -1) {
                message += errorMessage;
            } else {
                message += errorMessage.substring(0, index);
            }

        }
        return message;
    }

    /**
     * Prefers the message of a SQLException wrapped directly by a DataAccessException, since that
     * holds the driver's text. Any other exception, or a wrapper without such a cause, gives its
     * own message, which may be null.
     */
    private static String getDataAccessErrorMessage(Throwable exception) {
        String message;
        if (exception instanceof DataAccessException) {
            Throwable cause = exception.getCause();
            if (cause != null && cause instanceof SQLException) {
                message = cause.getMessage();
                return message;
            }
        }
        message = exception.getMessage();
        return message;
    }

    /**
     * Returns the exception itself if it is a SQLException. Otherwise it returns the first
     * SQLException found by walking getCause, or null when the chain has none.
     */
    private static SQLException getSQLException(Throwable exception) {
        if (exception instanceof SQLException) {
            return (SQLException) exception;
        }
        for (Throwable cause = exception.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException) {
                return (SQLException) cause;
            }
        }
        return null;
    }

    /**
     * The checks run in a fixed order and the first match wins. A message that is null or empty,
     * or that matches nothing for its database type, gives UNKNOWN.
     */
    private static ExplainPlanGenerationErrorReason getErrorReasonFromCause(Throwable exception,
            ExplainPlanParameters parameters) {
        String message = getDataAccessErrorMessage(exception);
        SQLException sqle = getSQLException(exception);

        DatabaseType dbType = parameters.getDatabase().getDatabaseType();

        if (message == null || message.isEmpty())
            return ExplainPlanGenerationErrorReason.UNKNOWN;

        // UTL_CON is tested before the ORA- codes, so an Oracle message that mentions both maps to
        // ORACLE_UTL_CON_NOT_CONFIGURED. For example, text holding 'ORA-00942: table or view does
        // not exist' and no UTL_CON reaches the third code test and yields
        // ORACLE_TABLE_VIEW_NOT_EXIST. An ORA- code that is not listed falls through to UNKNOWN.
        if (dbType == DatabaseType.ORACLE && message.contains("UTL_CON")) {
            return ExplainPlanGenerationErrorReason.ORACLE_UTL_CON_NOT_CONFIGURED;
        } else if (dbType == DatabaseType.ORACLE && message.indexOf("ORA-") > -1) {
            if (message.indexOf("ORA-00900") > -1)
                return ExplainPlanGenerationErrorReason.ORACLE_INVALID_SQL_STATEMENT;
            else if (message.indexOf("ORA-00905") > -1)
                return ExplainPlanGenerationErrorReason.ORACLE_MISSING_KEYWORD;
            else if (message.indexOf("ORA-00942") > -1)
                return ExplainPlanGenerationErrorReason.ORACLE_TABLE_VIEW_NOT_EXIST;
            else if (message.indexOf("ORA-01039") > -1)
                return ExplainPlanGenerationErrorReason.ORACLE_INSUFFICIENT_PRIVILEGES;
            else if (message.indexOf("ORA-00932") > -1)
                return ExplainPlanGenerationErrorReason.ORACLE_INCONSISTENT_DATA_TYPES;
            else if (message.indexOf("ORA-00920") > -1)
                return ExplainPlanGenerationErrorReason.ORACLE_INVALID_RELATION_OPERATOR;
            else if (message.indexOf("ORA-01013") > -1)
                return ExplainPlanGenerationErrorReason.PLAN_QUERY_TIMEOUT;
        } else if (dbType == DatabaseType.SYBASE || dbType == DatabaseType.SQLSERVER) {
            // Sybase and SQL Server timeouts are recognised from error code 0 with SQL state
            // HYT00, and this test runs before the vendor-specific checks. With no SQLException in
            // the chain, only the Sybase message text test can match.
            if (sqle != null && sqle.getErrorCode() == 0 && "HYT00".equals(sqle.getSQLState()))
                return ExplainPlanGenerationErrorReason.PLAN_QUERY_TIMEOUT;
            if (dbType == DatabaseType.SYBASE && message.indexOf("is a trigger object") > -1) {
                return ExplainPlanGenerationErrorReason.SYBASE_OBJECT_IS_TRIGGER;
            }
            if (dbType == DatabaseType.SQLSERVER) {
                // Both code 208 and state S0002 must match; either one alone gives UNKNOWN.
                if (sqle != null && sqle.getErrorCode() == 208 && "S0002".equals(sqle.getSQLState()))
                    return ExplainPlanGenerationErrorReason.SQLSERVER_TABLE_VIEW_NOT_EXIST;
            }
        } else if (dbType == DatabaseType.DB2) {
            // DB2 only recognises timeouts, which need code -952 together with state 57014.
            if (sqle != null) {
                if (sqle.getErrorCode() == -952 && "57014".equals(sqle.getSQLState()))
                    return ExplainPlanGenerationErrorReason.PLAN_QUERY_TIMEOUT;
            }
        } else if (dbType == DatabaseType.MYSQL) {
            if (sqle != null) {
                // MySQL is classified by error code alone, without the SQL state: 1317 is a
                // timeout, and 1044, 1142 or 1143 are privilege errors.
                switch (sqle.getErrorCode()) {
                case 1317:
                    return ExplainPlanGenerationErrorReason.PLAN_QUERY_TIMEOUT;
                case 1044:
                case 1142:
                case 1143:
                    return ExplainPlanGenerationErrorReason.MYSQL_INSUFFICIENT_PRIVILEGES;
                }
            }
        }

        return ExplainPlanGenerationErrorReason.UNKNOWN;
    }

    /**
     * Builds the user text for a reason. A timeout gets a fixed explanation naming the configured
     * limit. Every other reason is prefixed with the database name and followed by advice for that
     * reason. For example, a timeout of 60 gives 'Generation of the plan exceeded the maximum
     * allowable time of 60 seconds.' followed by how to raise it.
     */
    private static String getMessageFromErrorReason(ExplainPlanGenerationErrorReason error,
            ExplainPlanParameters parameters, Throwable exception) {
        StringBuffer sb = new StringBuffer();

        if (error == ExplainPlanGenerationErrorReason.PLAN_QUERY_TIMEOUT) {
            sb.append("Generation of the plan exceeded the maximum allowable time of ");
            sb.append(parameters.getPlanQueryTimeout());
            sb.append(" seconds.");
            sb.append("\n\nTo increase this limit, select the 'Advanced Options' link from the Options page.");
            sb.append("\n\nThe limit may be set for all database instances in the Repository (Repository\n"
	            + "Options section) or for this particular instance (Database Options section)\n"
	            + "by editing the LIVE_PLAN_QUERY_TIMEOUT option parameter.");
        } else {
            sb.append("While generating the plan in ");
            sb.append(parameters.getDatabase().getName());
            sb.append(", the following error occurred:\n\n");

            // PLAN_QUERY_TIMEOUT never reaches this switch. UNKNOWN takes the default branch,
            // which shows the driver's own text.
            switch (error) {
            case ORACLE_INVALID_SQL_STATEMENT:
                sb.append("ORA-00900: invalid SQL statement\n\n");
                sb.append("This may be because the explain plan  user was entered that may not be valid or has insufficient privileges\n");
                sb.append(" to run the SQL statement or it may mean that the statement being explained is not valid for explain plans (such as DDL).");
                break;
            case ORACLE_MISSING_KEYWORD:
                sb.append("ORA-00905: missing keyword\n\n");
                sb.append("This often means that the statement being explained is not valid for explain plans (such as PL/SQL).");
                break;
            case ORACLE_TABLE_VIEW_NOT_EXIST:
                sb.append("ORA-00942: table or view does not exist\n\n");
                sb.append("This often indicates one or more of the following:\n");
                sb.append("  1. The selected user does not have the proper table/view permissions.\n");
                sb.append("  2. A table/view in the statement needs to be qualified with the schema name.\n");
                sb.append("  3. A table/view in the statement no longer exists.");
                break;
            case ORACLE_INSUFFICIENT_PRIVILEGES:
                sb.append("ORA-01039: insufficient privileges on underlying objects of the view\n\n");
                sb.append("This often means that the statement uses views built on sys objects like V$ and X$ objects.\n");
                sb.append("Valid explain plans cannot be generated on these object types.");
                break;
            case ORACLE_INCONSISTENT_DATA_TYPES:
                sb.append("ORA-00932: inconsistent datatypes\n\n");
                sb.append("This often means that the statement being explained is not valid for explain plans (such as DDL or PL/SQL).");
                break;
            case ORACLE_INVALID_RELATION_OPERATOR:
                sb.append("ORA-00920: invalid relational operator\n\n");
                sb.append("This often means that the statement being explained is not valid for explain plans (such as DDL or PL/SQL).");
                break;
            case SYBASE_OBJECT_IS_TRIGGER:
                sb.append("A query plan could not be generated because this object is a trigger.");
                break;
            case SQLSERVER_TABLE_VIEW_NOT_EXIST:
                // Uses the full exception message, without the line cap that
                // formatExceptionMessage applies.
                sb.append(exception.getMessage() + "\n\n");
                sb.append("This often indicates one or more of the following:\n");
                sb.append("  1. A table/view in the statement needs to be qualified with the owner's name. Try executing the plan as the object owner.\n");
                sb.append("  2. A table/view in the statement no longer exists.\n");
                sb.append("  3. The statement references a temporary table that was created with an EXECUTE statement.");
                break;
            case MYSQL_INSUFFICIENT_PRIVILEGES:
                sb.append("The user selected to explain the SQL does not have sufficient privileges to execute the SQL statement.\n\n");
                sb.append("A SQL statement can only be explained if the user can execute the SQL, which means that they have appropriate\n");
                sb.append("permissions on the databases, tables and columns that are used in the SQL statement.");
                break;
            case ORACLE_UTL_CON_NOT_CONFIGURED:
                // The driver text comes first, cut to the line limit, then the configuration
                // advice.
                sb.append(formatExceptionMessage(exception)).append("\n");
                sb.append("This action requires the UTL_CON package to be configured on the monitored database instance.\n");
                sb.append("To configure the UTL_CON package, see https://support.example/documentation/kbloader.aspx?kb=SF19383.");
                break;
            default:
                sb.append(formatExceptionMessage(exception)).append("\n\nThe explain plan could not be generated.");
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Gets the driver text from getDataAccessErrorMessage and passes it to
     * StringUtils.limitLineCount with the 50-line cap and a suffix of line separator plus '...'.
     * The fallback to getMessage only changes the result when a wrapped SQLException has a null or
     * empty message.
     */
    private static String formatExceptionMessage(Throwable exception) {
        String message = getDataAccessErrorMessage(exception);
        if (message == null || message.isEmpty()) {
            message = exception.getMessage();
        }
        return StringUtils.limitLineCount(message, DATA_ACCESS_ERROR_MAX_LINES,
                System.getProperty("line.separator") + "...");
    }

    /**
     * Private, so instances come only from the getException factories, which choose the reason and
     * build the message.
     */
    private ExplainPlanGenerationException(ExplainPlanGenerationErrorReason errorReason, String originalErrorMessage,
            String message, String dbName, Throwable cause) {
        super(message, cause);
        this.originalErrorMessage = originalErrorMessage;
        this.errorReason = errorReason;
        this.dbName = dbName;
    }

    /**
     * Raw text before formatting, or the unwrapped cause's message, which may be null.
     */
    public String getOriginalErrorMessage() {
        return originalErrorMessage;
    }

    public String getDatabaseName() {
        return this.dbName;
    }

    public ExplainPlanGenerationErrorReason getErrorReason() {
        return errorReason;
    }

}
