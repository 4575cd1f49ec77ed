package com.zaltadex.iwc.explainplans.sampling.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.sampling.PlanCollectionResult;
import com.zaltadex.iwc.explainplans.sampling.PlanCollectionSchedule;
import com.zaltadex.iwc.explainplans.sampling.PlanDimension;

import java.util.List;
import java.util.Map;

/**
 * The Interface PlanCollectionDao.
 */
public interface PlanCollectionDao extends RepositoryAccessingDao {
    
    /**
     * Gets the plan collection schedule.
     *
     * @param db the db
     * @return the plan collection schedule
     */
    PlanCollectionSchedule getPlanCollectionSchedule(MonitoredDatabase db);
    
    /**
     * Save plan collection schedule.
     *
     * @param schedule the schedule
     */
    void savePlanCollectionSchedule(PlanCollectionSchedule schedule);
    
    /**
     * Gets the top SQL.
     *
     * @param databaseId the database id
     * @param maxSQL the max SQL
     * @return the top SQL
     */
    List<String> getTopSQL(Integer databaseId, int maxSQL);
    
    /**
     * Remove SQL.
     *
     * @param databaseId the database id
     * @param sql the sql
     */
    void removeSQL(Integer databaseId, List<String> sql);
    
    /**
     * Gets the dimensions by hash.
     *
     * @param databaseId the database id
     * @param databaseType the database type
     * @param firstDimension the first dimension
     * @param secondDimension the second dimension
     * @param timePeriodStart the start of the time period
     * @return the dimensions by hash
     */
    Map<String, Map<PlanDimension, List<PlanDimension>>> getDimensionsByHash(Integer databaseId,
            DatabaseType databaseType,
            DataDimension firstDimension,
            DataDimension secondDimension,
            long timePeriodStart);
    
    /**
     * Gets the primary plan dimensions.
     *
     * @param databaseId the database id
     * @param databaseType the database type
     * @param secondDimension the second dimension
     * @return the primary plan dimensions
     */
    Map<String, PlanDimension> getPrimaryPlanDimensions(Integer databaseId,
            DatabaseType databaseType,
            DataDimension secondDimension);
            
    /**
     * Gets the last plan.
     *
     * @param db the db
     * @param hash the hash
     * @return the last plan
     */
    PlanCollectionResult getLastPlan(MonitoredDatabase db, String hash);
    
    /**
     * Update plan collection row.
     *
     * @param planCollectionToStore the plan collection to store
     * @param endTime the end time to store for the plan
     */
    void updatePlanCollectionRow(PlanCollectionResult planCollectionToStore, long endTime);
    
    /**
     * Insert plan collection row.
     *
     * @param planCollectionToStore the plan collection to store
     */
    void insertPlanCollectionRow(PlanCollectionResult planCollectionToStore);
    
    /**
     * Sets the next run time.
     *
     * @param db the db
     * @param nextRunTimeInMillis the next run time in millis
     */
    void setNextRunTime(MonitoredDatabase db, long nextRunTimeInMillis);
    
    /**
     * Sets the last run time.
     *
     * @param db the db
     * @param lastRunTimeInMillis the last run time in millis
     */
    void setLastRunTime(MonitoredDatabase db, long lastRunTimeInMillis);
    
    /**
     * Gets the excluded hashes.
     *
     * @param databaseId the database id
     * @return the excluded hashes
     */
    List<String> getExcludedHashes(Integer databaseId);
    

}
