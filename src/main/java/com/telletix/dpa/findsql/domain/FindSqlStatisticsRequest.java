/*
 * Names one SQL hash, a time range and four sets of dimension ids to compute statistics for.
 * FindSqlSearchRequest holds its ids in one map keyed by FindSqlDimension, but here the ids are
 * split into a separate set for each dimension: databases, db users, machines and programs. Values
 * are stored as given, so any set may be null or empty, and the two range bounds are not checked
 * against each other.
 */
package com.telletix.dpa.findsql.domain;

import java.time.OffsetDateTime;
import java.util.Set;

public class FindSqlStatisticsRequest {
    private final long sqlHash;
    private final OffsetDateTime timeRangeFrom;
    private final OffsetDateTime timeRangeTo;
    /**
     * Each set holds the ids of one dimension and has the same type as the value sets in
     * FilteredDimensionDetails, so those sets can be passed straight in.
     */
    private final Set<Long> databases;
    private final Set<Long> dbUsers;
    private final Set<Long> machines;
    private final Set<Long> programs;

    public FindSqlStatisticsRequest(long sqlHash,
                                    OffsetDateTime timeRangeFrom,
                                    OffsetDateTime timeRangeTo,
                                    Set<Long> databases,
                                    Set<Long> dbUsers,
                                    Set<Long> machines,
                                    Set<Long> programs) {
        this.sqlHash = sqlHash;
        this.timeRangeFrom = timeRangeFrom;
        this.timeRangeTo = timeRangeTo;
        this.databases = databases;
        this.dbUsers = dbUsers;
        this.machines = machines;
        this.programs = programs;
    }

    public long getSqlHash() {
        return sqlHash;
    }

    public OffsetDateTime getTimeRangeFrom() {
        return timeRangeFrom;
    }

    public OffsetDateTime getTimeRangeTo() {
        return timeRangeTo;
    }

    public Set<Long> getDatabases() {
        return databases;
    }

    public Set<Long> getDbUsers() {
        return dbUsers;
    }

    public Set<Long> getMachines() {
        return machines;
    }

    public Set<Long> getPrograms() {
        return programs;
    }

    @Override
    public String toString() {
        return "FindSqlStatisticsRequest{" +
                "sqlHash=" + sqlHash +
                ", timeRangeFrom=" + timeRangeFrom +
                ", timeRangeTo=" + timeRangeTo +
                ", databases=" + databases +
                ", dbUsers=" + dbUsers +
                ", machines=" + machines +
                ", programs=" + programs +
                '}';
    }
}
