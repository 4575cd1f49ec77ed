package com.zaltadex.iwc.database.monitoring;

import com.zaltadex.iwc.blackout.BlackoutType;
import com.zaltadex.iwc.database.monitoring.dao.MonitorBlackoutScheduleDao;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This service provides domain and dao specific logic for blackout periods for monitors.
 */
public class MonitorBlackoutService {

    private MonitorBlackoutScheduleDao monitorScheduleDao;

    /**
     * Null until the first refresh; maps database id to the blackout types in effect at that
     * refresh. Ids with no current blackout are absent.
     */
    private Map<Integer, EnumSet<BlackoutType>> blackoutMap;

    // Used for syncing access to the blackout map.
    private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock mapReadLock = readWriteLock.readLock();
    private ReentrantReadWriteLock.WriteLock mapWriteLock = readWriteLock.writeLock();

    /**
     * Sets the DAO for database interaction.
     * 
     * @param monitorScheduleDao the monitor schedule DAO.
     */
    public void setMonitorScheduleDao(MonitorBlackoutScheduleDao monitorScheduleDao) {
        this.monitorScheduleDao = monitorScheduleDao;
    }

    /**
     * Updates the map of monitor (database ids) to the types of blackouts that are in
     * effect.
     */
    public void updateBlackoutFlags() {
        // The write lock keeps readers from seeing the map while the reference is being swapped.
        mapWriteLock.lock();
        try {
            blackoutMap = this.monitorScheduleDao.getCurrentBlackouts();
        } finally {
            mapWriteLock.unlock();
        }
    }

    /**
     * Gets whether or not the specified monitor (database id) is in a blackout period of the
     * specified type.
     * 
     * @param databaseId the monitored database id.
     * @param blackoutType the type of blackout period to check for.
     * @return true if the specified database id is in blackout of the specified type.
     */
    public boolean isInBlackout(Integer databaseId, BlackoutType blackoutType) {
        // Lazy first load; this null check runs outside the lock, so two threads may both refresh,
        // and the second load simply replaces the first.
        if (blackoutMap == null) {
            updateBlackoutFlags();
        }

        mapReadLock.lock();
        try {
            boolean inBlackout = false;
            // An absent id yields null, which means not in blackout.
            EnumSet<BlackoutType> types = this.blackoutMap.get(databaseId);
            if (types != null) {
                inBlackout = types.contains(blackoutType);
            }
            return inBlackout;
        } finally {
            mapReadLock.unlock();
        }
    }
}
