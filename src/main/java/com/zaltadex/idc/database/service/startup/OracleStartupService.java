/*
 * Runs startup configuration for a monitored Oracle database and records what it finds as
 * per-database parameters: CDB, RAC, ASM, Exadata and control-file lookup flags, plus the machine
 * name and database row details. configureDatabase reads fresh database information and compares
 * the stored CDB details with the current ones to spot a moved PDB, which it reports as an event
 * through the injected publisher. The RAC, ASM and Exadata probes go through executeQuery, which
 * turns rows into column-name maps and returns an empty list when the queried table or view is
 * missing. Each probe can be switched off by its own disable parameter and falls back to false on
 * errors.
 */
package com.zaltadex.idc.database.service.startup;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.service.StartupService;
import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.database.service.information.OracleInformationService;
import com.zaltadex.idc.monitor.springevents.OraclePdbMoveEvent;
import com.zaltadex.idc.wizard.dao.OracleSetupDao;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.SQLExceptionUtils;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.jetbrains.annotations.VisibleForTesting;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * OracleStartupService
 * setup parameters of oracle database
 */
public class OracleStartupService extends AbstractStartupService implements StartupService, ApplicationEventPublisherAware {

    /**
     * Yields a single row whose COUNT is 1 or more only on a clustered instance; the uppercase
     * alias is the key that extractCount looks up.
     */
    private static final String IS_RAC_SQL = "SELECT COUNT(1) as COUNT FROM v$parameter WHERE name='cluster_database' and value = 'TRUE'";
    private static final String IS_EXADATA_SQL = "SELECT COUNT(1) as COUNT FROM DBA_FEATURE_USAGE_STATISTICS WHERE LOWER(TRIM(name))='exadata' and UPPER(CURRENTLY_USED) = 'TRUE'";
    /**
     * Only whether any row comes back matters; the selected columns are never read, and ROWNUM < 2
     * limits the result to one row.
     */
    private static final String ON_ASM_SQL = "SELECT compound_index, nvl(reads,0), nvl(writes,0), nvl(read_time,0), nvl(write_time,0), nvl(bytes_read,0), nvl(bytes_written,0) FROM v$asm_disk WHERE ROWNUM < 2";

    private OracleInformationService oracleInformationService;

    private ApplicationEventPublisher publisher;

    private OracleEventFactory oracleEventFactory;

    private OracleSetupDao oracleSetupDao;

    @Override
    public void configureDatabase() {
        MonitoredDatabaseProperties monitoredDatabaseProperties = getMonitoredDatabaseProperties();
        IgniteParameterService parameterService = getParameterService();
        DatabaseInformation databaseInformation = oracleInformationService.getDatabaseInformation(monitoredDatabaseProperties.getDatabaseVersion());

        Integer databaseId = monitoredDatabaseProperties.getId();

        OracleCdbInformationFactory oracleCdbInformationFactory = new OracleCdbInformationFactory();

        // Both the stored and the freshly read CDB information are built before any parameter is
        // written here; detectPdbMovement later compares the two.
        OracleCdbInformation persistedOracleCdbInformation = oracleCdbInformationFactory.createFromParameterService(parameterService, databaseId);
        OracleCdbInformation updatedOracleCdbInformation = oracleCdbInformationFactory.createFromOracleDatabaseInformation(databaseInformation);

        // Worked case: multitenant with container ID 1 gives true; multitenant with ID 3, or a
        // null ID, gives false.
        boolean isCDB = isCDB(databaseInformation);

        parameterService.updateDatabaseParameterValue(databaseId, Parameter.ORACLE_IS_CDB, new ParameterValue(isCDB));

        updateDatabaseInformation(parameterService, databaseId, databaseInformation);

        // The current machine name is fetched before the PDB check so that any move event carries
        // it.
        String machineName = updateMachineName(databaseId);

        // The move check runs only when this connection is not the root container, including
        // non-multitenant databases.
        if (!isCDB) {
            detectPdbMovement(databaseId, persistedOracleCdbInformation, updatedOracleCdbInformation, machineName);
        }

        parameterService.updateDatabaseParameterValue(databaseId, Parameter.ORACLE_IS_RAC, new ParameterValue(isRAC(monitoredDatabaseProperties)));
        parameterService.updateDatabaseParameterValue(databaseId, Parameter.ORACLE_ON_ASM, new ParameterValue(onASM(monitoredDatabaseProperties)));
        parameterService.updateDatabaseParameterValue(databaseId, Parameter.ORACLE_IS_EXADATA, new ParameterValue(isExadata(monitoredDatabaseProperties)));

        // An AMAZON deployment forces control-file lookup off; any other deployment enables it
        // only when the object X$KCCCF exists.
        if (DeploymentLocationType.fromString(parameterService.getDatabaseParameterValue(databaseId,
                                                                                        Parameter.DATABASE_DEPLOYMENT).getValue()) == DeploymentLocationType.AMAZON) {
            parameterService.updateDatabaseParameterValue(databaseId, Parameter.ORACLE_LOOKUP_CONTROL_FILES, new ParameterValue(false));
        } else {
            parameterService.updateDatabaseParameterValue(databaseId, Parameter.ORACLE_LOOKUP_CONTROL_FILES,
                new ParameterValue(oracleSetupDao.getObjectExists("X$KCCCF")));
        }
    }

