/*
 * Names the columns of the performance overview relation, pairing each constant with its SWIS
 * property name. A static map built once at class load turns names back into constants for parse
 * and getMapping.
 */
package com.telletix.dpa.swis.dataprovider.performanceoverview;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum PerformanceOverviewQueryProperty implements SwisProperty {
    DATABASE_ID("DatabaseId"),
    WAIT_TIME_SECONDS("WaitTimeSecs"),
    WAIT_TIME_CATEGORY("WaitTimeCategory"),
    WAIT_TIME_ALARM_LEVEL("WaitTimeAlarmLevel"),
    WAIT_TIME_END("WaitTimeEnd"),
    QUERIES_ALARM_LEVEL("QueriesAlarmLevel"),
    CPU_ALARM_LEVEL("CPUAlarmLevel"),
    MEMORY_ALARM_LEVEL("MemoryAlarmLevel"),
    DISK_ALARM_LEVEL("DiskAlarmLevel"),
    SESSION_ALARM_LEVEL("SessionAlarmLevel"),
    OVERALL_ALARM_LEVEL("OverallAlarmLevel");

    private static final Map<String, PerformanceOverviewQueryProperty> propertyMap;

    static {
        // toUnmodifiableMap throws on a duplicate key, so two constants sharing a SWIS name would
        // make class initialisation fail.
        propertyMap = Arrays.stream(PerformanceOverviewQueryProperty.values())
                .collect(Collectors.toUnmodifiableMap(prop -> prop.getSwisName(), prop -> prop));
    }

    private final String swisName;

    PerformanceOverviewQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName() {
        return swisName;
    }

    /**
     * Returns null for a name that matches no constant.
     */
    public static PerformanceOverviewQueryProperty parse(String swisPropertyName) {
        return propertyMap.get(swisPropertyName);
    }

    /**
     * Returns the shared unmodifiable map itself, so callers can read it but any attempt to change
     * it throws.
     */
    public static Map<String, PerformanceOverviewQueryProperty> getMapping(){
        return propertyMap;
    }
}
