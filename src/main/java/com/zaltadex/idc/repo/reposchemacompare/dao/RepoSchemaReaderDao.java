/*
 * Contract for reading the repository's current indexes for a database type, grouped by table
 * name.
 */
package com.zaltadex.idc.repo.reposchemacompare.dao;

import com.zaltadex.idc.repo.reposchemacompare.domain.Index;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.Map;
import java.util.Set;

public interface RepoSchemaReaderDao {

    Map<String, Set<Index>> getRepositoryIndexes(DatabaseType databaseType);

}
