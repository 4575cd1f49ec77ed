/*
 * Serves REST endpoints under /databases that start or stop monitoring for one or all database
 * instances, report monitoring details per database, and replace a monitored database's stored
 * password. Each public handler first calls validateAdminRights and then hands the work to an
 * injected service: the monitor service for start and stop, the database manager and credentials
 * service for password changes, and the license state service for license data. Information
 * requests fetch one license summary and pass it, with each database, to getMonitorInfoDTO, which
 * copies the database's fields into a DTO and calls addLicenseInfo to attach license categories.
 * Failures are reported either by throwing a DPA exception or by queuing a message on
 * RestMessageHandler and returning a bad-request response.
 */
package com.zaltadex.iwc.rest.external.monitor;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.management.LicenseConsumerProperties;
import com.zaltadex.ignite.license.management.LicenseSummary;
import com.zaltadex.ignite.license.mapping.RegisteredDatabase;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.groups.DatabaseGroupType;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.monitor.domain.MonitorCommandDTO;
import com.zaltadex.iwc.rest.external.monitor.domain.MonitorInfoDTO;
import com.zaltadex.iwc.rest.external.monitor.domain.MonitorPasswordDTO;
import com.zaltadex.iwc.services.DatabaseMonitorService;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.telletix.dpa.database.utils.JdbcUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/databases")
@Api(tags = "Database Monitor", description = "Manage monitored database instances.",
        authorizations = @Authorization("Bearer"))
public class MonitorController extends DatabaseRestController {
    private static final Logger LOGGER = LoggerFactory.getLogger(MonitorController.class);
    /**
     * Context-parameter key under which a database ID is attached to the error messages of
     * updateMonitoredDatabasePassword.
     */
    private static final String DATABASE_ID = "dbId";
    /**
     * Context-parameter key that carries the rejected command DTO when a command is neither start
     * nor stop.
     */
    private static final String VALUE = "value";

    /**
     * Used only to confirm that a database ID exists before its password is replaced.
     */
    @Autowired
    @Qualifier("databaseManager")
    private DatabaseManager databaseManager;

    @Autowired
    @Qualifier("monitorService")
    private DatabaseMonitorService monitorService;

    /**
     * Source of the license summary, which getLicenseSummary reads once per information request.
     */
    @Autowired
    @Qualifier("licenseStateManager")
    private LicenseStateService licenseStateService;

    /**
     * Its isCyberArkEnabled flag for DATABASE credentials blocks password updates and decides
     * which user field the information DTO carries.
     */
    @Autowired
    @Qualifier("credentialsInitializer")
    private CredentialsInitializer credentialsInitializer;

    /**
     * Reads and writes the stored credentials of monitored databases, keyed by database ID.
     */
    @Autowired
    @Qualifier("monDbCredentialsService")
    private CredentialsService monitoredDatabaseCredentialsService;

