/*
 * Holds the in-memory state of one monitoring repository and answers questions about its users,
 * monitored databases, groups and settings for an authenticated caller. Collaborators are injected
 * through setters. init then builds the user registry and reads versions and upgrade state, and
 * startup creates the database registry and loads databases, monitoring status, artifact versions,
 * colors and edition. A periodic refresh reloads the same sources, throttled to once per 30
 * seconds. It uses per-database pending flags, set by handlePublishJobEvent, to decide which
 * databases need their time slices, days and trend range reloaded. Access checks go through a
 * facade carrying the caller's user id or group keys, which become a privilege evaluator per
 * request, and repository and table diagnostics are written to rollover files at most once every
 * ten minutes each.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.idc.database.dao.DatabaseVersionDao;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.springevents.PublishJobEvent;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.MonitoredDatabaseSingleConnectionDataSource;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.ByteUtils;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.JSONUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.LicenseStatus;
import com.zaltadex.ignite.license.dao.RegistrationInformationDao;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.iwc.alerts.AlertNotificationTrigger;
import com.zaltadex.iwc.charts.data.ChartColorProvider;
import com.zaltadex.iwc.core.listener.PublishJobEventListener;
import com.zaltadex.iwc.core.users.IgnitePrivilege;
import com.zaltadex.iwc.core.users.IgniteRole;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.database.dao.MonitoredDatabaseDao;
import com.zaltadex.iwc.database.exceptions.DatabaseNotFoundException;
import com.zaltadex.iwc.database.exceptions.UnauthorizedDatabaseAccessException;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.monitoring.dao.DatabaseMonitorDao;
import com.zaltadex.iwc.repository.IDCStatus;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.RepositoryArtifact;
import com.zaltadex.iwc.repository.RepositoryVersionedArtifact;
import com.zaltadex.iwc.repository.dao.RepositoryDao;
import com.zaltadex.iwc.repository.domain.RepositoryInfo;
import com.zaltadex.iwc.repository.domain.RepositoryTable;
import com.zaltadex.iwc.repository.domain.RepositoryTablesInfo;
import com.zaltadex.iwc.repository.exceptions.NoMatchingGroupsFoundException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.UnknownRepositoryUserException;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.user.dao.UserDao;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.utils.IWC;
import com.zaltadex.iwc.utils.NumberUtils;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.logging.LoggingUtils;

import java.io.File;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configured through setters rather than constructor arguments. setOwner and setPassword must come
 * before init, and init before startup, because each step reads state that the previous one leaves
 * behind.
 */
