/*
 * Pairs each definition property with its swisName. parse and getMapping both use one unmodifiable
 * name-to-constant map, built once when the enum loads.
 */
package com.telletix.dpa.swis.dataprovider.timeseries.definition;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum TimeSeriesDefinitionQueryProperty implements SwisProperty {
    DATABASE_ID("DatabaseInstanceId"),
    CATEGORY_ID("CategoryName"),
    CATEGORY_DISPLAY_NAME("CategoryDisplayName"),
    METRIC_ID("MetricName"),
    DISPLAY_NAME("DisplayName"),
    SUBTITLE("Subtitle"),
    MIN_VALUE("MinValue"),
    MAX_VALUE("MaxValue"),
    DEFAULT_AGGREGATION("DefaultAggregation"),
    UNITS("Units"),
    CHART_TYPE("ChartType"),
    IS_HIDDDEN("IsHidden");

    /**
     * Built from values() at class initialization; toUnmodifiableMap throws IllegalStateException
     * on a repeated name, so every swisName must be unique.
     */
    private static final Map<String, TimeSeriesDefinitionQueryProperty> propertyMap = Arrays.stream(values()).collect(Collectors.toUnmodifiableMap(TimeSeriesDefinitionQueryProperty::getSwisName, p -> p));

    private final String swisName;

    TimeSeriesDefinitionQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName() {
        return swisName;
    }

    /**
     * Returns null for a name with no matching constant.
     */
    public static TimeSeriesDefinitionQueryProperty parse(String swisName) {
        return propertyMap.get(swisName);
    }

    public static Map<String, TimeSeriesDefinitionQueryProperty> getMapping() {
        return propertyMap;
    }
}
