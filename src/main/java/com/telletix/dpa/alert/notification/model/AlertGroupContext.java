/*
 * Describes one alert group in a notification with an int id, a required name and an optional
 * description; AlertDefinitionContext holds a list of these.
 */
package com.telletix.dpa.alert.notification.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An alert group the alert belongs to for the database.
 */
public class AlertGroupContext {

    private final int id;
    @NotNull
    private final String name;
    @Nullable
    private final String description;

    public AlertGroupContext(int id, @NotNull String name, @Nullable String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public int getId() {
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

    @Override
    public String toString() {
        // Name and description are quoted, so a missing description prints as description='null'.
        return "AlertGroupContext{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
