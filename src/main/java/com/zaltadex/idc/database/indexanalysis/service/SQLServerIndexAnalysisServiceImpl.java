/*
 * Supplies SQL Server index analysis: it reads missing-index plan steps from the repository DAO,
 * drops steps whose schema or database matches the configured exclusion patterns, and builds
 * CREATE INDEX text for a recommended index. Size, last-used and churn lookups go to the SQL
 * Server DAO, and what-if recommendation runs go to the job service. Those collaborators are
 * injected through setters and dereferenced directly, so they must be wired before the delegating
 * methods are called. Several interface methods here are pass-throughs or return their input
 * unchanged.
 */
package com.zaltadex.idc.database.indexanalysis.service;

import com.zaltadex.idc.database.indexanalysis.IndexAnalysisUtils;
import com.zaltadex.idc.database.indexanalysis.dao.RepoIndexAnalysisDao;
import com.zaltadex.idc.database.indexanalysis.dao.SQLServerIndexAnalysisDao;
import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.IndexAnalysisPlanData;
import com.zaltadex.idc.database.indexanalysis.domain.IndexLastUsed;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.indexanalysis.domain.PlanStepData;
import com.zaltadex.idc.database.indexanalysis.domain.TopSqlData;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.data.indexanalysis.domain.TableObject;
import com.telletix.dpa.database.sqlserver.whatif.SqlServerWhatIfJobService;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLServerIndexAnalysisServiceImpl extends ServiceSupport implements IndexAnalysisService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SQLServerIndexAnalysisServiceImpl.class);

    private RepoIndexAnalysisDao repoIndexAnalysisDao;
    private SQLServerIndexAnalysisDao sqlServerIndexAnalysisDao;
    private SqlServerWhatIfJobService sqlServerWhatIfJobService;
    private int queryTimeout;

    @Override
    public RepoIndexAnalysisDao getRepoIndexAnalysisDao() {
        return this.repoIndexAnalysisDao;
    }

    @Override
    public void setRepoIndexAnalysisDao(RepoIndexAnalysisDao repoIndexAnalysisDao) {
        this.repoIndexAnalysisDao = repoIndexAnalysisDao;
    }

    public void setSqlServerIndexAnalysisDao(SQLServerIndexAnalysisDao sqlServerIndexAnalysisDao) {
        this.sqlServerIndexAnalysisDao = sqlServerIndexAnalysisDao;
    }

    public void setSqlServerWhatIfJobService(SqlServerWhatIfJobService sqlServerWhatIfJobService) {
        this.sqlServerWhatIfJobService = sqlServerWhatIfJobService;
    }

    @Override
    public Map<Long, List<PlanStepData>> getMissingIndexSteps(Date previousPoll, Date currentPoll, List<TopSqlData> topSqlList) {
        // Goes through the getter rather than the field, so an overriding getter would supply the
        // DAO; the monitored database type lets the repository choose its query, bounded by the
        // two poll times.
        return getRepoIndexAnalysisDao().getPlanStepDataMi(getMonitoredDatabaseProperties().getDatabaseType(), topSqlList, previousPoll, currentPoll);
    }


    @Override
    public Map<Long, List<PlanStepData>> filterPlanStepDataIfNoTableAccess(Map<Long, List<PlanStepData>> planStepDataMap) {
        // No filtering is applied; the map is returned unchanged
        return planStepDataMap;
    }

    /**
     * Remove entries for the databases or schemas to exclude.
     */
    @Override
    public Map<Long, List<PlanStepData>> filterExclusions(Map<Long, List<PlanStepData>> planStepDataMap) {
        // Exclusion lists are fetched again on every call and keyed by the monitored database id,
        // so changes to the configured exclusions apply on the next filtering pass.
        Integer dbId = getMonitoredDatabaseProperties().getId();

        final List<String> schemaExcludes = IndexAnalysisUtils.getSchemaExclusionsSqlServer(dbId);
        final List<String> databaseExcludes = IndexAnalysisUtils.getDatabaseExclusionsSqlServer(dbId);

        LOGGER.trace("Using these Schema Exclusions for dbId: {}: {}", dbId, schemaExcludes);
        LOGGER.trace("Using these Database Exclusions for dbId: {}: {}", dbId, databaseExcludes);

        // A fresh map is built instead of editing the input, and a key appears only once one of
        // its steps is kept. For example, key 7 holding steps on schemas sys and dbo, with a
        // schema filter matching sys, yields {7: [dbo step]}; a key whose steps are all excluded
        // disappears.
        Map<Long, List<PlanStepData>> filteredMap = new HashMap<>();

        for (Map.Entry<Long, List<PlanStepData>> longListEntry : planStepDataMap.entrySet()) {
            for (PlanStepData planStepData: longListEntry.getValue()) {
                boolean retain = true;

                ObjectName missingIndexObject = planStepData.getObjectName();
                // The schema test runs first and the database test only in the else branch, so a
                // step is logged under at most one exclusion reason.
                if (isMatch(missingIndexObject.getSchemaName().orElse(""), schemaExcludes)) {
                    retain = false;
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Excluding Schema: {} [{}] {}", missingIndexObject.getSchemaName().orElse(""),
                                planStepData.getFullyQualifiedObjectName(), planStepData);
                    }
                } else {
                    final Optional<String> databaseNameOpt = missingIndexObject.getDatabaseName();

                    // A step with no database name can never be dropped by the database filters,
                    // only by the schema filters.
                    if (databaseNameOpt.isPresent()) {
                        if (isMatch(databaseNameOpt.get(), databaseExcludes)) {
                            retain = false;
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace("Excluding Database: {} [{}] {}", databaseNameOpt.get(),
                                        planStepData.getFullyQualifiedObjectName(), planStepData);
                            }
                        }
                    }
                }

                if (retain) {
                    filteredMap.computeIfAbsent(longListEntry.getKey(), k -> new ArrayList<>())
                            .add(planStepData);
                }
            }
        }
        return filteredMap;
    }


    /**
     * Returns true on the first filter that matches and false for an empty filter list, so no
     * exclusions means every name is kept.
     */
    private static boolean isMatch(String dbOrSchemaName, List<String> filters) {

        for (String filter : filters) {
            if (StringUtils.wildCardMatch(dbOrSchemaName, filter, true)) {
                return true;
            }
        }

        return false;
    }


    @Override
    public void processTopSqls(Collection<TopSqlData> topSqlMap, Date previousPoll, Date currentPoll) {
        // Intentionally does nothing
    }

    /**
     * Check if an equal plan is already present in the given plans.
     */
    private boolean isPlanAlreadyProcessed(IndexAnalysisPlanData planId, Map<String, IndexAnalysisPlanData> plans) {
        // Compares with equals against the values only; the string keys play no part, and the scan
        // is linear in the number of plans.
        boolean rval = false;

        for (IndexAnalysisPlanData other : plans.values()) {
            if (other.equals(planId)) {
                rval = true;
                break;
            }
        }

        return rval;
    }


    /**
     * @param missingIndexData
     * @return the CREATE INDEX command
     */
    public String getCreateMissingIndexCmd(IndexAnalysisPlanData missingIndexData) {
        // The name is the table name followed by each formatted key column, trimmed, with inner
        // spaces turned into underscores. For example, table Orders with key columns CustomerId
        // and Order Date gives Orders_CustomerId_Order_Date.
        String indexName = missingIndexData.getTableName(true);

        for (String keyCol : missingIndexData.getFmtKeyColumns()) {
            indexName = indexName + "_" + keyCol.trim().replaceAll(" ", "_");
        }

        StringBuilder create = new StringBuilder(128);
        create.append("CREATE INDEX ").append(indexName);
        create.append(" ON ").append(missingIndexData.getFullyQualifiedTableName());

        create.append(" (");

        // The column list uses the unformatted key columns, while the index name above is built
        // from the formatted ones.
        List<String> keyCols = missingIndexData.getKeyColumns();

        // The separator starts empty and becomes a comma after the first column, so no leading
        // comma is written. Keys CustomerId and OrderDate produce (CustomerId,OrderDate).
        String comma = "";
        for (String keyCol : keyCols) {
            create.append(comma).append(keyCol);
            comma = ",";
        }

        create.append(")");

        List<String> includeCols = missingIndexData.getIncludeColumns();

        // The INCLUDE clause is written only when include columns exist. One include column Total
        // yields CREATE INDEX ... ON ... (CustomerId) INCLUDE ( Total).
        if (!includeCols.isEmpty()) {
            comma = "";
            create.append(" INCLUDE ( ");
            for (String includeCol : includeCols) {
                create.append(comma).append(includeCol);
                comma = ",";
            }

            create.append(")");
        }

        return create.toString();
    }


    @Override
    public List<ObjectData> getTableSizes(Collection<ObjectName> tableNames) {
        // The SQL Server DAO resolves sizes directly; the repository DAO is not involved here.
        return sqlServerIndexAnalysisDao.getTableSizes(tableNames);
    }


    @Override
    public List<ObjectData> getIndexSizes(Collection<ObjectName> tables) {
        return sqlServerIndexAnalysisDao.getIndexSizes(tables);
    }

    @Override
    public Map<String, List<String>> getIndexNameMap(Collection<ObjectName> tables) {
        // Not implemented for SQL Server
        return null;
    }

    /**
     * Callers of getIndexNameMap receive null rather than an empty map, so they have to check for
     * it.
     */
    @Override
    public List<IndexLastUsed> getIndexLastUsed(Collection<IndexLastUsed> indexesLastUsed) {
        // The DAO is handed the given entries and its result is returned as is.
        return sqlServerIndexAnalysisDao.getIndexLastUsed(indexesLastUsed);
    }

    //Retrieve the table's churn rates.
    @Override
    public List<ChurnData> getTableChurn(List<TableObject> tables) {
        return sqlServerIndexAnalysisDao.getTableChurn(tables);
    }


    /**
     * Run the recommended indexes analysis.
     */
    @Override
    public void runWhatIfAnalysis(ZonedDateTime now, Map<String, List<String>> changedMap, Map<String, List<String>> sqlTextToFullySpecified) {
        // Recommendation generation is delegated entirely to the what-if job service, passing on
        // the timestamp, the changed map and the mapping from SQL text to fully specified names.
        sqlServerWhatIfJobService.generateRecommendedIndexes(now, changedMap, sqlTextToFullySpecified);
    }

}
