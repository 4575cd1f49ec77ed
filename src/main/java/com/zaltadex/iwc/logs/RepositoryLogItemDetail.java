package com.zaltadex.iwc.logs;

/**
 * The full text of one repository log entry: its message, stack trace and the database (or
 * application server) it is about.
 */
public class RepositoryLogItemDetail
{
    /**
     * Only the id is fixed. Message, stack trace and database name stay null until set.
     */
    private final String id;
    private String message;
    private String stackTrace;
    private String dbName;

    public RepositoryLogItemDetail(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getStackTrace()
    {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace)
    {
        this.stackTrace = stackTrace;
    }

    /**
     * The accessors spell it DBName, so bean introspection sees the property as DBName, not
     * dbName.
     */
    public String getDBName()
    {
        return dbName;
    }

    public void setDBName(String dbName)
    {
        this.dbName = dbName;
    }
}
