/*
 * Exposes one repository to one authenticated user by implementing Repository over a shared
 * ManagedRepository. Most methods forward straight to that backend. User-scoped calls pass this
 * facade itself, so the backend answers for the user behind it. A few methods add their own logic:
 * filtering the viewable databases by alert flag, letting repository administrators pass privilege
 * checks early, requiring administrator status for datasource access, and starting background
 * threads that write info logs while the info is returned at once.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.datasource.MonitoredDatabaseSingleConnectionDataSource;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertNotificationTrigger;
import com.zaltadex.iwc.core.users.IgnitePrivilege;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.repository.IDCStatus;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.RepositoryArtifact;
import com.zaltadex.iwc.repository.RepositoryLicenseState;
import com.zaltadex.iwc.repository.RepositoryVersionedArtifact;
import com.zaltadex.iwc.repository.domain.RepositoryInfo;
import com.zaltadex.iwc.repository.domain.RepositoryTablesInfo;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.telletix.dpa.database.serverinfo.MonitoredDatabaseDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ManagedRepositoryFacade implements Repository {

    private static final Logger LOGGER = LoggerFactory.getLogger(ManagedRepositoryFacade.class);

    private static final String STRICT_SEPARATION_OF_DUTIES_PROPERTY = "com.telletix.dpa.userManagement.strictSeparationOfDuties";

    private String cachedUserName;

    /**
     * Backend that every overridden method forwards to, either directly or through another method
     * of this class.
     */
    private final ManagedRepository managedRepository;
    /**
     * Returned unchanged by getAuthenticatedUserProperties and not read anywhere else in this
     * class.
     */
    private final ManagedRepository.AuthenticatedUserProperties authenticatedUserProperties;

    ManagedRepositoryFacade(ManagedRepository managedRepository,
                            ManagedRepository.AuthenticatedUserProperties authenticatedUserProperties) {

        this.managedRepository = managedRepository;
        this.authenticatedUserProperties = authenticatedUserProperties;
    }

    ManagedRepository.AuthenticatedUserProperties getAuthenticatedUserProperties() {
        return authenticatedUserProperties;
    }

    @Override
    public String getUserName() {
        // The name is looked up by passing this facade, so it belongs to this facade's user. A
        // null result becomes the fixed text "Unknown User", so toString never prints null.
        String name = managedRepository.getRepositoryUserName(this);
        return name == null ? "Unknown User" : name;
    }

    @Override
    public DatabaseType getDatabaseType() {
        return managedRepository.getDatabaseType();
    }

    @Override
    public IDCStatus getIDCStatus() {
        return managedRepository.getIDCStatus();
    }

    @Override
    public void refreshDatabases() {
        // The database list is reloaded first, so the monitoring-status refresh runs only after
        // that reload has finished.
        managedRepository.refreshDatabases();
        refreshMonitoringStatusForAllDatabases();
    }

    @Override
    public void refreshMonitoringStatusForAllDatabases() {
        managedRepository.refreshMonitoringStatus();
    }

    @Override
    public long getRepositoryTime() {
        return managedRepository.getSystemTime();
    }

    @Override
    public String getId() {
        return managedRepository.getId();
    }

    @Override
    public String getName() {
        return managedRepository.getName();
    }

    @Override
    public String getGUID() {
        return managedRepository.getGuid();
    }

    @Override
    public String getRepositoryEdition() {
        return managedRepository.getRepositoryEdition();
    }

    @Override
    public String getRepositorySize() {
        return managedRepository.getRepositorySize();
    }

    @Override
    public boolean isUpgradedFromLegacyIgnite() {
        // Returns the backend's PI-upgrade flag unchanged under the interface's legacy-upgrade
        // name.
        return managedRepository.isPiUpgradeActive();
    }

    @Override
    public long getPIUpgradeTime() {
        return managedRepository.getPIUpgradeTime();
    }

    @Override
    public MonitoredDatabase[] getDatabases() {
        // Only databases this user may view. The alert filter and the name list below both start
        // from this set.
        return managedRepository.getViewableDatabases(this);
    }

    @Override
    public MonitoredDatabase[] getDatabasesForUserManagement() {
        // Uses a separate backend lookup from getDatabases, so the two results can differ;
        // ManagedRepository decides which databases it returns.
        return managedRepository.getMonitoredDatabasesForUser(this);
    }

    @Override
    public MonitoredDatabase[] getDatabasesWithViewAlertPermissions() {
        // Filters by each database's own getUserCanViewAlerts flag, not by a privilege query.
        // Example: 5 viewable databases, 2 of which report the flag, give a 2-element array in
        // their original order.
        MonitoredDatabase[] allDatabases = this.getDatabases();
        List<MonitoredDatabase> list = new ArrayList<>();

        for (MonitoredDatabase db : allDatabases) {
            if (db.getUserCanViewAlerts()) {
                list.add(db);
            }
        }

        return list.toArray(new MonitoredDatabase[list.size()]);
    }

    @Override
    public String[] getDatabaseNames() {
        final MonitoredDatabase[] allDatabases = getDatabases();
        // One name per viewable database, in the same order as getDatabases. No viewable databases
        // gives an empty array.
        String[] databaseNames = new String[allDatabases.length];

        for (int i = 0; i < allDatabases.length; i++) {
            databaseNames[i] = allDatabases[i].getName();
        }

        return databaseNames;
    }

    @Override
    public DatabaseGroup[] getDatabaseGroups() {
        return managedRepository.getDatabaseGroupsForUser(this);
    }

    @Override
    public MonitoredDatabase getDatabaseById(Integer id) {
        return managedRepository.getDatabaseForUser(this, id);
    }

    @Override
    public boolean databaseExists(Integer databaseId) {
        return managedRepository.canViewDatabase(this, databaseId);
    }

    @Override
    public MonitoredDatabase getDatabaseByName(String name) {
        return managedRepository.getDatabaseByNameForUser(this, name);
    }

    @Override
    public MonitoredDatabase[] getGroupDatabases(DatabaseGroup group) {
        return managedRepository.getDatabasesForGroup(group);
    }

    @Override
    public MonitoredDatabaseSingleConnectionDataSource getDatabaseDatasource(Integer id) {
        // Passes null for the passwords, leaving the backend to handle a request that has no
        // explicit datasource passwords.
        return getDatabaseDatasource(id, null);
    }

    @Override
    public MonitoredDatabaseSingleConnectionDataSource getDatabaseDatasource(Integer id, String[] datasourcePasswords) {
        // Only repository administrators get a datasource. Anyone else gets
        // InsufficientRepositoryPrivilegesException, naming this facade and the requested action.
        if (this.getIsRepositoryAdministrator()) {
            return managedRepository.getDatabaseDatasource(this, id, datasourcePasswords);
        } else {
            throw new InsufficientRepositoryPrivilegesException(this, "database datasource access");
        }
    }

    @Override
    public MonitoredDatabase[] getUngroupedDatabases() {
        // Looks up the group with id "0" to get the ungrouped databases. If that group is not
        // returned for this user, the result is an empty array, never null.
        final DatabaseGroup ungrouped = this.getDatabaseGroupById("0");

        if (ungrouped != null) {
            return ungrouped.getDatabases();
        } else {
            return new MonitoredDatabase[0];
        }
    }

    @Override
    public DatabaseGroup getDatabaseGroupById(String id) {
        // Ids that StringUtils.isEmpty rejects return null without consulting the backend.
        if (StringUtils.isEmpty(id)) {
            return null;
        } else {
            return managedRepository.getDatabaseGroupById(this, id);
        }
    }

    @Override
    public boolean userCanManageMonitoring(MonitoredDatabase database) {
        // This check is keyed on the database's own repository, while the alert checks further
        // down pass this facade.
        return managedRepository.hasDatabasePrivilegeForUser(
                database.getRepository(),
                database.getId(),
                IgnitePrivilege.MANAGE_DB_MONITORING);
    }

    @Override
    public boolean userCanManageReporting(MonitoredDatabase database) {
        return managedRepository.hasDatabasePrivilegeForUser(
                database.getRepository(),
                database.getId(),
                IgnitePrivilege.MANAGE_REPORTS);
    }

    @Override
    public boolean userCanManageContacts() {
        // Administrators may always manage contacts. Otherwise the loop stops at the first
        // viewable database where the user may manage alerts. If no database is viewable, the loop
        // never runs and the result is false.
        if (this.getIsRepositoryAdministrator()) {
            return true;
        } else {
            MonitoredDatabase[] allDatabases = this.getDatabases();
            boolean allowed = false;
            int index = 0;

            while (index < allDatabases.length && !allowed) {
                allowed = this.userCanManageAlertsForDatabase(allDatabases[index]);
                index++;
            }
            return allowed;
        }
    }

    @Override
    public boolean userCanViewPerformanceData(MonitoredDatabase database) {
        return managedRepository.hasDatabasePrivilegeForUser(
                database.getRepository(),
                database.getId(),
                IgnitePrivilege.VIEW_DB_PERF_DATA);
    }

    @Override
    public boolean userCanViewAlerts() {
        if (this.getIsRepositoryAdministrator()) {
            return true;
        } else {
            // Same short-circuit shape as userCanManageContacts: the user is an administrator, or
            // holds VIEW_ALERTS on at least one viewable database. anyMatch stops at the first
            // match.
            return Arrays.stream(this.getDatabases()).anyMatch(this::userCanViewAlertsForDatabase);
        }
    }

    @Override
    public boolean userCanViewRealTimeSessions() {
        return managedRepository.canViewRtSessions(this);
    }

    @Override
    public boolean userCanManageAlerts() {
        if (this.getIsRepositoryAdministrator()) {
            return true;
        } else {
            // Same rule as userCanManageContacts: the user is an administrator, or holds
            // MANAGE_ALERTS on any viewable database.
            return Arrays.stream(this.getDatabases()).anyMatch(this::userCanManageAlertsForDatabase);
        }
    }

    @Override
    public boolean userCanManageAlertsForDatabase(MonitoredDatabase mdb) {
        // Asks for the privilege as this facade's user on the given database id.
        return managedRepository.hasDatabasePrivilegeForUser(
                this,
                mdb.getId(),
                IgnitePrivilege.MANAGE_ALERTS);
    }

    @Override
    public boolean userCanViewAlertsForDatabase(MonitoredDatabase mdb) {
        return managedRepository.hasDatabasePrivilegeForUser(
                this,
                mdb.getId(),
                IgnitePrivilege.VIEW_ALERTS);
    }

    @Override
    public boolean getIsRepositoryAdministrator() {
        return managedRepository.isRepositoryAdministrator(this);
    }

    @Override
    public boolean getIsRepositoryOwner() {
        // Uses isRepositoryOwner2, the same check canManageUsers applies first, so both methods
        // agree on who the owner is.
        return managedRepository.isRepositoryOwner2(this);
    }

    @Override
    public boolean isUserManagerOnly() {
        return managedRepository.canManageUsersAndDatabases(this);
    }

    @Override
    public boolean canManageUsers() {
        // Checks run in the order owner, user manager, administrator; the first match decides, and
        // a user with none of these gets false. Example: with the property set to "true" and a
        // user-manager role present, an administrator who is neither owner nor user manager gets
        // false. With the property absent, it parses as false and that administrator gets true.
        if (managedRepository.isRepositoryOwner2(this)) {
            return true;
        } else if (managedRepository.canManageRepositoryUsers(this)) {
            return true;
        } else if (managedRepository.isRepositoryAdministrator(this)) {
            // with strict separation of duties, administrators manage users only while no user manager exists
            return !Boolean.parseBoolean(System.getProperty(STRICT_SEPARATION_OF_DUTIES_PROPERTY, "false"))
                    || !managedRepository.hasUserManagerRole();
        } else {
            return false;
        }
    }

    @Override
    public boolean isDatabaseAccessLimited() {
        return managedRepository.canViewAsBasicUser(this);
    }

    @Override
    public boolean getUserOnlyHasReadOnlyPrivileges() {
        return managedRepository.canManageDatabasesAsUser(this);
    }

    @Override
    public boolean getUserHasReadOnlyPrivileges() {
        return managedRepository.canViewAsNonAdminUser(this);
    }

    @Override
    public RepositoryArtifact getRepositoryArtifact(RepositoryVersionedArtifact artifact) {
        return managedRepository.getRepositoryArtifact(artifact);
    }

    @Override
    public int getRepositorySchemaVersion() {
        // Derives the schema version from the SCHEMA_VERSION artifact, not from a dedicated
        // backend call.
        return getRepositoryArtifact(RepositoryVersionedArtifact.SCHEMA_VERSION).getVersion();
    }

    @Override
    public DatabaseVersion getRepositoryDatabaseVersion() {
        return managedRepository.getRepositoryDatabaseVersion();
    }

    @Override
    public String getRepositoryDatabaseVersionCode() {
        DatabaseVersion databaseVersion = getRepositoryDatabaseVersion();

        // A missing database version becomes an empty string, so callers always receive a String.
        return databaseVersion == null ? "" : databaseVersion.getVersionCode();
    }

    @Override
    public RepositoryArtifact[] getRepositoryArtifacts() {
        return managedRepository.getRepositoryArtifacts();
    }

    @Override
    public List<String> getRepositoryUrls() {
        return managedRepository.getRepositoryUrls();
    }

    @Override
    public boolean isAlertingEnabled() {
        return managedRepository.isAlertingEnabled();
    }

    @Override
    public AlertNotificationTrigger getDefaultAlertNotificationTrigger() {
        return managedRepository.getDefaultAlertNotificationTrigger();
    }

    @Override
    public boolean isHistoricalPlanCollectionEnabled() {
        return managedRepository.isHistoricalPlanCollectionEnabled();
    }

    @Override
    public int getMaximumItemsForTimeSeriesChart() {
        return managedRepository.getMaximumItemsForTimeSeriesChart();
    }

    @Override
    public int getMaximumItemsForDimensionChart() {
        return managedRepository.getMaximumItemsForDimensionChart();
    }

    @Override
    public RepositoryLicenseState getLicenseState() {
        // RepositoryLicenseState.fromId builds the state from the value returned by getRetryCount.
        // isLicensedFromFreewareKey compares this result with FREE_ONLY.
        return RepositoryLicenseState.fromId(managedRepository.getRetryCount());
    }

    @Override
    public boolean isLicensedFromFreewareKey() {
        return getLicenseState() == RepositoryLicenseState.FREE_ONLY;
    }

    @Override
    public boolean isTrialMode() {
        // Reports trial mode only when getDefaultOffset returns exactly 1; any other value means
        // not in trial.
        return managedRepository.getDefaultOffset() == 1;
    }

    @Override
    public IgniteProduct getProductType() {
        return managedRepository.getProductType();
    }

    @Override
    public boolean isDemoMode() {
        return managedRepository.isDemoMode();
    }

    @Override
    public boolean getDisplayOracleSqlId() {
        return managedRepository.getDisplayOracleSqlId();
    }

    @Override
    public String getUserId() {
        return managedRepository.getRepositoryUserId(this);
    }

    @Override
    public boolean getUsersDatabaseHasPrivilege(int privilegeId) {
        return managedRepository.getUsersDatabaseHasPrivilege(this, privilegeId);
    }

    @Override
    public String toString() {
        // Calls getName and getUserName, so each call makes backend lookups and shows "Unknown
        // User" when no name is found.
        return "Repository " + getName() + " [user=" + getUserName() + "]";
    }

    public MonitoredDatabaseDetails getDatabase(int databaseId) {
        // Returns the MonitoredDatabase from getDatabaseById, so the same per-user visibility
        // applies; the int id is boxed to Integer.
        return getDatabaseById(databaseId);
    }

    @Override
    public List<Integer> getMonitoredDatabaseIdsVisibleForUser() {
        // Same viewable set as getDatabases, reduced to ids in array order.
        return Arrays.stream(managedRepository.getViewableDatabases(this))
                .map(MonitoredDatabase::getId)
                .collect(Collectors.toList());
    }

    @Override
    public RepositoryTablesInfo getRepositoryTablesInfo() {
        // Fetches the table info synchronously, then starts an unnamed thread that runs the
        // Runnable from writeRepositoryTableInfoLog over the table list. The method returns
        // without waiting for that thread.
        RepositoryTablesInfo repositoryTablesInfo = managedRepository.getRepositoryTableInfo();
        Thread repositorySizeForTableThread = new Thread(managedRepository.writeRepositoryTableInfoLog(repositoryTablesInfo.getRepositoryTables()));
        repositorySizeForTableThread.start();
        return repositoryTablesInfo;
    }

    @Override
    public RepositoryInfo getRepositoryInfo() {
        // Same pattern as getRepositoryTablesInfo: the info is returned at once while a new thread
        // writes its log, so each call starts one more thread.
        RepositoryInfo repositoryInfo = managedRepository.getRepositoryInfo();
        Thread writeRepositoryInfoLogThread = new Thread(managedRepository.writeRepositoryInfoLog(repositoryInfo));
        writeRepositoryInfoLogThread.start();
        return repositoryInfo;
    }
}
