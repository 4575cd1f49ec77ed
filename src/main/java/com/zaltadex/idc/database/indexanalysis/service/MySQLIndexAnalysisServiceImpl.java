/*
 * Serves index-analysis requests for MySQL. Table sizes, index sizes, index names and churn
 * lookups go to MySQLIndexAnalysisDao, last-used lookups go to the repository DAO tagged as MySQL,
 * and what-if runs go to MySQLIndexAdvisorJobService. Each collaborator is held in a field that
 * only its setter fills, so that setter must run before any method that uses the field.
 * filterPlanStepDataIfNoTableAccess prunes plan steps whose table is absent.
 * getColumnsForPredicates turns the predicates of steps into column lists keyed by string, which
 * is the same map type runWhatIfAnalysis takes as its column map.
 */
package com.zaltadex.idc.database.indexanalysis.service;

import com.zaltadex.idc.database.indexanalysis.dao.MySQLIndexAnalysisDao;
import com.zaltadex.idc.database.indexanalysis.dao.RepoIndexAnalysisDao;
import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.IndexLastUsed;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.indexanalysis.domain.PlanStepData;
import com.zaltadex.idc.database.indexanalysis.domain.TopSqlData;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.indexanalysis.domain.TableObject;
import com.telletix.dpa.database.mysql.indexadvisor.MySQLIndexAdvisorJobService;
import com.telletix.dpa.database.mysql.indexadvisor.MySQLPredicateParser;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class MySQLIndexAnalysisServiceImpl extends ServiceSupport implements IndexAnalysisService {

    private RepoIndexAnalysisDao repoIndexAnalysisDao;

    private MySQLIndexAnalysisDao mysqlIndexAnalysisDao;

    private MySQLIndexAdvisorJobService mysqlIndexAdvisorJobService;

    @Override
    public void setRepoIndexAnalysisDao(RepoIndexAnalysisDao repoIndexAnalysisDao) {
        this.repoIndexAnalysisDao = repoIndexAnalysisDao;
    }

    @Override
    public RepoIndexAnalysisDao getRepoIndexAnalysisDao() {
        return repoIndexAnalysisDao;
    }

    public void setMysqlIndexAdvisorJobService(MySQLIndexAdvisorJobService mysqlIndexAdvisorJobService) {
        this.mysqlIndexAdvisorJobService = mysqlIndexAdvisorJobService;
    }

    public void setMysqlIndexAnalysisDao(MySQLIndexAnalysisDao mysqlIndexAnalysisDao) {
        this.mysqlIndexAnalysisDao = mysqlIndexAnalysisDao;
    }

    @Override
    public List<ObjectData> getTableSizes(Collection<ObjectName> objectNames) {

        return mysqlIndexAnalysisDao.getTableSizes(objectNames);

    }

    @Override
    public List<ObjectData> getIndexSizes(Collection<ObjectName> indexNames) {

        return mysqlIndexAnalysisDao.getIndexSizes(indexNames);

    }

    @Override
    public Map<String, List<String>> getIndexNameMap(Collection<ObjectName> objectNames) {

        return mysqlIndexAnalysisDao.getIndexNameMap(objectNames);

    }

    @Override
    public List<IndexLastUsed> getIndexLastUsed(Collection<IndexLastUsed> recommendedIndexes) {
        // Last-used data is read through the repository DAO rather than the MySQL DAO, with
        // DatabaseType.MYSQL passed along with the recommended indexes.
        return repoIndexAnalysisDao.getDBIndexLastUsed(recommendedIndexes, DatabaseType.MYSQL);
    }

    @Override
    public void processTopSqls(Collection<TopSqlData> topsqls, Date start, Date end) {
        // Nothing to do.
    }

    @Override
    public List<ChurnData> getTableChurn(List<TableObject> objectNames) {
        List<ChurnData> churnDataList = new ArrayList<>();
        // Rows with a null or blank table name are dropped and the rest are grouped by schema.
        // Collectors.groupingBy throws on a null key, so every remaining entry needs a non-null
        // schema.
        Map<String, List<TableObject>> objectWiseTableObject = objectNames.stream()
                                            .filter(table-> table.getTable()!=null && !table.getTable().isBlank())
                                            .collect(Collectors.groupingBy(table -> table.getSchema()));
        // The per-schema lists are flattened straight back into one list, so the DAO gets a single
        // call. In that call, tables of the same schema sit next to each other, with schemas in no
        // fixed order.
        Collection<List<TableObject>> tablesPerSchema = objectWiseTableObject.values().stream()
                .filter(tables -> !CollectionUtils.isEmpty(tables))
                .collect(Collectors.toList());
        churnDataList.addAll(mysqlIndexAnalysisDao.getTableChurn(tablesPerSchema.stream().flatMap(Collection::stream).collect(Collectors.toList())));

        log.trace("List of Table churn ::{}", churnDataList);
        return churnDataList;
    }

    @Override
    public void runWhatIfAnalysis(ZonedDateTime startTime, Map<String, List<String>> objectToPlanStepDataMap, Map<String, List<String>> tableToColumnsMap) {
        mysqlIndexAdvisorJobService.generateRecommendedIndexes(startTime, objectToPlanStepDataMap, tableToColumnsMap);
    }

    @Override
    public Map<Long, List<PlanStepData>> filterPlanStepDataIfNoTableAccess(Map<Long, List<PlanStepData>> objectToStepDataMap) {
        logger.info("If table exists then only consider the plan step.");
        Map<Long, List<PlanStepData>> filteredObjectToStepDataMap = new HashMap<>();
        // Each step costs one isTableExists query with no caching, so a table used by many steps
        // is checked once per step. A key keeps an entry only if at least one of its steps
        // survives. For key 7 with steps on existing table a and missing table b, the result is
        // {7: [step on a]}, and a key whose steps all fail disappears.
        for (var entry : objectToStepDataMap.entrySet()) {
            for (var step : entry.getValue()) {
                boolean isAccessible = true;
                // indexName holds the step's table name; when it is null the check below is
                // skipped and the step is kept.
                String indexName = step.getTableObjectName().getTableName();
                // A missing schema reaches the existence check as null.
                String schemaName = step.getSchemaName().orElse(null);
                if (indexName != null) {
                    if (!mysqlIndexAnalysisDao.isTableExists(indexName, schemaName)) {
                        isAccessible = false;
                        if (logger.isTraceEnabled()) {
                            logger.trace("Excluding table as it does not exists: [{}] {} ", indexName, step);
                        }
                    }
                }
                if (isAccessible) {
                    filteredObjectToStepDataMap
                            .computeIfAbsent(entry.getKey(), objectId -> new ArrayList<PlanStepData>()).add(step);
                }
            }
        }
        return filteredObjectToStepDataMap;
    }

    @Override
    public Map<String, List<String>> getColumnsForPredicates(Map<Long, List<PlanStepData>> mapRecommendedIndexes) {

		Map<String, List<String>> tableColumns = new HashMap<>();

        for (var entry : mapRecommendedIndexes.entrySet()) {
            for (var step : entry.getValue()) {
                String indexName = step.getTableObjectName().getTableName();
                // Steps with no table name or no predicates add no entry.
                if (indexName == null || step.getPredicates().isEmpty()) {
                    continue;
                }
                List<String> allColumns = new ArrayList<>();
                // Each predicate's value is parsed separately, and all resulting column names are
                // pooled into one candidate list for the step, keeping any repeats across
                // predicates.
                step.getPredicates().forEach(pred -> allColumns.addAll(MySQLPredicateParser.getPredicateColumns(pred.getValue())));
                // If the parser finds no columns in any predicate, the step adds no entry and no
                // DAO query runs.
                if (allColumns.isEmpty()) {
                    continue;
                }
                // Optional.get throws NoSuchElementException when the step has no schema, so every
                // step that reaches this point with parsed columns must carry one.
                String schemaName = step.getSchemaName().get();
                // The DAO gets the table, schema and candidate names, and its returned list is
                // stored as is, even when it is empty.
                List<String> columns = mysqlIndexAnalysisDao.getColumns(indexName, schemaName,
                        allColumns);

                StringBuilder key = new StringBuilder();

                // Keys take the form <map key>.<sqlHash>.FILTER.<stepNumber>. For example, map key
                // 42, hash abc and step 3 give 42.abc.FILTER.3, and a later step producing the
                // same key overwrites the earlier list.
                key.append(entry.getKey()).append('.').append(step.getSqlHash()).append('.').append("FILTER")
                        .append('.').append(step.getStepNumber());

                tableColumns.put(String.valueOf(key), columns);
                // The trace prints the whole map built so far, not just this step's entry.
                if (logger.isTraceEnabled()) {
                    logger.trace("List of plan steps for schema [{}] is: [{}] ", schemaName, tableColumns);
                }
            }
        }

        return tableColumns;

    }
}
