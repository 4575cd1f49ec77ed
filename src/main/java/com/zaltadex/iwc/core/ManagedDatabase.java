/*
 * Wraps one monitored database's registration properties and answers the web pages' questions
 * about it by delegating to injected services and DAOs: parameter values, feature support by
 * database type, alarm levels, credentials, vSphere placement and trend ranges. It also caches the
 * list of monitored days and, for each day, a TimeSliceCollection loaded from the time-slice DAO.
 * Both caches are guarded by cacheLock, and the per-day map is trimmed by least recent access.
 * properties must be set before nearly any other call, since the id, name and type all come from
 * it. cleanUp empties the caches and the trend range, which then reload lazily on their next use.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.ag.AgUtils;
import com.zaltadex.idc.database.dao.AvailabilityGroupsRepoDao;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.indexanalysis.domain.IndexLastUsed;
import com.zaltadex.idc.database.service.PerformanceSchemaService;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionTarget;
import com.zaltadex.ignite.common.parameters.FeatureState;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.LicenseStatus;
import com.zaltadex.ignite.vsphere.service.VSphereInventoryService;
import com.zaltadex.iwc.ag.AgHealthStatus;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.analysis.ProblemAlarmLevel;
import com.zaltadex.iwc.analysis.service.DataAnalysisService;
import com.zaltadex.iwc.core.properties.DatabaseProperties;
import com.zaltadex.iwc.data.indexanalysis.IndexAnalysisDataProvider;
import com.zaltadex.iwc.database.DataRange;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.database.TrendDataRange;
import com.zaltadex.iwc.database.dao.TimeSliceDao;
import com.zaltadex.iwc.database.dao.TrendReportingDao;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.database.timeslice.BaseTimeSlice;
import com.zaltadex.iwc.database.timeslice.TimeSlice;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.waittime.meter.DatabaseMeterGroup;
import com.telletix.dpa.alert.domain.AlertStatus;
import com.telletix.dpa.alert.status.AlertStatusService;
import com.telletix.dpa.alert.status.domain.AlertCurrentStatus;
import com.telletix.dpa.alert.status.domain.AlertStatusCounts;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.domain.CredentialsUtils;
import com.telletix.dpa.credentials.service.CredentialsRequestService;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A monitored database as the web server keeps it: its registration properties, its monitor
 * status, and caches of its monitored days and of the time slices of the days being looked at.
 * It is a prototype bean ("managedDatabase") created by {@link DatabaseFactory}; the repository
 * and properties are set after creation, the collaborators by the bean definition.
 * <p>
 * Users reach it through {@link MonitoredDatabase}, which adds their access context.
 */
public class ManagedDatabase {
    private static final Logger LOGGER = LoggerFactory.getLogger(ManagedDatabase.class);

    /**
     * Days whose time slices stay cached; the least recently used day is dropped beyond this.
     */
    private static final int MAX_CACHED_DAYS = 7;

    private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

    private ManagedRepository managedRepository;
    /**
     * Volatile because it can be replaced while other threads read it. Methods that read several
     * fields, such as getConnectionProperties, copy it to a local first so that one call sees a
     * single object.
     */
    private volatile DatabaseProperties properties;
    /**
     * A new instance reports STOPPED until a status is set.
     */
    private volatile MonitorStatus monitorStatus = MonitorStatus.STOPPED;
    private volatile boolean oracleUpgradeInProcess;

    /* Caches */
    private final Object cacheLock = new Object();
    /**
     * Null means not loaded. getDays loads it lazily under cacheLock, refreshDays replaces it, and
     * cleanUp sets it back to null.
     */
    private List<MonitoredDay> monitoredDays;
    /**
     * Keyed by the midnight time that DateTimeUtils.getTimeAtMidnight gives for a day. Only read
     * or changed under cacheLock, and trimmed by evictTimeSliceCollections.
     */
    private final Map<Long, TimeSliceCollection> timeSlicesByDay = new HashMap<>();
    /**
     * Start time of the slice last passed to refreshTimeSlices. hasNewTimeSlice compares against
     * it, and null means nothing has been loaded yet.
     */
    private volatile Long lastLoadedTimeSlice;
    /**
     * Filled lazily by getTrendDataRange; cleanUp sets it to null so the next read reloads it.
     */
    private volatile TrendDataRange trendDataRange;

    /* Collaborators */
    private IgniteParameterService parameterService;
    private TimeSliceDao timeSliceDao;
    private TrendReportingDao trendReportingDao;
    private DataAnalysisService dataAnalysisService;
    private MetricDataProviderService metricDataProviderService;
    private IndexAnalysisDataProvider indexAnalysisDataProvider;
    private DatabaseManager databaseManager;
    private AlertStatusService alertStatusService;
    private AvailabilityGroupsRepoDao availabilityGroupsRepoDao;
    private PerformanceSchemaService performanceSchemaService;
    private VSphereInventoryService vsphereInventoryService;
    private CredentialsService credentialsService;
    private CredentialsRequestService credentialsRequestService;
    private CredentialsInitializer credentialsInitializer;

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setTimeSliceDao(TimeSliceDao timeSliceDao) {
        this.timeSliceDao = timeSliceDao;
    }

    public void setTrendReportingDao(TrendReportingDao trendReportingDao) {
        this.trendReportingDao = trendReportingDao;
    }

