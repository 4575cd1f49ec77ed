/*
 * Reports availability group status for one monitored database, either as a summary or as the
 * detail of one group. Both GET handlers parse the db_id text into a number and read the optional
 * refresh flag. They pass these to the availability groups service, then run the result through a
 * demo-mode check. When the database is not reported as STARTED and the repository is in demo
 * mode, that check rewrites the status to STARTED on the object before it is returned.
 */
package com.zaltadex.iwc.rest.internal.availabilitygroups;

import com.zaltadex.idc.database.ag.domain.AgDetailStatus;
import com.zaltadex.idc.database.ag.domain.AgSummaryStatus;
import com.zaltadex.idc.database.domain.DatabaseStatus;
import com.zaltadex.iwc.ag.AvailabilityGroupsService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.utils.NumberUtils;

import io.swagger.annotations.Api;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ag-status")
@Api(tags = "Availability Group Status Controller", description = " ")
public class AgStatusController {

    /**
     * Produces the summary and detail status objects.
     */
    private final AvailabilityGroupsService agService;
    /**
     * Used only to reach the repository and read its demo-mode flag.
     */
    private final RepositoryManagementService repositoryManagementService;

    @Autowired
    public AgStatusController(@Qualifier("availabilityGroupsService") final AvailabilityGroupsService agService,
                              @Qualifier("repoManager") final RepositoryManagementService repositoryManagementService) {

        this.agService = agService;
        this.repositoryManagementService = repositoryManagementService;
    }

    @SuppressWarnings("unused")
    @GetMapping("/summary")
    public ResponseEntity<AgSummaryStatus> agSummaryStatusData(@RequestParam("db_id") final String dbId,
                                                               @RequestParam(value = "refresh", defaultValue = "false")
                                                                       final String refresh) throws Exception {
        // Boolean.parseBoolean yields true only for "true", ignoring case; any other value,
        // including the default "false", turns refresh off.
        AgSummaryStatus agSummary = agService.getAgSummary(NumberUtils.tryParseInt(dbId), Boolean.parseBoolean(refresh));
        // May change the database status on agSummary in place, so the checked object is the one
        // returned.
        checkDemoMode(agSummary);
        return new ResponseEntity<>(agSummary, HttpStatus.OK);
    }

    @SuppressWarnings("unused")
    @GetMapping("/detail")
    public ResponseEntity<?> agSummaryDetailData(@RequestParam("db_id") final String dbId,
                                                 @RequestParam("agId") final String agId,
                                                 @RequestParam(value = "refresh", defaultValue = "false")
                                                         final String refresh) throws Exception {

        // The agId text is passed on as received; only db_id is converted to a number.
        AgDetailStatus agDetailStatus = agService.getAgDetailStatus(NumberUtils.tryParseInt(dbId), agId,
                Boolean.parseBoolean(refresh));
        checkDemoMode(agDetailStatus);
        return new ResponseEntity<>(agDetailStatus, HttpStatus.OK);
    }

    /**
     * The repository is fetched only when the status is not already STARTED, so a started database
     * never reaches repository access. A null repository leaves the status unchanged.
     */
    private void checkDemoMode(AgSummaryStatus agSummary) throws RepositoryNotAccessibleException,
            RepositoryAccessException {
        // For example, a STOPPED status with a demo-mode repository is returned as STARTED, while
        // a STOPPED status with a non-demo repository stays STOPPED.
        if (agSummary.getDatabaseStatus() != DatabaseStatus.STARTED) {
            Repository repository = repositoryManagementService.getRepository();
            if (repository != null && repository.isDemoMode()) {
                agSummary.setDatabaseStatus(DatabaseStatus.STARTED);
            }
        }
    }

    /**
     * Same rule as the summary overload, applied to the detail status type.
     */
    private void checkDemoMode(AgDetailStatus agDetailStatus) throws RepositoryNotAccessibleException,
            RepositoryAccessException {
        if (agDetailStatus.getDatabaseStatus() != DatabaseStatus.STARTED) {
            Repository repository = repositoryManagementService.getRepository();
            if (repository != null && repository.isDemoMode()) {
                agDetailStatus.setDatabaseStatus(DatabaseStatus.STARTED);
            }
        }
    }
}
