/*
 * Exposes admin-only REST endpoints under /trustedCertificates that list, import and delete custom
 * trusted certificates and list the Java default ones. Each handler first calls
 * validateAdminRights from the base controller. It then delegates to
 * TrustedCertificatesManagementService and maps the service's results into DTOs collected into
 * unmodifiable lists, which buildOkResponse wraps in a RestResponse. The injected service is the
 * only state, set once in the constructor and shared by every request.
 */
package com.zaltadex.iwc.rest.internal.certificates;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.certificates.model.CertificateDetailsDTO;
import com.zaltadex.iwc.rest.internal.certificates.model.CertificateJavaDto;
import com.zaltadex.iwc.rest.internal.certificates.model.CertificateManagementResultDTO;
import com.zaltadex.iwc.security.certificates.TrustedCertificatesManagementService;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/trustedCertificates")
@Api(tags = "Trusted Certificate Management Controller", description = " ")
public class TrustedCertificatesManagementController extends RepositoryRestController {

    /**
     * The single collaborator for all certificate work; this controller keeps nothing else between
     * requests.
     */
    private final TrustedCertificatesManagementService trustedCertificatesManagementService;

    @Autowired
    public TrustedCertificatesManagementController(TrustedCertificatesManagementService trustedCertificatesManagementService) {
        this.trustedCertificatesManagementService = trustedCertificatesManagementService;
    }

    @GetMapping(path = "/custom")
    public ResponseEntity<RestResponse<List<CertificateDetailsDTO>>> getCustomCertificates() throws RepositoryNotAccessibleException, RepositoryAccessException {
        // The rights check comes before the service call, so the certificate store is read only
        // after the caller has passed it.
        validateAdminRights("Retrieve custom trusted certificates.");
        // Each certificate becomes an alias plus its expiry as text, so the date format in the
        // response is whatever toString of the validUntil value produces.
        return buildOkResponse(trustedCertificatesManagementService.getCustomCertificates()
                .stream()
                .map(it -> new CertificateDetailsDTO(it.getAlias(), it.getValidUntil().toString()))
                .collect(Collectors.toUnmodifiableList()));
    }

    @DeleteMapping(path = "/custom")
    public ResponseEntity<RestResponse<List<CertificateManagementResultDTO>>> deleteCustomCertificate(@RequestBody List<String> aliases) throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Retrieve custom trusted certificates.");
        return buildOkResponse(trustedCertificatesManagementService.removeCertificates(aliases)
                .stream()
                .map(CertificateManagementResultDTO::from)
                .collect(Collectors.toUnmodifiableList()));
    }

    /**
     * Multipart upload where the file part is required. alias and password are optional and arrive
     * as null when absent; the password is bound as char[] rather than String.
     */
    @PostMapping(path = "/custom", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<RestResponse<List<CertificateManagementResultDTO>>> importCustomCertificates(@RequestParam("file") MultipartFile file,
                                                                                                       @RequestParam(name = "alias", required = false) String alias,
                                                                                                       @RequestParam(name = "password", required = false) char[] password
                                                                                                      ) throws RepositoryNotAccessibleException, RepositoryAccessException, IOException {
        validateAdminRights("Retrieve custom trusted certificates.");
        // The upload's input stream goes straight to the service, the alias is first run through
        // StringUtils.escapeHTML, and the password array is passed as received. One import can
        // yield several results, hence the list in the response.
        return buildOkResponse(trustedCertificatesManagementService.importCertificate(file.getInputStream(), StringUtils.escapeHTML(alias), password)
                .stream()
                .map(CertificateManagementResultDTO::from)
                .collect(Collectors.toUnmodifiableList()));
    }

    @GetMapping(path = "/java-default")
    public ResponseEntity<RestResponse<CertificateJavaDto>> getDefaultJavaCertificates() throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Retrieve java default trusted certificates.");
        // Mapped the same way as the custom list: alias plus validUntil.toString().
        List<CertificateDetailsDTO> certificates = trustedCertificatesManagementService.getDefaultJavaCertificates()
                .stream().map(it -> new CertificateDetailsDTO(it.getAlias(), it.getValidUntil().toString()))
                .collect(Collectors.toUnmodifiableList());
        // The default-location flag comes from a separate service call made after the list is
        // built, and both are combined into one CertificateJavaDto.
        return buildOkResponse(new CertificateJavaDto(trustedCertificatesManagementService.isJavaCacertsDefaultLocation(), certificates));
    }

}
