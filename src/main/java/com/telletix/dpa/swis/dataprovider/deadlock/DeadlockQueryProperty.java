/*
 * Lists the deadlock entity's columns, each paired with its name in queries, and maps names back
 * to constants for parsing and property translation.
 */
package com.telletix.dpa.swis.dataprovider.deadlock;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum DeadlockQueryProperty implements SwisProperty {

    DATABASE_ID("DatabaseId"),
    DEADLOCK_ID("DeadlockId"),
    EVENT_DATE("EventDate"),
    VICTIM_IMPACT("VictimImpact"),
    SESSION_COUNT("SessionCount"),
    DEADLOCK_TYPE("Type"),
    PROGRAM("Program"),
    MACHINE("Machine"),
    USER("User"),
    DATABASE("Database"),
    OBJECT("Object");

    private static final Map<String, DeadlockQueryProperty> propertyMap;

    static {
        // Built once at class load. toUnmodifiableMap throws on duplicate keys, so every swisName
        // must be unique, and the map cannot be changed by callers of getMapping.
        propertyMap = Arrays.stream(DeadlockQueryProperty.values())
                .collect(Collectors.toUnmodifiableMap(DeadlockQueryProperty::getSwisName, Function.identity()));
    }

    private final String swisName;

    DeadlockQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName() {
        return this.swisName;
    }

    public static DeadlockQueryProperty parse(String propertyName) {
        // Exact, case-sensitive lookup that returns null for an unknown name.
        return propertyMap.get(propertyName);
    }

    public static Map<String, DeadlockQueryProperty> getMapping() {
        return propertyMap;
    }
}
