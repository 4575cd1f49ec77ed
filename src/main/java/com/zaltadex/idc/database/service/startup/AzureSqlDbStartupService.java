/*
 * Azure SQL Database startup needs no configuration step; its backfill generates index
 * recommendations for the latest index analysis day when no WhatIf data exists yet.
 */
package com.zaltadex.idc.database.service.startup;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * StartupService implementation for Azure SQL Database
 *
 */
public class AzureSqlDbStartupService extends AbstractStartupService {

    public AzureSqlDbStartupService() {
        super();
    }

    @Override
    public void configureDatabase() {
        // Intentionally left blank
    }
    
    @Override
    protected boolean backfillWhatIfData() {
        Integer databaseId = getMonitoredDatabaseProperties().getId();
        // An empty analysis map and a null predicate map are passed; no per-database index data is
        // gathered here.
        Map<String, List<String>> analysisMap = new HashMap<>();
        if (!whatIfService.hasWhatIfData(databaseId)) {
            ZonedDateTime latestAnalysisDay = whatIfService.getLatestIndexAnalysisDay(databaseId);
            if (latestAnalysisDay != null) {
                whatIfJobService.generateRecommendedIndexes(latestAnalysisDay, analysisMap, null);
            }
        }
        // Returns true even when nothing was generated, so the backfilled flag is set and later
        // startups skip the backfill.
        return true;
    }

}
