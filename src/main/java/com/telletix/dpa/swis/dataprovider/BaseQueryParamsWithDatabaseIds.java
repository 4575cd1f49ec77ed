package com.telletix.dpa.swis.dataprovider;

import com.telletix.dpa.swis.dataprovider.utils.QueryParamsIntersectionHolder;

import java.util.Collection;
import java.util.Set;

/**
 * Base class for *QueryParams classes to handle verification of database ids
 *
 */
public class BaseQueryParamsWithDatabaseIds {
    /**
     * Database ids are collected in a QueryParamsIntersectionHolder, which the class comment ties
     * to id verification.
     */
    private QueryParamsIntersectionHolder<Integer> databaseIds = new QueryParamsIntersectionHolder<>();

    /**
     * Adds id to the list of databaseIds
     * @return true, if value has been added to the list
     */
    public boolean addDatabaseId(Integer databaseId) {
        return databaseIds.addItem(databaseId);
    }

    /**
     * Returns whatever the holder reports for the whole collection.
     */
    public boolean addDatabaseIds(Collection<Integer> databaseIdsCollection) {
        return databaseIds.addItems(databaseIdsCollection);
    }

    public Set<Integer> getDatabaseIds() {
        return databaseIds.getItems();
    }
}
