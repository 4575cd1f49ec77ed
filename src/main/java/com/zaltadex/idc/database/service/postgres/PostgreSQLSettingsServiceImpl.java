/*
 * Reads PostgreSQL settings through the settings DAO and stores them as per-database parameters
 * through the parameter service, keyed by the monitored database id. The periodic update refreshes
 * the activity-tracking flags, the tracked query size and the extension list. When the query size
 * changes, it also raises a deduplication flag and records a settings event. The startup update
 * records the deployment platform and, for editions containing "Advanced Server", whether Oracle
 * syntax is supported. The DAO, parameter service and database properties must be set before
 * either update runs; the event DAO is needed only when the query size changes.
 */
package com.zaltadex.idc.database.service.postgres;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.service.DatabaseSettingsService;
import com.zaltadex.idc.database.service.postgres.dao.PostgreSQLSettingsDao;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.CustomEventType;
import com.zaltadex.iwc.events.dao.CustomEventDao;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;

import java.util.Objects;

public class PostgreSQLSettingsServiceImpl implements DatabaseSettingsService {

    private PostgreSQLSettingsDao postgresqlSettingsDao;
    private IgniteParameterService igniteParameterService;
    private MonitoredDatabaseProperties monitoredDatabaseProperties;
    private CustomEventDao customEventDao;

    public void setMonitoredDatabaseProperties(MonitoredDatabaseProperties monitoredDatabaseProperties) {
        this.monitoredDatabaseProperties = monitoredDatabaseProperties;
    }

    public void setPostgresqlSettingsDao(PostgreSQLSettingsDao postgresqlSettingsDao) {
        this.postgresqlSettingsDao = postgresqlSettingsDao;
    }

    public void setIgniteParameterService(IgniteParameterService igniteParameterService) {
	this.igniteParameterService = igniteParameterService;
    }

    public void setCustomEventDao(final CustomEventDao customEventDao) {
        this.customEventDao = customEventDao;
    }

    @Override
    public void updateDatabaseSettingsParameters() {

	ParameterValue pgTrackActivitiesParameter = new ParameterValue(postgresqlSettingsDao.getTrackActivitiesState());
	updateParameter(Parameter.POSTGRESQL_TRACK_ACTIVITIES_ENABLED, pgTrackActivitiesParameter);

	ParameterValue pgStatStatementsParameter = new ParameterValue(postgresqlSettingsDao.getPgStatStatementsState());
	updateParameter(Parameter.POSTGRESQL_STAT_STATEMENTS_ENABLED, pgStatStatementsParameter);

	// The stored size must be read before it is overwritten below; otherwise a change could never
	// be detected.
	int newValue = postgresqlSettingsDao.getTrackActivityQuerySize();
	int storedValue = igniteParameterService
	                .getDatabaseParameterValue(monitoredDatabaseProperties.getId(), Parameter.POSTGRESQL_TRACK_ACTIVITY_QUERY_SIZE)
	                .getInteger();

	// A change, for example from 1024 to 4096, sets the post-change deduplication flag and saves
	// an event that names both values; the new size is stored in either case.
	if (newValue != storedValue) {
	    updateParameter(Parameter.POSTGRESQL_SHOULD_RUN_POST_CHANGE_DEDUPLICATION, ParameterValue.TRUE_VALUE);
            createActivityChangeAnnotation(newValue, storedValue);
	}

        ParameterValue pgActivityQuerySize = new ParameterValue(newValue);
	updateParameter(Parameter.POSTGRESQL_TRACK_ACTIVITY_QUERY_SIZE, pgActivityQuerySize);

	updateParameter(Parameter.POSTGRESQL_EXTENSION_LIST, new ParameterValue(igniteParameterService.trimParameterValueToMaxLength(postgresqlSettingsDao.getExtensions())));
    }

    @Override
    public void updateDatabaseSettingsParametersOnStartup() {
	// Amazon RDS is checked before Azure, so at most one deployment value is written; if neither
	// matches, the deployment parameter is left as it was. The Aurora flag is written only for
	// RDS.
	if (postgresqlSettingsDao.isAmazonRds()) {
	    updateParameter(Parameter.DATABASE_DEPLOYMENT, new ParameterValue(DeploymentLocationType.AMAZON.toString()));
            updateParameter(Parameter.AMAZON_RDS_AURORA, new ParameterValue(postgresqlSettingsDao.isAmazonRdsAurora()));
        } else if (postgresqlSettingsDao.isMicrosoftAzure()) {
	    updateParameter(Parameter.DATABASE_DEPLOYMENT, new ParameterValue(DeploymentLocationType.AZURE.toString()));
        }

	// A null edition becomes an empty string so the contains test cannot throw; in that case the
	// Oracle-syntax parameter is simply not written.
	String editionString = Objects.requireNonNullElse(monitoredDatabaseProperties.getEditionString(), "");
	if (editionString.contains("Advanced Server")) {
	    updateParameter(Parameter.POSTGRESQL_ORACLE_SYNTAX_ENABLED, new ParameterValue(postgresqlSettingsDao.isOracleSyntaxSupported()));

	}
    }

    private void updateParameter(Parameter parameter, ParameterValue value) {
	igniteParameterService.updateDatabaseParameterValue(monitoredDatabaseProperties.getId(), parameter, value);
    }

    /**
     * Builds a SETTINGS event for the monitored database, stamped with the current time, whose
     * description gives the previous and current size, and saves it at once.
     */
    private void createActivityChangeAnnotation(final int newValue, final int storedValue) {
        final CustomEvent customEvent = new CustomEvent.CustomEventBuilder()
                .databaseId(monitoredDatabaseProperties.getId())
                .eventType(CustomEventType.SETTINGS)
                .createdBy("DPA")
                .eventTime(System.currentTimeMillis())
                .eventTitle("Track activity query size changed")
                .description("Previous value: " + storedValue + ". Current value: " + newValue)
                .build();

        customEventDao.saveCustomEvent(customEvent);
    }
}
