/*
 * Lists the wait-data properties with their SWIS names and looks constants up by name. The lookup
 * map is built once from every constant's swisName, so each name must be unique: toUnmodifiableMap
 * throws IllegalStateException on a duplicate key, and class initialisation would fail.
 */
package com.telletix.dpa.swis.dataprovider.waitdata;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum WaitDataQueryProperty implements SwisProperty {
    DATABASE_ID("DatabaseInstanceId"),
    PRIMARY_DIMENSION("PrimaryDimension"),
    PRIMARY_DIMENSION_VALUE("PrimaryDimensionValue"),
    WAIT_TIME("WaitTime"),
    TOTAL_WAIT_PERCENTAGE("TotalWaitPercentage"),
    EXECUTIONS("Executions"),
    DIMENSION_WAIT_TYPES("WaitTypes"),
    DIMENSION_DATABASES("Databases"),
    DIMENSION_DB_USERS("DbUsers"),
    DIMENSION_MACHINES("Machines"),
    DIMENSION_PROGRAMS("Programs"),
    DISPLAY_NAME("DisplayName"),
    TEXT("Text"),
    LINK("Link"),
    TIME("Time"),
    INTERVAL("Interval"),
    RANK("Rank");

    private static final Map<String, WaitDataQueryProperty> map =
            Arrays.stream(WaitDataQueryProperty.values())
                    .collect(Collectors.toUnmodifiableMap(WaitDataQueryProperty::getSwisName, property -> property));

    private final String swisName;

    WaitDataQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName() {
        return swisName;
    }

    /**
     * Exact, case-sensitive match: "Time" gives TIME, and an unknown name gives null.
     */
    public static WaitDataQueryProperty parse(String name) {
        return map.get(name);
    }

    /**
     * Returns the shared unmodifiable map itself, so callers cannot change it.
     */
    public static Map<String, WaitDataQueryProperty> getMapping() {
        return map;
    }
}
