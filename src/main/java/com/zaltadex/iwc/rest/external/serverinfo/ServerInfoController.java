/*
 * Serves GET /server-info, which only an admin may call. It fills a ServerInfoDTO from four
 * sources: the product version, the operating system string, the deployment and licensing types
 * from CloudInitializer, and details of the repository database. The repository is fetched once
 * and used for the type, edition, instance count and size.
 */
package com.zaltadex.iwc.rest.external.serverinfo;

import com.zaltadex.idc.core.bootstrap.cloud.CloudInitializer;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.serverinfo.domain.ServerInfoDTO;
import com.zaltadex.iwc.utils.IWC;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server-info")
@Api(tags = "DPA Server Information", description = "Get information about the DPA server.", authorizations = @Authorization("Bearer"))
public class ServerInfoController extends DatabaseRestController
{
    /**
     * Supplies the deployment location and the product deployment type, which is reported as the
     * license model.
     */
    private final CloudInitializer cloudInitializer;

    @Autowired
    public ServerInfoController(CloudInitializer cloudInitializer)
    {
        this.cloudInitializer = cloudInitializer;
    }

    @GetMapping
    @ApiOperation("Get information about the DPA server.")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "OK"),
        @ApiResponse(code = 400, message = "An error occurred"),
    })
    public ResponseEntity<RestResponse<ServerInfoDTO>> getServerInfo() throws RepositoryNotAccessibleException, RepositoryAccessException
    {
        // Runs before the repository is touched, so a caller without rights causes no repository
        // access.
        validateAdminRights("Get information about the DPA server");
        // Fetched once and reused for all four repository fields, so each of them is read from the
        // same repository.
        Repository repository = getRepository();
        ServerInfoDTO dto = new ServerInfoDTO();
        dto.setDpaVersion(IWC.getVersion());
        dto.setOsVersion(ServerInfoUtils.getDisplayOS());
        // Only the name of each type is sent, not the type object itself.
        dto.setDeploymentLocationType(cloudInitializer.getDeploymentLocationType().getName());
        dto.setLicenseModel(cloudInitializer.getProductDeploymentType().getName());
        dto.setRepoType(repository.getDatabaseType().getString());
        dto.setRepoEdition(repository.getRepositoryEdition());
        // The instance count is the length of the array returned by getDatabases, so the full
        // array is fetched just to count it; an empty repository reports 0.
        dto.setRegisteredInstances(repository.getDatabases().length);
        dto.setRepoSize(repository.getRepositorySize());
        return buildOkResponse(dto);
    }
}
