/*
 * Turns a rendered alert email template and its render errors into the body and subject of a mail
 * message. When there are errors, their variable names are appended to the body and logged. The
 * body is then set either as text and HTML alternatives or as plain text, depending on the
 * template's HTML flag.
 */
package com.zaltadex.iwc.mail.message.freemarker;

import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplate;
import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplateUtils;
import com.zaltadex.iwc.mail.message.MailMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreeMarkerMailMessage extends MailMessage
{
   private static final Logger LOGGER_FREEMARKER = LoggerFactory.getLogger("com.zaltadex.iwc.mail");

   public FreeMarkerMailMessage(AlertEmailTemplate alertEmailTemplate, List<FreemarkerTemplateError> errorVariables)
   {
      setMailMessageSubjectAndBody(alertEmailTemplate, errorVariables);
   }

   private void setMailMessageSubjectAndBody(AlertEmailTemplate alertEmailTemplate, List<FreemarkerTemplateError> errorVariables)
   {
      String freemarkerTemplateBody = alertEmailTemplate.getBody();
      // Errors without a variable name are dropped here, but any error still triggers the append
      // below, even when the resulting name list is empty.
      List<String> variableNames = errorVariables
            .stream()
            .map(FreemarkerTemplateError::getVariableName)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

      if (!errorVariables.isEmpty())
      {
         freemarkerTemplateBody = AlertEmailTemplateUtils.appendUnresolvedVariables(
               freemarkerTemplateBody,
               alertEmailTemplate.isHtmlEmailRepresentation(),
               variableNames);
         if (LOGGER_FREEMARKER.isInfoEnabled())
         {
            // The HashSet removes duplicate names for the log line only; the body keeps every
            // name, duplicates included.
            LOGGER_FREEMARKER.info("Unresolved variables: {} - caused by email: {}",
                  String.join(", ", new HashSet<>(variableNames)),
                  alertEmailTemplate.getSubject());
         }
      }

      String messageBodyWithBreaks = AlertEmailTemplateUtils.replaceHtmlLineBreaks(freemarkerTemplateBody);

      if (alertEmailTemplate.isHtmlEmailRepresentation())
      {
         // The text alternative gets the line-break processing, while the HTML part is built from
         // the same body through replaceSpecialCharacters instead.
         setContent(messageBodyWithBreaks, AlertEmailTemplateUtils.replaceSpecialCharacters(freemarkerTemplateBody));
      }
      else
      {
         setText(messageBodyWithBreaks, false);
      }

      setSubject(alertEmailTemplate.getSubject());
   }
}
