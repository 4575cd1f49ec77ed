/*
 * Serves index-analysis requests for Oracle. Sizes, index names and table churn go straight to
 * OracleIndexAnalysisDao, last-used lookups go to the repository DAO tagged as Oracle, and what-if
 * runs go to OracleWhatIfJobService. Each collaborator is set only through its setter and must be
 * set before the methods that use it run. getTableNamesForIndexes fills in the table of plan steps
 * that name only an index, using one batched DAO lookup. filterPlanStepDataIfNoTableAccess drops
 * steps whose table does not exist, with one existence query per step.
 */
package com.zaltadex.idc.database.indexanalysis.service;

import com.zaltadex.idc.database.indexanalysis.IndexAnalysisUtils;
import com.zaltadex.idc.database.indexanalysis.dao.OracleIndexAnalysisDao;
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
import com.telletix.dpa.database.oracle.whatif.OracleWhatIfJobService;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.dao.DataAccessException;

public class OracleIndexAnalysisServiceImpl extends ServiceSupport implements IndexAnalysisService {

    private RepoIndexAnalysisDao repoIndexAnalysisDao;

    private OracleIndexAnalysisDao oracleIndexAnalysisDao;

    private OracleWhatIfJobService oracleWhatIfJobService;

    @Override
    public void setRepoIndexAnalysisDao(RepoIndexAnalysisDao repoIndexAnalysisDao) {
        this.repoIndexAnalysisDao = repoIndexAnalysisDao;
    }

    @Override
    public RepoIndexAnalysisDao getRepoIndexAnalysisDao() {
        return repoIndexAnalysisDao;
    }

    public void setOracleIndexAnalysisDao(OracleIndexAnalysisDao oracleIndexAnalysisDao) {
        this.oracleIndexAnalysisDao = oracleIndexAnalysisDao;
    }

    public void setOracleWhatIfJobService(OracleWhatIfJobService oracleWhatIfJobService) {
        this.oracleWhatIfJobService = oracleWhatIfJobService;
    }

    @Override
    public void processTopSqls(Collection<TopSqlData> topSqlData, Date start, Date end) throws DataAccessException {
        // Nothing to do.
    }

    @Override
    public Map<Long, List<PlanStepData>> getTableNamesForIndexes(Map<Long, List<PlanStepData>> objectToStepDataMap) {
        // Every step, across all SQL ids, that names an index but no table is gathered here, so
        // the DAO is queried once for the whole batch rather than per step.
        List<PlanStepData> planStepsNeedingTableName = new ArrayList<>();
        objectToStepDataMap.forEach((sqlId, planSteps) -> planSteps.forEach(step -> {
                if (step.getIndexName().isPresent() && !step.getTableName().isPresent()) {
                    planStepsNeedingTableName.add(step);
                }
            }
        ));
        // With nothing to resolve, the input map itself is returned. Otherwise a new map is built
        // and the input map and its steps are left untouched.
        if (!planStepsNeedingTableName.isEmpty()) {
            List<ObjectName> objects = oracleIndexAnalysisDao.getTableNamesForIndex(planStepsNeedingTableName);
            Map<String, ObjectName> indexMap = new HashMap<>();
            for (ObjectName object : objects) {
                // Keys are built from schema and index name alone, with null for the other parts.
                // The lookup below hits only when the step's getFullyQualifiedObjectName yields
                // the same string, and if two rows give the same key the later row wins.
                String indexName = IndexAnalysisUtils.getFullyQualifiedObjectName(null, object.getSchemaName().orElse(null), null, object.getIndexName().orElse(null));
                indexMap.put(indexName, object);
            }
            Map<Long, List<PlanStepData>> replacedObjectToStepDataMap = new HashMap<>();
            for (Map.Entry<Long, List<PlanStepData>> objectEntry : objectToStepDataMap.entrySet()) {
                Long sqlId = objectEntry.getKey();
                List<PlanStepData> objectSteps = objectEntry.getValue();
                List<PlanStepData> replacementSteps = new ArrayList<>();
                // Steps that already have a table, or have no index, are carried over unchanged;
                // only steps that needed a table are rebuilt.
                for (PlanStepData step : objectSteps) {
                    Optional<String> indexName = step.getIndexName();
                    if (indexName.isPresent() && !step.getTableName().isPresent()) {
                        String fullyQualifiedStepName = step.getFullyQualifiedObjectName();
                        ObjectName object = indexMap.get(fullyQualifiedStepName);
                        // When the lookup misses, the step is dropped rather than kept without a
                        // table. For a SQL id with steps on index i1 (resolved to table t1) and i2
                        // (unresolved), the new list holds only the rebuilt i1 step.
                        if (object != null) {
                            String tableName = object.getTableName();
                            // The builder starts from the existing step, so only the table name
                            // differs in the copy.
                            PlanStepData replacementStep = new PlanStepData.PlanStepDataBuilder(step).tableName(tableName).build();
                            replacementSteps.add(replacementStep);
                        }
                    } else {
                        replacementSteps.add(step);
                    }
                }
                // Each SQL id is put even if all its steps were dropped, leaving an empty list
                // rather than a missing key.
                replacedObjectToStepDataMap.put(sqlId, replacementSteps);
            }
            return replacedObjectToStepDataMap;
        } else {
            return objectToStepDataMap;
        }
    }

