/*
 * Serves a two-step import of custom properties, rules and alerts from an uploaded zip. POST
 * /importZipFile hands the file to CustomEntitiesService, reads the three JSON lists back and
 * records per entry whether it exists by name, filling in the stored id for matches. POST
 * /importConfirmedData takes that summary back, with per-entry allowInsert and allowOverride
 * flags, and creates or updates each entry, setting importStatus and logging counts. The GET
 * endpoints call unzipFile and re-read a single entity type. Entity lists are the same DTO
 * objects, mutated in place and returned as the response body.
 */
package com.zaltadex.iwc.rest.internal.customentities;

import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.alerts.ManagedAlert;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplate;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateUserParameter;
import com.zaltadex.iwc.customentities.CustomEntitiesService;
import com.zaltadex.iwc.database.properties.DatabaseCustomPropertiesService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.customentities.domain.AlertDetailDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.CustomPropertyDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.ImportCustomEntitySummaryDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.RuleDTO;
import com.zaltadex.iwc.services.alerts.AlertManagementService;
import com.zaltadex.iwc.services.alerts.AlertTemplateService;
import com.telletix.dpa.custom.properties.AggregatedCustomPropertiesInfoProvider;
import com.telletix.dpa.rules.RuleAssignmentService;
import com.telletix.dpa.rules.RuleManagementService;
import com.telletix.dpa.rules.domain.RuleAssignableEntityType;
import com.telletix.dpa.rules.domain.RuleData;
import com.telletix.dpa.rules.domain.RuleSemanticsValidationException;
import com.telletix.dpa.rules.domain.RuleSyntaxValidationException;
import com.telletix.dpa.rules.domain.RuleValidationException;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * All endpoints return buildOkResponse bodies, so failures handled inside the loops still produce
 * a normal response whose DTOs carry the per-entry outcome.
 */
@RestController
@RequestMapping("/customEntitiesImport")
@Api(tags = { "Custom Entities Import Controller" }, description = "Import Alerts,Custom Property,Rules")
public class CustomEntitiesImportController extends RepositoryRestController {

	private final AlertManagementService alertManagementService;
	private final DatabaseCustomPropertiesService databaseCustomPropertiesService;
	private final CustomEntitiesService customEntitiesService;
	private final RuleManagementService ruleManagementService;
	// Bean qualified as databaseCustomPropertiesService; its getPropertyNames() is passed as the
	// known property names to every createRule and updateRule call.
	private final AggregatedCustomPropertiesInfoProvider customPropertiesService;

