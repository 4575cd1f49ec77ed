/*
 * Decides which SQL Server monitoring requirements a login lacks. A sysadmin gets an empty result
 * at once. Otherwise the login's server permissions are read once, and each requirement is checked
 * by its type: server permissions against that map, database users and other objects through
 * separate DAO calls. CONTROL SERVER counts for every server permission, and missing requirements
 * are added in enum order.
 */
package com.telletix.dpa.monitor.sqlserver.validation.service;

import com.telletix.dpa.database.sqlserver.properties.domain.SqlServerDatabaseProperties;
import com.telletix.dpa.database.sqlserver.validation.permissions.dao.SqlServerUserPermissionsValidationDao;
import com.telletix.dpa.database.sqlserver.validation.permissions.domain.SqlServerMonitorObjectRequirement;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;
import com.telletix.dpa.database.validation.permissions.DatabaseMonitoringUserValidationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the monitoring user of a SQL Server instance against
 * {@link SqlServerMonitorObjectRequirement}. A sysadmin has everything.
 */
public class SqlServerMonitoringUserValidationService implements DatabaseMonitoringUserValidationService<SqlServerDatabaseProperties> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlServerMonitoringUserValidationService.class);

    /**
     * Permission states that grant; CONTROL SERVER implies every server permission.
     */
    private static final Set<String> GRANTED_STATES = Set.of("GRANT", "GRANT_WITH_GRANT_OPTION");
    /**
     * Key looked up in the login's permission map; when it is granted, it fulfils every
     * SERVER_PERMISSION requirement without that requirement's own name being checked.
     */
    private static final String CONTROL_SERVER = "CONTROL SERVER";

    private SqlServerUserPermissionsValidationDao sqlServerUserPermissionsValidationDao;

    public void setSqlServerUserPermissionsValidationDao(final SqlServerUserPermissionsValidationDao sqlServerUserPermissionsValidationDao) {
        this.sqlServerUserPermissionsValidationDao = sqlServerUserPermissionsValidationDao;
    }

    @Override
    public DatabaseValidationResult validateMonitoringUser(final SqlServerDatabaseProperties databaseProperties) {
        final String userName = databaseProperties.getFullUserName();
        LOGGER.trace("validateMonitoringUser(user = [{}])", userName);

        final DatabaseValidationResult result = new DatabaseValidationResult();
        // Sysadmin shortcut: no permission map is read and no requirement is checked, so nothing
        // is added to the returned result.
        if (sqlServerUserPermissionsValidationDao.isSysadmin(userName)) {
            LOGGER.debug("Monitoring user [{}] is sysadmin", userName);
            return result;
        }

        // Maps each permission name to its state; it is read once and reused for every server
        // permission requirement.
        final Map<String, String> loginPermissions = sqlServerUserPermissionsValidationDao.getLoginPermissions(userName);
        final boolean controlServer = isGranted(loginPermissions, CONTROL_SERVER);
        final List<SqlServerMonitorObjectRequirement> missing = new ArrayList<>();
        for (SqlServerMonitorObjectRequirement requirement : SqlServerMonitorObjectRequirement.values()) {
            final boolean fulfilled;
            // The default branch covers every type other than the two named ones and hands the
            // whole requirement to the DAO.
            switch (requirement.getType()) {
                case SERVER_PERMISSION:
                    fulfilled = controlServer || isGranted(loginPermissions, requirement.getName());
                    break;
                case DATABASE_USER:
                    // Passes the requirement's name together with the full user name to the DAO.
                    fulfilled = sqlServerUserPermissionsValidationDao.isExistingDatabaseUser(userName, requirement.getName());
                    break;
                default:
                    fulfilled = sqlServerUserPermissionsValidationDao.isObjectRequirementFulfilled(requirement);
            }
            if (!fulfilled) {
                LOGGER.debug("Monitoring user [{}] misses [{}]", userName, requirement);
                missing.add(requirement);
            }
        }
        // Requirements are added in enum declaration order; an empty list is passed when nothing
        // is missing.
        result.addMissingMonitorRequirements(missing);
        return result;
    }

    private static boolean isGranted(final Map<String, String> permissions, final String permission) {
        final String state = permissions.get(permission);
        // The name lookup is exact, but the state is upper-cased before comparing, so {CONTROL
        // SERVER=grant} becomes GRANT and counts as granted; an absent name or any other state
        // gives false.
        return state != null && GRANTED_STATES.contains(state.toUpperCase());
    }
}
