/*
 * Names the Id and Description columns of the monitor status relation and looks constants up by
 * column name.
 */
package com.telletix.dpa.swis.dataprovider.monitorstatus;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum MonitorStatusQueryProperty
    implements SwisProperty
{
    ID("Id"),
    DESCRIPTION("Description");

    private static final Map<String, MonitorStatusQueryProperty> map;

    /**
     * toUnmodifiableMap rejects repeated names at class load, so each swisName must be unique;
     * getMapping returns this read-only map itself.
     */
    static
    {
        map = Arrays.stream(values()).collect(Collectors.toUnmodifiableMap(MonitorStatusQueryProperty::getSwisName,
            Function.identity()));
    }

    private final String swisName;

    MonitorStatusQueryProperty(String swisName)
    {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName()
    {
        return swisName;
    }

    /**
     * Returns null for unknown or differently cased names.
     */
    public static MonitorStatusQueryProperty parse(final String swisName)
    {
        return map.get(swisName);
    }

    public static Map<String, MonitorStatusQueryProperty> getMapping()
    {
        return map;
    }

}
