/*
 * Serves a web-service endpoint over the monitoring repository that reports service properties,
 * summarizes monitored databases, searches them, issues user tokens and creates a new repository.
 * Most read paths start with getRepository, which fetches the repository, refuses service when
 * licenses are over-allocated, and turns every failure into a WebApplicationException.
 * getRepositorySummary walks every database group once to build per-type totals and alert counts,
 * and takes the warning and critical counts from a DashboardSummary. Search results are built per
 * database by createDatabaseSummary, which maps alarm levels and alert states to the model's
 * status enums. Repository creation checks that no repository exists yet, converts the typed
 * request properties into RepositoryCreationProperties, and hands them to the creation service.
 * The collaborators are injected through setters, and the service-properties list is cached in a
 * field after the first call.
 */
package com.zaltadex.iwc.webservice.server;

import com.zaltadex.central.util.CentralUtils;
import com.zaltadex.idc.wizard.domain.RepositoryCreationException;
import com.zaltadex.idc.wizard.domain.RepositoryCreationProperties;
import com.zaltadex.idc.wizard.services.RepositoryCreationService;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.security.CustomTokenProvider;
import com.zaltadex.iwc.security.CustomTokenUserHolder;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.IWC;
import com.zaltadex.iwc.waittime.meter.DatabaseMeterGroup;
import com.zaltadex.iwc.waittime.meter.MeterGroup;
import com.zaltadex.iwc.web.controller.main.DashboardSummary;
import com.zaltadex.iwc.web.controller.main.DisplayDatabaseGroup;
import com.zaltadex.iwc.web.controller.main.MainController;
import com.zaltadex.iwc.webservice.auth.CentralKeyStore;
import com.zaltadex.iwc.webservice.model.CentralRepositoryService;
import com.zaltadex.iwc.webservice.model.DatabaseSummaries;
import com.zaltadex.iwc.webservice.model.DatabaseSummary;
import com.zaltadex.iwc.webservice.model.NameValuePair;
import com.zaltadex.iwc.webservice.model.NameValuePairs;
import com.zaltadex.iwc.webservice.model.RepositorySummary;
import com.zaltadex.iwc.webservice.repo.RepositoryOperationResponse;
import com.zaltadex.iwc.webservice.repo.RepositoryProperties;
import com.zaltadex.iwc.webservice.repo.azuresqldb.AzureSqlDbRepositoryProperties;
import com.zaltadex.iwc.webservice.repo.mysql.MySQLRepositoryProperties;
import com.zaltadex.iwc.webservice.repo.oracle.OracleRepositoryProperties;
import com.zaltadex.iwc.webservice.repo.sqlserver.SqlServerRepositoryProperties;
import com.telletix.dpa.alert.domain.AlertStatus;
import com.telletix.dpa.alert.status.domain.AlertStatusCounts;

