package com.zaltadex.iwc.rest.external.parameters;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.IllegalParameterValueException;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.OptionParameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.dao.ConvDao;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.parameters.domain.AdvancedOptionDTO;
import com.zaltadex.iwc.rest.external.parameters.domain.AdvancedOptionEntryDTO;
import com.zaltadex.iwc.rest.external.parameters.domain.DatabaseOptionDTO;
import com.zaltadex.iwc.rest.external.parameters.domain.SystemOptionDTO;
import com.zaltadex.iwc.rest.external.parameters.domain.VSphereOptionDTO;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.rest.HttpStatus;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Exposes the endpoint for working with the 'Advanced Options', like getting lists of System, Database Instance,
 * and vSphere Server options and updating their values.
 */
@RestController
@RequestMapping("/options")
@Api(tags = {"Advanced Options"}, description = "Manage Advanced Options", authorizations = {@Authorization("Bearer")})
public class AdvancedOptionController extends DatabaseRestController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdvancedOptionController.class);

    // This field is used only to audit changes to the product behavior opt-in parameter.
    private final AuditService auditService;
    private final IgniteParameterService parameterService;
    // This DAO is used only to look up vSphere servers by ID.
    private final ConvDao convDao;

    /**
     * Controller for the 'Advanced Options' resource.
     *
     * @param parameterService the parameter service to read/update option parameters
     * @param auditService the audit service
     * @param convDao the vSphere conv. dao
     */
    @Autowired
    public AdvancedOptionController(@Qualifier("igniteParameterService") IgniteParameterService parameterService,
            AuditService auditService,
            ConvDao convDao) {
        // The parameter service is injected by qualifier, so the bean named
        // "igniteParameterService" is chosen if several candidates exist.
        this.parameterService = parameterService;
        this.auditService = auditService;
        this.convDao = convDao;
    }

    /**
     * Gets all the System Option values.
     *
     * @param showSupportOptions whether to include the 'support' options
     * @param showModifiedOnly whether to show only options with non-default values
     * @return all System Option values
     * @throws RepositoryNotAccessibleException
     * @throws RepositoryAccessException
     */
    @GetMapping("/system")
    @ApiOperation(value = "Gets all the System Option values.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
                           @ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<SystemOptionDTO>> getSystemOptionValues(
            @ApiParam(value = "Show support options.", defaultValue = "false") @RequestParam(
                    name = "support", required = false, defaultValue = "false") boolean showSupportOptions,
            @ApiParam(value = "Show only the options with non-default values.", defaultValue = "false") @RequestParam(
                    name = "modifiedOnly", required = false, defaultValue = "false") boolean showModifiedOnly)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        // check rights
        validateAdminRights("Get System Option values");
        // get system options
        List<OptionParameter> systemOptionsList = parameterService.getRepositoryOptionParameters(showSupportOptions);

        // convert the options to DTO objects with filtering for 'modified'
        List<AdvancedOptionDTO> options = getAdvancedOptions(systemOptionsList, showModifiedOnly);

        // Support options are included only when requested, and the modified filter is applied
        // afterwards.
        return buildOkResponse(new SystemOptionDTO(options));
    }

    /**
     * Updates a System Option value.
     *
     * @param request the servlet request
     * @param updatedOption the System Option whose value is to be updated
     * @return Successful response
     * @throws RepositoryNotAccessibleException
     * @throws RepositoryAccessException
     */
    @PutMapping("/system")
    @ApiOperation(value = "Update the specified System Option value.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
                           @ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<String>> updateSystemOptionValue(HttpServletRequest request,
            @ApiParam(name = "optionEntry", value = "The name and value of the System Option.") @RequestBody
            AdvancedOptionEntryDTO updatedOption) throws RepositoryNotAccessibleException, RepositoryAccessException {

        // check rights
        validateAdminRights("Update System Option value");
        // check if updating parameter value for REPOSITORY scope is allowed
        Parameter parameterToChange = parameterService.checkParameterUpdate(updatedOption.getName(),
                ParameterScope.REPOSITORY);

        // validate parameter value
        Optional<String> validationError = parameterService.validateParameterValue(parameterToChange,
                updatedOption.getValue());
        // Validation runs before any save, so an invalid value is rejected with 400 and nothing is
        // written or audited.
        if (validationError.isPresent()) {
            // A validation failure is sent back as a 400 with the validator's message as the error
            // text.
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                    validationError.get());
        }

        // update parameter value
        saveUpdatedSystemParameterValue(parameterToChange, updatedOption.getValue(), request);

        // The endpoint returns only a success marker, not the stored value.
        return buildOkSuccessResponse();
    }

    /**
     * Resets the value of the specified System Option to the default value;
     *
     * @param request the servlet request
     * @param optionName name of the System Option
     * @return Successful response
     * @throws RepositoryNotAccessibleException
     * @throws RepositoryAccessException
     */
    @PostMapping("/system/reset")
    @ApiOperation(value = "Reset the specified System Option to the default value.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
                           @ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<String>> resetSystemOptionValue(HttpServletRequest request,
            @ApiParam(name = "optionName", value = "The name of the System Option.") @RequestBody String optionName)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        // check rights
        validateAdminRights("Reset System Option to the default value");

        // check if updating parameter value for REPOSITORY scope is allowed
        Parameter parameterToChange = parameterService.checkParameterUpdate(optionName, ParameterScope.REPOSITORY);

        // update parameter value removing any user change
        saveUpdatedSystemParameterValue(parameterToChange, parameterToChange.getDefaultValue(), request);

        // Resetting a System Option saves the default as an explicit value through the same path
        // as an update. This means the opt-in parameter is still audited on reset, and the stored
        // value is not removed.
        return buildOkSuccessResponse();
    }

    // Save updated parameter value
    private void saveUpdatedSystemParameterValue(Parameter parameterToChange, String parameterValue,
            HttpServletRequest request)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        // IllegalParameterValueException from the read or the save is turned into a 400 response,
        // matching the other update endpoints.
        try {
            // the product behavior opt-in change is audited with its previous value
            if (parameterToChange == Parameter.PRODUCT_BEHAVIOR_OPT_IN) {

                // The previous value must be read before the save, otherwise the audit entry would
                // record the new value as both previous and new.
                String previousValue = parameterService.getRepositoryOptionParameter(parameterToChange).getValue();

                parameterService.saveRepositoryOptionParameter(parameterToChange, parameterValue);
                // The audit runs only after the save returns, so a save that throws
                // IllegalParameterValueException leaves no audit entry.
                auditProductBehaviorOptInParameterUpdate(parameterToChange, parameterValue, previousValue);
            } else {
                // All other parameters are saved without an audit entry from this controller.
                parameterService.saveRepositoryOptionParameter(parameterToChange, parameterValue);
            }
        } catch (IllegalParameterValueException e) {
            // The service message is passed through as the client-facing error text.
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                    e.getMessage());
        }
    }

    /**
     * Gets all the Database Instance Option values for an instance.
     *
     * @param databaseId the ID of the monitored database to get Database Instance Options for
     * @param showSupportOptions whether to include the 'support' options
     * @param showModifiedOnly whether to show only options with non-default values
     * @return all Database Instance Option values for an instance
     * @throws RepositoryNotAccessibleException
     * @throws RepositoryAccessException
     */
    @GetMapping("/databases/{databaseId}")
    @ApiOperation(value = "Gets all the Database Instance Option values for an instance.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
                           @ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<DatabaseOptionDTO>> getDatabaseInstanceOptionValues(
            @ApiParam(value = "The ID of the database instance whose option values you want to get.") @PathVariable(
                    "databaseId") Integer databaseId, @ApiParam(value = "Show support options.",
                    defaultValue = "false") @RequestParam(name = "support", required = false,
                    defaultValue = "false") boolean showSupportOptions,
            @ApiParam(value = "Show only the options with non-default values.", defaultValue = "false") @RequestParam(
                    name = "modifiedOnly", required = false, defaultValue = "false") boolean showModifiedOnly)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        // check rights
        validateAdminRights("Gets the Database Instance Option values");
        // get monitored database
        MonitoredDatabase database = getRepository().getDatabaseById(databaseId);

        // get database options
        List<OptionParameter> databaseOptionsList = parameterService
                .getDatabaseOptionParameters(database, showSupportOptions);

        // convert result to Java beans
        List<AdvancedOptionDTO> options = getAdvancedOptions(databaseOptionsList, showModifiedOnly);

        // The response echoes the database's own ID and name, not the raw path value.
        return buildOkResponse(new DatabaseOptionDTO(database.getId(), database.getName(), options));
    }

    /**
     * Updates Database Instance Option value for a database instance.
     *
     * @param databaseId the ID of the database instance for which the Database Instance Option value will be updated
     * @param updatedOption the Database Instance Option whose value is to be updated
     * @return Successful response
     * @throws RepositoryNotAccessibleException
     * @throws RepositoryAccessException
     */
    @PutMapping("/databases/{databaseId}")
    @ApiOperation(value = "Update the value of the specified Database Instance Option.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
                           @ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<String>> updateDatabaseInstanceValue(
            @ApiParam(value = "The ID of the database instance whose option value you want to update.") @PathVariable(
                    "databaseId") Integer databaseId,
            @ApiParam(name = "optionEntry", value = "The name and value of the Database Instance Option.") @RequestBody AdvancedOptionEntryDTO updatedOption)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        // check rights
        validateAdminRights("Update Database Instance Option value");

        // get parameter to be updated
        Parameter parameterToChange = parameterService.checkParameterUpdate(updatedOption.getName(),
                ParameterScope.DATABASE);

        // get database type
        DatabaseType databaseType = getDatabase(databaseId).getDatabaseType();
        // check if the option is supported for database type
        if (!parameterToChange.isDatabaseTypeSupported(databaseType)) {
            // The option is rejected for database types it does not support before its value is
            // checked or saved.
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                    "The Database Instance Option '" + updatedOption.getName()
                            + "' is not available for " + databaseType.getDisplayName() + " database type.");
        }

        // validate parameter value
        Optional<String> validationError = parameterService.validateParameterValue(parameterToChange,
                updatedOption.getValue());
        // The value is checked only after the database type check, so an unsupported option is
        // reported first, even when its value is also invalid.
        if (validationError.isPresent()) {
            // A validation failure is sent back as a 400 with the validator's message.
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                    validationError.get());
        }

        // The database is looked up again here by ID, apart from the type lookup above.
        try {
            // update parameter for the database instance
            parameterService.saveDatabaseOptionParameter(getRepository().getDatabaseById(databaseId), parameterToChange,
                    updatedOption.getValue());
        } catch (IllegalParameterValueException e) {
            // The service's message is passed through as the client-facing error text.
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                    e.getMessage());
        }

        // Success here means that the value passed validation and the service accepted the save.
        return buildOkSuccessResponse();
    }

    /**
     * Resets Database Instance Option to the default value;
     *
     * @param databaseId the ID of the database instance for which the Database Instance Option value will be updated
     * @param optionName name of the Database Instance Option to reset
     * @return Successful response
     * @throws RepositoryNotAccessibleException
     * @throws RepositoryAccessException
     */
    @PostMapping("/databases/{databaseId}/reset")
    @ApiOperation(value = "Reset the specified Database Instance Option to the default value.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
                           @ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<String>> resetDatabaseInstanceOption(
            @ApiParam(value = "The ID of the database instance whose option value you want to reset.") @PathVariable(
                    "databaseId") Integer databaseId,
            @ApiParam(name = "optionName", value = "The name of the Database Instance Option.") @RequestBody String optionName)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        // check rights
        validateAdminRights("Reset Database Instance Option to the default value");

        // get parameter to be updated
        Parameter parameterToChange = parameterService.checkParameterUpdate(optionName, ParameterScope.DATABASE);

        // The reset removes the instance-level value rather than writing the default, unlike the
        // System Option reset, which saves the default value explicitly.
        try {
            // update parameter for the database instance
            parameterService.removeDatabaseParameterValue(databaseId, parameterToChange);
        } catch (IllegalParameterValueException e) {
            // A removal the service refuses is reported as a 400 with the service's message.
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                    e.getMessage());
        }

        // Success is returned even when the option had no instance-level value to remove, unless
        // the service throws.
        return buildOkSuccessResponse();
    }

    /**
     * Get all the vSphere Server Option values for a server.
     *
     * @param vSphereId the ID of the vSphere server to get vSphere Server Options for
     * @param showSupportOptions whether to include the 'support' options
     * @param showModifiedOnly whether to show only options with non-default values
     * @return the vSphere Server Option values
     * @throws RepositoryNotAccessibleException
     * @throws RepositoryAccessException
     */
    @GetMapping("/vsphere/{vSphereServerId}")
    @ApiOperation(value = "Get all the vSphere Server Option values for a server.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
                           @ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<VSphereOptionDTO>> getVSphereServerOptionValues(
            @ApiParam(value = "The ID of the vSphere Server whose option values you want to get.") @PathVariable(
                    "vSphereServerId") Integer vSphereId, @ApiParam(
                    value = "Show support options.", defaultValue = "false") @RequestParam(name = "support",
                    required = false, defaultValue = "false") boolean showSupportOptions,
            @ApiParam(value = "Show only the options with non-default values.", defaultValue = "false") @RequestParam(
                    name = "modifiedOnly", required = false, defaultValue = "false") boolean showModifiedOnly)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        // check rights
        validateAdminRights("Gets the vSphere Server Option values");
        // get vSphere Server
        VSphereServer vSphereServer = getVSphereServerById(vSphereId);

        // get vSphere Server Options
        List<OptionParameter> vSphereServerOptionList = parameterService
                .getVsphereServerOptionParameters(vSphereServer, showSupportOptions);

        // convert result to Java beans
        List<AdvancedOptionDTO> options = getAdvancedOptions(vSphereServerOptionList, showModifiedOnly);

        // The response carries the server's ID and name from the DAO lookup.
        return buildOkResponse(new VSphereOptionDTO(vSphereServer.getId(), vSphereServer.getName(), options));
    }

    /**
     * Updates vSphere Server Option value for a vSphere Server.
     *
     * @param vSphereId the ID of the vSphere server for which the vSphere Server Option value will be updated
     * @param updatedOption the vSphere Server Option whose value is to be updated
     * @return Successful response
     * @throws RepositoryNotAccessibleException
     * @throws RepositoryAccessException
     */
    @PutMapping("/vsphere/{vSphereServerId}")
    @ApiOperation(value = "Update the value of the specified vSphere Server Option.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
                           @ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<String>> updateVSphereServerOption(
            @ApiParam(value = "The ID of the vSphere server whose option value you want to update.") @PathVariable(
                    "vSphereServerId") Integer vSphereId,
            @ApiParam(name = "optionEntry", value = "The name and value of the vSphere Server Option.") @RequestBody
            AdvancedOptionEntryDTO updatedOption) throws RepositoryNotAccessibleException, RepositoryAccessException {

        // check rights
        validateAdminRights("Update vSphere Server Option value");
        // get vSphere server
        VSphereServer vSphereServer = getVSphereServerById(vSphereId);

        // get parameter to be updated
        Parameter parameterToChange = parameterService.checkParameterUpdate(updatedOption.getName(),
                ParameterScope.VSPHERESERVER);

        // validate parameter value
        Optional<String> validationError = parameterService.validateParameterValue(parameterToChange,
                updatedOption.getValue());
        // Validation happens after the server existence check, so an unknown server ID is reported
        // first.
        if (validationError.isPresent()) {
            // A validation failure is sent back as a 400 with the validator's message.
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                    validationError.get());
        }

        // The server object fetched above is passed to the save, so the existence check and the
        // save use the same instance.
        try {
            // update parameter for the vSphere server
            parameterService.saveVsphereServerOptionParameter(vSphereServer, parameterToChange, updatedOption.getValue());
        } catch (IllegalParameterValueException e) {
            // The service's message is passed through as the client-facing error text.
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                    e.getMessage());
        }
        // The endpoint returns only a success marker, not the stored value.
        return buildOkSuccessResponse();
    }

    /**
     * Resets vSphere Server Option to the default value;
     *
     * @param vSphereId the ID of the vSphere server for which the vSphere Server Option value will be updated
     * @param optionName name of the vSphere Server Option to reset
     * @return Succesful response
     * @throws RepositoryNotAccessibleException
     * @throws RepositoryAccessException
     */
    @PostMapping("/vsphere/{vSphereServerId}/reset")
    @ApiOperation(value = "Reset the specified vSphere Server Option to the default value.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
                           @ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<String>> resetVSphereServerOption(
            @ApiParam(value = "The ID of the vSphere server whose option value you want to reset.") @PathVariable(
                    "vSphereServerId") Integer vSphereId,
            @ApiParam(name = "optionName", value = "The name and value of the vSphere Server Option.") @RequestBody
            String optionName) throws RepositoryNotAccessibleException, RepositoryAccessException {
        // check rights
        validateAdminRights("Reset vSphere Server Option to the default value");

        // get vSphere Server
        getVSphereServerById(vSphereId);

        // get parameter to be updated
        Parameter parameterToChange = parameterService.checkParameterUpdate(optionName, ParameterScope.VSPHERESERVER);

        // The removal is keyed by the raw ID; the lookup above exists only to reject unknown
        // servers with 400 before anything is removed.
        try {
            // update parameter for the vSphere server
            parameterService.removeVsphereParameterValue(vSphereId, parameterToChange);
        } catch (IllegalParameterValueException e) {
            // A removal the service refuses becomes a 400 with the service's message.
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                    e.getMessage());
        }

        // Success is returned once the service accepts the removal.
        return buildOkSuccessResponse();
    }

    // Resolves a vSphere server by ID, or throws a 400 DpaException when the DAO returns null, so
    // callers never receive null.
    private VSphereServer getVSphereServerById(Integer vSphereServerId) {
        VSphereServer vSphereServer = convDao.getServer(vSphereServerId);
        if (vSphereServer == null) {
            // An unknown ID is treated as a bad argument (400), not as not-found.
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                    "The vSphere server with ID '" + vSphereServerId + "' does not exist.");

        }
        // The returned server is never null.
        return vSphereServer;
    }


    // convert OptionParameter values to Java beans
    private List<AdvancedOptionDTO> getAdvancedOptions(List<OptionParameter> optionsList, boolean showModifiedOnly) {

        // A parameter counts as modified when it has no default but a non-blank value, or when its
        // value differs from a non-null default. With no default, a null or blank value is treated
        // as unmodified; with a default, a null value counts as modified because equals returns
        // false. When showModifiedOnly is false, every parameter passes.
        Predicate<OptionParameter> predicate = parameter -> !showModifiedOnly
                || (parameter.getDefaultValue() == null && StringUtils.hasText(parameter.getValue()))
                || (parameter.getDefaultValue() != null && !parameter.getDefaultValue().equals(parameter.getValue()));

        // The input order is kept; an empty input list gives an empty list.
        return optionsList.stream().filter(predicate).map(AdvancedOptionDTO::new).collect(Collectors.toList());
    }

    // Product behavior opt in parameter.
    private void auditProductBehaviorOptInParameterUpdate(Parameter parameter, String value, String previousValue) {

        // Only the literal "true", in any case, enables the option; any other value, including
        // null, counts as disabled.
        boolean isEnabledNow = Boolean.parseBoolean(value);

        // The guard keeps the branch from running at all when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            if (isEnabledNow) {
                LOGGER.debug(
                        "User decided to allow DPA to collect and send usage data as a part of SWIP & to the Pendo server");
            } else {
                LOGGER.debug(
                        "User decided not to allow DPA to collect and send usage data as a part of SWIP & to the Pendo server");
            }
        }

        // The audit records the parameter name with normalized boolean strings, not the raw
        // submitted values.
        auditService.auditEvent(
                AuditEvent.userEventBuilder(AuditActivityType.PARAMETER_CHANGED)
                        .setDescription(parameter.getName())
                        .setPreviousValue(Boolean.toString(Boolean.parseBoolean(previousValue)))
                        .setNewValue(Boolean.toString(isEnabledNow))
                        .build());
    }
}
