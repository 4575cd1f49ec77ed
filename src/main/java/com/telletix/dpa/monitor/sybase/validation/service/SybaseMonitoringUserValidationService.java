/*
 * Works out which monitoring requirements a Sybase login lacks and returns them in a
 * DatabaseValidationResult. Both DAOs arrive through setters and must be set before
 * validateMonitoringUser runs, since it calls them directly. The sa role check can end the method
 * early. After it come the mon role check and then the granular permission check, whose three
 * conditions are tested in order so each later DAO query runs only when the earlier ones pass.
 */
package com.telletix.dpa.monitor.sybase.validation.service;

import com.zaltadex.idc.wizard.dao.SybaseSetupDao;
import com.telletix.dpa.core.domain.VersionRange;
import com.telletix.dpa.database.sybase.SybaseVersion;
import com.telletix.dpa.database.sybase.properties.domain.SybaseDatabaseProperties;
import com.telletix.dpa.database.sybase.validation.permissions.dao.SybaseUserPermissionsValidationDao;
import com.telletix.dpa.database.sybase.validation.permissions.domain.SybaseUserPermissionRequirement;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;
import com.telletix.dpa.database.validation.permissions.DatabaseMonitoringUserValidationService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the monitoring user of a Sybase server against {@link SybaseUserPermissionRequirement}.
 * The sa role has everything; the use any database permission matters only from 15.7 on with
 * granular permissions enabled.
 */
public class SybaseMonitoringUserValidationService implements DatabaseMonitoringUserValidationService<SybaseDatabaseProperties> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SybaseMonitoringUserValidationService.class);

    private SybaseSetupDao sybaseSetupDao;
    private SybaseUserPermissionsValidationDao sybaseUserPermissionsValidationDao;

    public void setSybaseSetupDao(final SybaseSetupDao sybaseSetupDao) {
        this.sybaseSetupDao = sybaseSetupDao;
    }

    public void setSybaseUserPermissionsValidationDao(final SybaseUserPermissionsValidationDao sybaseUserPermissionsValidationDao) {
        this.sybaseUserPermissionsValidationDao = sybaseUserPermissionsValidationDao;
    }

    @Override
    public DatabaseValidationResult validateMonitoringUser(final SybaseDatabaseProperties databaseProperties) {
        final String username = databaseProperties.getMonitoringUser();
        LOGGER.trace("validateMonitoringUser(user = [{}])", username);

        final DatabaseValidationResult result = new DatabaseValidationResult();
        // An sa role member gets the fresh result back with no requirements added, and none of the
        // later queries are made.
        if (sybaseSetupDao.isSARoleMember()) {
            return result;
        }

        final List<SybaseUserPermissionRequirement> missing = new ArrayList<>();
        if (!sybaseSetupDao.isMonRoleMember()) {
            missing.add(SybaseUserPermissionRequirement.MON_ROLE);
        }
        // Example: a login outside the mon role, on 15.7 or later, with the option set to 1 and no
        // matching grant, ends with missing = [MON_ROLE, USE_ANY_DATABASE]; with the option at 0
        // only MON_ROLE is listed.
        if (isGranularPermissionsVersion(databaseProperties)
                && sybaseSetupDao.getConfigurationValue("enable granular permissions") == 1
                && !hasPermission(username, SybaseUserPermissionRequirement.USE_ANY_DATABASE)) {
            missing.add(SybaseUserPermissionRequirement.USE_ANY_DATABASE);
        }
        LOGGER.debug("Missing monitoring permissions: {}", missing);
        // The list is passed even when empty, which is the outcome for a login that meets every
        // checked requirement.
        result.addMissingMonitorRequirements(missing);
        return result;
    }

    private static boolean isGranularPermissionsVersion(final SybaseDatabaseProperties databaseProperties) {
        // A null version counts as not reaching 15.7, so the granular permission check is skipped.
        return databaseProperties.getVersion() != null
                && VersionRange.lowerBound(SybaseVersion._15_7).contains(databaseProperties.getVersion());
    }

    private boolean hasPermission(final String username, final SybaseUserPermissionRequirement requirement) {
        // Loads every permission of the user and accepts one whose trimmed object equals the
        // requirement's name, whose type is exactly "Grant" (case matters) and whose action
        // matches ignoring case.
        return sybaseUserPermissionsValidationDao.getUserPermissions(username).stream()
                .anyMatch(permission -> requirement.getName().equals(permission.getObject().trim())
                        && "Grant".equals(permission.getType())
                        && requirement.getAction().equalsIgnoreCase(permission.getAction()));
    }
}
