package com.zaltadex.iwc.search.dao;

import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.search.SearchResult;
import com.zaltadex.iwc.search.SearchScope;

import java.util.List;
import java.util.Map;

/**
 * Search operations over a monitored database's stored data, each returning matches limited to the
 * given scope. Name and ID lookups let callers turn raw parameter IDs into names the user can
 * read.
 */
public interface SearchDao {
	/**
	 * @param db Monitored database being searched. 
	 * @param dimension The dimension to locate the node in
	 * @param name The parameter node name
	 * 
	 * @return The ID for the parameter as understood by the database hosting this node
	 */
	public String getParameterId(MonitoredDatabase db, DataDimension dimension, String name);
	
	/**
	 * This method is used to display human-readable values for various parameters.  In the 
	 * database these parameters are defined by IDs, however these IDs are meaningless to the
	 * user searching the system and therefore need to be mapped to their names before
	 * being returned. 
	 * 
	 * Note: This method is intended to be used with parameters that have only a few possible
	 * values such as states, types, etc.
	 * 
	 * @param db Monitored database being searched. 
	 * @param dimension The dimension to locate the node in
	 * @param ids - list of IDs to be mapped to names. 
	 * @return A Map<String, String> containing map of ID to user-friendly name.
	 * The map will be empty if no IDs were provided. 
	 */
	public Map<String, String> getParameterNames(MonitoredDatabase db, DataDimension dimension, String[] ids);
	
	/**
	 * This method is used to display human-readable values for databases, so that the
	 * user interface does not have to display raw IDs
	 * 
	 * @param ids - list of database IDs to be mapped to names. 
	 * @return A Map<String, String> containing map of database ID to user-friendly name.
	 * The map will be empty if no IDs were provided. 
	 */
	public Map<String, String> getDatabaseNames(String[] ids);
	
	/**
	 * 
	 * @param db Monitored database being searched.  
	 * @param sql - The name of the SQL statement to be found
	 */
	public List<SearchResult> searchSQLByName(MonitoredDatabase db, String sql, SearchScope scope, boolean withWaitTimes);
	
	/**
	 * @param db - The database being searched
	 * @param hash - The hash of the SQL text
	 * @param scope - The scope of the search
	 */
	public List<SearchResult> searchSQLByHash(MonitoredDatabase db, String hash, SearchScope scope);
	
	/**
	 * 
	 * @param db - The database being searched
	 * @param text Text to locate in explain plans
	 * @param scope - The scope of the search
	 */
	public List<SearchResult> searchPlanByText(MonitoredDatabase db, String text, SearchScope scope, boolean withWaitTimes);

	/**
	 * 
	 * @param db - The database being searched
	 * @param text Text to locate in SQL statements
	 * @param scope - The scope of the search
	 */
	public List<SearchResult> searchSQLByText(MonitoredDatabase db, String text, SearchScope scope, boolean withWaitTimes);

	/**
	 * 
	 * @param db
	 * @param id
	 * @param scope
	 * @param withWaitTimes
	 */
	public List<SearchResult> searchSQLByID(MonitoredDatabase db, String id, SearchScope scope, boolean withWaitTimes);

	/**
	 * 
	 * @param db
	 * @param dimension
	 * @param name
	 * @param scope
	 */
	public List<SearchResult> searchDimensionByName(MonitoredDatabase db, DataDimension dimension, String name, SearchScope scope);

	/**
	 *
	 * @param db - The database being searched
	 * @param hash - The hash of the plan text
	 * @param scope - The scope of the search
	 */
	public List<SearchResult> searchPlanByHash(MonitoredDatabase db, String hash, SearchScope scope, boolean withWaitTimes);
	
	/**
	 * Looks up the dimension in the database to see if this ID exists.
	 * 
	 * @param db
	 * @param dimension
	 * @param id
	 * @param scope
	 */
	boolean isExistingParameterId(MonitoredDatabase db, DataDimension dimension, String id, SearchScope scope);
	
	/**
	 * This method verifies if a database is still being monitored by IGNITE. 
	 * @param databaseName
	 */
	boolean isExistingDatabase(String databaseName);


	/**
	 *
	 * @param db - The database being searched
	 * @param hash - The hash or name of the SQL statement to be found
	 * @param scope - The scope of the search
	 */
	List<SearchResult> searchSQLByHashAndName(MonitoredDatabase db, String hash, SearchScope scope, boolean withWaitTimes);
}
