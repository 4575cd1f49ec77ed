/*
 * Each fire asks the PostgreSQL settings service to update its settings parameters. Runs of this
 * job detail never overlap. Exceptions are not caught here and leave execute as they are.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.service.postgres.PostgreSQLSettingsServiceImpl;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Triggers regular PostgreSQL Settings Polling.
 * 
 */
@DisallowConcurrentExecution
public class PostgreSQLSettingsPollJob extends AbstractJob {

    private PostgreSQLSettingsServiceImpl postgresqlSettingsService;

    /**
     * Must be called before the first fire, because execute uses this service directly.
     */
    public void setPostgresqlSettingsService(PostgreSQLSettingsServiceImpl postgresqlSettingsService) {
        this.postgresqlSettingsService = postgresqlSettingsService;
    }
    
    @Override
    public void execute(JobExecutionContext jobCtx) throws JobExecutionException  {
    	postgresqlSettingsService.updateDatabaseSettingsParameters();
    }
}