    public void setDataAnalysisService(DataAnalysisService dataAnalysisService) {
        this.dataAnalysisService = dataAnalysisService;
    }

    public void setMetricDataProviderService(MetricDataProviderService metricDataProviderService) {
        this.metricDataProviderService = metricDataProviderService;
    }

    public void setIndexAnalysisDataProvider(IndexAnalysisDataProvider indexAnalysisDataProvider) {
        this.indexAnalysisDataProvider = indexAnalysisDataProvider;
    }

    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public void setAlertStatusService(AlertStatusService alertStatusService) {
        this.alertStatusService = alertStatusService;
    }

    public void setAvailabilityGroupsRepoDao(AvailabilityGroupsRepoDao availabilityGroupsRepoDao) {
        this.availabilityGroupsRepoDao = availabilityGroupsRepoDao;
    }

    public void setPerformanceSchemaService(PerformanceSchemaService performanceSchemaService) {
        this.performanceSchemaService = performanceSchemaService;
    }

    public void setVsphereInventoryService(VSphereInventoryService vsphereInventoryService) {
        this.vsphereInventoryService = vsphereInventoryService;
    }

    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    public void setCredentialsRequestService(CredentialsRequestService credentialsRequestService) {
        this.credentialsRequestService = credentialsRequestService;
    }

    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    // ------------------------------------------------------------------ registration

    public ManagedRepository getManagedRepository() {
        return managedRepository;
    }

    public void setManagedRepository(ManagedRepository managedRepository) {
        this.managedRepository = managedRepository;
    }

    public DatabaseProperties getProperties() {
        return properties;
    }

    /**
     * Replaces the registration properties (on each repository refresh). The trend range is
     * recomputed on the next refresh, since the database may have been repointed.
     */
    public void setProperties(DatabaseProperties properties) {
        this.properties = properties;
    }

    /**
     * @return the view of this database for the user behind the repository access
     */
    public MonitoredDatabase getMonitoredDatabase(Repository repository) {
        // Builds a new view on every call; nothing is cached here.
        return new MonitoredDatabase(repository, this);
    }

    public Integer getId() {
        // Throws a NullPointerException while properties is unset. Nearly every DAO and parameter
        // lookup in this class is keyed by this id.
        return properties.getId();
    }

    public String getName() {
        return properties.getDisplayName();
    }

    public DatabaseType getDatabaseType() {
        return properties.getDatabaseType();
    }

    public DatabaseVersion getDatabaseVersion() {
        return properties.getDatabaseVersion();
    }

    /**
     * @return the version text set for display in the advanced options, or null
     */
    public String getVersionDisplay() {
        return getDatabaseParameterValue(Parameter.DATABASE_VERSION_DISPLAY).getString();
    }

    public String getEditionString() {
        return properties.getEditionString();
    }

    public String getJdbcDriverClassName() {
        return properties.getJdbcDriverClassName();
    }

    public String getHostName() {
        return properties.getHostName();
    }

    public String getMachineName() {
        return properties.getMachineName();
    }

    public String getIPAddress() {
        return properties.getIPAddress();
    }

    public String getPort() {
        return properties.getPort();
    }

    public String getDefaultDatabase() {
        return properties.getDefaultDatabase();
    }

    public String getInstanceName() {
        return properties.getInstanceName();
    }

    /**
     * @return the SQL Server named instance (the part after the backslash of the instance name),
     *         or null for a default instance
     */
    public String getNamedInstance() {
        // For HOST\PROD the backslash is at index 4 and PROD is returned. HOST gives null, and so
        // does HOST\, because at least one character must follow the backslash.
        String instanceName = properties.getInstanceName();
        if (instanceName != null) {
            int separator = instanceName.indexOf('\\');
            if (separator >= 0 && separator < instanceName.length() - 1) {
                return instanceName.substring(separator + 1);
            }
        }
        return null;
    }

    public boolean getUsesDBASecurityModel() {
        return properties.getUsesDBASecurityModel();
    }

    public String getOracleDatabaseName() {
        return properties.getOracleDatabaseName();
    }

    public String getServiceName() {
        return properties.getServiceName();
    }

    public String getOracleSID() {
        return properties.getOracleSID();
    }

    public String getOracleConnectionString() {
        return properties.getOracleConnectionString();
    }

    public boolean isOracleEBusinessEnabled() {
        return properties.isOracleEBusinessEnabled();
    }

    public boolean isMonitoringEnabled() {
        return properties.isMonitoringEnabled();
    }

    public boolean isAlertingEnabled() {
        return properties.isAlertingEnabled();
    }

    public boolean isTrendingEnabled() {
        return properties.isTrendingEnabled();
    }

    public Long getVirtualMachineId() {
        return properties.getVirtualMachineId();
    }

    public String getVirtualMachineName() {
        return properties.getVirtualMachineName();
    }

    public String getGroupId() {
        return properties.getGroupId();
    }

    /**
     * Drops the assignment to a group that no longer exists.
     */
    public void clearGroupId() {
        // Changes the shared properties object in place, so every holder of the same properties
        // sees the group removed.
        properties.setGroupId(null);
    }

    /**
     * @return the group of the database, null when it has none
     */
    public DatabaseGroup getDatabaseGroup(MonitoredDatabase database) {
        String groupId = getGroupId();
        // The group is resolved through the repository of the given view, not through
        // managedRepository.
        return groupId != null ? database.getRepository().getDatabaseGroupById(groupId) : null;
    }

