/*
 * Handles a PUT on /log that changes the REST API logging level by passing the body's level and
 * its optional URI regex path to the inherited configureLoggingLevel. The base class reaches the
 * logging service through getRestLoggingService, which returns the service injected here.
 */
package com.zaltadex.iwc.rest.external.logging;

import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.logging.AbstractRestLoggingController;
import com.zaltadex.iwc.rest.common.logging.RestLoggingService;
import com.zaltadex.iwc.rest.external.logging.domain.RestLoggingConfigDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST services for changing the REST API logging level.
 */
@SuppressWarnings("unused")
@RestController
@RequestMapping("/log")
@Api(tags = "Rest API Logging", description = "Change the logging level for the REST API.")
public class ExternalRestLoggingController extends AbstractRestLoggingController {
    private final RestLoggingService restLoggingService;

    /**
     * The qualifier binds this controller to the bean named externalRestLoggingService.
     */
    @Autowired
    public ExternalRestLoggingController(
            @Qualifier("externalRestLoggingService") final RestLoggingService restLoggingService) {
        this.restLoggingService = restLoggingService;
    }

    @Override
    protected RestLoggingService getRestLoggingService() {
        return restLoggingService;
    }

    @PutMapping
    @ApiOperation("Sets or resets the REST API logging level for the specified path until DPA restarts.")
    public ResponseEntity<String> configure(@ApiParam(value = "Logging configuration", name = "loggingConfig",
            required = true) @RequestBody
                                                    RestLoggingConfigDTO restLoggingConfig)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        //Only Admins are authorized to execute logging configuration changes.
        validateAdminRights("Change REST API logging level");

        // validateAdminRights returns nothing, so it can stop the change only by throwing before
        // configureLoggingLevel runs. A null path is passed on as sent, and the DTO describes that
        // case as applying the level to any URI.
        configureLoggingLevel(restLoggingConfig.getLevel(), restLoggingConfig.getPath(), null);
        return buildEmptyOkResponse();
    }
}
