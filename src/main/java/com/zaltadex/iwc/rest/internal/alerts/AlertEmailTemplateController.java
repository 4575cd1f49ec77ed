package com.zaltadex.iwc.rest.internal.alerts;

import com.zaltadex.iwc.alerts.services.AlertEmailTemplateService;
import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplate;
import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplateUtils;
import com.zaltadex.iwc.mail.message.freemarker.model.AlertFreeMarkerContext;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.alerts.domain.AlertEmailTemplateDTO;
import com.zaltadex.iwc.rest.internal.alerts.domain.FreemarkerVariableCategoryDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST interface for managing user-defined Email Templates
 */

@RestController
@RequestMapping("/alerts/templates")
@Api(tags = "E-mail Alert Templates Controller", description = " ")
public class AlertEmailTemplateController extends RepositoryRestController {

	/**
	 * Maps every field, id included, so the response carries the id the service stored.
	 */
	private static final Function<AlertEmailTemplate, AlertEmailTemplateDTO> emailTemplateMapperToDto =
	    template -> new AlertEmailTemplateDTO(
	        template.getId(), template.getName(), template.getDescription(),
	            template.getEmailTextFormat(), template.getSubject(), template.getBody());

	private final AlertEmailTemplateService alertEmailTemplateService;
	/**
	 * Copies the id from the request body, so on create a client-supplied id reaches the service
	 * unchanged.
	 */
	private static final Function<AlertEmailTemplateDTO, AlertEmailTemplate> emailTemplateMapperFromDto =
	    request -> AlertEmailTemplate.builder()
	        .setId(request.getId())
	        .setName(request.getName())
	        .setDescription(request.getDescription())
	        .setEmailTextFormat(request.getEmailTextFormat())
	        .setSubject(request.getSubject())
	        .setBody(request.getBody())
	        .build();

	@Autowired
	public AlertEmailTemplateController(AlertEmailTemplateService alertEmailTemplateService) {
		this.alertEmailTemplateService = alertEmailTemplateService;
	}

	/**
	 * Get a list of context variables (top level objects and their properties) available for use in a FreeMarker template.
	 *
	 * @return list of context variables grouped by model classes to which they belong (meaning what object are the variables are part of).
	 */
	@GetMapping(path = "/variables")
	public ResponseEntity<RestResponse<List<FreemarkerVariableCategoryDTO>>> getContextVariables()
	    throws RepositoryNotAccessibleException, RepositoryAccessException {
		// Unlike create, update and delete, reads and validation also pass in demo mode, and user
		// managers are then refused explicitly.
		validateAdminRightsAllowForDemo("Get variables");
		preventUserManagerAccess("Get variables");

	    List<FreemarkerVariableCategoryDTO> variables = FreemarkerContextProcessor.toContext(AlertFreeMarkerContext.class);

		return buildOkResponse(variables);
	}

	/**
	 * Get the system template in DTO format.
	 *
	 * @return the system template
	 * @throws RepositoryNotAccessibleException
	 * @throws RepositoryAccessException
	 */
	@GetMapping("/systemTemplate")
	public ResponseEntity<RestResponse<AlertEmailTemplateDTO>> systemTemplate()
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		// Needs full admin rights and has no user manager check, unlike the variables lookup.
		validateAdminRights("Get system template");

