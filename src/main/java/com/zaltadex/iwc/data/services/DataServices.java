package com.zaltadex.iwc.data.services;

import com.zaltadex.idc.springevents.PublishJobEvent;
import com.zaltadex.iwc.data.services.requests.BlockingDataRequest;
import com.zaltadex.iwc.data.services.requests.MetricRequest;
import com.zaltadex.iwc.data.services.requests.SecondaryDimensionsWaitTimeRequest;
import com.zaltadex.iwc.data.services.requests.StatsRequest;
import com.zaltadex.iwc.data.services.requests.WaitTimeRequest;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.database.MonitoredDatabase;

/**
 * Read access to time-series data for a monitored database, plus eviction of any cached answers.
 */
public interface DataServices {

    /**
     * Retrieves Wait-time data points for the specified {@link WaitTimeRequest}
     *
     * @param database    the record Database
     * @param waitRequest the wait request
     * @return the wait time data
     */
    DataResult<Record> getWaitTimeData(MonitoredDatabase database, WaitTimeRequest waitRequest);

    /**
     * Retrieves Blocking Wait Time Data for the specified {@link BlockingDataRequest }
     *
     * @param database    the database
     * @param waitRequest the record request
     * @return the blocking data
     */
    DataResult<Record> getBlockingData(MonitoredDatabase database, BlockingDataRequest waitRequest);

    /**
     * Gets the secondary dimensions wait time data.
     *
     * @param database    the database
     * @param waitRequest the secondary dimensions wait time data request
     * @return the secondary dimensions wait time data
     */
    DataResults<Record> getSecondaryDimensionsWaitTimeData(MonitoredDatabase database, SecondaryDimensionsWaitTimeRequest waitRequest);

    /**
     * Gets the stats data.
     *
     * @param database    the database
     * @param statsFilter the stats filter
     * @return the stats data
     */
    DataResults<Record> getStatsData(MonitoredDatabase database, StatsRequest statsFilter);

    /**
     * Retrieves a single metric for a dimension over the period specified by the MetricFilter.
     *
     * @param database
     * @param metricFilter Filter to narrow the criteria for which metrics are being queried against.  Includes the time
     *                     interval
     * @return the in memory result set of the retrieved metrics
     */
    DataResult<Record> getMetricData(MonitoredDatabase
                                             database, MetricRequest metricFilter);

    /**
     * Drops every cached query result so the next calls read fresh data.
     */
    void clearDataCache();

    /**
     * Invoked when a job is published; cached data is then cleared since it may be stale.
     */
    void clearCacheOnPublishJobEvent(PublishJobEvent publishJobEvent);
}
