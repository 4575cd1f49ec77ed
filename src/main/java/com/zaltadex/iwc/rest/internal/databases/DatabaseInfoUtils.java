/*
 * Static helpers that build JSON API DTOs from a MonitoredDatabase. getDatabaseInfo always sets
 * the id, then calls appendBasicDetails, and calls appendAdminDetails only when admin details are
 * requested. Inside both append methods, every field is guarded by
 * RestParameterUtils.isFieldIncluded against the caller's field set. Some fields are further
 * limited to particular database types, clustering or credential providers, so a requested field
 * can still be left unset. getDatabaseSuperTabInfo is independent of the other two. It gathers
 * per-tab alarm levels for one product code and throws IllegalArgumentException for a code that
 * does not resolve. The only shared state is the logger.
 */
package com.zaltadex.iwc.rest.internal.databases;

import com.zaltadex.idc.database.domain.DatabaseEdition;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.mapping.DatabaseEditionMapper;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.rest.common.RestParameterUtils;
import com.zaltadex.iwc.rest.internal.databases.domain.DatabaseInfoDTO;
import com.zaltadex.iwc.rest.internal.databases.domain.DatabaseSuperTabDTO;
import com.zaltadex.iwc.services.SqlStatementService;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for JSON API related database info.
 */
public final class DatabaseInfoUtils {

    /**
     * Used only to log credential lookup failures in appendAdminDetails.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseInfoUtils.class);

    /**
     * Private so the class cannot be instantiated. Every member is static.
     */
    private DatabaseInfoUtils() {
        // Util class
    }

    /**
     * Gets database information for JSON API.
     *
     * @param database            A database
     * @param includeAdminDetails Should admin details be included in the info object
     * @return Database info for JSON API
     */
    public static DatabaseInfoDTO getDatabaseInfo(MonitoredDatabase database, SqlStatementService sqlStatementService, boolean includeAdminDetails, Set<String> fields) {

        DatabaseInfoDTO dto = new DatabaseInfoDTO();
        // The id is set without consulting fields, so every returned DTO can be identified.
        dto.setId(database.getId());

        appendBasicDetails(dto, fields, database, sqlStatementService);

        // When this flag is false, the port, connection, credential and license fields are never
        // read from the database.
        if (includeAdminDetails) {
            appendAdminDetails(dto, fields, database);
        }

        return dto;
    }

    /**
     * Gets database supertab information for JSON API.
     *
     * @param database     The database
     * @param productCode  The product code to look up
     * @param dataProvider The metric data provider
     * @return Database super tab info for JSON API
     */
    public static DatabaseSuperTabDTO getDatabaseSuperTabInfo(MonitoredDatabase database, String productCode, MetricDataProviderService dataProvider) {
        IgniteProduct product = IgniteProduct.fromCode(productCode);
        // An unknown product code stops here with IllegalArgumentException, before any tab level
        // is computed.
        if (product == null) {
            throw new IllegalArgumentException("Invalid Product Mode code was provided.");
        }
        DatabaseSuperTabDTO dto = new DatabaseSuperTabDTO();
        // The tab levels come from different sources. AG health comes from the database, resources
        // from the metric provider for the product, trends from the database's auto alarm for the
        // product, and tuning from a level that does not depend on the product.
        dto.setAgHealthTabLevel(database.getAgHealthStatus().getDisplayValue());
        dto.setResourcesTabLevel(dataProvider.getMetricAlarmLevel(database, product).getString());
        dto.setTrendsTabLevel(database.getAutoAlarmLevel(product).getString());
        dto.setTuningTabLevel(database.getTuningAlarmLevel().getString());
        dto.setAgClustered(database.isAgCluster());
        dto.setAgDistributed(database.isAgDistributed());
        Long virtualMachineId = database.getVirtualMachineId();
        // vmId is set only when a virtual machine id exists. The Long is then converted to its
        // decimal string. Otherwise the field stays unset.
        if (virtualMachineId != null) {
            dto.setVmId(String.valueOf(virtualMachineId));
        }
        dto.setLinkedToVirtualMachine(database.isLinkedToVirtualMachine());
        dto.setIOEnabled(database.isIoStatsEnabled());
        dto.setLicensedForPerformanceFromFreewareKey(database.getLicenseStatus().isLicensedForPerformanceFromFreewareKey());
        return dto;
    }

