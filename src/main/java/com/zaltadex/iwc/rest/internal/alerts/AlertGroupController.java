/*
 * Serves a read-only list of alert groups. The handler gets the repository from the inherited
 * getRepository and rejects users who cannot manage alerts. It then fetches every group from the
 * service and maps each one to a DTO.
 */
package com.zaltadex.iwc.rest.internal.alerts;

import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.services.AlertGroupService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.alertgroups.domain.AlertGroupDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Define the class level of the web service of alert groups.
 *
 */
@RestController
@RequestMapping("/alerts/groups")
@Api(tags = "Alert Group Controller", description = " ")
public class AlertGroupController extends RepositoryRestController {

	private final AlertGroupService alertGroupService;

	@Autowired
	public AlertGroupController(AlertGroupService alertGroupService) {
		this.alertGroupService = alertGroupService;
	}

	/**
	 * Return a list of alert groups.
	 */
	@GetMapping
	@ApiOperation("Get list of alert groups")
	public ResponseEntity<RestResponse<List<AlertGroupDTO>>> getAlertGroups(
	) throws RepositoryNotAccessibleException, RepositoryAccessException {

		Repository repository = getRepository();

		// The privilege check runs before the service call, so an unauthorized caller gets the
		// exception without any group lookup taking place.
		if (!repository.userCanManageAlerts()) {
			throw new InsufficientRepositoryPrivilegesException(repository, "Manage alerts");
		}

		List<AlertGroup> alertGroups = alertGroupService.getAlertGroups();
		if (alertGroups == null || alertGroups.isEmpty()) {
			// A null or empty result goes through the no-argument OK builder instead of returning
			// an empty list.
			return buildOkResponse();
		}

		return buildOkResponse(
		    alertGroups.stream()
		               .map(ag -> new AlertGroupDTO(Integer.parseInt(ag.getId()), ag.getName(), ag.getDescription(), null, null))
		               .collect(Collectors.toList()));

	}

}
