/*
 * Reads the indexes that exist in the live repository through the DAO and drops the tables of
 * databases that are no longer monitored. A table name matching the per-database suffix pattern
 * counts as a per-database table, and it is kept only when its trailing number is the id of a
 * database that the repository DAO currently returns. Tables without that suffix always pass
 * through unchanged.
 */
package com.zaltadex.idc.repo.reposchemacompare.service;

import static com.zaltadex.idc.repo.reposchemacompare.service.RepoSchemaUtils.getIdFromTableName;
import static com.zaltadex.idc.repo.reposchemacompare.service.RepoSchemaUtils.isNumeratedTable;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.repo.reposchemacompare.dao.RepoSchemaReaderDao;
import com.zaltadex.idc.repo.reposchemacompare.domain.Index;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CurrentRepoSchemaReader implements RepoSchemaReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(CurrentRepoSchemaReader.class);

    @Autowired
    private RepoSchemaReaderDao repoSchemaReaderDao;

    @Autowired
    private RepositoryDao repositoryDao;

    public void setRepoSchemaReaderDao(RepoSchemaReaderDao repoSchemaReaderDao) {
        this.repoSchemaReaderDao = repoSchemaReaderDao;
    }

    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    /**
     * Returns all indexes from database repository. Ignore unnecessary user tables.
     * {@inheritDoc}
     */
    @Override
    public Map<String, Set<Index>> getIndexes(DatabaseType repositoryType) {
        LOGGER.trace("getIndexes(repositoryType=[{}])", repositoryType);
        // Filtering happens only after the whole index map has been read, so the DAO query still
        // covers every table.
        return filterOutObsoleteTables(repoSchemaReaderDao.getRepositoryIndexes(repositoryType));
    }

    private Map<String, Set<Index>> filterOutObsoleteTables(Map<String, Set<Index>> allRepositoryIndexes) {
        // The id list is loaded once per call, so every table in the filter below is checked
        // against the same list.
        List<Integer> monitoredDatabaseIds = repositoryDao.getMonitoredDatabases()
                                                          .stream()
                                                          .map(MonitoredDatabaseProperties::getId)
                                                          .collect(Collectors.toList());

        // toMap cannot meet duplicate keys here because the keys come from an existing map.
        return allRepositoryIndexes.entrySet()
                                   .stream()
                                   .filter(e -> {
                                       // For example, with monitored ids 3 and 7, a table ending
                                       // in _7 is kept and one ending in _5 is dropped.
                                       if (isNumeratedTable(e.getKey())) {
                                           return monitoredDatabaseIds.contains(getIdFromTableName(e.getKey()));
                                       }
                                       return true;
                                   })
                                   .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
