/*
 * Describes one custom property of the monitored database with a long id, a name, an optional
 * description and its assigned values. It defines no equals or hashCode, so in the Set held by
 * AlertNotificationContext instances are told apart by identity.
 */
package com.telletix.dpa.alert.notification.model;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A custom property of the database with the values assigned to it.
 */
public class CustomPropertyContext {

    private final long id;
    @NotNull
    private final String name;
    @Nullable
    private final String description;
    /**
     * The caller's set, kept without copying.
     */
    @NotNull
    private final Set<CustomPropertyValueContext> values;

    public CustomPropertyContext(long id, @NotNull String name, @Nullable String description, @NotNull Set<CustomPropertyValueContext> values) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.values = values;
    }

    public long getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @NotNull
    public Set<CustomPropertyValueContext> getValues() {
        return values;
    }

    @Override
    public String toString() {
        // A missing description prints as 'null' in quotes.
        return "CustomPropertyContext{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", values=" + values +
                '}';
    }
}
