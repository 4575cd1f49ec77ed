/*
 * Carries the alert definition as a notification shows it, set once through the constructor and
 * read through getters. Unlike AlertDefinition, the id is held as a String and the template is
 * given by name only. Groups and thresholds are kept as the caller's own list and map, not copies,
 * so they reflect later changes made to them.
 */
package com.telletix.dpa.alert.notification.model;

import com.telletix.dpa.alert.domain.AlertStatus;
import com.telletix.dpa.alert.notification.model.status.AlertStatusThresholdContext;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The definition of the alert: id, name, template name, description, comment, the alert groups
 * it belongs to for the database and its threshold for each status.
 */
public class AlertDefinitionContext {

    /**
     * A String, unlike the int id of AlertDefinition; its format is whatever the caller passes in.
     */
    @NotNull
    private final String id;
    @NotNull
    private final String name;
    @NotNull
    private final String templateName;
    @Nullable
    private final String description;
    @Nullable
    private final String comment;
    @NotNull
    private final List<AlertGroupContext> groups;
    /**
     * Keyed by status, so there is at most one threshold per status; a status with no entry gets
     * null from get and has no threshold in the notification.
     */
    @NotNull
    private final Map<AlertStatus, AlertStatusThresholdContext> thresholds;

    public AlertDefinitionContext(@NotNull String id, @NotNull String name, @NotNull String templateName, @Nullable String description,
                                  @Nullable String comment, @NotNull List<AlertGroupContext> groups,
                                  @NotNull Map<AlertStatus, AlertStatusThresholdContext> thresholds) {
        this.id = id;
        this.name = name;
        this.templateName = templateName;
        this.description = description;
        this.comment = comment;
        this.groups = groups;
        this.thresholds = thresholds;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getTemplateName() {
        return templateName;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @NotNull
    public List<AlertGroupContext> getGroups() {
        return groups;
    }

    @NotNull
    public Map<AlertStatus, AlertStatusThresholdContext> getThresholds() {
        return thresholds;
    }

    @Override
    public String toString() {
        // The plain fields are printed in single quotes, so a missing description reads
        // description='null'; groups and thresholds use the list's and map's own toString.
        return "AlertDefinitionContext{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", templateName='" + templateName + '\'' +
                ", description='" + description + '\'' +
                ", comment='" + comment + '\'' +
                ", groups=" + groups +
                ", thresholds=" + thresholds +
                '}';
    }
}
