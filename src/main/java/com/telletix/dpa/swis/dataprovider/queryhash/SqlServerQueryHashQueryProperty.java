/*
 * Lists the query-hash entity's properties with their SWIS names and provides the lookup from name
 * to constant that both the param handler and the provider use.
 */
package com.telletix.dpa.swis.dataprovider.queryhash;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum SqlServerQueryHashQueryProperty implements SwisProperty {
    DATABASE_ID("DatabaseId"),
    HANDLE("Handle"),
    HASH("Hash");

    /**
     * Built once from values(); toUnmodifiableMap throws on a duplicate SWIS name, so each name
     * must be unique, and callers of getMapping cannot modify the map.
     */
    private static final Map<String, SqlServerQueryHashQueryProperty> map = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(SqlServerQueryHashQueryProperty::getSwisName, q -> q));

    private final String swisName;

    SqlServerQueryHashQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    public String getSwisName() {
        return swisName;
    }

    /**
     * The lookup is exact and case-sensitive, so "handle" returns null.
     */
    public static SqlServerQueryHashQueryProperty parse(String propertyName) {
        return map.get(propertyName);
    }

    public static Map<String, SqlServerQueryHashQueryProperty> getMapping() {
        return map;
    }
}
