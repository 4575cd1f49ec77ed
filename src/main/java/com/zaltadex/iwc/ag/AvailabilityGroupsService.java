/*
 * Serves availability-group summary and detail views for a monitored database and keeps a cache of
 * each database's worst AG health status. The cache is a static map guarded by a read/write lock.
 * It is filled from the repository DAO on first use while empty, and later changed by agUpdated,
 * which applies queued new data on a background daemon thread. Summary and detail calls can first
 * trigger a poll, then combine parameter values, DAO rows, the cached health status and the
 * database monitor's status into one result object. The four collaborators come in through setters
 * and must be set before any other call.
 */
package com.zaltadex.iwc.ag;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.ag.AgUtils;
import com.zaltadex.idc.database.ag.domain.AgDataHolder;
import com.zaltadex.idc.database.ag.domain.AgDetailStatus;
import com.zaltadex.idc.database.ag.domain.AgPrimaryLink;
import com.zaltadex.idc.database.ag.domain.AgReplicaDetail;
import com.zaltadex.idc.database.ag.domain.AgSummaryDetail;
import com.zaltadex.idc.database.ag.domain.AgSummaryStatus;
import com.zaltadex.idc.database.dao.AvailabilityGroupsRepoDao;
import com.zaltadex.idc.database.domain.AGConnectionType;
import com.zaltadex.idc.database.domain.DatabaseStatus;
import com.zaltadex.idc.database.service.AvailabilityGroupsPollService;
import com.zaltadex.idc.database.service.ag.AgQueueData;
import com.zaltadex.idc.database.service.ag.AgUpdateListener;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvailabilityGroupsService implements AgUpdateListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(AvailabilityGroupsService.class);

    /**
     * Static, so every instance shares it; keys are database ids and values are the worst health
     * across that database's AGs. An empty map is the signal that it still has to be loaded from
     * the DAO.
     */
    private static final Map<Integer, AgHealthStatus> agHealthStatusByDbId = new HashMap<>();
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Readers of the cache can look up statuses at the same time, while the loader and the update
     * thread hold the write lock exclusively.
     */
    private final Lock read = readWriteLock.readLock();
    private final Lock write = readWriteLock.writeLock();

    private IgniteParameterService parameterService;
    private AvailabilityGroupsRepoDao availabilityGroupsRepoDao;
    private DatabaseManager databaseManager;
    private RepositoryManager repoMgmtService;

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setAvailabilityGroupsRepoDao(AvailabilityGroupsRepoDao availabilityGroupsRepoDao) {
        this.availabilityGroupsRepoDao = availabilityGroupsRepoDao;
    }

    public void setRepositoryManagementService(RepositoryManager repoMgmtService) {
        this.repoMgmtService = repoMgmtService;
    }

    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * Throws when refresh is requested and no monitor is registered for dbId; without refresh, a
     * missing monitor only leaves the name and status null.
     */
    public AgSummaryStatus getAgSummary(Integer dbId, boolean refresh) throws Exception {
        if (refresh) {
            refreshAgData(dbId);
        }

        // getAgInfo replaces every empty value with "Unknown", so the cluster name passed to
        // getAgPrimaries is never empty.
        AvailabilityGroupsService.AgInfo agInfo = getAgInfo(dbId);

        AgHealthStatus agHealthStatus = getAgStatusByDatabaseId(dbId);
        List<AgSummaryDetail> replicaStatuses = availabilityGroupsRepoDao.getAgSummaryDetail(dbId);

        // Keeps the distinct group ids of rows whose role is "S"; for example, rows (g1,S), (g1,S)
        // and (g2,P) give {g1}, so primaries are looked up only for groups that have such a row.
        Set<String> groupIds = replicaStatuses.stream()
                .filter(r -> "S".equals(r.getAgRole()))
                .map(AgSummaryDetail::getGroupId)
                .distinct()
                .collect(Collectors.toSet());

        // Get Primary replica status for each secondary, with primary name
        if (!groupIds.isEmpty()) {
            // Any row whose group id has an entry gets that primary link, whatever its role; rows
            // of other groups keep the link unset.
            Map<String, AgPrimaryLink> primaries = availabilityGroupsRepoDao.getAgPrimaries(dbId, groupIds,
                    agInfo.clusterName);
            for (AgSummaryDetail replicaStatus : replicaStatuses) {
                AgPrimaryLink aglink = primaries.get(replicaStatus.getGroupId());
                if (aglink != null) {
                    replicaStatus.setAgPrimaryLink(aglink);
                }
            }
        }

        // Stays null when the parameter is missing or empty; otherwise it holds the stored date as
        // epoch milliseconds.
        Long persistDate = null;
        ParameterValue pw = parameterService.getDatabaseParameterValue(dbId, Parameter.AG_PERSIST_DATE);
        if (pw != null && !pw.isEmpty()) {
            persistDate = pw.getDate().getTime();
        }

        String dbName = null;
        DatabaseStatus dbStatus = null;

        DatabaseMonitor databaseMonitorByID = databaseManager.getDatabaseMonitorByID(dbId);
        if (databaseMonitorByID != null) {
            dbStatus = databaseMonitorByID.getMonitoredDatabaseProperties().getStatus();
            dbName = databaseMonitorByID.getName();
        }

        return new AgSummaryStatus(agInfo.agListenerName, agInfo.clusterName,
                agInfo.agNameOnListener, agHealthStatus, replicaStatuses, persistDate, dbName, dbStatus);
    }

    /**
     * Follows the same steps as the summary but is scoped to one group id. It reads that group's
     * replica rows and AG name, and also the database rows of all its replicas.
     */
    public AgDetailStatus getAgDetailStatus(Integer dbId, String agGroupId, boolean refresh) throws Exception {
        if (refresh) {
            refreshAgData(dbId);
        }

        AgInfo agInfo = getAgInfo(dbId);

        AgHealthStatus agHealthStatus = getAgStatusByDatabaseId(dbId);
        List<AgReplicaDetail> replicaStatuses = availabilityGroupsRepoDao.getAgReplicaDetail(dbId, agGroupId);
        String agNameForAgGroup = availabilityGroupsRepoDao.getAgNameForAgGroup(dbId, agGroupId);

        // Flattens each replica's database list, skipping replicas whose list is null, and removes
        // duplicates by equals; for example, replicas with [a,b] and [b,c] give [a,b,c].
        List databaseReplicas =
                replicaStatuses.stream()
                        .filter(dbStatus -> dbStatus.getAgDatabaseDetailList() != null)
                        .map(AgReplicaDetail::getAgDatabaseDetailList)
                        .flatMap(Collection::stream)
                        .distinct()
                        .collect(Collectors.toList());

        Long persistDate = null;
        ParameterValue pw = parameterService.getDatabaseParameterValue(dbId, Parameter.AG_PERSIST_DATE);
        if (pw != null && !pw.isEmpty()) {
            persistDate = pw.getDate().getTime();
        }

        DatabaseStatus dbStatus = null;
        DatabaseMonitor databaseMonitorByID = databaseManager.getDatabaseMonitorByID(dbId);
        if (databaseMonitorByID != null)
            dbStatus = databaseMonitorByID.getMonitoredDatabaseProperties().getStatus();

        return new AgDetailStatus(agInfo.agListenerName, agInfo.clusterName,
                agInfo.agNameOnListener, agNameForAgGroup, agHealthStatus, replicaStatuses, databaseReplicas,
                persistDate, dbStatus);
    }

    /**
     * Holds the three names read from parameters; after getAgInfo none of them is null or empty.
     */
    private static class AgInfo {
        String agNameOnListener;
        String agListenerName;
        String clusterName;
    }

    /**
     * Reads each queue entry's new data on the caller's thread, then applies it to the cache on a
     * separate daemon thread. The caller returns at once, so the cache can lag behind the event,
     * and the daemon flag keeps the thread from holding the JVM open.
     */
    @Override
    public void agUpdated(List<AgQueueData> queueData) {
        List<AgDataHolder> agDataHolders = queueData.stream()
                .map(AgQueueData::getNewAgDataHolder)
                .peek(agDataHolder -> LOGGER.trace("AG Status update data event for db id: {}", agDataHolder.getDatabaseId()))
                .collect(Collectors.toList());

        // Each call starts its own thread, so overlapping updates can run at the same time; the
        // write lock serializes their changes to the map.
        Runnable runnable = () -> updateAgHealthStatus(agDataHolders);
        Thread thread = new Thread(runnable, "AgUpdateHealthStatus");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Get the worst AgHealth status for a database.
     *
     * @param databaseId - db id
     * @return - AgHealthStatus, NONE if not found
     */
    public AgHealthStatus getAgStatusByDatabaseId(Integer databaseId) {
        // Loads the cache first if it is empty, so the first lookup may query the DAO.
        loadAgHealthStatusMap();
        AgHealthStatus agHealthStatus = null;

        // The cached value is read only for a running database or in demo mode. In other cases, on
        // repository errors, or when no entry exists, the result is NONE.
        if (isRunningOrIsDemo(databaseId)) {
            read.lock();
            try {
                agHealthStatus = agHealthStatusByDbId.get(databaseId);
            } finally {
                read.unlock();
            }
        }
        if (agHealthStatus == null) {
            agHealthStatus = AgHealthStatus.NONE;
        }

        return agHealthStatus;
    }

    /**
     * True when the repository reports the database as RUNNING or the repository is in demo mode;
     * both repository exceptions are logged and count as false.
     */
    private boolean isRunningOrIsDemo(Integer databaseId) {
        try {
            Repository repo = repoMgmtService.getRepository();
            MonitoredDatabase databaseById = repo.getDatabaseById(databaseId);
            boolean statusRunning = MonitorStatus.RUNNING == databaseById.getMonitorStatus();
            boolean demoMode = repo.isDemoMode();

            return statusRunning || demoMode;
        } catch (RepositoryNotAccessibleException e) {
            LOGGER.warn("Repository not accessible: {}", e.getMessage());
        } catch (RepositoryAccessException e) {
            LOGGER.warn("Cannot access repository: {}", e.getMessage());
        }

        return false;
    }

    private void updateAgHealthStatus(List<AgDataHolder> agDataHolders) {
        // Skips the update when this call did the initial load and the load added entries. If the
        // load found nothing, the update is applied to the still-empty map.
        if (loadAgHealthStatusMap()) return;

        write.lock();
        try {
            LOGGER.trace("Update AG worst health status map.");
            // Only databases present in this update are overwritten; entries for other databases
            // keep their old values.
            Map<Integer, AgHealthStatus> newValues = getWorstAgHealthStatusMap(agDataHolders);
            newValues.forEach((dbId, status) -> {
                LOGGER.trace("AG worst health status for db id [{}] is status [{}]", dbId, status);
                agHealthStatusByDbId.put(dbId, status);
            });
        } finally {
            write.unlock();
        }
    }

    /**
     * Loads AgHealthStatus map if it is empty
     *
     * @return - true if map was loaded with data, false if map was already loaded or nothing was loaded.
     */
    private boolean loadAgHealthStatusMap() {
        // Check on DB if data is missing.
        boolean needLoadFromDB;
        // The emptiness check runs under the read lock and the load under the write lock, and the
        // load does not check again. Two callers that both saw an empty map can each load, with
        // the later puts overwriting the same keys.
        read.lock();
        try {
            needLoadFromDB = agHealthStatusByDbId.isEmpty();
        } finally {
            read.unlock();
        }
        if (needLoadFromDB) {
            write.lock();
            try {
                LOGGER.trace("AG worst health status map is empty, loading data.");
                availabilityGroupsRepoDao.getAgStatusInfo().forEach((dbId, agHealthStatusList) -> {
                    // The worst status is the lowest id, ignoring null and UNKNOWN. For example,
                    // [HEALTHY, UNKNOWN, PARTIALLY_HEALTHY] gives PARTIALLY_HEALTHY (1), and a
                    // list of only UNKNOWN or nulls gives UNKNOWN.
                    AgHealthStatus agHealthStatus = agHealthStatusList.stream()
                            .filter(s -> s != null && s != AgHealthStatus.UNKNOWN)
                            .min(AgHealthStatus::compare)
                            .orElse(AgHealthStatus.UNKNOWN);

                    LOGGER.trace("Adding to AG Health Status cache db id [{}] status [{}]", dbId, agHealthStatus);
                    agHealthStatusByDbId.put(dbId, agHealthStatus);
                });
                // True only when the DAO supplied at least one database; an empty result leaves
                // the map empty, so the next lookup tries the load again.
                return !agHealthStatusByDbId.isEmpty();
            } finally {
                write.unlock();
            }
        }
        return false;
    }

    /**
     * Hands off to the poll service of this database's monitor before any reads, and throws when
     * no monitor is registered for dbId.
     */
    private void refreshAgData(Integer dbId) throws Exception {
        AvailabilityGroupsPollService availabilityGroupsPollService = getAvailabilityGroupService(dbId);
        availabilityGroupsPollService.doPollAndWait();
    }

    private AvailabilityGroupsPollService getAvailabilityGroupService(Integer dbId) throws Exception {
        DatabaseMonitor databaseMonitor = databaseManager.getDatabaseMonitorByID(dbId);
        if (databaseMonitor != null)
            return databaseMonitor.getAvailabilityGroupsPollService();

        throw new Exception("DatabaseMonitor has not been set");
    }

    private Map<Integer, AgHealthStatus> getWorstAgHealthStatusMap(List<AgDataHolder> agDataList) {
        Map<Integer, AgHealthStatus> agDbStatusMap = new HashMap<>();

        // Null input gives an empty map, so the update changes nothing.
        if (agDataList == null) {
            return agDbStatusMap;
        }

        agDataList.forEach(agData -> {
            // When the roll-up parameter is true, the database takes the status of the AG on its
            // listener and is skipped if that detail is null. Otherwise it takes the worst over
            // all its summary rows from AgUtils. A later entry with the same database id replaces
            // an earlier one.
            if (parameterService.getDatabaseParameterValue(agData.getDatabaseId(), Parameter.AG_STATUS_ROLLUP_USE_PRIMARY).getBoolean()) {
                AgSummaryDetail agSummaryDetailOnListener = agData.getAgSummaryDetailOnListener();
                if (agSummaryDetailOnListener != null) {
                    agDbStatusMap.put(agData.getDatabaseId(), agSummaryDetailOnListener.getAgStatus());
                }
            } else {
                AgHealthStatus worstAgHealthStatus = AgUtils.getWorstAgHealthStatus(agData.getAgSummaryDetail());
                agDbStatusMap.put(agData.getDatabaseId(), worstAgHealthStatus);
            }
        });

        return agDbStatusMap;
    }

    private AgInfo getAgInfo(Integer dbId) {
        AgInfo agInfo = new AgInfo();

        ParameterValue c = parameterService.getDatabaseParameterValue(dbId, Parameter.AG_CONNECTION);
        // The AG name is read only for the AGS_CONNECTED_LISTENER connection type. For any other
        // type, or when the name is empty, it becomes "Unknown".
        if (AGConnectionType.getFromId(c.getValue()) == AGConnectionType.AGS_CONNECTED_LISTENER) {
            ParameterValue n = parameterService.getDatabaseParameterValue(dbId, Parameter.AG_NAME);
            String s = n.getValue();
            if (StringUtils.isNotEmpty(s)) {
                agInfo.agNameOnListener = s;
            }
        }
        if (StringUtils.isEmpty(agInfo.agNameOnListener)) {
            agInfo.agNameOnListener = "Unknown";
        }

        agInfo.agListenerName = parameterService.getDatabaseParameterValue(dbId, Parameter.AG_LISTENER).getValue();

        // Listener and cluster names follow the same rule: an empty parameter value becomes
        // "Unknown".
        if (StringUtils.isEmpty(agInfo.agListenerName)) {
            agInfo.agListenerName = "Unknown";
        }

        agInfo.clusterName = parameterService.getDatabaseParameterValue(dbId, Parameter.AG_CLUSTER_NAME).getValue();

        if (StringUtils.isEmpty(agInfo.clusterName)) {
            agInfo.clusterName = "Unknown";
        }
        return agInfo;
    }
}
