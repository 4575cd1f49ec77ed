/*
 * Runtime exception for a monitored database whose connection dropped during historical plan
 * collection and was then re-established. It keeps the database name and the connection error for
 * callers.
 */
package com.zaltadex.iwc.explainplans.sampling;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

/**
 * Exception thrown when a database connection is interrupted but then re-established.
 */
public class PlanCollectionConnectionInterruptionException extends IgniteRuntimeException
{
    private static final long serialVersionUID = -8312925390159824484L;
    
    private String          databaseName;
    private Throwable       connectionError;
    
    public PlanCollectionConnectionInterruptionException(String databaseName, Throwable connectionError)
    {
        // connectionError must be non-null, because toString() is called on it while the message
        // is built.
        super("Connection to monitored database [" + databaseName + "] was lost but re-established during historical plan collection " + 
              "[connectionError=" + connectionError.toString() + "]");
        
        this.databaseName = databaseName;
        this.connectionError = connectionError;
    }
    
    public String getDatabaseName()
    {
        return this.databaseName;
    }
    
    public Throwable getOriginalConnectionException()
    {
        return this.connectionError;
    }
}
