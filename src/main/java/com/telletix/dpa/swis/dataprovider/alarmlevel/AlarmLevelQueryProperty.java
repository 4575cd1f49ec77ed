/*
 * Maps the query property names "Id" and "Name" to enum constants. parse does an exact-name lookup
 * and returns null for any other name, while getMapping hands the same unmodifiable map to the
 * data provider for translating requested properties.
 */
package com.telletix.dpa.swis.dataprovider.alarmlevel;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public enum AlarmLevelQueryProperty implements SwisProperty {

    ID("Id"),
    NAME("Name");

    /**
     * Built once when the class loads; toUnmodifiableMap throws on a repeated name, so every
     * swisName must be unique.
     */
    private static final Map<String, AlarmLevelQueryProperty> map = Arrays.stream(values())
                                                                         .collect(Collectors.toUnmodifiableMap(AlarmLevelQueryProperty::getSwisName, p -> p));

    private final String swisName;

    AlarmLevelQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    public static AlarmLevelQueryProperty parse(String swisName) {
        return map.get(swisName);
    }

    public static Map<String, AlarmLevelQueryProperty> getMapping() {
        return map;
    }
}
