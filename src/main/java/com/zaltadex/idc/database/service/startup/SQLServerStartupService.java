package com.zaltadex.idc.database.service.startup;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.ag.AgUtils;
import com.zaltadex.idc.database.dao.AvailabilityGroupsDao;
import com.zaltadex.idc.database.domain.AGConnectionType;
import com.zaltadex.idc.database.domain.AgListener;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.dao.BaseSQLServerSetupDao;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;

import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.sourceforge.jtds.jdbc.MSSqlServerInfo;

import org.springframework.dao.DataAccessException;

public class SQLServerStartupService extends AbstractStartupService {

    protected static final String SELECT_SERVERNM_SQL = "select convert(nvarchar(128), serverproperty('ServerName'))";

    /** The DAO for checking and updating SQL Server users. */
    protected BaseSQLServerSetupDao baseSqlServerSetupDao;

    /** The DAO for checking AG-related info */
    private AvailabilityGroupsDao availabilityGroupsDao;

    public BaseSQLServerSetupDao getSQLServerSetupDao() {
        return baseSqlServerSetupDao;
    }

    public void setSqlServerSetupDao(BaseSQLServerSetupDao baseSqlServerSetupDao) {
        this.baseSqlServerSetupDao = baseSqlServerSetupDao;
    }

    public void setAvailabilityGroupsDao(AvailabilityGroupsDao availabilityGroupsDao) {
        this.availabilityGroupsDao = availabilityGroupsDao;
    }

    @Override
    public void configureDatabase() {
        // Startup tasks for SQL Server specifically.

        // If the user hasn't defined the instance name in the config file we will set the instance name to the current
        // server name instead in the repository database. The instance name is shown to the user on various web UI
        // pages, is set as the name of the monitored database in the repository, is used in the log iSight module, etc.
        // Note that the instance name should get updated if the server is renamed between restarts of the collector.
        String serverName = getJdbcTemplate().queryForObject(SELECT_SERVERNM_SQL, String.class);
        Integer databaseId = getMonitoredDatabaseProperties().getId();
        String currentInstanceName = getMonitoredDatabaseProperties().getInstanceName();
        // A null server name leaves the stored instance name untouched; the in-memory properties
        // are updated too so later steps in this startup see the new name without a reload.
        if (serverName != null && !serverName.equals(currentInstanceName)) {
            getRepositoryDao().setMonitoredDatabaseInstanceName(databaseId, serverName);
            getMonitoredDatabaseProperties().setInstanceName(serverName);
        }

        // update the machine name
        String machineName = baseSqlServerSetupDao.getMachineName();
        String currentMachineName = getMonitoredDatabaseProperties().getMachineName();
        // Unlike the instance name, only the repository is updated here; the in-memory machine
        // name keeps its old value until the properties are next loaded.
        if (machineName != null && !machineName.equals(currentMachineName)) {
            getRepositoryDao().setMonitoredDatabaseMachineName(databaseId, machineName);
        }

        // If a named instance's port has changed we need to update it.
        updateNamedInstancePort();

        // Update availability groups related properties
        updateAGStatus();

        // enabling 'OLE Automation Procedures' is ONLY required for OS metrics
        // attempt to enable this running locally and if WMI metrics are enabled in the config file.

        //  Reading Deployment Type so we are enabling Ole/WMI only for on-premise deployments.
        try {
            // Any DataAccessException from reading parameters or enabling the procedures is logged
            // at debug only, so startup continues and only OS metrics are affected.
            DeploymentLocationType deploymentLocationType = DeploymentLocationType
                .fromString(getParameterService()
                    .getDatabaseParameterValue(databaseId, Parameter.DATABASE_DEPLOYMENT).getValue());
            // Only on-premise deployments try to enable OLE Automation; other deployment types
            // skip it silently.
            if (deploymentLocationType  == DeploymentLocationType.ON_PREMISE) {
                DatabaseVersion version = getMonitoredDatabaseProperties().getCurrentVersion();

                boolean wmiMetricsEnabled = getParameterService()
                    .getDatabaseParameterValue(databaseId, Parameter.SQL_SERVER_WMI_METRICS_ENABLED).getBoolean();
                if (wmiMetricsEnabled && supportsOleAutomationProcedures(version)) {
                    baseSqlServerSetupDao.enableOleAutomationProcedures();
                }
            }
        } catch (DataAccessException e) {
            logger.debug(
                "Could not enable 'OLE Automation Procedures' due to [{}]; some database metrics may not be available.",
                e.getMessage());
        }
    }

