/*
 * Accumulates metric and category names, alongside inherited database ids, as filters for a
 * definition query; each set drops duplicates.
 */
package com.telletix.dpa.swis.dataprovider.timeseries.definition;

import com.telletix.dpa.swis.dataprovider.BaseQueryParamsWithDatabaseIds;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class TimeSeriesDefinitionQueryParams extends BaseQueryParamsWithDatabaseIds {
    private final Set<String> categoryNames = new HashSet<>();
    private final Set<String> metricNames = new HashSet<>();

    /**
     * Returns false when the name was already present, as HashSet.add does.
     */
    boolean addMetricName(String metricName) {
        return metricNames.add(metricName);
    }

    boolean addMetricNames(Collection<String> metricNames) {
        return this.metricNames.addAll(metricNames);
    }

    /**
     * Returns the live set, not a copy, so callers see later additions.
     */
    Set<String> getMetricNames() {
        return metricNames;
    }

    boolean addCategoryName(String categoryName) {
        return categoryNames.add(categoryName);
    }

    boolean addCategoryNames(Collection<String> categoryNames) {
        return this.categoryNames.addAll(categoryNames);
    }

    Set<String> getCategoryNames() {
        return categoryNames;
    }
}
