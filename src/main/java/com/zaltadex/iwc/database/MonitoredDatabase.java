package com.zaltadex.iwc.database;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.DatabaseVersionFormatter;
import com.zaltadex.idc.database.indexanalysis.domain.IndexLastUsed;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.database.MonitoredDatabasePropertyProvider;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.datasource.MonitoredDatabaseSingleConnectionDataSource;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.LicenseStatus;
import com.zaltadex.ignite.license.util.LicenseManagerHelper;
import com.zaltadex.iwc.ag.AgHealthStatus;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.anomaly.AnomalyDataUtils;
import com.zaltadex.iwc.core.ManagedDatabase;
import com.zaltadex.iwc.data.indexanalysis.IndexAnalysisDataProviderImpl;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.database.timeslice.BaseTimeSlice;
import com.zaltadex.iwc.database.timeslice.TimeSlice;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.metrics.domain.DefaultMetricCategory;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.utils.NumberUtils;
import com.zaltadex.iwc.waittime.meter.DatabaseMeterGroup;
import com.zaltadex.iwc.waittime.meter.MeterGroup;
import com.telletix.dpa.alert.status.domain.AlertStatusCounts;
import com.telletix.dpa.core.domain.VersionImpl;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.serverinfo.MonitoredDatabaseDetails;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides common access to database and context-aware properties and operations
 * for monitored databases, regardless of database implementation or product.
 */

public class MonitoredDatabase implements MonitoredDatabasePropertyProvider, MonitoredDatabaseDetails, Comparable<MonitoredDatabase> {

    private final Repository repo;
    private final ManagedDatabase managedDatabase;

    public MonitoredDatabase(Repository repo, ManagedDatabase managedDatabase) {
        this.repo = repo;
        this.managedDatabase = managedDatabase;
    }

    public String getOracleCdbName() {
        // String.valueOf renders a null parameter value as "null" instead of returning null.
        return String.valueOf(managedDatabase.getDatabaseParameterValue(Parameter.ORACLE_CDB_NAME));
    }

    /**
     * Gets the database group this database is assigned to
     *
     * @return database group
     */
    public DatabaseGroup getDatabaseGroup() {
        return managedDatabase.getDatabaseGroup(this);
    }

    public String getUser() {
        return managedDatabase.getUser(this);
    }

    public boolean isLockCollectionEnabled() {
        return managedDatabase.isLockCollectionEnabled();
    }

    public LicenseStatus getLicenseStatus() {
        return managedDatabase.getLicenseStatus();
    }

    public boolean registeredByLegacyIgnite() {
        return managedDatabase.registeredByLegacyIgnite();
    }

    public boolean isOracleEBusinessEnabled() {
        return managedDatabase.isOracleEBusinessEnabled();
    }


    @Override
    public Integer getId() {
        return managedDatabase.getId();
    }

    /**
     * Gets the specified parameter from the Database
     *
     * @param param parameter to get value
     * @return database parameter value
     */
    @Override
    public ParameterValue getParameter(Parameter param) {
        return managedDatabase.getDatabaseParameterValue(param);
    }

    /**
     * Gets the repository parameter
     *
     * @param repositoryParameter parameter to get value from the repository where parameter originates
     * @return database parameter value for given parameter
     */
    @Override
    public ParameterValue getRepositoryParameterValue(Parameter repositoryParameter) {
        return managedDatabase.getRepositoryParameterValue(repositoryParameter);
    }

    public Repository getRepository() {
        return repo;
    }

    public String getOracleDatabaseName() {
        return managedDatabase.getOracleDatabaseName();
    }

    public String getServiceName() {
        return managedDatabase.getServiceName();
    }

    public String getOracleSID() {
        return managedDatabase.getOracleSID();
    }

    public String getOracleConnectionString() {
        return managedDatabase.getOracleConnectionString();
    }

    @Override
    public DatabaseType getDatabaseType() {
        return managedDatabase.getDatabaseType();
    }

    @Override
    public DatabaseVersion getDatabaseVersion() {
        return managedDatabase.getDatabaseVersion();
    }

    @Override
    public String getEditionString() {
        return managedDatabase.getEditionString();
    }

    @Override
	public String getJdbcDriverClassName() {
        return managedDatabase.getJdbcDriverClassName();
    }

    /**
     * Gets string to be displayed in content for user.
     * Uses the formatted version string of this database, or the database type's display name if there is none.
     *
     * @return formatted version string, or the database type display name
     */
    public String getTypeDisplayString() {
        final String formattedVersionString = DatabaseVersionFormatter.getFormattedVersionString(managedDatabase);
        // When the formatter yields no version string, the method falls back to the type display
        // name. getDatabaseType() must then be non-null.
        if (formattedVersionString == null) {
            return getDatabaseType().getDisplayName();
        }
        return formattedVersionString;
    }

