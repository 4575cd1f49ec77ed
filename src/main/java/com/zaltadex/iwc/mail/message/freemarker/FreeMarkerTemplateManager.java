/*
 * Declares the operations on stored email templates: looking them up by id or name, reading and
 * changing them, linking them to the alerts that use them, and reaching the default and internal
 * system templates. It also hands out compiled FreeMarker templates and clears its cache.
 * EmailConstructorServiceImpl uses it to fetch the alert's template and the system templates it
 * renders.
 */
package com.zaltadex.iwc.mail.message.freemarker;

import com.zaltadex.iwc.alerts.alertTemplate.AlertForEmailTemplate;
import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplate;
import com.zaltadex.iwc.alerts.template.email.FreeMarkerEmailTemplate;

import freemarker.template.Template;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FreeMarkerTemplateManager
{
   long getSystemTemplateId();

   long getDefaultEmailTemplateId();

   String getDefaultEmailTemplateName();

   void setDefaultEmailTemplate(Long emailTemplateId);

   Template getBodyTemplate(long id);

   Template getSubjectTemplate(long id);

   boolean isEmailTemplateExists(long emailTemplateId, String templateName);

   boolean isEmailTemplateExists(String emailTemplateName);

   boolean isEmailTemplateExists(long templateId);

   AlertEmailTemplate getDpaSystemTemplate();

   /**
    * Returns two compiled templates chosen by the over-allocation flag;
    * EmailConstructorServiceImpl renders both and merges the results into the alert context.
    */
   Pair<Template, Template> getInternalSystemEmailTemplate(boolean licenseOverAllocated);

   /**
    * Accepts a null id, and EmailConstructorServiceImpl passes the alert's template id here
    * without a check.
    */
   FreeMarkerEmailTemplate getFreeMarkerEmailTemplate(@Nullable Long emailTemplateId);

   Optional<AlertEmailTemplate> getEmailTemplate(long templateId);

   Optional<Long> getEmailTemplateId(@NotNull String templateName);

   Optional<Pair<AlertEmailTemplate, List<AlertForEmailTemplate>>> getEmailTemplateWithAlerts(long templateId);

   List<AlertEmailTemplate> getAllEmailTemplates();

   Map<AlertEmailTemplate, List<AlertForEmailTemplate>> getAllEmailTemplatesWithAlerts();

   AlertEmailTemplate updateEmailTemplate(@NotNull AlertEmailTemplate emailTemplate);

   AlertEmailTemplate insertEmailTemplate(@NotNull AlertEmailTemplate emailTemplate);

   List<Long> deleteEmailTemplate(long id);

   boolean isEmailTemplateInUse(long id);

   void clearCache();
}
