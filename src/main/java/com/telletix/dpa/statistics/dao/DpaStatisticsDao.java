package com.telletix.dpa.statistics.dao;

import com.telletix.dpa.statistics.domain.DpaStatistics;

import java.util.List;

/**
 * Rows are keyed by database id and up to six ordered category values.
 */
public interface DpaStatisticsDao {

    /**
     * Retrieve DPA statistics filtered by database id and list of categories.
     *
     * @param databaseId ID of the database for which statistics should be returned.
     * @param categories list of categories which user wants to return.
     * @return returns DPA statistics counter for requested database and categories.
     */
    int getDpaStatistics(int databaseId, List<String> categories);

    /**
     * Retrieve DPA statistics.
     *
     * @return list of DPA statistics objects, which contains information about database id, categories and counter value.
     */
    List<DpaStatistics> getAllDpaStatistics();

    /**
     * Save DPA statistics object which contains information about database ID, list of categories and counter value.
     *
     * @param dpaStatistics DPA statistics object which will be saved.
     */
    void saveDpaStatistics(DpaStatistics dpaStatistics);

    /**
     * Update DPA statistics object which contains information about database ID, list of categories and counter value.
     *
     * @param dpaStatistics DPA statistics object which will be updated.
     */
    void updateDpaStatistics(DpaStatistics dpaStatistics);
}
