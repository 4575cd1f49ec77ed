/*
 * Lists what a non-sysadmin SQL Server monitoring user is checked for. Each constant carries a
 * name, the kind of thing it concerns, the permission needed on it, whether it is mandatory, and
 * the message reported when it is missing. The MonitoringObject kind tells a checker how to read
 * the other two values: a server permission name, a database that needs a user, or a three-part
 * object name with SELECT or EXECUTE. VIEW_SERVER_STATE is the only mandatory constant; the rest
 * are reported as optional gaps.
 */
package com.telletix.dpa.database.sqlserver.validation.permissions.domain;

import com.telletix.dpa.database.validation.domain.MonitorRequirement;

import java.util.Optional;

/**
 * Server permissions, database users and objects the monitoring user of a SQL Server instance
 * needs, unless it is a sysadmin.
 */
public enum SqlServerMonitorObjectRequirement implements MonitorRequirement {

    /**
     * For a server permission the name and the permission are the same text, spelled as SQL Server
     * names the permission.
     */
    VIEW_SERVER_STATE("VIEW SERVER STATE", MonitoringObject.SERVER_PERMISSION, "VIEW SERVER STATE", true,
            "Missing mandatory permission 'VIEW SERVER STATE'. Required to read the dynamic management views."),
    VIEW_ANY_DEFINITION("VIEW ANY DEFINITION", MonitoringObject.SERVER_PERMISSION, "VIEW ANY DEFINITION", false,
            "Missing optional permission 'VIEW ANY DEFINITION'. Required to read object definitions for plans and table"
                    + " definitions."),
    /**
     * The only constant with a null permission: its name is the database in which the user must
     * exist, and getPermission returns empty for it.
     */
    MSDB_USER("msdb", MonitoringObject.DATABASE_USER, null, false,
            "Missing optional user in database 'msdb'. Required for the backup and job alerts."),
    MSDB_BACKUPSET("msdb.dbo.backupset", MonitoringObject.TABLE, "SELECT", false,
            "Missing optional permission 'SELECT' on 'msdb.dbo.backupset'. Required for the backup alerts."),
    MSDB_SYSJOBHISTORY("msdb.dbo.sysjobhistory", MonitoringObject.TABLE, "SELECT", false,
            "Missing optional permission 'SELECT' on 'msdb.dbo.sysjobhistory'. Required for the job alerts."),
    MSDB_AGENT_DATETIME("msdb.dbo.agent_datetime", MonitoringObject.FUNCTION, "EXECUTE", false,
            "Missing optional permission 'EXECUTE' on 'msdb.dbo.agent_datetime'. Required for the job alerts."),
    /**
     * Unlike the other object constants this one lives in master, not msdb.
     */
    XP_READERRORLOG("master.dbo.xp_readerrorlog", MonitoringObject.STORED_PROCEDURE, "EXECUTE", false,
            "Missing optional permission 'EXECUTE' on 'master.dbo.xp_readerrorlog'. Required for the error log alert.");

    /**
     * Kinds of thing a requirement is about.
     */
    public enum MonitoringObject {
        /**
         * Chooses how name and permission are read: a permission name, a database name, or an
         * object name with the permission it needs.
         */
        SERVER_PERMISSION,
        DATABASE_USER,
        TABLE,
        FUNCTION,
        STORED_PROCEDURE
    }

    private final String name;
    private final MonitoringObject type;
    /**
     * Null only for DATABASE_USER; callers reach it through getPermission.
     */
    private final String permission;
    private final boolean mandatory;
    private final String description;

    SqlServerMonitorObjectRequirement(final String name, final MonitoringObject type, final String permission,
                                      final boolean mandatory, final String description) {
        this.name = name;
        this.type = type;
        this.permission = permission;
        this.mandatory = mandatory;
        this.description = description;
    }

    /**
     * The permission, database or object name.
     */
    public String getName() {
        return name;
    }

    public MonitoringObject getType() {
        return type;
    }

    /**
     * The permission needed on the object; empty for a database user.
     */
    public Optional<String> getPermission() {
        // Optional.ofNullable turns the null of MSDB_USER into an empty value instead of failing.
        return Optional.ofNullable(permission);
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