    /**
     * Gets a version object built from the database version numbers
     *
     * @return the version object
     */
    @NotNull
    public VersionImpl getVersion() {
        // Throws NullPointerException when the database version is null, despite the @NotNull
        // return.
        return new VersionImpl(getDatabaseVersion().getVersionNumbers());
    }

    /**
     * Checks the database version to see if the database supports guides, summaries or other features
     *
     * @param minVersion min version to pass and return true (null will skip and assume true)
     * @param maxVersion max version to pass and return true (null will skip and assume true)
     * @return true if version is in range (i.e. between minVersion and maxVersion), otherwise false
     */
    public boolean meetsVersionRequirements(DatabaseVersion minVersion, DatabaseVersion maxVersion) {
        DatabaseVersion databaseVersion = getDatabaseVersion();

        // With an unknown version, no range can be confirmed, so the result is false even when
        // both bounds are null.
        if (databaseVersion == null) {
            return false;
        }

        boolean result = true;
        // Both bounds are inclusive: the version passes when it equals minVersion or maxVersion. A
        // null bound leaves that side open.
        if (minVersion != null) {
            result = databaseVersion.equalsOrGreater(minVersion.getVersionNumbers());
        }

        // The max check runs only if the min check passed, so a version below min returns false
        // without comparing against max.
        if (result && maxVersion != null) {
            result = databaseVersion.equalsOrLess(maxVersion.getVersionNumbers());
        }
        return result;
    }

    /**
     * Convenience method to get the database version (which may have no value) as a String.
     *
     * @return Database version as a String. If there is no value, then empty String is returned.
     */
    public String getDatabaseVersionAsString() {
        DatabaseVersion databaseVersion = getDatabaseVersion();
        if (databaseVersion != null) {
            return databaseVersion.getVersionString();
        }
        // An empty string, not null, stands for an unknown version, so callers can concatenate it
        // directly.
        return "";

    }

    public String getDatabaseTypeAndVersionAsString() {
        DatabaseType databaseType = getDatabaseType();
        if (databaseType != null) {
            // Zeros are trimmed from the version before joining. If the version is unknown, the
            // result is the type string followed by a space and the cleaned empty string.
            return databaseType.getString() + " " + DatabaseVersionFormatter.cleanUpZeros(getDatabaseVersionAsString());
        }
        return "";
    }

    public String getHostName() {
        return managedDatabase.getHostName();
    }

    public String getPort() {
        return managedDatabase.getPort();
    }

    public String getDefaultDatabase() {
        return managedDatabase.getDefaultDatabase();
    }

    public String getInstanceName() {
        return managedDatabase.getInstanceName();
    }

    /**
     * For a named SQL Server instance, gets the instance name part of the server name.
     *
     * @return SQL Server instance name part
     */
    public String getNamedInstance() {
        return managedDatabase.getNamedInstance();
    }


    public boolean getUsesDBASecurityModel() {
        return managedDatabase.getUsesDBASecurityModel();
    }

    /**
     * Gets the connection properties of this database
     *
     * @return connection properties
     */
    public ConnectionProperties getConnectionProperties() {
        return managedDatabase.getConnectionProperties();
    }

    /**
     * Gets a data source associated with this database
     *
     * @return data source
     */
    public MonitoredDatabaseSingleConnectionDataSource getDatabaseDataSource() {
        // The data source is obtained from the repository by this database's id, not from the
        // managed database.
        return repo.getDatabaseDatasource(getId());
    }

    @Override
    @NotNull
    public String getName() {
        return managedDatabase.getName();
    }

    @NotNull
    public String getDatabaseTypeString() {
        return getDatabaseType().getString();
    }

    public String getEscapedName() {
        return StringUtils.escapeBackslash(getName());
    }

    /**
     * Returns whether an Oracle upgrade is in process for this database.
     */
    public boolean isOracleUpgradeInProcess() {
        return managedDatabase.isOracleUpgradeInProcess();
    }

    public boolean isStatisticsCollected() {
        return managedDatabase.isStatisticsCollected();
    }

    public boolean isProcedurePlanCollectionEnabled() {
        return managedDatabase.isProcedurePlanCollectionEnabled();
    }

    public boolean isMonitoringEnabled() {
        return managedDatabase.isMonitoringEnabled();
    }

    public boolean isAlertingEnabled() {
        return managedDatabase.isAlertingEnabled();
    }

    public boolean isTrendingEnabled() {
        return managedDatabase.isTrendingEnabled();
    }

    public boolean isIoStatsEnabled() {
        return managedDatabase.isIoStatsEnabled();
    }