    private boolean isCDB(DatabaseInformation databaseInformation) {
        return databaseInformation.isMultitenant() && databaseInformation.getContainerID() != null
            && databaseInformation.getContainerID() == 1;
    }

    @Override
    protected boolean backfillWhatIfData() {
        Integer databaseId = getMonitoredDatabaseProperties().getId();
        Map<String, List<String>> planCollectedDbs = whatIfService.getListOfPlanCollectedDbs(databaseId,
            getMonitoredDatabaseProperties().getDatabaseType());
        if (planCollectedDbs == null || planCollectedDbs.isEmpty()) {
            return true;
        }
        logger.info("Backfilling data for : {}  ", planCollectedDbs);
        if (!whatIfService.hasWhatIfData(databaseId)) {
            ZonedDateTime latestIndexAnalysisDay = whatIfService.getLatestIndexAnalysisDay(databaseId);
            if (latestIndexAnalysisDay != null) {
                whatIfJobService.generateRecommendedIndexes(latestIndexAnalysisDay,
                    oracleSetupDao.getIndexMap(planCollectedDbs), null);
            }
        }
        return true;
    }

    /**
     * Returns the current name even when it is null, in which case the stored name is left
     * unchanged.
     */
    private String updateMachineName(Integer databaseId) {
        String persistedMachineName = getMonitoredDatabaseProperties().getMachineName();
        String currentMachineName = oracleInformationService.getMachineName();

        // The stored machine name is rewritten only when the current name is known and differs
        // from it, including when none is stored yet.
        if (currentMachineName != null && !currentMachineName.equals(persistedMachineName)) {
            getRepositoryDao().setMonitoredDatabaseMachineName(databaseId, currentMachineName);
        }

        return currentMachineName;
    }

    /**
     * Any exception from building or publishing the event is logged and swallowed, so a failed
     * move notification never stops startup.
     */
    @VisibleForTesting
    void detectPdbMovement(Integer databaseId, OracleCdbInformation persistedOracleCdbInformation, OracleCdbInformation updatedOracleCdbInformation,
                           String machineName) {
        try {
            if (hasPdbMoved(persistedOracleCdbInformation, updatedOracleCdbInformation)) {
                OraclePdbMoveEvent event = oracleEventFactory.createFromCdbInformation(this,
                    databaseId, persistedOracleCdbInformation, updatedOracleCdbInformation, machineName);
                publisher.publishEvent(event);
            }
        } catch (Exception e) {
            logger.error("OracleStartupService - Firing Oracle PDB move event failed", e);
        }
    }

    /**
     * Traced cases: both null gives false, exactly one null gives true, and two non-null values
     * give true only when equals reports them as different.
     */
    @VisibleForTesting
    boolean hasPdbMoved(OracleCdbInformation persistedOracleCdbInformation, OracleCdbInformation currentOracleCdbInformation) {
        boolean databaseWasRegistered = persistedOracleCdbInformation != null;
        boolean databaseIsRegistered = currentOracleCdbInformation != null;

        boolean hasPdbMoved = false;

        if (persistedOracleCdbInformation != null && currentOracleCdbInformation != null) {
            hasPdbMoved = !persistedOracleCdbInformation.equals(currentOracleCdbInformation);
        } else if (databaseIsRegistered != databaseWasRegistered) {
            hasPdbMoved = true;
        }

        return hasPdbMoved;
    }

    /**
     * Timestamp(long) takes milliseconds since the epoch, so getDbCreateDate must return that
     * unit.
     */
    private void updateDatabaseInformation(IgniteParameterService parameterService, Integer databaseId, DatabaseInformation databaseInformation) {
        getRepositoryDao().updateDatabaseRowOracle(databaseId,
                                                   databaseInformation.getDbId(),
                                                   databaseInformation.getDbName(),
                                                   new Timestamp(databaseInformation.getDbCreateDate()));
        oracleInformationService.updateDatabaseInformationParameters(parameterService, databaseId, databaseInformation);
    }

    /**
     * Yields false when the feature is disabled, when the query fails, or when the count is 0.
     */
    private boolean isRAC(MonitoredDatabaseProperties monitoredDatabaseProperties) {
        boolean rac = false;
        if (!featureDisabled(Parameter.ORACLE_RAC_DISABLED, monitoredDatabaseProperties.getId())) {
            try {
                ArrayList<HashMap<String, Object>> results = executeQuery(IS_RAC_SQL, "isRAC");
                rac = extractCount(results, "COUNT") >= 1;
            } catch (Exception e) {
                logger.warn("Error executing RAC query: {}", e.toString());
            }
        }
        return rac;
    }