	private final AlertTemplateService alertTemplateService;
	private final RuleAssignmentService ruleAssignmentService;

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomEntitiesImportController.class);

	@Autowired
	public CustomEntitiesImportController(AlertManagementService alertManagementService,
			DatabaseCustomPropertiesService databaseCustomPropertiesService,
			CustomEntitiesService customEntitiesService, RuleManagementService ruleManagementService,
			@Qualifier(value = "databaseCustomPropertiesService") AggregatedCustomPropertiesInfoProvider customPropertiesService,
			AlertTemplateService alertTemplateService, RuleAssignmentService ruleAssignmentService) {

		this.alertManagementService = alertManagementService;
		this.databaseCustomPropertiesService = databaseCustomPropertiesService;
		this.customEntitiesService = customEntitiesService;
		this.ruleManagementService = ruleManagementService;
		this.customPropertiesService = customPropertiesService;
		this.alertTemplateService = alertTemplateService;
		this.ruleAssignmentService = ruleAssignmentService;

	}

	@GetMapping("/customProperty")
	public ResponseEntity<RestResponse<List<CustomPropertyDTO>>> importCustomProperty() throws RepositoryNotAccessibleException, RepositoryAccessException, IOException {

		validateAdminRights("Import custom properties all.");
		List<CustomPropertyDTO> customProperties = new ArrayList<>();

		// Same extract-then-read order as the other GET previews.
		customEntitiesService.unzipFile();

		List<CustomPropertyDTO> allCustomProperties = customEntitiesService.getCustomPropertyDataFromJSONFile();

		allCustomProperties.stream().forEach(customProperty -> {

			List<String> categoryName = customProperty.getValues();
			// Existence is checked by name; on a match the entry is flagged duplicate and given
			// the stored id, which a later override parses to address the existing property.
			customProperty.setCustomPropertyExist(this.databaseCustomPropertiesService.checkPropertyExist(customProperty.getName()));

			if (customProperty.isCustomPropertyExist()) {
				customProperty.setDuplicate(true);
				customProperty.setId(String.valueOf(databaseCustomPropertiesService.getCustomPropertyId(customProperty.getName())));
			}

		});
		return buildOkResponse(allCustomProperties);
	}

	@GetMapping("/rules")
	public ResponseEntity<RestResponse<List<RuleDTO>>> importRules() throws RepositoryNotAccessibleException, RepositoryAccessException, RuleValidationException, IOException {

		validateAdminRights("Import Rules");
		List<RuleDTO> rules = new ArrayList<>();

		customEntitiesService.unzipFile();
		List<RuleDTO> allRules = customEntitiesService.getRulesDataFromJSONFile();

		// Unlike the other GET previews, this calls createRule for each entry rather than only
		// checking existence; a validation failure adds an ERROR message through
		// RestMessageHandler and the loop moves on to the next rule.
		allRules.stream().forEach(rule -> {

			List<String> ruleErrors = List.of();
			Set<Object> errors = Set.of();
			try {
				ruleManagementService.createRule(extractRuleDetail(rule), customPropertiesService.getPropertyNames());

			} catch (RuleSyntaxValidationException exception) {
				exception.getErrors();
				RestMessageHandler.addMessage(ExceptionCode.RULE_EXPRESSION_SYNTAX, MessageSeverity.ERROR);

			} catch (RuleSemanticsValidationException exception) {
				errors = new HashSet<>(exception.getErrors());
				RestMessageHandler.addMessage(ExceptionCode.RULE_EXPRESSION_SEMANTICS, MessageSeverity.ERROR);

			} catch (RuleValidationException exception) {
				RestMessageHandler.addMessage(ExceptionCode.RULE_DATA_MISSING, MessageSeverity.ERROR);
			}

		});
		// The response carries the full list as read, whether or not each rule was created.
		return buildOkResponse(allRules);
	}

	@GetMapping("/alerts")
	public ResponseEntity<RestResponse<List<AlertDetailDTO>>> importAlerts() throws RepositoryNotAccessibleException, RepositoryAccessException, RuleValidationException, IOException {

		validateAdminRights("Import Alerts");
		Repository repository = getRepository();
		List<AlertDetailDTO> alertDetails = new ArrayList<>();

		customEntitiesService.unzipFile();
		List<AlertDetailDTO> allAlertsObjects = customEntitiesService.getAlertsDataFromJSONFile();

		allAlertsObjects.stream().forEach(alertDTO -> {
			ManagedAlert alert = extractManagedAlert(alertDTO);

			// The name check also receives the DTO's own id; on a match that id is replaced with
			// the value isAlertIdPresent returns for the name.
			alertDTO.setAlertExist(alertManagementService.doesAlertNameExist(alertDTO.getName(), alertDTO.getId()));

			if (alertDTO.isAlertExist()) {
				alertDTO.setDuplicate(true);
				alertDTO.setId(String.valueOf(alertManagementService.isAlertIdPresent(alertDTO.getName())));
			}

		});
		return buildOkResponse(allAlertsObjects);
	}

	// Maps an import DTO to a ManagedAlert: notification text becomes the comment, active becomes
	// enabled, the template is looked up by the DTO's template value, and the execution interval
	// becomes one frequency number.
	private ManagedAlert extractManagedAlert(AlertDetailDTO src) {
		ManagedAlert alert = new ManagedAlert();
		alert.setName(src.getName());
		alert.setAlertComment(src.getNotificationText());
		alert.setEnabled(src.isActive());

		AlertTemplate template = alertTemplateService.getTemplateForId(src.getTemplate());

		// Hours are multiplied by 60 and days by 24 × 60, so 2 hours gives 120 and 1 day gives
		// 1440; any other unit, including null since equalsIgnoreCase(null) is false, passes the
		// value through unchanged.
		if ("hours".equalsIgnoreCase(src.getExecutionInterval().getUnits())) {
			alert.setFrequency(src.getExecutionInterval().getValue() * 60);
		} else if ("days".equalsIgnoreCase(src.getExecutionInterval().getUnits())) {
			alert.setFrequency(src.getExecutionInterval().getValue() * 24 * 60);
		} else {
			alert.setFrequency(src.getExecutionInterval().getValue());
		}

		alert.setTemplate(template);
		return alert;
	}

	// A null DTO yields null, which is then what createRule or updateRule receives.
	private RuleData extractRuleDetail(RuleDTO ruleDetailsDTO) {
		if (ruleDetailsDTO == null) {
			return null;
		}
		return new RuleData(ruleDetailsDTO.getName(), ruleDetailsDTO.getDescription(), ruleDetailsDTO.getRuleExpression());
	}

	private List<AlertTemplateUserParameter> getUserParameters(AlertTemplate template) {

		return template.getAlertTemplateUserParameters();
	}

	// A repository user who is not an administrator gets InsufficientRepositoryPrivilegesException
	// naming the attempted action, before any work in the caller.
	@Override
	protected void validateAdminRights(String actionName) throws RepositoryNotAccessibleException, RepositoryAccessException {
		Repository repository = getRepository();
		if (!repository.getIsRepositoryAdministrator()) {
			throw new InsufficientRepositoryPrivilegesException(repository, actionName);
		}
	}

	// Applies the summary in a fixed order: properties, then rules, then alerts. Rules follow
	// properties because rule creation receives the current property names, and alerts follow
	// rules because an alert's ruleName is resolved with getRuleId. A null list skips its step;
	// each other list is replaced by the returned, mutated list.
	@PostMapping("/importConfirmedData")
	public ResponseEntity<RestResponse<ImportCustomEntitySummaryDTO>> importCustomCertificates(@RequestBody ImportCustomEntitySummaryDTO importCustomEntitySummaryDTO) throws RepositoryNotAccessibleException, RepositoryAccessException, IOException {

		try {
			List<CustomPropertyDTO> customPropertyDTOList = importCustomEntitySummaryDTO.getCustomPropertyDTOList();
			if (customPropertyDTOList != null) {
				importCustomEntitySummaryDTO.setCustomPropertyDTOList(this.importCustomProperties(customPropertyDTOList));
			}

			List<RuleDTO> ruleDTOList = importCustomEntitySummaryDTO.getRuleDTOList();
			if (ruleDTOList != null) {
				importCustomEntitySummaryDTO.setRuleDTOList(this.importRules(ruleDTOList));
			}

			List<AlertDetailDTO> alertDetailDTOList = importCustomEntitySummaryDTO.getAlertDetailDTOList();
			if (alertDetailDTOList != null) {
				importCustomEntitySummaryDTO.setAlertDetailDTOList(this.importAlerts(alertDetailDTOList));
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			LOGGER.error("Error occurred while importing custom entities" + exception.toString(), exception);
			// Rethrowing the caught Exception compiles because the try block can only throw the
			// checked types this method declares, so the caller sees the original failure after it
			// is logged.
			throw exception;
		}

		return buildOkResponse(importCustomEntitySummaryDTO);

	}

	// Any exception is logged and swallowed, so the response is still OK with whichever lists were
	// set before the failure; a non-administrator, for example, gets the custom property list but
	// no rules or alerts, because the admin check sits in getImportedRules.
	@PostMapping(value = "/importZipFile", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public ResponseEntity<RestResponse<ImportCustomEntitySummaryDTO>> importCustomCertificates(@RequestParam("file") MultipartFile certificateData) throws RepositoryNotAccessibleException, RepositoryAccessException, IOException {
		ImportCustomEntitySummaryDTO importCustomEntitySummaryDTO = new ImportCustomEntitySummaryDTO();
		try {

			Repository repository = getRepository();
			LOGGER.info("User Name : " + repository.getUserName());
			// The stored upload is what the three getImported methods below read, none of which
			// unzips again.
			customEntitiesService.unzipFileProcess(certificateData);

			List<CustomPropertyDTO> customPropertyDTOList = this.getImportedCustomProperties();
			importCustomEntitySummaryDTO.setCustomPropertyDTOList(customPropertyDTOList);

			List<RuleDTO> ruleDTOList = this.getImportedRules();
			importCustomEntitySummaryDTO.setRuleDTOList(ruleDTOList);

			List<AlertDetailDTO> alertDetailDTOList = this.getImportedAlerts();
			importCustomEntitySummaryDTO.setAlertDetailDTOList(alertDetailDTOList);

		} catch (Exception exception) {
			exception.printStackTrace();
			LOGGER.error(" Error occured while reading zip  Custom Entities file" + exception.toString(), exception);
		}

		return buildOkResponse(importCustomEntitySummaryDTO);

	}

	// Reads rules without unzipping; the zip upload path calls unzipFileProcess just before it.
	protected List<RuleDTO> getImportedRules() throws IOException, RepositoryAccessException, RepositoryNotAccessibleException {
		validateAdminRights("Import Rules");
		List<RuleDTO> rules = new ArrayList<>();

		List<RuleDTO> allRules = customEntitiesService.getRulesDataFromJSONFile();

		allRules.stream().forEach(rule -> {

			List<String> ruleErrors = List.of();
			Set<Object> errors = Set.of();
			// isRuleExist holds the negation of checkRuleExist for the name, and the duplicate
			// flag and stored id are set only when that negated value is true.
			rule.setRuleExist(!this.ruleManagementService.checkRuleExist(rule.getName()));
			if (rule.isRuleExist()) {
				rule.setDuplicate(true);
				rule.setId(String.valueOf(ruleManagementService.getRuleId(rule.getName())));
			}

		});
		return allRules;
	}

	// Counters are AtomicInteger because a lambda can only capture effectively final locals; they
	// are only logged. Entries with allowInsert false are left untouched and counted nowhere;
	// skipped counts only entries taking the exists branch whose override is not allowed.
	protected List<RuleDTO> importRules(final List<RuleDTO> ruleDTOList) throws IOException, RepositoryAccessException, RepositoryNotAccessibleException {
		validateAdminRights("Import Rules");
		AtomicInteger imported = new AtomicInteger();
		AtomicInteger skipped = new AtomicInteger();
		AtomicInteger failed = new AtomicInteger();
		AtomicInteger overwritten = new AtomicInteger();
		ruleDTOList.stream().forEach(rule -> {

			List<String> ruleErrors = List.of();
			Set<Object> semanticsErrors = Set.of();
			// Existence is recomputed here rather than taken from the request, with the same
			// negation as getImportedRules, so the create or update choice follows current
			// database state.
			rule.setRuleExist(!this.ruleManagementService.checkRuleExist(rule.getName()));
			if (rule.isAllowInsert()) {
				if (!rule.isRuleExist()) {
					// Create Rule
					try {
						ruleManagementService.createRule(extractRuleDetail(rule), customPropertiesService.getPropertyNames());
						// escapeJava plus the CR/LF replacement keeps an imported name on a single
						// log line.
						LOGGER.info(" Rule created :: {}", StringEscapeUtils.escapeJava(rule.getName()).replaceAll("[\\r\\n]", " "));
						imported.getAndIncrement();
						rule.setImportStatus(true);
					} catch (RuleValidationException exception) {
						LOGGER.error(" Error occured while creating rule :: " + exception.toString(), exception);
						failed.getAndIncrement();
					}

				} else if (rule.isAllowOverride()) {

					//Update the Rule
					try {
						// The id comes from the preview step; a null or non-numeric id throws
						// NumberFormatException, which this catch does not handle, so it ends the
						// forEach and propagates to importConfirmedData.
						final int ruleId = Integer.parseInt(rule.getId());
						ruleManagementService.updateRule(ruleId, extractRuleDetail(rule), customPropertiesService.getPropertyNames());
						LOGGER.info("Rule updated :: {}", StringEscapeUtils.escapeJava(rule.getName()).replaceAll("[\\r\\n]", " "));
						overwritten.getAndIncrement();
						rule.setImportStatus(true);
					} catch (RuleValidationException exception) {
						LOGGER.error(" Error occured while updating rule :: " + exception.toString(), exception);
						failed.getAndIncrement();
					}

				} else {
					skipped.getAndIncrement();
				}
			}

		});

		LOGGER.info("Rule Import Summary  :: ");
		LOGGER.info("Imported  :: " + imported.get());
		LOGGER.info("Overwritten  :: " + overwritten.get());
		LOGGER.info("Skipped (Entity already exists in DPA. It will not be imported.)  :: " + skipped.get());
		LOGGER.info("Failed  :: " + failed.get());
		LOGGER.info("--------------------------------");
		return ruleDTOList;

	}

	// Uses the customPropertyExist flag as sent in the request rather than rechecking it, and
	// catches every exception per entry, so one bad property is counted as failed and the rest
	// still run.
	protected List<CustomPropertyDTO> importCustomProperties(final List<CustomPropertyDTO> customPropertyDTOList) throws IOException, RepositoryAccessException, RepositoryNotAccessibleException {

		AtomicInteger imported = new AtomicInteger();
		AtomicInteger skipped = new AtomicInteger();
		AtomicInteger failed = new AtomicInteger();
		AtomicInteger overwritten = new AtomicInteger();

		customPropertyDTOList.stream().forEach(customProperty -> {

			List<String> categoryName = customProperty.getValues();
			if (customProperty.isAllowInsert()) {
				if (!customProperty.isCustomPropertyExist()) {

					// Create Custom Property with and without values
					try {

						// A non-empty value list selects the with-values create; a null or empty
						// list creates a bare property.
						if (categoryName != null && !categoryName.isEmpty()) {
							databaseCustomPropertiesService.createPropertyWithValues(customProperty.getName(), customProperty.getDescription(), customProperty.getValues());
							LOGGER.info(" Custom property created :: {}", StringEscapeUtils.escapeJava(customProperty.getName()).replaceAll("[\\r\\n]", " "));
							imported.getAndIncrement();
							customProperty.setImportStatus(true);
						} else {
							databaseCustomPropertiesService.createProperty(customProperty.getName(), customProperty.getDescription());
							LOGGER.info(" Custom property created :: {}", StringEscapeUtils.escapeJava(customProperty.getName()).replaceAll("[\\r\\n]", " "));
							imported.getAndIncrement();
							customProperty.setImportStatus(true);
						}

					} catch (Exception exception) {
						failed.getAndIncrement();
						LOGGER.error(" Error occured while creating custom property :: " + exception.toString(), exception);
					}

				} else if (customProperty.isAllowOverride()) {

					// Update custom property with and without values
					try {

						// With values, an override deletes the property by id and creates it again
						// with the new name, description and values; without values it updates
						// name and description in place under the same id.
						if (categoryName != null && !categoryName.isEmpty()) {
							// A null or non-numeric id throws NumberFormatException here, which
							// the catch below counts as failed and logs.
							long propertyId = Long.parseLong(customProperty.getId());
							databaseCustomPropertiesService.deleteProperty(propertyId);
							databaseCustomPropertiesService.createPropertyWithValues(customProperty.getName(), customProperty.getDescription(), customProperty.getValues());
							LOGGER.info(" Custom property updated :: {}", StringEscapeUtils.escapeJava(customProperty.getName()).replaceAll("[\\r\\n]", " "));
							overwritten.getAndIncrement();
							customProperty.setImportStatus(true);
						} else {
							long propertyId = Long.parseLong(customProperty.getId());
							databaseCustomPropertiesService.updateProperty(propertyId, customProperty.getName(), customProperty.getDescription());
							LOGGER.info(" Custom property updated :: {}", StringEscapeUtils.escapeJava(customProperty.getName()).replaceAll("[\\r\\n]", " "));
							overwritten.getAndIncrement();
							customProperty.setImportStatus(true);
						}

					} catch (Exception exception) {
						failed.getAndIncrement();
						LOGGER.error(" Error occured while updating custom property :: " + exception.toString(), exception);
					}

				} else {
					skipped.getAndIncrement();
				}
			}

		});
		LOGGER.info("Custom Property Import Summary  :: ");
		LOGGER.info("Imported  :: " + imported.get());
		LOGGER.info("Overwritten  :: " + overwritten.get());
		LOGGER.info("Skipped (Entity already exists in DPA. It will not be imported.)  :: " + skipped.get());
		LOGGER.info("Failed  :: " + failed.get());
		LOGGER.info("--------------------------------");

		return customPropertyDTOList;

	}

	// Preview counterpart for properties: no unzip, just the existence lookup by name, with the
	// duplicate flag and stored id set on a match.
	protected List<CustomPropertyDTO> getImportedCustomProperties() throws IOException, RepositoryAccessException, RepositoryNotAccessibleException {

		List<CustomPropertyDTO> customProperties = new ArrayList<>();

		List<CustomPropertyDTO> allCustomProperties = customEntitiesService.getCustomPropertyDataFromJSONFile();

		allCustomProperties.stream().forEach(customProperty -> {

			List<String> categoryName = customProperty.getValues();
			customProperty.setCustomPropertyExist(this.databaseCustomPropertiesService.checkPropertyExist(customProperty.getName()));

			if (customProperty.isCustomPropertyExist()) {
				customProperty.setDuplicate(true);
				customProperty.setId(String.valueOf(databaseCustomPropertiesService.getCustomPropertyId(customProperty.getName())));
			}

		});
		return allCustomProperties;
	}

	protected List<AlertDetailDTO> getImportedAlerts() throws IOException, RepositoryAccessException, RepositoryNotAccessibleException {

		List<AlertDetailDTO> alertDetails = new ArrayList<>();
		List<AlertDetailDTO> allAlertsObjects = customEntitiesService.getAlertsDataFromJSONFile();
		Repository repository = getRepository();

		// Same existence marking as the GET alerts endpoint, with the DTO's id passed to the name
		// check and replaced on a match.
		allAlertsObjects.stream().forEach(alertObject -> {

			ManagedAlert alert = extractManagedAlert(alertObject);

			alertObject.setAlertExist(alertManagementService.doesAlertNameExist(alertObject.getName(), alertObject.getId()));

			if (alertObject.isAlertExist()) {
				alertObject.setDuplicate(true);
				alertObject.setId(String.valueOf(alertManagementService.isAlertIdPresent(alertObject.getName())));
			}
		});
		return allAlertsObjects;
	}

	// Create and override call importAlert with the same arguments; the branch only decides which
	// counter and log label apply. The returned id is stored on the DTO and, when a ruleName is
	// given, parsed as an int so the named rule can be reassigned to this alert.
	protected List<AlertDetailDTO> importAlerts(final List<AlertDetailDTO> alertDetailDTOList) throws IOException, RepositoryAccessException, RepositoryNotAccessibleException {

		Repository repository = getRepository();

		AtomicInteger imported = new AtomicInteger();
		AtomicInteger skipped = new AtomicInteger();
		AtomicInteger failed = new AtomicInteger();
		AtomicInteger overwritten = new AtomicInteger();

		alertDetailDTOList.stream().forEach(alertDetailsDTO -> {

			// Built outside the try blocks, so an exception from the template lookup or interval
			// conversion ends the whole loop rather than counting one failure.
			ManagedAlert alert = extractManagedAlert(alertDetailsDTO);

			if (alertDetailsDTO.isAllowInsert()) {
				if (!alertDetailsDTO.isAlertExist()) {
					// Create Alert
					try {

						String alertId = alertManagementService.importAlert(repository, alert, alertDetailsDTO);
						alertDetailsDTO.setId(alertId);
						LOGGER.info(" Alert Created :: {} ", StringEscapeUtils.escapeJava(alertDetailsDTO.getName()).replaceAll("[\\r\\n]", " "));
						imported.getAndIncrement();
						alertDetailsDTO.setImportStatus(true);

						// The rule is resolved by name, which is why importConfirmedData imports
						// rules first; a failure here lands in the catch after the alert was
						// already imported and counted, so one entry can add to both imported and
						// failed.
						if (alertDetailsDTO.getRuleName() != null) {
							final int ruleId = ruleManagementService.getRuleId(alertDetailsDTO.getRuleName());
							ruleAssignmentService.reassignRule(ruleId, Integer.parseInt(alertId), RuleAssignableEntityType.ALERT);
						}

					} catch (Exception exception) {
						failed.getAndIncrement();
						LOGGER.error(" Error occured while creating alert :: ", exception);
					}

				} else if (alertDetailsDTO.isAllowOverride()) {
					// Update the alert
					try {

						String alertId = alertManagementService.importAlert(repository, alert, alertDetailsDTO);
						alertDetailsDTO.setId(alertId);
						LOGGER.info(" Alert updated :: {}", StringEscapeUtils.escapeJava(alertDetailsDTO.getName()).replaceAll("[\\r\\n]", " "));
						overwritten.getAndIncrement();
						alertDetailsDTO.setImportStatus(true);

						if (alertDetailsDTO.getRuleName() != null) {
							final int ruleId = ruleManagementService.getRuleId(alertDetailsDTO.getRuleName());
							ruleAssignmentService.reassignRule(ruleId, Integer.parseInt(alertId), RuleAssignableEntityType.ALERT);
						}

					} catch (Exception exception) {
						failed.getAndIncrement();
						LOGGER.error(" Error occured while updating alert :: " + exception.toString(), exception);
					}

				} else {
					skipped.getAndIncrement();
				}
			}

		});
		// Counts only reach the log; the caller learns per-entry results from importStatus on the
		// returned DTOs.
		LOGGER.info("Alert Import Summary  :: ");
		LOGGER.info("Imported  :: " + imported.get());
		LOGGER.info("Overwritten  :: " + overwritten.get());
		LOGGER.info("Skipped (Entity already exists in DPA. It will not be imported.)  :: " + skipped.get());
		LOGGER.info("Failed  :: " + failed.get());
		LOGGER.info("--------------------------------");

		return alertDetailDTOList;
	}
}
