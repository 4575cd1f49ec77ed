package com.zaltadex.iwc.services;

import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.ExplainPlanProperties;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.HistoricalPlanSample;
import com.zaltadex.iwc.explainplans.domain.PlanAdvice;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanException;
import com.zaltadex.iwc.explainplans.sampling.PlanCollectionSchedule;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Explain plan generation and lookup. The two-argument generator uses the database's own
 * connection, while the three-argument one uses the given data source.
 */
public interface ExplainPlanService extends RepositoryAccessingService {

    /**
     * <p>
     * Returns a list of distinct users or databases that ran the specified SQL statement for the given time period and passed in filters.
     * </p>
     *
     * @param databaseEntity entity of database to query
     * @param sqlId SQL ID of the statement to generate the explain plan
     * @param filters filters to apply based on the fact table
     * @param startDate start date for the search
     * @param endDate end date for the search
     *
     * @return a list of distinct users or databases that ran the specified SQL statement for the given time period an passed in filters
     */
    List<String> getExplainUsersOrDatabases(MonitoredDatabase databaseEntity, String sqlId, Map<DataDimension, String> filters, long startDate, long endDate);

    /**
     * <p>
     * Returns a Map of distinct databases and their users that ran the specified SQL statement for the given time period and passed in filters.
     * </p>
     *
     * @param databaseEntity entity of the parent database to query
     * @param sqlId SQL ID of the statement to generate the explain plan
     * @param filters filters to apply based on the fact table
     * @param startDate start date for the search
     * @param endDate end date for the search
     *
     * @return a Map of distinct databases and their users that ran the specified SQL statement for the given time period and passed in filters
     */
    Map<String, List<String>> getExplainPlanDatabaseToUserMap(MonitoredDatabase databaseEntity, String sqlId, Map<DataDimension, String> filters, long startDate,
            long endDate);

    /**
     * <p>
     * Returns an explain plan for the text.
     * </p>
     *
     * @param databaseEntity database to generate the explain plan for
     * @param planSpec as the parameter to specify the explain plan to generate
     *
     * @return an explain plan for the text
     */
    ExplainPlan generateExplainPlan(MonitoredDatabase databaseEntity, ExplainPlanProperties planSpec) throws ExplainPlanException;

    /**
     * <p>
     * Returns an explain plan for the text. Use custom datasource
     * (this is only used when doing database registration)
     * </p>
     *
     * @param dataSource data source of the database to generate the explain plan for
     * @param planSpec as the parameter to specify the explain plan to generate
     *
     * @return an explain plan for the text
     */
    ExplainPlan generateExplainPlan(DataSource dataSource, MonitoredDatabase databaseEntity, ExplainPlanProperties planSpec) throws ExplainPlanException;

    /**
     * Returns an array of historical plan hashes for a SQL id.
     * @param sqlId SQL ID to look up historical plans for
     * @return historical plan samples for the SQL ID
     */
    HistoricalPlanSample[] getHistoricalPlanSamples(MonitoredDatabase databaseEntity, String sqlId);

    /**
     * Parses a historical plan for a specific plan hash.
     * @param planId plan hash of the historical plan
     * @return explain plan object
     */
    ExplainPlan getHistoricalPlan(MonitoredDatabase databaseEntity, String planId);

    /**
     * Returns an object that defines plan collection schedule.
     * @param databaseEntity Entity of database to query
     * @return returns object that defines plan collection schedule
     */
    PlanCollectionSchedule getPlanCollectionSchedule(MonitoredDatabase databaseEntity);

    /**
     * Saves plan collection schedule object into Repository
     * @param collectionSchedule object that defines plan collection schedule
     */
    void savePlanCollectionSchedule(PlanCollectionSchedule collectionSchedule);

    /**
     * Retrieves the true explain plan out of quest performance artifacts
     * @param databaseEntity Entity of database to query
     * @param sqlId SQL ID of the statement to retrieve the explain plan for
     * @return explain plan object
     */
    ExplainPlan getTruePlan(MonitoredDatabase databaseEntity, String sqlId);

    /**
     * Get advice for database server related to any SQL issues.
     * @param databaseEntity Entity of database to query
     * @param planHash hash of the plan to retrieve advice for
     * @return returns list of advice strings
     */
    List<PlanAdvice> getAdvice(MonitoredDatabase databaseEntity, String planHash);
}
