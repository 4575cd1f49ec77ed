/*
 * Validates an Oracle monitoring user in two stages. It first opens a data source from the
 * connection properties to sort connection or credential failures into a UserStatus. Only when
 * that stage succeeds does it convert the properties and ask the monitoring-user validation
 * service for missing requirements. Both collaborators come in through setters and must be set
 * before validate runs. The data source is closed after every call, whatever the outcome.
 */
package com.telletix.dpa.monitor.oracle.validation.service;

import com.zaltadex.idc.wizard.converter.WizardDomainObjectsConverter;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.database.oracle.properties.domain.OracleDatabaseProperties;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;
import com.telletix.dpa.database.validation.permissions.DatabaseMonitoringUserValidationService;
import com.telletix.dpa.monitor.common.validation.domain.MonitorValidationResult;
import com.telletix.dpa.monitor.common.validation.service.MonitorValidationService;
import com.telletix.dpa.repository.ConnectionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleValidationService implements MonitorValidationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(OracleValidationService.class);

    private DatabaseMonitoringUserValidationService<OracleDatabaseProperties> monitoringUserValidationService;
    private WizardDomainObjectsConverter wizardDomainObjectsConverter;

    public void setMonitoringUserValidationService(
        DatabaseMonitoringUserValidationService<OracleDatabaseProperties> monitoringUserValidationService
    ) {
        this.monitoringUserValidationService = monitoringUserValidationService;
    }

    public void setWizardDomainObjectsConverter(WizardDomainObjectsConverter wizardDomainObjectsConverter) {
        this.wizardDomainObjectsConverter = wizardDomainObjectsConverter;
    }

    /**
     * Any missing requirement turns a VALID status into INVALID_MONITORING_USER_PERMISSIONS. A
     * non-VALID connection status is returned as it is, with an empty requirement set.
     */
    @Override
    public MonitorValidationResult validate(ConnectionProperties connectionProperties) {
        try {
            MonitorValidationResult result = validateConnection(connectionProperties);
            if (result.getStatus() == UserStatus.VALID) {
                LOGGER.debug("Connection valid.");

                // The cast requires the converter to produce Oracle properties here; otherwise a
                // ClassCastException escapes after the finally block has run.
                OracleDatabaseProperties databaseProperties = (OracleDatabaseProperties) wizardDomainObjectsConverter
                    .toDatabaseProperties(connectionProperties);

                DatabaseValidationResult monitoringUserValidationResult = monitoringUserValidationService
                    .validateMonitoringUser(databaseProperties);
                if (!monitoringUserValidationResult.getMissingMonitorRequirements().isEmpty()) {
                    result.setStatus(UserStatus.INVALID_MONITORING_USER_PERMISSIONS);
                    result.addMissingRequirements(monitoringUserValidationResult.getMissingMonitorRequirements());
                }
            } else {
                LOGGER.debug("Connection is not valid.");
            }

            return result;
        } finally {
            // Runs on return and on exceptions alike, so the data source is released even when
            // permission checking throws.
            ConnectionUtils.closeDataSource(connectionProperties);
        }
    }

    /**
     * Probes the connection by obtaining a data source and turns the failure type into a status;
     * validate closes the data source afterwards. Exceptions other than the two caught types reach
     * the caller.
     */
    private MonitorValidationResult validateConnection(ConnectionProperties connectionProperties) {
        LOGGER.debug("Validating monitoring user connection [connProps={}]", connectionProperties);
        MonitorValidationResult result = new MonitorValidationResult();
        result.setStatus(UserStatus.VALID);

        try {
            ConnectionUtils.getDataSource(connectionProperties);
        } catch (CredentialsException e) {
            result.setStatus(UserStatus.INVALID_CREDENTIALS_NOT_FETCHED);
            // Kept so callers can report why credentials could not be fetched; no other status
            // stores an exception.
            result.setCredentialsException(e);
        } catch (DatabaseConnectionException e) {
            LOGGER.debug("Connection test as monitoring user failed", e);

            if (e.getConnectionFailureReason() == ConnectionFailureReason.INVALID_USER) {
                result.setStatus(UserStatus.INVALID_USER_NAME);
            } else {
                result.setStatus(UserStatus.INVALID_CONNECTION_ERROR);
            }
        }

        return result;
    }
}
