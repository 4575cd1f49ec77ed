/*
 * Built only through createRepositoryTablesInfoDto, because the constructor is private. The list
 * and the mutable Timestamp are stored as given, not copied here, so changes made to them
 * elsewhere show through the getters.
 */
package com.zaltadex.iwc.rest.internal.repository.domain;

import com.zaltadex.iwc.repository.domain.RepositoryTable;
import com.zaltadex.iwc.repository.domain.RepositoryTablesInfo;

import java.sql.Timestamp;
import java.util.List;

/**
 * Name, size and row count of the repository tables, with the time they were measured.
 */
public class RepositoryTablesInfoDto {

    private final List<RepositoryTable> repositoryTables;
    private final Timestamp timestamp;

    private RepositoryTablesInfoDto(List<RepositoryTable> repositoryTables, Timestamp timestamp) {
        this.repositoryTables = repositoryTables;
        this.timestamp = timestamp;
    }

    public static RepositoryTablesInfoDto createRepositoryTablesInfoDto(RepositoryTablesInfo info) {
        return new RepositoryTablesInfoDto(info.getRepositoryTables(), info.getTimestamp());
    }

    public List<RepositoryTable> getRepositoryTables() {
        return repositoryTables;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }
}
