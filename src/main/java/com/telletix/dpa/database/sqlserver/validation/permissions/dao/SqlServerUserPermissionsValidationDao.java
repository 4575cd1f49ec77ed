package com.telletix.dpa.database.sqlserver.validation.permissions.dao;

import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.sqlserver.validation.permissions.domain.SqlServerMonitorObjectRequirement;

import java.util.Map;

/**
 * Permission checks of a SQL Server monitoring user, through the data source bound to the current
 * thread.
 */
public interface SqlServerUserPermissionsValidationDao {

    /**
     * A sysadmin needs none of the SqlServerMonitorObjectRequirement entries, so this is the first
     * check to make.
     */
    boolean isSysadmin(String loginName);

    /**
     * The database is given by name, as in the DATABASE_USER requirements.
     */
    boolean isExistingDatabaseUser(String userName, String databaseName);

    /**
     * True when the user has the role in every database of the instance.
     */
    boolean isDatabaseRoleMember(String userName, String roleName, DeploymentLocationType deploymentLocationType);

    /**
     * Server-level role, as opposed to the per-database role check above.
     */
    boolean isServerRoleMember(String userName, String roleName);

    /**
     * Server permission names with their state (GRANT, DENY, ...).
     */
    Map<String, String> getLoginPermissions(String userName);

    /**
     * For table, function and stored procedure requirements.
     */
    boolean isObjectRequirementFulfilled(SqlServerMonitorObjectRequirement requirement);
}
