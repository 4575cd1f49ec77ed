/*
 * Holds one value of a custom property with its long id; with no equals or hashCode, two objects
 * with the same id and value remain separate entries in a Set.
 */
package com.telletix.dpa.alert.notification.model;

import org.jetbrains.annotations.NotNull;

/**
 * A value of a custom property.
 */
public class CustomPropertyValueContext {

    private final long id;
    @NotNull
    private final String value;

    public CustomPropertyValueContext(long id, @NotNull String value) {
        this.id = id;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "CustomPropertyValueContext{" +
                "id=" + id +
                ", value='" + value + '\'' +
                '}';
    }
}
