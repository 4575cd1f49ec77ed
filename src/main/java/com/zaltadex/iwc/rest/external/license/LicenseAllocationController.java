/*
 * Serves license endpoints under /databases: installed license totals, the allocation of one
 * database, and changes to that allocation. Every endpoint first calls validateAdminRights. The
 * read paths fetch the current repository's LicenseSummary through getLicenseSummary. An update
 * first goes through validateRequest, which turns the DTO's product key strings into a
 * LicenseChangeRequest and records an error message for each problem. A valid request is then
 * turned into a LicenseAllocationRequest against a freshly read summary and submitted to
 * licenseStateService. The response is built by calling getLicenseAllocation again.
 */
package com.zaltadex.iwc.rest.external.license;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.license.LicenseCategory;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.exceptions.InsufficientLicenseCatgeoryAllocationRequestException;
import com.zaltadex.ignite.license.exceptions.InvalidLicenseAllocationRequestException;
import com.zaltadex.ignite.license.exceptions.LicenseAllocationPersistenceException;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.management.LicenseAllocationRequest;
import com.zaltadex.ignite.license.management.LicenseConsumerProperties;
import com.zaltadex.ignite.license.management.LicenseProperties;
import com.zaltadex.ignite.license.management.LicenseSummary;
import com.zaltadex.ignite.license.mapping.RegisteredDatabase;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.license.domain.LicenseAllocationDTO;
import com.zaltadex.iwc.rest.external.license.domain.LicenseInfoDTO;
import com.zaltadex.iwc.rest.external.license.domain.LicenseSummaryDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/databases")
@Api(tags = { "License Allocation" }, description = "Manage database license allocation", authorizations = @Authorization("Bearer"))
public class LicenseAllocationController extends DatabaseRestController
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseAllocationController.class);

    // These strings name the context parameters that go into error messages. DB_LICENSE and
    // VM_LICENSE match the JSON field names of the request body, so the error points at the field
    // the client sent.
    private final static String DATABASE_ID = "dbId";
    private final static String DB_LICENSE = "performanceLicenseProduct";
    private final static String VM_LICENSE = "vmLicenseProduct";

    // Injected under the "licenseStateManager" qualifier. This controller uses it both for reading
    // summaries and for submitting allocation changes.
    private final LicenseStateService licenseStateService;

    @Autowired
    public LicenseAllocationController(@Qualifier("licenseStateManager") LicenseStateService licenseStateService)
    {
        this.licenseStateService = licenseStateService;
    }

    @RequestMapping(value = "/licenses/installed", method = RequestMethod.GET)
    @ApiOperation("Get the currently installed license information with total amounts available for use and total amounts used.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred")
    })
    public ResponseEntity<RestResponse<List<LicenseSummaryDTO>>> getAvailableLicenses()
        throws RepositoryNotAccessibleException, RepositoryAccessException, LicenseException
    {
        // The admin check runs before the summary is read.
        validateAdminRights("Get the available license information for the database instance");
        LOGGER.debug("getAvailableLicenses()");

        LicenseSummary licenseSummary = getLicenseSummary();
        List<LicenseSummaryDTO> licenseSummaryDTOList = new ArrayList<>();

        // Each filtered license entry becomes one DTO. An empty filtered list produces an OK
        // response with an empty list.
        for (LicenseProperties licenseProperties : licenseSummary.getFilteredLicensePropertiesList()) {

            LicenseSummaryDTO licenseSummaryDTO = new LicenseSummaryDTO();
            LicenseProduct licenseProduct = licenseProperties.getLicenseProduct();
            licenseSummaryDTO.setLicenseProduct(licenseProduct.getProductKey());
            // The category is sent as its toString form, not as a structured value.
            licenseSummaryDTO.setLicenseCategory(licenseProduct.getCategory().toString());
            licenseSummaryDTO.setLicensesConsumed(licenseProperties.getUnitsConsumed());
            // Available is set from the effective units, not from effective minus consumed. With
            // 10 effective units and 4 consumed, the response shows 10 available and 4 consumed.
            licenseSummaryDTO.setLicensesAvailable(licenseProperties.getEffectiveUnits());
            licenseSummaryDTOList.add(licenseSummaryDTO);
        }

        return (buildOkResponse(licenseSummaryDTOList));
    }

    @RequestMapping(value = "/{databaseId}/licenses", method = RequestMethod.GET)
    @ApiOperation("Get the current license allocation for the database instance given its database ID.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred")
    })
    public ResponseEntity<RestResponse<LicenseInfoDTO>> getLicenseAllocation(
            @ApiParam(value = "The ID of the database instance you want to get license information for.") @PathVariable("databaseId") Integer dbId)
        throws RepositoryNotAccessibleException, RepositoryAccessException, LicenseException {

        validateAdminRights("Get the current license allocation for the database instance");
        LOGGER.debug("getLicenseAllocation({})", dbId);

        LicenseSummary licenseSummary = getLicenseSummary();

        // A null summary skips the search and ends in the not-found error at the end of this
        // method.
        if (licenseSummary != null)
        {
            // find our dbId
            RegisteredDatabase regDb = null;
            LicenseConsumerProperties regLicenseProperties = null;

            // The break leaves only the inner loop, so the outer loop keeps scanning. If the same
            // id appears under several consumers, the last consumer that contains it is the one
            // kept.
            for(LicenseConsumerProperties lcp : licenseSummary.getConsumerPropertiesList())
            {
                for (RegisteredDatabase registeredDatabase : lcp.getRegisteredDatabases())
                {
                    if (dbId.equals(registeredDatabase.getId()))
                    {
                        regDb = registeredDatabase;
                        regLicenseProperties = lcp;
                        break;
                    }
                }
            }

            if (regDb != null)
            {
                String name = regDb.getServerName();
                String perf = null;
                String vm = null;
                // The over-limit flag comes from the consumer entry, not from the database entry.
                boolean overLimit = regLicenseProperties.isOverLicensed();

                // perf stays null when the consumer has no performance license.
                if (regLicenseProperties.isPerfLicensed())
                {
                    perf = regLicenseProperties.getAllocatedPerformanceLicenseProduct().getProductKey();
                }

                // A VM product is reported only when no DBSH performance license is present,
                // because DBSH already includes VM monitoring. A consumer that is both
                // DBSH-licensed and VM-licensed therefore reports perf "DBSH" and vm null.
                if (regLicenseProperties.isVmLicensed() && ! "DBSH".equals(perf))
                {
                    vm = regLicenseProperties.getVmLicenseProduct().getProductKey();
                }

                return (buildOkResponse(new LicenseInfoDTO(name, perf, vm, overLimit)));
            }
        }

        // This point is reached when the summary is null or the id was not found. The error
        // message is added and the response is 400 with a null body.
        RestMessageHandler.addMessage(ExceptionCode.LICENSE_INFO_NOT_FOUND_FOR_DATABASE, MessageSeverity.ERROR,
                new DpaContextParameter(DATABASE_ID, ParameterType.NUMBER, dbId));

        return (buildBadRequestResponse(null));
    }

    @RequestMapping(value = "/{databaseId}/licenses", method = RequestMethod.PUT)
    @ApiOperation(value = "Allocate or deallocate a license for the specified database instance.",
                 notes = "**Licensing rules...**\n " +
                        "```\n " +
                        "'+' = Add a Performance license (DBSH, DBSHDS, DPACAT1, DPACAT2, DPAAzureSQL, DPAUDB, AUTO)\n " +
                        "      Add a VM license (DPAVM, DPAUVM)\n " +
                        "'-' = Remove a license (REMOVE)\n " +
                        "' ' = Empty, not specified (will use existing license if one exists)\n " +
                        "+------+------+------------------------------------------------------+-----------------------------------------------------------------------+\n " +
                        "| Perf |  VM  | Notes                                                | Example JSON                                                          |\n " +
                        "+------+------+------------------------------------------------------+-----------------------------------------------------------------------+\n " +
                        "|   +  |      | Add Database self-hosted (includes VM monitoring)    | {\"performanceLicenseProduct\": \"DBSH\"}                                 |\n " +
                        "|   -  |      | Remove Database self-hosted (includes VM monitoring) | {\"performanceLicenseProduct\": \"REMOVE\"}                               |\n " +
                        "|   +  |   +  | Add Perf and VM (If either exist, overwrite)         | {\"performanceLicenseProduct\": \"DPACAT1\",\"vmLicenseProduct\": \"DPAVM\"}  |\n " +
                        "|   +  |      | Add Perf Only (If VM exists, use current value)      | {\"performanceLicenseProduct\": \"DPACAT1\"}                              |\n " +
                        "|      |   +  | Add VM (If Perf exists, keep, else fail)             | {\"vmLicenseProduct\": \"DPAVM\"}                                         |\n " +
                        "|   -  |   -  | Remove Perf and VM                                   | {\"performanceLicenseProduct\": \"REMOVE\",\"vmLicenseProduct\": \"REMOVE\"}  |\n " +
                        "|   -  |      | Remove Perf only (If VM exists, remove that too)     | {\"performanceLicenseProduct\": \"REMOVE\"}                               |\n " +
                        "|      |   -  | Remove VM (If Perf exists, keep)                     | {\"vmLicenseProduct\": \"REMOVE\"}                                        |\n " +
                        "|   +  |   -  | Add Perf Remove VM (If Perf exists, overwrite)       | {\"performanceLicenseProduct\": \"DPACAT1\",\"vmLicenseProduct\": \"REMOVE\"} |\n " +
                        "|   -  |   +  | Remove Perf Add VM (not valid)                       | {\"performanceLicenseProduct\": \"REMOVE\",\"vmLicenseProduct\": \"DPAVM\"}   |\n " +
                        "|      |      | No change                                            | {}                                                                    |\n " +
                        "+------+------+------------------------------------------------------+-----------------------------------------------------------------------+\n" +
                        "```")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred")
    })
    public ResponseEntity<RestResponse<LicenseInfoDTO>> updateLicenseAllocation(
            @ApiParam(value = "The Id of the database instance you want to manage licenses for.") @PathVariable("databaseId") Integer dbId,
            @ApiParam(value = "The License Allocation Details.", name = "licenseAllocation") @RequestBody LicenseAllocationDTO licenseAllocationDTO
    ) throws LicenseRequestWithoutPerformanceException, LicenseAllocationPersistenceException, InvalidLicenseAllocationRequestException,
            InsufficientLicenseCatgeoryAllocationRequestException, RepositoryNotAccessibleException, RepositoryAccessException, LicenseException {

        // The rights check runs before any parsing or lookup.
        validateAdminRights("Allocate or Deallocate a license for the database instance");

        LOGGER.debug("updateLicenseAllocation({}), [vm: {} perf: {}]", dbId, licenseAllocationDTO.getVmLicenseProduct(), licenseAllocationDTO.getPerformanceLicenseProduct());

        // validateRequest does not throw on bad input. It adds messages through RestMessageHandler
        // and marks the request invalid.
        LicenseChangeRequest request = validateRequest(dbId, licenseAllocationDTO);

        // On the invalid branch, the error details have already been recorded during validation,
        // so only the empty 400 response is built here.
        if (request.isValid()) {
            //
            // make request
            //
            LicenseAllocationRequest allocationRequest = request.createAllocationRequest(getLicenseSummary());
            // The auto-allocate flag set from "AUTO" is passed to the service separately from the
            // allocation request.
            licenseStateService.submitLicenseAllocationRequest(getRepository(), allocationRequest, request.isAutoAllocate());
            // The response is the allocation as read back after submission, so the admin check and
            // the summary read run a second time. If the database is not found in the new summary,
            // the result is the not-found 400.
            return getLicenseAllocation(dbId);
        } else {
            //
            // invalid request
            //
            return (buildBadRequestResponse(null));
        }
    }

    /**
     * Get the license summary for the current repository.
     */
    private LicenseSummary getLicenseSummary() throws RepositoryNotAccessibleException, RepositoryAccessException, LicenseException {
        Repository repository = getRepository();
        return (licenseStateService.getLicenseSummary(repository));
    }

    // The database must exist in the repository and have a known type before either field is
    // looked at. Each field is then parsed on its own. A bad performance value still lets the VM
    // value be checked, so both errors can be reported in one response. The combination rules from
    // the endpoint notes are not checked here.
    private LicenseChangeRequest validateRequest(Integer dbId, LicenseAllocationDTO licenseAllocationDTO) throws RepositoryNotAccessibleException, RepositoryAccessException {

        //
        // look up the DatabaseType of the target database
        //
        DatabaseType databaseType = null;
        Repository repository = getRepository();

        // databaseType stays null when the repository is null, the database is missing, or its
        // type is null. All three cases lead to the same ILLEGAL_ARGUMENT error.
        if (repository != null)
        {
            MonitoredDatabase monitoredDatabase = repository.getDatabaseById(dbId);

            if (monitoredDatabase != null)
            {
                databaseType = monitoredDatabase.getDatabaseType();
            }
        }

        if (databaseType == null)
        {
            RestMessageHandler.addMessage(ExceptionCode.ILLEGAL_ARGUMENT, MessageSeverity.ERROR,
                    new DpaContextParameter(DATABASE_ID, ParameterType.NUMBER, dbId));
            // The invalid request returned here carries a null type, and neither field is parsed.
            LicenseChangeRequest request = new LicenseChangeRequest(dbId, null);
            request.setValid(false);
            return (request);
        }

        //
        // construct request with requested property changes
        //
        LicenseChangeRequest request = new LicenseChangeRequest(dbId, databaseType);

        String perf = licenseAllocationDTO.getPerformanceLicenseProduct();

        // A missing performance field leaves that part of the request unset, which matches the
        // "empty, not specified" case in the notes.
        if (perf != null) {
            // AUTO and REMOVE are matched regardless of case, so "auto" and "Remove" both work.
            if ("AUTO".equalsIgnoreCase(perf)) {
                request.setAutoAllocate();
            } else if ("REMOVE".equalsIgnoreCase(perf)) {
                request.setDeallocatePerformance();
            } else {
                LicenseProduct licenseType = LicenseProduct.fromProductKey(perf);
                // The key must resolve to a product of category DPA_DB. An unknown key, or a key
                // for a product of another category, records LICENSE_INVALID_PERF_PRODUCT.
                if (licenseType != null && licenseType.getCategory() == LicenseCategory.DPA_DB) {
                    request.setPerformanceLicenseProduct(licenseType);
                } else {
                    RestMessageHandler.addMessage(ExceptionCode.LICENSE_INVALID_PERF_PRODUCT, MessageSeverity.ERROR,
                            new DpaContextParameter(DB_LICENSE, ParameterType.STRING, perf));
                    request.setValid(false);
                }
            }
        }

        String vm = licenseAllocationDTO.getVmLicenseProduct();

        // AUTO is recognised only for the performance field. In the VM field it goes through the
        // product key lookup like any other string.
        if (vm != null)
        {
            if ("REMOVE".equalsIgnoreCase(vm))
            {
                request.setDeallocateVm();
            }
            else
            {
                LicenseProduct licenseType = LicenseProduct.fromProductKey(vm);
                // Only products of category DPA_VM are accepted here. Anything else records
                // LICENSE_INVALID_VM_PRODUCT and marks the request invalid.
                if (licenseType != null && licenseType.getCategory() == LicenseCategory.DPA_VM)
                {
                    request.setVmLicenseProduct(licenseType);
                }
                else
                {
                    RestMessageHandler.addMessage(ExceptionCode.LICENSE_INVALID_VM_PRODUCT, MessageSeverity.ERROR,
                            new DpaContextParameter(VM_LICENSE, ParameterType.STRING, vm));
                    request.setValid(false);
                }
            }
        }

        return (request);
    }

}
