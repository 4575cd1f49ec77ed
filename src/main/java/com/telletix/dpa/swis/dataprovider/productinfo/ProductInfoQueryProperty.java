/*
 * Names the columns of the product-information entity and maps each SWIS column name back to its
 * constant for translating requested properties.
 */
package com.telletix.dpa.swis.dataprovider.productinfo;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public enum ProductInfoQueryProperty implements SwisProperty {
    PRODUCT_VERSION("ProductVersion"),
    SWIS_SCHEMA_VERSION("SwisSchemaVersion"),
    SWIP_USER_UUID("SwipUserUUID"),
    HTTP_PORT("HttpPort"),
    HTTPS_PORT("HttpsPort"),
    FEATURE_CATALOG("FeatureCatalog"),
    UTC_OFFSET("UtcOffset");

    /**
     * Built when the class is initialized; a duplicate swisName would make toUnmodifiableMap
     * throw.
     */
    private static final Map<String, ProductInfoQueryProperty> map = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(ProductInfoQueryProperty::getSwisName, item -> item));

    private final String swisName;

    ProductInfoQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName() {
        return swisName;
    }

    public static ProductInfoQueryProperty parse(String swisName) {
        // The lookup is exact and case-sensitive; an unknown name gives null.
        return map.get(swisName);
    }

    public static Map<String, ProductInfoQueryProperty> getMapping() {
        // The map is already unmodifiable, so callers cannot change it either with or without this
        // wrapper.
        return Collections.unmodifiableMap(map);
    }
}
