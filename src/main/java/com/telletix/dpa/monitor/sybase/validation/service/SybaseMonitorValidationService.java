/*
 * Checks whether a connection can be used for Sybase monitoring by converting generic connection
 * properties into Sybase database properties, running the monitoring-user permission check on
 * them, and copying any missing requirements into a monitor result. Both collaborators arrive
 * through setters and must be set before validate is called, or the call fails with a
 * NullPointerException.
 */
package com.telletix.dpa.monitor.sybase.validation.service;

import com.zaltadex.idc.wizard.converter.WizardDomainObjectsConverter;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.telletix.dpa.database.sybase.properties.domain.SybaseDatabaseProperties;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;
import com.telletix.dpa.database.validation.permissions.DatabaseMonitoringUserValidationService;
import com.telletix.dpa.monitor.common.validation.domain.MonitorValidationResult;
import com.telletix.dpa.monitor.common.validation.service.MonitorValidationService;

public class SybaseMonitorValidationService implements MonitorValidationService
{
    private DatabaseMonitoringUserValidationService<SybaseDatabaseProperties> monitoringUserValidationService;
    private WizardDomainObjectsConverter wizardDomainObjectsConverter;

    public void setMonitoringUserValidationService( DatabaseMonitoringUserValidationService<SybaseDatabaseProperties> monitoringUserValidationService )
    {
        this.monitoringUserValidationService = monitoringUserValidationService;
    }

    public void setWizardDomainObjectsConverter( WizardDomainObjectsConverter wizardDomainObjectsConverter )
    {
        this.wizardDomainObjectsConverter = wizardDomainObjectsConverter;
    }

    /**
     * Validates the connection for monitoring.
     *
     * Right now only the monitoring user is validated.
     */
    @Override
    public MonitorValidationResult validate( ConnectionProperties connectionProperties )
    {
        // The result keeps the status it is constructed with unless missing requirements are found
        // below.
        MonitorValidationResult monitorValidationResult = new MonitorValidationResult();

        // The cast assumes the converter yields SybaseDatabaseProperties for these connection
        // properties; any other type throws ClassCastException.
        SybaseDatabaseProperties databaseProperties = (SybaseDatabaseProperties) wizardDomainObjectsConverter.toDatabaseProperties( connectionProperties );
        DatabaseValidationResult validationResult = monitoringUserValidationService.validateMonitoringUser( databaseProperties );

        // An empty list of missing requirements means the monitoring user passed, so the result is
        // returned unchanged.
        if ( !validationResult.getMissingMonitorRequirements().isEmpty() ) {
            monitorValidationResult.setStatus( UserStatus.INVALID_MONITORING_USER_PERMISSIONS );
            // The same missing requirements that set the status are attached, so callers can see
            // which permissions are lacking.
            monitorValidationResult.addMissingRequirements( validationResult.getMissingMonitorRequirements() );
        }

        return monitorValidationResult;
    }
}
