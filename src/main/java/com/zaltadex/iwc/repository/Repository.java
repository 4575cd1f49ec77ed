/*
 * Contract for one repository: its identity and clock (id, name, GUID, repository time), edition,
 * size, schema version and the versioned artifacts stored with it, the monitored databases and
 * groups it exposes, checks of what the associated user may do, and license, alerting and
 * chart-limit settings. Databases can be fetched as arrays, singly by id or name, or by group.
 * getDatabaseDatasource turns a database id into a single-connection data source.
 */
package com.zaltadex.iwc.repository;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.datasource.MonitoredDatabaseSingleConnectionDataSource;
import com.zaltadex.iwc.alerts.AlertNotificationTrigger;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.repository.domain.RepositoryInfo;
import com.zaltadex.iwc.repository.domain.RepositoryTablesInfo;
import com.telletix.dpa.database.serverinfo.MonitoredDatabaseProvider;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface Repository extends MonitoredDatabaseProvider
{
	DatabaseType getDatabaseType();

	/**
	 * Result is an IDCStatus: VALID, STALE or NOT_APPLICABLE.
	 */
	IDCStatus getIDCStatus();

	void refreshDatabases();

	void refreshMonitoringStatusForAllDatabases();

	long getRepositoryTime();

	String getId();

	String getUserName();

	String getName();

	String getGUID();

	String getRepositoryEdition();

	String getRepositorySize();

	boolean isUpgradedFromLegacyIgnite();

	long getPIUpgradeTime();

	MonitoredDatabase[] getDatabases();

	MonitoredDatabase[] getDatabasesForUserManagement();

	MonitoredDatabase[] getDatabasesWithViewAlertPermissions();

	String[] getDatabaseNames();

	DatabaseGroup[] getDatabaseGroups();

	/**
	 * Looks up by Integer id, the same key databaseExists and getDatabaseDatasource take.
	 */
	MonitoredDatabase getDatabaseById(Integer databaseId);

	boolean getUsersDatabaseHasPrivilege(int priv);

	boolean databaseExists(Integer databaseId);

	MonitoredDatabase getDatabaseByName(String databaseName);

	MonitoredDatabase[] getGroupDatabases(DatabaseGroup group);

	MonitoredDatabaseSingleConnectionDataSource getDatabaseDatasource(Integer databaseId);

	/**
	 * Overload that takes an array of data source passwords along with the database id.
	 */
	MonitoredDatabaseSingleConnectionDataSource getDatabaseDatasource(Integer databaseId, String[] datasourcePasswords);

	MonitoredDatabase[] getUngroupedDatabases();

	@Nullable
	DatabaseGroup getDatabaseGroupById(String groupId);

	boolean userCanManageMonitoring(MonitoredDatabase database);
	
	boolean userCanManageReporting(MonitoredDatabase db);

	boolean userCanManageContacts();

	boolean userCanViewAlerts();
	
	boolean userCanViewPerformanceData(MonitoredDatabase db);
	
	boolean userCanViewRealTimeSessions();
	
	boolean userCanManageAlerts();
	
	boolean userCanManageAlertsForDatabase(MonitoredDatabase db);
	
	boolean userCanViewAlertsForDatabase(MonitoredDatabase db);
	
	boolean getIsRepositoryAdministrator();
	
	boolean getIsRepositoryOwner();
	
	boolean isUserManagerOnly();
	
	boolean canManageUsers();
	
	/**
	 * Check if the user has been limited to access only the databases they have permission to see
	 * @return true if the repository is only showing limited databases
	 */
	boolean isDatabaseAccessLimited();
	
	boolean getUserOnlyHasReadOnlyPrivileges();

	boolean getUserHasReadOnlyPrivileges();
	
	/**
	 * Takes an artifact constant such as SCHEMA_VERSION and returns the RepositoryArtifact that
	 * pairs it with a version number and last change time.
	 */
	RepositoryArtifact getRepositoryArtifact(RepositoryVersionedArtifact artifact);
	
	/**
	 * Get the Repository Database Schema Version
	 * @return The Repository Database Schema version
	 */
	int getRepositorySchemaVersion();

	/**
	 * Get the repository database version
	 */
	DatabaseVersion getRepositoryDatabaseVersion();

	String getRepositoryDatabaseVersionCode();
	
	RepositoryArtifact[] getRepositoryArtifacts();

	List<String> getRepositoryUrls();

	boolean isAlertingEnabled();
	
	AlertNotificationTrigger getDefaultAlertNotificationTrigger();

	boolean isHistoricalPlanCollectionEnabled();
	
	int getMaximumItemsForTimeSeriesChart();
	
	int getMaximumItemsForDimensionChart();
	
	/**
	 * Result is one of NO_KEYS, FREE_ONLY, TRIAL_ONLY or MIXED, whose id maps back through
	 * RepositoryLicenseState.fromId.
	 */
	RepositoryLicenseState getLicenseState();

	boolean isLicensedFromFreewareKey();

	boolean isTrialMode();

	IgniteProduct getProductType();

	boolean isDemoMode();

	boolean getDisplayOracleSqlId();

	String getUserId();

	RepositoryTablesInfo getRepositoryTablesInfo();

	RepositoryInfo getRepositoryInfo();

}