    public boolean isIoStatsDisabledAutomatically() {
        return managedDatabase.isIoStatsDisabledAutomatically();
    }
    public boolean isIoStatsSupported() {
        return managedDatabase.isIoStatsSupported();
    }
    public boolean isDeadlockSupported() { return managedDatabase.isDeadlockSupported(); }
    public boolean isIndexAnalysisSupported() {return managedDatabase.isIndexAnalysisSupported(); }
    public MonitorStatus getMonitorStatus() {
        return managedDatabase.getMonitorStatus();
    }

    public boolean getMonitorInBlackoutPeriod() {
        return managedDatabase.getMonitorInBlackoutPeriod(this);
    }

    /**
     * Returns true if TS Monitoring data has been published and summarized
     */
    public boolean getMonitoringDataPublished() {
        return managedDatabase.getMonitoringDataPublished();
    }

    /**
     * Returns true if database has intervals with waits accumulated to time category
     *
     * @return true if there are Non-IDLE time slices for the database, otherwise false.
     */
    public boolean getNonIdleTimeSlicesExist() {
        return managedDatabase.getNonIdleTimeSlicesExist();
    }

    /**
     * Returns whether this database has trend data in the repository.
     *
     * @return true or false depending upon on the trend data being available
     */
    public boolean getTrendingDataExists() {
        return managedDatabase.hasTrendData();
    }

    /**
     * Gets the associated database group (if any).
     *
     * @return the group or null if none found
     */
    public DatabaseGroup getGroup() {
        String groupId = managedDatabase.getGroupId();
        // A null group id skips the repository lookup and returns null.
        return (groupId == null ? null : repo.getDatabaseGroupById(groupId));
    }

    /**
     * Verify if the current user has permission to change monitoring configuration for this database
     *
     * @return true if user has permission, false if not
     */
    public boolean getUserCanManageMonitoring() {
        return repo.userCanManageMonitoring(this);
    }

    /**
     * Verify if the current user has permission to any of the performance data for this database
     *
     * @return true if user has permission, false if not
     */
    public boolean getUserCanViewPerformanceData() {
        return repo.userCanViewPerformanceData(this);
    }

    /**
     * Returns if the current user has permission to generate reports for this database
     *
     * @return true if user has permission, false if not
     */
    public boolean getUserCanManageReporting() {
        return repo.userCanManageReporting(this);
    }

    /**
     * Determines if the current user has permission to any of the alert data for this database
     *
     * @return true if user has permission, false if not
     */
    public boolean getUserCanViewAlerts() {
        return repo.userCanViewAlertsForDatabase(this);
    }

    /**
     * Verify if the current user has permission to change alert configuration for this database
     *
     * @return true if user has permission, false if not
     */
    public boolean getUserCanManageAlerts() {
        return repo.userCanManageAlertsForDatabase(this);
    }

    /**
     * Get the list of days for which detailed DBC data is available
     *
     * @return an ordered set
     */
    public MonitoredDay[] getMonitoredDays() {
        return managedDatabase.getMonitoredDays();

    }

    public MonitoredDay getMonitoredDay(long time) {
        return managedDatabase.getMonitoredDay(time);
    }

    /**
     * The last time trend data was published.
     */
    public long getLastTrendDataPublishTime() {
        return managedDatabase.getLastTrendDataPublishTime();
    }

    /**
     * The last time storage I/O data was summarized
     */
    public long getLastStorageIOSummaryTime() {
        return managedDatabase.getLastStorageIOSummaryTime();

    }

    /**
     * Get the time range for which detailed DBC data is available
     *
     * @return the detailed data range: start millis and end millis
     */
    public long[] getDetailedDataDateRange() {
        return managedDatabase.getDetailedDataDateRange();
    }

    public TrendDataRange getTrendDataDateRanges() {
        return managedDatabase.getTrendDataRange();
    }

    public DataRange getMetricDataRange() {
        return managedDatabase.getMetricDataRange();
    }

    /**
     * Get the oldest day for which data was available since a specified date
     *
     * @param startDate reference date
     * @return oldest monitored day since startDate or null if none are available
     */
    public MonitoredDay getFirstMonitoredDaySince(long startDate) {
        MonitoredDay[] monitoredDays = getMonitoredDays();
        // Walks from the last index toward the first and returns the first day whose time is at or
        // after startDate. If the array runs newest to oldest, this yields the oldest qualifying
        // day. For example, with days [Mar 3, Mar 2, Mar 1] and startDate Mar 2, the loop checks
        // Mar 1 (too early), then returns Mar 2.
        for (int i = monitoredDays.length - 1; i >= 0; i--) {
            if (monitoredDays[i].getTime() >= startDate) {
                return monitoredDays[i];
            }
        }
        // Reached when the array is empty or every day is before startDate.
        return null;
    }

    public boolean getMonitoringOccurredInInterval(long startDate, long endDate, boolean isRefresh) {
        return managedDatabase.getMonitoringOccurredInInterval(startDate, endDate, isRefresh);
    }

