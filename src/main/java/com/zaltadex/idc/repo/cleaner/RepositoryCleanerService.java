/*
 * Declares the repository cleaning service as an IgniteService. It has one call that cleans the
 * whole repository, one that cleans a single monitored database, and per-database cleaners for
 * each kind of stored data.
 */
package com.zaltadex.idc.repo.cleaner;

import com.zaltadex.iwc.services.IgniteService;

/**
 * Responsible for cleaning out old or data that is no longer needed by the repository.
 */
public interface RepositoryCleanerService extends IgniteService {

    void cleanRepository();

    int cleanSQLPlanData(int databaseId);

    int cleanConFindSqlShareData(int databaseId);

    void cleanFindSqlIndex(int databaseId);

    int cleanAnomalyPredictionData(int databaseId);

    int cleanDeadlockData(int databaseId);

    int cleanIndexAnalysisData(int databaseId);

    int cleanWhatIfData(int databaseId);

    int cleanAlertableEventData(int databaseId);

    int cleanEventData(int databaseId);

    int cleanDetailData(int databaseId);

    int cleanTrendingData(int databaseId);

    int cleanMetricsData(int databaseId);

    int cleanSQLTextData(int databaseId);

    int cleanSQLMapData(int databaseId);

    int cleanOrphanedStatsData(int databaseId);

    int cleanIOPerformanceData(int databaseId);

    /**
     * Of the per-database cleaners, only this one has no counterpart in CleanerServiceMBean, so it
     * is not among the operations listed there for JMX.
     */
    int cleanRefreshData(int databaseID);


    void cleanDatabase(int databaseId);
}
