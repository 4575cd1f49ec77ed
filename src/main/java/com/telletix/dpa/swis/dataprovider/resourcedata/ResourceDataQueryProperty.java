/*
 * Lists the resource-data entity's properties with their SWIS names. The handler parses filter
 * property names through this enum, and the provider maps requested columns through getMapping.
 */
package com.telletix.dpa.swis.dataprovider.resourcedata;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum  ResourceDataQueryProperty implements SwisProperty {
    DATABASE_ID("DatabaseId"),
    CATEGORY_NAME("CategoryName"),
    RESOURCE_NAME("ResourceName"),
    TIME("Time"),
    VALUE("Value"),
    TIME_UNIT("TimeUnit"),
    TIMESLICE_UNIT("TimesliceUnit");

    /**
     * Built once from values(); a duplicate SWIS name makes toUnmodifiableMap throw during class
     * initialisation, and callers cannot modify the map.
     */
    private static final Map<String, ResourceDataQueryProperty> map = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(ResourceDataQueryProperty::getSwisName, q -> q));

    private final String swisName;

    ResourceDataQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    public String getSwisName() {
        return swisName;
    }

    /**
     * The lookup is exact and case-sensitive and returns null for unknown names.
     */
    public static ResourceDataQueryProperty parse(String propertyName) {
        return map.get(propertyName);
    }

    public static Map<String, ResourceDataQueryProperty> getMapping() {
        return map;
    }
}
