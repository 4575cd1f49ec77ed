/*
 * Reports how many hours in a span still lack data and which missing hour is newest, and decides
 * from those values whether any backfill work remains.
 */
package com.telletix.dpa.findsql.domain;

import java.time.ZonedDateTime;

public class FindSqlBackFillStats {
    private final int totalHours;
    private final int missingHours;
    private final ZonedDateTime newestMissingDate;

    public FindSqlBackFillStats(int totalHours, int missingHours, ZonedDateTime newestMissingDate) {
        this.totalHours = totalHours;
        this.missingHours = missingHours;
        this.newestMissingDate = newestMissingDate;
    }

    public int getMissingHours() {
        return missingHours;
    }

    public int getTotalHours() {
        return totalHours;
    }

    public ZonedDateTime getNewestMissingDate() {
        return newestMissingDate;
    }

    public boolean isDone() {
        // Done when there is no missing date, or when either count is zero or negative; e.g.
        // totalHours 24 with missingHours 0 gives true even when a date is set.
        return newestMissingDate == null || totalHours < 1 || missingHours < 1;
    }

    @Override
    public String toString() {
        return "FindSqlBackFillStats{" +
                "totalHours=" + totalHours +
                ", missingHours=" + missingHours +
                ", newestMissing=" + newestMissingDate +
                '}';
    }
}
