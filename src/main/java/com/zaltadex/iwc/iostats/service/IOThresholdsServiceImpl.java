/*
 * Resolves I/O latency thresholds per database and grades measured read and write latencies
 * against them. Per-database threshold sets are loaded from the DAO on first use into a map
 * guarded by a read-write lock. A single global default, loaded when the repository becomes ready,
 * backs every lookup that finds no specific threshold. Saves and deletes go to the DAO, evict the
 * affected cache entry and then notify registered IOConfigChangeListeners with either a database
 * or a global event. The constructor registers for database registration events, so unregistering
 * a database evicts its entry.
 */
package com.zaltadex.iwc.iostats.service;

import com.zaltadex.idc.database.domain.FileInfo;
import com.zaltadex.idc.iostats.domain.IOStats;
import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.iwc.iostats.dao.IOThresholdsDao;
import com.zaltadex.iwc.iostats.domain.IOLatencyMultiplier;
import com.zaltadex.iwc.iostats.domain.IOThreshold;
import com.zaltadex.iwc.iostats.domain.IOThresholdNode;
import com.zaltadex.iwc.iostats.domain.IOThresholdType;
import com.zaltadex.iwc.iostats.domain.IOThresholds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class IOThresholdsServiceImpl implements RepositoryReadyListener, DatabaseRegistrationListener, IOThresholdsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(IOThresholdsServiceImpl.class);

    /**
     * This is null until onRepositoryReady runs, and is replaced in place when a global threshold
     * is saved or deleted.
     */
    private IOThreshold defaultThresholds = null;
    private IOThresholdsDao ioThresholdsDao;
    private Map<Integer, IOThresholds> thresholdCache = new ConcurrentHashMap<Integer, IOThresholds>();
    /**
     * Notification holds a lock on this list, and setConfigChangeListeners replaces the list as a
     * whole.
     */
    private List<IOConfigChangeListener> listeners = new ArrayList<IOConfigChangeListener>();

    private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock thresholdReadLock = readWriteLock.readLock();
    private ReentrantReadWriteLock.WriteLock thresholdWriteLock = readWriteLock.writeLock();

    public IOThresholdsServiceImpl() {
        IDCStateProviderService.addDatabaseRegistrationListener(this);
    }

    //------------------------ RepositoryReadyListener ------------------------

    @Override
    public void onRepositoryReady() {
        // This must run before determineThreshold or getLatencyMultipliers, which fall back to
        // this value.
        defaultThresholds = ioThresholdsDao.getDefaultThresholds();

    }

    //------------------------ IOThresholdsService ------------------------

    public void setIoThresholdsDao(IOThresholdsDao ioThresholdsDao) {
        this.ioThresholdsDao = ioThresholdsDao;
    }

    public IOThreshold getDefaultThresholds() {
        return defaultThresholds;
    }

    public IOThresholds getIOThresholds(Integer dbId) {
        thresholdReadLock.lock();
        try {
            IOThresholds thresholds = thresholdCache.get(dbId);

            if (thresholds == null) {
                // ReentrantReadWriteLock cannot upgrade a read lock to the write lock, so the read
                // lock is released first. Asking for the write lock while holding it would block
                // forever.
                thresholdReadLock.unlock();
                thresholdWriteLock.lock();
                try {
                    if (thresholds == null) {
                        // Whatever the DAO returns is cached, so later calls for this id skip the
                        // DAO until the entry is evicted.
                        thresholds = ioThresholdsDao.getThresholds(dbId);
                        thresholdCache.put(dbId, thresholds);
                    }
                } finally {
                    //Downgrade by acquiring read lock before releasing write lock
                    thresholdReadLock.lock();
                    thresholdWriteLock.unlock();
                }
            }

            return thresholds;
        } finally {
            // Releases the read lock taken either on entry or by the downgrade in the inner
            // finally.
            thresholdReadLock.unlock();
        }
    }

    public IOThresholdNode getThresholdNodes(Integer dbId) {
        return ioThresholdsDao.getThresholdNodes(dbId, defaultThresholds);
    }

    public IOThreshold determineThreshold(Integer dbId, Long driveId, Long confId) {
        IOThreshold threshold = null;
        IOThresholds ioThresholds = getIOThresholds(dbId);

        // The default is used both when the database has no thresholds and when
        // getEffectiveThreshold finds none for this drive and configuration.
        if (ioThresholds.hasThresholds()) {
            threshold = ioThresholds.getEffectiveThreshold(driveId, confId, defaultThresholds);
        }

        if (threshold == null) {
            threshold = defaultThresholds;
        }

        return threshold;
    }

    public IOThreshold saveThreshold(IOThreshold threshold) {
        // Validation runs before the DAO write, so a threshold rejected by an Assert is never
        // saved.
        validateThreshold(threshold);
        ioThresholdsDao.saveIOThreshold(threshold);

        // The cache entry is dropped before listeners are notified, so a listener that reads
        // thresholds during notification loads the saved values.
        removeFromCache(threshold.getDbId());

        // A global threshold becomes the in-memory default at once and sends a global event. Any
        // other kind sends an event for its own database only.
        if (threshold.isGlobal()) {
            defaultThresholds = threshold;
            notifyConfigChangeListeners(null);
        } else {
            notifyConfigChangeListeners(threshold.getDbId());
        }

        return threshold;
    }

    private void validateThreshold(IOThreshold threshold) {
        Assert.notNull(threshold.getDbId(), "Threshold does not have a database id.");
        Assert.notNull(threshold.getThresholdType(), "Threshold does not have a threshold type.");

        // An INSTANCE threshold without an id takes the database id before the id check below. For
        // example, dbId 5 gives id 5L.
        if (threshold.getId() == null && IOThresholdType.INSTANCE == threshold.getThresholdType()) {
            threshold.setId(threshold.getDbId().longValue());
        }

        Assert.notNull(threshold.getId(), "Threshold does not have an id set.");

        // Exclusions are accepted only on FILE or DRIVE thresholds. A global threshold must then
        // carry all four warning and critical values.
        if (threshold.getExclude()) {
            Assert.isTrue(IOThresholdType.FILE == threshold.getThresholdType() || IOThresholdType.DRIVE == threshold.getThresholdType(),
                    "Exclusions are only supported for files and drives.");
        }

        if (threshold.isGlobal()) {
            Assert.notNull(threshold.getReadWarning(), "The default threshold must have a 'Read Warning' value set.");
            Assert.notNull(threshold.getReadCritical(), "The default threshold must have a 'Read Critical' value set.");
            Assert.notNull(threshold.getWriteWarning(), "The default threshold must have a 'Write Warning' value set.");
            Assert.notNull(threshold.getWriteCritical(), "The default threshold must have a 'Write Critical' value set.");
        }
    }

    public int deleteThresholds(Integer dbId) {
        int deletedCount = ioThresholdsDao.deleteThresholds(dbId);

        // The cache and listeners are touched only when rows were removed, so a zero count changes
        // nothing.
        if (deletedCount > 0) {
            removeFromCache(dbId);
            notifyConfigChangeListeners(dbId);
        }

        return deletedCount;
    }

    public int deleteThresholdType(Integer dbId, IOThresholdType thresholdType, Long id) {
        int deletedCount = ioThresholdsDao.deleteThresholdType(dbId, thresholdType, id);

        if (deletedCount > 0) {
            if (IOThresholdType.GLOBAL == thresholdType) {
                // Deleting the global threshold reloads the default from getIgniteThresholds and
                // sends a global event, and this branch evicts no per-database entry.
                defaultThresholds = ioThresholdsDao.getIgniteThresholds();
                notifyConfigChangeListeners(null);
            } else {
                removeFromCache(dbId);
                notifyConfigChangeListeners(dbId);
            }
        }

        return deletedCount;
    }

    public void clearCache() {
        thresholdWriteLock.lock();
        try {
            thresholdCache.clear();
        } finally {
            thresholdWriteLock.unlock();
        }
    }

    private void removeFromCache(Integer dbId) {
        thresholdWriteLock.lock();
        try {
            thresholdCache.remove(dbId);
        } finally {
            thresholdWriteLock.unlock();
        }
    }

    public IOLatencyMultiplier getLatencyMultipliers(Integer dbId, FileInfo fileInfo, IOStats stats) {
        // The threshold is resolved from the file's drive and configuration ids, falling back to
        // the default.
        IOThreshold threshold = determineThreshold(dbId, fileInfo.getDriveId(), fileInfo.getConfId());

        //0=No warnings, 1=Passed Warning threshold, 2=Exceeds Critical threshold, 3=Exceeds 2x Critical threshold
        short readMultiplier = getLatencyMultipliers(stats.getReadLatency(), threshold.getReadWarning().intValue(), threshold.getReadCritical().intValue());
        short writeMultiplier = getLatencyMultipliers(stats.getWriteLatency(), threshold.getWriteWarning().intValue(), threshold.getWriteCritical().intValue());

        IOLatencyMultiplier ioLatencyMultiplier = new IOLatencyMultiplier(readMultiplier, writeMultiplier);
        LOGGER.trace("Threshold Overrides: {}, {}", threshold, ioLatencyMultiplier);

        return ioLatencyMultiplier;
    }

    private short getLatencyMultipliers(double latency, int warning, int critical) {
        short multiplier = 0;

        // Each bound is inclusive. With warning 20 and critical 50, a latency of 120 gives 3 (at
        // least 100), 60 gives 2, 25 gives 1 and 10 gives 0.
        if (latency >= critical * 2) {
            multiplier = 3;
        } else if (latency >= critical) {
            multiplier = 2;
        } else if (latency >= warning) {
            multiplier = 1;
        }

        return multiplier;
    }

    //------------------------ Config change listeners ------------------------

    public void setConfigChangeListeners(List<IOConfigChangeListener> listeners) {
        synchronized (listeners) {
            this.listeners = listeners;
        }
    }

    public void addConfigChangeListener(IOConfigChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    private void notifyConfigChangeListeners(Integer dbId) {
        synchronized (listeners) {
            // One timestamp is taken for the whole round, so every listener sees the same change
            // time.
            long changeTime = System.currentTimeMillis();

            for (IOConfigChangeListener listener : listeners) {
                try {
                    if (dbId != null) {
                        listener.onIOConfigChangeEvent(dbId, changeTime);
                    } else {
                        listener.onIOConfigGlobalChangeEvent(changeTime);
                    }
                } catch (Exception ex) {
                    LOGGER.warn("Error notifying IOConfigChangeListener [{}]", listener.getClass().getName(), ex);
                }
            }
        }
    }


    //------------------------ DatabaseRegistrationListener ------------------------

    @Override
    public void databaseRegistered(Integer databaseId) {
    }

    @Override
    public void databaseUnregistrationPending(Integer databaseId) {
    }

    @Override
    public void databaseUnregistered(Integer dbId) {
        // The unregistered database's cached thresholds are evicted here, while the other
        // registration callbacks do nothing.
        removeFromCache(dbId);
    }

    @Override
    public void databaseRepointed(Integer databaseId, DatabaseConnectionData oldData, DatabaseConnectionData newData) {

    }
}
