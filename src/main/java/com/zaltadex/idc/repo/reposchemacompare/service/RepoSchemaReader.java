package com.zaltadex.idc.repo.reposchemacompare.service;

import com.zaltadex.idc.repo.reposchemacompare.domain.Index;
import com.zaltadex.idc.wizard.domain.SQLScriptException;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.Map;
import java.util.Set;

/**
 * Provides services to get schema indexes.
 */
public interface RepoSchemaReader {

    /**
     * Returns Map of sets for all indexes.
     * @param repositoryType repository type.
     * @return Map of sets.
     */
    Map<String, Set<Index>> getIndexes(final DatabaseType repositoryType) throws SQLScriptException;

}
