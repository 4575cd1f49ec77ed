/*
 * Immutable snapshot that pairs a list of RepositoryTable entries with the Timestamp it belongs
 * to, and Jackson builds it through the @JsonCreator constructor. getTimestampString formats that
 * timestamp for display and is marked @JsonIgnore, so serialization writes only repositoryTables
 * and timestamp.
 */
package com.zaltadex.iwc.repository.domain;

import com.zaltadex.iwc.utils.DateFormatFactory;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.List;

/**
 * Represents all tables in a repository.
 */
public class RepositoryTablesInfo {

    private final List<RepositoryTable> repositoryTables;
    private final Timestamp timestamp;

    @JsonCreator
    public RepositoryTablesInfo(@JsonProperty("repositoryTables") List<RepositoryTable> repositoryTables, @JsonProperty("timestamp") Timestamp timestamp ) {
        // The list is stored as passed, without copying, so any later change the caller makes to
        // that list shows up here.
        this.repositoryTables = repositoryTables;
        this.timestamp = timestamp;
    }

    public List<RepositoryTable> getRepositoryTables() {
        return repositoryTables;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    /**
     * Returns a string representation of the timestamp suitable for use in the UI.
     * @return A human-readable representation of the timestamp.
     */
    @JsonIgnore
    public String getTimestampString() {
        // The formatter is fetched from DateFormatFactory and applied on every call; the result is
        // not cached.
        return DateFormatFactory.getMediumDayTimeFormat().format( timestamp );
    }

    @Override
    public String toString() {
        return "RepositoryTablesInfo{" +
                "repositoryTables=" + repositoryTables +
                ", timestamp=" + timestamp +
                '}';
    }
}