    private boolean onASM(MonitoredDatabaseProperties monitoredDatabaseProperties) {
        String methodName = "onASM";
        boolean onASM = false;
        if (!featureDisabled(Parameter.ORACLE_ASM_DISABLED, monitoredDatabaseProperties.getId())) {
            try {
                // The ASM view is queried only for version 10.0 or later; older versions stay
                // false.
                if (monitoredDatabaseProperties.getDatabaseVersion().equalsOrGreater(new int[] {10, 0})) {
                    // The query repeats up to ten times and stops at the first empty result; a row
                    // on the first call sets true, and a later empty result does not reset it,
                    // e.g. row, row, empty gives true after three calls.
                    for (int i = 0; i < 10; i++) {
                        ArrayList<HashMap<String, Object>> results = executeQuery(ON_ASM_SQL, methodName);
                        if (!results.isEmpty()) {
                            onASM = true;
                        } else {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn("Error executing ASM query: {}", e.toString());
                // An exception on any iteration resets the result to false, even if an earlier
                // iteration had found a row.
                onASM = false;
            }
        }

        return onASM;
    }

    private boolean isExadata(MonitoredDatabaseProperties monitoredDatabaseProperties) {
        boolean exadata = false;
        if (!featureDisabled(Parameter.ORACLE_EXADATA_DISABLED, monitoredDatabaseProperties.getId())) {
            try {
                // Exadata usage is checked only for version 11.1 or later.
                if (monitoredDatabaseProperties.getDatabaseVersion().equalsOrGreater(new int[] {11, 1})) {
                    ArrayList<HashMap<String, Object>> results = executeQuery(IS_EXADATA_SQL, "isExadata");
                    exadata = extractCount(results, "COUNT") >= 1;
                }
            } catch (Exception e) {
                logger.warn("Error executing Exadata query: {}", e.toString());
            }
        }
        return exadata;
    }

    /**
     * The connection comes from DataSourceUtils, so it can be one already bound to a
     * Spring-managed transaction.
     */
    private ArrayList<HashMap<String, Object>> executeQuery(String query, String methodName) {
        DataSource dataSource = getMonitoredDatabaseDataSource();
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            connection = DataSourceUtils.getConnection(dataSource);
            statement = connection.createStatement();
            rs = statement.executeQuery(query);
            return resultSetToArrayList(rs);
        } catch (SQLException sqle) {
            // Resources are released here and every reference is nulled, so the finally block does
            // not pass the same objects to cleanup a second time.
            cleanupDatabaseResources(dataSource, connection, statement, rs);
            dataSource = null;
            connection = null;
            statement = null;
            rs = null;
            // A missing table or view becomes an empty list, which the probes then treat as false
            // or a count of 0.
            if (SQLExceptionUtils.tableDoesNotExistsException(sqle, DatabaseType.ORACLE)) {
                logger.warn("Error checking {}, assuming false. {}", methodName, sqle.getMessage().trim());
                return new ArrayList<>();
            } else {
                throw getExceptionTranslator().translate(methodName, query, sqle);
            }
        } finally {
            cleanupDatabaseResources(dataSource, connection, statement, rs);
        }
    }

    /**
     * Each row becomes a map keyed by the column name from the metadata; two columns with the same
     * name keep only the last value.
     */
    private ArrayList<HashMap<String, Object>> resultSetToArrayList(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        while (rs.next()) {
            HashMap<String, Object> row = new HashMap<>();
            list.add(row);
            for (int i = 1; i <= columns; ++i) {
                row.put(md.getColumnName(i), rs.getObject(i));
            }
        }
        return list;
    }

    /**
     * Reads the column from the first row only; null or empty results give 0, and a value whose
     * text is not an integer is logged and counted as 0.
     */
    private int extractCount(ArrayList<HashMap<String, Object>> results, String column) {
        logger.trace("Extracting {} from {}", column, results);
        int count = 0;
        if (results != null && !results.isEmpty()) {
            HashMap<String, Object> row = results.get(0);
            if (row.size() >= 1) {
                Object result = row.get(column);
                try {
                    // Parsing goes through toString, so a numeric driver value such as 1 parses to
                    // 1 whatever its Java type.
                    count = Integer.parseInt(result.toString());
                } catch (NumberFormatException nfe) {
                    logger.warn("Error parsing {}, value = {}: {}", column, result, nfe.toString());
                }
            }
        }
        return count;
    }

    /**
     * An unset parameter means the feature is enabled; only a stored true disables it.
     */
    private boolean featureDisabled(Parameter parameter, Integer databaseId) {
        boolean result = false;
        ParameterValue value = getDatabaseParameter(databaseId, parameter);
        if (!value.isEmpty()) {
            result = value.getBoolean();
        }
        return result;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    public OracleInformationService getOracleInformationService() {
        return oracleInformationService;
    }

    public void setOracleInformationService(OracleInformationService oracleInformationService) {
        this.oracleInformationService = oracleInformationService;
    }

    public void setOracleEventFactory(OracleEventFactory oracleEventFactory) {
        this.oracleEventFactory = oracleEventFactory;
    }

    public void setOracleSetupDao(OracleSetupDao oracleSetupDao) {
        this.oracleSetupDao = oracleSetupDao;
    }
}
