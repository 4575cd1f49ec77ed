/*
 * Writes one CSV line per monitored database to a separately named COND logger, ordered by
 * database type and then by name. A write is triggered by the database registration,
 * unregistration and repoint callbacks, by the IDC state changing to STARTED, and by any direct
 * call such as the scheduled CondJob. The constructor subscribes the instance to the static
 * IDCStateProviderService, and shutdown unsubscribes it. The repository DAO and properties arrive
 * through setters, and writeCondLog only logs a reason and returns until the properties exist and
 * report VALID_REPO_CREATED.
 */
package com.zaltadex.idc.repo.job;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.repo.RepositoryPropertiesState;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.listener.IDCListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.ignite.common.utils.PropertiesUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.database.utils.JdbcUtils;
import com.telletix.dpa.logging.CsvLogger;
import com.telletix.dpa.logging.triggers.ManualTriggeringPolicy;
import com.telletix.dpa.logging.triggers.ManualTriggeringPolicyType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will query the repository for a list of databases being monitored and write information about them to
 * the COND log.
 */
public class CondLogger implements DatabaseRegistrationListener, IDCListener {

    /**
     * The rows go to a logger named by category rather than by class, so the logging configuration
     * can send them to their own output, apart from this class's status messages.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CondLogger.class);
    private static final Logger COND_LOGGER = LoggerFactory.getLogger("com.zaltadex.idc.COND");

    private RepositoryDao repositoryDao;
    private RepositoryProperties repositoryProperties;

    /**
     * Constructor.
     */
    public CondLogger() {

        // Subscribing in the constructor makes callbacks possible before the setters run; such an
        // early call meets the null-properties check in writeCondLog and returns without writing.
        IDCStateProviderService.addChangedStateListener(this);
        IDCStateProviderService.addDatabaseRegistrationListener(this);
    }

    /**
     * Sets the repository dao.
     * @param repositoryDao the repository dao
     */
    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    /**
     * Sets the repository properties.
     * @param repositoryProperties the repository properties
     */
    public void setRepositoryProperties(RepositoryProperties repositoryProperties) {
        this.repositoryProperties = repositoryProperties;
    }

    /**
     * Callback when a database is registered, currently writes the COND log.
     */
    public void databaseRegistered(Integer databaseId) {
        writeCondLog();
    }

    /**
     * Callback when a database is unregistered, currently writes the COND log.
     */
    public void databaseUnregistered(Integer databaseId) {
        writeCondLog();
    }

    /**
     * Callback when a database is repointed, currently writes the COND log.
     */
    public void databaseRepointed(Integer databaseId, DatabaseConnectionData oldDatabaseData,
            DatabaseConnectionData newDatabaseData) {
        writeCondLog();
    }

    /**
     * Nothing is written while an unregistration is only pending; the log is rewritten once
     * databaseUnregistered fires.
     */
    public void databaseUnregistrationPending(Integer databaseId) {
        // Do nothing
    }

    /**
     * Callback when State changes, write to cond log
     */
    public void idcStateChanged(IDCState oldState, IDCState newState) {
        // If the IDC just started, write out the COND log
        if (newState == IDCState.STARTED) {
           // Every other state transition is ignored, so a restart writes the log again only when
           // STARTED is reached.
           writeCondLog();
        }
    }

