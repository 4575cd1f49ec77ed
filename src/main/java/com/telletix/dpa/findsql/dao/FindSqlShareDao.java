package com.telletix.dpa.findsql.dao;

import com.telletix.dpa.findsql.domain.FindSqlSearchRequest;

/**
 * Stores find-SQL searches so they can be shared by id and opened again.
 */
public interface FindSqlShareDao {

    /**
     * @return the id of the stored search
     */
    long save(FindSqlSearchRequest request);

    /**
     * @return the search stored under the id for the database, or null when there is none
     */
    FindSqlSearchRequest load(int dbId, long shareId);
}