    private static void appendBasicDetails(DatabaseInfoDTO dto, Set<String> fields, MonitoredDatabase database, SqlStatementService sqlStatementService) {
        // The type is read once and used below to decide which type-specific fields apply.
        DatabaseType type = database.getDatabaseType();

        if (RestParameterUtils.isFieldIncluded(fields, "name")) {
            dto.setName(database.getName());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "type")) {
            dto.setType(type.getString());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "version")) {
            dto.setVersion(database.getDatabaseVersionAsString());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "rawVersion")) {
            // This also writes setVersion, and it runs after the "version" check, so when both are
            // requested the raw form is the one kept. For example, version numbers [15, 0, 2000]
            // join to "15.0.2000".
            dto.setVersion(Arrays.stream(database.getDatabaseVersion().getVersionNumbers()).mapToObj(Integer::toString).collect(Collectors.joining(".")));
        }
        if (RestParameterUtils.isFieldIncluded(fields, "displayVersion")) {
            dto.setDisplayVersion(database.getTypeDisplayString());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "edition")) {
            dto.setEdition(database.getEditionString());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "linkedToVm")) {
            dto.setLinkedToVm(database.isLinkedToVirtualMachine());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "virtualMachineName")) {
            dto.setVirtualMachineName(database.getVirtualMachineName());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "virtualMachineCurrentHostName")) {
            dto.setVirtualMachineCurrentHostName(database.getVirtualMachineCurrentHostName());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "vsphereServerName")) {
            dto.setVsphereServerName(database.getVsphereServerName());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "metricsCollectionEnabled")) {
            dto.setMetricsCollectionEnabled(database.isMetricsCollectionEnabled());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "monitoringState")) {
            dto.setMonitoringState(database.getMonitorStatus().name());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "deployment")) {
            dto.setDeployment(database.getDeployment().name());
        }
        // The PDB, RAC and e-business flags are filled only for Oracle. For other types they stay
        // unset even when requested.
        if (type == DatabaseType.ORACLE) {
            if (RestParameterUtils.isFieldIncluded(fields, "pdb")) {
                dto.setPdb(database.isOraclePDBDatabase());
            }
            if (RestParameterUtils.isFieldIncluded(fields, "rac")) {
                dto.setRac(database.isRACDatabase());
            }
            if (RestParameterUtils.isFieldIncluded(fields, "ebusiness")) {
                dto.setEbusiness(database.isOracleEBusinessEnabled());
            }
        }
        // Only DB2 databases get the single-database flag.
        if (type == DatabaseType.DB2) {
            if (RestParameterUtils.isFieldIncluded(fields, "singleDatabase")) {
                dto.setSingleDatabase(database.isDb2MonitorSingleDatabase());
            }
        }
        if (RestParameterUtils.isFieldIncluded(fields, "lastDataPoint")) {
            dto.setLastDataPoint(database.getMaxConswTime(false));
        }

        // AG listener, cluster and name fields apply only to SQL Server databases that are in an
        // AG cluster.
        if (type == DatabaseType.SQLSERVER && database.isAgCluster()) {
            if (RestParameterUtils.isFieldIncluded(fields, "agListenerName")) {
                dto.setAgListenerName(database.getAgListenerName());
            }
            if (RestParameterUtils.isFieldIncluded(fields, "agClusterName")) {
                // The cluster name comes from the generic AG_CLUSTER_NAME parameter rather than a
                // dedicated getter.
                dto.setAgClusterName(database.getParameter(Parameter.AG_CLUSTER_NAME).getString());
            }
            if (RestParameterUtils.isFieldIncluded(fields, "agName")) {
                dto.setAgName(database.getAgNameOnListener());
            }

        }

        if (RestParameterUtils.isFieldIncluded(fields, "indexAnalysisSupported")) {
            dto.setIndexAnalysisSupported(database.isIndexAnalysisSupported());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "findSqlDataAvailable")) {
            dto.setFindSqlDataAvailable(database.isFindSqlDataAvailable());
        }
        // Only DB2 databases that monitor more than one database reach this branch. This is the
        // only place that uses sqlStatementService, and it looks up deactivated names by database
        // id.
        if (type == DatabaseType.DB2 && !database.isDb2MonitorSingleDatabase()) {
            if (RestParameterUtils.isFieldIncluded(fields, "deactivatedDatabases")) {
                dto.setDeactivatedDatabases(sqlStatementService.getDeactivatedDatabaseNames(database.getId()));
            }
        }
        if (RestParameterUtils.isFieldIncluded(fields, "ip")) {
            dto.setIp(database.getIPAddress());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "host")) {
            dto.setHost(database.getHostName());
        }
    }

    /**
     * Adds the connection, credential and license fields. getDatabaseInfo calls it only when admin
     * details are requested.
     */
    private static void appendAdminDetails(DatabaseInfoDTO dto, Set<String> fields, MonitoredDatabase database) {
        DatabaseType type = database.getDatabaseType();

        if (RestParameterUtils.isFieldIncluded(fields, "port")) {
            dto.setPort(database.getPort());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "database")) {
            dto.setDatabase(database.getDefaultDatabase());
        }
        // The service name, SID and connection string are filled only for Oracle.
        if (type == DatabaseType.ORACLE) {
            if (RestParameterUtils.isFieldIncluded(fields, "serviceName")) {
                dto.setServiceName(database.getServiceName());
            }
            if (RestParameterUtils.isFieldIncluded(fields, "sid")) {
                dto.setSid(database.getOracleSID());
            }
            if (RestParameterUtils.isFieldIncluded(fields, "connectionString")) {
                dto.setConnectionString(database.getOracleConnectionString());
            }
        }
        // The connection properties are read even when neither property field is requested.
        ConnectionProperties connectionProperties = database.getConnectionProperties();
        if (RestParameterUtils.isFieldIncluded(fields, "additionalProperties")) {
            // Both property sets are turned into their serialized text form by
            // JdbcUtils.serializeProperties.
            dto.setAdditionalProperties(JdbcUtils.serializeProperties(connectionProperties.getAdditionalProperties()));
        }
        if (RestParameterUtils.isFieldIncluded(fields, "jdbcUrlProperties")) {
            dto.setJdbcUrlProperties(JdbcUtils.serializeProperties(connectionProperties.getJdbcDriverProperties()));
        }
        // Which credential field is offered depends on the provider. DPA-managed credentials
        // expose the monitoring user name, and any other provider exposes the credentials request.
        // A CredentialsException is logged as a warning and leaves that field unset, so the rest
        // of the DTO is still returned.
        if (database.getCredentialsProvider() == CredentialsProviderType.DPA) {
            if (RestParameterUtils.isFieldIncluded(fields, "monitoringUserName")) {
                try {
                    dto.setMonitoringUserName(database.getUser());
                } catch (CredentialsException e) {
                    LOGGER.warn("Failed to retrieve monitoring user.", e);
                }
            }
        } else {
            if (RestParameterUtils.isFieldIncluded(fields, "credentialsRequest")) {
                try {
                    dto.setCredentialsRequest(database.getCredentialsRequest());
                } catch (CredentialsException e) {
                    LOGGER.warn("Failed to retrieve credentials request.", e);
                }
            }
        }
        if (RestParameterUtils.isFieldIncluded(fields, "defaultLicenseCategory")) {
            // The default category is derived from the database type plus the edition parsed from
            // the edition string for that type, then mapped by DatabaseEditionMapper.
            dto.setDefaultLicenseCategory(DatabaseEditionMapper.getLicenseKeyCategory(type, DatabaseEdition.fromEditionString(database.getEditionString(), type)).toString());
        }
        if (RestParameterUtils.isFieldIncluded(fields, "assignedLicenseCategory")) {
            LicenseKeyCategory assignedLicenseCategory = database.getLicenseStatus().getLicenseState().getLicenseKeyCategory();
            // A database whose license state has no category leaves this field unset.
            if (assignedLicenseCategory != null) {
                dto.setAssignedLicenseCategory(assignedLicenseCategory.toString());
            }
        }
    }
}
