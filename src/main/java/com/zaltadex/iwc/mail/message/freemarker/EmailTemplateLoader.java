/*
 * Lets FreeMarker look up templates by a name that is a numeric id. The name is parsed and the
 * template fetched from the DAO. The reader then serves the one text field picked by the
 * fieldGetter given at construction, so separate loaders can serve different fields of the same
 * stored template.
 */
package com.zaltadex.iwc.mail.message.freemarker;

import com.zaltadex.iwc.alerts.dao.AlertEmailTemplateDao;
import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplate;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Optional;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EmailTemplateLoader - loads email templates by id from the template DAO into FreeMarker
 */
public class EmailTemplateLoader implements TemplateLoader
{
   private static final Logger LOGGER = LoggerFactory.getLogger(EmailTemplateLoader.class);

   private final AlertEmailTemplateDao alertEmailTemplateDao;
   private final Function<AlertEmailTemplate, @Nullable String> fieldGetter;

   public EmailTemplateLoader(AlertEmailTemplateDao alertEmailTemplateDao, Function<AlertEmailTemplate, @Nullable String> fieldGetter)
   {
      this.alertEmailTemplateDao = alertEmailTemplateDao;
      this.fieldGetter = fieldGetter;
   }

   @Override
   public Object findTemplateSource(String name)
   {
      try
      {
         // A name that is not a number gives null, which FreeMarker treats as a template that was
         // not found.
         long id = Long.parseLong(name);
         return alertEmailTemplateDao.getEmailTemplate(id);
      }
      catch (NumberFormatException ex)
      {
         LOGGER.trace("Could not parse long from email template with id: {}", name);
         return null;
      }
   }

   @Override
   public long getLastModified(Object templateSource)
   {
      // Returning -1 tells FreeMarker the modification time is unknown.
      return -1;
   }

   @Override
   public Reader getReader(Object templateSource, String encoding) throws IOException
   {
      if (templateSource == null)
      {
         throw new IOException("No template was found.");
      }
      // Optional.map turns a null from fieldGetter into an empty Optional, so a template whose
      // chosen field is null fails with the same IOException as a missing one.
      String templateBody = Optional
            .of((AlertEmailTemplate) templateSource)
            .map(fieldGetter)
            .orElseThrow(() -> new IOException("No template was found."));
      return new StringReader(templateBody);
   }

   @Override
   public void closeTemplateSource(Object templateSource)
   {

   }
}
