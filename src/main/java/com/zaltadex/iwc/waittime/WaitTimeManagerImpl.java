package com.zaltadex.iwc.waittime;

import com.zaltadex.idc.trending.TrendSummaryListener;
import com.zaltadex.idc.trending.service.impl.SummaryType;
import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.charts.web.WebChartData;
import com.zaltadex.iwc.waittime.dao.WaitTimeDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the server wait time data.
 */
public class WaitTimeManagerImpl implements TrendSummaryListener, RepositoryReadyListener, 
                                            DatabaseRegistrationListener, WaitTimeManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(WaitTimeManagerImpl.class);
    
    private WaitTimeDao waitTimeDao;
    private List<WaitTimeUpdateListener> updateListeners = new ArrayList<WaitTimeUpdateListener>();
    
    private long mostRecentDayMonitored;
    /**
     * Default used until the first load reads the configured value.
     */
    private int daysInTopInstanceChart = 14;
    
    private Map<Integer, InstanceWaitTime> instanceMap = new ConcurrentHashMap<Integer, InstanceWaitTime>();
    /**
     * Shared calendar; callers must synchronize on it, and it may be swapped in onRepositoryReady.
     */
    private Calendar cal = Calendar.getInstance();
    
    private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.WriteLock waitTimeWriteLock = readWriteLock.writeLock();
    private ReentrantReadWriteLock.ReadLock waitTimeReadLock = readWriteLock.readLock();
    
    public WaitTimeManagerImpl() {
        IDCStateProviderService.addDatabaseRegistrationListener(this);
    }
    
    public void setWaitTimeDao(WaitTimeDao waitTimeDao) {
        this.waitTimeDao = waitTimeDao;
    }
    
    /**
     * Adds listeners without duplicates; listeners already registered are kept.
     */
    public void setUpdateListeners(List<WaitTimeUpdateListener> listeners) {
        synchronized(updateListeners) {
            for (WaitTimeUpdateListener listener : listeners) {
                if (!updateListeners.contains(listener)) {
                    updateListeners.add(listener);
                }
            }
        }
    }
    
    @Override
    public void onRepositoryReady() {
        // Fresh calendar so a time zone set since start-up is picked up.
        cal = Calendar.getInstance();
        loadWaitTimes();
    } 
    
    /**
     * Load the instance wait time data from the IWC database.
     */
    @Override
    public void loadWaitTimes() {
        // Held for the whole load so readers never see a half-filled map.
        waitTimeWriteLock.lock();
        try {
            LOGGER.info("Loading instance wait times into cache");
            // Cleared first, so if the load fails the cache stays empty until the next load.
            instanceMap.clear();
            daysInTopInstanceChart = waitTimeDao.getDaysInTopInstanceChart();
            
            // Get an in-memory map of the database id/name tuples indexed by id for fast lookup later.
            Map<Integer, String> enabledDatabaseMap = waitTimeDao.getEnabledDatabaseMap();
            
            // Get the most recent day of hourly summary data that has been captured for the enabled databases.
            Long mostRecentSampleDay = waitTimeDao.getMostRecentSampleDay(new ArrayList<Integer>(enabledDatabaseMap.keySet()));
            // With no sample day for any enabled database nothing is loaded, but listeners are
            // still notified.
            if (mostRecentSampleDay != null) {
                mostRecentDayMonitored = DateTimeUtils.getTimeAtMidnight(mostRecentSampleDay);
                
                // For each database id/name, load wait time data for recent historical days.
                for (Map.Entry<Integer, String> entry : enabledDatabaseMap.entrySet()) {
                    loadWaitTimeForInstance(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Error loading instance wait times", e);
        } finally {
            waitTimeWriteLock.unlock();
        }
        
        // Outside the lock so listeners can call back into the getters without waiting for the
        // write lock.
        broadcastLoadCompletion();
    }
    
    /**
     * Load wait time data for the specified database id/name tuple and return the built InstanceWaitTime.
     * 
     * @param databaseId
     * @param databaseName
     * @return the built InstanceWaitTime, or null if loading failed
     */
    private InstanceWaitTime loadWaitTimeForInstance(Integer databaseId, String databaseName) {
        // Failures are logged and yield null so one database does not stop the others loading.
        try {
            InstanceWaitTime instanceWaitTime;
            
            // Get the number of hourly summary data days for the database.
            int historicalDays = waitTimeDao.getNumberOfHistoricalDays(databaseId);

            // The number of days to load is whichever is greater - the number of days of hourly summary data or the number of days for the top chart.
            int daysToLoad = historicalDays < daysInTopInstanceChart ? daysInTopInstanceChart : historicalDays;
            
            // Subtract the number of days to load from the most recent monitored day to arrive at the first day for which to load data.
            long firstDayOfData = DateTimeUtils.zdtFromMillis(mostRecentDayMonitored).minusDays(daysToLoad).toInstant().toEpochMilli();
            
            // For this database, get hourly wait time averages for the period we are interested in.  The period starts from the most 
            // recent day monitored and covers the period since the first day for which we have just calculated.
            Map<Long, Double[]> hourlyWaitTimeByDayMap = waitTimeDao.getHourlyWaitTimeByDayMap(databaseId, firstDayOfData);
            
            // For this database, get 10 minute wait time averages for the period we are interested in. The period starts from the most 
            // recent day monitored and covers the period since the first day for which we have just calculated.
            Map<Long, Double[]> tenMinuteWaitTimeByDayMap = waitTimeDao.getTenMinuteWaitTimeByDayMap(databaseId, firstDayOfData);
            
            // Build an InstanceWaitTime to contain the aggregated hourly and 10 minute wait time data for the database instance.
            instanceWaitTime = new InstanceWaitTime(databaseId, databaseName, historicalDays);
            
            // Days with hourly data but no ten-minute data pass a null ten-minute array.
            for (Map.Entry<Long, Double[]> entry : hourlyWaitTimeByDayMap.entrySet()) {
                // The key is the millisecond time for midnight of the day.
                Long dayOfData = entry.getKey();
                // Get the 10 minute wait time data for the same day.
                Double[] tenMinuteData = tenMinuteWaitTimeByDayMap.get(dayOfData);
                // Load the hourly and 10 minute data into the InstanceWaitTime for the day.
                instanceWaitTime.loadWaitTimeForDay(dayOfData, entry.getValue(), tenMinuteData);
                // If the timestamp of the day under review is the most recent thus far, update the in-memory most recent historical day monitored.
                if (dayOfData > mostRecentDayMonitored) {
                    // Written without the lock when reached from the summary callbacks.
                    mostRecentDayMonitored = dayOfData;
                }
            }
            
            // Reentrant, so this works both inside loadWaitTimes and from the callbacks.
            waitTimeWriteLock.lock();
            try {
                // Put the object in the in-memory map of all instances.
                this.instanceMap.put(databaseId, instanceWaitTime);
            } finally {
                waitTimeWriteLock.unlock();
            }
            
            return instanceWaitTime;            
        } catch (Exception e) {
        	LOGGER.warn("Error loading instance wait times for database [{}]", databaseId, e);
        	return null;
        }
    }

    /**
     * @return -- the most recent day of historical data monitored.
     */
    @Override
    public long getMostRecentDayMonitored() {
        return mostRecentDayMonitored;
    }
    
    /**
     * @return -- the number of days of data to be shown in the Top Instance Wait Times chart.
     */
    @Override
    public int getNumberOfDaysInTopInstanceChart() {
        return daysInTopInstanceChart;
    }
    
    /**
     * @return -- the number of instances with the worst wait times that will be shown in the Top Instance Wait Times chart.
     */
    @Override
    public int getNumberOfInstancesInTopInstanceChart() {
        // Read from the repository on each call, not cached.
        return waitTimeDao.getInstancesInTopInstanceChart();
    }

    /**
     * Get the wait time data for the Ignite database instance with the specified id.
     * 
     * @param databaseId
     * @return the cached wait time data, or null if none is cached
     */
    @Override
    public InstanceWaitTime getInstanceWaitTime(Integer databaseId) {
        waitTimeReadLock.lock();
        try {
            return instanceMap.get(databaseId);
        } finally {
            waitTimeReadLock.unlock();
        }
    }

    /**
     * @return -- the wait time data for all enabled Ignite instances.
     */
    @Override
    public List<InstanceWaitTime> getInstanceWaitTimes() {
        waitTimeReadLock.lock();
        try {
            return new ArrayList<>(this.instanceMap.values());
        } finally {
            waitTimeReadLock.unlock();
        }
    }

    /**
     * Return the sorted wait times, using to the provided comparator.
     * 
     * @param comp -- comparator to sort the wait times.
     * @return -- sorted wait times
     */
    @Override
    public List<InstanceWaitTime> getSortedInstanceWaitTimes(Comparator<InstanceWaitTime> comp) {
        // A copy, so sorting does not touch the cache.
        List<InstanceWaitTime> instanceWaitTimes = getInstanceWaitTimes();
        Collections.sort(instanceWaitTimes, comp);
        return instanceWaitTimes;
    }

    public boolean getTrendAnalysisDataExists() {
        return false;
    }

    // Trend analysis chart data is not provided; these stubs return no data.
    public WebChartData getBiggestWinnerChartData() {
        return null;
    }
    
    public WebChartData getBiggestLosersChartData() {
        return null;
    }
    
    /**
     * Delete the older wait time data from the cache.
     */
    public void purgeDataCache() {
        // Errors per database are logged and the rest are still purged.
        try {
            LOGGER.info("Purging cached wait time");
            List<InstanceWaitTime> waitTimes = this.getInstanceWaitTimes();
            for (InstanceWaitTime waitTime : waitTimes) {
                try {
                    int maxNumberOfHistoricalDays = waitTimeDao.getNumberOfHistoricalDays(waitTime.getDatabaseId());
                    // Keeps at least the chart's day count, matching the load rule.
                    if (maxNumberOfHistoricalDays < daysInTopInstanceChart) {
                        maxNumberOfHistoricalDays = daysInTopInstanceChart;
                    }
                    
                    // E.g. most recent day at midnight minus 14 days gives the oldest day kept.
                    long firstDayOfData = DateTimeUtils.zdtFromMillis(mostRecentDayMonitored).minusDays(maxNumberOfHistoricalDays).toInstant().toEpochMilli();
                    waitTime.purgeDays(firstDayOfData);
                } catch (Exception e) {
                    LOGGER.warn("Error purging cached wait time for database [{}]", waitTime.getDatabaseId(), e);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Error purging wait time data cache", e);
        }
    }
    
    /**
     * @see DatabaseRegistrationListener#databaseRegistered(Integer)
     */
    @Override
    public void databaseRegistered(Integer databaseId) {
        //no action required here
    }

    /**
     * The instance is removed from the cache in databaseUnregistrationPending instead.
     * 
     * @see DatabaseRegistrationListener#databaseUnregistered(java.lang.Integer)
     */
    @Override
    public void databaseUnregistered(Integer databaseId) {
    }

    /**
     * Since the instance has been marked as unregistration-pending, remove the instance wait time data.
     *
     * @see DatabaseRegistrationListener#databaseUnregistrationPending(java.lang.Integer)
     */
    @Override
    public void databaseUnregistrationPending(Integer databaseId) {
        waitTimeWriteLock.lock();
        try {
            // Removed at pending time so the instance drops out of charts before unregistration
            // completes.
            instanceMap.remove(databaseId);
        } finally {
            waitTimeWriteLock.unlock();
        }
    }

    /**
     * Since the instance has been repointed, mark the instance wait time data name to match that of the new instance.
     * 
     * @see DatabaseRegistrationListener#databaseRepointed(java.lang.Integer, DatabaseConnectionData, DatabaseConnectionData)
     */
    @Override
    public void databaseRepointed(Integer databaseId, DatabaseConnectionData oldConnection, DatabaseConnectionData connection)  {
        waitTimeWriteLock.lock();
        try {
            InstanceWaitTime instanceWaitTime = instanceMap.get(databaseId);
            if (instanceWaitTime != null) {
                // Only the name changes; cached wait times are kept under the same id.
                instanceWaitTime.updateDatabaseName(connection.getName());
            }
        } finally {
            waitTimeWriteLock.unlock();
        }
    }

    @Override
    public void hourlyDataSummarized(Integer databaseId, long timeMillis, double hourlyWaitTimeAverage) {
        // Get the InstanceWaitTime for the instance from our in-memory map.
        InstanceWaitTime instanceWaitTime = loadInstanceWaitTime(databaseId);
        // An uncached instance is loaded instead, and this sample is dropped; the load reads it
        // from the repository if already stored.
        if (instanceWaitTime == null) {
            return;
        }
        
        int hour;
        long day;
        // As the timestamp is sent by another thread, synchronize the calendar instance for thread safety.
        synchronized (cal) {
            cal.setTimeInMillis(timeMillis);
            // Calculate the hourly slot for which the data point will occupy for the day.
            hour = cal.get(Calendar.HOUR_OF_DAY);
            // Zero-out the time segment of the timestamp so the date is normalized.
            DateTimeUtils.truncateTime(cal);
            // Get the millisecond time on the timeline for the normalized timestamp.
            day = cal.getTimeInMillis();
        }
        
        waitTimeWriteLock.lock();
        try {
            // Add the hourly average wait time to its normalized day and hourly slot.
            instanceWaitTime.addHourlyWaitTime(day, hour, hourlyWaitTimeAverage);
            //  If the normalized timestamp is more recent than the most recent historical day thus far monitored, update the most recent historical day monitored.
            if (day > mostRecentDayMonitored) {
                mostRecentDayMonitored = day;
            }    
        } finally {
            waitTimeWriteLock.unlock();
        }
        
        // Broadcast the hourly update.
        broadcastUpdate(instanceWaitTime, timeMillis, false);
    }

    /**
     * Update instance wait time collections with the 10 minute wait time summary.
     */
    @Override
    public void tenMinuteDataSummarized(Integer databaseId, long timeMillis, double tenMinuteWaitTimeAverage, SummaryType type) {
        // Get the InstanceWaitTime for the instance from our in-memory map.
        InstanceWaitTime instanceWaitTime = loadInstanceWaitTime(databaseId);
        if (instanceWaitTime == null) {
            return;
        }
        int slot;
        long day;
        // As the timestamp is sent by another thread, synchronize the calendar instance for thread safety.
        synchronized (cal) {
            cal.setTimeInMillis(timeMillis);
            // Calculate the 10 minute slot for which the data point will occupy for the day.
            slot = cal.get(Calendar.HOUR_OF_DAY) * 6 + cal.get(Calendar.MINUTE) / 10;
            // Zero-out the time segment of the timestamp so the date is normalized.
            DateTimeUtils.truncateTime(cal);
            // Get the millisecond time on the timeline for the normalized timestamp.
            day = cal.getTimeInMillis();
        }
        
        waitTimeWriteLock.lock();
        try {
            // Add the 10 minute average wait time to its normalized day and 10 minute slot.
            instanceWaitTime.addTenMinuteWaitTime(day, slot, tenMinuteWaitTimeAverage);
            //  If the normalized timestamp is more recent than the most recent historical day thus far monitored, update the most recent historical day monitored.
            if (day > mostRecentDayMonitored) {
                mostRecentDayMonitored = day;
            }    
        } finally {
            waitTimeWriteLock.unlock();
        }
        
        // Other summary types update the cache but notify no listener.
        if (type == SummaryType.TEN_MINUTE_WAIT_TIME) {
        	// Broadcast the 10 minute update.
        	broadcastUpdate(instanceWaitTime, timeMillis, true);
        }
    }    
    
    /**
     * Get the InstanceWaitTime from the in-memory map.  If not found in memory, load the data now and return null.
     * 
     * @param databaseId
     * @return the cached InstanceWaitTime, or null if it was not cached yet
     */
    private InstanceWaitTime loadInstanceWaitTime(Integer databaseId) {
        // Null from here means a load was started, not that the instance is unknown.
        InstanceWaitTime instanceWaitTime = getInstanceWaitTime(databaseId);
        if (instanceWaitTime == null) {
            // No object with the specified instance id in our in-memory map.
            // Get the instance data from the IWC repository for the instance that we just received wait time data for.
            String databaseName = waitTimeDao.getDatabaseName(databaseId);
            // If there is a name in the repository corresponding to the instance id, load data for this instance into memory.
            if (databaseName != null) {
                loadWaitTimeForInstance(databaseId, databaseName);
            }
            // Null even after a load, so the caller skips the current sample.
            return null;
        }
        return instanceWaitTime;
    }
    
    /**
     * Broadcast the completion of a wait time load to all external listeners of the event.
     */
    private void broadcastLoadCompletion() {
        // Same lock as registration, so the list is not changed during the broadcast.
        synchronized (updateListeners) {
            for (WaitTimeUpdateListener updateListener : updateListeners) {
                try {
                    // A failing listener is logged and does not block the others.
                    updateListener.waitTimesLoaded();
                } catch (Exception e) {
                    LOGGER.warn("Error notifying WaitTimeUpdateListener [{}] of wait time load completion.", updateListener.getClass().getName(), e);
                }
            }
        }
    }
    
    /**
     * Broadcast the hourly or 10 minute wait time update to all external listeners of the event.
     * 
     * @param instanceWaitTime -- updated instance wait time
     * @param timeMillis - time in millis
     * @param tenMinute -- true if this is a 10 minute update, false for hourly update
     */
    private void broadcastUpdate(InstanceWaitTime instanceWaitTime, long timeMillis, boolean tenMinute) {
        synchronized (updateListeners) {
            for (WaitTimeUpdateListener updateListener : updateListeners) {
                try {
                    updateListener.waitTimeUpdated(instanceWaitTime, timeMillis, tenMinute);
                } catch (Exception e) {
                    LOGGER.warn("Error notifying WaitTimeUpdateListener [{}] of wait time update.", updateListener.getClass().getName(), e);
                }
            }
        }
    }

}
