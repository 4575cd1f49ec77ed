package com.zaltadex.idc.wizard.services;

import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRepointProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.ignite.common.security.sql.SQLSecurityStatus;

/**
 * Defines the services needed to repoint a monitored database
 *
 */
public interface DatabaseRepointService extends WizardService {
    
    /**
     * Validate the information for the repointed monitored database in the latest database repoint properties.
     */
    public MonitoredDatabaseValidationTestResult validateUpdatedConnection(MonitoredDatabaseRepointProperties repointProperties);

    /**
     * Validates the monitoring user for connection / login and role membership / permission requirements.
     */
    public UserValidationResult validateMonitoringUser(
            MonitoredDatabaseRepointProperties repointProperties, final boolean isDatabaseIsRepository);

    /**
     * Repoint the monitored database with the latest repointed connection properties.
     */
    public String repointMonitoredDatabase(MonitoredDatabaseRepointProperties repointProperties,
            SQLSecurityStatus securityStatus);

}