    /**
     * The connection properties of the monitored database, built from its registration.
     */
    public ConnectionProperties getConnectionProperties() {
        // Local copy, so a concurrent setProperties cannot mix two registrations into one set of
        // connection properties.
        DatabaseProperties props = properties;
        ConnectionProperties connectionProperties = new ConnectionProperties(props.getDatabaseType(),
                ConnectionTarget.MONITORED_DATABASE);
        connectionProperties.setHost(props.getHostName());
        connectionProperties.setPort(props.getPort());
        connectionProperties.setDatabaseName(props.getDefaultDatabase());
        connectionProperties.setServiceName(props.getServiceName());
        connectionProperties.setOracleSID(props.getOracleSID());
        connectionProperties.setOracleConnectionString(props.getOracleConnectionString());
        connectionProperties.setAdditionalProperties(props.getAdditionalConnectionProperties());
        connectionProperties.setJdbcDriverProperties(props.getJdbcConnectionProperties());
        connectionProperties.setJdbcDriverClassName(props.getJdbcDriverClassName());
        connectionProperties.setAuthenticationScheme(props.getAuthenticationSchema());
        connectionProperties.setSslMode(props.getSslMode());
        connectionProperties.setGmsaAuth(props.isGmsaAuth());
        // connections to the monitored database log in as its monitoring user
        connectionProperties.setCredentialsSupplier(() -> credentialsService.getCredentials(getId().longValue()));
        // Without a parameter service the socket timeout is simply left unset; the rest of the
        // properties are built anyway.
        if (parameterService != null) {
            connectionProperties.setSocketTimeout(
                    getDatabaseParameterValue(Parameter.JDBC_SOCKET_TIMEOUT_SECS).getInteger());
        }
        return connectionProperties;
    }

    /**
     * @return the user the database is monitored as, or null if no credentials are stored
     */
    public String getUser(MonitoredDatabase database) {
        // Looks up the credentials by the id of the given view, then takes the user name from
        // them.
        return CredentialsUtils.getUsername(credentialsService.getCredentials(database.getId().longValue()));
    }

    public CredentialsProviderType getCredentialsProvider() {
        // Reports the provider configured for database credentials in general, not one chosen for
        // this database.
        return credentialsInitializer.getCredentialsProviderType(CredentialsType.DATABASE);
    }

    /**
     * @return the request the credentials are fetched from a vault with, or null
     */
    public String getCredentialsRequest() {
        return credentialsRequestService.getCredentialsRequest(getId().longValue());
    }

    public DeploymentLocationType getDeployment() {
        // The deployment parameter holds the enum's text form, which is mapped back to
        // DeploymentLocationType here.
        return DeploymentLocationType.fromString(getDatabaseParameterValue(Parameter.DATABASE_DEPLOYMENT).getValue());
    }

    public LicenseStatus getLicenseStatus() {
        return managedRepository.getDatabaseLicenseStatus(this);
    }

    /**
     * @return true if the database was registered by the product version before the repository
     *         upgrade (its older data is in the legacy format)
     */
    public boolean registeredByLegacyIgnite() {
        // Both checks must pass: the repository upgrade must be active, and this id must be listed
        // as a legacy database.
        return managedRepository.isPiUpgradeActive() && managedRepository.isLegacyDatabase(getId());
    }

    // ------------------------------------------------------------------ monitor state

    public MonitorStatus getMonitorStatus() {
        return monitorStatus;
    }

    public void setMonitorStatus(MonitorStatus monitorStatus) {
        this.monitorStatus = monitorStatus;
    }

    public boolean isOracleUpgradeInProcess() {
        return oracleUpgradeInProcess;
    }

    public void setOracleUpgradeInProcess(boolean oracleUpgradeInProcess) {
        this.oracleUpgradeInProcess = oracleUpgradeInProcess;
    }

    public boolean getMonitorInBlackoutPeriod(MonitoredDatabase database) {
        return managedRepository.isInBlackoutPeriod(database);
    }

    // ------------------------------------------------------------------ parameters and features

    public ParameterValue getDatabaseParameterValue(Parameter parameter) {
        // A per-database value keyed by this database's id; getRepositoryParameterValue below
        // reads the repository-wide one instead.
        return parameterService.getDatabaseParameterValue(getId(), parameter);
    }

    public ParameterValue getRepositoryParameterValue(Parameter parameter) {
        return parameterService.getRepositoryParameterValue(parameter);
    }

    private boolean getBooleanParameter(Parameter parameter) {
        return getDatabaseParameterValue(parameter).getBoolean();
    }

    public boolean isLockCollectionEnabled() {
        return getBooleanParameter(Parameter.QUICKPOLL_QUERY_LOCK_INFO);
    }

    /**
     * @return true if SQL statistics (executions, reads...) are collected
     */
    public boolean isStatisticsCollected() {
        // Sybase has its own switch for SQL statistics; every other type uses ENABLE_SQLSTATS.
        if (getDatabaseType() == DatabaseType.SYBASE) {
            return getBooleanParameter(Parameter.SYBASE_ENABLE_SQLSTATS);
        }
        return getBooleanParameter(Parameter.ENABLE_SQLSTATS);
    }

    public boolean isProcedurePlanCollectionEnabled() {
        // Non-Sybase types return false without reading the parameter.
        return getDatabaseType() == DatabaseType.SYBASE && getBooleanParameter(Parameter.COLLECT_SYBASE_PROCEDURE_PLANS);
    }

