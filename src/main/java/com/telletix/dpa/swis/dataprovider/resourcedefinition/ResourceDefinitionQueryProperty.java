/*
 * Lists the resource definition properties with their swis names and maps names back to constants.
 * The map is built once from every constant and cannot be modified. Both parse and getMapping read
 * it, so lookups are exact and case-sensitive, and an unknown name yields null.
 */
package com.telletix.dpa.swis.dataprovider.resourcedefinition;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum ResourceDefinitionQueryProperty implements SwisProperty {

    NAME("Name"),
    DISPLAY_NAME("DisplayName"),
    CATEGORY_NAME("CategoryName"),
    DESCRIPTION("Description"),
    VALUE_UNIT("ValueUnit"),
    THRESHOLDS("Thresholds"),
    DATABASE_ID("DatabaseId");


    /**
     * Collectors.toUnmodifiableMap throws on duplicate keys, so every constant needs a distinct
     * swis name or class initialization fails.
     */
    private static final Map<String, ResourceDefinitionQueryProperty> propertyMap =
        Arrays.stream(ResourceDefinitionQueryProperty.values()).collect(
            Collectors.toUnmodifiableMap(
                ResourceDefinitionQueryProperty::getSwisName, property -> property
            )
        );


    private final String swisName;


    ResourceDefinitionQueryProperty(String swisName) {
        this.swisName = swisName;
    }


    @Override
    public String getSwisName() {
        return swisName;
    }


    public static ResourceDefinitionQueryProperty parse(String swisName) {
        return propertyMap.get(swisName);
    }


    public static Map<String, ResourceDefinitionQueryProperty> getMapping() {
        return propertyMap;
    }

}
