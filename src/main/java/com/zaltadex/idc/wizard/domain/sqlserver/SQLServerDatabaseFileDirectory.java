/*
 * Counts how many databases keep files in one directory; equality and hashing both ignore case, so
 * paths that differ only in case match.
 */
package com.zaltadex.idc.wizard.domain.sqlserver;

public class SQLServerDatabaseFileDirectory implements Comparable<Object>
{
	private String path;
	
	private int numDatabases;
	
	public SQLServerDatabaseFileDirectory(String path)
	{
		this.path = path;
		this.numDatabases = 0;
	}
	
	/**
	 * Package-private; SQLServerDatabases calls it once for each database it registers under this
	 * path.
	 */
	void incrementNumberOfOccurances()
	{
		numDatabases++;
	}
	
	public String getPath() 
	{
		return path;
	}

	public int getNumberOfOccurances() 
	{
		return numDatabases;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if(obj instanceof SQLServerDatabaseFileDirectory)
		{
			return path.equalsIgnoreCase(((SQLServerDatabaseFileDirectory)obj).getPath());
		}
		
		return false;
	}

	@Override
	public int hashCode() 
	{
		return path.toUpperCase().hashCode();
	}

	/**
	 * Directories used by more databases sort first; ties are ordered by path.
	 */
	@Override
	public int compareTo(Object other) 
	{
		// E.g. directories used by 3 and 1 databases return -1, so the busier one comes first; an
		// argument of any other type fails the cast.
		SQLServerDatabaseFileDirectory dir = (SQLServerDatabaseFileDirectory)other;
		
		if(numDatabases > dir.numDatabases)
		{
			return -1;
		}
		else if(numDatabases < dir.numDatabases)
		{
			return 1;
		}
		else
		{
			return path.compareTo(dir.path);
		}
	}
}