public final class ManagedRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(ManagedRepository.class);

    /**
     * Ten minutes in milliseconds (10 × 60 × 1000 = 600000). Each diagnostics writer skips its run
     * when its previous write started this long ago or less.
     */
    private static final long LOG_WRITE_INTERVAL_MILLIS = (long) 10 * 60 * 1000;
    /**
     * Passed as the rollover file count to every diagnostics file write made by this class.
     */
    private static final int LOG_ROLLOVER_FILE_COUNT = 10;
    private static final String REPOSITORY_INFO_FILE_BASE_NAME = "repositoryInfo";
    private static final String REPOSITORY_TABLES_INFO_FILE_BASE_NAME = "repositoryTablesInfo";

    private static final String PRODUCT_VERSION_KEY = "PRODUCTVERSION";
    private static final String PERIOD = ".";

    /**
     * Start times of the last repository info and table info writes. Starting at zero lets the
     * first write pass the ten-minute check, and compareAndSet on these values lets only one of
     * several racing tasks write.
     */
    private final AtomicLong lastRepositoryInfoLogTime = new AtomicLong(0L);
    private final AtomicLong lastRepositoryTableInfoLogTime = new AtomicLong(0L);

    /**
     * Oracle until setDatabaseType replaces it. loadPiUpgradeStatus only checks Oracle
     * repositories, and loadRepositoryDatabaseVersion passes this type to the DAO.
     */
    private DatabaseType dbType = DatabaseType.ORACLE;

    /**
     * IDC state.
     */
    private IDCStatus idcStatus = IDCStatus.VALID;

    /**
     * IDC Heartbeat timeout.
     */
    private long idcHeartbeatTimeoutMillis = 2 * 60 * 1000L;

    /**
     * Repository parameter service.
     */
    private IgniteParameterService parameterService;

    /**
     * Read only by getDatabaseLicenseStatus, to look up the license status of one database.
     */
    private LicenseStateService licenseService;

    /**
     * Repository data access.
     */
    private RepositoryDao repoDao;

    /**
     * Repository database version data access.
     */
    private DatabaseVersionDao databaseVersionDao;

    /**
     * Database registry data access.
     */
    private MonitoredDatabaseDao monDbDao;

    /**
     * Database monitoring status data access.
     */
    private DatabaseMonitorDao monitoringDao;

    /**
     * Repository user data access.
     */
    private UserDao userDao;

    /**
     * Registration information data access.
     */
    private RegistrationInformationDao registrationInformationDao;

    /**
     * Factory used to create database registry entries.
     */
    private DatabaseFactory databaseFactory;

    /**
     * Repository connection properties.
     */
    private ConnectionProperties connectionProperties;

    /**
     * Repository properties.
     */
    private com.zaltadex.idc.repo.RepositoryProperties repositoryProperties;

    /**
     * Flag to indicate whether {@link #startup()} has been invoked.
     */
    private boolean started;

    /**
     * Timestamp in millis when this Repository registry was last refreshed.
     */
    private long lastRefreshTime;

    /**
     * Repository identifier.
     */
    private final String id = "1";

    /**
     * Assigned through setGuid; within this class only getGuid reads it.
     */
    private String guid;

    /**
     * Name of the owner of the Repository.
     */
    private String owner;

    /**
     * Password of the owner of the repository.
     */
    private char[] password;

    /**
     * Name of this Repository.
     */
    private String name;

    /**
     * Created in startup, so every method that reads databases or groups through it needs startup
     * to have run first.
     */
    private DatabaseRegistry databaseManager;

    /**
     * Registry of the Repository users and user groups.
     */
    private RepositoryUserRegistry userManager;

    /**
     * Collection of repository versions indexed by artifact ids.
     */
    private Map<RepositoryVersionedArtifact, RepositoryArtifact> artifactVersions = new HashMap<>();

    /**
     * Loaded once in startup. It stays null if the DAO returns null or throws, because the failure
     * is only logged.
     */
    private DatabaseVersion repositoryDatabaseVersion;

    /**
     * Collection containing the credentials for databases under this Repository.
     */
    private final Map<Integer, char[][]> databaseCredentials = new HashMap<>();

    /**
     * Set by loadRepositoryEdition to whatever value that lookup ended with, which can be null.
     */
    private String repositoryEdition;

    /**
     * Set from the PI_UPGRADE_DATE parameter in loadPiUpgradeStatus. Both stay false and zero when
     * that parameter is blank or the repository is not Oracle.
     */
    private boolean piUpgradeActive;
    private long piUpgradeTime;
    /**
     * Left null unless an upgrade date is set and the DAO returns a non-empty list.
     * isLegacyDatabase treats null as having no legacy databases.
     */
    private List<Integer> legacyDatabaseIds;

    /**
     * Flag collections indicating whether a database needs to be refreshed.
     */
    private final Map<Integer, Boolean> timeSlicesRefreshPending = new ConcurrentHashMap<>();

    /**
     * Per-database flag saying the trend range must be reloaded on the next refresh. A database
     * with no entry counts as pending, and handlePublishJobEvent sets the flag back to true.
     */
    private final Map<Integer, Boolean> trendRangeRefreshPending = new ConcurrentHashMap<>();

    /**
     * Last published day recorded after a day reload. While a database has an entry, unforced
     * refreshes skip its day reload except for the minute-10 check. handlePublishJobEvent removes
     * the entry when the date has moved on.
     */
    private final Map<Integer, LocalDate> lastRefreshedDays = new ConcurrentHashMap<>();

    /**
     * Read once in init from the com.zaltadex.ignite.demoMode system property. It is true only
     * when that property holds "true" in any letter case.
     */
    private boolean demoMode;

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setLicenseService(LicenseStateService licenseService) {
        this.licenseService = licenseService;
    }

    public void setRepositoryDao(RepositoryDao repoDao) {
        this.repoDao = repoDao;
    }

    public void setRepositoryDatabaseVersionDao(DatabaseVersionDao databaseVersionDao) {
        this.databaseVersionDao = databaseVersionDao;
    }

    public void setMonitoredDatabaseDao(MonitoredDatabaseDao monDbDao) {
        this.monDbDao = monDbDao;
    }

    public void setUserDao(UserDao actDao) {
        this.userDao = actDao;
    }

    public void setDatabaseMonitorDao(DatabaseMonitorDao monitoringDao) {
        this.monitoringDao = monitoringDao;
    }

    public void setRegistrationInformationDao(RegistrationInformationDao registrationInformationDao) {
        this.registrationInformationDao = registrationInformationDao;
    }

    public void setDatabaseFactory(DatabaseFactory factory) {
        this.databaseFactory = factory;
    }

    /**
     * Milliseconds, 120000 (two minutes) by default. updateIdcStatus marks the status stale when
     * the gap between repository GMT time and the last heartbeat exceeds this value.
     */
    public void setIdcHeartbeatTimeoutInMillis(long idcHeartbeatTimeoutMillis) {
        this.idcHeartbeatTimeoutMillis = idcHeartbeatTimeoutMillis;
    }

    /**
     * The listener is not stored here; this repository is only handed to it.
     */
    public void setPublishJobEventListener(PublishJobEventListener publishJobEventListener) {
        publishJobEventListener.setManagedRepository(this);
    }

    /**
     * The registry is built from owner and password, so both must be set before this call. Each
     * later step runs in order inside one try. A failure in the product version write skips the
     * upgrade status and demo mode steps, and the failure is only logged, never thrown to the
     * caller.
     */
    public void init() {
        userManager = new RepositoryUserRegistry(owner, password);

        // clear out password
        password = null;

        try {
            LOGGER.debug("Initial load of read-only/custom users in Repository{}", name);
            // initialize both read-only and fetched users for this repository
            refreshRepositoryUsers();

            LOGGER.debug("Determining version for Repository {}", name);
            // determine release version
            int repositoryVersion = getRepositoryVersion();
            LOGGER.info("Repository {} is at version {}", name, repositoryVersion);

            // establish IDC status
            idcStatus = IDCStatus.VALID;

            int productVersion = parseProductVersion();
            LOGGER.info("Product version is {}", productVersion);
            // Zero means the version could not be read or parsed, so nothing is written to the
            // repository in that case.
            if (productVersion != 0) {
                repoDao.setConVersion(PRODUCT_VERSION_KEY, productVersion);
            }

            loadPiUpgradeStatus();

            // Reading a system property can throw a SecurityException. This catch turns any
            // failure into false instead of letting it abort init.
            try {
                demoMode = Boolean.getBoolean("com.zaltadex.ignite.demoMode");
            } catch (Exception e) {
                LOGGER.warn("Error determining demo mode state", e);
                demoMode = false;
            }
        } catch (Exception e) {
            LOGGER.error("Error initializing ManagedRepository", e);
        }
    }

    /**
     * Drops the last dot-separated part of the IWC.getVersion result and joins the rest into one
     * integer. For "12.3.456", the text before the last period is "12.3", removing its periods
     * gives "123", and 123 is returned. A null, "unknown" or period-free version returns 0, and so
     * does a prefix that does not parse as an int, which is logged.
     */
    private int parseProductVersion() {
        int version = 0;
        String shortVersion = null;
        String pv = IWC.getVersion();
        LOGGER.info("DPA product version is {}", pv);
        if (pv != null && !Objects.equals(pv, "unknown")) {
            int last_period = pv.lastIndexOf(PERIOD);
            if (last_period != -1) {
                shortVersion = pv.substring(0, last_period);
            }

            if (shortVersion != null) {
                String workingString = shortVersion.replaceAll("\\.", "");

                try {
                    version = Integer.parseInt(workingString);
                } catch (NumberFormatException e) {
                    LOGGER.error("Incorrect DPA product version {}", workingString);
                }
            }
        }

        return version;
    }

    /**
     * Only Oracle repositories are checked. A non-blank PI_UPGRADE_DATE sets the parsed upgrade
     * time, marks the upgrade active and then copies the legacy database ids. Any failure is
     * logged and stops the remaining steps, so an error while reading the legacy list leaves the
     * upgrade active with no legacy ids.
     */
    private void loadPiUpgradeStatus() {
        if (dbType != null && dbType == DatabaseType.ORACLE) {
            try {
                ParameterValue upgradeDate =
                        parameterService.getRepositoryParameterValue(Parameter.PI_UPGRADE_DATE);
                String upgradeDateString = upgradeDate.getValue();
                if (StringUtils.hasText((upgradeDateString))) {
                    piUpgradeTime = DateTimeUtils.parseDate(upgradeDateString);
                    piUpgradeActive = true;
                    List<Integer> ldbs = repoDao.getLegacyDatabases();
                    if (!ldbs.isEmpty()) {
                        legacyDatabaseIds = new ArrayList<>(ldbs);
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("Error determining upgrade status of Repository", e);
            }
        }
    }

    /**
     * Loads the databases, monitoring status, artifact versions, custom colors and edition of this
     * Repository.
     */
    void startup() {
        // The registry is replaced, so calling startup again discards every database and group
        // loaded before.
        this.databaseManager = new DatabaseRegistry(this, databaseFactory);

        // Reset first so that a failed artifact load below leaves an empty map rather than
        // versions from an earlier load.
        artifactVersions = new HashMap<RepositoryVersionedArtifact, RepositoryArtifact>();

        // The loads run in this order inside one try. All but the edition load catch and log their
        // own errors, so only an edition failure reaches the catch here. started is set either
        // way, so refresh runs later even if a load failed.
        try {
            loadRepositoryDatabaseVersion();
            refreshDatabases();
            refreshMonitoringStatus();
            refreshArtifactVersions();
            refreshCustomColors();
            loadRepositoryEdition(true);
        } catch (Exception e) {
            LOGGER.error("Error initializing ManagedRepository {}", name, e);
        }

        started = true;
    }

    public void addMonitoredDatabaseConnectionProperties(Integer dbId, String sname, String serviceName,
            String jdbcUrl) {
        throw new UnsupportedOperationException();
    }

    boolean isPiUpgradeActive() {
        return piUpgradeActive;
    }

    long getPIUpgradeTime() {
        return piUpgradeTime;
    }

    /**
     * False when no legacy list was loaded.
     */
    boolean isLegacyDatabase(Integer dbId) {
        return (legacyDatabaseIds != null && legacyDatabaseIds.contains(dbId));
    }

    long getSystemTime() {
        return repoDao.getSystemTime();
    }

    /**
     * Queries the current repository size, formats it in megabytes and stores the text in the
     * REPO_SIZE parameter, where getRepositorySize reads it.
     */
    void updateRepositorySize() {
        ParameterValue pv = new ParameterValue(
                ByteUtils.formatMB(repoDao.getRepositorySize(repositoryProperties)));
        parameterService.updateRepositoryParameterValue(Parameter.REPO_SIZE, pv);
    }

    /**
     * Reads the stored size text. When none is stored yet, it computes and stores the size once
     * and reads it again, so only the first call pays for a size query.
     */
    String getRepositorySize() {
        String sizeString =
                parameterService.getRepositoryParameterValue(Parameter.REPO_SIZE).getString();
        if (sizeString == null) {
            updateRepositorySize();
            sizeString =
                    parameterService.getRepositoryParameterValue(Parameter.REPO_SIZE).getString();
        }
        return sizeString;
    }

    /**
     * Refresh the read-only repository users and groups for this Repository.
     */
    void refreshRepositoryUsers() {
        try {
            Collection users = userDao.getRepositoryUsers();
            Collection groups = userDao.getRepositoryUserGroups();
            userManager.refresh(users, groups);
        } catch (Exception e) {
            LOGGER.warn("Error refreshing users for Repository {}", name, e);
        }
    }

    /**
     * Tests the connection to the Repository database.
     */
    void testConnection() {
        repoDao.testConnection();
    }

    /**
     * Refreshes users, IDC status, databases, monitoring status, upgrade status, time slices and
     * custom colors. Unless forced, nothing is done within 30 seconds of the last refresh.
     *
     * @param force
     *        whether to refresh regardless of the last refresh time
     */
    void refresh(boolean force) {
        if (!started) {
            return;
        }

        if (!force && (System.currentTimeMillis() - lastRefreshTime < 30 * 1000L)) {
            return;
        }

        // run refresh
        // reload read-only RepositoryUsers
        LOGGER.debug("Refreshing Repository Users [{}]", name);
        refreshRepositoryUsers();

        LOGGER.debug("Updating IDC Status");
        updateIdcStatus();

        LOGGER.debug("Refreshing Databases [{}]", name);
        refreshDatabases();

        LOGGER.debug("Refreshing Monitoring Status [{}]", name);
        refreshMonitoringStatus();

        LOGGER.debug("Checking Database Upgrade Status [{}]", name);
        checkOracleUpgrades();

        LOGGER.debug("Refreshing Timeslices [{}] forced={}", name, force);
        // Runs after the database list and monitoring status are reloaded, so it walks the current
        // databases and monitoring flags. force is passed on to bypass the pending flags and the
        // day-reload skip.
        refreshTimeSlices(force);

        LOGGER.debug("Refreshing Custom Colors [{}]", name);
        refreshCustomColors();

        LOGGER.debug("Finished Refreshing Repository [{}]", name);

        lastRefreshTime = System.currentTimeMillis();
    }

    /**
     * Loads the version of the artifacts in the IDC repository into memory. These values can be
     * obtained from {@link #getRepositoryArtifacts()} or
     * {@link #getArtifactVersion(RepositoryVersionedArtifact)}.
     *
     */
    void refreshArtifactVersions() {
        try {
            // The whole map is replaced on success; on failure the previous map stays in place.
            artifactVersions = repoDao.getArtifactVersions();
        } catch (Exception e) {
            LOGGER.warn("Error refreshing versions for Repository {}: {}", name, e.toString());
        }
    }

    private void refreshCustomColors() {
        try {
            // Passed to a static ChartColorProvider method rather than kept on this object;
            // failures are only logged.
            ChartColorProvider.addCustomColors(repoDao.getCustomColors());
        } catch (Exception e) {
            LOGGER.warn("Error refreshing custom colors for Repository {}: {}", name,
                    e.toString());
        }
    }

    /**
     * Visits only databases with monitoring enabled. For refreshable ones, it reloads today's time
     * slices when a new slice exists and the database is pending, then decides whether to reload
     * days. For every monitored one, it reloads the trend range when pending. A database seen for
     * the first time counts as pending for both, and each reload clears its own flag.
     */
    private void refreshTimeSlices(boolean force) {
        for (ManagedDatabase database : getManagedDatabases()) {
            if (database.isMonitoringEnabled()) {
                if (database.isRefreshable()) {
                    Long timeslice = database.getLatestTimeSlice();

                    // Both a latest slice and the database reporting it as new are required.
                    // Otherwise the pending flag is left unchanged, so a later slice still
                    // triggers the reload.
                    if (timeslice != null && database.hasNewTimeSlice(timeslice)) {
                        // computeIfAbsent stores and returns true for a database with no flag yet,
                        // so the first pass reloads it; afterwards only handlePublishJobEvent sets
                        // it true again. With force true, the map is not consulted at all.
                        boolean refreshTimeslices =
                                force || timeSlicesRefreshPending.computeIfAbsent(database.getId(),
                                        k -> Boolean.TRUE);

                        if (refreshTimeslices) {
                            LOGGER.debug(
                                    "Refreshing timeslices for current day in {} ({}) in Repository {}",
                                    new Object[] {database.getName(), database.getId(), name});

                            database.refreshTimeSlices(timeslice);
                            // Cleared only after the reload returns. If it throws, the exception
                            // leaves refresh with the flag still true, so the next refresh
                            // retries.
                            timeSlicesRefreshPending.put(database.getId(), Boolean.FALSE);

                            LOGGER.debug(
                                    "Finished refreshing timeslices for current day in {} ({}) in Repository {}",
                                    new Object[] {database.getName(), database.getId(), name});
                        }
                    }

                    // Check that there is a last published day. If we have refreshed once for this
                    // database, then we don't need to continue.
                    boolean refreshUnpublishedDays;
                    // On the first pass a database has no entry, so its days are reloaded. Once an
                    // entry exists, unforced passes skip the reload unless the minute-10 check
                    // below applies or handlePublishJobEvent has removed the entry.
                    if (!force && lastRefreshedDays.containsKey(database.getId())) {
                        refreshUnpublishedDays = false;
                    } else {
                        refreshUnpublishedDays = true;
                    }

                    // refresh unpublishedDays every 10th minute of the hour if there is no
                    // published today
                    if (!refreshUnpublishedDays && LocalTime.now().getMinute() == 10) {
                        // check if current day has zero records
                        MonitoredDay todayDetails =
                                database.getMonitoredDay(DateTimeUtils.getTodayStart().getTimeInMillis());
                        // Only a day whose record count is exactly zero triggers the reload; a
                        // null day object does not. Refresh can run again 30 seconds later, so
                        // this can fire on more than one pass during minute 10.
                        if (todayDetails != null && todayDetails.getNumberOfRecords() == 0) {
                            refreshUnpublishedDays = true;
                            LOGGER.debug(
                                    "Refreshing current day as it has no records detected for DB {}. This is usually caused by no significant wait time detected.",
                                    database.getId());
                        }
                    }
                    if (refreshUnpublishedDays) {
                        LOGGER.debug(
                                "Refreshing days for current day in {} ({}) in Repository {}",
                                new Object[] {database.getName(), database.getId(), name});

                        database.refreshDays();

                        // An entry is recorded only when a last published day exists, so a
                        // database without one keeps reloading its days on every pass.
                        LocalDate lastDay = database.getLastPublishedDay();
                        if (lastDay != null) {
                            lastRefreshedDays.put(database.getId(), lastDay);
                        }

                        LOGGER.debug(
                                "Finished refreshing days for current day in {} ({}) in Repository {}",
                                new Object[] {database.getName(), database.getId(), name});
                    }
                }

                // Applies to every monitored database, refreshable or not, with the same
                // first-seen-is-pending rule as the time slices.
                boolean refreshTrendRange =
                        force || trendRangeRefreshPending.computeIfAbsent(database.getId(),
                                k -> Boolean.TRUE);

                if (refreshTrendRange) {
                    LOGGER.debug(
                            "Refreshing trend range for current day in {} ({}) in Repository {}",
                            new Object[] {database.getName(), database.getId(), name});

                    database.refreshTrendRange();
                    // Cleared only after refreshTrendRange returns normally; an exception leaves
                    // it pending.
                    trendRangeRefreshPending.put(database.getId(), Boolean.FALSE);

                    LOGGER.debug(
                            "Finished refreshing trend range for current day in {} ({}) in Repository {}",
                            new Object[] {database.getName(), database.getId(), name});
                }
            }
        }
    }

    /**
     * Refreshes all monitored databases registered in this Repository.
     *
     */
    public void refreshDatabases() {
        // Loads databases and groups in two DAO calls and passes both lists to the registry in one
        // update. Any failure is logged, not thrown.
        try {
            List databases = monDbDao.getDatabaseProperties();
            List groups = monDbDao.getDatabaseGroupProperties();

            databaseManager.updateDatabasesAndGroups(databases, groups);
        } catch (Exception e) {
            LOGGER.warn("Error refreshing databases for Repository {}", name, e);
        }
    }

    /**
     * Retrieves the list of Oracle databases going through upgrade and updates their status
     * accordingly.
     */
    private void checkOracleUpgrades() {
        try {
            // Each Oracle database's name is upper-cased before the contains check, so only
            // upper-case entries in this list can match.
            List upgradedDbs = repoDao.getOracleDatabasesBeingUpgraded();
            boolean inUpgrade = !upgradedDbs.isEmpty();
            for (ManagedDatabase database : getManagedDatabases()) {
                if (database.getDatabaseType() == DatabaseType.ORACLE) {
                    // The previous flag is read only to log transitions: upgrade detected when the
                    // flag turns on, mapping completed when it turns off. The flag itself is
                    // written on every pass.
                    boolean previousValue = database.isOracleUpgradeInProcess();
                    boolean currentValue =
                            inUpgrade && upgradedDbs.contains(database.getName().toUpperCase());
                    if (LOGGER.isInfoEnabled()) {
                        if (currentValue && !previousValue) {
                            LOGGER.info(
                                    "Oracle upgrade detected for database {} ({}) in Repository {}",
                                    database.getName(), database.getId(), name);
                        } else if (!currentValue && previousValue) {
                            LOGGER.info(
                                    "Oracle upgrade mapping completed for database {} ({}) in Repository {}",
                                    database.getName(), database.getId(), name);
                        }
                    }

                    // flag database as upgrading
                    database.setOracleUpgradeInProcess(currentValue);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Error checking for Oracle Upgrades in Repository {}", name, e);
        }
    }

    /**
     * Retrieves the running monitors for this Repository and updates the monitoring status of its
     * databases.
     *
     */
    void refreshMonitoringStatus() {
        try {
            Map monitoringStatus = monitoringDao.getRunningMonitors();

            databaseManager.updateMonitorStatus(monitoringStatus);
        } catch (Exception e) {
            LOGGER.warn("Error refreshing monitoring status for Repository {}", name, e);
        }
    }

    /**
     * Loads the repository edition, from the stored parameter unless a lookup is forced, and
     * stores it in the parameter if it was looked up.
     *
     * @param forceLookup
     *        whether to look the edition up in the repository regardless of the stored parameter
     */
    private void loadRepositoryEdition(boolean forceLookup) {
        // When forced, as startup does, it always queries the DAO and stores any non-null result.
        // When not forced, it reads REPO_EDITION first and only queries the DAO when that value is
        // null, writing the looked-up value back in that case. An existing stored value is neither
        // replaced nor rewritten. Either way, repositoryEdition ends up with the value used,
        // possibly null.
        String edition = null;
        boolean hasExistingEdition = false;
        if (!forceLookup) {
            edition = parameterService.getRepositoryParameterValue(Parameter.REPO_EDITION)
                    .getValue();
            hasExistingEdition = edition != null;
        }
        if (edition == null) {
            edition = repoDao.getRepositoryEdition();
        }

        if (forceLookup || (!forceLookup && !hasExistingEdition)) {
            if (edition != null) {
                parameterService.updateRepositoryParameterValue(Parameter.REPO_EDITION,
                        ParameterValue.createStringValue(edition));
            }
        }

        repositoryEdition = edition;
    }

    /**
     * Returns the privilege evaluator for the user behind the specified Repository access, either
     * as a repository user or through the user's groups.
     *
     * @param repo
     *        Repository access of the user
     */
    private PrivilegeEvaluator getAccessContext(Repository repo) {
        // The cast requires the Repository to be a ManagedRepositoryFacade, as built by
        // createUserAccess and createAuthenticatedAccess; any other implementation throws
        // ClassCastException.
        AuthenticatedUserProperties auth =
                ((ManagedRepositoryFacade) repo).getAuthenticatedUserProperties();
        // A non-null user id means a repository user. The evaluator is built even when the
        // registry no longer has that user, in which case it receives null.
        if (auth.isRepositoryUser()) {
            RepositoryUser repositoryUser = userManager.getRepositoryUserById(auth.userId);
            return new PrivilegeEvaluator(repositoryUser);
        } else {
            List<RepositoryUserGroup> groups = new ArrayList<>();
            // Group keys unknown to the registry are skipped, so a caller whose groups were all
            // removed gets an evaluator over an empty list.
            for (String gk : auth.groupKeys) {
                RepositoryUserGroup group = userManager.getRepositoryUserGroupByGroupKey(gk);
                if (group != null) {
                    groups.add(group);
                }
            }
            return new PrivilegeEvaluator(groups);
        }
    }


    /**
     * Stores credentials for the specified database.
     *
     * @param mdb
     *        database whose credentials are to be temporarily stored.
     * @param credential
     *        String array with the username in the zeroth component and password in the first
     *        component.
     */
    void setDatabaseCredentials(MonitoredDatabase mdb, String[] credential) {
        // Null removes any stored pair. Otherwise the array must hold the user name and then the
        // password; both are kept as char arrays under the database id, replacing any earlier pair
        // for that id.
        if (credential == null) {
            databaseCredentials.remove(mdb.getId());
        } else {
            char[][] credentials = new char[2][];
            credentials[0] = credential[0].toCharArray();
            credentials[1] = credential[1].toCharArray();

            databaseCredentials.put(mdb.getId(), credentials);
        }
    }

    /**
     * Retrieves credentials for the specified database.
     *
     * @param mdb
     *        database whose credential is provided.
     *
     * @return String array with the username in the zeroth component and the password in the first.
     *         This value should not be stored in memory longer than necessary.
     */
    String[] getDatabaseCredentials(MonitoredDatabase mdb) {
        // Builds new String objects from the stored char arrays on every call; null means no pair
        // is stored for this database.
        char[][] c = databaseCredentials.get(mdb.getId());

        if (c != null) {
            return new String[] {new String(c[0]), new String(c[1])};
        } else {
            return null;
        }
    }

    /**
     * Clears the stored database credentials and cleans up the managed databases.
     */
    void cleanUp() {
        // Credentials are cleared first, outside the try, so they are gone even if a database
        // clean-up fails. A failure stops the loop, so the databases after it are not cleaned.
        databaseCredentials.clear();

        try {
            ManagedDatabase[] databases = getManagedDatabases();
            for (ManagedDatabase database : databases) {
                database.cleanUp();
            }
        } catch (Exception e) {
            LOGGER.warn("Error running database clean up in Repository {}: {}", name, e);
        }
    }

    public boolean isHistoricalPlanCollectionEnabled() {
        return getRepositoryBooleanParameter(Parameter.PLAN_COLLECTION_ENABLED);
    }

    private void loadRepositoryDatabaseVersion() {
        try {
            // The lookup uses this repository's database type, so setDatabaseType has to run
            // before startup for a non-Oracle repository.
            this.repositoryDatabaseVersion = databaseVersionDao.getDatabaseVersion(dbType);
            LOGGER.info("Repository Database [type={}, version={}]", dbType,
                    repositoryDatabaseVersion.getVersionString());
        } catch (Exception e) {
            LOGGER.warn("Error retrieving repository database version [repo={}]: {}", name, e);
        }
    }

    DatabaseVersion getRepositoryDatabaseVersion() {
        return repositoryDatabaseVersion;
    }

    /**
     * Retrieves the GMT repository time and uses it to set the state of this Repository's IDC.
     *
     */
    private void updateIdcStatus() {
        // Compares the repository's GMT time with the last heartbeat stored in PI_HEARTBEAT. With
        // the default 120000 ms timeout, a heartbeat at 1000000 and a repository time of 1150000
        // give a gap of 150000 > 120000, so the status becomes STALE and 150.0 seconds is logged.
        // A gap of 120000 or less sets VALID. A zero or negative heartbeat, or any exception,
        // leaves the status unchanged.
        ParameterValue heartbeat = null;

        try {
            heartbeat = parameterService.getRepositoryParameterValue(Parameter.PI_HEARTBEAT);

            long lastBeatTime = heartbeat.getLong();

            if (lastBeatTime > 0) {
                long gmtTime = -1;

                try {
                    gmtTime = repoDao.getGMTRepositoryTime();
                } catch (Exception e) {
                    LOGGER.warn("Error retrieving Repository time: {}", e.toString());
                    // Returns without touching idcStatus, so the previous status is kept when the
                    // repository time cannot be read.
                    return;
                }

                long duration = gmtTime - lastBeatTime;
                if (duration > idcHeartbeatTimeoutMillis) {
                    idcStatus = IDCStatus.STALE;

                    LOGGER.warn("IDC Heartbeat is stale - it has been {} seconds since the last one.",
                            duration / 1000d);
                } else {
                    idcStatus = IDCStatus.VALID;
                }
            } else {
                LOGGER.warn("Cannot update IDC Status: PI_HEARTBEAT entry in CONPRM table does not exist");
            }
        } catch (Exception e) {
            LOGGER.warn("Error processing IDC heartbeat for Repository [CONPRM.PI_HEARTBEAT={}]:{}", heartbeat, e);
        }
    }

    /**
     * Retrieves the version of this Repository.
     *
     */
    private int getRepositoryVersion() {
        try {
            return repoDao.getArtifactVersion(RepositoryVersionedArtifact.SCHEMA_VERSION);
        } catch (Exception e) {
            LOGGER.error("Error in getting Repository Version [repo={}]: {}", name, e);
        }

        // 0 stands for an unknown schema version after a failed lookup.
        return 0;
    }

    RepositoryArtifact[] getRepositoryArtifacts() {
        // Copies the current map values into a new array; the order follows the HashMap and is not
        // defined.
        return artifactVersions.values().toArray(new RepositoryArtifact[artifactVersions.size()]);
    }

    RepositoryArtifact getRepositoryArtifact(RepositoryVersionedArtifact artifact) {
        return artifactVersions.get(artifact);
    }

    int getArtifactVersion(RepositoryVersionedArtifact artifact) {
        RepositoryArtifact artifactVersion = artifactVersions.get(artifact);
        // 0 when the artifact has no loaded version, which includes every artifact before startup,
        // because the map starts empty.
        return artifactVersion != null ? artifactVersion.getVersion() : 0;
    }

    /**
     * Returns whether the IDC schema is valid.
     *
     */
    boolean isSchemaValid() {
        return repoDao.isSchemaValid();
    }

    /**
     * Returns whether a user group with the specified group key exists.
     *
     * @param groupKey
     *        key of the user group
     */
    boolean hasUserGroup(String groupKey) {
        return userManager.getRepositoryUserGroupByGroupKey(groupKey) != null;
    }

    RepositoryUser getRepositoryUserByName(String username) {
        return userManager.getRepositoryUserByName(username);
    }

    RepositoryUser findRepositoryUser(String lookupKey) {
        return userManager.getRepositoryUserByGuid(lookupKey);
    }

    public RepositoryUser getRepositoryUserById(String id) {
        return userManager.getRepositoryUserById(id);
    }

    /**
     * Null for group-based callers and for a user id the registry no longer knows.
     */
    public String getRepositoryUserId(Repository repo) {
        AuthenticatedUserProperties auth =
                ((ManagedRepositoryFacade) repo).getAuthenticatedUserProperties();
        if (auth.isRepositoryUser()) {
            RepositoryUser user = userManager.getRepositoryUserById(auth.userId);
            if (user != null) {
                return user.getId();
            }
        }
        return null;
    }

    /**
     * For a repository user, the current registry name overwrites the name cached in the access
     * properties, so a renamed user is reported under the new name. Group-based callers get the
     * name captured at authentication.
     */
    String getRepositoryUserName(Repository repo) {
        AuthenticatedUserProperties auth =
                ((ManagedRepositoryFacade) repo).getAuthenticatedUserProperties();
        if (auth.isRepositoryUser()) {
            RepositoryUser user = userManager.getRepositoryUserById(auth.userId);
            if (user == null) {
                return null;
            } else {
                auth.userName = user.getName();
            }
        }
        return auth.userName;
    }

    /**
     * Authenticates a RepositoryUser belonging to this Repository.
     * <p>
     * Authentication is carried out against only the Repository password value.
     *
     * @param username
     * @param password
     * @return RepositoryUser with matching Repository credentials.
     */
    RepositoryUser authenticateRepositoryUser(String username, String password) {
        // Null means the name is unknown or the password does not match.
        RepositoryUser user = userManager.getRepositoryUserByName(username);

        if (user != null) {
            if (password.equalsIgnoreCase(user.getPassword())) {
                return user;
            }
        }

        return null;
    }

    /**
     * Returns the lookup key for this RepositoryUser.
     *
     * @param user
     *        RepositoryUser whose lookup key is returned.
     */
    String getRepositoryUserLookupKey(RepositoryUser user) {
        // The lookup key is the user's GUID from the registry, and findRepositoryUser resolves it
        // back to the user.
        return userManager.getGuidByUserId(user.getId());
    }

    /**
     * Returns the collection of Repository users belonging to this Repository.
     *
     */
    public List<RepositoryUser> getRepositoryUsers() {
        return userManager.getRepositoryUsers();
    }

    /**
     * Returns the collection of Repository user groups belonging to this Repository.
     *
     */
    public List<RepositoryUserGroup> getRepositoryUserGroups() {
        return userManager.getRepositoryUserGroups();
    }

    /**
     * Returns the RepositoryUserGroup whose identifier matches the specified key.
     *
     */
    public RepositoryUserGroup getRepositoryUserGroupById(String id) {
        return userManager.getRepositoryUserGroupById(id);
    }

    /**
     * Returns the identifier of this Repository entry.
     */
    String getId() {
        return id;
    }

    /**
     * Returns the GUID of this Repository.
     */
    String getGuid() {
        return guid;
    }

    /**
     * Assigns the GUID of this Repository.
     */
    void setGuid(String guid) {
        this.guid = guid;
    }

    DatabaseType getDatabaseType() {
        return dbType;
    }

    void setDatabaseType(String type) {
        this.dbType = DatabaseType.fromString(type);
    }

    IDCStatus getIDCStatus() {
        return idcStatus;
    }

    public String getOwner() {
        return owner;
    }

    void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Kept as a char array until init hands it to the user registry and drops this field.
     */
    void setPassword(String password) {
        this.password = password.toCharArray();
    }

    /**
     * Returns the name of this Repository.
     */
    String getName() {
        return name;
    }

    /**
     * Sets the name of this Repository.
     */
    void setName(String name) {
        this.name = name;
    }

    String getRepositoryEdition() {
        return repositoryEdition;
    }

    @Override
    public String toString() {
        return "ManagedRepository [" + name + "]";
    }

    ConnectionProperties getConnectionProperties() {
        return connectionProperties;
    }

    void setConnectionProperties(ConnectionProperties connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    public void setRepositoryProperties(com.zaltadex.idc.repo.RepositoryProperties didcProperties) {
        this.repositoryProperties = didcProperties;
    }

    /**
     * Returns the access context for the specified RepositoryUser.
     *
     * @param user
     *        instance of {@link RepositoryUser}
     *
     * @return interface through which this Repository may be accessed on behalf of the specified
     *         user.
     *
     */
    Repository createUserAccess(RepositoryUser user) {
        // Builds the access context from the user id alone, so the caller counts as a repository
        // user as long as that id is not null.
        return new ManagedRepositoryFacade(this, new AuthenticatedUserProperties(user.getId()));
    }

    /**
     * Returns the access context for authenticated RepositoryUser transaction.
     *
     * @param userDetails
     *        details of the authenticated user
     * @return interface through which this Repository may be accessed on behalf of the specified
     *         user.
     *
     * @throws RepositoryAccessException
     *         if the associated repository user does not exist or none of the user's groups is
     *         registered
     */
    Repository createAuthenticatedAccess(RepositoryManager.RepositoryUserDetails userDetails)
            throws RepositoryAccessException {
        // A repository user must still exist in the registry, and other callers need at least one
        // group key the registry knows. These checks run only here. Later requests through the
        // facade look the user or groups up again against the registry at that time.
        if (userDetails.isRepositoryUser()) {
            String userId = String.valueOf(userDetails.getId());

            if (userManager.getRepositoryUserById(userId) == null) {
                throw new UnknownRepositoryUserException(userId, userDetails.getUsername());
            }
        } else {
            if (!userManager.hasAnyGroupWithKey(userDetails.getGroups())) {
                throw new NoMatchingGroupsFoundException(userDetails.getUsername());
            }
        }
        return new ManagedRepositoryFacade(this, new AuthenticatedUserProperties(userDetails));
    }

    /**
     * Returns all monitored databases sorted by name if the specified user can manage users,
     * an empty array otherwise.
     *
     * @param repo
     *        Repository access of the user
     *
     * @return array of {@link MonitoredDatabase}.
     *
     */
    MonitoredDatabase[] getMonitoredDatabasesForUser(Repository repo) {
        // Users who can manage users see every database, sorted by name, with no per-database
        // privilege check; everyone else gets an empty array.
        if (repo.canManageUsers()) {
            return Arrays.stream(getManagedDatabases()).map(pdb -> {
                return pdb.getMonitoredDatabase(repo);
            }).sorted(Comparator.comparing(MonitoredDatabase::getName))
                    .toArray(MonitoredDatabase[]::new);
        } else {
            return new MonitoredDatabase[0];
        }
    }

    /**
     * Returns the collection of monitored databases viewable to the specified user.
     *
     * @param repo
     *        Repository access of the user
     *
     * @return array of {@link MonitoredDatabase}.
     *
     */
    MonitoredDatabase[] getViewableDatabases(Repository repo) {
        PrivilegeEvaluator access = getAccessContext(repo);

        // The TreeSet orders results by MonitoredDatabase's natural ordering and drops entries
        // that compare as equal.
        Set<MonitoredDatabase> managedDatabases = new TreeSet<>();
        for (ManagedDatabase pdb : getManagedDatabases()) {
            if (checkDatabasePrivilege(access, pdb.getId(), IgnitePrivilege.VIEW_DB_PERF_DATA)) {
                managedDatabases.add(pdb.getMonitoredDatabase(repo));
            }
        }

        if (!managedDatabases.isEmpty()) {
            return managedDatabases.toArray(new MonitoredDatabase[managedDatabases.size()]);
        } else {
            return new MonitoredDatabase[0];
        }
    }

    /**
     * Uses the access of the Repository the group was created for. It keeps only the group's
     * databases that this caller may view, ordered by the TreeSet as in getViewableDatabases.
     */
    MonitoredDatabase[] getDatabasesForGroup(DatabaseGroup group) {
        Repository repo = group.getRepository();
        PrivilegeEvaluator access = getAccessContext(repo);

        final ManagedDatabase[] groupDatabases =
                databaseManager.getGroup(group.getId()).getDatabases();

        Set<MonitoredDatabase> managedDatabases = new TreeSet<>();
        for (ManagedDatabase pdb : groupDatabases) {
            if (checkDatabasePrivilege(access, pdb.getId(), IgnitePrivilege.VIEW_DB_PERF_DATA)) {
                managedDatabases.add(pdb.getMonitoredDatabase(repo));
            }
        }

        if (!managedDatabases.isEmpty()) {
            return managedDatabases.toArray(new MonitoredDatabase[managedDatabases.size()]);
        } else {
            return new MonitoredDatabase[0];
        }
    }

    /**
     * Returns the collection of database groups viewable to the specified user.
     *
     * @param repo
     *        Repository access of the user
     *
     * @return collection of database groups
     */
    DatabaseGroup[] getDatabaseGroupsForUser(Repository repo) {
        // Administrators get every group. Other callers get only groups holding at least one
        // database they may view. anyMatch is false on an empty stream, so an empty group is never
        // shown to them.
        Stream<ManagedDatabaseGroup> groups = Arrays.stream(databaseManager.getGroups());

        if (!repo.getIsRepositoryAdministrator()) {
            PrivilegeEvaluator access = getAccessContext(repo);

            groups = groups.filter(group -> {
                return Arrays.stream(group.getDatabases())
                        .anyMatch(pdb -> checkDatabasePrivilege(access, pdb.getId(),
                                IgnitePrivilege.VIEW_DB_PERF_DATA));
            });
        }

        // Each remaining group becomes a DatabaseGroup bound to this caller's access, in the
        // registry's group order.
        return groups.map(group -> {
            return group.createGroup(repo);
        }).toArray(DatabaseGroup[]::new);
    }

    /**
     * Returns the collection of managed databases.
     *
     */
    ManagedDatabase[] getManagedDatabases() {
        return databaseManager.getDatabases();
    }

    ManagedDatabase getManagedDatabase(Integer id) {
        return databaseManager.getDatabaseById(id);
    }

    boolean hasDatabase(Integer dbId) {
        return databaseManager.containsDatabase(dbId);
    }

    /**
     * Returns whether the specified database exists and is viewable by the specified user.
     *
     * @param repo
     *        Repository access of the user
     * @param dbId
     *        database ID
     *
     */
    boolean canViewDatabase(Repository repo, Integer dbId) {
        // Unknown ids return false before any access evaluator is built.
        if (hasDatabase(dbId)) {
            return checkDatabasePrivilege(getAccessContext(repo), dbId, IgnitePrivilege.VIEW_DB_PERF_DATA);
        }
        return false;
    }

    /**
     * Returns the monitored database whose ID matches the specified value and is accessible by the
     * specified user.
     *
     * @param repo
     *        Repository access of the user
     * @param dbId
     *        database ID
     *
     * @return an instance of {@link MonitoredDatabase}.
     *
     * @throws DatabaseNotFoundException
     *         database does not exist.
     * @throws UnauthorizedDatabaseAccessException
     *         database not accessible by user.
     *
     */
    MonitoredDatabase getDatabaseForUser(Repository repo, Integer dbId) {
        // Existence is checked before privilege, so an unknown id throws DatabaseNotFoundException
        // even for a caller with no access to anything.
        ManagedDatabase mdb = getManagedDatabase(dbId);

        if (mdb != null) {
            if (!checkDatabasePrivilege(getAccessContext(repo), dbId, IgnitePrivilege.VIEW_DB_PERF_DATA)) {
                throw new UnauthorizedDatabaseAccessException(repo.getUserName(), dbId, name);
            }

            return mdb.getMonitoredDatabase(repo);
        } else {
            throw new DatabaseNotFoundException(Objects.toString(dbId, null));
        }
    }

    /**
     * Returns the monitored database whose name matches the specified value and is accessible by
     * the specified user.
     *
     * @param repo
     *        Repository access of the user
     * @param dbName
     *        database name
     *
     * @return an instance of {@link MonitoredDatabase}.
     *
     * @throws DatabaseNotFoundException
     *         database does not exist.
     * @throws UnauthorizedDatabaseAccessException
     *         database not accessible by user.
     *
     */
    MonitoredDatabase getDatabaseByNameForUser(Repository repo, String dbName) {
        // Looked up by name in the registry; the privilege check then uses the found database's
        // id.
        ManagedDatabase mdb = databaseManager.getDatabaseByName(dbName);

        if (mdb != null) {
            if (!checkDatabasePrivilege(getAccessContext(repo), mdb.getId(), IgnitePrivilege.VIEW_DB_PERF_DATA)) {
                throw new UnauthorizedDatabaseAccessException(repo.getUserName(), mdb.getId(),
                        name);
            }

            return mdb.getMonitoredDatabase(repo);
        } else {
            throw new DatabaseNotFoundException(dbName);
        }
    }

    /**
     * Returns a data source for the database.
     *
     * @param repo
     *        Repository access of the user
     * @param databaseId
     *        ID of the database
     * @param databaseName
     *        database name to connect to, if not empty
     * @return database data source
     * @throws DatabaseNotFoundException
     *         in case of no such database with provided database ID
     */
    public MonitoredDatabaseSingleConnectionDataSource getDatabaseDatasource(Repository repo,
            Integer databaseId, String databaseName) {
        return getDatabaseDatasource(repo, databaseId, null, databaseName);
    }

    public MonitoredDatabaseSingleConnectionDataSource getDatabaseDatasource(Repository repo,
            Integer databaseId, String[] credential, String databaseName) {
        ManagedDatabase mdb = getManagedDatabase(databaseId);

        if (mdb != null) {
            MonitoredDatabase database = mdb.getMonitoredDatabase(repo);
            ConnectionProperties connectionPropertiesLoc = mdb.getConnectionProperties();

            // A null or empty name keeps the database name already in the connection properties.
            if (databaseName != null && !databaseName.isEmpty()) {
                connectionPropertiesLoc.setDatabaseName(databaseName);
            }

            // Without credentials, the two-argument utility overload is used. With credentials, a
            // supplier builds a new CredentialsImpl from the user name and a fresh char array of
            // the password each time it is called.
            return credential == null
                    ? JdbcConnectionUtils.getMonitoredDatabaseDataSource(database,
                            connectionPropertiesLoc)
                    : JdbcConnectionUtils.getMonitoredDatabaseDataSource(database,
                            connectionPropertiesLoc, () -> new CredentialsImpl(credential[0],
                                    credential[1].toCharArray()));
        } else {
            throw new DatabaseNotFoundException(Objects.toString(databaseId, null));
        }
    }

    public MonitoredDatabaseSingleConnectionDataSource getDatabaseDatasource(Repository repo,
            Integer databaseId, String[] credential) {
        return getDatabaseDatasource(repo, databaseId, credential, null);
    }

    /**
     * Returns whether the specified database is accessible by the user
     *
     * @param repo
     * @param key ID of the database
     * @return whether database is accessible by the user
     */
    public boolean getUsersDatabaseHasPrivilege(Repository repo, Integer key) {
        // Same privilege test as canViewDatabase but without checking that the database exists.
        return hasDatabasePrivilegeForUser(repo, key, IgnitePrivilege.VIEW_DB_PERF_DATA);
    }

    boolean hasDatabasePrivilegeForUser(Repository repo, Integer dbId,
            IgnitePrivilege privilege) {
        return checkDatabasePrivilege(getAccessContext(repo), dbId, privilege);
    }

    private boolean checkDatabasePrivilege(PrivilegeEvaluator access, Integer dbId,
            IgnitePrivilege privilege) {
        // The evaluator keys databases by id text; a null id is passed as null rather than the
        // text "null".
        return access.hasDatabasePrivilege(Objects.toString(dbId, null), privilege);
    }

    /**
     * Administrators always may; for anyone else access is allowed unless
     * RESTRICT_RTSESSIONS_TO_ADMINONLY is true.
     */
    boolean canViewRtSessions(Repository repo) {
        if (isRepositoryAdministrator(repo)) {
            return true;
        } else {
            return !getRepositoryBooleanParameter(Parameter.RESTRICT_RTSESSIONS_TO_ADMINONLY);
        }
    }

    /**
     * Returns the {@code DatabaseGroup} corresponding to the specified ID.
     *
     */
    DatabaseGroup getDatabaseGroupById(Repository repo, String id) {
        // Null for a null id or for an id with no group in the registry.
        if (id != null) {
            ManagedDatabaseGroup groups = databaseManager.getGroup(id);

            if (groups != null) {
                return groups.createGroup(repo);
            }
        }

        return null;
    }

    boolean isAlertingEnabled() {
        return getRepositoryBooleanParameter(Parameter.ALERTING_ENABLED);
    }

    boolean isOracleCdbAutoGroupEnabled() {
        return getRepositoryBooleanParameter(Parameter.ORACLE_CDB_AUTO_GROUP);
    }

    /**
     * Each call goes to the parameter service; no setting value is cached in this class.
     */
    private boolean getRepositoryBooleanParameter(Parameter parameter) {
        return parameterService.getRepositoryParameterValue(parameter).getBoolean();
    }

    AlertNotificationTrigger getDefaultAlertNotificationTrigger() {
        try {
            // Any exception from the parameter lookup or from parsing the stored text falls back
            // to the default trigger.
            return AlertNotificationTrigger.fromString(parameterService
                    .getRepositoryParameterValue(Parameter.ALERT_NOTIFICATION_TRIGGER).getString());
        } catch (Exception e) {
            return AlertNotificationTrigger.getDefaultTrigger();
        }
    }

    boolean isRepositoryAdministrator(Repository repo) {
        return getAccessContext(repo).isAdministrator();
    }

    boolean isRepositoryOwner2(Repository repo) {
        return getAccessContext(repo).isRepositoryOwner();
    }

    boolean canManageRepositoryUsers(Repository repo) {
        return getAccessContext(repo).isUserManager();
    }

    /**
     * True only for a user manager whose evaluator reports exactly one role;
     * canManageDatabasesAsUser applies the same single-role rule to read-only users.
     */
    boolean canManageUsersAndDatabases(Repository repo) {
        PrivilegeEvaluator p = getAccessContext(repo);
        return p.isUserManager() && p.hasSingleRole();
    }

    /**
     * Checks the whole registry rather than a caller: true when any user or group holds the user
     * manager role.
     */
    boolean hasUserManagerRole() {
        return userManager.hasUserOrGroupWithRole(IgniteRole.USER_MANAGER);
    }


    boolean canManageDatabasesAsUser(Repository repo) {
        PrivilegeEvaluator p = getAccessContext(repo);
        return p.isReadOnly() && p.hasSingleRole();
    }

    /**
     * The two view checks split non-administrators by the read-only flag, so at most one of them
     * is true for a caller.
     */
    boolean canViewAsNonAdminUser(Repository repo) {
        PrivilegeEvaluator p = getAccessContext(repo);
        return !p.isAdministrator() && p.isReadOnly();
    }

    boolean canViewAsBasicUser(Repository repo) {
        PrivilegeEvaluator p = getAccessContext(repo);
        return !p.isAdministrator() && !p.isReadOnly();
    }

    /**
     * Returns zero, one or two entries. Blank values are skipped, and the plain URL comes before
     * the secure one when both are set.
     */
    List<String> getRepositoryUrls() {
        List<String> urls = new ArrayList<>(2);

        // populate primary and secondary URLs in that order
        String repoUrl =
                parameterService.getRepositoryParameterValue(Parameter.IDC_WIZARD_URL).getString();
        if (StringUtils.hasText(repoUrl)) {
            urls.add(repoUrl);
        }

        String repoSecureUrl =
                parameterService.getRepositoryParameterValue(Parameter.IDC_WIZARD_SECURE_URL).getString();
        if (StringUtils.hasText(repoSecureUrl)) {
            urls.add(repoSecureUrl);
        }

        return urls;
    }

    /**
     * Repository-wide value; the overload taking a database reads the same parameter at database
     * level.
     */
    public int getMaximumItemsForTimeSeriesChart() {
        return parameterService
                .getRepositoryParameterValue(Parameter.NUMBER_OF_ITEMS_IN_TIMESERIES_CHARTS)
                .getInteger();
    }

    public int getMaximumItemsForTimeSeriesChart(MonitoredDatabase database) {
        return parameterService
                .getDatabaseParameterValue(database.getId(),
                        Parameter.NUMBER_OF_ITEMS_IN_TIMESERIES_CHARTS)
                .getInteger();
    }

    public int getMaximumItemsForDimensionChart() {
        return parameterService
                .getRepositoryParameterValue(Parameter.NUMBER_OF_ITEMS_IN_DIMENSION_CHARTS)
                .getInteger();
    }

    public int getMaximumItemsForDimensionChart(MonitoredDatabase database) {
        return parameterService
                .getDatabaseParameterValue(database.getId(),
                        Parameter.NUMBER_OF_ITEMS_IN_DIMENSION_CHARTS)
                .getInteger();
    }

    boolean isInBlackoutPeriod(MonitoredDatabase database) {
        return monitoringDao.isMonitorInBlackoutPeriod(database);
    }

    int getDefaultOffset() {
        return 0;
    }

    IgniteProduct getProductType() {
        return IgniteProduct.PERFORMANCE;
    }

    LicenseStatus getDatabaseLicenseStatus(ManagedDatabase database) {
        return licenseService.getDatabaseLicenseStatus(database.getDatabaseType(), database.getId());
    }

    /**
     * Fixed at 3 here, not read from any parameter.
     */
    int getRetryCount() {
        return 3;
    }

    boolean isDemoMode() {
        return demoMode;
    }

    boolean getDisplayOracleSqlId() {
        return getRepositoryBooleanParameter(Parameter.ORACLE_DISPLAY_SQL_ID);
    }

    /**
     * Reads the table info JSON last written to the diagnostics directory. If reading fails for
     * any reason, including a missing file, it queries the repository directly and starts a
     * separate thread to write the logs. That write is skipped if one began within the last ten
     * minutes. It then returns the fresh rows stamped with the current time.
     */
    public RepositoryTablesInfo getRepositoryTableInfo() {
        try {
            final String filename =
                    REPOSITORY_TABLES_INFO_FILE_BASE_NAME + ".json";
            return JSONUtils.readJsonFile(getDiagnosticsDirectory() + filename,
                    RepositoryTablesInfo.class);
        } catch (Exception e) {
            List<RepositoryTable> tableInfo =
                    repoDao.getRepositoryTableInfos(repositoryProperties);

            (new Thread(writeRepositoryTableInfoLog(tableInfo))).start();

            return new RepositoryTablesInfo(tableInfo, new Timestamp(System.currentTimeMillis()));
        }
    }

    /**
     * Built from the injected repository properties plus a live size query. SID and service name
     * are filled only for an Oracle repository, judged by the dpa DatabaseType enum rather than
     * the ignite type held in dbType.
     */
    public RepositoryInfo getRepositoryInfo() {
        RepositoryInfo info = new RepositoryInfo()
                .setHost(repositoryProperties.getHost())
                .setPort(repositoryProperties.getPort())
                .setSize(repoDao.getRepositorySize(repositoryProperties))
                .setType(repositoryProperties.getRepositoryDatabaseType().getName())
                .setVersion(repositoryProperties.getDatabaseVersion().getVersionString())
                .setName(repositoryProperties.getDatabaseName())
                .setDriverClassName(repositoryProperties.getConnectionProperties().getJdbcDriverClassName());

        if (repositoryProperties.getRepositoryDatabaseType()
                == com.telletix.dpa.database.domain.enums.DatabaseType.ORACLE) {
            info.setSid(repositoryProperties.getSID())
                    .setServiceName(repositoryProperties.getServiceName());
        }

        return info;
    }

    /**
     * Returns a task instead of writing, so the caller chooses the thread. The task skips when the
     * last write began 600000 ms or less ago: last write at 1000000 and a run at 1500000 gives
     * 500000, so it skips, while a run at 1700000 proceeds. compareAndSet lets only one racing
     * task write. The new time is stored before writing, so a failed write still blocks retries
     * for ten minutes.
     */
    public Runnable writeRepositoryInfoLog(RepositoryInfo info) {
        return () -> {
            long lastTime = lastRepositoryInfoLogTime.get();

            if (System.currentTimeMillis() - lastTime <= LOG_WRITE_INTERVAL_MILLIS) {
                return;
            }
            try {
                if (lastRepositoryInfoLogTime.compareAndSet(lastTime,
                        System.currentTimeMillis())) {
                    LocalDateTime now = LocalDateTime.now();

                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Write the Repository info to logs {}", now);
                    }
                    String dir = getDiagnosticsDirectory();

                    final String jsonFilename = REPOSITORY_INFO_FILE_BASE_NAME + ".json";
                    // The JSON form is written first and the readable text second, each to its own
                    // rollover file; an exception in the first skips the second.
                    FileUtils.writeTextToRolloverFile(dir + jsonFilename,
                            JSONUtils.getJSONStringFromObject(info),
                            LOG_ROLLOVER_FILE_COUNT);

                    final String logFilename = REPOSITORY_INFO_FILE_BASE_NAME + ".log";
                    FileUtils.writeTextToRolloverFile(dir + logFilename,
                            buildRepositoryInfoLogText(info, now),
                            LOG_ROLLOVER_FILE_COUNT);
                }
            } catch (Exception e) {
                LOGGER.error("Error occurred during writing Repository info to logs: ", e);
            }
        };
    }

    /**
     * Every label goes through StringUtils.leftPad with width 25 so the values start in one
     * column. The SID and service name lines are written for every repository type with whatever
     * the info holds, and the size line, in megabytes, has no trailing separator.
     */
    private String buildRepositoryInfoLogText(RepositoryInfo info, LocalDateTime now) {
        final int INDENT = 25;
        StringBuilder sb = new StringBuilder();
        sb.append("#### Repository Information written by DPA Server version [").append(IWC.getVersion())
                .append("] ####").append(System.lineSeparator());
        sb.append("#### Last updated: ")
                .append(DateTimeFormatter.ofPattern("MMMM d, yyyy h:mm a").format(now))
                .append(" ####").append(System.lineSeparator());

        sb.append(StringUtils.leftPad("Database name: ", INDENT))
                .append(info.getName()).append(System.lineSeparator());
        sb.append(StringUtils.leftPad("Type: ", INDENT))
                .append(info.getType()).append(System.lineSeparator());
        sb.append(StringUtils.leftPad("Version: ", INDENT))
                .append(info.getVersion()).append(System.lineSeparator());
        sb.append(StringUtils.leftPad("Driver: ", INDENT))
                .append(info.getDriverClassName()).append(System.lineSeparator());
        sb.append(StringUtils.leftPad("Host: ", INDENT))
                .append(info.getHost()).append(System.lineSeparator());
        sb.append(StringUtils.leftPad("Port: ", INDENT))
                .append(info.getPort()).append(System.lineSeparator());
        sb.append(StringUtils.leftPad("SID (Oracle): ", INDENT))
                .append(info.getSid()).append(System.lineSeparator());
        sb.append(StringUtils.leftPad("Service name (Oracle): ", INDENT))
                .append(info.getServiceName()).append(System.lineSeparator());
        sb.append(StringUtils.leftPad("Size: ", INDENT))
                .append(ByteUtils.formatMB(info.getSize()));

        return sb.toString();
    }

    /**
     * Same throttle and compareAndSet claim as writeRepositoryInfoLog, but on its own timestamp,
     * so the two logs are throttled independently. The timestamp just stored is read back for the
     * info object, so the file records when this write claimed its slot.
     */
    public Runnable writeRepositoryTableInfoLog(List<RepositoryTable> tableInfo) {
        return () -> {
            long lastTime = lastRepositoryTableInfoLogTime.get();

            if (System.currentTimeMillis() - lastTime <= LOG_WRITE_INTERVAL_MILLIS) {
                return;
            }
            try {
                if (lastRepositoryTableInfoLogTime.compareAndSet(lastTime,
                        System.currentTimeMillis())) {
                    Timestamp now = new Timestamp(lastRepositoryTableInfoLogTime.get());
                    RepositoryTablesInfo info = new RepositoryTablesInfo(tableInfo, now);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Write the Repository table info to logs {}", now);
                    }
                    String dir = getDiagnosticsDirectory();

                    final String jsonFilename = REPOSITORY_TABLES_INFO_FILE_BASE_NAME + ".json";
                    FileUtils.writeTextToRolloverFile(dir + jsonFilename,
                            JSONUtils.getJSONStringFromObject(info),
                            LOG_ROLLOVER_FILE_COUNT);

                    final String logFilename = REPOSITORY_TABLES_INFO_FILE_BASE_NAME + ".log";
                    FileUtils.writeTextToRolloverFile(dir + logFilename,
                            buildRepositoryTableInfoLogText(info),
                            LOG_ROLLOVER_FILE_COUNT);
                }
            } catch (Exception e) {
                LOGGER.error("Error occurred during writing Repository table info to logs: ", e);
            }
        };
    }

    /**
     * The name column is as wide as the longest table name plus 10, and size and rows get 30
     * characters each. A longest name of 12 characters gives WIDTH 22 and a dashed rule of 22 + 3
     * × 30 = 112 characters. With no tables, WIDTH is 10 and only the header lines and the rule
     * are written.
     */
    private String buildRepositoryTableInfoLogText(RepositoryTablesInfo info) {
        final int PADDING = 10;
        final int WIDTH = info.getRepositoryTables().stream()
                .map(RepositoryTable::getTableName).mapToInt(String::length).max()
                .orElse(0) + PADDING;
        final int SPAN = 30;
        StringBuilder sb = new StringBuilder();
        sb.append("#### Repository Information written by DPA Server version [").append(IWC.getVersion())
                .append("] ####").append(System.lineSeparator());
        sb.append("#### Last updated: ").append(info.getTimestampString()).append(" ####")
                .append(System.lineSeparator()).append(System.lineSeparator());

        sb.append(StringUtils.rightPad("Table name", WIDTH))
                .append(StringUtils.rightPad("Size", SPAN))
                .append(StringUtils.rightPad("Rows", SPAN))
                .append(System.lineSeparator());
        sb.append(IntStream.range(0, WIDTH + 3 * SPAN).mapToObj(i -> "-")
                .collect(Collectors.joining()))
                .append(System.lineSeparator());
        sb.append(info.getRepositoryTables().stream()
                .map(table -> StringUtils.rightPad(table.getTableName(), WIDTH)
                        + StringUtils.rightPad(ByteUtils.formatMB(table.getSize()), SPAN)
                        + StringUtils.rightPad(NumberUtils.formatNumber(table.getRows()), SPAN))
                .collect(Collectors.joining(System.lineSeparator())));

        return sb.toString();
    }

    /**
     * Runs both tasks on the calling thread. Both repository queries run before each task's
     * throttle check, so they happen even when the writes are then skipped.
     */
    public void writeAllRepositoryInfoLogs() {
        writeRepositoryInfoLog(getRepositoryInfo()).run();
        writeRepositoryTableInfoLog(repoDao.getRepositoryTableInfos(repositoryProperties)).run();
    }

    /**
     * Uses a diagnostics folder under the log directory and creates it only when it is missing. If
     * it is missing and cannot be created, files go to the log directory itself.
     */
    private String getDiagnosticsDirectory() {
        String mainLogDir = LoggingUtils.getLogsDirectoryPath();
        String diagLogDir = mainLogDir + "diagnostics" + File.separator;

        if (!FileUtils.isDirectory(diagLogDir) && !FileUtils.createDirectory(diagLogDir)) {
            LOGGER.warn("Could not create the diagnostic log directory [{}] setting the directory to [{}]",
                    diagLogDir, mainLogDir);
            return mainLogDir;
        }
        return diagLogDir;
    }

    /**
     * Identity carried by a ManagedRepositoryFacade. A non-null userId marks a repository user;
     * otherwise the group keys decide access. userName is set at authentication and can be
     * overwritten by getRepositoryUserName.
     */
    protected class AuthenticatedUserProperties {
        private String userId;
        private String userName;
        private List<String> groupKeys;

        private AuthenticatedUserProperties(String userId) {
            this.userId = userId;
        }

        private AuthenticatedUserProperties(Long userId) {
            this.userId = String.valueOf(userId);
        }

        private AuthenticatedUserProperties(RepositoryManager.RepositoryUserDetails userDetails) {
            if (userDetails.getId() != null) {
                this.userId = String.valueOf(userDetails.getId());
            }

            this.userName = userDetails.getUsername();
            // List.copyOf makes an unmodifiable snapshot and throws NullPointerException for a
            // null group list or null entries.
            this.groupKeys = List.copyOf(userDetails.getGroups());
        }

        private boolean isRepositoryUser() {
            return userId != null;
        }
    }

    /**
     * Marks both the time slices and the trend range of the published database as pending for the
     * next refresh. It also drops the day marker when the last refreshed day is before today and
     * the published slice, read in the system time zone, falls on today. Example: days last
     * refreshed yesterday and a slice published at 00:10 today, so the marker is removed and the
     * next refresh reloads days.
     */
    public void handlePublishJobEvent(PublishJobEvent event) {
        Integer databaseId = event.getDbId();
        timeSlicesRefreshPending.put(databaseId, Boolean.TRUE);
        trendRangeRefreshPending.put(databaseId, Boolean.TRUE);

        LocalDateTime publishedTimeSlice =
                LocalDateTime.ofInstant(event.getPublishedTimeSlice(), ZoneId.systemDefault());
        LocalDate lastRefreshedDay = lastRefreshedDays.get(databaseId);
        if (lastRefreshedDay != null && lastRefreshedDay.isBefore(LocalDate.now()) && publishedTimeSlice
                .toLocalDate().equals(LocalDate.now())) {
            lastRefreshedDays.remove(databaseId);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "Received tenMinuteDataSummarized notification for database id {} Current Time: {} {}, publishedTimeSliceDate: {}, publishedTimeSliceTime: {}, lastRefreshedDayDate: {}, refreshTrendRange: {}, refreshTimeSlices: {}",
                    new Object[] {databaseId, LocalDate.now(), LocalTime.now(),
                            publishedTimeSlice.toLocalDate(), publishedTimeSlice.toLocalTime(),
                            lastRefreshedDays.get(databaseId),
                            trendRangeRefreshPending.get(databaseId),
                            timeSlicesRefreshPending.get(databaseId)});
        }
    }

    /**
     * True when any of the user's group keys is known to the registry; createAuthenticatedAccess
     * makes the same check for group-based users.
     */
    boolean isSamlUserGroupRegisteredInDpa(IgniteUserDetails userDetails) {
        return userManager.hasAnyGroupWithKey(userDetails.getGroups());
    }

}