    public TimeSlice getLastPublishedTimeSlice() {
        return managedDatabase.getLastPublishedTimeSlice();
    }

    public BaseTimeSlice getLastTimeSlice() {
        return managedDatabase.getLastTimeSlice();
    }

    public long getMaxConswTime(boolean isRefreshing) {
        return managedDatabase.getMaxConswTime(isRefreshing);
    }

    public BaseTimeSlice getFirstTimeSlice() {
        return managedDatabase.getFirstTimeSlice();
    }

    /**
     * Get the time slice intervals for a given day
     *
     * @param day      the day
     * @param interval the time slice interval
     * @return the list of sorted intervals
     */
    public TimeSlice[] getTimeSlices(MonitoredDay day, TimeSliceInterval interval) {
        return managedDatabase.getTimeSlices(day, interval);
    }

    public TimeSlice getTimeSlice(long date, TimeSliceInterval interval) {
        return managedDatabase.getTimeSlice(date, interval);
    }

    public boolean detailedDataPublishedInInterval(long startDate, long endDate) {
        return managedDatabase.detailedDataPublishedInInterval(startDate, endDate);
    }


    public boolean trendDataPublishedInInterval(long startDate, long endDate) {
        return managedDatabase.trendDataPublishedInInterval(startDate, endDate);
    }

    public boolean storageDataSummarizedInInterval(long startDate, long endDate) {
        return managedDatabase.storageDataSummarizedInInterval(startDate, endDate);
    }

    public boolean hasValidCredentialsForExplainPlan() {
        return managedDatabase.hasValidCredentialsForExplainPlan(this);
    }

    public boolean supportsHistoricalPlanCollection() {
        return managedDatabase.supportsHistoricalPlanCollection();
    }

    public boolean supportsFileCollection() {
        return managedDatabase.supportsFileCollection();
    }

    public boolean supportsDriveCollection() {
        return managedDatabase.supportsDriveCollection();
    }

    public boolean supportsPolledPlanCollection() {
        return managedDatabase.supportsPolledPlanCollection();
    }

    public boolean hasHistoricalPlans() {
        return managedDatabase.hasHistoricalPlans();
    }

    public boolean isPlanCollectionEnabled() {
        // Reads the database-level parameter directly rather than going through a managed-database
        // flag, as the other collection checks do.
        return managedDatabase.getDatabaseParameterValue(Parameter.PLAN_COLLECTION_ENABLED).getBoolean();
    }

    /**
     * Tests if metric collection is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isMetricsCollectionEnabled() {
        return managedDatabase.isMetricsCollectionEnabled();
    }

    public int getHistoricalDaysForBaseline() {
        int days = managedDatabase.getDatabaseParameterValue(Parameter.HISTORICAL_DAYS_FOR_BASELINE).getInteger();
        // A zero or negative setting means "not configured", and the baseline then falls back to
        // the detail retention days. For example, 0 with a CLEAN_DAYS_OF_DETAIL of 7 gives 7.
        if (days <= 0) {
            days = getDaysOfDetail();
        }
        return days;
    }

    public int getDaysOfDetail() {
        return managedDatabase.getDatabaseParameterValue(Parameter.CLEAN_DAYS_OF_DETAIL).getInteger();
    }

    /**
     * Gets the maximum number of locking rows we can process for collector.
     *
     * @return the maximum number of locking rows to process
     */
    public int getMaximumNumberOfLockingRowsToProcess() {
        return managedDatabase.getDatabaseParameterValue(Parameter.MAXIMUM_LOCKING_ROWS).getInteger();
    }

    public AlarmLevel getPerformanceProblemAlarmLevel() {
        return getProblemAlarmLevel(IgniteProduct.PERFORMANCE);
    }

    public AlarmLevel getProblemAlarmLevel(IgniteProduct product) {
        return managedDatabase.getProblemAlarmLevel(this, product);
    }

    public AlarmLevel getAnomalyAlarmLevel() {
        return managedDatabase.getAnomalyAlarmLevel(this, IgniteProduct.PERFORMANCE);
    }

    public AlarmLevel getAutoAlarmLevel(IgniteProduct product) {
        return managedDatabase.getAutoAlarmLevel(this, product);
    }

    public AlarmLevel getTuningAlarmLevel() {
        // get max alarm level between "performance problem" alarm level and "index analysis" one
        AlarmLevel perfProblemAlarmLevel = getPerformanceProblemAlarmLevel();
        // UNKNOWN stands in when index analysis is unsupported, so the comparison below still has
        // two levels to weigh.
        AlarmLevel indexAnalysisAlarmLevel = AlarmLevel.UNKNOWN;
        if (isIndexAnalysisSupported()) {
            indexAnalysisAlarmLevel = getIaAlarmLevel();
        }
        // If neither level is more severe, such as on a tie, the index analysis level is returned.
        if (perfProblemAlarmLevel.isMoreSevere(indexAnalysisAlarmLevel)) {
            return perfProblemAlarmLevel;
        }
        return indexAnalysisAlarmLevel;
    }