    public boolean isMetricsCollectionEnabled() {
        return getBooleanParameter(Parameter.METRICS_ENABLED);
    }

    public boolean isIoStatsSupported() {
        return supportsFileCollection();
    }

    public boolean isIoStatsEnabled() {
        // The option holds a FeatureState name; only AUTO_ON and MANUAL_ON mean collecting.
        FeatureState state = FeatureState.valueOfWithDefault(
                getDatabaseParameterValue(Parameter.IO_STATS_POLL_ENABLED).getValue(), FeatureState.AUTO_OFF);
        // Also requires a type that supports file collection, so an ON value on an unsupported
        // type still yields false.
        return isIoStatsSupported() && (state == FeatureState.AUTO_ON || state == FeatureState.MANUAL_ON);
    }

    /**
     * @return true if file I/O collection is off although it was never turned off by the user:
     *         the collector stops it when the monitored database has too many files
     */
    public boolean isIoStatsDisabledAutomatically() {
        // Unsupported or currently enabled collection can never have been turned off
        // automatically.
        if (!isIoStatsSupported() || isIoStatsEnabled()) {
            return false;
        }
        int fileCount = getDatabaseParameterValue(Parameter.IO_STATS_POLL_DB_FILE_COUNT).getInteger();
        int fileLimit = getDatabaseParameterValue(Parameter.IO_STATS_POLL_FILE_LIMIT).getInteger();
        // A limit of 0 or below counts as no limit. For example, 1200 files against a limit of
        // 1000 gives true, while against a limit of 0 it gives false.
        return fileLimit > 0 && fileCount > fileLimit;
    }

    public boolean isDeadlockSupported() {
        return getDatabaseType().isDeadlockPollSupported();
    }

    public boolean isIndexAnalysisSupported() {
        // Types outside this list, Sybase and DB2 among them, report no index analysis support.
        switch (getDatabaseType()) {
            case ORACLE:
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
            case MYSQL:
            case POSTGRESQL:
                return true;
            default:
                return false;
        }
    }

    public boolean supportsFileCollection() {
        // MariaDB supports file collection here but is not in the index analysis list above.
        switch (getDatabaseType()) {
            case ORACLE:
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
            case MYSQL:
            case MARIADB:
                return true;
            default:
                return false;
        }
    }

    /**
     * Drives group files; Azure SQL Database gives no access to the file system.
     */
    public boolean supportsDriveCollection() {
        return supportsFileCollection() && getDatabaseType() != DatabaseType.AZURESQLDB;
    }

    /**
     * @return true if execution plans are collected by the plan poll
     */
    public boolean supportsPolledPlanCollection() {
        return getDatabaseType().isPlanPollRequired();
    }

    /**
     * @return true if plans of past executions can be collected by the plan collection task
     */
    public boolean supportsHistoricalPlanCollection() {
        switch (getDatabaseType()) {
            case ORACLE:
            case SQLSERVER:
            case SYBASE:
            case DB2:
            case AZURESQLMI:
                // Even for these types the repository-wide setting decides; every other type is
                // always false.
                return managedRepository.isHistoricalPlanCollectionEnabled();
            default:
                return false;
        }
    }

    public boolean hasHistoricalPlans() {
        // Needs both the type and repository support and the database's own plan collection
        // parameter.
        return supportsHistoricalPlanCollection() && getBooleanParameter(Parameter.PLAN_COLLECTION_ENABLED);
    }

    /**
     * Explain plans are generated with the credentials the user entered for this database in
     * the session, or else with the monitoring credentials.
     */
    public boolean hasValidCredentialsForExplainPlan(MonitoredDatabase database) {
        // Credentials the user typed in the session take precedence. When present, only a
        // non-blank user name at index 0 counts, and the stored monitoring credentials are not
        // looked at.
        String[] sessionCredentials = managedRepository.getDatabaseCredentials(database);
        if (sessionCredentials != null) {
            return StringUtils.hasText(sessionCredentials[0]);
        }
        return CredentialsUtils.hasUsername(credentialsService.getCredentials(getId().longValue()));
    }

    public boolean getDisplayOracleSqlId() {
        // Needs an Oracle database and the repository-wide display setting.
        return getDatabaseType() == DatabaseType.ORACLE && managedRepository.getDisplayOracleSqlId();
    }

    public boolean isFindSqlDataAvailable() {
        // Needs the Find SQL parameter and existing trend data; hasTrendData may load the trend
        // range on first use.
        return getBooleanParameter(Parameter.FIND_SQL_ENABLED) && hasTrendData();
    }

    public boolean isDb2MonitorSingleDatabase() {
        return getDatabaseType() == DatabaseType.DB2 && getBooleanParameter(Parameter.DB2_MONITOR_SINGLE_DB);
    }

    public boolean isOraclePDBDatabase() {
        // The PDB, CDB and RAC flags are only read for Oracle; other types return false without a
        // parameter lookup.
        return getDatabaseType() == DatabaseType.ORACLE && getBooleanParameter(Parameter.ORACLE_IS_PDB);
    }

    public boolean isOracleCDBDatabase() {
        return getDatabaseType() == DatabaseType.ORACLE && getBooleanParameter(Parameter.ORACLE_IS_CDB);
    }

