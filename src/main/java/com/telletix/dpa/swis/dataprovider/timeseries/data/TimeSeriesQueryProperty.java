/*
 * Names the columns of the time-series entity, each constant carrying its SWIS property name. The
 * first three constants are query parameters and the rest are tuple values.
 */
package com.telletix.dpa.swis.dataprovider.timeseries.data;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum TimeSeriesQueryProperty implements SwisProperty {
    // params
    DATABASE_ID("DatabaseInstanceId"),
    CATEGORY("CategoryName"),
    METRIC("MetricName"),

    // tuple properties
    VALUE("Value"),
    WEIGHT("Weight"),
    RANK("Rank"),
    LABEL("Label"),
    OBSERVATION_TIMESTAMP("ObservationTimestamp");

    /**
     * Built once when the class loads. toUnmodifiableMap throws on a repeated key, so each SWIS
     * name must be unique among the constants.
     */
    private static final Map<String, TimeSeriesQueryProperty> map =
            Arrays.stream(TimeSeriesQueryProperty.values()).
                    collect(Collectors.toUnmodifiableMap(TimeSeriesQueryProperty::getSwisName, e -> e));

    private final String swisName;

    TimeSeriesQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName() {
        return swisName;
    }

    /**
     * Exact, case-sensitive lookup; an unknown name gives null.
     */
    public static TimeSeriesQueryProperty parse(String inputName) {
        return map.get(inputName);
    }

    /**
     * Returns the shared read-only map used to translate requested properties into constants.
     */
    public static Map<String, TimeSeriesQueryProperty> getMapping() {
        return map;
    }
}
