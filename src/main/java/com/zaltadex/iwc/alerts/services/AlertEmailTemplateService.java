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
     * The flag appears on all write methods and controls whether a cluster reconfiguration is
     * forced after the change.
     */
    AlertEmailTemplate updateEmailTemplate(@NotNull AlertEmailTemplate emailTemplate, boolean forceClusterReconfigure);

    AlertEmailTemplate insertEmailTemplate(@NotNull AlertEmailTemplate emailTemplate, boolean forceClusterReconfigure);

    /**
     * The overwrite flag decides whether an imported template may replace an existing one.
     */
    AlertEmailTemplate importEmailTemplate(@NotNull AlertEmailTemplate emailTemplate, boolean forceClusterReconfigure, boolean overwrite);

    void deleteEmailTemplate(long templateId);

    void deleteEmailTemplate(long templateId, boolean forceClusterReconfigure);

    long getDefaultEmailTemplateId();

    String getDefaultEmailTemplateName();

    void setDefaultEmailTemplate(long templateId);

    AlertEmailTemplate getDpaSystemTemplate();

    boolean isExistingEmailTemplate(long templateId);
}
