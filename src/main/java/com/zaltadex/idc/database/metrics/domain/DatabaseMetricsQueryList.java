/*
 * Holds DatabaseMetricsQuery objects in insertion order in an ArrayList, duplicates and null
 * included; iterator hands out the list's own iterator, so its remove changes this list, and get
 * throws IndexOutOfBoundsException outside 0 to size-1.
 */
package com.zaltadex.idc.database.metrics.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DatabaseMetricsQueryList {
    private List<DatabaseMetricsQuery> queryList = new ArrayList<>();
    
    public boolean addQuery(DatabaseMetricsQuery query) {
        return queryList.add(query);
    }

    public void clear() {
        queryList.clear();
    }

    public DatabaseMetricsQuery get(int index) {
        return queryList.get(index);
    }

    public boolean isEmpty() {
        return queryList.isEmpty();
    }

    public Iterator<DatabaseMetricsQuery> iterator() {
        return queryList.iterator();
    }

    public int size() {
        return queryList.size();
    }
}
