/*
 * Pairs a list of search hits with the dimension, search string and scope that produced them. The
 * list is sorted into SearchResult order once, at construction. The same list is later returned by
 * getSearchResults.
 */
package com.zaltadex.iwc.search;

import com.zaltadex.iwc.data.DataDimension;

import java.util.Collections;
import java.util.List;

public class SearchResults {

    private final DataDimension dimension;
    private final String searchString;
    private final SearchScope scope;
    private List<SearchResult> results;

    public SearchResults(final DataDimension dimension, final String searchString, final SearchScope scope, final List<SearchResult> results) {
        this.dimension = dimension;
        this.searchString = searchString;
        this.scope = scope;
        this.results = results;
        // Sorts the caller's list in place, so the list must be non-null and modifiable, and the
        // caller's list is reordered as well.
        Collections.sort(this.results);
    }
    
    public DataDimension getDimension() {
        return this.dimension;
    }
    
    public String getSearchString() {
        return this.searchString;
    }
    
    public SearchScope getScope() {
        return this.scope;
    }
    
    public List<SearchResult> getSearchResults() {
        return this.results;
    }

    public int getNumberOfResults() {
        return this.results.size();
    }

}