    @Override
    protected boolean backfillWhatIfData() {
        Integer databaseId = getMonitoredDatabaseProperties().getId();
        // Creates initial recommended indexes for Traces Replays
        if (!whatIfService.hasWhatIfData(databaseId)) {
            // A null day means no index analysis has run yet, so there is nothing to build
            // recommendations from.
            ZonedDateTime latestIndexAnalysisDay = whatIfService.getLatestIndexAnalysisDay(databaseId);
            if (latestIndexAnalysisDay != null) {
                whatIfJobService.generateRecommendedIndexes(latestIndexAnalysisDay, /*calculatorCallback=*/null,
                    /*jobExecutionParams=*/null);
            }
        }
        // Always reports true, even when no replay data existed and nothing was generated.
        return true;
    }

    /**
     * Determines the availability group status and sets the appropriate fields.
     */
    private void updateAGStatus() {
        MonitoredDatabaseProperties monProps = getMonitoredDatabaseProperties();
        Integer databaseId = monProps.getId();
        DeploymentLocationType deploymentLocationType = DeploymentLocationType
            .fromString(parameterService.getDatabaseParameterValue(databaseId, Parameter.DATABASE_DEPLOYMENT).getValue());

        String currentStatus;
        String currentInstanceName;
        String currentListener;
        String currentClusterName;
        boolean currentSingularityIsDistributed;

        // Returning early leaves every stored AG parameter at its previous value instead of
        // resetting it to the defaults below.
        if (deploymentLocationType == DeploymentLocationType.AMAZON) {
            logger.warn(
                "Availability groups monitoring is not supported for database ID [{}] because it's running on Amazon RDS.",
                databaseId);
            // This will prevent any AG status update.
            return;
        }
        if (!monProps.isAGSupportedForVersion()) {
            logger.warn(
                "Availability groups monitoring is not supported for database ID [{}] because the version [{}] does not support AGs.",
                databaseId, monProps.getDatabaseVersionString());
            // This will prevent any AG status update.
            return;
        }

        currentStatus = getParameterService().getDatabaseParameterValue(databaseId, Parameter.AG_CONNECTION).getValue();
        currentInstanceName = getParameterService().getDatabaseParameterValue(databaseId, Parameter.AG_NAME).getValue();
        currentListener = getParameterService().getDatabaseParameterValue(databaseId, Parameter.AG_LISTENER)
            .getValue();
        currentClusterName = getParameterService().getDatabaseParameterValue(databaseId, Parameter.AG_CLUSTER_NAME)
            .getValue();
        currentSingularityIsDistributed = getParameterService().getDatabaseParameterValue(databaseId, Parameter.AG_IS_DISTRIBUTED)
            .getBoolean();

        // setting default values
        AGConnectionType currentConnectionType = AGConnectionType.NO_AGS_DETECTED;
        // These defaults are what gets written when detection is off or nothing matches, so stale
        // AG name, listener and cluster values are cleared to empty strings.
        String newAgName = "";
        String newClusterName = "";
        String newListenerName = "";
        boolean newSingularityIsDistributed = false;

        // Run the queries to detect the availability groups and their members
        if (getParameterService().getDatabaseParameterValue(databaseId, Parameter.AG_DETECTION_ENABLED).getBoolean()) {
            List<AgListener> agListeners = availabilityGroupsDao.getAgListenerList(monProps);
            if (!agListeners.isEmpty()) {
                newClusterName = availabilityGroupsDao.getAgClusterName();
                // Set default Connection Type to AGS_CONNECTED_INSTANCE
                currentConnectionType = AGConnectionType.AGS_CONNECTED_INSTANCE;
                // If there are any distributed listeners we cannot add the database as within an AG
                if (agListeners.stream().anyMatch(AgListener::isDistributed)) {
                    logger.warn("A distributed availability group listener was detected for database ID [{}].",
                        monProps.getId());
                    // Set Connection Type to NO_AGS_DETECTED for distributed
                    currentConnectionType = AGConnectionType.NO_AGS_DETECTED;
                    // Set boolean for Distributed detection
                    newSingularityIsDistributed = true;
                } else {
                    // We warn the users when the port is missing from a listener config
                    List<AgListener> missingPortListeners = agListeners.stream()
                        .filter(listener -> listener.getPort().isEmpty() && listener.getDnsName().isPresent())
                        .collect(Collectors.toList());
                    if (!missingPortListeners.isEmpty()) {
                        logger.warn(
                            "These AG listeners were configured without a port number. To add port number, use the ALTER AVAILABILITY GROUP command with the MODIFY LISTENER option: {}",
                            missingPortListeners.stream().map(AgListener::getAgName).collect(Collectors.joining(", ")));
                    }

                    // The first listener that is complete and matches the monitored instance wins;
                    // with several matches the list order decides.
                    Optional<AgListener> agsConnectedListenerOption = agListeners.stream()
                        .filter(agListener -> AgListener.isListenerPresent().test(agListener))
                        .filter(agListener -> agListener.isMonDbTheListener(monProps)).findFirst();
                    // If we find a valid listener present we set a different connectionType, the AG info and update the database name if requested
                    if (agsConnectedListenerOption.isPresent()) {
                        AgListener agsConnectedListener = agsConnectedListenerOption.get();
                        currentConnectionType = AGConnectionType.AGS_CONNECTED_LISTENER;
                        newAgName = agsConnectedListener.getAgName();
                        newListenerName = agsConnectedListener.getDnsName().orElse("");

                        // If configured to do so, update the monitored database name to indicate the availability group listener address (e.g. myinstance@AGLISTENER)
                        // instead of the internal SQL Server instance name, so it is easier to distinguish monitored databases within the AG.
                        ParameterValue agInstanceNameUpdateEnabled = parameterService.getDatabaseParameterValue(databaseId, Parameter.AG_INSTANCE_NAME_UPDATE_ENABLED);
                        // A missing or empty parameter counts as disabled.
                        if (agInstanceNameUpdateEnabled != null && !agInstanceNameUpdateEnabled.isEmpty() ? agInstanceNameUpdateEnabled.getBoolean() : false) {
                            String newDbName = AgUtils.generateDatabaseNameForListener(monProps.getInstanceName(),
                                newListenerName, monProps.getId());
                            // The repository is written only when the generated name differs, so
                            // repeated restarts do not cause redundant updates.
                            if (!newDbName.equals(monProps.getName())) {
                                getRepositoryDao().setMonitoredDatabaseName(monProps.getId(), newDbName);
                            }
                        }

                    } else {
                        // In case there is several listeners but not pointing to the database, we do not set the fields.
                        if (agListeners.stream().noneMatch(AgListener.isListenerPresent())) {
                            logger.warn(
                                "No listener is present for database ID [{}]. Please check that the listener has IP, port and a DNS.",
                                monProps.getId());
                        } else if (agListeners.stream().noneMatch(agListener -> agListener.isMonDbTheListener(monProps))) {
                            logger.warn(
                                "No listener is present for database ID [{}]. The listener needs to have the same host (IP or DNS) and port as the monitored instance.",
                                monProps.getId());
                        } else {
                            logger.warn("No listener is present for database ID [{}].",
                                monProps.getId());
                        }
                    }
                }

            } else {
                logger.warn("No availability group listeners were detected for database ID [{}].", monProps.getId());
                currentConnectionType = AGConnectionType.NO_AGS_DETECTED;
            }
        } else {
            logger.debug("AG_DETECTION_ENABLED is set to false for database ID [{}].", monProps.getId());
        }

        // Sets ID based on enum status; Don't update if no changes
        if (!currentConnectionType.getId().equals(currentStatus)) {
            ParameterValue parameterValue = new ParameterValue(currentConnectionType.getId());
            getParameterService().updateDatabaseParameterValue(databaseId, Parameter.AG_CONNECTION, parameterValue);
        }
        if (newSingularityIsDistributed != currentSingularityIsDistributed) {
            ParameterValue parameterValue = new ParameterValue(newSingularityIsDistributed);
            getParameterService().updateDatabaseParameterValue(databaseId, Parameter.AG_IS_DISTRIBUTED, parameterValue);
        }
        if (newAgName != null && !newAgName.equals(currentInstanceName)) {
            ParameterValue parameterValue = new ParameterValue(newAgName);
            getParameterService().updateDatabaseParameterValue(databaseId, Parameter.AG_NAME, parameterValue);
        }
        // newListenerName is never null here, so no null check is needed, unlike the neighbouring
        // comparisons.
        if (!newListenerName.equals(currentListener)) {
            ParameterValue parameterValue = new ParameterValue(newListenerName);
            getParameterService().updateDatabaseParameterValue(databaseId, Parameter.AG_LISTENER, parameterValue);
        }
        if (newClusterName != null && !newClusterName.equals(currentClusterName)) {
            ParameterValue parameterValue = new ParameterValue(newClusterName);
            getParameterService().updateDatabaseParameterValue(databaseId, Parameter.AG_CLUSTER_NAME, parameterValue);
        }
    }

