/*
 * Serves an admin-only GET endpoint that lists the vSphere servers returned by the repository and
 * turns each one into a VSphereServerInfoDTO. The CyberArk setting for vSphere credentials is read
 * once per request and decides, for all servers alike, which of two credential fields gets filled.
 * When CyberArk is off, the plain username comes from the credentials service; when it is on, the
 * stored CyberArk request is used instead. The other field is left null, and the DTO's NON_NULL
 * rules then drop it from the JSON.
 */
package com.zaltadex.iwc.rest.external.vsphere;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.dao.ConvDao;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.vsphere.domain.VSphereServerInfoDTO;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsRequestService;
import com.telletix.dpa.credentials.service.CredentialsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/vsphere")
@Api(tags = "VSphere Server Information", description = "Get information about vSphere servers.", authorizations = @Authorization("Bearer"))
public class VSphereMonitorController extends RepositoryRestController {

    private static final Logger LOGGER = LoggerFactory.getLogger(VSphereMonitorController.class);

    private final ConvDao convDao;
    private final CredentialsService credentialsService;
    private final CredentialsInitializer credentialsInitializer;
    private final CredentialsRequestService credentialsRequestService;

    /**
     * The qualifiers choose which bean of each credential type is injected; both credential
     * services are later looked up by vSphere server id.
     */
    @Autowired
    public VSphereMonitorController(ConvDao convDao, @Qualifier("vsphereCredentialsService") CredentialsService credentialsService, @Qualifier("credentialsInitializer") CredentialsInitializer credentialsInitializer, @Qualifier("vsphereCredentialsRequestService") CredentialsRequestService credentialsRequestService) {
        this.convDao = convDao;
        this.credentialsService = credentialsService;
        this.credentialsInitializer = credentialsInitializer;
        this.credentialsRequestService = credentialsRequestService;
    }

    @GetMapping(path = "/monitor-information")
    @ApiOperation("Get information about all the vSphere servers.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred")
    })
    public ResponseEntity<RestResponse<List<VSphereServerInfoDTO>>> getMonitorInformation() throws RepositoryNotAccessibleException, RepositoryAccessException {
        // The rights check is the first step, ahead of the server and credential reads below.
        validateAdminRights("Get vSphere Servers Information");

        final List<VSphereServer> servers = convDao.getServers(true, true);
        // Read once here instead of once per server, so every row in one response uses the same
        // credential mode.
        final boolean cyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.VSPHERE);

        // Each server is mapped field by field. A port that StringUtils.isEmpty reports as empty
        // becomes null; otherwise its text is parsed, so "443" becomes 443. The two credential
        // fields come from the helpers below, each called with the server id.
        return buildOkResponse(servers.stream()
            .map(server ->
                new VSphereServerInfoDTO(
                    server.getId(),
                    server.getName(),
                    server.getUuid(),
                    server.getServerType().getKey(),
                    server.getHost(),
                    StringUtils.isEmpty(server.getPort()) ? null : Integer.valueOf(server.getPort()),
                    resolveUserName(server.getId(), cyberArkEnabled),
                    resolveCyberArkRequest(server.getId(), cyberArkEnabled),
                    server.getIgnoreCerts(),
                    server.getVersion(),
                    server.getEnabled(),
                    server.getCommand(),
                    server.getStatus())
            )
            .collect(Collectors.toList())
        );
    }

    /**
     * With CyberArk on, returns the stored request for this server. A CredentialsException is
     * logged at info level and turned into an empty string, so one server without a CyberArk
     * registration does not fail the whole list. With CyberArk off it returns null, which keeps
     * cyberArkQuery out of the JSON.
     */
    private String resolveCyberArkRequest(final int id, final boolean cyberArkEnabled) {
        if(cyberArkEnabled) {
            try {
                return credentialsRequestService.getCredentialsRequest(id);
            } catch (CredentialsException e) {
                LOGGER.info("Could not retrieve CyberArk query. This is likely because instance was not registered using CyberArk, returning empty field.");
                return "";
            }
        }

        return null;
    }

    /**
     * Looks up the username only when CyberArk is off; otherwise it returns null, so the user
     * property is omitted and the credentials service is not called.
     */
    private String resolveUserName(final int id, final boolean cyberArkEnabled) {
        if(!cyberArkEnabled) {
            return credentialsService.getCredentials(id).getUsername();
        }

        return null;
    }
}
