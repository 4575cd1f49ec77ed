/*
 * Serves wait type information for one database under /databases/{databaseId}/wait-types. Both
 * endpoints reject user managers and check the caller's rights to the database before any lookup.
 * The description endpoint cleans the wait type name, loads its HTML description and returns it
 * sanitised, or 404 when none exists. The predominant endpoint compares the reported share of
 * total wait time against the database's threshold. It then asks the predominant wait service for
 * a configuration and answers 404 when none is found.
 */
package com.zaltadex.iwc.rest.internal.waittypes;

import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.waittypes.domain.PredominantWaitDTO;
import com.zaltadex.iwc.rest.internal.waittypes.domain.WaitTypeDescriptionDTO;
import com.zaltadex.iwc.services.StaticResourcesService;
import com.zaltadex.iwc.utils.HtmlSanitizationUtils;
import com.zaltadex.iwc.waittime.predominant.PredominantWait;
import com.zaltadex.iwc.waittime.predominant.PredominantWaitService;

import io.swagger.annotations.Api;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST APIs for wait types information.
 */
@RestController
@RequestMapping("/databases/{databaseId}/wait-types")
@Api(tags = "Wait Type Controller", description = " ")
public class WaitTypeController extends DatabaseRestController {
    /**
     * Used only to record, at debug level, that a wait type falls below the predominant threshold.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WaitTypeController.class);

    private final StaticResourcesService staticResourcesService;
    private final PredominantWaitService predominantWaitService;

    @Autowired
    public WaitTypeController(StaticResourcesService staticResourcesService,
                              PredominantWaitService predominantWaitService) {
        this.staticResourcesService = staticResourcesService;
        this.predominantWaitService = predominantWaitService;
    }

    /**
     * Returns the description for a wait type.
     *
     * @param databaseId       The ID of the database against which to execute the request.
     * @param waitType         The wait type name for which to get a description.
     * @param removeCssClasses Remove the CSS classes from the description.
     * @return Wait type description.
     */
    @GetMapping("/description")
    public ResponseEntity<RestResponse<WaitTypeDescriptionDTO>> getWaitTypeDescription(
            @PathVariable("databaseId") final int databaseId,
            @RequestParam("waitType") final String waitType,
            @RequestParam(value = "removeCssClasses", required = false, defaultValue = "true") final boolean removeCssClasses) throws
            RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get wait type description");
        userHasRightsToDatabase(databaseId);

        // Only the cleaned name reaches the resource service; the raw request value is not used as
        // a file name.
        final String cleanFileName = FileUtils.cleanFileNameForDirectoryCharacters(waitType);
        final String waitTypeDescription = staticResourcesService.getProblemDescriptionAsHtml(cleanFileName, databaseId);
        // A null description means no resource was found and ends the request with 404.
        if (waitTypeDescription == null) {
            return buildNotFoundResponse();
        }

        // The sanitiser returns a map; only its first entry is used, with its key and value
        // filling the DTO's two fields.
        final Map.Entry<String, String> sanitized = HtmlSanitizationUtils.sanitize(waitTypeDescription, removeCssClasses).entrySet().iterator().next();
        return buildOkResponse(new WaitTypeDescriptionDTO(sanitized.getKey(), sanitized.getValue()));
    }

    @GetMapping("/predominant")
    public ResponseEntity<RestResponse<PredominantWaitDTO>> getPredominantWaitConfig(
            @PathVariable("databaseId") final int databaseId,
            @RequestParam("waitType") final String waitType,
            @RequestParam("totalWaitPct") final double totalWaitPct) throws
            RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get predominant wait config");
        userHasRightsToDatabase(databaseId);

        // The database supplies the type and the VM link flag that select the predominant wait
        // configuration.
        final MonitoredDatabase database = getDatabase(databaseId);
        final int predominantWaitThreshold = predominantWaitService.getPredominantWaitThreshold(databaseId);

        final Optional<PredominantWait> optionalDto;
        // Flooring drops the fraction, so only whole percentages are compared: with threshold 20,
        // 19.9 floors to 19 and is below it, while 20.0 stays 20 and counts as predominant.
        if (Math.floor(totalWaitPct) < predominantWaitThreshold) {
            LOGGER.debug("Wait type {} is not a predominant wait, it accounts for {}% of total wait time, predominant threshold is {}%.", waitType, totalWaitPct, predominantWaitThreshold);
            // Below the threshold the wait type is replaced with null, so the lookup is made
            // without naming it.
            optionalDto = predominantWaitService.getPredominantWait(database.getDatabaseType(), null, database.isLinkedToVirtualMachine());
        } else {
            optionalDto = predominantWaitService.getPredominantWait(database.getDatabaseType(), waitType, database.isLinkedToVirtualMachine());
        }

        // An empty Optional gives 404; otherwise the predominant value and metrics are copied into
        // the response DTO.
        if (optionalDto.isPresent()) {
            final PredominantWait dto = optionalDto.get();
            return buildOkResponse(new PredominantWaitDTO(dto.getPredominant(), dto.getMetrics()));
        } else {
            return buildNotFoundResponse();
        }
    }
}
