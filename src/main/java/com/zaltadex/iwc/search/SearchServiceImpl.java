/*
 * Search operations over monitored databases, implemented mostly by checking arguments and then
 * delegating to a SearchDao. The DAO must be injected with setSearchDao before any call that gets
 * past the early returns. search routes SQL to searchForSQL with HASH_AND_NAME, routes PLAN to
 * searchForPlan, and sends every other dimension to a name search. Strings that StringUtils.isLong
 * accepts are treated as hashes or ids. Every search result is wrapped in SearchResults, which
 * sorts it.
 */
package com.zaltadex.iwc.search;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.search.dao.SearchDao;
import com.zaltadex.iwc.services.SearchService;
import com.zaltadex.iwc.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SearchServiceImpl implements SearchService {

    /**
     * Stays null until setSearchDao is called. Only the early-return paths, such as empty input,
     * work without it.
     */
    private SearchDao searchDao;

    public void setSearchDao(SearchDao searchDao) {
        this.searchDao = searchDao;
    }

    @Override
    public Map<String, String> getParameterNames(final MonitoredDatabase database, final DataDimension dimension, final String[] ids) {
        // Returns an immutable empty map without querying the DAO when ArrayUtils.isEmpty accepts
        // ids.
        if (ArrayUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
       return searchDao.getParameterNames(database, dimension, ids);
    }
    
    @Override
    public String getParameterId(final MonitoredDatabase database, final DataDimension dimension, final String parameterName) {
    	// This check runs before the empty-name check, so a virtual dimension throws even when
    	// parameterName is empty.
    	if (dimension.isVirtualDimension()) {
            throw new IllegalArgumentException("Not a named dimension [" + dimension.getDescription() + "]");
    	}
    	if (StringUtils.isEmpty(parameterName)) {
            return null;
        }
    	return searchDao.getParameterId(database, dimension, parameterName);
    }

    @Override
    public String getParameterName(final MonitoredDatabase database, final DataDimension dimension, final String paramId) {
        if (StringUtils.isEmpty(paramId)) {
            return null;
        }
        // Reuses the batch lookup with a one-element array. The result is null when the returned
        // map has no entry for paramId.
        return getParameterNames(database, dimension, new String[] {paramId}).get(paramId);
    }
    
    @Override
    public Map<String, String> getDatabaseNames(final String[] databaseIds) {
        if (ArrayUtils.isEmpty(databaseIds)) {
            return Collections.emptyMap();
        }
        return searchDao.getDatabaseNames(databaseIds);
    }
    
    @Override
    public boolean isExistingParameter(final MonitoredDatabase database, final DataDimension dimension, final String parameter, final SearchScope scope) {
        // The null and virtual-dimension checks throw before the empty check, so an empty
        // parameter returns false only for valid arguments.
        if (database == null) {
            throw new IllegalArgumentException("MonitoredDatabase argument is required");
        }
        if (dimension == null) {
            throw new IllegalArgumentException("DatabaseDimension argument is required");
        }
        if (dimension.isVirtualDimension()) {
            throw new IllegalArgumentException("Not a searchable dimension [" + dimension.getDescription() + "]");
        }
        if (StringUtils.isEmpty(parameter)) {
            return false;
        }

        SearchScope searchScope = scope;

        // A numeric parameter is first looked up as an id in the given scope, then as a name.
        if (StringUtils.isLong(parameter)) {
        	//check DB for hash
            if (dimension == DataDimension.SQL && searchScope == SearchScope.LOOKUP){
            	searchScope = SearchScope.TREND_DATA;
            }
        	boolean existingParameterId = searchDao.isExistingParameterId(database, dimension, parameter, searchScope);
        
        	//if the hash was not found, try it as a parameter name
        	if (!existingParameterId) {
        		// The name lookup takes no scope, so this fallback ignores searchScope.
        		existingParameterId = getParameterId(database, dimension, parameter) != null;
        	}
        	
        	return existingParameterId;
        }

        // A non-numeric parameter is checked only as a name, and scope plays no part.
        return (getParameterId(database, dimension, parameter) != null);
    }

    @Override
    public boolean isExistingDatabase(final String databaseName) {
        if (StringUtils.isEmpty(databaseName)) {
        	return false;
        }
        return searchDao.isExistingDatabase(databaseName);
    }

    @Override
    public SearchResults search(final MonitoredDatabase database, final DataDimension dimension, final String searchString, final SearchScope scope) {
        
    	// Defaults to a search without wait times.
    	return search(database, dimension, searchString, scope, false);
    	
    }

    @Override
    public SearchResults search(final MonitoredDatabase database, final DataDimension dimension, final String searchString, final SearchScope scope, final boolean withWaitTimes) {
        List<SearchResult> searchResults;
        
        // SQL and PLAN have their own search paths; all other dimensions search by name only and
        // ignore withWaitTimes.
        if (dimension == DataDimension.SQL) {
            return searchForSQL(database, searchString, SQLSearchType.HASH_AND_NAME, scope, withWaitTimes);
        }
        if (dimension == DataDimension.PLAN) {
        	return searchForPlan(database, searchString, scope, withWaitTimes);
        }
        // Other dimensions search by name only and never pass withWaitTimes on to the DAO.
        searchResults = searchDao.searchDimensionByName(database, dimension, searchString, scope);
        
        return new SearchResults(dimension, searchString, scope, searchResults);
    }

    @Override
	public SearchResults searchForPlan(final MonitoredDatabase database, final String searchString, final SearchScope scope, final boolean withWaitTimes) {

        List<SearchResult> searchResults;
        // Without polled plan collection, returns an empty, modifiable result without calling the
        // DAO.
        if (! database.supportsPolledPlanCollection()) {
        	searchResults = new ArrayList<>();
        	return new SearchResults(DataDimension.PLAN, searchString, scope, searchResults);
        }
        // A numeric string such as "987654" is searched as a plan hash, and any other string is
        // searched as plan text.
        if (StringUtils.isLong(searchString)) {
			searchResults = searchDao.searchPlanByHash(database, searchString, scope, withWaitTimes);
		} else {
			searchResults = searchDao.searchPlanByText(database, searchString, scope, withWaitTimes);
		}
        return new SearchResults(DataDimension.PLAN, searchString, scope, searchResults);
	}

    @Override
    public SearchResults searchForSQL(final MonitoredDatabase database, final String searchString, final SQLSearchType searchType, final SearchScope scope, final boolean withWaitTimes) {
        List<SearchResult> searchResults;
        // An empty search string forces a NAME search whatever type was requested, so HASH with ""
        // runs a name search instead of returning nothing.
        SQLSearchType type = (StringUtils.isEmpty(searchString)) ? SQLSearchType.NAME : searchType;

        switch(type) {
            case HASH:
            	//search by hash only
                if (StringUtils.isLong(searchString)) {
                    searchResults = searchDao.searchSQLByHash(database, searchString, scope);
                }
                else {
                	//not a hash, so return no results
                	searchResults = new ArrayList<SearchResult>();
                }
                break;

            case TEXT:
                searchResults = searchDao.searchSQLByText(database, searchString, scope, withWaitTimes);
                break;

            case NAME:
                searchResults = searchDao.searchSQLByName(database, searchString, scope, withWaitTimes);
                break;
                
            case ID:
                searchResults = searchDao.searchSQLByID(database, searchString, scope, withWaitTimes);
                break;

            case HASH_AND_NAME:
            default:
                // A numeric string such as "42" runs the combined hash-and-name search, while a
                // string such as "orders" runs a name search only.
                if (StringUtils.isLong(searchString)) {
                    searchResults = searchDao.searchSQLByHashAndName(database, searchString, scope, withWaitTimes);
                }
                else {
                    searchResults = searchDao.searchSQLByName(database, searchString, scope, withWaitTimes);
                }
                break;
        }
        // The dimension is always SQL here, whichever search type ran.
        return new SearchResults(DataDimension.SQL, searchString, scope, searchResults);
    }

}
