/*
 * Exposes admin-only endpoints under /databases for virtual machine links: listing linked
 * databases, unlinking one database, and switching VM auto link on. Each method calls
 * validateAdminRights before touching any service. Listing reads linked databases from the
 * residency service, maps them to DTOs and pairs them with the repository-level VM_AUTO_LINK flag.
 * Unlinking changes the database parameter, the residency data and the link adjuster's map in
 * turn. It then writes one log line tagged with the database name through the MDC.
 */
package com.zaltadex.iwc.rest.internal.vm;

import com.zaltadex.idc.vsphere.VSphereLinkedDatabase;
import com.zaltadex.idc.vsphere.VsphereLinkAdjuster;
import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.vm.domain.LinkedDatabaseDTO;
import com.zaltadex.iwc.rest.internal.vm.domain.LinkedDatabasesDTO;
import com.telletix.dpa.logging.LoggingUtils;

import io.swagger.annotations.Api;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API controller for manipulating VM links of monitored databases.
 */
@RestController
@RequestMapping("/databases")
@Api(tags = "VM Link Controller", description = " ")
public class VmLinkController extends DatabaseRestController {
    /**
     * Used only for the unlink message, which is written while the queue appender is attached.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VmLinkController.class);

    private final IgniteParameterService igniteParameterService;
    private final VSphereResidencyService vSphereResidencyService;
    private final VsphereLinkAdjuster vSphereLinkAdjuster;

    @Autowired
    public VmLinkController(final IgniteParameterService igniteParameterService,
                            final VSphereResidencyService vSphereResidencyService,
                            final VsphereLinkAdjuster vSphereLinkAdjuster) {
        this.igniteParameterService = igniteParameterService;
        this.vSphereResidencyService = vSphereResidencyService;
        this.vSphereLinkAdjuster = vSphereLinkAdjuster;
    }

    /**
     * Retrieve databases that are linked to virtual machines, sorted by database name.
     */
    @GetMapping("/vm-link")
    public ResponseEntity<RestResponse<LinkedDatabasesDTO>> getLinkedDatabases() throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Get DBs with VM");

        // Sorting uses natural String order on the name, so it is case-sensitive: "Zeta" sorts
        // before "alpha" because uppercase letters come first.
        final List<LinkedDatabaseDTO> vmLinkedDatabases = vSphereResidencyService.getLinkedDatabases().stream()
                .map(this::mapToDTO)
                .sorted(Comparator.comparing(LinkedDatabaseDTO::getDbName))
                .collect(Collectors.toList());

        // The flag sent with the list is the repository-wide VM_AUTO_LINK value, not any single
        // database's setting.
        return buildOkResponse(new LinkedDatabasesDTO(igniteParameterService.getRepositoryParameterValue(Parameter.VM_AUTO_LINK).getBoolean(), vmLinkedDatabases));
    }

    /**
     * Unlink the database defined by databaseId from its VM and turn off its VM auto link.
     *
     * @param databaseId Id of the target {@link com.zaltadex.iwc.database.Database}.
     */
    @DeleteMapping("/{databaseId}/vm-link")
    public ResponseEntity<RestResponse<Void>> removeVmLink(@PathVariable("databaseId") final int databaseId) throws
            RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Unlink DB from VM");

        try {
            // The name is read once up front because both the residency clearing and the log line
            // need it.
            final String dbName = getDatabase(databaseId).getName();
            // Only the database-level VM_AUTO_LINK is set to false; the repository-level value
            // that setLinkModeToAuto sets stays as it was.
            igniteParameterService.updateDatabaseParameterValue(databaseId, Parameter.VM_AUTO_LINK, ParameterValue.FALSE_VALUE);
            vSphereResidencyService.clearDatabaseResidency(databaseId, dbName, true);
            vSphereLinkAdjuster.removeDBFromMap(databaseId);
            // Clearing before the put leaves the name as the only MDC entry on the log line. The
            // finally block clears it again so the thread does not keep it, including when an
            // earlier step throws.
            MDC.clear();
            MDC.put("name", dbName);
            // The queue appender is attached just for the one info line and removed straight after
            // it.
            LoggingUtils.addQueueAppenderToLogger(VmLinkController.class);
            LOGGER.info("The database [{}] has been manually unlinked from its virtual machine.", dbName);
            LoggingUtils.removeQueueAppenderFromLogger(VmLinkController.class);
        } finally {
            MDC.clear();
        }
        return buildNoContentResponse();
    }

    /**
     * Enable VM auto link.
     *
     * @param databaseId Id of source {@link com.zaltadex.iwc.database.Database}.
     */
    @PostMapping("/{databaseId}/vm-link-auto")
    public ResponseEntity<RestResponse<Void>> setLinkModeToAuto(@PathVariable("databaseId") final int databaseId) throws
            RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Change VM link mode to auto");

        // Auto link is switched on for the whole repository first and then for this database; no
        // database lookup is made, and nothing here creates a link directly.
        igniteParameterService.updateRepositoryParameterValue(Parameter.VM_AUTO_LINK, ParameterValue.TRUE_VALUE);
        igniteParameterService.updateDatabaseParameterValue(databaseId, Parameter.VM_AUTO_LINK, ParameterValue.TRUE_VALUE);

        return buildOkResponse();
    }

    /**
     * Ids arrive as strings and are parsed to int and long; a non-numeric value throws
     * NumberFormatException inside the stream and fails the whole listing.
     */
    private LinkedDatabaseDTO mapToDTO(final VSphereLinkedDatabase vSphereLinkedDatabase) {
        return new LinkedDatabaseDTO(
                Integer.parseInt(vSphereLinkedDatabase.getDbID()),
                vSphereLinkedDatabase.getDbName(),
                vSphereLinkedDatabase.getDatabaseIPAddress(),
                Long.parseLong(vSphereLinkedDatabase.getVmId()),
                vSphereLinkedDatabase.getVmName(),
                vSphereLinkedDatabase.getVmIPAddress(),
                vSphereLinkedDatabase.isVMAutoLinkingOn());
    }
}
