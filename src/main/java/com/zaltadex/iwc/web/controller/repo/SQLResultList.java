package com.zaltadex.iwc.web.controller.repo;

import java.util.LinkedList;

/**
 * SQLQuery Utils - Holds a list of query results
 *
 */
public class SQLResultList extends LinkedList<SQLResult> {

    private static final long serialVersionUID = 1L;

    /**
     * Oldest results are dropped beyond this many entries.
     */
    private static final int MAX_LIST_LENGTH = 10;

    /**
     * Only addFirst enforces the cap. Other add methods can still grow the list past ten.
     */
    @Override
    public void addFirst(SQLResult sqlResult) {
        super.addFirst(sqlResult);
        if (size() > MAX_LIST_LENGTH) {
            removeLast();
        }
    }

    /**
     * Returns an {@code SQLResult} array containing all of the
     * elements in this list.  The array's runtime component type is
     * {@code SQLResult}.
     *
     * @return an {@code SQLResult} array containing all of the
     *         elements in this list
     */
    public SQLResult[] toSQLResultArray() {
        return toArray(new SQLResult[size()]);
    }

}
