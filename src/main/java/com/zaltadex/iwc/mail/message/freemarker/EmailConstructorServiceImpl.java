/*
 * Renders an alert email in two passes. First, the pair of internal system templates chosen by the
 * over-allocation flag is rendered against the caller's context, and the results are merged into a
 * new context through withDpaDefault. Then the subject and body of the alert's own template are
 * rendered against that new context. Rendering errors from both parts are gathered and handed to
 * the FreeMarkerMailMessage instead of being thrown. The real and preview entry points differ only
 * in where the template id and the flag come from.
 */
package com.zaltadex.iwc.mail.message.freemarker;

import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplate;
import com.zaltadex.iwc.alerts.template.email.FreeMarkerEmailTemplate;
import com.zaltadex.iwc.mail.message.freemarker.model.AlertFreeMarkerContext;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailConstructorServiceImpl implements EmailConstructorService
{
   private static final Logger LOGGER = LoggerFactory.getLogger(EmailConstructorServiceImpl.class);

   private final FreeMarkerTemplateManager freeMarkerTemplateManager;
   private final FreeMarkerValidationService freeMarkerValidationService;

   public EmailConstructorServiceImpl(FreeMarkerTemplateManager freeMarkerTemplateManager, FreeMarkerValidationService freeMarkerValidationService)
   {
      this.freeMarkerTemplateManager = freeMarkerTemplateManager;
      this.freeMarkerValidationService = freeMarkerValidationService;
   }

   @Override
   public FreeMarkerMailMessage constructFreemarkerMailMessage(AlertParameters parameters, AlertFreeMarkerContext alertFreeMarkerContext)
         throws IOException, TemplateException
   {
      LOGGER.trace("constructFreemarkerMailMessage(params = [{}], alertFreeMarkerContext = [{}])", parameters, alertFreeMarkerContext);
      // Here the over-allocation flag comes from the parameters, whereas the preview takes it as
      // an argument; rendering then continues with the returned context.
      AlertFreeMarkerContext updatedContext = processDpaContext(parameters.isLicensesOverAllocated(), alertFreeMarkerContext);
      return buildFreeMarkerMailMessage(parameters.getDatabaseAlert().getEmailTemplateId(), updatedContext);
   }

   @Override
   public FreeMarkerMailMessage previewFreemarkerMailMessage(DatabaseAlert databaseAlert, AlertFreeMarkerContext alertFreeMarkerContext, boolean isOverAllocated)
         throws IOException, TemplateException
   {
      LOGGER.trace("previewFreemarkerMailMessage(databaseAlert = [{}], alertFreeMarkerContext = [{}], isOverAllocated = [{}])", databaseAlert, alertFreeMarkerContext, isOverAllocated);
      AlertFreeMarkerContext updatedContext = processDpaContext(isOverAllocated, alertFreeMarkerContext);
      return buildFreeMarkerMailMessage(databaseAlert.getEmailTemplateId(), updatedContext);
   }

   /**
    * templateId may be null when the alert has none; the manager's getFreeMarkerEmailTemplate
    * accepts a nullable id.
    */
   private FreeMarkerMailMessage buildFreeMarkerMailMessage(Long templateId, AlertFreeMarkerContext alertFreeMarkerContext)
   {
      FreeMarkerEmailTemplate freeMarkerEmailTemplate = freeMarkerTemplateManager.getFreeMarkerEmailTemplate(templateId);

      // validateTemplate returns a pair: the left value becomes the message text and the right
      // holds that part's errors.
      Pair<String, List<FreemarkerTemplateError>> subjectToErrors = freeMarkerValidationService
            .validateTemplate(freeMarkerEmailTemplate.getSubject(), alertFreeMarkerContext);

      Pair<String, List<FreemarkerTemplateError>> actionToErrors = freeMarkerValidationService
            .validateTemplate(freeMarkerEmailTemplate.getBody(), alertFreeMarkerContext);

      // Body errors come before subject errors in the combined list, and FreeMarkerMailMessage
      // later appends their variable names to the body.
      List<FreemarkerTemplateError> freemarkerTemplateErrors = Stream
            .concat(actionToErrors.getRight().stream(), subjectToErrors.getRight().stream())
            .collect(Collectors.toList());

      // The rendered subject and body replace the template source, while id, name, description and
      // text format are copied over, so the built template describes the finished message.
      AlertEmailTemplate.Builder builder = AlertEmailTemplate.builder()
            .setId(freeMarkerEmailTemplate.getId())
            .setName(freeMarkerEmailTemplate.getName())
            .setDescription(freeMarkerEmailTemplate.getDescription())
            .setEmailTextFormat(freeMarkerEmailTemplate.getEmailTextFormat())
            .setBody(actionToErrors.getLeft())
            .setSubject(subjectToErrors.getLeft());

      return new FreeMarkerMailMessage(builder.build(), freemarkerTemplateErrors);
   }

   private AlertFreeMarkerContext processDpaContext(boolean isOverAllocated, AlertFreeMarkerContext alertFreeMarkerContext)
         throws IOException, TemplateException
   {
      LOGGER.trace("processDpaContext(overAllocated = [{}], context = [{}])", isOverAllocated, alertFreeMarkerContext);
      // Both system templates are rendered with the caller's original context, since the merged
      // context is made only from their output.
      Pair<Template, Template> templates = freeMarkerTemplateManager.getInternalSystemEmailTemplate(isOverAllocated);

      return AlertFreeMarkerContext.withDpaDefault(
            alertFreeMarkerContext,
            freeMarkerValidationService.process(templates.getLeft(), alertFreeMarkerContext),
            freeMarkerValidationService.process(templates.getRight(), alertFreeMarkerContext));
   }
}
