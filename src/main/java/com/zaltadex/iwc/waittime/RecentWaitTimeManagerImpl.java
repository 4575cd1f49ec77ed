/*
 * Keeps a per-database cache of recent ten-minute wait-time points and refills gaps from the DAO
 * when a query arrives. Both public queries take the write lock and run checkConsistency. That
 * method compares the buffer head with the previous ten-minute boundary from the clock service,
 * and on a mismatch may fetch the missing points from the last hour. The constructor registers the
 * instance for database registration events, and unregistration drops that database's buffer. The
 * DAO and clock setters must be called before any query.
 */
package com.zaltadex.iwc.waittime;

import com.zaltadex.idc.core.time.ClockService;
import com.zaltadex.ignite.common.domain.TimeSeriesPoint;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedDateTimeCircularBuffer;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.waittime.dao.WaitTimeDao;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

public class RecentWaitTimeManagerImpl implements DatabaseRegistrationListener, RecentWaitTimeManager {

    /**
     * Each buffer holds two hours of points spaced ten minutes apart.
     */
    private static final Duration RECENT_TEN_MINUTE_DATA_LENGTH = Duration.ofHours(2L);

    private static final Duration TEN_MINUTE_DATA_INTERVAL = Duration.ofMinutes(10L);

    private final ConcurrentMap<Integer, ZonedDateTimeCircularBuffer<Double>> tenMinuteBuffer = new ConcurrentHashMap<>();

    /**
     * This is a fair lock. Queries use the write lock too, because checkConsistency can write into
     * a buffer.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    private WaitTimeDao waitTimeDao;

    private ClockService clockService;

    public RecentWaitTimeManagerImpl() {
        IDCStateProviderService.addDatabaseRegistrationListener(this);
    }

    public void setWaitTimeDao(WaitTimeDao waitTimeDao) {
        this.waitTimeDao = waitTimeDao;
    }

    public void setClockService(ClockService clockService) {
        this.clockService = clockService;
    }

    @Override
    public List<TimeSeriesPoint> getRecentTenMinutes(Integer databaseId, ZonedInterval interval) {
        // computeIfAbsent on the concurrent map creates the buffer atomically, so it is fetched
        // outside the lock.
        ZonedDateTimeCircularBuffer<Double> buffer = getBuffer(databaseId);
        lock.writeLock().lock();
        try {
            checkConsistency(databaseId, buffer);
            // Keeps only entries inside the interval and turns empty values into null points
            // rather than dropping them. The result is sorted by time in ascending order.
            return buffer.getContent().entrySet()
                    .stream()
                    .filter(entry -> interval.contains(entry.getKey()))
                    .map(entry -> new TimeSeriesPoint(entry.getKey(), entry.getValue().orElse(null)))
                    .sorted(Comparator.comparing(TimeSeriesPoint::getDateTime))
                    .collect(Collectors.toList());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean isUpdated(Integer databaseId) {
        ZonedDateTimeCircularBuffer<Double> buffer = getBuffer(databaseId);
        lock.writeLock().lock();
        try {
            return checkConsistency(databaseId, buffer);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns true when the previous ten-minute slot is present or has just been filled from the
     * DAO. Returns false when the DAO does not report that slot, in which case the buffer is left
     * unchanged.
     */
    private boolean checkConsistency(Integer databaseId, ZonedDateTimeCircularBuffer<Double> buffer) {
        ZonedDateTime time = DateTimeUtils.roundTime(ZonedDateTime.now(clockService.getClock()),
                TEN_MINUTE_DATA_INTERVAL.toMillis(), false);
        // Example: if the clock rounds to 10:20, previousTime is 10:10 and the refill window runs
        // from 9:20 to 10:20.
        ZonedDateTime previousTime = time.minus(TEN_MINUTE_DATA_INTERVAL);
        // The head already matches the latest completed slot, so the DAO is not queried.
        if (previousTime.equals(buffer.getHead())) {
            return true;
        }
        if (waitTimeDao.conttValueUpdated(databaseId, previousTime)) {
                // Only gaps within the last hour are refilled, although the buffer spans two
                // hours.
                List<ZonedDateTime> missingPoints = buffer.getMissingPoints(new ZonedInterval(time.minusHours(1L), time));
            if (!missingPoints.isEmpty()) {
                buffer.putAll(waitTimeDao.getConttWaitTime(databaseId, missingPoints));
            }
            return true;
        }
        return false;
    }

    private ZonedDateTimeCircularBuffer<Double> getBuffer(Integer databaseId) {
        return tenMinuteBuffer.computeIfAbsent(databaseId,
                key -> new ZonedDateTimeCircularBuffer<Double>(RECENT_TEN_MINUTE_DATA_LENGTH, TEN_MINUTE_DATA_INTERVAL));
    }

    @Override
    public void databaseRegistered(Integer databaseId) {
        //no action here
    }

    @Override
    public void databaseUnregistrationPending(Integer databaseId) {
        //no action here
    }

    @Override
    public void databaseUnregistered(Integer databaseId) {
        lock.writeLock().lock();
        try {
            // Removing the buffer under the write lock keeps it from disappearing while a query is
            // filling it.
            tenMinuteBuffer.remove(databaseId);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void databaseRepointed(Integer databaseId, DatabaseConnectionData oldConnection, DatabaseConnectionData newConnection) {
        //no action here
    }
}
