/*
 * Keeps the back fill progress of each database in a synchronized map keyed by database id. Each
 * setter rebuilds an immutable stats record from a total hour count and the list of hours still
 * missing, so nothing is changed in place. The record holds the total, the missing count and the
 * latest missing hour that is older than two hours, truncated to the hour in the system zone.
 */
package com.telletix.dpa.findsql.service;

import com.telletix.dpa.findsql.domain.FindSqlBackFillStats;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service to provide state information about Find SQL
 */
public class FindSqlStateService {

    private final Map<Integer, FindSqlBackFillStats> backFillStats;

    public FindSqlStateService() {
        this.backFillStats = Collections.synchronizedMap(new HashMap<>());
    }

    public FindSqlBackFillStats getBackFillProgress(int databaseId) {
        // Unknown ids get a fresh zeroed record with a null latest hour, and that record is not
        // stored in the map.
        return backFillStats.getOrDefault(databaseId, new FindSqlBackFillStats(0, 0, null));
    }

    public void setBackFillProgress(int databaseId, int totalHours, List<LocalDateTime> hours) {
        FindSqlBackFillStats stats = createStats(totalHours, hours);
        backFillStats.put(databaseId, stats);
    }

    public void updateBackFillMissingCount(int databaseId, List<LocalDateTime> hours) {
        FindSqlBackFillStats stats = backFillStats.get(databaseId);
        // With no earlier entry the total falls back to the list size; otherwise the stored total
        // is kept. For example, after set(…, 10, four hours), an update with three hours gives
        // total 10 and missing 3.
        stats = createStats(stats == null ? hours.size() : stats.getTotalHours(), hours);
        backFillStats.put(databaseId, stats);
    }

    private FindSqlBackFillStats createStats(int totalHours, List<LocalDateTime> hours) {
        // only hours older than two hours count as the latest back filled hour
        LocalDateTime cutoff = LocalDateTime.now()
                .minusHours(2L);
        // The newest qualifying hour is picked; an empty list, or a list whose hours are all
        // within the last two hours, leaves the latest hour null.
        var newLatest = hours.stream().filter(cutoff::isAfter).max(Comparator.naturalOrder());
        // The missing count is the list size, so an empty list reports zero.
        return new FindSqlBackFillStats(Math.max(0, totalHours), Math.max(0, hours.size()),
                newLatest.map(item ->
                        ZonedDateTime.of(item, ZoneId.systemDefault()).truncatedTo(ChronoUnit.HOURS)).orElse(null));
    }
}