		return buildOkResponse(getSystemTemplateDto());
	}

	/**
	 * Validate a body of a template. Currently only Html validation.
	 *
	 * @param body Body to be validated
	 * @return "true" if body is valid, "false" otherwise.
	 */
	@PostMapping("/tagsValidation")
	public ResponseEntity<RestResponse<Boolean>> validateTags(
			@RequestBody String body) throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRightsAllowForDemo("Validate body tags");
		preventUserManagerAccess("Validate body tags");

		// Only the HTML is checked, nothing else in the template.
		return buildOkResponse(AlertEmailTemplateUtils.isHtmlValid(body));
	}

	/**
	 * Create a new Email Template.
	 *
	 * @return the newly created Email Template
	 */
	@PostMapping
	public ResponseEntity<RestResponse<AlertEmailTemplateDTO>> createTemplate(
		@ApiParam("Custom e-mail template properties")
		@RequestBody AlertEmailTemplateDTO request,
		@RequestParam(value = "modelValidation", required = false, defaultValue = "true") boolean modelValidation)
		throws RepositoryNotAccessibleException, RepositoryAccessException
	{
		validateAdminRights("Create email template");

		AlertEmailTemplate template = emailTemplateMapperFromDto.apply(request);

		// modelValidation defaults to true; a false value is passed to the service, which decides
		// what is skipped.
		AlertEmailTemplate insertedTemplate = alertEmailTemplateService.insertEmailTemplate(template, modelValidation);

		AlertEmailTemplateDTO responseDto = emailTemplateMapperToDto.apply(insertedTemplate);

		// Problems are reported through RestMessageHandler, not exceptions, so a warning alone
		// turns the result into 400 with the DTO still in the body.
		return !RestMessageHandler.hasError() && !RestMessageHandler.hasWarning() ?
		       buildCreatedResponse(responseDto) : buildBadRequestResponse(responseDto);
	}

	/**
	 * Update the specified Email Template.
	 *
	 * @param templateId the Id of the Email Template to update
	 * @return the updated Email Template
	 */
	@PutMapping("/{templateId}")
	public ResponseEntity<RestResponse<AlertEmailTemplateDTO>> updateTemplate(
		@PathVariable("templateId") long templateId,
		@ApiParam("Custom e-mail template properties")
		@RequestBody AlertEmailTemplateDTO request,
		@RequestParam(value = "modelValidation", required = false, defaultValue = "true") boolean modelValidation)
		throws RepositoryNotAccessibleException, RepositoryAccessException
	{
		validateAdminRights("Update email template");

		// The id comes from the path, never from the body, so a body id cannot redirect the update
		// to another template.
		AlertEmailTemplate template = AlertEmailTemplate.builder()
		                                                .setId(templateId)
		                                                .setName(request.getName())
		                                                .setDescription(request.getDescription())
		                                                .setEmailTextFormat(request.getEmailTextFormat())
		                                                .setSubject(request.getSubject())
		                                                .setBody(request.getBody())
		                                                .build();

		AlertEmailTemplate updatedTemplate = alertEmailTemplateService.updateEmailTemplate(template, modelValidation);

		AlertEmailTemplateDTO responseDto = emailTemplateMapperToDto.apply(updatedTemplate);

		// As with create, any error or warning gives 400; otherwise 200, not 201.
		return !RestMessageHandler.hasError() && !RestMessageHandler.hasWarning() ?
		       buildOkResponse(responseDto) : buildBadRequestResponse(responseDto);
	}

	/**
	 * Get the specified Email Template.
	 *
	 * @param templateId the Id of the Email Template to get
	 * @return the matched Email Template
	 */
	@GetMapping("/{templateId}")
	public ResponseEntity<RestResponse<AlertEmailTemplateDTO>> getTemplate(@PathVariable("templateId") long templateId)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRightsAllowForDemo("Get custom email template");
		preventUserManagerAccess("Get custom email template");

		// An unknown id does not give 404; it falls back to the system template DTO, whose id is
		// null.
		return buildOkResponse(alertEmailTemplateService.getEmailTemplate(templateId)
		                                                .map(emailTemplateMapperToDto)
		                                                .orElseGet(this::getSystemTemplateDto));
	}

	/**
	 * Delete the specified Email Template.
	 *
	 * @param templateId the Id of the Email Template to delete
	 * @param <T> unused
	 * @return an empty response
	 */
	@DeleteMapping("/{templateId}")
	public <T> ResponseEntity<RestResponse<T>> deleteTemplate(@PathVariable("templateId") long templateId)
			throws RepositoryNotAccessibleException, RepositoryAccessException {
		validateAdminRights("Delete email template");

		// The second argument is always false on this endpoint; 204 is returned whatever the
		// service did.
		alertEmailTemplateService.deleteEmailTemplate(templateId,false);

		return buildNoContentResponse();
	}

	/**
	 * Returns DTO for system template.
	 */
	private AlertEmailTemplateDTO getSystemTemplateDto() {
		AlertEmailTemplate dpaSystemTemplate = alertEmailTemplateService.getDpaSystemTemplate();

		// The id is null and the name empty, so clients can tell this from a stored template;
		// every other field comes from the system template.
		return new AlertEmailTemplateDTO(null, "",
				dpaSystemTemplate.getDescription(),
				dpaSystemTemplate.getEmailTextFormat(),
				dpaSystemTemplate.getSubject(),
				dpaSystemTemplate.getBody());
	}

}
