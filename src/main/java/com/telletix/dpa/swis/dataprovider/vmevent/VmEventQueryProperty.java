/*
 * Names the four columns of a VM event row and maps their query-facing names back to the
 * constants.
 */
package com.telletix.dpa.swis.dataprovider.vmevent;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum VmEventQueryProperty implements SwisProperty {
    DATABASE_ID("DatabaseId"),
    TIME("Time"),
    VALUE("Value"),
    ENTITY_ID("EntityId");

    /**
     * Keyed by the names passed to the constructors; toUnmodifiableMap would fail class
     * initialization if two constants shared a name.
     */
    private static final Map<String, VmEventQueryProperty> map = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(VmEventQueryProperty::getSwisName, Function.identity()));

    private final String swisName;

    VmEventQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName() {
        return swisName;
    }

    public static VmEventQueryProperty parse(String name) {
        // Returns null for any name not among the four, matched case-sensitively.
        return map.get(name);
    }

    public static Map<String, VmEventQueryProperty> getMapping() {
        return map;
    }
}