import java.security.Key;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.ext.MessageContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(endpointInterface = "com.zaltadex.iwc.webservice.model.CentralRepositoryService")
public class CentralRepositoryServiceImpl implements CentralRepositoryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CentralRepositoryServiceImpl.class);

    /**
     * Built lazily on the first getServiceProperties call and returned unchanged afterwards, so
     * the key strings and auth type reflect the state at that first call.
     */
    private NameValuePairs info;
    /**
     * The collaborators below are set only through the setters and are never null-checked here, so
     * each must be wired before any endpoint method that uses it is called.
     */
    private RepositoryManagementService repoMgmtService;
    private CentralKeyStore keyStore;
    private CustomTokenProvider centralAuthToken;
    private LicenseStateService licenseStateService;
    private RepositoryCreationService repoCreationService;
    /**
     * Injected by the JAX-RS runtime; decryptTokenRequest looks up the servlet request in it under
     * the key "HTTP.REQUEST".
     */
    @Context
    private MessageContext msgContext;

    public void setRepositoryManagementService(RepositoryManagementService repoMgmtService) {
        this.repoMgmtService = repoMgmtService;
    }

    @Override
    public void setRepositoryCreationService(RepositoryCreationService repoCreationService) {
        this.repoCreationService = repoCreationService;
    }

    public void setLicenseStateService(LicenseStateService licenseStateService) {
        this.licenseStateService = licenseStateService;
    }

    public void setCentralKeyStore(CentralKeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public void setCentralAuthToken(CustomTokenProvider centralAuthToken) {
        this.centralAuthToken = centralAuthToken;
    }

    /**
     * Builds the name/value list once and reuses it: product version, the key store's public key
     * and its hash, the cipher names clients are told to use, the LDAP domain, the auth type and
     * the protocol version constants inherited from the CentralRepositoryService interface.
     */
    @Override
    public NameValuePairs getServiceProperties() {
        if (null == info) {
            info = new NameValuePairs();
            info.add(new NameValuePair("ignite.version", IWC.getVersion()));
            String publicKeyString = this.keyStore.getPublicKeyString();
            info.add(new NameValuePair("public.key", publicKeyString));
            String publicKeyHash = this.keyStore.getPublicKeyHash();
            info.add(new NameValuePair("public.key.hash", publicKeyHash));
            info.add(new NameValuePair("secret.key.algorithm", "AES"));
            info.add(new NameValuePair("symmetric.cipher", "AES/CBC/PKCS7Padding"));
            info.add(new NameValuePair("asymmetric.cipher", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"));
            info.add(new NameValuePair("ldap.domain", SecurityUtils.getLdapBaseDnAsDomainName()));
            // May add a null value, because getAuthType returns null when LDAP is not enabled.
            info.add(new NameValuePair("auth.type", this.getAuthType()));
            info.add(new NameValuePair("repo.summary.version", REPOSITORY_SUMMARY_VERSION.toString()));
            info.add(new NameValuePair("search.version", SEARCH_VERSION.toString()));
            info.add(new NameValuePair("token.version", TOKEN_VERSION.toString()));
            info.add(new NameValuePair("ldap.info.version", SET_LDAP_INFORMATION.toString()));
        }

        return info;
    }

    /**
     * Summarizes the whole repository. Per-type totals, active counts, the anomaly flag and alert
     * counts come from one pass over every database, and the warning and critical counts come from
     * a DashboardSummary built over the same groups. When recordTypeString is non-empty, the
     * databases in that alarm level are attached as well. Throws with code 105 when no database
     * exists.
     */
    @Override
    public RepositorySummary getRepositorySummary(String recordTypeString) {
        LOGGER.trace("summary web service");

        final long startTime = System.currentTimeMillis();

        // Only ever 0 or 1; it records whether any database was seen, for the check after the
        // loop.
        int databasesCount = 0;

        RepositorySummary rci = null;

        // Throws a WebApplicationException on credential errors, other repository errors or
        // license over-allocation, so nothing below runs in those cases.
        Repository r = getRepository();
        if (r != null) {
            int oracle = 0;
            int oracleActive = 0;

            int sqlServer = 0;
            int sqlServerActive = 0;

            int azureSqlDb = 0;
            int azureSqlDbActive = 0;

            int azureSqlMI = 0;
            int azureSqlMIActive = 0;

            int sybase = 0;
            int sybaseActive = 0;

            int db2 = 0;
            int db2Active = 0;

            int mysql = 0;
            int mysqlActive = 0;

            int postgresql = 0;
            int postgresqlActive = 0;

            boolean isUsingAnomalyDetection = false;

            // Each group is wrapped in a DisplayDatabaseGroup with fixed sort arguments, only so
            // that DashboardSummary can compute the aggregate counts used further down.
            DatabaseGroup[] databaseGroups = r.getDatabaseGroups();
            List<DisplayDatabaseGroup> displayDatabaseGroups = new ArrayList<>();

            // alert counts indexed as broken, high, medium, low, info
            int[] alertCountsArr = new int[5];

            for (DatabaseGroup group : databaseGroups) {
                displayDatabaseGroups.add(
                        new DisplayDatabaseGroup(
                                group,
                                MainController.MainTableSortBy.CPU,
                                MainController.SortOrder.ASC,
                                IgniteProduct.PERFORMANCE
                        )
                );

                for (MonitoredDatabase mdb : group.getDatabases()) {

                    if (databasesCount == 0) {
                        databasesCount = 1;// at least one database is present
                    }

                    if (mdb.isUsingAnomalyDetection()) {
                        isUsingAnomalyDetection = true;
                    }

                    // Each recognised type bumps its total, and also its active count when the
                    // monitor status is RUNNING; a type with no case falls to default and adds to
                    // no per-type counter.
                    switch (mdb.getDatabaseType()) {

                        case ORACLE: {
                            oracle++;
                            if (mdb.getMonitorStatus() == MonitorStatus.RUNNING) {
                                oracleActive++;
                            }
                            break;
                        }

                        case SQLSERVER: {
                            sqlServer++;
                            if (mdb.getMonitorStatus() == MonitorStatus.RUNNING) {
                                sqlServerActive++;
                            }
                            break;
                        }

                        case AZURESQLDB: {
                            azureSqlDb++;
                            if (mdb.getMonitorStatus() == MonitorStatus.RUNNING) {
                                azureSqlDbActive++;
                            }
                            break;
                        }

                        case AZURESQLMI: {
                            azureSqlMI++;
                            if (mdb.getMonitorStatus() == MonitorStatus.RUNNING) {
                                azureSqlMIActive++;
                            }
                            break;
                        }

                        case SYBASE: {
                            sybase++;
                            if (mdb.getMonitorStatus() == MonitorStatus.RUNNING) {
                                sybaseActive++;
                            }
                            break;
                        }

                        case DB2: {
                            db2++;
                            if (mdb.getMonitorStatus() == MonitorStatus.RUNNING) {
                                db2Active++;
                            }
                            break;
                        }

                        case MYSQL: {
                            mysql++;
                            if (mdb.getMonitorStatus() == MonitorStatus.RUNNING) {
                                mysqlActive++;
                            }
                            break;
                        }

                        case POSTGRESQL: {
                            postgresql++;
                            if (mdb.getMonitorStatus() == MonitorStatus.RUNNING) {
                                postgresqlActive++;
                            }
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    // Adds the size of each status's set to the matching slot. For example, a
                    // database with BROKEN mapped to two entries and INFO to one adds 2 to slot 0
                    // and 1 to slot 4.
                    AlertStatusCounts alertStatusCounts = mdb.getAlertStatus();

                    if (alertStatusCounts != null) {
                        for (Map.Entry<AlertStatus, Set<String>> entry : alertStatusCounts.getStatuses().entrySet()) {
                            int count = entry.getValue().size();

                            switch (entry.getKey()) {
                                case BROKEN: {
                                    alertCountsArr[0] += count;
                                    break;
                                }
                                case HIGH: {
                                    alertCountsArr[1] += count;
                                    break;
                                }
                                case MEDIUM: {
                                    alertCountsArr[2] += count;
                                    break;
                                }
                                case LOW: {
                                    alertCountsArr[3] += count;
                                    break;
                                }
                                case INFO: {
                                    alertCountsArr[4] += count;
                                    break;
                                }
                                default:
                                    break;
                            }

                        }

                    }
                }
            }

            // The counts set from here on come from the dashboard aggregation, not from the loop
            // above, except the anomaly flag and the alert array.
            DashboardSummary dashSummary = new DashboardSummary(displayDatabaseGroups);

            rci = new RepositorySummary();
            rci.setIgniteVersion(IWC.getVersion());
            rci.setDatabases(dashSummary.getTotalDbCount());
            rci.setRunning(dashSummary.getTotalMonitoringCount());
            // Wait time is the sum of both severities, e.g. 3 warning plus 2 critical databases
            // gives 5.
            rci.setWaitTime(dashSummary.getWaitTimeWarningCount() + dashSummary.getWaitTimeCriticalCount());
            rci.setWaitTimeCriticalCount(dashSummary.getWaitTimeCriticalCount());
            rci.setWaitTimeWarningCount(dashSummary.getWaitTimeWarningCount());
            rci.setUsingAnomalyDetection(isUsingAnomalyDetection);
            rci.setQueryCriticalCount(dashSummary.getQueryCriticalCount());
            rci.setQueryWarningCount(dashSummary.getQueryWarningCount());
            rci.setTuningCriticalCount(dashSummary.getTuningCriticalCount());
            rci.setTuningWarningCount(dashSummary.getTuningWarningCount());
            rci.setCpuCriticalCount(dashSummary.getCpuCriticalCount());
            rci.setCpuWarningCount(dashSummary.getCpuWarningCount());
            rci.setMemCriticalCount(dashSummary.getMemCriticalCount());
            rci.setMemWarningCount(dashSummary.getMemWarningCount());
            rci.setDiskCriticalCount(dashSummary.getDiskCriticalCount());
            rci.setDiskWarningCount(dashSummary.getDiskWarningCount());
            rci.setSessCriticalCount(dashSummary.getSessCriticalCount());
            rci.setSessWarningCount(dashSummary.getSessWarningCount());
            rci.setAvGroupsCriticalCount(dashSummary.getAgNotHealthyCount());
            rci.setAvGroupsWarningCount(dashSummary.getAgPartiallyHealthyCount());
            rci.setAlerts(alertCountsArr);

            rci.setNetCriticalCount(dashSummary.getNetCriticalCount());
            rci.setNetWarningCount(dashSummary.getNetWarningCount());


            // A type's fields are set only when at least one database of that type exists, so
            // absent types keep RepositorySummary's default values.
            if (oracle > 0) {
                rci.setOracleTotal(oracle);
                rci.setOracleActive(oracleActive);
            }

            if (sqlServer > 0) {
                rci.setSqlServerTotal(sqlServer);
                rci.setSqlServerActive(sqlServerActive);
            }

            if (azureSqlDb > 0) {
                rci.setAzureSqlDbTotal(azureSqlDb);
                rci.setAzureSqlDbActive(azureSqlDbActive);
            }

            if (azureSqlMI > 0) {
                rci.setAzureSqlMITotal(azureSqlMI);
                rci.setAzureSqlMIActive(azureSqlMIActive);
            }

            if (sybase > 0) {
                rci.setSybaseTotal(sybase);
                rci.setSybaseActive(sybaseActive);
            }

            if (db2 > 0) {
                rci.setDb2Total(db2);
                rci.setDb2Active(db2Active);
            }

            if (mysql > 0) {
                rci.setMySqlTotal(mysql);
                rci.setMySqlActive(mysqlActive);
            }

            if (postgresql > 0) {
                rci.setPostgreSqlTotal(postgresql);
                rci.setPostgreSqlActive(postgresqlActive);
            }

            // searchForProblemDatabase calls getRepository again, so the repository fetch and
            // license check run a second time for this request.
            if (!StringUtils.isEmpty(recordTypeString)) {
                rci.setDatabaseSummaries(searchForProblemDatabase(recordTypeString));
            }

        }

        // Also reached when the repository is null, because the counter then stays 0; the helper
        // throws, so a null summary is never returned.
        if (databasesCount == 0) {
            throwWebApplicationException("No monitored database instances available.", 105);
        }

        // r is non-null here, since a null repository already threw above; the elapsed time is a
        // difference of epoch milliseconds.
        if (LOGGER.isTraceEnabled()) {
            ZonedDateTime finishTime = ZonedDateTime.now();
            LOGGER.trace(
                    "getRepositorySummaryImpl- Calculation Time : getRepositorySummary({}) took {} milliseconds.",
                    r.getName(),
                    (finishTime.toInstant().toEpochMilli() - startTime)
            );
        }

        return rci;
    }

    /**
     * Returns databases filtered either by a case-insensitive name substring, optionally narrowed
     * by type, or, when no name is given, by exact type alone. The result is empty when the
     * repository is null or nothing matches.
     */
    @Override
    public DatabaseSummaries searchForDatabase(String nameString, String typeString) {

        DatabaseSummaries d = new DatabaseSummaries();
        d.setAlertsCompatibility(true);
        String compareName = null;
        boolean checkName = StringUtils.isNotEmpty(nameString);
        // includeDb treats a null or UNKNOWN parsed type as matching every type, but only on the
        // name path.
        DatabaseType checkType = DatabaseType.fromString(typeString);
        Repository r = getRepository();

        if (r != null) {
            DatabaseGroup[] databaseGroups = r.getDatabaseGroups();
            for (DatabaseGroup group : databaseGroups) {

                for (MonitoredDatabase mdb : group.getDatabases()) {

                    boolean add;

                    if (checkName) {
                        // The search term is lowercased once, on the first database examined, and
                        // reused for the rest.
                        if (null == compareName) {
                            compareName = nameString.toLowerCase();
                        }
                        // For example, the name "Prod" with an unrecognised type matches a
                        // database named "MyProdDb", because "myproddb" contains "prod".
                        add = mdb.getName().toLowerCase().contains(compareName) && includeDb(mdb, checkType);
                    } else {
                        // Without a name, a database matches only when its type is exactly the
                        // parsed value, so an unrecognised type string matches only databases
                        // whose type equals that parsed value.
                        add = (mdb.getDatabaseType() == checkType);
                    }

                    if (add) {
                        d.addDatabaseSummary(createDatabaseSummary(mdb));
                    }

                }

            }

        }

        return d;
    }

    /**
     * Returns the databases with an alarm at the requested level. An unrecognised level string
     * logs a warning and yields an empty list. Any exception, including the
     * WebApplicationException getRepository throws, is caught and logged, so callers get an empty
     * or partial list rather than an error.
     */
    @Override
    public DatabaseSummaries searchForProblemDatabase(String recordTypeString) {

        DatabaseSummaries d = new DatabaseSummaries();
        d.setAlertsCompatibility(true);
        AlarmLevel level = AlarmLevel.fromString(recordTypeString);
        if (AlarmLevel.UNKNOWN == level) {
            LOGGER.warn("Invalid alarm level provided [{}]", recordTypeString);
        } else {
            try {
                final Repository r = getRepository();
                if (r != null) {
                    DatabaseGroup[] dgs = r.getDatabaseGroups();
                    for (DatabaseGroup group : dgs) {
                        MonitoredDatabase[] mdbs = group.getDatabases();
                        for (MonitoredDatabase mdb : mdbs) {

                            if (hasAlarm(mdb, level)) {
                                d.addDatabaseSummary(createDatabaseSummary(mdb));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error gathering databases in alarm with level [{}]", recordTypeString, e);
            }
        }
        return d;
    }

    /**
     * Copies identity, type, version, wait time, alarm statuses, alert status, monitor status and
     * placement details of one database into a DatabaseSummary for search results.
     */
    private DatabaseSummary createDatabaseSummary(MonitoredDatabase mdb) {
        DatabaseSummary ds = new DatabaseSummary();
        ds.setInstanceName(mdb.getName());
        // The link is only a query-string fragment, described at getInstanceLink, not a full URL.
        ds.setInstanceLink(this.getInstanceLink(mdb));
        ds.setDatabaseType(mdb.getDatabaseType().toString());
        ds.setDatabaseTypeVersion(mdb.getDatabaseVersion().getRawVersionString());
        ds.setDatabaseDisplayString(mdb.getTypeDisplayString());
        ds.setWaitTime(this.getWaitTime(mdb));
        ds.setUsingAnomalyDetection(mdb.isUsingAnomalyDetection());

        // Each alarm level is translated by getStatusForAlarmLevel into the model's Status enum.
        ds.setQueryAdvice(getStatusForAlarmLevel(mdb.getPerformanceProblemAlarmLevel()));
        ds.setTuningAdvice(getStatusForAlarmLevel(mdb.getTuningAlarmLevel()));

        ds.setCpu(getStatusForAlarmLevel(mdb.getPerformanceAlarmLevelForCPU()));
        ds.setMemory(getStatusForAlarmLevel(mdb.getPerformanceAlarmLevelForMemory()));
        ds.setDisk(getStatusForAlarmLevel(mdb.getPerformanceAlarmLevelForDisk()));
        ds.setSessions(getStatusForAlarmLevel(mdb.getPerformanceAlarmLevelForSession()));

        ds.setNetwork(getStatusForAlarmLevel(mdb.getPerformanceAlarmLevelForNetwork()));

        // Only the highest alert status is reported per database; the per-status counts stay in
        // getRepositorySummary.
        ds.setAlerts(getAlertStatusForAlarmLevel(mdb.getAlertStatus()));
        ds.setMonitorStatus(mdb.getMonitorStatus().getId());
        // The virtual machine name is filled only for databases linked to one; otherwise the field
        // keeps its default.
        if (mdb.isLinkedToVirtualMachine()) {
            ds.setVirtualMachineName(mdb.getVirtualMachineName());
        }
        // Database name, container name and machine name are copied only when the database reports
        // itself as a pluggable database.
        if (mdb.isOraclePDBDatabase()) {
            ds.setOraclePDBDatabase(true);
            ds.setOracleDatabaseName(mdb.getOracleDatabaseName());
            ds.setOracleCdbName(mdb.getOracleCdbName());
            ds.setMachineName(mdb.getMachineName());
        }


        // The cloud flags are exclusive and checked in this order, so at most one is set. For the
        // first, host and port win, e.g. host "db1" with port 3306 gives "db1:3306", and the
        // instance name is used only when the host is empty.
        if (mdb.isAmazon()) {
            ds.setAmazonRdsDatabase(true);
            if (StringUtils.isNotEmpty(mdb.getHostName())) {
                ds.setAmazonRdsHost(mdb.getHostName() + ":" + mdb.getPort());
            } else if (StringUtils.isNotEmpty(mdb.getInstanceName())) {
                ds.setAmazonRdsInstance(mdb.getInstanceName());
            }
        } else if (mdb.isAzure()) {
            ds.setMicrosoftAzureDatabase(true);
        } else if (mdb.isGoogle()) {
            ds.setGoogleCloudDatabase(true);

        }

        // Both formatted times fall back to a formatted zero when the database has no meter group.
        ds.setFormattedWaitTime(getFormattedWaitTime(mdb));
        ds.setFormattedEndTime(getFormattedeEndTime(mdb));

        ds.setAgCluster(mdb.isAgCluster());

        ds.setAgHealthStatus(mdb.getAgHealthStatus());
        ds.setAgNameOnListener(mdb.getAgNameOnListener());
        ds.setAgListenerName(mdb.getAgListenerName());
        ds.setUsingPrimaryStatus(mdb.isUsingPrimaryStatus());

        return ds;
    }

    /**
     * True when any of the tuning, CPU, memory, disk, session or network levels matches the
     * requested level. Only if none does is the active meter group compared with MeterGroup.HIGH,
     * so a database whose group number exceeds HIGH's is also reported.
     */
    private boolean hasAlarm(MonitoredDatabase mdb, AlarmLevel checkType) {
        boolean hasAlarm = false;
        hasAlarm = isMatch(checkType, mdb.getTuningAlarmLevel())
                || isMatch(checkType, mdb.getPerformanceAlarmLevelForCPU())
                || isMatch(checkType, mdb.getPerformanceAlarmLevelForMemory())
                || isMatch(checkType, mdb.getPerformanceAlarmLevelForDisk())
                || isMatch(checkType, mdb.getPerformanceAlarmLevelForSession())
                || isMatch(checkType, mdb.getPerformanceAlarmLevelForNetwork());

        if (!hasAlarm) {
            // A database without an active meter group reads as the DOWN group value.
            final int averageActiveDB = getMeterGroupValue(mdb);

            hasAlarm = (averageActiveDB > MeterGroup.HIGH.getGroup());
        }

        return hasAlarm;
    }

    /**
     * Levels such as NONE, FREEWARE or UNKNOWN never match. For the other levels the result
     * depends on comparing their severity order with that of the requested level.
     */
    private boolean isMatch(AlarmLevel checkType, AlarmLevel level) {
        // Only return a match for NORMAL-or-worse levels
        if (level != AlarmLevel.NORMAL && level != AlarmLevel.WARNING && level != AlarmLevel.CRITICAL) {
            return false;
        }

        return level.getSeverityOrder() <= checkType.getSeverityOrder();
    }

    /**
     * Ignores its argument and always reports success.
     */
    @Override
    @Deprecated
    public Boolean setCentralLdap(String ldapInfoString) {
        return Boolean.TRUE;
    }

    /**
     * Accepts the hash and does nothing with it.
     */
    @Override
    public void setCentralLdapInfo(String hash) {
    }

    /**
     * Issues a token only for an authenticated user whose encrypted request decrypts. It returns
     * null when there are no user details or when decryption fails, and otherwise binds the user
     * details and the decrypted unique id into the token.
     */
    @Override
    public String createTokenForUser(String requestInfo) {
        String token = null;
        IgniteUserDetails userDetails = SecurityUtils.getIgniteUserDetails();
        if (null != userDetails) {
            String uniqueId = decryptTokenRequest(requestInfo);
            LOGGER.trace("tokenRequest Save 1: {}", requestInfo);
            LOGGER.trace("tokenRequest Save 2: {}", uniqueId);
            if (null == uniqueId) {
                LOGGER.warn("Token request could not be decrypted; no token issued.");
                return null;
            }
            CustomTokenUserHolder tokenObj = new CustomTokenUserHolder(userDetails, uniqueId);
            token = this.centralAuthToken.getTokenForUser(tokenObj);
        }
        return token;
    }

    /**
     * The decryption key comes from the "CNF-PK2" header of the current servlet request; when no
     * request is available in the message context, the key store's shared secret is used instead.
     */
    private String decryptTokenRequest(String requestInfo) {
        String uniqueId = null;
        HttpServletRequest request = (HttpServletRequest) this.msgContext.get("HTTP.REQUEST");
        if (null != request) {
            String secretKeyVal = request.getHeader("CNF-PK2");
            uniqueId = this.decrypt(requestInfo, secretKeyVal);
        } else {
            String secretKeyVal = this.keyStore.getSecretSharedKey();
            uniqueId = this.decrypt(requestInfo, secretKeyVal);
        }
        return uniqueId;
    }

    /**
     * The key store turns the key string into a Key and then decrypts; any exception along the way
     * is logged and yields null, which createTokenForUser treats as no token.
     */
    private String decrypt(String requestInfo, String secretKeyVal) {
        String uniqueId = null;
        try {
            Key secretKeyObj = this.keyStore.getSecretKey(secretKeyVal);
            uniqueId = this.keyStore.decrypt(secretKeyObj, requestInfo);
        } catch (Exception e) {
            LOGGER.warn("Unable to decrypt token request", e);
            uniqueId = null;
        }
        return uniqueId;
    }

    /**
     * The reported wait time is the meter group number, not a duration.
     */
    private Integer getWaitTime(MonitoredDatabase db) {
        return getMeterGroupValue(db);
    }

    /**
     * Returns the meter group's formatted wait time, or a formatted zero when the database has no
     * meter group.
     */
    private String getFormattedWaitTime(MonitoredDatabase db) {
        DatabaseMeterGroup dbmg = db.getDatabaseMeterGroup();
        if (null != dbmg) {
            return dbmg.getFormattedWaitTime();
        }
        return DateTimeUtils.formatTime(0f);
    }

    /**
     * Same fallback as getFormattedWaitTime, applied to the end time.
     */
    private String getFormattedeEndTime(MonitoredDatabase db) {
        DatabaseMeterGroup dbmg = db.getDatabaseMeterGroup();
        if (null != dbmg) {
            return dbmg.getFormattedEndTime();
        }
        return DateTimeUtils.formatTime(0f);
    }

    /**
     * For example, database id 42 not linked to a virtual machine gives "&db_id=42&pm=" followed
     * by the performance product code; a linked database gets only "&db_id=42".
     */
    private String getInstanceLink(MonitoredDatabase mdb) {
        StringBuilder sb = new StringBuilder();
        sb.append("&db_id=").append(mdb.getId());
        if (!mdb.isLinkedToVirtualMachine()) {
            sb.append("&pm=").append(IgniteProduct.PERFORMANCE.getCode());
        }
        return sb.toString();
    }

    /**
     * Only the name-search path uses this; a null or UNKNOWN type passes every database, and any
     * other type requires an exact match.
     */
    private boolean includeDb(MonitoredDatabase mdb, DatabaseType checkType) {
        boolean returnValue = false;
        if (null != checkType && DatabaseType.UNKNOWN != checkType) {
            returnValue = (mdb.getDatabaseType() == checkType);
        } else {
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * A null count object maps to UNKNOWN; otherwise the highest alert status is translated
     * one-to-one, and any status without a case also maps to UNKNOWN.
     */
    private DatabaseSummary.AlertStatus getAlertStatusForAlarmLevel(AlertStatusCounts alertStatusCounts) {
        if(alertStatusCounts == null) {
            return DatabaseSummary.AlertStatus.UNKNOWN;

        }

        AlertStatus status = alertStatusCounts.getHighestStatus();

        switch (status) {
            case BROKEN: {
                return DatabaseSummary.AlertStatus.BROKEN;
            }
            case HIGH: {
                return DatabaseSummary.AlertStatus.HIGH;
            }
            case MEDIUM: {
                return DatabaseSummary.AlertStatus.MEDIUM;
            }
            case LOW: {
                return DatabaseSummary.AlertStatus.LOW;
            }
            case INFO: {
                return DatabaseSummary.AlertStatus.INFO;
            }
            default: {
                return DatabaseSummary.AlertStatus.UNKNOWN;
            }
        }

    }

    /**
     * The switch has no default, so the return after it covers any enum value without a case and
     * lets the method compile.
     */
    private DatabaseSummary.Status getStatusForAlarmLevel(AlarmLevel level) {
        switch (level) {
            case NORMAL:
                return DatabaseSummary.Status.NORMAL;
            case WARNING:
                return DatabaseSummary.Status.WARNING;
            case CRITICAL:
                return DatabaseSummary.Status.CRITICAL;
            case NONE:
                return DatabaseSummary.Status.NONE;
            case FREEWARE:
                return DatabaseSummary.Status.FREEWARE;
            case UNKNOWN:
                return DatabaseSummary.Status.UNKNOWN;
        }

        return DatabaseSummary.Status.UNKNOWN;
    }

    /**
     * Fetches the repository, then refuses service with code 109 while any license is
     * over-allocated. Credential errors become code 100 and any other failure code 103, with the
     * cause's message appended. Every path that returns normally has passed the license check.
     */
    private Repository getRepository() {
        Repository r = null;

        try {
            r = repoMgmtService.getRepository();
            if (licenseStateService.getLicenseOverallocationExists()) {
                throwWebApplicationException("One or more licenses is currently over-allocated, central data collection is not supported.", 109);
            }
        } catch (WebApplicationException e) {
            throw e;
        } catch (InvalidRepositoryCredentialsException irce) {
            irce.printStackTrace();
            throwWebApplicationException("Invalid credentials provided.", 100);
        } catch (Exception ex) {
            throwWebApplicationException("Error getting Repository. " + ex.getMessage(), 103);
        }

        return r;
    }

    /**
     * Returns "AD" or "LDAP" when LDAP is enabled, depending on SecurityUtils.isAd, and null
     * otherwise.
     */
    private String getAuthType() {
        String authTypeVal = null;
        if (SecurityUtils.isLdapEnabled()) {
            if (SecurityUtils.isAd()) {
                authTypeVal = "AD";
            } else {
                authTypeVal = "LDAP";
            }
        }
        return authTypeVal;
    }

    /**
     * Always throws, with UNAUTHORIZED status for every error code passed in (100, 103, 105 and
     * 109); callers rely on it never returning.
     */
    private void throwWebApplicationException(String msg, int errorCode) {
        throw CentralUtils.getWebApplicationException(Response.Status.UNAUTHORIZED, msg, errorCode);
    }

    /**
     * The four typed endpoints differ only in parameter type, so each request body binds to its
     * own properties subclass before reaching the shared repositoryOperation.
     */
    @Override
    public RepositoryOperationResponse sqlServerRepositoryOperation(SqlServerRepositoryProperties repositoryProperties) {
        return repositoryOperation(repositoryProperties);
    }

    @Override
    public RepositoryOperationResponse oracleRepositoryOperation(OracleRepositoryProperties repositoryProperties) {
        return repositoryOperation(repositoryProperties);
    }

    @Override
    public RepositoryOperationResponse mysqlRepositoryOperation(MySQLRepositoryProperties repositoryProperties) {
        return repositoryOperation(repositoryProperties);
    }

    @Override
    public RepositoryOperationResponse azureSqlDbRepositoryOperation(AzureSqlDbRepositoryProperties repositoryProperties) {
        return repositoryOperation(repositoryProperties);
    }

    /**
     * Only the CREATE action is handled; any other action is logged and the caller gets a null
     * response.
     */
    private RepositoryOperationResponse repositoryOperation(RepositoryProperties properties) {
        RepositoryOperationResponse response = null;
        switch (properties.getAction()) {
            case CREATE: {
                response = createRepository(properties);
                break;
            }

            default: {
                LOGGER.info("Unrecognized repository operation.");
            }
        }

        return response;
    }

    /**
     * Creates the repository only while the setup state is NO_REPOSITORY; otherwise it fails with
     * a 400 JSON body. The properties subclass selects the converter, and a creation error is
     * rethrown as a 500 whose body carries the error message.
     */
    private RepositoryOperationResponse createRepository(RepositoryProperties repositoryProperties) {
        RepositoryOperationResponse response = new RepositoryOperationResponse(200, "DPA Respository successfully created.");

        if(repoCreationService.getIDCState() != IDCState.NO_REPOSITORY) {
            WebApplicationException wae = getWebApplicationException(Response.Status.BAD_REQUEST, "Repository already created", 400);
            throw wae;
        }

        RepositoryCreationProperties creationProps;
        // The instanceof checks run in order, and anything not matched falls to the final branch,
        // whose cast expects the Oracle properties type.
        if (repositoryProperties instanceof MySQLRepositoryProperties) {
            creationProps = getMySQLCreationProperties(repositoryProperties);
        } else if (repositoryProperties instanceof SqlServerRepositoryProperties) {
            creationProps = getSqlServerCreationProperties(repositoryProperties);
        } else if (repositoryProperties instanceof AzureSqlDbRepositoryProperties) {
            creationProps = getAzureSqlDbCreationProperties(repositoryProperties);
        } else {
            creationProps = getOracleCreationProperties(repositoryProperties);
        }

        LOGGER.debug("Creating Repository via RESTful API: {}", creationProps);

        try {
            repoCreationService.createRepository(creationProps, false);
        } catch (RepositoryCreationException rce) {
            response.setMessage(rce.getLocalizedMessage());
            WebApplicationException wae = getWebApplicationException(Response.Status.INTERNAL_SERVER_ERROR, rce.getLocalizedMessage(), 500);
            throw wae;
        }

        return response;
    }

    /**
     * Adds only the database name on top of the shared fields.
     */
    private RepositoryCreationProperties getMySQLCreationProperties(RepositoryProperties properties) {
        RepositoryCreationProperties creationProperties = getGenericCreationProperties(properties);

        MySQLRepositoryProperties mysqlProperties = (MySQLRepositoryProperties)properties;
        creationProperties.setDatabaseName(mysqlProperties.getDatabaseName());

        return creationProperties;
    }

    private RepositoryCreationProperties getSqlServerCreationProperties(RepositoryProperties properties) {
        RepositoryCreationProperties creationProperties = getGenericCreationProperties(properties);

        SqlServerRepositoryProperties sqlServerProperties = (SqlServerRepositoryProperties)properties;
        creationProperties.setDatabaseName(sqlServerProperties.getDatabaseName());

        // The SQL Server request also supplies the data and log file paths for the new database.
        creationProperties.setDataFilePath(sqlServerProperties.getDatabaseFileName());
        creationProperties.setLogFilePath(sqlServerProperties.getLogFileName());

        return creationProperties;
    }

    /**
     * Adds only the database name on top of the shared fields.
     */
    private RepositoryCreationProperties getAzureSqlDbCreationProperties(RepositoryProperties properties) {
        RepositoryCreationProperties creationProperties = getGenericCreationProperties(properties);

        AzureSqlDbRepositoryProperties azureProperties = (AzureSqlDbRepositoryProperties) properties;
        creationProperties.setDatabaseName(azureProperties.getDatabaseName());

        return creationProperties;
    }

    private RepositoryCreationProperties getOracleCreationProperties(RepositoryProperties properties) {
        RepositoryCreationProperties creationProperties = getGenericCreationProperties(properties);

        OracleRepositoryProperties oracleProperties = (OracleRepositoryProperties)properties;


        // The connection option decides which field receives the connection content: a service
        // name for DIRECT, a connect descriptor for TNSDESC, and a connect name shared by TNSNAME
        // and LDAPNAME.
        switch (oracleProperties.getConnectionOption()) {
            case DIRECT: {
                creationProperties.setOracleConnectionOption(oracleProperties.getConnectionOption().getAssignedName());
                creationProperties.setServiceName(oracleProperties.getConnectionContent());
                break;
            }
            case TNSDESC: {
                creationProperties.setOracleConnectionOption(oracleProperties.getConnectionOption().getAssignedName());
                creationProperties.setOracleConnectDescriptor(oracleProperties.getConnectionContent());
                break;
            }
            case TNSNAME:
            case LDAPNAME: {
                creationProperties.setOracleConnectionOption(oracleProperties.getConnectionOption().getAssignedName());
                creationProperties.setOracleConnectName(oracleProperties.getConnectionContent());
                break;
            }
            // Any other option leaves both the connection option and the connection content unset.
            default: {
                break;
            }
        }

        // Tablespace names are copied whatever connection option was chosen.
        creationProperties.setTablespaceName(oracleProperties.getTablespaceName());
        creationProperties.setTempTablespaceName(oracleProperties.getTempTablespaceName());

        return creationProperties;
    }

    /**
     * Copies the fields shared by all database types (type, host, port, admin and repository
     * credentials, contact details, repository state, JDBC and extra properties) into a new
     * creation object that each type-specific builder then extends.
     */
    private RepositoryCreationProperties getGenericCreationProperties(RepositoryProperties properties) {
        RepositoryCreationProperties creationProperties = new RepositoryCreationProperties();
        creationProperties.setDatabaseType(properties.getDatabaseType());

        creationProperties.setHost(properties.getHost());
        creationProperties.setPort(properties.getPort());
        
        creationProperties.setAdministratorUser(properties.getAdminUser());
        creationProperties.setAdministratorPassword(properties.getAdminPassword());
        creationProperties.setNewUser(properties.getCreateNewLogin());

        creationProperties.setRepositoryUser(properties.getRepositoryUser());
        creationProperties.setRepositoryPassword(properties.getRepositoryUserPassword());

        creationProperties.setContactName(properties.getContactName());
        creationProperties.setContactEmail(properties.getContactEmail());

        creationProperties.setRepositoryState(properties.getRepoState());

        creationProperties.setJdbcDriverProperties(properties.getJdbcUrlProperties());
        creationProperties.setAdditionalProperties(properties.getAdditionalProperties());
        creationProperties.setRepositoryParameters(properties.getRepositoryParameters());

        return creationProperties;
    }

    /**
     * Builds an exception whose response has the given HTTP status and a JSON
     * RepositoryOperationResponse body with the action code. This differs from
     * throwWebApplicationException, which delegates to CentralUtils with a fixed UNAUTHORIZED
     * status.
     */
    private WebApplicationException getWebApplicationException(Response.Status status, String errorMsg, int actionResultCode) {
        Response.ResponseBuilder rb = Response.status(status);
        rb.type(MediaType.APPLICATION_JSON);
        rb.entity(new RepositoryOperationResponse(actionResultCode, errorMsg));

        WebApplicationException wae = new WebApplicationException(rb.build());
        return wae;
    }

    /**
     * Returns the active meter group's number, or DOWN's number when the database has none; wait
     * time and the HIGH comparison in hasAlarm both use this value.
     */
    private int getMeterGroupValue(MonitoredDatabase db) {
        int groupVal = MeterGroup.DOWN.getGroup();
        if (null != db.getActiveMeterGroup()) {
            groupVal = db.getActiveMeterGroup().getGroup();
        }
        return groupVal;
    }
}