    public boolean isRACDatabase() {
        return getDatabaseType() == DatabaseType.ORACLE && getBooleanParameter(Parameter.ORACLE_IS_RAC);
    }

    public boolean isAgCluster() {
        // Counts as an availability group cluster when the cluster name parameter holds non-blank
        // text on a Microsoft type.
        return getDatabaseType().isMicrosoftDatabase() && StringUtils.hasText(getDatabaseParameterValue(Parameter.AG_CLUSTER_NAME).getString());
    }

    public boolean isAgDistributed() {
        return getDatabaseType().isMicrosoftDatabase() && getBooleanParameter(Parameter.AG_IS_DISTRIBUTED);
    }

    public boolean isUsingPrimaryStatus() {
        return getBooleanParameter(Parameter.AG_STATUS_ROLLUP_USE_PRIMARY);
    }

    public String getAgNameOnListener() {
        return getDatabaseParameterValue(Parameter.AG_NAME).getString();
    }

    public String getAgListenerName() {
        return getDatabaseParameterValue(Parameter.AG_LISTENER).getString();
    }

    /**
     * @return the worst health of the availability groups the database takes part in, NONE when
     *         it is in none
     */
    public AgHealthStatus getAgHealthStatus() {
        // Non-Microsoft types return NONE without querying the DAO.
        if (!getDatabaseType().isMicrosoftDatabase()) {
            return AgHealthStatus.NONE;
        }
        List<com.zaltadex.idc.database.ag.domain.AgSummaryDetail> details = availabilityGroupsRepoDao.getAgSummaryDetail(getId());
        // A null or empty detail list from the DAO also gives NONE, so AgUtils only ever sees at
        // least one detail.
        if (details == null || details.isEmpty()) {
            return AgHealthStatus.NONE;
        }
        return AgUtils.getWorstAgHealthStatus(details);
    }

    public PerformanceSchemaState getMySQLPerformanceSchemaState() {
        return performanceSchemaService.getPerformanceSchemaState(getId());
    }

    public boolean getPostgreSQLTrackActivitiesEnabled() {
        return getBooleanParameter(Parameter.POSTGRESQL_TRACK_ACTIVITIES_ENABLED);
    }

    /**
     * pg_stat_statements is what the SQL statistics of PostgreSQL come from.
     */
    public boolean getPostgreSQLPgStatStatementsEnabled() {
        return getBooleanParameter(Parameter.ENABLE_SQLSTATS);
    }

    /**
     * @return true if track_activity_query_size is too small to hold whole statements (below the
     *         PostgreSQL default of 1024 bytes)
     */
    public boolean isPostgreSQLQuerySizeTooLow() {
        ParameterValue size = getDatabaseParameterValue(Parameter.POSTGRESQL_TRACK_ACTIVITY_QUERY_SIZE);
        // A blank value counts as not too low. For example, 512 gives true, and 1024 or more gives
        // false.
        return StringUtils.hasText(size.getValue()) && size.getInteger() < 1024;
    }

    /**
     * @return when the indexes were last used, as the database's running monitor finds it; none
     *         while it is not running
     */
    public List<IndexLastUsed> getIndexLastUsed(Collection<IndexLastUsed> indexLastUsed) {
        DatabaseMonitor monitor = databaseManager.getDatabaseMonitorByID(getId());
        // Collections.emptyList is immutable, so callers must not add to the list returned for a
        // monitor that is not running.
        return monitor == null ? Collections.emptyList() : monitor.getIndexLastUsed(indexLastUsed);
    }

    // ------------------------------------------------------------------ virtualization

    public Integer getVsphereServerId() {
        Long vmId = getVirtualMachineId();
        // Each vSphere lookup is skipped, returning null, when the database is not linked to a
        // virtual machine.
        return vmId == null ? null : vsphereInventoryService.getVsphereServerIdByVirtualMachineId(vmId);
    }

    public String getVsphereServerName() {
        Long vmId = getVirtualMachineId();
        return vmId == null ? null : vsphereInventoryService.getVsphereServerNameByVirtualMachineId(vmId);
    }

    public Long getVirtualMachineCurrentHostId() {
        Long vmId = getVirtualMachineId();
        return vmId == null ? null : vsphereInventoryService.getCurrentHostId(vmId);
    }

    public String getVirtualMachineCurrentHostName() {
        Long vmId = getVirtualMachineId();
        return vmId == null ? null : vsphereInventoryService.getCurrentHostName(vmId);
    }

    // ------------------------------------------------------------------ status

    public AlertStatusCounts getAlertStatusCounts() {
        // Groups the alert ids by their current status, looking only at this database and every
        // AlertStatus value.
        Map<AlertStatus, Set<String>> statuses = new HashMap<>();
        for (AlertCurrentStatus status : alertStatusService.getCurrentAlertStatuses(
                Collections.singleton(getId()), EnumSet.allOf(AlertStatus.class))) {
            // Ids are kept in a set, so an alert reported twice under the same status counts once.
            // For example, alerts 3, 3 and 7, all triggered, give one status with two ids.
            statuses.computeIfAbsent(status.getStatus(), s -> new HashSet<>()).add(String.valueOf(status.getAlertId()));
        }
        return new AlertStatusCounts(statuses);
    }

    public AlarmLevel getProblemAlarmLevel(MonitoredDatabase database, IgniteProduct product) {
        return toAlarmLevel(dataAnalysisService.getCurrentProblemAlarmLevel(database));
    }

