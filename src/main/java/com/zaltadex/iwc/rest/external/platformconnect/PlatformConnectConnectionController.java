/*
 * Serves GET /connection, which returns the stored repository connection settings to callers with
 * admin rights. The request first passes validateAdminRights, inherited from
 * DatabaseRestController. The controller then reads each repository property separately from
 * RepositoryPropertiesService, passes all 21 values positionally into a PlatformConnectConnection
 * and wraps it with the inherited buildOkResponse. No state is kept between requests apart from
 * the injected service.
 */
package com.zaltadex.iwc.rest.external.platformconnect;

import com.zaltadex.idc.repo.RepositoryPropertiesService;
import com.zaltadex.ignite.common.repo.RepositoryProperty;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.platformconnect.domain.PlatformConnectConnection;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PlatformConnectConnectionController extends DatabaseRestController {

	private final static Logger LOGGER = LoggerFactory.getLogger(PlatformConnectConnectionController.class);

	/**
	 * Injected once through the constructor and only read afterwards.
	 */
	private final RepositoryPropertiesService repositoryPropertiesService;

	@Autowired
	public PlatformConnectConnectionController(RepositoryPropertiesService repositoryPropertiesService) {
		this.repositoryPropertiesService = repositoryPropertiesService;
	}

	/**
	 * The Swagger annotations document status codes 200 and 400 for this endpoint.
	 */
	@ApiOperation("Retrieve Platform connect connection details.")
	@ApiResponses({ @ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "An error occurred") })
	@GetMapping("/connection")
	public ResponseEntity<RestResponse<PlatformConnectConnection>> getRepoDetails()
			throws RepositoryNotAccessibleException, RepositoryAccessException {

		// Runs before any property is read, so if the check fails no repository values are fetched
		// or returned.
		validateAdminRights("Retrieve repo details");

		return buildOkResponse(getPlatformConnectConnection());
	}

	private PlatformConnectConnection getPlatformConnectConnection() {

		// Logged only at trace level, so it is normally silent.
		LOGGER.trace("get PlatformConnectConnection properties");

		// The arguments are positional, one property per call, so their order must match the
		// PlatformConnectConnection constructor exactly; moving a single line would place a value
		// in the wrong field.
		return new PlatformConnectConnection(repositoryPropertiesService.getProperty(RepositoryProperty.DB_TYPE),
				repositoryPropertiesService.getProperty(RepositoryProperty.NAME),
				repositoryPropertiesService.getProperty(RepositoryProperty.HOST),
				repositoryPropertiesService.getProperty(RepositoryProperty.CYBERARK_QUERY),
				repositoryPropertiesService.getProperty(RepositoryProperty.PORT),
				repositoryPropertiesService.getProperty(RepositoryProperty.ORACLE_SERVICE_NAME),
				repositoryPropertiesService.getProperty(RepositoryProperty.USER),
				repositoryPropertiesService.getProperty(RepositoryProperty.URL_PROPS),
				repositoryPropertiesService.getProperty(RepositoryProperty.ADD_PROPS),
				repositoryPropertiesService.getProperty(RepositoryProperty.PASSWORD),
				repositoryPropertiesService.getProperty(RepositoryProperty.ORACLE_SID),
				repositoryPropertiesService.getProperty(RepositoryProperty.DB_NAME),
				repositoryPropertiesService.getProperty(RepositoryProperty.CREATED),
				repositoryPropertiesService.getProperty(RepositoryProperty.SO_TIMEOUT),
				repositoryPropertiesService.getProperty(RepositoryProperty.GUID),
				repositoryPropertiesService.getProperty(RepositoryProperty.CLIENT_SO_TIMEOUT),
				repositoryPropertiesService.getProperty(RepositoryProperty.GUID_HASH),
				repositoryPropertiesService.getProperty(RepositoryProperty.ORACLE_CONNECT_DESCRIPTOR),
				repositoryPropertiesService.getProperty(RepositoryProperty.DPAS),
				repositoryPropertiesService.getProperty(RepositoryProperty.OVERRIDE_URL),
				repositoryPropertiesService.getProperty(RepositoryProperty.OVERRIDE_DRIVER_CLASSNAME));

	}
}
