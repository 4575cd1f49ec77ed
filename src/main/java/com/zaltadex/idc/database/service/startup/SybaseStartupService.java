package com.zaltadex.idc.database.service.startup;

import com.zaltadex.idc.database.datasource.MonitoredDatabaseDataSource;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.StartupService;
import com.zaltadex.idc.database.service.statspoll.SybaseStatsHelper;
import com.zaltadex.idc.wizard.dao.SybaseSetupDao;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.telletix.dpa.database.sybase.SybaseVersion;
import com.telletix.dpa.database.sybase.validation.permissions.dao.SybaseUserPermissionsValidationDao;
import com.telletix.dpa.database.sybase.validation.permissions.domain.SybaseUserPermission;
import com.telletix.dpa.database.sybase.validation.permissions.domain.SybaseUserPermissionRequirement;

import java.sql.SQLException;
import java.util.List;

/**
 * Performs Ignite collector startup tasks for Sybase instances.
 *
 */
public class SybaseStartupService extends AbstractStartupService implements StartupService {
    /**
     * The Sybase DAO for managing Sybase users, etc.
     */
    private SybaseSetupDao sybaseSetupDao;

    private SybaseUserPermissionsValidationDao sybaseUserPermissionsValidationDao;

    /**
     * Sets the Sybase setup DAO.
     *
     * @param sybaseSetupDao the Sybase setup DAO
     */
    public void setSybaseSetupDao(SybaseSetupDao sybaseSetupDao) {
        this.sybaseSetupDao = sybaseSetupDao;
    }

    public void setSybaseUserPermissionsValidationDao(SybaseUserPermissionsValidationDao sybaseUserPermissionsValidationDao) {
        this.sybaseUserPermissionsValidationDao = sybaseUserPermissionsValidationDao;
    }

    @Override
    public void configureDatabase() {

        // Startup tasks for Sybase specifically.
        Integer databaseId = monitoredDatabaseProperties.getId();
        DatabaseVersion version = monitoredDatabaseProperties.getCurrentVersion();
        // Read once and reused below: it gates table creation and decides the permission result
        // where granular permissions are not in use.
        boolean isSARoleMember = sybaseSetupDao.isSARoleMember();

        // Check and create the various required tables in the monitored database
        if (isSARoleMember) {
            sybaseSetupDao.createMonitoringTables(version);
            // if statistics statement is enabled, let's make sure that we have the needed table
            if (SybaseStatsHelper.isStatsEnabled(databaseId)) {
                // monSysStatement is created only with SA rights and only when statement
                // statistics are enabled.
                sybaseSetupDao.createMonitoringTable("monSysStatement", version);
            }
        }

        try {
            // Runs even without SA rights; if it fails, only statistics collection is lost and
            // startup carries on.
            SybaseStatsHelper.initializeInstance(databaseId, getMonitoredDatabaseDataSource(), getMonitoredDatabaseProperties());
        } catch (SQLException e) {
            logger.error("Failed to initialize SybaseStatsHelper for database {}, statistics will not be collected.", databaseId, e);
        }

        checkUseAnyDatabasePermission(databaseId, version, isSARoleMember);
    }

    @Override
    protected boolean backfillWhatIfData() {
        // Sybase does not support query tuning assistant replay
        return false;
    }

    /**
     * Turns the long procedure name support parameter off when the monitoring user is missing the required
     * permissions: the USE ANY DATABASE permission when granular permissions are enabled on 15.7 or later,
     * otherwise membership in the SA role.
     *
     * @param databaseId      The id for the database for which the check is performed.
     * @param databaseVersion The version of the database for which the check is performed.
     * @param isSARoleMember  True when the username used to monitor the database is a member of the SA role,
     *                        false otherwise.
     */
    private void checkUseAnyDatabasePermission(int databaseId, DatabaseVersion databaseVersion, boolean isSARoleMember) {
        logger.trace("checkUseAnyDatabasePermission(databaseId=[{}], databaseVersion=[{}])", databaseId, databaseVersion);

        // Only the exact string "on" counts as enabled; any other value skips the check.
        boolean longProcNameSupportEnabled = "on".equals(parameterService
                .getDatabaseParameterValue(databaseId, Parameter.SYBASE_SUPPORT_LONG_PROC_NAME).getString());

        if (longProcNameSupportEnabled) {
            boolean missingUseAnyDatabasePermission;

            if (databaseVersion.equalsOrGreater(SybaseVersion._15_7.getVersionNumbers())) {
                // The configuration value must be exactly 1 to count as enabled.
                boolean granularPermissionsEnabled = sybaseSetupDao.getConfigurationValue(
                    "enable granular permissions") == 1;

                if (granularPermissionsEnabled) {
                    SybaseUserPermissionRequirement requiredPermission = SybaseUserPermissionRequirement.USE_ANY_DATABASE;
                    String username = ((MonitoredDatabaseDataSource) monitoredDatabaseDataSource)
                            .getTargetDataSource().getUser();
                    List<SybaseUserPermission> userRolesAndPermissions =
                        sybaseUserPermissionsValidationDao.getUserPermissions(username);


                    // The permission counts only as a "Grant" on column "All" whose object, after
                    // trimming, equals the required name and whose action matches ignoring case;
                    // anything else means missing.
                    missingUseAnyDatabasePermission = userRolesAndPermissions.stream()
                            .filter(p -> requiredPermission.getName().equals(p.getObject().trim())
                                    && "Grant".equals(p.getType())
                                    && "All".equals(p.getColumn())
                                    && requiredPermission.getAction().equalsIgnoreCase(p.getAction()))
                            .findFirst()
                            .isEmpty();
                } else {
                    // no granular permissions => either SA permissions or no permissions
                    missingUseAnyDatabasePermission = !isSARoleMember;
                }
            } else {
                // only grant-all roles for users under versions lower than 15.7 => no need for USE_ANY_DATABASE
                missingUseAnyDatabasePermission = !isSARoleMember;
            }

            // This check only ever turns the option off; it never turns it back on when the
            // permission is later granted.
            if (missingUseAnyDatabasePermission) {
                parameterService.updateDatabaseParameterValue(databaseId, Parameter.SYBASE_SUPPORT_LONG_PROC_NAME, ParameterValue.createStringValue("off"));
            }
        }
    }
}