    public AlarmLevel getAnomalyAlarmLevel(MonitoredDatabase database, IgniteProduct product) {
        return toAlarmLevel(dataAnalysisService.getCurrentAnomalyAlarmLevel(database));
    }

    public AlarmLevel getAutoAlarmLevel(MonitoredDatabase database, IgniteProduct product) {
        return toAlarmLevel(dataAnalysisService.getCurrentAutoAlarmLevel(database));
    }

    private static AlarmLevel toAlarmLevel(ProblemAlarmLevel level) {
        // A null level, or one carrying no AlarmLevel, is reported as UNKNOWN.
        return level == null || level.getAlarmLevel() == null ? AlarmLevel.UNKNOWN : level.getAlarmLevel();
    }

    public AlarmLevel getMetricsAlarmLevel(MonitoredDatabase database, IgniteProduct product) {
        return metricDataProviderService.getMetricAlarmLevel(database, product);
    }

    public AlarmLevel getMetricsAlarmLevel(MonitoredDatabase database, String categoryName, IgniteProduct product) {
        return metricDataProviderService.getMetricAlarmLevel(database, categoryName, product);
    }

    /**
     * @return the worst of the problem, anomaly and metric levels of the database
     */
    public AlarmLevel getAlarmLevel(MonitoredDatabase database, IgniteProduct product) {
        // Combines the problem, anomaly and metric levels pairwise with worst; the auto level is
        // not included.
        AlarmLevel level = getProblemAlarmLevel(database, product);
        level = worst(level, getAnomalyAlarmLevel(database, product));
        return worst(level, getMetricsAlarmLevel(database, product));
    }

    private static AlarmLevel worst(AlarmLevel a, AlarmLevel b) {
        // UNKNOWN or null on one side yields the other side unchanged, so UNKNOWN survives only
        // when both sides lack a level. For example, UNKNOWN with a warning gives the warning, and
        // null with null gives null.
        if (a == null || a == AlarmLevel.UNKNOWN) {
            return b;
        }
        if (b == null || b == AlarmLevel.UNKNOWN) {
            return a;
        }
        return a.isMoreSevere(b) ? a : b;
    }

    /**
     * @return the level of the index analysis of the day of the last run, UNKNOWN without one
     */
    public AlarmLevel getIaAlarmLevel(MonitoredDatabase database, ZonedDateTime lastRunTime) {
        // With no last run there is nothing to rate, so the provider is not asked.
        if (lastRunTime == null) {
            return AlarmLevel.UNKNOWN;
        }
        return indexAnalysisDataProvider.getIaAlarmLevel(getId(), lastRunTime);
    }

    public MetricDataPoint getLatestMetricValue(MonitoredDatabase database, MetricName metricName, MetricSource metricSource) {
        return metricDataProviderService.getLatestValue(database, metricName, metricSource, false);
    }

    public DatabaseMeterGroup getDatabaseMeterGroup(MonitoredDatabase database) {
        return metricDataProviderService.getDatabaseMeterGroup(getId());
    }

    public int getMaximumItemsForTimeSeriesChart(MonitoredDatabase database) {
        return managedRepository.getMaximumItemsForTimeSeriesChart(database);
    }

    public int getMaximumItemsForDimensionChart(MonitoredDatabase database) {
        return managedRepository.getMaximumItemsForDimensionChart(database);
    }

    // ------------------------------------------------------------------ monitored days

    /**
     * @return the days with monitoring data, newest first
     */
    public MonitoredDay[] getMonitoredDays() {
        List<MonitoredDay> days = getDays();
        // Copies the cached list, so callers get an array they can change without touching the
        // cache.
        return days.toArray(new MonitoredDay[0]);
    }

    /**
     * @return the day holding the time, or null if the database was not monitored that day
     */
    public MonitoredDay getMonitoredDay(long time) {
        // A match needs the day's stored time to equal this midnight exactly. For example, any
        // time of 14:30 on a day maps to 00:00 of that same day.
        long midnight = DateTimeUtils.getTimeAtMidnight(time);
        for (MonitoredDay day : getDays()) {
            if (day.getTime() == midnight) {
                return day;
            }
        }
        return null;
    }

    private List<MonitoredDay> getDays() {
        synchronized (cacheLock) {
            if (monitoredDays == null) {
                // while they load, the DAO looks up the newest day among the days loaded before: none
                List<MonitoredDay> days = null;
                // Java monitors are reentrant, so a call back into getDays from the DAO on this
                // thread finds this empty list and returns it instead of loading again.
                monitoredDays = Collections.emptyList();
                try {
                    days = timeSliceDao.getMonitoringDays(this);
                } finally {
                    // If the DAO throws, days is still null, so the cache goes back to unloaded
                    // and the next call tries again.
                    monitoredDays = days;
                }
            }
            return monitoredDays;
        }
    }

    /**
     * Reloads the monitored days.
     */
    public void refreshDays() {
        // Queries outside the lock so threads reading the caches are not held up. Only the swap of
        // the list happens under cacheLock.
        List<MonitoredDay> days = timeSliceDao.getMonitoringDays(this);
        synchronized (cacheLock) {
            monitoredDays = days;
        }
    }

