package com.zaltadex.iwc.rest.internal.samlwizard;

import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.samlwizard.config.SamlConfigDTO;
import com.zaltadex.iwc.utils.HelpLink;
import com.telletix.dpa.auditing.service.AuditService;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints under /wizardSamlConfig for SAML settings, wizard help URLs and metadata file
 * checks.
 */
@RestController
@RequestMapping("/wizardSamlConfig")
@Api(tags = "SAML Wizard Controller")
public class SamlWizardController extends RepositoryRestController {
    private final AuditService auditService;

    public SamlWizardController(AuditService auditService) {
        this.auditService = auditService;
    }

    @GetMapping(value = "/details")
    public ResponseEntity<RestResponse<Optional<SamlConfigDTO>>> readSettings() throws IOException, RepositoryNotAccessibleException, RepositoryAccessException {
        // The body wraps an Optional, so clients must handle an empty value as well as settings.
        return buildOkResponse(SamlPropertyHandler.readProperties());
    }

    @PostMapping(value = "/details")
    public ResponseEntity<RestResponse<Object>> saveSamlSettings(@RequestBody SamlConfigDTO samlConfig)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // The rights check runs first, so the write below is only reached once it has passed.
        validateUserManagementRights("Save SAML settings");
        // The audit service is used only here; the handler receives it so the save can be audited.
        SamlPropertyHandler.writeProperties(samlConfig, auditService);
        return buildOkResponse();
    }

    /**
     * Get the help-url for a SAML wizard step
     *
     * @param step the SAML wizard step
     * @return ResponseEntity with RestResponse with requested url
     * @throws RepositoryNotAccessibleException if the repository is malfunctioned or unrecoverable
     * @throws RepositoryAccessException        if there were some problems accessing the repository
     */
    @GetMapping(value = "/saml/help-url")
    public ResponseEntity<RestResponse<String>> getHelpUrl(@RequestParam("step") String step)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // The step value goes to HelpLink unchanged, and only after the rights check.
        validateUserManagementRights("Get SAML help");

        return buildOkResponse(HelpLink.getHelpUrlForSamlStep(step));
    }

    /**
     * Check whether the metadata file exists
     *
     * @param filePath the string path to the metadata file
     * @return ResponseEntity with RestResponse with boolean indicating if file exists
     */
    @GetMapping(value = "/metaFileExist")
    public ResponseEntity<RestResponse<Boolean>> isMetaFileExists(@RequestParam("filePath") String filePath) {
        // The existence check sees the name after FileUtils.cleanFileNameForDirectoryCharacters,
        // not the raw filePath parameter.
        return buildOkResponse(SamlPropertyHandler.isFileExists(FileUtils.cleanFileNameForDirectoryCharacters(filePath)));
    }
}