    @Override
    public List<ObjectData> getTableSizes(Collection<ObjectName> objectNames) {

        return oracleIndexAnalysisDao.getTableSizes(objectNames);

    }

    @Override
    public List<ObjectData> getIndexSizes(Collection<ObjectName> indexNames) {

        return oracleIndexAnalysisDao.getIndexSizes(indexNames);

    }

    @Override
    public Map<String, List<String>> getIndexNameMap(Collection<ObjectName> objectNames) {

        return oracleIndexAnalysisDao.getIndexNameMap(objectNames);

    }

    @Override
    public List<ChurnData> getTableChurn(List<TableObject> objectNames) {
        return oracleIndexAnalysisDao.getTableChurn(objectNames);
    }

    @Override
    public List<IndexLastUsed> getIndexLastUsed(Collection<IndexLastUsed> recommendedIndexes) {
        // Last-used data is read through the repository DAO with DatabaseType.ORACLE, not through
        // the Oracle DAO.
        return repoIndexAnalysisDao.getDBIndexLastUsed(recommendedIndexes, DatabaseType.ORACLE);
    }

    @Override
    public void runWhatIfAnalysis(ZonedDateTime startTime, Map<String, List<String>> objectToPlanStepDataMap, Map<String, List<String>> tableToColumnsMap) {
        oracleWhatIfJobService.generateRecommendedIndexes(startTime, objectToPlanStepDataMap, tableToColumnsMap);
    }

    @Override
    public Map<Long, List<PlanStepData>> filterPlanStepDataIfNoTableAccess(Map<Long, List<PlanStepData>> objectToStepDataMap) {
        logger.info("If table exists then only consider the plan step.");
        Map<Long, List<PlanStepData>> filteredObjectToStepDataMap = new HashMap<>();
        // A SQL id appears in the result only if at least one of its steps passes. With steps on
        // an existing table and a missing one, only the first is kept, and a SQL id whose steps
        // all fail is absent.
        for (var entry : objectToStepDataMap.entrySet()) {
            for (var step : entry.getValue()) {
                boolean isAccessible = true;
                // indexName holds the step's table name. A null value skips the existence query
                // and keeps the step, and a missing schema is passed to the query as null.
                String indexName = step.getTableObjectName().getTableName();
                String schemaName = step.getSchemaName().orElse(null);
                if (indexName != null) {
                    if (!oracleIndexAnalysisDao.isTableExists(indexName, schemaName)) {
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

}
