package com.zaltadex.iwc.alerts.services;

import com.zaltadex.iwc.alerts.alertTemplate.AlertForEmailTemplate;
import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplate;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * Reads and maintains alert email templates, including a single default template and a system
 * template.
 */
public interface AlertEmailTemplateService {

    Optional<AlertEmailTemplate> getEmailTemplate(long templateId);

    /**
     * Pairs the template with the alerts that use it; empty when no template has the id.
     */
    Optional<Pair<AlertEmailTemplate, List<AlertForEmailTemplate>>> getEmailTemplateWithAlerts(long templateId);

    List<AlertEmailTemplate> getAllEmailTemplates();

    Map<AlertEmailTemplate, List<AlertForEmailTemplate>> getAllEmailTemplatesWithAlerts();

    /**
     * The modelValidation flag appears on the update, insert and import methods and controls
     * whether the template is also validated against the FreeMarker data model.
     */
    AlertEmailTemplate updateEmailTemplate(@NotNull AlertEmailTemplate emailTemplate, boolean modelValidation);

    AlertEmailTemplate insertEmailTemplate(@NotNull AlertEmailTemplate emailTemplate, boolean modelValidation);

    /**
     * The override flag decides whether an imported template may replace an existing one.
     */
    AlertEmailTemplate importEmailTemplate(@NotNull AlertEmailTemplate emailTemplate, boolean override, boolean modelValidation);

    void deleteEmailTemplate(long templateId);

    void deleteEmailTemplate(long templateId, boolean force);

    long getDefaultEmailTemplateId();

    String getDefaultEmailTemplateName();

    void setDefaultEmailTemplate(long templateId);

    AlertEmailTemplate getDpaSystemTemplate();

    boolean isExistingEmailTemplate(long templateId);
}