    public AlarmLevel getVirtualizationProblemAlarmLevel() {
        return getProblemAlarmLevel(IgniteProduct.VIRTUALIZATION);
    }

    /**
     * Gets alarm level on per-product basis
     *
     * @return alarm level for given product
     */
    public AlarmLevel getMetricsAlarmLevel(IgniteProduct product) {
        return managedDatabase.getMetricsAlarmLevel(this, product);
    }

    /**
     * Gets alarm level on per-product basis
     *
     * @return alarm level for given category
     */
    public AlarmLevel getMetricsAlarmLevel(String categoryName, IgniteProduct product) {
        return managedDatabase.getMetricsAlarmLevel(this, categoryName, product);
    }

    /**
     * Returns the metric alarm level for the CPU category
     *
     * @return alarm level
     */
    public AlarmLevel getAlarmLevelForCPU(IgniteProduct product) {
        return getMetricsAlarmLevel(DefaultMetricCategory.CPU.getName(), product);
    }

    /**
     * Returns the metric alarm level for the CPU category, performance only
     *
     * @return alarm level
     */
    public AlarmLevel getPerformanceAlarmLevelForCPU() {
        return getAlarmLevelForCPU(IgniteProduct.PERFORMANCE);
    }

    /**
     * Returns the metric alarm level for the CPU category on virtualization machine
     * Should only be called for VM databases
     *
     * @return alarm level
     */
    public AlarmLevel getVirtualizationAlarmLevelForCPU() {
        return getAlarmLevelForCPU(IgniteProduct.VIRTUALIZATION);
    }

    /**
     * Returns the metric alarm level for the Memory category
     *
     * @return alarm level
     */
    public AlarmLevel getAlarmLevelForMemory(IgniteProduct product) {
        return getMetricsAlarmLevel(DefaultMetricCategory.MEMORY.getName(), product);
    }

    /**
     * Returns the metric alarm level for the Memory category, performance only
     *
     * @return alarm level
     */
    public AlarmLevel getPerformanceAlarmLevelForMemory() {
        return getAlarmLevelForMemory(IgniteProduct.PERFORMANCE);
    }

    /**
     * Returns the metric alarm level for the Memory category on virtualization machine
     * Should only be called for VM databases
     *
     * @return alarm level
     */
    public AlarmLevel getVirtualizationAlarmLevelForMemory() {
        return getAlarmLevelForMemory(IgniteProduct.VIRTUALIZATION);
    }

    /**
     * Returns the metric alarm level for the Disk category
     *
     * @return alarm level
     */
    public AlarmLevel getAlarmLevelForDisk(IgniteProduct product) {
        return getMetricsAlarmLevel(DefaultMetricCategory.DISK.getName(), product);
    }

    /**
     * Returns the metric alarm level for the Disk category, Performance only
     *
     * @return alarm level
     */
    public AlarmLevel getPerformanceAlarmLevelForDisk() {
        return getAlarmLevelForDisk(IgniteProduct.PERFORMANCE);
    }

    /**
     * Returns the metric alarm level for the Disk category on virtualization machine
     * Should only be called for VM databases
     *
     * @return alarm level
     */
    public AlarmLevel getVirtualizationAlarmLevelForDisk() {
        return getAlarmLevelForDisk(IgniteProduct.VIRTUALIZATION);
    }

    /**
     * Returns the metric alarm level for the Disk Devices category
     *
     * @return alarm level
     */
    public AlarmLevel getAlarmLevelForDiskDevices(IgniteProduct product) {
        return getMetricsAlarmLevel(DefaultMetricCategory.DISK_DEVICE.getName(), product);
    }

    /**
     * Returns the metric alarm level for the Disk Devices category, Performance only
     *
     * @return alarm level
     */
    public AlarmLevel getPerformanceAlarmLevelForDiskDevices() {
        return getAlarmLevelForDiskDevices(IgniteProduct.PERFORMANCE);
    }

    /**
     * Returns the metric alarm level for the Disk Devices category on virtualization machine
     * Should only be called for VM databases
     *
     * @return alarm level
     */
    public AlarmLevel getVirtualizationAlarmLevelForDiskDevices() {
        return getAlarmLevelForDiskDevices(IgniteProduct.VIRTUALIZATION);
    }

    /**
     * Returns the metric alarm level for the Network category
     *
     * @return alarm level
     */
    public AlarmLevel getAlarmLevelForNetwork(IgniteProduct product) {
        return getMetricsAlarmLevel(DefaultMetricCategory.NETWORK.getName(), product);
    }

