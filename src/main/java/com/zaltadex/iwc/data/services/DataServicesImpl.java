/*
 * Passes each query to the wait-time, stats or metric service and stores the answer in a Spring
 * cache with one name per query kind. The services and the optional CacheManager are set through
 * setters and must be in place before the first query. clearDataCache empties all five caches, and
 * it runs on every PublishJobEvent, so the next query of each kind goes back to its service.
 */
package com.zaltadex.iwc.data.services;

import com.zaltadex.idc.springevents.PublishJobEvent;
import com.zaltadex.iwc.data.services.requests.BlockingDataRequest;
import com.zaltadex.iwc.data.services.requests.MetricRequest;
import com.zaltadex.iwc.data.services.requests.SecondaryDimensionsWaitTimeRequest;
import com.zaltadex.iwc.data.services.requests.StatsRequest;
import com.zaltadex.iwc.data.services.requests.WaitTimeRequest;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.data.timeseries.service.MetricService;
import com.zaltadex.iwc.data.timeseries.service.StatsService;
import com.zaltadex.iwc.data.timeseries.service.WaitTimeService;
import com.zaltadex.iwc.database.MonitoredDatabase;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.event.EventListener;

public class DataServicesImpl implements DataServices {

    private WaitTimeService waitTimeService;

    private StatsService statsService;

    private MetricService metricService;

    /**
     * Optional; while it is null, clearDataCache does nothing.
     */
    private CacheManager cacheManager;

    public void setWaitTimeService(WaitTimeService waitTimeService) {
        this.waitTimeService = waitTimeService;
    }

    public void setStatsService(StatsService statsService) {
        this.statsService = statsService;
    }

    public void setMetricService(MetricService metricService) {
        this.metricService = metricService;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * The key {#p1} uses only the request, not the database. So two calls with equal requests for
     * different databases share one cached entry, and the request type's equals and hashCode
     * decide the hits. Caching applies only to calls that go through the Spring proxy.
     */
    @Override
    @Cacheable(cacheNames = "waitTime", key = "{#p1}")
    public DataResult<Record> getWaitTimeData(final MonitoredDatabase database, final WaitTimeRequest waitRequest) {
        return waitTimeService.getWaitTimeData(database, waitRequest);
    }

    /**
     * Keyed by the request alone, like the other cached queries.
     */
    @Override
    @Cacheable(cacheNames = "blockingWaitTime", key = "{#p1}")
    public DataResult<Record> getBlockingData(final MonitoredDatabase database, final BlockingDataRequest waitRequest) {
        return waitTimeService.getBlockingData(database, waitRequest);
    }

    @Override
    @Cacheable(cacheNames = "secondaryDimensionsWaitTime", key = "{#p1}")
    public DataResults<Record> getSecondaryDimensionsWaitTimeData(final MonitoredDatabase database, final SecondaryDimensionsWaitTimeRequest
            waitRequest) {
        return waitTimeService.getSecondaryDimensionsWaitTimeData(database, waitRequest);
    }

    @Override
    @Cacheable(cacheNames = "statistics", key = "{#p1}")
    public DataResults<Record> getStatsData(final MonitoredDatabase database, final StatsRequest statsFilter) {
        return statsService.getStatsData(database, statsFilter);
    }

    @Override
    @Cacheable(cacheNames = "metrics", key = "{#p1}")
    public DataResult<Record> getMetricData(final MonitoredDatabase database, final MetricRequest metricFilter) {
        return metricService.getMetricData(database, metricFilter);
    }

    @Override
    public void clearDataCache() {
        if (this.cacheManager != null) {
            // These names must match the cacheNames in the annotations above. getCache returns
            // null for a name the manager doesn't hold, and the clear call here would then fail.
            this.cacheManager.getCache("waitTime").clear();
            this.cacheManager.getCache("blockingWaitTime").clear();
            this.cacheManager.getCache("secondaryDimensionsWaitTime").clear();
            this.cacheManager.getCache("statistics").clear();
            this.cacheManager.getCache("metrics").clear();
        }
    }

    /**
     * The event's content is not read. Any PublishJobEvent clears every data cache.
     */
    @Override
    @EventListener
    public void clearCacheOnPublishJobEvent(PublishJobEvent publishJobEvent) {
        clearDataCache();
    }

}
