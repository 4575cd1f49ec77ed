/*
 * Keeps an in-memory map from UTC hour-end instants to the sets of database ids that published in
 * that hour, where each hour ends at a configured start minute rather than on the hour. Publish
 * events add their id to the bucket of the next hour end after their time slice, and
 * loadPersistedUsageData fills buckets for past hours from the DAO. getUsageData returns a
 * read-only view of one bucket, and cleanOldData drops buckets older than a given age. Writes to
 * the map are made while holding its lock.
 */
package com.zaltadex.iwc.cloud.service;

import com.zaltadex.idc.database.dao.UsageDao;
import com.zaltadex.idc.springevents.PublishJobEvent;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.cloud.exception.UsageMeteringException;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class UsageServiceImpl implements UsageService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UsageServiceImpl.class);

    @Autowired
    private AmazonMeteringPropertiesService amazonPropertiesService;

    @Autowired
    private UsageDao usageDao;

    /**
     * Keyed by hour-end instants produced by getNextHourEndUTC, so every key sits on a
     * start-minute boundary.
     */
    private final Map<Instant, Set<Integer>> usageData = new HashMap<>();

    @Override
    public Instant getNextHourEndUTC(final Instant instant) {
        // With no configured start minute no boundary can be computed, so every caller fails with
        // IllegalStateException.
        Integer startMinuteUTC = amazonPropertiesService.getStartMinuteUTC();
        if (startMinuteUTC == null) {
            throw new IllegalStateException("cannot determine start_minute");
        }

        ZonedDateTime zonedDateTime = instant.atZone(ZoneOffset.UTC);
        // With start minute 15, an instant at minute 7 takes the first branch and one at minute 15
        // or later takes the second, so an instant exactly on a boundary maps to the following
        // boundary, not to itself.
        return zonedDateTime.getMinute() < startMinuteUTC
                ? DateTimeUtils.roundToHour(zonedDateTime).withMinute(startMinuteUTC).toInstant()
                : DateTimeUtils.roundToHour(zonedDateTime).plusHours(1).withMinute(startMinuteUTC).toInstant();
    }

    /**
     * Creates and stores an empty set for an hour never seen before, so callers always get a live
     * set they can add to.
     */
    private Set<Integer> getDbIdsForHour(final Instant hourEnd) {
        return usageData.computeIfAbsent(hourEnd, key -> new HashSet<>());
    }

    @Override
    public Set<Integer> getUsageData(final Instant hourEnd) throws UsageMeteringException {
        if (hourEnd == null) {
            throw new IllegalArgumentException("Hour end cannot be null");
        }
        // Because an instant on a boundary maps to the next boundary, one nanosecond earlier is
        // used: the result equals hourEnd only when hourEnd is itself a boundary.
        if (!hourEnd.equals(getNextHourEndUTC(hourEnd.minusNanos(1)))) {
            throw new IllegalArgumentException("Hour end is not at the end of hour (UTC)");
        }
        // An hour with no data still gets an empty bucket stored in the map by this read.
        return Collections.unmodifiableSet(getDbIdsForHour(hourEnd));
    }

    @Override
    public void cleanOldData(final int maxHourAge) {
        // A maxHourAge of 0 sets the threshold to now, which drops every bucket whose key is
        // already in the past.
        Instant threshold = Instant.now().minus(maxHourAge, ChronoUnit.HOURS);
        synchronized (usageData) {
            usageData.entrySet().removeIf(entry -> entry.getKey().isBefore(threshold));
        }
    }

    @EventListener
    public void handlePublishJobEvent(final PublishJobEvent publishJobEvent) {
        int dbId = publishJobEvent.getDbId();
        Instant publishTimeSlice = publishJobEvent.getPublishedTimeSlice();
        // The id is counted against the hour that ends after its published time slice.
        Instant nextHourEnd = getNextHourEndUTC(publishTimeSlice);
        LOGGER.trace("publish job event publishedTimeSlice={}, nextHourEndUTC={}, dbId={}, ", publishTimeSlice, nextHourEnd, dbId);

        synchronized (usageData) {
            getDbIdsForHour(nextHourEnd).add(dbId);
        }
    }

    @Override
    public void loadPersistedUsageData(int lookbackHours) {
        // The next boundary is strictly after now, so one hour earlier is the latest boundary at
        // or before now; lookback 3 loads that boundary and the two before it, and 0 or less loads
        // nothing.
        Instant hourEnd = getNextHourEndUTC(Instant.now()).minus(1, ChronoUnit.HOURS);
        for (int i = 0; i < lookbackHours; i++) {
            Instant hourEndInstant = hourEnd.minus(i, ChronoUnit.HOURS);
            // The local variable hides the field, so the lock and bucket below use this.usageData;
            // the DAO is queried with the hour end in the system default zone while the map keeps
            // the UTC instant.
            Set<Integer> usageData = usageDao.getUsageData(LocalDateTime.ofInstant(hourEndInstant, ZoneId.systemDefault()));
            synchronized (this.usageData) {
                getDbIdsForHour(hourEndInstant).addAll(usageData);
            }
        }
    }
}
