/*
 * Holds one database's name, collation, classification state and the locations of its data and log
 * files. Setting a file name also derives its directory by cutting at the last path separator, so
 * the separator must be set before the file names. The state starts as SYSTEM_DATABASE or UNKNOWN,
 * and once it is SYSTEM_DATABASE no later setState call changes it. Instances order by name.
 */
package com.zaltadex.idc.wizard.domain.sqlserver;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class SQLServerDatabase implements Serializable, Comparable<SQLServerDatabase>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Checked against the upper-cased name, so 'master' or 'TempDb' also match.
	 */
	private static final List<String> SYSTEM_DATABASES_LIST = Arrays.asList(new String[]{"MASTER", "TEMPDB", "MSDB", "MODEL"});
	
	private String id;
	
	private String name;
	
	private String collation;
	
	private DatabaseState dbState;
	
	/**
	 * Defaults to a backslash; changing it later does not recompute paths that were already
	 * derived.
	 */
	private char pathSeparator = '\\';
	
	private String dataFileName;
	
	private String dataFilePath;
	
	private String logFileName;
	
	private String logFilePath;
	
	public SQLServerDatabase(String id, String name, String collation)
	{
		this.id = id;
		this.name = name;
		this.collation = collation;
		
		if(SYSTEM_DATABASES_LIST.contains(name.toUpperCase()))
		{
			dbState = DatabaseState.SYSTEM_DATABASE;
		}
		else
		{
			dbState = DatabaseState.UNKNOWN;
		}
	}
	
	public char getPathSeparator() 
	{
		return pathSeparator;
	}

	public void setPathSeparator(char pathSeparator) 
	{
		this.pathSeparator = pathSeparator;
	}

	public void setDataFileName(String dataFileName) 
	{
		this.dataFileName = dataFileName;
		this.dataFilePath = parseFilePath(dataFileName);
	}

	public void setLogFileName(String logFileName) 
	{
		this.logFileName = logFileName;
		this.logFilePath = parseFilePath(logFileName);
	}
	
	/**
	 * Returns everything before the last separator, e.g. C:\Data\db.mdf gives C:\Data; null,
	 * empty, or a name without a separator gives null.
	 */
	private String parseFilePath(String fileName)
	{
		if((fileName != null) 
				&& !fileName.isEmpty())
		{
			int index = fileName.lastIndexOf(pathSeparator);
			
			if(index > -1)
			{
				return fileName.substring(0, index);
			}
		}
		
		return null;
	}

	public String getId() 
	{
		return this.id;
	}
	
	public String getName() 
	{
		return name;
	}

	public String getDataFileName() 
	{
		return dataFileName;
	}

	public String getDataFilePath() 
	{
		return dataFilePath;
	}

	public String getLogFileName() 
	{
		return logFileName;
	}

	public String getLogFilePath() 
	{
		return logFilePath;
	}

	public String getCollation() 
	{
		return collation;
	}
	
	/**
	 * @return the dbState
	 */
	public DatabaseState getState() {
		return dbState;
	}

	/**
	 * @param dbState the dbState to set; ignored for system databases
	 */
	public void setState(DatabaseState dbState) 
	{
		if(this.dbState != DatabaseState.SYSTEM_DATABASE)
		{
			this.dbState = dbState;
		}
	}

	public boolean isValidForRepositoryInstall() 
	{
		return dbState.isValidForRepository();
	}

	@Override
	public int compareTo(SQLServerDatabase other) 
	{
		// Uses String ordering, so uppercase letters sort before lowercase ones.
		return name.compareTo(other.name);
	}
}
