/*
 * Holds one alert definition as final fields set once by the constructor and read back through
 * getters, with no behaviour of its own. The return value sits inside the executable, so the
 * return cardinality and type are reached as getExecutable().getReturnValue(). The list of
 * database assignments is stored as passed and returned as the same reference, so later changes
 * the caller makes to that list show through this object.
 */
package com.telletix.dpa.alert.definition.domain;

import com.telletix.dpa.alert.domain.AlertCategoryType;
import com.telletix.dpa.alert.domain.AlertDatabaseInstance;
import com.telletix.dpa.alert.domain.AlertNotificationPolicy;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An alert as defined by the user (CON_ALERT) together with what its template says about it and
 * the databases it is assigned to.
 */
public class AlertDefinition {

    private final int id;
    private final int templateId;
    @NotNull
    private final String name;
    @NotNull
    private final String type;
    @NotNull
    private final AlertCategoryType category;
    @NotNull
    private final AlertExecutable executable;
    @Nullable
    private final String comment;
    @Nullable
    private final String description;
    /**
     * Kept as a plain int with no range check, so zero or negative values pass through unchanged.
     */
    private final int frequency;
    @NotNull
    private final AlertNotificationPolicy notificationPolicy;
    /**
     * Not copied: the same list instance is shared with the caller and handed out by
     * getDatabaseAssignments.
     */
    @NotNull
    private final List<AlertDatabaseInstance> databaseAssignments;

    /**
     * @param type the name of the alert template
     */
    public AlertDefinition(int id, int templateId, @NotNull String name, @NotNull String type, @NotNull AlertCategoryType category,
                           @NotNull AlertExecutable executable, @Nullable String comment, @Nullable String description, int frequency,
                           @NotNull AlertNotificationPolicy notificationPolicy, @NotNull List<AlertDatabaseInstance> databaseAssignments) {
        // The constructor makes no null checks of its own; each argument is stored exactly as
        // given, so a null passed despite the annotations only surfaces when a getter's result is
        // used.
        this.id = id;
        this.templateId = templateId;
        this.name = name;
        this.type = type;
        this.category = category;
        this.executable = executable;
        this.comment = comment;
        this.description = description;
        this.frequency = frequency;
        this.notificationPolicy = notificationPolicy;
        this.databaseAssignments = databaseAssignments;
    }

    public int getId() {
        return id;
    }

    public int getTemplateId() {
        return templateId;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getType() {
        return type;
    }

    @NotNull
    public AlertCategoryType getCategory() {
        return category;
    }

    @NotNull
    public AlertExecutable getExecutable() {
        return executable;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public int getFrequency() {
        return frequency;
    }

    @NotNull
    public AlertNotificationPolicy getNotificationPolicy() {
        return notificationPolicy;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    @NotNull
    public List<AlertDatabaseInstance> getDatabaseAssignments() {
        return databaseAssignments;
    }
}
