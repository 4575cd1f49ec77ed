package com.zaltadex.ignite.common.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An immutable name and value, written to and read from JSON as {"name":..., "value":...}.
 */
public class NameValuePair {
    private final String name;
    private final String value;

    /**
     * Jackson calls this constructor and fills the final fields from the named properties; a
     * property missing from the JSON arrives as null.
     */
    @JsonCreator
    public NameValuePair(@JsonProperty("name") String name, @JsonProperty("value") String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
