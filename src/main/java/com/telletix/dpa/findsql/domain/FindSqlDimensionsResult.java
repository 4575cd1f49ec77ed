/*
 * Collects id-to-name pairs for each dimension and keeps the first name added for each id, because
 * putIfAbsent ignores later names for the same id. A dimension that never receives a pair has no
 * key in the returned map.
 */
package com.telletix.dpa.findsql.domain;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class FindSqlDimensionsResult {
    // a Map keyed by id instead of a List avoids duplicates
    EnumMap<FindSqlDimension, Map<Long, String>> dataDimensionListEnumMap = new EnumMap<>(FindSqlDimension.class);

    public void addSearchResult(FindSqlDimension findSqlDataDimension, long id, String name) {
        dataDimensionListEnumMap.computeIfAbsent(findSqlDataDimension, k -> new HashMap<>())
                .putIfAbsent(id, name);
    }

    public EnumMap<FindSqlDimension, Map<Long, String>> getResults() {
        return dataDimensionListEnumMap;
    }
}
