/*
 * Carries a statistics query for one statement hash over a time window, optionally narrowed by
 * sets of database, database user, machine and program ids. The class declares no constructor and
 * no setters, only getters that read the fields.
 */
package com.zaltadex.iwc.rest.internal.findsql.domain;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.OffsetDateTime;
import java.util.Set;

public class FindSqlStatisticsRequestDto {
    /**
     * A primitive long, so it defaults to 0 when no hash is given.
     */
    private long sqlHash;
    /**
     * Same string pattern as the search request, milliseconds plus a zone offset; the end bound
     * below uses it too.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private OffsetDateTime timeRangeFrom;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private OffsetDateTime timeRangeTo;
    private Set<Long> databases;
    private Set<Long> dbUsers;
    private Set<Long> machines;
    private Set<Long> programs;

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
        return "FindSqlStatisticsRequestDto{" +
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
