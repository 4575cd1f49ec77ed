/*
 * Declares the two ways to render an alert's email template into a FreeMarkerMailMessage: for a
 * real alert from its parameters, or as a preview from an alert and an explicit over-allocation
 * flag.
 */
package com.zaltadex.iwc.mail.message.freemarker;

import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.mail.message.freemarker.model.AlertFreeMarkerContext;

import freemarker.template.TemplateException;

import java.io.IOException;

public interface EmailConstructorService
{
   FreeMarkerMailMessage constructFreemarkerMailMessage(AlertParameters alertParameters, AlertFreeMarkerContext alertFreeMarkerContext)
         throws IOException, TemplateException;

   FreeMarkerMailMessage previewFreemarkerMailMessage(DatabaseAlert databaseAlert, AlertFreeMarkerContext alertFreeMarkerContext, boolean overAllocated)
         throws IOException, TemplateException;
}
