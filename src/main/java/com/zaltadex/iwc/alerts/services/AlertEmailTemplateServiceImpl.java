/*
 * Manages alert e-mail templates that hold FreeMarker subject and body text. Read calls pass
 * straight through to FreeMarkerTemplateManager. Write calls (update, insert, import, delete, set
 * default) first run guard checks that throw DpaException and abort the call. Saves then go
 * through isAlertEmailTemplateValid, which queues messages on RestMessageHandler and, on failure,
 * makes the caller return the template unsaved instead of throwing. Creating, deleting and
 * changing the default template each record an audit event through AuditService.
 */
package com.zaltadex.iwc.alerts.services;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.iwc.alerts.alertTemplate.AlertForEmailTemplate;
import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplate;
import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplateUtils;
import com.zaltadex.iwc.database.properties.DatabaseCustomPropertiesService;
import com.zaltadex.iwc.mail.message.freemarker.FreeMarkerTemplateManager;
import com.zaltadex.iwc.mail.message.freemarker.FreeMarkerValidationService;
import com.zaltadex.iwc.mail.message.freemarker.FreemarkerTemplateError;
import com.zaltadex.iwc.mail.message.freemarker.model.FreeMarkerContextUtils;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.common.domain.response.RestErrorInfo;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.rest.HttpStatus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AlertEmailTemplateServiceImpl implements AlertEmailTemplateService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AlertEmailTemplateServiceImpl.class);

    /**
     * Keys for the DpaContextParameter entries attached to errors, so clients can find the field
     * and source span of each problem.
     */
    private static final String ID = "id";
    private static final String FROM_CHAR = "fromChar";
    private static final String FROM_LINE = "fromLine";
    private static final String LOCATION = "location";
    private static final String MESSAGE = "message";
    private static final String TO_CHAR = "toChar";
    private static final String TO_LINE = "toLine";
    private static final String VARIABLE = "variable";
    private static final String BODY = "body";
    private static final String SUBJECT = "subject";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";


    private final FreeMarkerTemplateManager freeMarkerTemplateManager;
    private final FreeMarkerValidationService freeMarkerValidationService;
    private final AuditService auditService;
    private final DatabaseCustomPropertiesService databaseCustomPropertiesService;


    /**
     * All collaborators arrive through the constructor; the service keeps no other state between
     * calls.
     */
    public AlertEmailTemplateServiceImpl(FreeMarkerTemplateManager freeMarkerTemplateManager, FreeMarkerValidationService freeMarkerValidationService, AuditService auditService, DatabaseCustomPropertiesService databaseCustomPropertiesService) {
        this.freeMarkerTemplateManager = freeMarkerTemplateManager;
            this.freeMarkerValidationService = freeMarkerValidationService;
            this.auditService = auditService;
            this.databaseCustomPropertiesService = databaseCustomPropertiesService;
    }


        @Override
    public Optional<AlertEmailTemplate> getEmailTemplate(long templateId) {
        LOGGER.trace("getEmailTemplate(templateId = [{}])", templateId);
        return freeMarkerTemplateManager.getEmailTemplate(templateId);
    }

    @Override
    public Optional<Pair<AlertEmailTemplate, List<AlertForEmailTemplate>>> getEmailTemplateWithAlerts(long templateId) {
        LOGGER.trace("getEmailTemplateWithAlerts(templateId = [{}])", templateId);
        return freeMarkerTemplateManager.getEmailTemplateWithAlerts(templateId);
    }

    @Override
    public List<AlertEmailTemplate> getAllEmailTemplates() {
        LOGGER.trace("getAllEmailTemplates()");
            final List<AlertEmailTemplate> allEmailTemplates = freeMarkerTemplateManager.getAllEmailTemplates();
            // Sorts ascending by ID in place, so the list the manager returns must be mutable.
            allEmailTemplates.sort(Comparator.comparing(AlertEmailTemplate::getId));
        return allEmailTemplates;
    }

    @Override
    public Map<AlertEmailTemplate, List<AlertForEmailTemplate>> getAllEmailTemplatesWithAlerts() {
        LOGGER.trace("getAllEmailTemplatesWithAlerts()");
        return freeMarkerTemplateManager.getAllEmailTemplatesWithAlerts();
    }


    @Override
    public AlertEmailTemplate updateEmailTemplate(@NotNull AlertEmailTemplate alertEmailTemplate, boolean modelValidation) {
        LOGGER.trace("updateEmailTemplate(alertEmailTemplate = [{}], modelValidation = [{}])", alertEmailTemplate, modelValidation);
        // getId() returns a boxed value (insert compares it to null), so a request without an ID
        // fails with NullPointerException on this unboxing, before any guard runs.
        final long id = alertEmailTemplate.getId();
        // Guard order sets the error: the system template gets FORBIDDEN before the existence
        // check can report NOT_FOUND for it.
        checkUpdateSystemTemplate(id);
        checkTemplateExists(id);
        // The name checks run on the raw request; a null name passes the system-name check because
        // equalsIgnoreCase(null) is false.
        checkTemplateNameSimilarToSystem(alertEmailTemplate.getName());
        checkTemplateNameAlreadyExists(id, alertEmailTemplate.getName());
        checkTemplateBodyIsValid(alertEmailTemplate.getBody());

        // Fields left null in the request are filled from the stored template, so a caller can
        // send only the fields it changes. The stored template is fetched a second time here,
        // after checkTemplateExists.
        final AlertEmailTemplate updatedTemplate = copyNonNullTemplateProperties(alertEmailTemplate, freeMarkerTemplateManager.getEmailTemplate(alertEmailTemplate.getId())
                .orElseThrow(() -> new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.UNPROCESSABLE_ENTITY, "Couldn't find the template with ID: " + alertEmailTemplate.getId() + ".")));

        // When validation fails the messages are already queued, and the merged but unsaved
        // template is returned. Updates write no audit event.
        if (isAlertEmailTemplateValid(updatedTemplate,modelValidation)) {
            return freeMarkerTemplateManager.updateEmailTemplate(updatedTemplate);
        } else {
            return updatedTemplate;
        }
    }

    @Override
    public AlertEmailTemplate insertEmailTemplate(@NotNull AlertEmailTemplate alertEmailTemplate, boolean modelValidation) {
        LOGGER.trace("insertEmailTemplate(alertEmailTemplate = [{}], modelValidation = [{}])", alertEmailTemplate, modelValidation);

        // New templates must not carry an ID; the rejected ID is attached as context so the client
        // sees what it sent.
        if (alertEmailTemplate.getId() != null) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, "You cannot specify the template ID for a new e-mail template.")
                    .addContextInfo(new DpaContextParameter(ID, ParameterType.NUMBER, alertEmailTemplate.getId()));
        }

        final String alertEmailTemplateName = alertEmailTemplate.getName();
        checkTemplateNameSimilarToSystem(alertEmailTemplateName);
        checkTemplateNameAlreadyExists(alertEmailTemplateName);
        checkTemplateBodyIsValid(alertEmailTemplate.getBody());

        // Auditing happens only after a successful insert, with the generated ID as the new value
        // and no previous value.
        if (isAlertEmailTemplateValid(alertEmailTemplate, modelValidation)) {
            final AlertEmailTemplate insertedTemplate = freeMarkerTemplateManager.insertEmailTemplate(alertEmailTemplate);
            auditAlertEmailTemplateActivity(AuditActivityType.EMAIL_TEMPLATE_CREATED, null, insertedTemplate.getId(), null);
            return insertedTemplate;
        } else {
            return alertEmailTemplate;
        }
    }

    @Override
    public AlertEmailTemplate importEmailTemplate(@NotNull AlertEmailTemplate alertEmailTemplate, boolean override, boolean modelValidation) {
        LOGGER.trace("importEmailTemplate(alertEmailTemplate = [{}], override = [{}], modelValidation = [{}])", alertEmailTemplate, override, modelValidation);

        // Templates are matched by name only, and a null name throws NullPointerException here.
        // With a match and override, the import takes the existing ID and replaces the stored
        // template. Without override it fails with BAD_REQUEST. With no match it becomes a plain
        // insert.
        final Optional<Long> existingTemplate = freeMarkerTemplateManager.getEmailTemplateId(Objects.requireNonNull(alertEmailTemplate.getName()));
        if (existingTemplate.isPresent()) {
            if (override) {
                // Unlike update, no null-field merge happens: every field comes from the imported
                // template, including nulls.
                final AlertEmailTemplate mergedTemplate = AlertEmailTemplate.builder(alertEmailTemplate)
                        .setId(existingTemplate.get())
                        .build();

                // The same guards as update, minus the existence check, which the name lookup has
                // already covered.
                checkUpdateSystemTemplate(existingTemplate.get());
                checkTemplateNameSimilarToSystem(mergedTemplate.getName());
                checkTemplateNameAlreadyExists(existingTemplate.get(), mergedTemplate.getName());
                checkTemplateBodyIsValid(mergedTemplate.getBody());

                if (isAlertEmailTemplateValid(mergedTemplate, modelValidation)) {
                    return freeMarkerTemplateManager.updateEmailTemplate(mergedTemplate);
                } else {
                    return mergedTemplate;
                }
            } else {
                throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, "Template already exists. Use override to replace existing template.");
            }
        } else {
            // insertEmailTemplate rejects any ID, so an imported template that still carries its
            // ID from another system fails here.
            return insertEmailTemplate(alertEmailTemplate, modelValidation);
        }
    }

    @Override
    public void deleteEmailTemplate(long templateId) {
        LOGGER.trace("deleteEmailTemplate(templateId = [{}]", templateId);
        // The single-argument form always forces, so assigned alerts never block the deletion.
        deleteEmailTemplate(templateId, true);
    }

    @Override
    public void deleteEmailTemplate(long templateId, boolean force) {
        LOGGER.trace("deleteEmailTemplate(templateId = [{}], force = [{}])", templateId, force);

        // Guards run in this order: system template (FORBIDDEN), existence (NOT_FOUND), default
        // template (FORBIDDEN), then use by alerts unless forced.
        if (templateId == freeMarkerTemplateManager.getSystemTemplateId()) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.FORBIDDEN, "You cannot delete system template");
        }

        checkTemplateExists(templateId);

        if (templateId == getDefaultEmailTemplateId()) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.FORBIDDEN, "You cannot delete default template");
        }

        // "In use" means the template is the default or the manager reports alert assignments. The
        // default case is already rejected above, so only assignments matter here.
        if (isEmailTemplateInUse(templateId) && !force) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.FORBIDDEN, "Email Template is used by Alerts. You have to force deletion on template with alert assignments.");
        } else {
            // The manager returns the IDs of alerts moved off the deleted template. The shared
            // alert cache is refreshed so those alerts pick up their new template.
            final List<Long> reassignedAlertIds = freeMarkerTemplateManager.deleteEmailTemplate(templateId);
            AlertManagementServiceImpl.refreshAlertCache();
            final String message = "Reassigned Alert IDs:" + reassignedAlertIds;
            LOGGER.info(message);

            // StringUtils.abbreviate caps the audit text at 500 characters, ending it with "..."
            // when longer. For example, "Reassigned Alert IDs:[3, 8]" is kept whole.
            auditAlertEmailTemplateActivity(AuditActivityType.EMAIL_TEMPLATE_DELETED, templateId, null, StringUtils.abbreviate(message, 500));
        }
    }

    @Override
    public long getDefaultEmailTemplateId() {
        LOGGER.trace("getDefaultEmailTemplateId()");
        return freeMarkerTemplateManager.getDefaultEmailTemplateId();
    }

    @Override
    public String getDefaultEmailTemplateName() {
        LOGGER.trace("getDefaultEmailTemplateName()");
        return freeMarkerTemplateManager.getDefaultEmailTemplateName();
    }

    @Override
    public void setDefaultEmailTemplate(long templateId) {
        LOGGER.trace("setDefaultEmailTemplate(templateId = [{}]", templateId);
            // The system template ID is accepted even when the existence lookup does not report
            // it, so it can be made the default.
            if (!freeMarkerTemplateManager.isEmailTemplateExists(templateId) && templateId != freeMarkerTemplateManager.getSystemTemplateId()) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND, "Email template with ID " + templateId + " doesn't exist.");
        } else {
            // The old default is read before the change so the audit event records both the
            // previous and the new ID.
            final long previousId = getDefaultEmailTemplateId();
                freeMarkerTemplateManager.setDefaultEmailTemplate(templateId);
            auditAlertEmailTemplateActivity(AuditActivityType.EMAIL_TEMPLATE_DEFAULT_CHANGE, previousId, templateId, null);
        }
    }

    @Override
    public AlertEmailTemplate getDpaSystemTemplate() {
        LOGGER.trace("getDpaSystemTemplate()");
        return freeMarkerTemplateManager.getDpaSystemTemplate();
    }
    @Override
    public boolean isExistingEmailTemplate(long templateId) {
        LOGGER.trace("isEmailTemplateExists(templateId = [{}])", templateId);
        return freeMarkerTemplateManager.isEmailTemplateExists(templateId);
    }


    /**
     * Reports true for the default template even when no alert is assigned to it.
     */
    private boolean isEmailTemplateInUse(long templateId) {
        LOGGER.trace("isEmailTemplateInUse(templateId = [{}]", templateId);

        return templateId == getDefaultEmailTemplateId() || freeMarkerTemplateManager.isEmailTemplateInUse(templateId);
    }

    private boolean isEmailTemplateExists(long templateId, String templateName) {
        LOGGER.trace("isEmailTemplateExists(templateId = [{}], templateName = [{}])", templateId, templateName);
        return freeMarkerTemplateManager.isEmailTemplateExists(templateId, templateName);
    }

    private boolean isEmailTemplateExists(String templateName) {
        LOGGER.trace("isEmailTemplateExists(templateName = [{}])", templateName);
        return freeMarkerTemplateManager.isEmailTemplateExists(templateName);
    }

    private void checkTemplateExists(long templateId) {
        if (!isExistingEmailTemplate(templateId)) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND, "Email template with ID " + templateId + " doesn't exist.");
        }
    }

    private void checkTemplateNameSimilarToSystem(String templateName) {
        // The comparison ignores case: if the system template is named "Abc", a new name "ABC" is
        // rejected too.
        if (freeMarkerTemplateManager.getDpaSystemTemplate().getName().equalsIgnoreCase(templateName)) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, "This name is reserved for the DPA System Template.");
        }
    }

    /**
     * Passes the ID with the name so the manager's lookup can consider the template being updated.
     */
    private void checkTemplateNameAlreadyExists(long templateId, String templateName) {
        if (isEmailTemplateExists(templateId, templateName)) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, "Template with the same name already exists.");
        }
    }

    private void checkTemplateNameAlreadyExists(String templateName) {
        if (isEmailTemplateExists(templateName)) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, "Template with the same name already exists.");
        }
    }

    /**
     * Rejects bodies with HTML outside the whitelist in AlertEmailTemplateUtils and lists the
     * allowed tags in the message.
     */
    private void checkTemplateBodyIsValid(String body) {
        if (!AlertEmailTemplateUtils.isHtmlValid(body)) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                    "Template body contains unsupported HTML tags. Supported tags are " + String.join(", ", AlertEmailTemplateUtils.SUPPORTED_TAGS) + ".");
        }
    }

    private void checkUpdateSystemTemplate(long templateId) {
        if (templateId == freeMarkerTemplateManager.getSystemTemplateId()) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.FORBIDDEN, "You cannot update system email template");
        }
    }

    /**
     * Validates softly: it queues every field problem instead of stopping at the first. It runs
     * FreeMarker parsing only when all fields pass, and model checks only when parsing passes and
     * modelValidation is set. Limits: name non-blank and up to 100 characters, subject non-blank
     * and up to 500, description optional and up to 1000, body non-blank. For example, a
     * 101-character name with a blank subject queues two messages and returns false without
     * parsing anything.
     */
    private boolean isAlertEmailTemplateValid(AlertEmailTemplate alertEmailTemplate, boolean modelValidation) {

        boolean isValid = true;

        if (StringUtils.isBlank(alertEmailTemplate.getName())) {
            isValid = false;
            RestMessageHandler.addMessage(new DpaException(ExceptionCode.NAME_VALUE_BLANK, MessageSeverity.ERROR), new DpaContextParameter(NAME, ParameterType.STRING, alertEmailTemplate.getName()));
        } else if (alertEmailTemplate.getName().length() > 100) {
            isValid = false;
            RestMessageHandler.addMessage(new DpaException(ExceptionCode.VALUE_TOO_LONG, MessageSeverity.ERROR), new DpaContextParameter(NAME, ParameterType.STRING, alertEmailTemplate.getName()));
        }

        if (StringUtils.isBlank(alertEmailTemplate.getSubject())) {
            isValid = false;
            RestMessageHandler.addMessage(new DpaException(ExceptionCode.SUBJECT_VALUE_BLANK, MessageSeverity.ERROR),
                    new DpaContextParameter(SUBJECT, ParameterType.STRING, alertEmailTemplate.getSubject()));
        } else if (alertEmailTemplate.getSubject().length() > 500) {
            isValid = false;
            RestMessageHandler.addMessage(new DpaException(ExceptionCode.VALUE_TOO_LONG, MessageSeverity.ERROR),
                    new DpaContextParameter(SUBJECT, ParameterType.STRING, alertEmailTemplate.getSubject()));
        }

        if (alertEmailTemplate.getDescription() != null && alertEmailTemplate.getDescription().length() > 1000) {
            isValid = false;
            RestMessageHandler.addMessage(new DpaException(ExceptionCode.VALUE_TOO_LONG, MessageSeverity.ERROR),
                    new DpaContextParameter(DESCRIPTION, ParameterType.STRING, alertEmailTemplate.getDescription()));
        }

        if (StringUtils.isBlank(alertEmailTemplate.getBody())) {
            isValid = false;
            RestMessageHandler.addMessage(new DpaException(ExceptionCode.BODY_VALUE_BLANK, MessageSeverity.ERROR),
                    new DpaContextParameter("body", ParameterType.STRING, alertEmailTemplate.getBody()));
        }

        // FreeMarker parsing is skipped once a field check fails, so a blank subject or body never
        // reaches the validator.
        if (!isValid) {
            return false;
        } else {
                final List<RestErrorInfo> syntacticalFreemarkerErrors = syntacticValidation(alertEmailTemplate);
            if (!syntacticalFreemarkerErrors.isEmpty()) {
                RestMessageHandler.addMessages(syntacticalFreemarkerErrors);
                return false;
            } else if (modelValidation) {
                // The model check evaluates subject and body against the default FreeMarker
                // context built from the database custom properties. Its findings carry WARNING
                // severity but still block the save.
                final List<RestErrorInfo> modelValidationErrors = modelValidation(alertEmailTemplate, FreeMarkerContextUtils.getDefaultContext(databaseCustomPropertiesService.getProperties()));
                if (!modelValidationErrors.isEmpty()) {
                    RestMessageHandler.addMessages(modelValidationErrors);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each syntax check yields at most one error per field, subject first, then body.
     */
    private List<RestErrorInfo> syntacticValidation(AlertEmailTemplate alertEmailTemplate) {
        final List<RestErrorInfo> errors = new ArrayList<>();

        freeMarkerValidationService.syntacticalValidator(alertEmailTemplate.getSubject()).map(e -> syntacticToError(SUBJECT, e)).ifPresent(errors::add);
        freeMarkerValidationService.syntacticalValidator(alertEmailTemplate.getBody()).map(e -> syntacticToError(BODY, e)).ifPresent(errors::add);

        return errors;
    }


    /**
     * Unlike the syntax check, each field can yield any number of reference errors, each tagged
     * with its field.
     */
    private List<RestErrorInfo> modelValidation(AlertEmailTemplate alertEmailTemplate, Object freeMarkerContext) {
        final List<RestErrorInfo> errors = new ArrayList<>();

        freeMarkerValidationService.modelValidator(alertEmailTemplate.getSubject(), freeMarkerContext).forEach((e -> errors.add(missingToError(SUBJECT, e))));
        freeMarkerValidationService.modelValidator(alertEmailTemplate.getBody(), freeMarkerContext).forEach((e -> errors.add(missingToError(BODY, e))));

        return errors;
    }

    /**
     * Syntax problems use ERROR severity, while unresolved references in missingToError use
     * WARNING; both go through the same mapping.
     */
    private RestErrorInfo syntacticToError(String location, FreemarkerTemplateError e) {
        return toRestErrorInfo(ExceptionCode.FM_SYNTACTICAL_VALIDATION_EXCEPTION, MessageSeverity.ERROR, location, e);
    }

    private RestErrorInfo missingToError(String location, FreemarkerTemplateError e) {
        return toRestErrorInfo(ExceptionCode.FM_VARIABLE_REFERENCE_EXCEPTION, MessageSeverity.WARNING, location, e);
    }

    /**
     * Wraps a FreeMarker error as REST error info carrying the field, the start and end line and
     * character, the variable name and the message.
     */
    private RestErrorInfo toRestErrorInfo(ExceptionCode code, MessageSeverity severity, String location, FreemarkerTemplateError e) {
        return new RestErrorInfo(new DpaException(code, severity).addContextInfo(
                List.of(
                    new DpaContextParameter(LOCATION, ParameterType.STRING, location),
                    new DpaContextParameter(FROM_LINE, ParameterType.NUMBER, e.getFromLine()),
                    new DpaContextParameter(FROM_CHAR, ParameterType.NUMBER, e.getFromChar()),
                    new DpaContextParameter(TO_LINE, ParameterType.NUMBER, e.getToLine()),
                    new DpaContextParameter(TO_CHAR, ParameterType.NUMBER, e.getToChar()),
                    new DpaContextParameter(VARIABLE, ParameterType.STRING, e.getVariableName()),
                    new DpaContextParameter(MESSAGE, ParameterType.STRING, e.getMessage())
                )));
    }

    /**
     * The template IDs are stored as strings, and a null ID stays null, so creation has no
     * previous value and deletion no new one.
     */
    private void auditAlertEmailTemplateActivity(AuditActivityType type, Long previousTemplateId, Long newTemplateId, String description) {
        auditService.auditEvent(AuditEvent.userEventBuilder(type)
                .setNewValue(newTemplateId == null ? null :newTemplateId.toString())
                .setPreviousValue(previousTemplateId == null ? null :previousTemplateId.toString())
                .setDescription(description)
                .build());
    }

    /**
     * Builds a new template field by field, taking each request value unless it is null and
     * otherwise the stored one; the ID always comes from the request. For example, a request with
     * only a subject keeps the stored name, description, text format and body.
     */
    private AlertEmailTemplate copyNonNullTemplateProperties(AlertEmailTemplate alertEmailTemplate, AlertEmailTemplate defaultTemplate) {
        return AlertEmailTemplate.builder()
                .setId(alertEmailTemplate.getId())
                .setName(alertEmailTemplate.getName() == null ? defaultTemplate.getName() : alertEmailTemplate.getName())
                .setDescription(alertEmailTemplate.getDescription() == null ? defaultTemplate.getDescription() : alertEmailTemplate.getDescription())
                .setEmailTextFormat(alertEmailTemplate.getEmailTextFormat() == null ? defaultTemplate.getEmailTextFormat() : alertEmailTemplate.getEmailTextFormat())
                .setSubject(alertEmailTemplate.getSubject() == null ? defaultTemplate.getSubject() : alertEmailTemplate.getSubject())
                .setBody(alertEmailTemplate.getBody() == null ? defaultTemplate.getBody() : alertEmailTemplate.getBody())
                .build();
    }

}
