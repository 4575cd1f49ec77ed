/*
 * Indexes databases by name and tallies, per directory, how many of them place data files and log
 * files there. The constructor registers every database up front, after which the class only
 * answers queries: lookup by name, all or installable databases in name order, and directory lists
 * ranked from most to least used.
 */
package com.zaltadex.idc.wizard.domain.sqlserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class SQLServerDatabases 
{
	private SortedMap<String, SQLServerDatabase> dbMap;
	
	/**
	 * Keyed by the upper-cased path, so C:\Data and c:\data share one entry, which keeps the
	 * spelling seen first.
	 */
	private Map<String, SQLServerDatabaseFileDirectory> dataFilePathMap;
	
	private Map<String, SQLServerDatabaseFileDirectory> logFilePathMap;
	
	public SQLServerDatabases(SQLServerDatabase[] dbs)
	{
		this.dbMap = new TreeMap<String, SQLServerDatabase>();
		
		this.dataFilePathMap = new HashMap<String, SQLServerDatabaseFileDirectory>();
		
		this.logFilePathMap = new HashMap<String, SQLServerDatabaseFileDirectory>();
		
		// A null array throws here; an empty one leaves all three maps empty.
		for(int i = 0; i < dbs.length; i++)
		{
			addDatabase(dbs[i]);
		}
	}
	
	private void addDatabase(SQLServerDatabase db)
	{
		// A later database with the same name replaces the earlier one here, but both still add to
		// the directory counts.
		dbMap.put(db.getName(), db);
		
		String dataFilePath = db.getDataFilePath();
		
		// A file name without a separator yields a null path, and that database is left out of the
		// counts.
		if(dataFilePath != null)
		{
			SQLServerDatabaseFileDirectory dir = dataFilePathMap.get(dataFilePath.toUpperCase());
			
			if(dir == null)
			{
				dir = new SQLServerDatabaseFileDirectory(dataFilePath);
				
				dataFilePathMap.put(dataFilePath.toUpperCase(), dir);
			}
			
			dir.incrementNumberOfOccurances();
		}
		
		String logFilePath = db.getLogFilePath();
		
		if(logFilePath != null)
		{
			SQLServerDatabaseFileDirectory dir = logFilePathMap.get(logFilePath.toUpperCase());
			
			if(dir == null)
			{
				dir = new SQLServerDatabaseFileDirectory(logFilePath);
				
				logFilePathMap.put(logFilePath.toUpperCase(), dir);
			}
			
			dir.incrementNumberOfOccurances();
		}
	}
	
	public SQLServerDatabase getDatabase(String dbName)
	{
		return dbMap.get(dbName);
	}
	
	/**
	 * @return the databases
	 */
	public List<SQLServerDatabase> getAllDatabases() 
	{
		// Returns a fresh list, so callers may change it without affecting this object.
		return new ArrayList<SQLServerDatabase>(dbMap.values());
	}
	
	public List<SQLServerDatabase> getValidDatabases()
	{
		List<SQLServerDatabase> dbs = new ArrayList<SQLServerDatabase>();
		
		for(SQLServerDatabase db : getAllDatabases())
		{
			if(db.isValidForRepositoryInstall())
			{
				dbs.add(db);
			}
		}
		
		return dbs;
	}
	
	/**
	 * @return the dataFilePaths
	 */
	public String[] getDataFileDirectories() 
	{
		List<SQLServerDatabaseFileDirectory> dirs = new ArrayList<SQLServerDatabaseFileDirectory>(dataFilePathMap.values());

		// The TreeSet sorts by usage count, descending, then by path, e.g. D:\Data used 5 times
		// precedes C:\Data used 2; no entry collapses because distinct map keys already make the
		// paths distinct.
		Set<SQLServerDatabaseFileDirectory> dirSet = new TreeSet<SQLServerDatabaseFileDirectory>(dirs);
		
		String[] result = new String[dirSet.size()];
		
		int index = 0;
		
		Iterator<SQLServerDatabaseFileDirectory> iter = dirSet.iterator();
		
		while(iter.hasNext())
		{
			result[index++] = iter.next().getPath();
		}
		
		return result;
	}
	
	/**
	 * @return the logFilePaths, or the dataFilePaths if no log file paths are known
	 */
	public String[] getLogFileDirectories() 
	{
		// With no log paths found, the data paths are returned instead; if those are empty too,
		// the result is an empty array.
		if(logFilePathMap.isEmpty())
		{
			return getDataFileDirectories();
		}
		else
		{
			List<SQLServerDatabaseFileDirectory> dirs = new ArrayList<SQLServerDatabaseFileDirectory>(logFilePathMap.values());
	
			Set<SQLServerDatabaseFileDirectory> dirSet = new TreeSet<SQLServerDatabaseFileDirectory>(dirs);
			
			String[] result = new String[dirSet.size()];
			
			int index = 0;
			
			Iterator<SQLServerDatabaseFileDirectory> iter = dirSet.iterator();
			
			while(iter.hasNext())
			{
				result[index++] = iter.next().getPath();
			}
			
			return result;
		}
	}
}