    /**
     * Returns the metric alarm level for the Network category, Performance only
     *
     * @return alarm level
     */
    public AlarmLevel getPerformanceAlarmLevelForNetwork() {
        return getAlarmLevelForNetwork(IgniteProduct.PERFORMANCE);
    }

    /**
     * Returns the metric alarm level for the Network category on virtualization machine
     * Should only be called for VM databases
     *
     * @return alarm level
     */
    public AlarmLevel getVirtualizationAlarmLevelForNetwork() {
        return getAlarmLevelForNetwork(IgniteProduct.VIRTUALIZATION);
    }

    /**
     * Returns the metric alarm level for the Session category
     *
     * @return alarm level
     */
    public AlarmLevel getAlarmLevelForSession(IgniteProduct product) {
        return getMetricsAlarmLevel(DefaultMetricCategory.SESSION.getName(), product);
    }

    /**
     * Returns the metric alarm level for the Session category, Performance only
     *
     * @return alarm level
     */
    public AlarmLevel getPerformanceAlarmLevelForSession() {
        return getAlarmLevelForSession(IgniteProduct.PERFORMANCE);
    }

    /**
     * Returns the metric alarm level for the Session category on virtualization machine
     * Should only be called for VM databases
     *
     * @return alarm level
     */
    public AlarmLevel getVirtualizationAlarmLevelForSession() {
        return getAlarmLevelForSession(IgniteProduct.VIRTUALIZATION);
    }

    public AlertStatusCounts getAlertStatus() {
        return managedDatabase.getAlertStatusCounts();
    }

    /**
     * Return Performance Only alarm level
     *
     * @return result
     */
    public AlarmLevel getPerformanceAlarmLevelForAlert() {
        return getAlarmLevelForSession(IgniteProduct.PERFORMANCE);
    }

    /**
     * Gets the Alarm level for the database for the given product
     *
     * @return Alarm level that represents the severity of the database
     */
    public AlarmLevel getAlarmLevel(IgniteProduct product) {
        return managedDatabase.getAlarmLevel(this, product);
    }

    /**
     * Returns the database meter group that shows the database's dynamic alarm levels.
     *
     * @return database meter group
     */
    public DatabaseMeterGroup getDatabaseMeterGroup() {
        return managedDatabase.getDatabaseMeterGroup(this);
    }

    /**
     * Returns dynamic alarm levels meter group or null if there isn't one.
     * Adjusts the meter group for anomaly detection if needed.
     *
     * @return meter group for the current database
     */
    public MeterGroup getActiveMeterGroup() {
        MeterGroup meterGroup = null;
        // Either the database meter group or its inner meter group may be null. In both cases this
        // method returns null and skips the anomaly adjustment.
        DatabaseMeterGroup databaseMeterGroup = getDatabaseMeterGroup();
        if (databaseMeterGroup != null) {
            meterGroup = databaseMeterGroup.getMeterGroup();
        }
        // The adjustment applies only when the repository-wide ANOMALY_DETECTION_ENABLED parameter
        // is set, and it uses the performance anomaly level.
        if (meterGroup != null && isUsingAnomalyDetection()) {
            meterGroup = AnomalyDataUtils.adjustMeterGroupWithAlarmLevel(meterGroup, getAnomalyAlarmLevel());
        }
        return meterGroup;
    }

    public boolean isUsingAnomalyDetection() {
        return managedDatabase.getRepositoryParameterValue(Parameter.ANOMALY_DETECTION_ENABLED).getBoolean();
    }

    /**
     * Fetches performance and virtualization metric alarm levels for five categories so that later
     * lookups are already populated. The results are discarded, and any failure ends the loop
     * silently, so some categories may stay uncached.
     */
    public void initializeAlarmLevelCache() {
        // Attempt to initialize the alarm level cache for the database.
        try {
            for (DefaultMetricCategory category : new DefaultMetricCategory[]{DefaultMetricCategory.CPU,
                    DefaultMetricCategory.MEMORY, DefaultMetricCategory.DISK, DefaultMetricCategory.SESSION,
                    DefaultMetricCategory.NETWORK}) {
                getMetricsAlarmLevel(category.getName(), IgniteProduct.PERFORMANCE);
                getMetricsAlarmLevel(category.getName(), IgniteProduct.VIRTUALIZATION);
            }
        } catch (Exception e) {
            // best effort initialization - do nothing
        }
    }

    /**
     * Returns the virtual machine vm cpu usage value for this database
     */
    public double getVmCpuUsagePercentValue() {
        MetricDataPoint mdp = managedDatabase.getLatestMetricValue(this, new MetricName("vmCpuUsagePercent"), MetricSource.VSPHERE);
        if (mdp != null) {
            return mdp.getValue();
        }
        // -1 signals that no VSPHERE metric point exists. Callers must tell it apart from a real 0
        // percent.
        return -1;
    }

