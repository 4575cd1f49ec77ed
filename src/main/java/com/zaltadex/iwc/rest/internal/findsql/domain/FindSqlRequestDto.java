/*
 * Carries the parameters of one SQL text search: the text, a time window, a search mode, paging by
 * offset and limit, and four sets of numeric ids that narrow the search by database, database
 * user, machine and program. The no-arg constructor leaves every field at its default, the full
 * constructor sets them all, and there are no setters, so after construction the values are only
 * read.
 */
package com.zaltadex.iwc.rest.internal.findsql.domain;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.telletix.dpa.findsql.domain.FindSqlSearchMode;

import java.time.OffsetDateTime;
import java.util.Set;

public final class FindSqlRequestDto {
    private String searchText;
    /**
     * Jackson reads and writes this bound as a string with milliseconds and a zone offset such as
     * +01:00 or Z; text in another shape fails to parse.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private OffsetDateTime timeRangeFrom;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private OffsetDateTime timeRangeTo;
    private FindSqlSearchMode findSqlSearchMode;
    /**
     * Primitive ints default to 0 when not supplied; no range check is made on offset or limit
     * here.
     */
    private int offset;
    private int limit;
    /**
     * An id set stays null when it is not supplied, and the getters return it as stored.
     */
    private Set<Long> databases;
    private Set<Long> dbUsers;
    private Set<Long> machines;
    private Set<Long> programs;

    public FindSqlRequestDto() {
    }

    public FindSqlRequestDto(
            String searchText,
            OffsetDateTime timeRangeFrom,
            OffsetDateTime timeRangeTo,
            FindSqlSearchMode findSqlSearchMode,
            int offset,
            int limit,
            Set<Long> databases,
            Set<Long> dbUsers,
            Set<Long> machines,
            Set<Long> programs) {
        // The assignments keep the caller's set instances, not copies.
        this.searchText = searchText;
        this.offset = offset;
        this.limit = limit;
        this.timeRangeFrom = timeRangeFrom;
        this.timeRangeTo = timeRangeTo;
        this.findSqlSearchMode = findSqlSearchMode;
        this.databases = databases;
        this.dbUsers = dbUsers;
        this.machines = machines;
        this.programs = programs;
    }

    public String getSearchText() {
        return searchText;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public OffsetDateTime getTimeRangeFrom() {
        return timeRangeFrom;
    }

    public OffsetDateTime getTimeRangeTo() {
        return timeRangeTo;
    }

    public FindSqlSearchMode getFindSqlSearchMode() {
        return findSqlSearchMode;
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
        return "FindSqlRequestDto{" +
                "searchText='" + searchText + '\'' +
                ", timeRangeFrom=" + timeRangeFrom +
                ", timeRangeTo=" + timeRangeTo +
                ", findSqlSearchMode=" + findSqlSearchMode +
                ", offset=" + offset +
                ", limit=" + limit +
                ", databases=" + databases +
                ", dbUsers=" + dbUsers +
                ", machines=" + machines +
                ", programs=" + programs +
                '}';
    }
}