    /**
     * Writes the COND Log.
     */
    public void writeCondLog() {
        LOGGER.info("Writing to COND log");

        // The check covers both a missing properties object and properties in any state other than
        // VALID_REPO_CREATED, so nothing is queried until the repository has been created.
        if ((this.repositoryProperties == null)
                || (this.repositoryProperties.getState() != RepositoryPropertiesState.VALID_REPO_CREATED)) {
            // The logged reason is either a fixed text, when the properties were never injected,
            // or the name of the current state.
            String state = this.repositoryProperties == null ? "repository properties are null" :
                this.repositoryProperties.getState().toString();
            LOGGER.info("Cannot write to COND log: {}", state);
            return;
        }

        // Force a roll over of the COND log
        ManualTriggeringPolicy.rollOver(ManualTriggeringPolicyType.COND);

        // Each write fetches and writes the full list of monitored databases rather than only the
        // one that changed, so the output after a roll-over is a complete snapshot.
        List<MonitoredDatabaseProperties> monitoredDatabases = this.repositoryDao.getMonitoredDatabases(true);

        try {
            // A failure while sorting is logged without its details, and the rows are still
            // written in whatever order the list then holds.
            Collections.sort(monitoredDatabases, new Sorter());
        } catch (Exception ex) {
            LOGGER.info("Error occurred sorting monitored databases");
        }

        for (MonitoredDatabaseProperties database : monitoredDatabases) {
            // Passwords are sanitized before both property sets are serialized, so credentials are
            // not copied into the log text.
            String serializedProperties = JdbcUtils.serializeProperties(
                PropertiesUtils.sanitizePasswords(database.getAdditionalProperties()));

            String serializedJdbcDriverProperties = JdbcUtils.serializeProperties(
                    PropertiesUtils.sanitizePasswords(database.getJdbcDriverProperties()));

            // The 30 fields form the fixed column order of each row, so inserting, removing or
            // reordering an entry changes what every later column means in the log.
            String line = CsvLogger.escapeCSVLine(new String[] {
                database.getName(),
                database.getId().toString(),
                database.getDatabaseType().toString(),
                database.getDatabaseVersionString(),
                database.getEditionString(),
                database.getMachineName(),
                database.getPort(),
                database.getInstanceName(),
                database.getServiceName(),
                database.getOracleSID(),
                database.getSecurityModel(),
                database.getHost(),
                database.getDatabaseName(),
                serializedProperties,
                serializedJdbcDriverProperties,
                database.getSslMode(),
                database.getJdbcDriverClassName(),
                database.getVmID(),
                database.getVmName(),
                database.getIP(),
                database.getAuthenticationScheme(),
                database.getCommandString(),
                database.getStatusString(),
                database.getCleanStartHour(),
                database.getCleanEndHour(),
                database.getCleanIntervalDays(),
                Integer.toString(database.getQuickPollIntervalMillis()),
                Integer.toString(database.getTextPollInterval()),
                database.getErpFlag(),
                database.getAlertFlag()});

            logString(line);
        }
    }

    /*
     * Private method that will actually log the string after ensuring that it is valid
     */
    private void logString(String message) {
        // Empty or null lines are skipped, so no blank rows are written.
        if (StringUtils.isNotEmpty(message)) {
            COND_LOGGER.info(message);
        }
    }

    /**
     * Orders databases by the string form of their type and, within the same type, by name, with a
     * null name treated as empty. For two databases of the same type named "b" and null, the null
     * one sorts first because "" compares before "b".
     */
    private static class Sorter implements Comparator<MonitoredDatabaseProperties> {
        public int compare(MonitoredDatabaseProperties properties1, MonitoredDatabaseProperties properties2) {
            if (properties1.getDatabaseType()
                == properties2.getDatabaseType()) {
                String name1 = properties1.getName() == null ? "" : properties1.getName();
                String name2 = properties2.getName() == null ? "" : properties2.getName();
                return name1.compareTo(name2);
            } else {
                String name1 = properties1.getDatabaseType().toString() == null ? "" :
                        properties1.getDatabaseType().toString();
                String name2 = properties2.getDatabaseType().toString() == null ? "" :
                        properties2.getDatabaseType().toString();
                return name1.compareTo(name2);
            }
        }
    }

    /**
     * Closes the instance, removing the internal listeners.
     */
    public void shutdown() {
        // Both listeners must be removed; otherwise the static service keeps a reference to this
        // instance and goes on calling writeCondLog.
        IDCStateProviderService.removeChangedStateListener(this);
        IDCStateProviderService.removeDatabaseRegistrationListener(this);
    }

}
