/*
 * Template view of an alert group, holding its id, name and description. of maps a null group to
 * the shared EMPTY instance, whose three fields are all null, so templates still receive a group
 * object rather than a null reference.
 */
package com.zaltadex.iwc.mail.message.freemarker.model;

import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.mail.message.freemarker.annotations.FreemarkerVariable;

/**
 * Context model for the alert group
 */
public final class AlertGroupFMC {
    /**
     * One shared instance, returned for every null group. It holds no mutable state.
     */
    public static final AlertGroupFMC EMPTY = new AlertGroupFMC();

    @FreemarkerVariable(displayName = "Alert Group Id", description = "Id of triggered alert group")
    private final String id;

    @FreemarkerVariable(displayName = "Alert Group Name", description = "Name of triggered alert group")
    private final String name;

    @FreemarkerVariable(displayName = "Alert Group Description", description = "Description of triggered alert group")
    private final String description;

    private AlertGroupFMC() {
        this.id = null;
        this.name = null;
        this.description = null;
    }

    private AlertGroupFMC(final AlertGroup alertGroup) {
        this.id = alertGroup.getId();
        this.name = alertGroup.getName();
        this.description = alertGroup.getDescription();
    }

    public static AlertGroupFMC of(AlertGroup alertGroup) {
        if (alertGroup == null) {
            return EMPTY;
        }
        return new AlertGroupFMC(alertGroup);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "AlertGroupFMC{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
