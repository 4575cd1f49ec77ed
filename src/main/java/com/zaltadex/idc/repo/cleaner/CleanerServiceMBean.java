/*
 * Declares the cleaner operations exposed over JMX: clean the whole repository or one monitored
 * database, clean single kinds of stored data, and read the delete batch size and retention days.
 * Most data cleaners take a database id and return an int; the four that clean alert, acknowledge,
 * time and meter data take no id.
 */
package com.zaltadex.idc.repo.cleaner;

/**
 * Interface for cleaner, methods specified are exposed via JMX
 */
public interface CleanerServiceMBean {

    void cleanRepository();

    void cleanDatabase(int databaseId);

    int cleanMetricsData(int databaseId);

    int cleanDetailData(int databaseId);

    int cleanTrendingData(int databaseId);

    int cleanSQLTextData(int databaseId);

    int cleanDeadlockData(int databaseId);

    int cleanConAlertHistoryData();

    int cleanConAlertAcknowledge();

    int cleanConTimeData();

    int cleanConMeterData();

    int cleanSQLTextDataWithSingleDelete(int databaseId);

    int cleanSQLMapData(int databaseId);

    int cleanSQLPlanData(int databaseId);

    int cleanOrphanedStatsData(int databaseId);

    int cleanIOPerformanceData(int databaseId);

    int cleanEventData(int databaseId);

    int cleanAlertableEventData(int databaseId);

    int cleanIndexAnalysisData(int databaseId);

    int cleanWhatIfData(int databaseId);

    int cleanAnomalyPredictionData(int databaseId);

    void cleanFindSqlIndex(int databaseId);

    int cleanConFindSqlShareData(int databaseId);

    /**
     * In MySQLCleanerService this is read from the SQL_SERVER_CLEAN_BATCH_AMOUNT repository
     * parameter on every call, and the value becomes the LIMIT of its trending delete statement.
     */
    int getRowsToDelete();

    int getDaysToKeepTenMinuteTrendData(int databaseId);

    int getDaysToKeepTenMinuteWaitTimeData(int databaseId);

    int getDaysToKeepTrendData(int databaseId);

}