    /**
     * Returns the virtual machine vm cpu usage  for this database, display value app +% sign
     */
    public String getVmCpuUsagePercentDisplay() {
        MetricDataPoint mdp = managedDatabase.getLatestMetricValue(this, new MetricName("vmCpuUsagePercent"), MetricSource.VSPHERE);
        if (mdp != null) {
            return NumberUtils.formatNumber(mdp.getValue(), 0) + "%";
        }
        // The display variant returns null instead of -1 when no point exists.
        return null;
    }

    /**
     * Returns the virtual machine granted memory value in GB for this database
     */
    public double getVmMemoryGrantedInGBValue() {
        MetricDataPoint mdp = managedDatabase.getLatestMetricValue(this, new MetricName("vmMemoryGranted"), MetricSource.VSPHERE);
        if (mdp != null) {
            // Divides by 1024 to convert to GB, which implies the stored value is in MB. For
            // example, 8192 becomes 8.0 GB.
            return mdp.getValue() / 1024.0;
        }
        // -1 means no granted-memory point exists.
        return -1;
    }

    /**
     * Returns the virtual machine granted memory value in GB with 'GB' displayed for this database
     */
    public String getVmMemoryGrantedInGBDisplay() {
        MetricDataPoint mdp = managedDatabase.getLatestMetricValue(this, new MetricName("vmMemoryGranted"), MetricSource.VSPHERE);
        if (mdp != null) {
            // Formatted to one decimal place: 6144 becomes "6.0 GB".
            return NumberUtils.formatNumber(mdp.getValue() / 1024.0, 1) + " GB";
        }
        return null;
    }

    /* ********************************* */
    /* Time Series Chart Helper Methods */
    /* ********************************* */

    public int getMaximumItemsForTimeSeriesChart() {
        return managedDatabase.getMaximumItemsForTimeSeriesChart(this);
    }

    public int getMaximumItemsForDimensionChart() {
        return managedDatabase.getMaximumItemsForDimensionChart(this);
    }

    public String getIPAddress() {
        return managedDatabase.getIPAddress();
    }

    /**
     * Gets virtualMachineId Id
     *
     * @return virtual machine id; may return null
     */
    public Long getVirtualMachineId() {
        // When the license does not support virtualization, this reports no VM id even if one is
        // stored. isLinkedToVirtualMachine depends on this.
        return LicenseManagerHelper.isVirtualizationSupported() ?
                managedDatabase.getVirtualMachineId() : null;
    }

    /**
     * Get virtualMachine Name
     *
     * @return virtual machine name, may return null
     */
    public String getVirtualMachineName() {
        return managedDatabase.getVirtualMachineName();
    }

    /**
     * Get virtual Server Name for the virtual machine
     *
     * @return vspere server name, may return null
     */
    public String getVsphereServerName() {
        return managedDatabase.getVsphereServerName();
    }

    /**
     * Get virtual Server Id for the virtual machine
     *
     * @return vsphere server id, may return null
     */
    public Integer getVsphereServerId() {
        return managedDatabase.getVsphereServerId();
    }

    /**
     * Gets if the DB is linked to a VM
     *
     * @return true if database is linked, false otherwise
     */
    public boolean isLinkedToVirtualMachine() {
        // Follows the license gate in getVirtualMachineId, so this returns false without
        // virtualization support whatever the stored link is.
        return getVirtualMachineId() != null;
    }

    /**
     * Gets a virtualMachine current host Id for the virtual machine
     *
     * @return virtualMachine current host id, may return null
     */
    public Long getVirtualMachineCurrentHostId() {
        return managedDatabase.getVirtualMachineCurrentHostId();
    }

    /**
     * Get virtualMachine current host name for the virtual machine
     *
     * @return virtualMachine current host name
     */
    public String getVirtualMachineCurrentHostName() {
        return managedDatabase.getVirtualMachineCurrentHostName();
    }

    /**
     * If Auto linking is on or off for VM databases
     *
     * @return true if vm auto linking is on, false otherwise
     */
    public boolean isVMAutoLinkingOn() {
        return managedDatabase.getDatabaseParameterValue(Parameter.VM_AUTO_LINK).getBoolean();
    }

    /**
     * Each check is cheaper or more basic than the next. The trend-range comparison runs only
     * after trend data and at least one monitored day have been confirmed.
     */
    public boolean doesEnoughDataExists() {
        //If there is no trend data, then really, no other data for the database will exist
        if (getTrendingDataExists() == false) {
            return false;
        }
        //If there are no monitored days to show (calculated based upon the monitored day summary table), there is no data
        else if (getMonitoredDays().length <= 0) {
            return false;
        }
        else
        {
            // Simple Last vs Oldest check to check for monitored days missing from the Monitored Days table
            TrendDataRange trendRanges = getTrendDataDateRanges();
            // Equal last and oldest publish times mean only a single trend publish point exists.
            // That is treated as not enough data even when a monitored day is present.
            if (trendRanges.getLastTrendPublishTime() == trendRanges.getOldestTrendPublishTime())
            {
                return false;
            }
        }
        return true;
    }