    /**
     * If a named instance's port has changed we need to update the repository metadata so that jTDS connects using
     * the correct port.
     */
    private void updateNamedInstancePort() {
        try {
            String host = getMonitoredDatabaseProperties().getHost();

            // The regex "\\\\" matches a single backslash, so "srv\\inst" splits into ["srv",
            // "inst"]; a host without a separator gives one segment and is tried again with "/".
            String[] segments = host.split("\\\\"); // check for named instance in the form <host>\<instance>
            if (segments.length == 1) {
                segments = host.split("/"); // as above but specified using / instead of \
            }

            // Only named instances are resolved; a plain host keeps its configured port. Segments
            // after the second are ignored.
            if (segments.length > 1) {
                Integer databaseId = getMonitoredDatabaseProperties().getId();

                String serverHost = segments[0].trim();
                String instanceName = segments[1].trim();

                // Asks the SQL Server Browser service on serverHost for the instance's current
                // port; a result of zero or less means no usable answer, and the stored port is
                // kept.
                int updatedPort = new MSSqlServerInfo(serverHost).getPortForInstance(instanceName);

                if (updatedPort > 0) {
                    String updatedPortStr = String.valueOf(updatedPort);
                    // The port is stored as a string, so 1433 is compared as "1433"; the
                    // repository and the in-memory properties are updated together.
                    if (!updatedPortStr.equals(getMonitoredDatabaseProperties().getPort())) {
                        getRepositoryDao().setMonitoredDatabasePort(databaseId, updatedPortStr);
                        getMonitoredDatabaseProperties().setPort(updatedPortStr);
                    }
                }
            }
        } catch (SQLException e) {
            // Failing to resolve the port is not fatal; the last stored port is used and the
            // failure shows only at trace level.
            logger.trace("Error occurred attempting to update named instance port", e);
        }
    }

    /**
     * @return true if the supplied SQL Server version supports the OLE Automation Procedures required for WMI metrics
     */
    private boolean supportsOleAutomationProcedures(DatabaseVersion databaseVersion) {
        // 'OLE Automation Procedures' is supported on 8.x from build 8.0.2039 and on 9.0.3175 or later
        if (databaseVersion.getMajorVersionNumber() == 8 && databaseVersion.equalsOrGreater(new int[]{8, 0, 2039})) {
            return true;
        }
        return databaseVersion.equalsOrGreater(new int[]{9, 0, 3175});
    }

}
