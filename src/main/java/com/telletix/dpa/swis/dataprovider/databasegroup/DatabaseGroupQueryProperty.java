/*
 * Lists the two database-group attributes a query can ask for, each tied to its external name, and
 * keeps a lookup from that name to the constant, which parse and getMapping expose.
 */
package com.telletix.dpa.swis.dataprovider.databasegroup;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Enum class that contains DatabaseGroup attributes
 */
public enum DatabaseGroupQueryProperty implements SwisProperty {
    ID("Id"),
    NAME("Name");

    /**
     * Built once when the enum loads; a repeated name would make toUnmodifiableMap throw and fail
     * class initialisation.
     */
    private  static final Map<String, DatabaseGroupQueryProperty> map = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(
                    DatabaseGroupQueryProperty::getSwisName,
                    property -> property));

    private final String swisName;

    DatabaseGroupQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName() {
        return swisName;
    }

    public static DatabaseGroupQueryProperty parse(String swisName) {
        // An unknown name gives null.
        return map.get(swisName);
    }

    public static Map<String, DatabaseGroupQueryProperty> getMapping() {
        return map;
    }
}
