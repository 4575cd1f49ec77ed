/*
 * Carries the details of a failed connection to the monitored database while building an explain
 * plan: the SQL hash, database name, user, URL and error text. The message shown to the user is
 * built from the database name, the error and the URL.
 */
package com.zaltadex.iwc.explainplans.exceptions;

public class ExplainPlanConnectionException extends ExplainPlanException {

    private static final long serialVersionUID = -9124845397878463395L;

    private String sqlHash;
    private String dbName;
    private String dbUser;
    private String dbUrl;
    private String errorMessage;

    public ExplainPlanConnectionException(String sqlHash, String dbName, String dbUser, String dbUrl, 
            String errorMessage, Throwable cause) {
        super("The explain plan could not be generated due to errors connecting to the monitored database "
                + dbName + ":\n" + errorMessage + "\n[url=" + dbUrl + "]", cause);
        this.sqlHash = sqlHash;
        this.dbName = dbName;
        this.dbUser = dbUser;
        this.dbUrl = dbUrl;
        this.errorMessage = errorMessage;
    }

    /**
     * Leaves errorMessage null, so getErrorMessage falls back to the cause's message. The cause
     * must be non-null because its message is read while the text is built.
     */
    public ExplainPlanConnectionException(String sqlHash, String dbName, String dbUser, String dbUrl, Throwable cause) {
        super("The explain plan could not be generated due to errors connecting to the monitored database "
                + dbName + ":\n" + cause.getMessage() + "\n[url=" + dbUrl + "]", cause);
        this.sqlHash = sqlHash;
        this.dbName = dbName;
        this.dbUser = dbUser;
        this.dbUrl = dbUrl;
    }

    public String getDatabaseUrl() {
        return dbUrl;
    }


    public String getDatabaseName() {
        return dbName;
    }

    public String getDatabaseUser() {
        return dbUser;
    }

    public String getSqlHash() {
        return sqlHash;
    }

    public String getErrorMessage() {
        // Returns the explicit text given to the six-argument constructor, otherwise the cause's
        // message.
        return errorMessage != null ? errorMessage : getCause().getMessage();
    }

}
