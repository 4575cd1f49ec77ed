package com.zaltadex.iwc.rest.internal.alerts;

import com.zaltadex.iwc.alerts.Alert;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplate;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateView;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.services.alerts.AlertManagementService;
import com.zaltadex.iwc.services.alerts.AlertTemplateService;

import io.swagger.annotations.Api;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Define the class level of the web service.
 */
@RestController
@RequestMapping("/alerts")
@Api(tags = "Alert Definition controller", description = " ")
public class AlertDefinitionController extends RepositoryRestController {

	private final AlertManagementService alertManagementService;
	private final AlertTemplateService alertTemplateService;

	@Autowired
	public AlertDefinitionController(AlertManagementService alertManagementService,
	                                 AlertTemplateService alertTemplateService) {
		this.alertManagementService = alertManagementService;
		this.alertTemplateService = alertTemplateService;
	}

	/**
	 * Get the databases which can be assigned to the alerts which use the same template as this alert.
	 */
	@GetMapping("/{alertId}/assignable-databases")
	public ResponseEntity<RestResponse<List<Integer>>> getAssignableDatabases(@PathVariable("alertId") String alertId)
		throws RepositoryNotAccessibleException, RepositoryAccessException {
		// This check runs before the repository is fetched, so a user manager is refused before
		// any lookup.
		preventUserManagerAccess("Get databases which can be assigned to this alert");

		Repository repository = getRepository();

		// Get the alert for the given id
		Alert alert = alertManagementService.getAlert(repository, alertId);
		// An unknown alert id gives 404, not an empty list.
		if (alert == null) {
			return buildNotFoundResponse();
		}

		// Get the template from alert for checking which databases may be applied to the alert
		AlertTemplateView template = alert.getTemplate();
		// An alert with no template yields 200 with an empty list, since no databases can be
		// matched.
		if (template == null) {
			return buildOkResponse(Collections.emptyList());
		}

		return buildOkResponse(getValidDbIds(template, repository));
	}

	/**
	 * Get the databases which can be assigned to the alerts using the requested template.
	 */
	@GetMapping("/templates/{templateId}/assignable-databases")
	public ResponseEntity<RestResponse<List<Integer>>> getAssignableDatabasesForTemplate(
		@PathVariable("templateId") String templateId)
		throws RepositoryNotAccessibleException, RepositoryAccessException {
		preventUserManagerAccess("Get databases which can be assigned to to alerts created from this template");

		// The template comes from the template service without the repository, which is only
		// fetched after the 404 check.
		AlertTemplate templateForId = alertTemplateService.getTemplateForId(templateId);
		if (templateForId == null) {
			return buildNotFoundResponse();
		}

		return buildOkResponse(getValidDbIds(templateForId, getRepository()));
	}

	/**
	 * Return all the monitored database ids from current repository which are valid for the given template.
	 */
	private List<Integer> getValidDbIds(AlertTemplateView view, Repository repository) {
		// The order follows repository.getDatabases(); an empty repository yields an empty list,
		// not 404.
		return Arrays.stream(repository.getDatabases())
		             .filter(view::isDatabaseValidForTemplate)
		             .map(MonitoredDatabase::getId)
		             .collect(Collectors.toList());
	}

}
