/*
 * Serves index-analysis requests for PostgreSQL, where table sizes, index sizes, index names and
 * table churn are read per database. Each of those methods groups its input by database name and
 * gets that database's DataSource from the inherited getSpecificDatabaseDatasource. It then calls
 * PostgresIndexAnalysisDao once per group with that DataSource and merges the results. Last-used
 * lookups go to the repository DAO tagged as PostgreSQL, and what-if runs go to
 * PostgresIndexAdvisorJobService. Each collaborator is set only through its setter.
 */
package com.zaltadex.idc.database.indexanalysis.service;

import com.zaltadex.idc.database.indexanalysis.dao.PostgresIndexAnalysisDao;
import com.zaltadex.idc.database.indexanalysis.dao.RepoIndexAnalysisDao;
import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.IndexLastUsed;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.indexanalysis.domain.TopSqlData;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.indexanalysis.domain.TableObject;
import com.telletix.dpa.database.postgres.indexadvisor.PostgresIndexAdvisorJobService;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class PostgresIndexAnalysisServiceImpl extends ServiceSupport implements IndexAnalysisService {

    private RepoIndexAnalysisDao repoIndexAnalysisDao;

    private PostgresIndexAnalysisDao postgresIndexAnalysisDao;

    private PostgresIndexAdvisorJobService postgresIndexAdvisorJobService;

    @Override
    public void setRepoIndexAnalysisDao(RepoIndexAnalysisDao repoIndexAnalysisDao) {
        this.repoIndexAnalysisDao = repoIndexAnalysisDao;
    }

    @Override
    public RepoIndexAnalysisDao getRepoIndexAnalysisDao() {
        return repoIndexAnalysisDao;
    }

    public void setPostgresIndexAdvisorJobService(PostgresIndexAdvisorJobService postgresIndexAdvisorJobService) {
        this.postgresIndexAdvisorJobService = postgresIndexAdvisorJobService;
    }

    public void setPostgresIndexAnalysisDao(PostgresIndexAnalysisDao postgresIndexAnalysisDao) {
        this.postgresIndexAnalysisDao = postgresIndexAnalysisDao;
    }

    @Override
    public List<ObjectData> getTableSizes(Collection<ObjectName> objectNames) {
        List<ObjectData> tableSizeResults = new ArrayList<>();

        // The group key is the Optional database name, so an empty Optional is a legal key that
        // collects every table without a database, and the check below skips that group. For
        // example, tables a and b in db1 plus c with no database give one DAO call for db1 with
        // [a, b] and no result for c.
        Map<Optional<String>, List<ObjectName>> tablesPerDatabase = objectNames.stream()
                .filter(table -> table.getTableName() != null && !table.getTableName().isBlank())
                .collect(Collectors.groupingBy(table -> table.getDatabaseName()));
        for (Map.Entry<Optional<String>, List<ObjectName>> tablesInDatabase : tablesPerDatabase.entrySet()) {
            if (tablesInDatabase.getKey().isPresent() && tablesInDatabase.getValue() != null && !tablesInDatabase.getValue().isEmpty()) {
                // Each database gets its own DataSource, so the DAO's queries run against that
                // database.
                DataSource dataSource = getSpecificDatabaseDatasource(tablesInDatabase.getKey().get());
                tableSizeResults.addAll(postgresIndexAnalysisDao.getTableSizes(tablesInDatabase.getValue(), dataSource));
            }
        }

        return tableSizeResults;
    }

    @Override
    public List<ObjectData> getIndexSizes(Collection<ObjectName> indexNames) {
        List<ObjectData> indexSizeResults = new ArrayList<>();

        // Only indexes with a present, non-blank name are kept, grouped by Optional database name
        // the same way, and indexes with no database are skipped below.
        Map<Optional<String>, List<ObjectName>> indexesPerDatabase = indexNames.stream()
                .filter(index -> index.getIndexName().filter(name -> !name.isBlank()).isPresent())
                .collect(Collectors.groupingBy(index -> index.getDatabaseName()));
        for (Map.Entry<Optional<String>, List<ObjectName>> indexesInDatabase : indexesPerDatabase.entrySet()) {
            if (indexesInDatabase.getKey().isPresent() && indexesInDatabase.getValue() != null && !indexesInDatabase.getValue().isEmpty()) {
                DataSource dataSource = getSpecificDatabaseDatasource(indexesInDatabase.getKey().get());
                indexSizeResults.addAll(postgresIndexAnalysisDao.getIndexSizes(indexesInDatabase.getValue(), dataSource));
            }
        }

        return indexSizeResults;
    }

    @Override
    public Map<String, List<String>> getIndexNameMap(Collection<ObjectName> objectNames) {
        Map<String, List<String>> objectToIndexNames = new HashMap<>();

        Map<Optional<String>, List<ObjectName>> objectsPerDatabase = objectNames.stream()
                .filter(object -> object.getTableName() != null && !object.getTableName().isBlank())
                .collect(Collectors.groupingBy(object -> object.getDatabaseName()));
        for (Map.Entry<Optional<String>, List<ObjectName>> objectsInDatabase : objectsPerDatabase.entrySet()) {
            if (objectsInDatabase.getKey().isPresent() && objectsInDatabase.getValue() != null && !objectsInDatabase.getValue().isEmpty()) {
                DataSource dataSource = getSpecificDatabaseDatasource(objectsInDatabase.getKey().get());
                // The per-database maps are merged with putAll. If two databases return the same
                // key, the one processed later, in HashMap order, replaces the earlier list.
                objectToIndexNames.putAll(postgresIndexAnalysisDao.getIndexNameMap(objectsInDatabase.getValue(), dataSource));
            }
        }

        return objectToIndexNames;
    }

    @Override
    public List<IndexLastUsed> getIndexLastUsed(Collection<IndexLastUsed> recommendedIndexes) {
        // Last-used data comes from the repository DAO with DatabaseType.POSTGRESQL, not from a
        // per-database DataSource.
        return repoIndexAnalysisDao.getDBIndexLastUsed(recommendedIndexes, DatabaseType.POSTGRESQL);
    }

    @Override
    public void processTopSqls(Collection<TopSqlData> topsqls, Date start, Date end) {
        // Nothing to do.
    }

    @Override
    public List<ChurnData> getTableChurn(List<TableObject> objectNames) {
        log.trace("List of object names for Table churn..." + objectNames);
        List<ChurnData> churnDataList = new ArrayList<>();
        // Here the key is the plain String from getDatabase. A null database therefore makes
        // groupingBy throw instead of forming a group that gets skipped, so every table with a
        // non-blank name needs a database.
        Map<String, List<TableObject>> objectWiseTableObject = objectNames.stream()
                .filter(table -> table.getTable() != null && !table.getTable().isBlank())
                .collect(Collectors.groupingBy(table -> table.getDatabase()));
        for (Map.Entry<String, List<TableObject>> database : objectWiseTableObject.entrySet()) {
            if (database.getValue() != null && !database.getValue().isEmpty()) {
                DataSource dataSource = getSpecificDatabaseDatasource(database.getKey());
                // One DAO call runs per database, and the churn rows from all databases are
                // appended in HashMap order of the database names.
                churnDataList.addAll(postgresIndexAnalysisDao.getTableChurn(database.getValue(), dataSource));
            }
        }
        log.trace("List of Table churn ::{}", churnDataList);
        return churnDataList;
    }

    @Override
    public void runWhatIfAnalysis(ZonedDateTime startTime, Map<String, List<String>> objectToPlanStepDataMap, Map<String, List<String>> tableToColumnsMap) {
        postgresIndexAdvisorJobService.generateRecommendedIndexes(startTime, objectToPlanStepDataMap, tableToColumnsMap);
    }

}
