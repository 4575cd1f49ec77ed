package com.telletix.dpa.database.whatif;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

/**
 * Generates the index recommendations of the what-if analysis of one monitored database for one
 * day.
 */
public interface WhatIfJobService {

    /**
     * @param startOfDay        the analysed day
     * @param indexNamesForTables existing indexes: "schema.table.index" to the index columns
     * @param columnsForTables    predicate columns: "planHash.sqlHash.FILTER.stepNumber" to the
     *                            columns of the table the step reads; null when there are none
     */
    void generateRecommendedIndexes(ZonedDateTime startOfDay, Map<String, List<String>> indexNamesForTables,
                                    Map<String, List<String>> columnsForTables);
}
