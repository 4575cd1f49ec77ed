/*
 * Declares the data-access operations on the repository database. These cover reading
 * monitored-database rows and updating them one column at a time, deleting each kind of data tied
 * to a database, and reading repository metadata such as patch level, encoding, settings and time.
 */
package com.zaltadex.idc.repo.dao;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.domain.DatabaseCommand;
import com.zaltadex.idc.database.domain.DatabaseEnabledFlag;
import com.zaltadex.idc.database.domain.DatabaseStatus;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRepointProperties;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertGroup;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.core.LogEvent;

/**
 * RepositoryDao Interface - methods whose implementations retrieve and
 * modify data stored in the DPA repository database. E.g for monitored
 * databases it handles CRUD operations
 *
 */
public interface RepositoryDao {

    List<MonitoredDatabaseProperties> getMonitoredDatabases();

    /**
     * The flag lets the caller choose whether disabled databases are listed; the no-argument
     * overload makes that choice itself.
     */
    List<MonitoredDatabaseProperties> getMonitoredDatabases(boolean includeDisabledDb);

    MonitoredDatabaseProperties getMonitoredDatabase(Integer databaseId);

    /**
     * Batch form of getMonitoredDatabase that takes any collection of ids in one call.
     */
    List<MonitoredDatabaseProperties> getMonitoredDatabases(Collection<Integer> databaseIds);

    int getNumberOfRegisteredDatabases();

    boolean isLicensedByFreeKeyOnly();

    DatabaseStatus getMonitoredDatabaseStatus(final Integer databaseId);

    long getRepositoryTimeInGMT(DatabaseType databaseType);

    /**
     * Each of these setters takes the boxed database id and a new value for one attribute.
     * updateDatabaseRow instead takes a whole repoint properties object.
     */
    void setMonitoredDatabaseCommand(final Integer databaseId, final DatabaseCommand databaseCommandCode);

    void setMonitoredDatabaseStatus(final Integer databaseId, final DatabaseStatus newDatabaseState);

    void setMonitoredDatabaseVersion(final Integer databaseId, final DatabaseVersion version);

    void setMonitoredDatabaseEnabledFlag(final Integer databaseId, final DatabaseEnabledFlag databaseEnabledFlag);

    void setMonitoredDatabaseLicense(final Integer databaseId, final String databaseLicense);

    void setMonitoredDatabaseInstanceName(final Integer databaseId, final String instanceName);

    void setMonitoredDatabaseName(final Integer databaseId, final String dbName);

    /**
     * Units differ between the two poll setters: seconds here and minutes for the text interval,
     * so 10 and 15 mean ten seconds and fifteen minutes.
     */
    void setMonitoredDatabaseQuickPollInterval(Integer databaseId, int quickSampleIntervalInSeconds);

    void setMonitoredDatabaseTextPollInterval(Integer databaseId, int sqlTextDaemonIntervalInMinutes);

    void setMonitoredDatabaseIP(final Integer databaseId, final String ipAddress);

    /**
     * The port is passed as a String, not an int.
     */
    void setMonitoredDatabasePort(final Integer databaseId, final String port);

    void setMonitoredDatabaseEdition(final Integer databaseId, final String edition);

    void setMonitoredDatabaseMachineName(final Integer databaseId, final String machineName);

    /**
     * These two take primitive int ids, so null cannot be passed, unlike the Integer ids
     * elsewhere.
     */
    void removeMonitoredDatabaseCredentials(int databaseId);

    void removeVsphereCredentials(int vsphereId);

    /**
     * Changes the repository user's password on the repository database from oldPass to password.
     */
    void setRepositoryPassword(final DatabaseType rdbmsType, final String user, final String password, final String oldPass);

    void setDatabaseType(final Integer databaseId, final DatabaseType newType);

    void updateDatabaseRow(final MonitoredDatabaseRepointProperties properties);

    /**
     * Returns ids of the other pluggable databases in the container with the given CDB DBID.
     */
    List<Integer> getNeighborPdbForCdb(int pdbId, long cdbDbid);

    List<Integer> getNonGroupedPdbInstancesForCDB(Long serviceId, int containerDbId);

    /**
     * Oracle-specific row update that carries the dbid, the pdb name and a creation Timestamp.
     */
    void updateDatabaseRowOracle(Integer databaseId, Long dbid, String pdbName, Timestamp createDate);

    /**
     * deleteDatabaseRow removes the row itself, while each delete method below clears one kind of
     * dependent data for the same id. This interface imposes no call order among them.
     */
    void deleteDatabaseRow(final Integer databaseId);

    void deleteRepoDataForDatabase(final Integer databaseId);

    void deleteReportsForDatabase(final Integer databaseId);

    void deleteAlertsForDatabase(final Integer databaseId);

    void deleteDatabaseFromAlertBlackouts(final Integer databaseId);

    void deletePlanCollectionForDatabase(final Integer databaseId);

    /**
     * Unlike the void deletes, these two return an int to the caller; the parameter variant
     * removes only the named parameter.
     */
    int deleteDatabaseParameter(final Integer databaseId, String parameterName);

    int deleteVsphereServerParameters(Integer vsphereId);

    void deleteDatabaseResidencyTimeline(final Integer databaseId);

    void deleteIOThresholdsForDatabase(final Integer databaseId);

    void deleteCustomEventsForDatabase(final Integer databaseId);

    void deleteAlertableEventsForDatabase(final Integer databaseId);

    void deleteAvailabilityGroupsForDatabase(final Integer databaseId);

    void deleteAnomalyDetectionsForDatabase(final Integer databaseId);

    void deleteCustomDatabaseProperties(final Integer databaseId);

    void migrateUnregisteredDatabaseInformation(final Integer databaseId);

    /**
     * Takes a batch of Log4j 2 LogEvent objects and reports a boolean outcome.
     */
    boolean updateEventLog(List<LogEvent> events);

    /**
     * Takes the patch level as a Long, while getPatchLevel returns an int.
     */
    Date getRepoUpgradeDate(Long patchLevel);

    int getPatchLevel();

    String getDoubleByteParameterValue();

    /**
     * Like getRepositoryTimeInGMT, these lookups take the repository's DatabaseType as an
     * argument.
     */
    boolean isUsingNVarChar(DatabaseType databaseType);

    String getDatabaseCharacterEncoding(DatabaseType databaseType);

    List<AlertGroup> getAlertGroups(DatabaseType databaseType);

    boolean isSqlStatsRunningSlow();

    String getRepoName(DatabaseType databaseType);

    Map<String, Object> getDatabaseSettings(DatabaseType databaseType);

    /**
     * The patch threshold is fixed in the method name instead of being passed as a parameter.
     */
    List<MonitoredDatabaseProperties> getMonitoredDatabasesForPatchLowerThan110104();

    int getCurrentDtuLimit();

}
