/*
 * Flattens a domain AlertDefinition into a read-only REST shape in a single constructor pass.
 * Scalar fields are copied straight across. The executable is wrapped in an AlertExecutableDto,
 * which in turn wraps its return value, and each database assignment becomes an
 * AlertDatabaseInstanceDto, which converts that instance's alert groups. The whole nested tree is
 * therefore built eagerly at construction, and a null at any level these constructors dereference
 * throws a NullPointerException.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain;

import com.telletix.dpa.alert.definition.domain.AlertDefinition;
import com.telletix.dpa.alert.domain.AlertCategoryType;
import com.telletix.dpa.alert.domain.AlertNotificationPolicy;

import java.util.List;
import java.util.stream.Collectors;

public class AlertDefinitionDto {
    private final int id;
    private final int templateId;
    private final String name;
    private final String type;
    private final AlertCategoryType category;
    private final AlertExecutableDto executable;
    private final String comment;
    private final String description;
    /**
     * Frequency is copied as a plain int, with no unit or range check here.
     */
    private final int frequency;
    private final AlertNotificationPolicy notificationPolicy;
    private final List<AlertDatabaseInstanceDto> databaseAssignments;

    public AlertDefinitionDto(AlertDefinition alertDefinition) {
        this.id = alertDefinition.getId();
        this.templateId = alertDefinition.getTemplateId();
        this.name = alertDefinition.getName();
        this.type = alertDefinition.getType();
        this.category = alertDefinition.getCategory();
        // getExecutable() must not return null, because the AlertExecutableDto constructor calls
        // getReturnValue() on it.
        this.executable = new AlertExecutableDto(alertDefinition.getExecutable());
        this.comment = alertDefinition.getComment();
        this.description = alertDefinition.getDescription();
        this.frequency = alertDefinition.getFrequency();
        this.notificationPolicy = alertDefinition.getNotificationPolicy();
        // Assignments keep their source order and end up in an unmodifiable list; a null list or a
        // null element throws.
        this.databaseAssignments = alertDefinition.getDatabaseAssignments().stream()
                .map(AlertDatabaseInstanceDto::new)
                .collect(Collectors.toUnmodifiableList());
    }

    public int getId() {
        return id;
    }

    public int getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public AlertCategoryType getCategory() {
        return category;
    }

    public AlertExecutableDto getExecutable() {
        return executable;
    }

    public String getComment() {
        return comment;
    }

    public String getDescription() {
        return description;
    }

    public int getFrequency() {
        return frequency;
    }

    public AlertNotificationPolicy getNotificationPolicy() {
        return notificationPolicy;
    }

    public List<AlertDatabaseInstanceDto> getDatabaseAssignments() {
        return databaseAssignments;
    }

    /**
     * Used for debug text: only the scalar fields, the policy and the assignments appear, and the
     * executable is not included.
     */
    @Override
    public String toString() {
        return "AlertDefinitionDto{" +
                "id=" + id +
                ", templateId=" + templateId +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", category=" + category +
                ", comment='" + comment + '\'' +
                ", description='" + description + '\'' +
                ", frequency=" + frequency +
                ", notificationPolicy=" + notificationPolicy +
                ", databaseAssignments=" + databaseAssignments +
                '}';
    }
}
