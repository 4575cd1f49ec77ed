package com.zaltadex.iwc.rest.internal.novawizards;

import com.zaltadex.iwc.rest.common.controllers.BaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.novawizards.utils.ApplicationProcessUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller to get gMSA user name
 */
@RestController
@RequestMapping(value = "/gmsa")
public class GmsaUserController extends BaseRestController {

    private static final Logger LOGGER = LoggerFactory.getLogger(GmsaUserController.class);

    /**
     * Get the user name of gMSA in the current environment
     *
     * @return {@link ResponseEntity} containing a {@link RestResponse} response with the gMSA user name.
     */
    @GetMapping(value = "/username")
    public ResponseEntity<RestResponse<String>> retrieveGmsaUserName() {
        // Every failure, including an exception from reading the process user, is reported as not
        // found with the exception message, never as a server error.
        try {
            final String user = ApplicationProcessUtils.getCurrentUser();
            // A null user means no name could be found for the current process, which is a not
            // found response rather than an empty success.
            if (null != user) {
                return buildOkResponse(user);
            }
            return buildNotFoundResponse("gMSA user name not found.");
        } catch (Exception e) {
            return buildNotFoundResponse(e.getMessage());
        }
    }
}
