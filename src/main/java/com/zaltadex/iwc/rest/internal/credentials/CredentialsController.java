/*
 * Answers a single GET on /credentials: whether CyberArk is enabled for the credentials type named
 * in the required query parameter. The answer comes from the injected CredentialsInitializer and
 * is wrapped in an OK response. An admin-rights check runs before the lookup.
 */
package com.zaltadex.iwc.rest.internal.credentials;

import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/credentials")
public class CredentialsController extends DatabaseRestController {

    @Autowired
    private CredentialsInitializer credentialsInitializer;

    /**
     * Credentials controller getCyberArkEnabled method
     *
     * @param credentialsType The credentials type
     * @return True if cyberark is configured for credentials type
     */
    @GetMapping
    public ResponseEntity<RestResponse<Boolean>> getCyberArkEnabled(@RequestParam(value = "credentialsType")
        CredentialsType credentialsType) throws RepositoryNotAccessibleException, RepositoryAccessException {
        // Placed ahead of the lookup so that the admin check gates the answer; the text names the
        // action being checked.
        validateAdminRights("Get CyberArk credentials enabled");

        // The boolean is passed through unchanged as the response payload.
        return buildOkResponse(credentialsInitializer.isCyberArkEnabled(credentialsType));
    }

}
