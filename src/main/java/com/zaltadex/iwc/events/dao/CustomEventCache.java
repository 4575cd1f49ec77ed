/*
 * Keeps, per database id, the custom events last loaded for one time window, so repeated range
 * queries can skip the database. addCacheEntries stores a loaded window. getEventCache reads it
 * back only when a request falls inside that window. The DAO calls clearCache after writes. The
 * entries live in a BoundedTimeoutHashMap configured with an entry timeout, a check interval and a
 * capacity.
 */
package com.zaltadex.iwc.events.dao;

import com.zaltadex.ignite.common.utils.BoundedTimeoutHashMap;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.events.CustomEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentNavigableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomEventCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomEventCache.class);

    /**
     * Keyed by database id; each value carries its own start/end window together with the events
     * loaded for it.
     */
    private BoundedTimeoutHashMap<Integer, CustomEventCacheHolder> eventCache = null;

    public CustomEventCache() {
        // Defaults in milliseconds: 15 * 60 * 1000 = 900000 (15 minutes) for the timeout and 20 *
        // 60 * 1000 = 1200000 (20 minutes) for the check interval, with a capacity of 20.
        final long entryTimeout = 15 * 60 * 1000;
        final long expirationCheckFrequency = 20 * 60 * 1000;
        final int maxCapacity = 20;
        eventCache = new BoundedTimeoutHashMap<>(entryTimeout, expirationCheckFrequency, maxCapacity);
        LOGGER.debug("Created CustomEventCache with entryTimeout: {} milliseconds, expirationCheckFrequency: {} milliseconds and maxCapacity: {}",
                entryTimeout, expirationCheckFrequency, maxCapacity);
    }

    /**
     * Takes the timeout and check interval in seconds and converts them to milliseconds. The
     * multiplication happens in int before widening to long, so each value must stay at or below
     * 2147483 seconds to avoid wrapping.
     */
    public CustomEventCache(int entryTimeout, int expirationCheckFrequency, int maxCapacity) {
        final long timeout = entryTimeout * 1000;
        final long expFrequency = expirationCheckFrequency * 1000;
        eventCache = new BoundedTimeoutHashMap<>(timeout, expFrequency, maxCapacity);
        LOGGER.debug("Created CustomEventCache with entryTimeout: {} milliseconds, expirationCheckFrequency: {} milliseconds and maxCapacity: {}",
                timeout, expFrequency, maxCapacity);
    }

    /**
     * Returns the cached events in [startTime, endTime) in ascending time order. It returns null
     * when there is no holder or the request is not inside the cached window, and that null tells
     * the caller to query the database.
     */
    protected List<CustomEvent> getEventCache(Integer dbId, long startTime, long endTime) {
        CustomEventCacheHolder holder = eventCache.get(dbId);

        // The request must start at or after the cached start and end strictly before the cached
        // end. With a cached window [1000, 2000), a request [1000, 1999) hits, while [1000, 2000)
        // misses and goes back to the database.
        if (holder != null && startTime >= holder.getStartTime() && endTime < holder.getEndTime()) {
            logResults(startTime, endTime, holder,
                    "Events found in cache for dbId [" + dbId + "].");
            // Start is inclusive and end exclusive, matching the EVENT_DATE >= START AND
            // EVENT_DATE < END filter that filled the holder. Each key holds every event sharing
            // that timestamp, so the lists are flattened in key order.
            ConcurrentNavigableMap<Long, List<CustomEvent>> subMap = holder.getEventMap().subMap(startTime, true, endTime, false);
            Collection<List<CustomEvent>> subCollection = subMap.values();
            List<CustomEvent> customEventList = new ArrayList<>();
            for (List<CustomEvent> list : subCollection) {
                for (CustomEvent event : list) {
                    customEventList.add(event);
                }
            }
            // Wrapped so callers cannot change the list handed out on a hit.
            return Collections.unmodifiableList(customEventList);
        } else if (holder != null) {
            logResults(startTime, endTime, holder,
                    "Events found in cache for dbId [" + dbId + "], but dates do not match.");
        } else {
            logResults(startTime, endTime, holder,
                    "No events found in cache for dbId [" + dbId + "].");
        }
        return null;
    }

    /**
     * A null holder is ignored; otherwise the holder is stored under dbId. Its window, not the
     * span of its events, decides later hits.
     */
    protected void addCacheEntries(Integer dbId, CustomEventCacheHolder holder) {
        if (holder != null) {
            LOGGER.debug("Updating Event Cache for dbId [{}]\n\tCached entries  [{} - {}]",
                    dbId,
                    DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(holder.getStartTime())),
                    DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(holder.getEndTime())));

            eventCache.put(dbId, holder);
        }
    }

    /**
     * Called by the DAO after inserts, updates and successful deletes, so the next range read for
     * that database reloads from the table.
     */
    protected void clearCache(Integer dbId) {
        LOGGER.debug("Clearing cache for dbId [{}]", dbId);
        eventCache.remove(dbId);
    }

    /**
     * Builds one debug message with the cached window (when a holder exists) and the requested
     * window, both rendered as date-times from epoch milliseconds.
     */
    private void logResults(long startTime, long endTime, CustomEventCacheHolder holder, String message) {
        final StringBuilder sb = new StringBuilder(message);
        if (holder != null) {
            sb.append("\n\tCached entries  [")
                    .append(DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(holder.getStartTime())));
            sb.append(", ")
                    .append(DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(holder.getEndTime())))
                    .append("]");
        }
        sb.append("\n\tRequest entries [")
                .append(DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(startTime)));
        sb.append(", ")
                .append(DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(endTime)))
                .append("]");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(sb.toString());
        }
    }
}
