/*
 * Configures performance_schema for a MariaDB database at startup and opts out of the WhatIf
 * backfill.
 */
package com.zaltadex.idc.database.service.startup;

import com.zaltadex.idc.database.service.PerformanceSchemaService;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;

import java.sql.SQLException;

import org.springframework.dao.DataAccessException;

/**
 * StartupService implementation for MariaDB
 *
 * 
 */
public class MariaDBStartupService extends AbstractStartupService {

    public MariaDBStartupService() {
        super();
    }

    @Override
    public void configureDatabase() {
        final Integer databaseId = getMonitoredDatabaseProperties().getId();
        PerformanceSchemaService performanceSchemaService = getPerformanceSchemaService();
        DeploymentLocationType location = DeploymentLocationType.fromString(
                getMonitoredDatabaseProperties().getParameter(Parameter.DATABASE_DEPLOYMENT).getValue());
        // Azure deployments only have their performance_schema state checked; every location other
        // than AZURE tries to set it.
        if (location == DeploymentLocationType.AZURE) {
            performanceSchemaService.checkPerformanceSchemaState(databaseId);
        } else {
            try {
                performanceSchemaService.setPerformanceSchemaState(databaseId);
            } catch (DataAccessException e) {
                SQLException sqlException = ExceptionUtils.getRootSQLException(e);
                // A lack of privileges only produces a warning, so startup continues; any other
                // data access error is rethrown and stops doStartup before the license update.
                if (MySQLUtils.isAccessDeniedError(sqlException)) {
                    logger.warn("Unable to configure performance_schema: {}", sqlException.getMessage());
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Returning false leaves the backfilled flag unset, so the parameter check repeats on every
     * startup.
     */
    @Override
    protected boolean backfillWhatIfData() {
        // Not implemented in MariaDB
        return false;
    }

}
