package com.zaltadex.iwc.rest.internal.ldapwizard;

import com.zaltadex.idc.ldap.LdapConfigurationUtils;
import com.zaltadex.ignite.common.security.ssl.SslService;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.common.domain.CertificateInfoDTO;
import com.zaltadex.iwc.rest.internal.ldapwizard.domain.LdapConfigDTO;
import com.zaltadex.iwc.rest.internal.ldapwizard.domain.ServiceType;
import com.zaltadex.iwc.utils.HelpLink;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.cyberark.CyberArkRemoteCredentialsManager;
import com.telletix.dpa.credentials.domain.CredentialsType;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InvalidNameException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The {@code LdapWizardController} is a {@link RestController} that provides access to data and operations used by the client <b>LdapWizard</b>
 * component.
 */
@RestController
@RequestMapping("/ldap-wizard")
@Api(tags = {"LDAP Wizard Controller"}, description = " ")
public class LdapWizardController extends RepositoryRestController {
    //internal variables
    private final SslService sslService;
    // The credentials initializer tells whether LDAP credentials come from CyberArk. It is also
    // handed to each connection service.
    private final CredentialsInitializer credentialsInitializer;
    // May be null when no CyberArk manager bean exists. It is passed through to the connection
    // service as is.
    private final CyberArkRemoteCredentialsManager cyberArkRemoteCredentialsManager;
    private final AuditService auditService;

    /**
     * Initializes a new instance of the {@code LdapWizardController} which leverages one or more dependent service instances.
     *
     * @param sslService the {@link SslService} passed to the LDAP connection service
     * @param credentialsInitializer the credentials initializer
     * @param cyberArkRemoteCredentialsManager the CyberArk credentials manager, may be null
     * @param auditService the audit service
     */
    @Autowired
    public LdapWizardController(SslService sslService, CredentialsInitializer credentialsInitializer, @Autowired(required = false) CyberArkRemoteCredentialsManager cyberArkRemoteCredentialsManager, AuditService auditService) {
        this.sslService = sslService;
        this.credentialsInitializer = credentialsInitializer;
        this.cyberArkRemoteCredentialsManager = cyberArkRemoteCredentialsManager;
        this.auditService = auditService;
    }

    /**
     * Gets the AD/LDAP configuration settings.
     *
     * @param type the service type
     * @return the {@link ResponseEntity} wrapping the {@link RestResponse} containing the configuration settings
     */
    @GetMapping("/settings")
    public ResponseEntity<RestResponse<LdapConfigDTO>> readSettings(@RequestParam("serviceType") ServiceType type) throws IOException,
            InvalidNameException, RepositoryNotAccessibleException, RepositoryAccessException {
        validateUserManagementRights("Read AD/LDAP settings");
        // A missing or incomplete configuration (no port) is returned as a null body, not as an
        // error.
        return buildOkResponse(LdapPropertyHandler.readProperties(type, credentialsInitializer.isCyberArkEnabled(CredentialsType.LDAP)).orElse(null));
    }

    /**
     * Tests the given connection at runtime.
     *
     * @param dto the LDAP configuration data transfer object
     * @return the {@link ResponseEntity} wrapping the {@link RestResponse} containing the result of the test
     */
    @PostMapping("/validate/connection")
    public ResponseEntity<RestResponse<Map<String, Object>>> testConnection(@RequestBody LdapConfigDTO dto)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateUserManagementRights("Test AD/LDAP connection");
        // A new service is created per request because it holds per-call state such as the
        // certificates captured during validation.
        LdapConnectionService ldapService = new LdapConnectionService();
        ldapService.setSslService(sslService);
        ldapService.setCredentialsInitializer(credentialsInitializer);
        ldapService.setCyberArkRemoteCredentialsManager(cyberArkRemoteCredentialsManager);
        Map<String, Object> outputs = new HashMap<>();
        if (!ldapService.validateLdap(dto)) {
            // Certificates are returned only when the client has not chosen a certificate type
            // yet, which lets the client show them so one can be picked. The response is still 200
            // with a failed validation.
            if (dto.getCertificateType() == null) {
                if (ldapService.getRootCertificate() != null) {
                    outputs.put("rootCertificate", CertificateInfoDTO.fromCertificate(ldapService.getRootCertificate()));
                }
                if (ldapService.getServerCertificate() != null) {
                    outputs.put("serverCertificate", CertificateInfoDTO.fromCertificate(ldapService.getServerCertificate()));
                }
            }
            return buildOkResponse(outputs);
        } else {
            // On success the client receives a suggested base DN and the normalized URL built from
            // domain, port and SSL.
            outputs.put("baseDNDefault", ldapService.getBaseDnDefault(dto));
            outputs.put("serverUrl", LdapConfigurationUtils.createLdapUrl(dto.getDomain(), dto.getPort(), dto.isSsl()));
            return buildOkResponse(outputs);
        }
    }

    /**
     * Validates the given Base DN.
     *
     * @param dto the LDAP configuration data transfer object
     * @return the {@link ResponseEntity} wrapping the {@link RestResponse} containing the result of the validation
     */
    @PostMapping("/validate/base-dn")
    public ResponseEntity<RestResponse<Object>> validateBaseDN(@RequestBody LdapConfigDTO dto) throws RepositoryNotAccessibleException,
            RepositoryAccessException {
        validateUserManagementRights("Validate AD/LDAP Base DN");
        LdapConnectionService ldapService = new LdapConnectionService();
        ldapService.setSslService(sslService);
        ldapService.setCredentialsInitializer(credentialsInitializer);
        ldapService.setCyberArkRemoteCredentialsManager(cyberArkRemoteCredentialsManager);
        ldapService.validateBaseDN(dto);

        return buildOkResponse();
    }

    /**
     * Saves the AD/LDAP configuration settings.
     *
     * @param dto the LDAP configuration data transfer object
     * @return the {@link ResponseEntity} wrapping the {@link RestResponse} containing the result of the save operations
     */
    @PostMapping("/settings")
    public ResponseEntity<RestResponse<Object>> saveSettings(@RequestBody LdapConfigDTO dto) throws IOException, RepositoryNotAccessibleException,
            RepositoryAccessException {
        validateUserManagementRights("Save AD/LDAP settings");
        // Save errors are reported through RestMessageHandler inside writeProperties, so this
        // still builds an OK response.
        LdapPropertyHandler.writeProperties(dto, auditService);

        return buildOkResponse();
    }

    /**
     * Gets the help link corresponding to the given step.
     *
     * @param step the step being converted into a help url
     * @return the {@link ResponseEntity} wrapping the {@link RestResponse} containing the help url
     */
    @GetMapping("/help-url")
    public ResponseEntity<RestResponse<String>> getHelpUrl(@RequestParam("step") String step) throws RepositoryNotAccessibleException,
            RepositoryAccessException {
        validateUserManagementRights("Get AD/LDAP help");
        return buildOkResponse(HelpLink.getHelpUrlForLdapStep(step));
    }
}