    /**
     * Start is tested before stop, so a DTO for which both isStart and isStop are true starts
     * monitoring. If neither is true, nothing changes and DpaInvalidDbManagementCommandException
     * is thrown with the whole DTO as its value context parameter. validateAdminRights returns
     * nothing, so it can only end the request by throwing before any monitor is touched.
     */
    @RequestMapping(value = "/{databaseId}/monitor-status", method = RequestMethod.PUT)
    @ApiOperation("Start or stop monitoring the specified database instance.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<String>> setMonitorCommand(@ApiParam(value = "The ID of the database instance " +
            "you want to start or stop.", required = true) @PathVariable("databaseId") Integer databaseId, @ApiParam
                                                                          (value = "The command (\"Start\" or \"Stop\")"
                                                                                  + " to issue to the monitored "
                                                                                  + "database instance.",
                                                                          name = "command", required = true) @RequestBody
                                                                          MonitorCommandDTO command) throws
            RepositoryNotAccessibleException, RepositoryAccessException {
        //Only Admins are authorized to start or stop monitoring of a database instance.
        validateAdminRights("Start or Stop monitoring a database instance");

        // Check for invalid values.
        if (command.isStart()) {
            // Start monitoring the database instance.
            LOGGER.trace("Start monitor database called for Database ID {}.", databaseId);
            // getDatabase resolves the path ID to the monitored database object that the service
            // receives.
            monitorService.startDatabaseMonitor(getDatabase(databaseId));
        } else if (command.isStop()) {
            // Stop monitoring the database instance.
            LOGGER.trace("Stop monitor database called for Database ID {}.", databaseId);
            monitorService.stopDatabaseMonitor(getDatabase(databaseId));
        } else {
            // The DTO does not contain a valid command.
            throw new DpaInvalidDbManagementCommandException().addContextInfo(new DpaContextParameter(VALUE,
                    ParameterType.STRING, command));
        }

        return buildOkSuccessResponse();
    }

    /**
     * Follows the same command rules as the per-database variant, but applies to the whole
     * repository. This overload shares the method name and is told apart only by its path, which
     * has no database ID.
     */
    @RequestMapping(value = "/monitor-status", method = RequestMethod.PUT)
    @ApiOperation("Start or stop monitoring all database instances.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<String>> setMonitorCommand(@ApiParam(value = "The command (\"Start\" or \"Stop\")"
                                                                                  + " to issue to all monitored "
                                                                                  + "database instances.",
                                                                          name = "command", required = true) @RequestBody
                                                                          MonitorCommandDTO command) throws
            RepositoryNotAccessibleException, RepositoryAccessException {
        // Only Admins are authorized to start or stop monitoring of a database instance.
        validateAdminRights("Start or Stop all monitoring database instances");

        // Start or stop monitoring the database instances.
        if (command.isStart()) {
            LOGGER.trace("Start all monitor databases was called");
            // The service receives the repository as a whole rather than a list of databases.
            monitorService.startAllMonitors(getRepository());
        } else if (command.isStop()) {
            LOGGER.trace("Stop all monitor databases was called");
            monitorService.stopAllMonitors(getRepository());
        } else {
            // The DTO does not contain a valid command.
            throw new DpaInvalidDbManagementCommandException().addContextInfo(new DpaContextParameter(VALUE,
                    ParameterType.STRING, command));
        }

        return buildOkSuccessResponse();
    }

    /**
     * The license summary is null when the license lookup fails. The DTO is still returned in that
     * case, just without license categories.
     */
    @RequestMapping(value = "/{databaseId}/monitor-information", method = RequestMethod.GET)
    @ApiOperation("Get information about the specified database instance.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<MonitorInfoDTO>> getMonitorInformation(@ApiParam(value = "The ID of the da" +
            "tabase instance you want to get information about.", required = true) @PathVariable("databaseId") Integer
                                                                                      databaseId) throws
            RepositoryNotAccessibleException, RepositoryAccessException {
        // Only Admins can get information about a database instance.
        validateAdminRights("Get Monitored Database Information");

        // Get the database monitor information.
        LicenseSummary licenseSummary = getLicenseSummary();
        return buildOkResponse(getMonitorInfoDTO(getDatabase(databaseId.intValue()), licenseSummary));
    }

    @RequestMapping(value = "/monitor-information", method = RequestMethod.GET)
    @ApiOperation("Gets information about all the database instances.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<List<MonitorInfoDTO>>> getMonitorInformation() throws
            RepositoryNotAccessibleException, RepositoryAccessException {
        // Only Admins can get information about all database instances.
        validateAdminRights("Get Monitored Database Information");

        // Get the database monitor information.
        LicenseSummary licenseSummary = getLicenseSummary();
        // One license summary is fetched before the loop and shared by all DTOs, so the license
        // service is called once per request rather than once per database. An empty database list
        // yields an empty list with OK status.
        List<MonitorInfoDTO> monitorInfo = new ArrayList<>();
        for (MonitoredDatabase database : getDatabases()) {
            monitorInfo.add(getMonitorInfoDTO(database, licenseSummary));
        }
        return buildOkResponse(monitorInfo);
    }

    /**
     * The checks run in a fixed order, and each one ends the request with a queued error message
     * and a bad-request response: the isCyberArkEnabled flag for DATABASE credentials, a null body
     * or empty password, an unknown database ID, and a DataAccessException while reading or
     * writing credentials. The new password is stored without a connection test.
     */
    @RequestMapping(value = "/{databaseId}/update-password", method = RequestMethod.PUT)
    @ApiOperation("Update the monitored database password for the specified database ID. This method does not test " +
            "the connection with new password before updating it.")
    @ResponseStatus(code = org.springframework.http.HttpStatus.OK)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<String>> updateMonitoredDatabasePassword(@ApiParam(value = "The ID of the " +
            "database instance.", required = true) @PathVariable("databaseId") Integer databaseId, @ApiParam(value =
            "The new password for the " + "monitored database instance.",
            name = "password", required = true) @RequestBody MonitorPasswordDTO password) throws
            RepositoryNotAccessibleException, RepositoryAccessException {
        // Only Admins are authorized to update the password of a monitored database instance.
        validateAdminRights("Update the monitored database password");

        // Do not support updating the password of a CyberArk monitored database instance.
        if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
            // The error detail travels through RestMessageHandler, while the response itself is
            // built with a null payload.
            RestMessageHandler.addMessage(ExceptionCode.MONDB_PASSWORD_UPDATE_CYBERARK, MessageSeverity.ERROR);
            return buildBadRequestResponse(null);
        }

        // Update the password of the monitored database instance.
        LOGGER.trace("updateMonitoredDatabasePassword called for Database ID {}.", databaseId);
        // The null check comes first so getPassword is never called on a missing body.
        // StringUtils.isEmpty decides what counts as an empty password.
        if (password == null || StringUtils.isEmpty(password.getPassword())) {
            // The password can not be empty.
            RestMessageHandler.addMessage(ExceptionCode.EMPTY_PASSWORD, MessageSeverity.ERROR);
            return buildBadRequestResponse(null);
        } else {
            try {
                // Existence is checked through the database manager before the credentials service
                // is touched, so an unknown ID gets DATABASE_NOT_FOUND instead of reaching
                // getCredentials.
                if (databaseManager.getDatabaseMonitorByID(databaseId) == null) {
                    // The database was not found.
                    RestMessageHandler.addMessage(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR,
                            new DpaContextParameter(DATABASE_ID, ParameterType.NUMBER, databaseId));
                    return buildBadRequestResponse(null);
                }
                // Use the new password with the existing monitoring user.
                Credentials credentials = monitoredDatabaseCredentialsService.getCredentials(databaseId.intValue());
                // Only the password changes. The username is copied from the currently stored
                // credentials into a new CredentialsImpl, which then replaces the stored
                // credentials for this ID.
                monitoredDatabaseCredentialsService.setCredentials(databaseId.intValue(), new CredentialsImpl(credentials
                        .getUsername(), password.getPassword()));
            } catch (DataAccessException dae) {
                // Only DataAccessException becomes UPDATING_DB_PASSWORD_FAILED. Any other
                // exception from the lookup or the credentials service is not handled in this
                // method.
                RestMessageHandler.addMessage(ExceptionCode.UPDATING_DB_PASSWORD_FAILED, MessageSeverity.ERROR,
                        new DpaContextParameter(DATABASE_ID, ParameterType.NUMBER, databaseId));
                return buildBadRequestResponse(null);
            }
            LOGGER.trace("Updating monitored database password for Database ID {}.", databaseId);
            return buildOkSuccessResponse();
        }
    }

    /**
     * Copies identity, connection and feature flags from the database into a fresh DTO. Optional
     * parts are filled only when their source exists, so missing data leaves the matching DTO
     * field at its default.
     */
    private MonitorInfoDTO getMonitorInfoDTO(MonitoredDatabase database, LicenseSummary licenseSummary) {
        MonitorInfoDTO monitorInfo = new MonitorInfoDTO();
        monitorInfo.setDbId(database.getId());
        monitorInfo.setName(database.getName());
        monitorInfo.setIp(database.getIPAddress());
        monitorInfo.setPort(database.getPort());
        monitorInfo.setDatabaseType(database.getDatabaseType().toString());
        monitorInfo.setDatabaseVersion(database.getDatabaseVersionAsString());
        monitorInfo.setDatabaseEdition(database.getEditionString());
        // The monitoring user and the credentials request exclude each other, and
        // isCyberArkEnabled for DATABASE credentials decides which one is filled.
        if (!credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
            monitorInfo.setMonitoringUser(database.getUser());
        } else {
            try {
                monitorInfo.setCredentialsRequest(database.getCredentialsRequest());
            } catch (CredentialsException e) {
                // A CredentialsException is only logged, so the credentials request stays unset
                // but the rest of this DTO, and any list being built from it, still completes.
                LOGGER.warn("Error retrieving the monitoring user name.", e);
            }
        }
        monitorInfo.setMonitorState(database.getMonitorStatus());
        monitorInfo.setLinkedToVirtualMachine(database.isLinkedToVirtualMachine());
        monitorInfo.setDeployment(database.getDeployment().name());
        monitorInfo.setPdb(database.isOraclePDBDatabase());
        monitorInfo.setRac(database.isRACDatabase());
        monitorInfo.setEBusiness(database.isOracleEBusinessEnabled());

        // Index 0 holds the oldest and index 1 the latest detailed-data time, in epoch
        // milliseconds. A value of zero or below means no data and leaves that date unset. For
        // example, {0, 60000} sets only the latest date, one minute after the epoch, expressed in
        // the server's default time zone.
        long[] detailedDataDateRange = database.getDetailedDataDateRange();
        if (detailedDataDateRange[0] > 0) {
            monitorInfo.setOldestMonitoringDate(OffsetDateTime.ofInstant(Instant.ofEpochMilli(detailedDataDateRange[0]),
                    ZoneId.systemDefault()));
        }
        if (detailedDataDateRange[1] > 0) {
            monitorInfo.setLatestMonitoringDate(OffsetDateTime.ofInstant(Instant.ofEpochMilli(detailedDataDateRange[1]),
                    ZoneId.systemDefault()));
        }

        ConnectionProperties connectionProperties = database.getConnectionProperties();
        // Without connection properties, both serialized property strings stay unset.
        if (connectionProperties != null) {
            monitorInfo.setJdbcUrlProperties(JdbcUtils.serializeProperties(connectionProperties.getJdbcDriverProperties()));
            monitorInfo.setConnectionProperties(JdbcUtils.serializeProperties(connectionProperties.getAdditionalProperties()));
        }

        // Availability-group names are filled only for SQL Server databases that report
        // isAgCluster. The cluster name comes from the AG_CLUSTER_NAME parameter.
        if (database.getDatabaseType() == DatabaseType.SQLSERVER && database.isAgCluster()) {
            monitorInfo.setAgListenerName(database.getAgListenerName());
            monitorInfo.setAgClusterName(database.getParameter(Parameter.AG_CLUSTER_NAME).getString());
            monitorInfo.setAgName(database.getAgNameOnListener());
        }
        // License categories are attached from the shared summary, and a null summary adds
        // nothing.
        addLicenseInfo(monitorInfo, licenseSummary);


        // racInfo is set only for an Oracle RAC database whose group exists and is of type RAC.
        // Otherwise it stays unset even though the rac flag may already be true.
        if (database.getDatabaseType() == DatabaseType.ORACLE && database.isRACDatabase()) {
            DatabaseGroup databaseGroup = database.getDatabaseGroup();
            if (databaseGroup != null && databaseGroup.getGroupType() == DatabaseGroupType.RAC) {
                monitorInfo.setRacInfo(databaseGroup.getName());
            }
        }

        return monitorInfo;
    }

    /**
     * Finds the consumer whose registered databases include this DTO's ID. The break leaves only
     * the inner loop, so scanning continues through later consumers and the last consumer listing
     * the ID is the one used. When no consumer lists the ID, no license field is set.
     */
    private void addLicenseInfo(MonitorInfoDTO monitorInfo, LicenseSummary licenseSummary) {
        if (licenseSummary != null) {
            RegisteredDatabase registeredDatabase = null;
            LicenseConsumerProperties consumer = null;
            for (LicenseConsumerProperties consumerProperties : licenseSummary.getConsumerPropertiesList()) {
                for (RegisteredDatabase database : consumerProperties.getRegisteredDatabases()) {
                    if (monitorInfo.getDbId() == database.getId()) {
                        registeredDatabase = database;
                        consumer = consumerProperties;
                        break;
                    }
                }
            }

            // consumer is assigned together with registeredDatabase, so it is non-null here. The
            // default database category is always set for a match, while the assigned database and
            // VM categories are set only when their licensed flags are true.
            if (registeredDatabase != null) {
                // There is a license assigned to the database.
                // Set the license category information.
                // Is there a direct license assigned?
                if (consumer.isPerfLicensed()) {
                    monitorInfo.setAssignedDbLicenseCategory(consumer.getAllocatedPerformanceLicenseProduct()
                            .getProductKey());
                }

                // Is there a VM license assigned?
                if (consumer.isVmLicensed()) {
                    monitorInfo.setAssignedVmLicenseCategory(consumer.getVmLicenseProduct().getProductKey());
                }

                // The default database license category for this database.
                monitorInfo.setDefaultDbLicenseCategory(consumer.getDbLicenseProduct().getProductKey());
            }
        }
    }

    /**
     * A LicenseException is logged and turned into a null result so the information endpoints
     * still answer. The declared repository exceptions are not caught here and pass to the caller.
     */
    private LicenseSummary getLicenseSummary() throws RepositoryNotAccessibleException, RepositoryAccessException {
        LicenseSummary result = null;
        try {
            result = licenseStateService.getLicenseSummary(getRepository());
        } catch (LicenseException le) {
            // An error occurred during retrieving the Licensing information.
            LOGGER.error("Error determining license summary.", le);
        }
        return result;
    }
}
