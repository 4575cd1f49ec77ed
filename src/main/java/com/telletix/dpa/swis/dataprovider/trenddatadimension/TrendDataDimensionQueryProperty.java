/*
 * Maps each trend data dimension property to its SWIS name. A lookup map from name to constant is
 * built once from all constants. parse uses it to decode names, and getMapping exposes it for
 * property translation.
 */
package com.telletix.dpa.swis.dataprovider.trenddatadimension;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Enumeration of trend data dimension query properties and respective names.
 */
public enum TrendDataDimensionQueryProperty implements SwisProperty
{
    DATABASE_ID("DatabaseId"),
    ID("Id"),
    NAME("Name"),
    TIME("Time"),
    TIME_UNIT("TimeUnit"),
    WAIT("Wait"),
    AVERAGE_WAIT("AverageWait"),
    INSTANCE_ID("InstanceId"),
    INSTANCE_NAME("InstanceName"),
    INSTANCE_VALUE("InstanceValue"),
    MAX_INSTANCES("MaxInstances");

    /**
     * toUnmodifiableMap throws on duplicate keys, so every swisName must be unique. The returned
     * map cannot be changed by callers.
     */
    private static final Map<String, TrendDataDimensionQueryProperty> map =
        Arrays.stream(TrendDataDimensionQueryProperty.values())
            .collect(Collectors.toUnmodifiableMap(TrendDataDimensionQueryProperty::getSwisName, property -> property));
    private final String swisName;

    TrendDataDimensionQueryProperty(String swisName)
    {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName()
    {
        return swisName;
    }

    public static TrendDataDimensionQueryProperty parse(String swisName)
    {
        // The lookup is exact and case-sensitive, and it returns null for a name that is not
        // listed.
        return map.get(swisName);
    }

    public static Map<String, TrendDataDimensionQueryProperty> getMapping()
    {
        return map;
    }
}
