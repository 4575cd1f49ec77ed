/*
 * Wraps a failure while reading plan results, naming the database and embedding the cause's
 * toString, so the cause must be non-null.
 */
package com.zaltadex.iwc.explainplans.exceptions;

public class ExplainPlanRetrievalException extends ExplainPlanException {

    private static final long serialVersionUID = 3361410379471058590L;

    private String databaseName;
    
    public ExplainPlanRetrievalException(String databaseName, Throwable cause) {
        super("An error occurred retrieving the plan results in database ["+databaseName +"]: "+cause.toString(), cause);
        this.databaseName = databaseName;
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
