package com.zaltadex.iwc.services;

import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.search.SQLSearchType;
import com.zaltadex.iwc.search.SearchResults;
import com.zaltadex.iwc.search.SearchScope;

import java.util.Map;

/**
 * Searches and ID-to-name lookups across data dimensions for one monitored database. The exact
 * flag limits results to exact matches instead of substring matches.
 */
public interface SearchService extends RepositoryAccessingService {

  /**
   * Tells whether a parameter with this name exists in the dimension within the given scope.
   */
  boolean isExistingParameter(MonitoredDatabase db, DataDimension dimension, String parameterName, SearchScope scope);

  /**
   * <p>
   * Returns <code>true</code> if the specified name matches an existing database.
   * </p>
   *
   * @param name the specified name
   *
   * @return <code>true</code> if the specified name matches an existing database
   */
  boolean isExistingDatabase(String name);

  /**
   * <p>
   * Performs a single search across left chart panel and returns the results.
   * </p>
   *
   * @param searchString search text to query
   * @param dimension which of the left chart controls to search
   * @param scope which aspect of the search to include
   * @param withWaitTimes if true, only results with wait time are returned, ordered by wait time
   *
   * @return the results of the search
   */
  SearchResults search(MonitoredDatabase databaseEntity, DataDimension dimension, String searchString, SearchScope scope, boolean withWaitTimes);

  /**
   * <p>
   * Performs the search across the dimension.
   * </p>
   *
   * @param searchString the substring search criteria
   * @param dimension the dimension to search across
   * @param scope the aspect data to search
   *
   * @return the results of the search
   */
  SearchResults search(MonitoredDatabase databaseEntity, DataDimension dimension, String searchString, SearchScope scope);

  /**
   * <p>
   * Performs the search across the SQL parameter.
   * </p>
   *
   * @param searchString the SQL hash or name search criteria, as the search type says
   * @param sqlSearchType the search type
   * @param searchScope the aspect data to search
   *
   * @return search results for the SQL parameter
   */
  SearchResults searchForSQL(MonitoredDatabase databaseEntity, String searchString, SQLSearchType sqlSearchType, SearchScope searchScope, boolean withWaitTimes);

  /**
   * Searches by plan hash or plan text under the same scope and wait-time rules as the SQL search.
   */
  SearchResults searchForPlan(MonitoredDatabase databaseEntity, String searchString, SearchScope scope, boolean withWaitTimes);

  /**
   * <p>
   * Returns the ID of the parameter matching the given identifier.
   * </p>
   *
   * @param dimension the parameter's dimension
   * @param parameterName the name to match the parameter against
   *
   * @return the ID of the parameter
   */
  String getParameterId(MonitoredDatabase databaseEntity, DataDimension dimension, String parameterName);

  /**
   * <p>
   * Returns the map of ID's to the parameter names from within a dimension.
   * </p>
   *
   * @param dimension the parameter's dimension
   * @param ids the unique identifier for the parameter
   *
   * @return the map of ID's to the parameter names
   */
  Map<String, String> getParameterNames(MonitoredDatabase databaseEntity, DataDimension dimension, String[] ids);

  /**
   * <p>
   * Returns the name of the parameter based on its ID.
   * </p>
   *
   * @param dimension the parameter's dimension
   * @param id the unique identifier for the parameter
   *
   * @return the name of the parameter
   */
  String getParameterName(MonitoredDatabase databaseEntity, DataDimension dimension, String id);

  /**
   * <p>
   * Returns the names of the databases based on their IDs.
   * </p>
   *
   * @param ids the unique identifiers of the database
   *
   * @return the map of database IDs to database names
   */
  Map<String, String> getDatabaseNames(String[] ids);
}
