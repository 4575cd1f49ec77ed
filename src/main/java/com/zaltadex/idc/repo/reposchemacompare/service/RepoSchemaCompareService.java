package com.zaltadex.idc.repo.reposchemacompare.service;

import com.zaltadex.idc.repo.reposchemacompare.exception.RepoSchemaCompareException;

import java.util.List;

/**
 * Provides services to compare the repository users and indexes.
 */
public interface RepoSchemaCompareService {

    /**
     * Returns a list of recovery statements to replace missing indexes on the repository.
     * @return A list of SQL recovery statements.
     */
    List<String> getStatementsForMissingIndexes() throws RepoSchemaCompareException;

    /**
     * Returns recovery statements to addition of missing indexes formatted according to repository specifics.
     * @return Return recovery statements to addition of missing indexes.
     */
    String getScriptForMissingIndexes() throws RepoSchemaCompareException;

}
