/*
 * Configures performance_schema at startup for a MySQL database and backfills WhatIf index
 * recommendations from collected plans. The backfill finds the databases with collected plans.
 * When no WhatIf data exists and a latest analysis day is known, it builds an index map through
 * the setup DAO and a predicate-column map through the WhatIf service, and passes both to the job
 * service.
 */
package com.zaltadex.idc.database.service.startup;

import com.zaltadex.idc.database.service.PerformanceSchemaService;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.idc.wizard.dao.MySQLSetupDao;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;

import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;

/**
 * StartupService implementation for MySQL
 *
 */
public class MySQLStartupService extends AbstractStartupService {
    
    /**
     * Passed unchanged to getPredicatesCols as the plan table argument.
     */
    private static String PLAN_TABLE = "CONMPT_";
    

    /**
     * Must be injected before any backfill that reaches generation, because it supplies both the
     * index map and the monitoring data source.
     */
    private MySQLSetupDao mysqlSetupDao;
    public MySQLStartupService() {
        super();
    }

    @Override
    public void configureDatabase() {
        final Integer databaseId = getMonitoredDatabaseProperties().getId();
        PerformanceSchemaService performanceSchemaService = getPerformanceSchemaService();
        DeploymentLocationType location = DeploymentLocationType.fromString(
                getMonitoredDatabaseProperties().getParameter(Parameter.DATABASE_DEPLOYMENT).getValue());
        // Azure only checks the state and other locations set it; there, an access-denied error is
        // downgraded to a warning and any other data access error aborts startup.
        if (location == DeploymentLocationType.AZURE) {
            performanceSchemaService.checkPerformanceSchemaState(databaseId);
        } else {
            try {
                performanceSchemaService.setPerformanceSchemaState(databaseId);
            } catch (DataAccessException e) {
                SQLException sqlException = ExceptionUtils.getRootSQLException(e);
                if (MySQLUtils.isAccessDeniedError(sqlException)) {
                    logger.warn("Unable to configure performance_schema: {}", sqlException.getMessage());
                } else {
                    throw e;
                }
            }
        }
    }

    @Override
    protected boolean backfillWhatIfData() {
        Integer databaseId = getMonitoredDatabaseProperties().getId();
        Map<String, List<String>> planCollectedDbs = whatIfService.getListOfPlanCollectedDbs(databaseId, getMonitoredDatabaseProperties().getDatabaseType());
        // No plan-collected databases means there is nothing to backfill, yet true is returned so
        // the database is still marked as backfilled.
        if(planCollectedDbs == null || planCollectedDbs.isEmpty()) {
            return true;
        }
        logger.info("Backfilling data for : {} ", planCollectedDbs);
        // Existing WhatIf data or a missing analysis day skips generation but still returns true.
        if (!whatIfService.hasWhatIfData(databaseId)) {
            ZonedDateTime latestAnalysisDay = whatIfService.getLatestIndexAnalysisDay(databaseId);
            if (latestAnalysisDay != null) {
                Map<String, List<String>> analysisMap = mysqlSetupDao.getIndexMap(planCollectedDbs);
                Map<String, List<String>> predicateColsMap = whatIfService.getPredicatesCols(planCollectedDbs, databaseId, latestAnalysisDay, PLAN_TABLE, mysqlSetupDao.getMonitoringDatasource());
                whatIfJobService.generateRecommendedIndexes(latestAnalysisDay, analysisMap, predicateColsMap);
            }
        }
        return true;
    }

    public void setMysqlSetupDao(MySQLSetupDao mysqlSetupDao) {
        this.mysqlSetupDao = mysqlSetupDao;
    }
    
}
