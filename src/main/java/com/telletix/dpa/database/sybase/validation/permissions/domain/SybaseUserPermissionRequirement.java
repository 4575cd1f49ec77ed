package com.telletix.dpa.database.sybase.validation.permissions.domain;

import com.telletix.dpa.database.validation.domain.MonitorRequirement;

/**
 * Roles and permissions the monitoring user of a Sybase server needs.
 */
public enum SybaseUserPermissionRequirement implements MonitorRequirement {

    /**
     * Action "role" marks a role requirement; the name is the role itself.
     */
    MON_ROLE("mon_role", "role", true,
            "Missing mandatory role 'mon_role'. Required to read the monitoring tables."),
    /**
     * A server-wide permission, reported on the master database.
     */
    USE_ANY_DATABASE("master", "Use Any Database", false,
            "Missing optional permission 'use any database'. Required to read long procedure names"
                    + " when granular permissions are enabled.");

    /**
     * Either a role or the object the permission is on, depending on the action.
     */
    private final String name;
    /**
     * "role" for role requirements, otherwise the permission as sp_helprotect names it.
     */
    private final String action;
    private final boolean mandatory;
    private final String description;

    SybaseUserPermissionRequirement(final String name, final String action, final boolean mandatory, final String description) {
        this.name = name;
        this.action = action;
        this.mandatory = mandatory;
        this.description = description;
    }

    /**
     * The role, or the object the permission is on.
     */
    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }
}