    /**
     * @return the newest day with published monitoring data, or null
     */
    public LocalDate getLastPublishedDay() {
        for (MonitoredDay day : getDays()) {
            if (day.getNumberOfRecords() > 0) {
                // Days come newest first, so the first day with records is the latest one. It is
                // converted with the JVM's default time zone.
                return Instant.ofEpochMilli(day.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
            }
        }
        return null;
    }

    public boolean getMonitoringDataPublished() {
        // May load the monitored days and the time slices of one or more days into the caches.
        return getLastPublishedTimeSlice() != null;
    }

    public boolean getNonIdleTimeSlicesExist() {
        // Counts only non-empty slices, the true flag, in the repository; the caches are not used.
        return timeSliceDao.getNumberOfTimeSlices(getId(), true) > 0;
    }

    public int getNumberOfTimeSlices(boolean nonEmptyOnly) {
        return timeSliceDao.getNumberOfTimeSlices(getId(), nonEmptyOnly);
    }

    // ------------------------------------------------------------------ time slices

    /**
     * Days are only refreshed once someone has looked at them.
     */
    public boolean isRefreshable() {
        synchronized (cacheLock) {
            // Either a loaded day list or any cached day of time slices makes the database
            // refreshable.
            return monitoredDays != null || !timeSlicesByDay.isEmpty();
        }
    }

    /**
     * @return the start time of the newest time slice in the repository, or null if none
     */
    public Long getLatestTimeSlice() {
        BaseTimeSlice last = timeSliceDao.getLastTimeSlice(getId());
        return last == null ? null : last.getStartTime();
    }

    public boolean hasNewTimeSlice(Long timeSlice) {
        Long loaded = lastLoadedTimeSlice;
        // A null argument is never new. With nothing loaded, any slice counts as new. Otherwise it
        // must be strictly later: 2000 against a loaded 1000 is new, 1000 against 1000 is not.
        return timeSlice != null && (loaded == null || timeSlice > loaded);
    }

    /**
     * Reloads the cached time slices of the day of the given time slice.
     */
    public void refreshTimeSlices(Long timeSlice) {
        long midnight = DateTimeUtils.getTimeAtMidnight(timeSlice);
        synchronized (cacheLock) {
            TimeSliceCollection collection = timeSlicesByDay.get(midnight);
            // Only a day already in the cache is reloaded; a day not yet cached will load fresh
            // when it is first asked for.
            if (collection != null) {
                collection.reset();
                collection.addBaseTimeSlices(timeSliceDao.getTimeSlicesForDay(getId(), midnight));
            }
            // Recorded even when that day was not cached, so hasNewTimeSlice stops reporting this
            // slice as new.
            lastLoadedTimeSlice = timeSlice;
        }
    }

    private TimeSliceCollection getTimeSliceCollection(long time) {
        long midnight = DateTimeUtils.getTimeAtMidnight(time);
        synchronized (cacheLock) {
            TimeSliceCollection collection = timeSlicesByDay.get(midnight);
            if (collection == null) {
                // The collection is loaded and put into the map before eviction runs, so inside
                // the lock the map can briefly hold one entry more than the limit.
                collection = new TimeSliceCollection(midnight, getName());
                collection.addBaseTimeSlices(timeSliceDao.getTimeSlicesForDay(getId(), midnight));
                timeSlicesByDay.put(midnight, collection);
                evictTimeSliceCollections();
            }
            return collection;
        }
    }

    private void evictTimeSliceCollections() {
        // Scans every entry for the smallest last access time. oldest is never null here, because
        // the size check guarantees at least one entry.
        while (timeSlicesByDay.size() > MAX_CACHED_DAYS) {
            Long oldest = null;
            long oldestAccess = Long.MAX_VALUE;
            for (Map.Entry<Long, TimeSliceCollection> entry : timeSlicesByDay.entrySet()) {
                if (entry.getValue().getLastAccessedTime() < oldestAccess) {
                    oldestAccess = entry.getValue().getLastAccessedTime();
                    oldest = entry.getKey();
                }
            }
            timeSlicesByDay.remove(oldest);
        }
    }

    /**
     * @return the time slices of the day at the interval, newest first, or null if it has none
     */
    public TimeSlice[] getTimeSlices(MonitoredDay day, TimeSliceInterval interval) {
        TimeSliceCollection collection = getTimeSliceCollection(day.getTime());
        // The lock is taken again for the read, since the collection is shared between threads;
        // getTimeSliceCollection releases it on return.
        synchronized (cacheLock) {
            return collection.getTimeSlices(interval);
        }
    }

    /**
     * @return the time slice of the interval starting at the time, or null
     */
    public TimeSlice getTimeSlice(long date, TimeSliceInterval interval) {
        TimeSliceCollection collection = getTimeSliceCollection(date);
        synchronized (cacheLock) {
            return collection.getTimeSlice(interval, date);
        }
    }

    /**
     * @return every slot of the interval between the times, whether monitored or not
     */
    public TimeSlice[] getAllPossibleTimeSlices(MonitoredDay day, long startTime, long endTime, TimeSliceInterval interval) {
        TimeSliceCollection collection = getTimeSliceCollection(day.getTime());
        synchronized (cacheLock) {
            return collection.getAllPossibleTimeSlices(interval, startTime, endTime);
        }
    }

    /**
     * @return the newest published time slice, or null if none is published
     */
    public TimeSlice getLastPublishedTimeSlice() {
        for (MonitoredDay day : getDays()) {
            // Walks days newest first and loads each candidate day's slices into the cache until
            // one yields a first slice. Each load counts toward the cache limit.
            if (day.getNumberOfRecords() > 0 || day.getHasPublishedTimeSlices()) {
                TimeSliceCollection collection = getTimeSliceCollection(day.getTime());
                synchronized (cacheLock) {
                    BaseTimeSlice first = collection.getFirstBaseTimeSlice();
                    if (first != null) {
                        return first;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return the newest time slice, published or not, or null
     */
    public BaseTimeSlice getLastTimeSlice() {
        return timeSliceDao.getLastTimeSlice(getId());
    }

    public BaseTimeSlice getFirstTimeSlice() {
        return timeSliceDao.getFirstTimeSlice(getId());
    }

    /**
     * @return the time of the newest detail row; when refreshing, the time is read again
     */
    public long getMaxConswTime(boolean isRefreshing) {
        return timeSliceDao.getMaxConswTime(getId());
    }

    public boolean getMonitoringOccurredInInterval(long startDate, long endDate, boolean includeAllTimeSlices) {
        // With includeAllTimeSlices false this is the same query that
        // detailedDataPublishedInInterval runs.
        return timeSliceDao.getMonitoringOccurredInInterval(getId(), startDate, endDate, includeAllTimeSlices);
    }

    public boolean detailedDataPublishedInInterval(long startDate, long endDate) {
        return timeSliceDao.getMonitoringOccurredInInterval(getId(), startDate, endDate, false);
    }

    /**
     * @return {first, last} start times of the published detail data, {0, 0} when there is none
     */
    public long[] getDetailedDataDateRange() {
        BaseTimeSlice first = getFirstTimeSlice();
        // The first slice comes straight from the DAO, while the last must be a published one
        // found through the cached days.
        TimeSlice last = getLastPublishedTimeSlice();
        if (first == null || last == null) {
            return new long[] {0L, 0L};
        }
        // Spans from the start of the first slice to the end of the last. For example, a first
        // slice starting at 1000 and a last one ending at 9000 give {1000, 9000}.
        return new long[] {first.getStartTime(), last.getEndTime()};
    }

    // ------------------------------------------------------------------ trend data

    /**
     * Reloads the ranges of the summarized data.
     */
    public void refreshTrendRange() {
        TrendDataRange range = new TrendDataRange(getId(), getName());
        // The DAO array is read by position: oldest daily, latest daily, oldest hourly, latest
        // hourly.
        long[] ranges = trendReportingDao.getTrendDataRange(getId());
        range.setOldestDailyData(ranges[0]);
        range.setLatestDailyData(ranges[1]);
        range.setOldestHourlyData(ranges[2]);
        range.setLatestHourlyData(ranges[3]);
        // The table name is built from the id; for id 5 it is CON_SAMPLE_TEN_MINUTE_5. Index 0
        // holds the oldest and index 1 the latest.
        long[] tenMinuteRange = trendReportingDao.getTrendTableDateRange("CON_SAMPLE_TEN_MINUTE_" + getId());
        range.setOldestTenMinutesData(tenMinuteRange[0]);
        range.setLatestTenMinutesData(tenMinuteRange[1]);
        // Assigned only once fully built, so a reader of the volatile field never sees a
        // half-filled range.
        trendDataRange = range;
    }

    public TrendDataRange getTrendDataRange() {
        // Not locked: two threads can both reload, and whichever assigns last wins.
        if (trendDataRange == null) {
            refreshTrendRange();
        }
        return trendDataRange;
    }

    public boolean hasTrendData() {
        // Loads the range on first use, which queries the trend DAO.
        return getTrendDataRange().getTrendDataExists();
    }

    public long getLastTrendDataPublishTime() {
        return getTrendDataRange().getLastTrendPublishTime();
    }

    public boolean trendDataPublishedInInterval(long startDate, long endDate) {
        return trendReportingDao.getTrendDataPublishedInInterval(getId(), startDate, endDate);
    }

    public boolean storageDataSummarizedInInterval(long startDate, long endDate) {
        return trendReportingDao.getStorageDataSummarizedInInterval(getId(), startDate, endDate);
    }

    public long getLastStorageIOSummaryTime() {
        return trendReportingDao.getLastStorageIOSummaryTime(getId());
    }

    public DataRange getMetricDataRange() {
        return trendReportingDao.getMetricDataRange(getId());
    }

    // ------------------------------------------------------------------ clean up

    /**
     * Drops the cached days and time slices.
     */
    public void cleanUp() {
        synchronized (cacheLock) {
            monitoredDays = null;
            // Each collection is reset before its entry is removed through the iterator, which
            // keeps the map iteration valid.
            for (Iterator<TimeSliceCollection> it = timeSlicesByDay.values().iterator(); it.hasNext();) {
                it.next().reset();
                it.remove();
            }
            lastLoadedTimeSlice = null;
        }
        // Cleared outside the lock, since the volatile field is not guarded by cacheLock.
        trendDataRange = null;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by id alone. With a null id the result is false, even for the same instance.
        return obj instanceof ManagedDatabase && getId() != null && getId().equals(((ManagedDatabase) obj).getId());
    }

    @Override
    public int hashCode() {
        // Matches equals: same id, same hash, and 0 for a null id.
        return getId() == null ? 0 : getId().hashCode();
    }

    @Override
    public String toString() {
        return "ManagedDatabase [id=" + getId() + ", name=" + getName() + ", type=" + getDatabaseType() + "]";
    }
}