    public boolean isFindSqlDataAvailable() {
        return managedDatabase.isFindSqlDataAvailable();
    }

    public boolean getDisplaySqlId() {
        return managedDatabase.getDisplayOracleSqlId();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MonitoredDatabase) {
            // Equality rests only on the id, so two wrappers around different ManagedDatabase
            // objects with the same id are equal. getId() is dereferenced directly, so a database
            // with a null id throws NullPointerException here.
            return getId().equals(((MonitoredDatabase) o).getId());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes on the id to stay consistent with equals. This throws NullPointerException when
        // the id is null.
        return getId().hashCode();
    }

    @Override
    public int compareTo(MonitoredDatabase otherDb) {
        // Ordering is by name while equality is by id, so compareTo is not consistent with equals.
        // Two databases with the same name compare as 0 yet are unequal, and a TreeSet or TreeMap
        // keeps only one of them.
        return getName().compareTo(otherDb.getName());
    }

    public DeploymentLocationType  getDeployment() {
        return managedDatabase.getDeployment();
    }
    
    public boolean isAmazon() {
        // Compares with == against enum constants, so a null deployment simply yields false.
        return managedDatabase.getDeployment() == DeploymentLocationType.AMAZON;
    }

    public boolean isAzure() {
        return managedDatabase.getDeployment() == DeploymentLocationType.AZURE;
    }
    
    public boolean isGoogle() {
        return managedDatabase.getDeployment() == DeploymentLocationType.GOOGLE;
    }
    
    public boolean isDb2MonitorSingleDatabase() {
        return managedDatabase.isDb2MonitorSingleDatabase();
    }

    public boolean isOraclePDBDatabase() {
        return managedDatabase.isOraclePDBDatabase();
    }

    public boolean isOracleCDBDatabase() {
        return managedDatabase.isOracleCDBDatabase();
    }

    public boolean isRACDatabase() {
        return managedDatabase.isRACDatabase();
    }
    public boolean isAgCluster() {return managedDatabase.isAgCluster();}
    public boolean isAgDistributed() {return managedDatabase.isAgDistributed();}
    public AgHealthStatus getAgHealthStatus() {return managedDatabase.getAgHealthStatus();}
    public boolean isUsingPrimaryStatus() {return managedDatabase.isUsingPrimaryStatus();}
    public String getAgNameOnListener() { return managedDatabase.getAgNameOnListener();}
    public String getAgListenerName() { return managedDatabase.getAgListenerName();}
    /**
     * A listener is identified only by a listener name that has text. An empty or whitespace-only
     * name counts as not a listener.
     */
    public boolean isAgListener() { return StringUtils.hasText(getAgListenerName());}

    public String getMachineName() {
        return managedDatabase.getMachineName();
    }
    
    public PerformanceSchemaState getMySQLPerformanceSchemaState() {
        return managedDatabase.getMySQLPerformanceSchemaState();
    }
    public boolean getPostgreSQLTrackActivitiesEnabled() { return managedDatabase.getPostgreSQLTrackActivitiesEnabled(); }

    public boolean getPostgreSQLPgStatStatementsEnabled() { return managedDatabase.getPostgreSQLPgStatStatementsEnabled(); }

    public boolean getPostgreSQLQuerySizeTooLow() { return managedDatabase.isPostgreSQLQuerySizeTooLow(); }

    public List<IndexLastUsed> getIndexLastUsed(Collection<IndexLastUsed> indexLastUsed) {
        return managedDatabase.getIndexLastUsed(indexLastUsed);
    }

    public AlarmLevel getIaAlarmLevel() {
        // The index advisor date is looked up first and passed in, so the alarm level reflects the
        // last index analysis run.
        final ZonedDateTime lastRunTime = IndexAnalysisDataProviderImpl.getIndexAdvisorDate(null, this);
        return managedDatabase.getIaAlarmLevel(this, lastRunTime);
    }

    /**
     * Returns the type of credentials provider for this database.
     * @return Type of credentials as defined by the database's credentialsProviderType field
     */
    public CredentialsProviderType getCredentialsProvider() {
        return managedDatabase.getCredentialsProvider();
    }

    /**
     * Returns the credentialsRequest for a client-side credentials provider.
     * @return The database's credentialsRequest value
     */
    public String getCredentialsRequest() {
        return managedDatabase.getCredentialsRequest();
    }

    @Override
    public String toString() {
        return "MonitoredDatabase [id=" + getId() + ", name=" + getName() + "]";
    }
}
