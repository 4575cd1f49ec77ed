/*
 * Declares access to cached per-instance wait times and top-chart settings, and loadWaitTimes to
 * rebuild that cache.
 */
package com.zaltadex.iwc.waittime;

import java.util.Comparator;
import java.util.List;

/**
 * Maintains the server wait time data.
 */
public interface WaitTimeManager {

    public long getMostRecentDayMonitored();

    public int getNumberOfDaysInTopInstanceChart();

    public int getNumberOfInstancesInTopInstanceChart();

    public InstanceWaitTime getInstanceWaitTime(Integer databaseId);

    public List<InstanceWaitTime> getInstanceWaitTimes();

    /**
     * The comparator decides the order of the returned list.
     */
    public List<InstanceWaitTime> getSortedInstanceWaitTimes(Comparator<InstanceWaitTime> comp);

    public void loadWaitTimes();

}
