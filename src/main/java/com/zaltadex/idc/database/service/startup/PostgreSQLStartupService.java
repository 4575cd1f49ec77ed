/*
 * Runs startup configuration for a monitored PostgreSQL database: it refreshes the database
 * settings parameters through the settings service, running the general update before the
 * startup-only one. Backfilling what-if data loops over each plan-collected database and builds
 * its index map through that database's own data source before generating recommended indexes.
 */
package com.zaltadex.idc.database.service.startup;

import com.zaltadex.idc.wizard.dao.PostgreSetupDao;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * PostgreSQLStartupService
 * setup parameters of postgresql database
 */
public class PostgreSQLStartupService extends AbstractStartupService implements ApplicationEventPublisherAware {

    private PostgreSetupDao postgreSetupDao;

    private ApplicationEventPublisher publisher;

    @Override
    public void configureDatabase() {
        getPostgresqlSettingsService().updateDatabaseSettingsParameters();
        getPostgresqlSettingsService().updateDatabaseSettingsParametersOnStartup();
    }

    @Override
    protected boolean backfillWhatIfData() {
        Integer databaseId = getMonitoredDatabaseProperties().getId();
        Map<String, List<String>> planCollectedDbs = whatIfService.getListOfPlanCollectedDbs(databaseId,
            getMonitoredDatabaseProperties().getDatabaseType());
        if (planCollectedDbs == null || planCollectedDbs.isEmpty()) {
            return true;
        }
        logger.info("Backfilling data for : {} ", planCollectedDbs);
        if (!whatIfService.hasWhatIfData(databaseId)) {
            ZonedDateTime latestIndexAnalysisDay = whatIfService.getLatestIndexAnalysisDay(databaseId);
            if (latestIndexAnalysisDay != null) {
                for (Map.Entry<String, List<String>> planCollection : planCollectedDbs.entrySet()) {
                    // Each map key is a database name used to get its own data source; a name with
                    // no data source is skipped so the remaining databases are still processed.
                    DataSource specificDatabaseDatasource = getSpecificDatabaseDatasource(planCollection.getKey());
                    if (specificDatabaseDatasource == null) {
                        continue;
                    }
                    whatIfJobService.generateRecommendedIndexes(latestIndexAnalysisDay,
                        postgreSetupDao.getIndexMap(planCollection.getValue(), specificDatabaseDatasource), null);
                }
            }
        }
        return true;
    }

    public void setPostgreSetupDao(PostgreSetupDao postgreSetupDao) {
        this.postgreSetupDao = postgreSetupDao;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }
}
