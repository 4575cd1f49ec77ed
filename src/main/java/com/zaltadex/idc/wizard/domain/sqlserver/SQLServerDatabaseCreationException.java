/*
 * Reports a failed database creation and carries the database name with the intended data and log
 * file paths. Callers build it through the static factories: one wraps an error and writes a
 * message from it, the other takes a plain message.
 */
package com.zaltadex.idc.wizard.domain.sqlserver;

import org.springframework.dao.DataAccessException;

public class SQLServerDatabaseCreationException extends Exception
{
	private static final long serialVersionUID = 4028045579922972030L;

	private String databaseName;
	
	private String dataFilePath;
	
	private String logFilePath;
	
	public static SQLServerDatabaseCreationException createException(String databaseName, 
			String dataFilePath, 
			String logFilePath, 
			Exception error)
	{
		// A Spring DataAccessException is replaced by its cause when it has one, so the message
		// and cause show the underlying error rather than the wrapper; other errors, and null,
		// pass through unchanged.
		Throwable t = error;
		
		if((error != null) 
				&& (error instanceof DataAccessException))
		{
			if(error.getCause() != null)
			{
				t = error.getCause();
			}
		}
		
		return new SQLServerDatabaseCreationException(databaseName, 
				dataFilePath, 
				logFilePath, 
				t);
	}
	
	public static SQLServerDatabaseCreationException createException(String databaseName, 
			String dataFilePath, 
			String logFilePath, 
			String message)
	{
		return new SQLServerDatabaseCreationException(databaseName, 
				dataFilePath, 
				logFilePath, 
				message);
	}
	
	private SQLServerDatabaseCreationException(String databaseName, 
			String dataFilePath, 
			String logFilePath, 
			String message) 
	{
		super(message);

		this.databaseName = databaseName;
		this.dataFilePath = dataFilePath;
		this.logFilePath = logFilePath;
	}

	private SQLServerDatabaseCreationException(String databaseName, 
			String dataFilePath, 
			String logFilePath, 
			Throwable cause)
	{
		// The message embeds the cause's toString, which string concatenation prints as "null"
		// when no cause was given.
		super("Creation of the SQL Server Database " + databaseName + " failed due to the following error: " + cause, 
				cause);

		this.databaseName = databaseName;
		this.dataFilePath = dataFilePath;
		this.logFilePath = logFilePath;
	}

	public String getDatabaseName() 
	{
		return databaseName;
	}

	public String getDataFilePath() 
	{
		return dataFilePath;
	}

	public String getLogFilePath() 
	{
		return logFilePath;
	}
}
