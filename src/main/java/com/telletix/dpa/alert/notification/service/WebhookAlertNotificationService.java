/*
 * Sends one alert notification to a list of webhook contacts through WebhookNotificationService,
 * calling it once per contact in list order. Each outcome is only logged: OK at debug, any other
 * result type at warn with the result's message, and a RuntimeException at error. The method
 * returns nothing and rethrows nothing, so one failing webhook never stops the rest, and the
 * caller never learns which ones failed.
 */
package com.telletix.dpa.alert.notification.service;

import com.telletix.dpa.alert.notification.model.AlertNotificationContext;
import com.telletix.dpa.contact.management.webhook.domain.WebhookContact;
import com.telletix.dpa.notification.service.model.NotificationSendResult;
import com.telletix.dpa.notification.service.model.NotificationSendResultType;
import com.telletix.dpa.notification.webhook.service.WebhookNotificationService;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the notification about an alert run to webhook contacts.
 */
public class WebhookAlertNotificationService {

    /**
     * Shared by all instances; it records only per-contact outcomes.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookAlertNotificationService.class);

    @NotNull
    private final WebhookNotificationService webhookNotificationService;

    public WebhookAlertNotificationService(@NotNull WebhookNotificationService webhookNotificationService) {
        this.webhookNotificationService = webhookNotificationService;
    }

    /**
     * Sends the notification to each contact; a contact that cannot be reached is logged and does
     * not keep the notification from the others.
     */
    public void sendNotifications(@NotNull AlertNotificationContext context, @NotNull List<WebhookContact> contacts) {
        // An empty contact list sends nothing and logs nothing.
        for (WebhookContact contact : contacts) {
            // The try is inside the loop, so a RuntimeException for one contact is caught and the
            // loop continues with the next.
            try {
                NotificationSendResult result = webhookNotificationService.sendNotification(contact, context);
                // Only OK counts as delivered. Every other result type is logged as a warning with
                // the service's message, and the send is not retried.
                if (result.getSendResultType() == NotificationSendResultType.OK) {
                    LOGGER.debug("Sent webhook notification to [{}] for alert [{}] on database [{}]", contact.getName(),
                            context.getAlert().getDefinition().getName(), context.getDatabaseInstance().getName());
                } else {
                    LOGGER.warn("Could not send webhook notification to [{}] for alert [{}] on database [{}]: {}", contact.getName(),
                            context.getAlert().getDefinition().getName(), context.getDatabaseInstance().getName(), result.getSendResultMessage());
                }
            } catch (RuntimeException e) {
                // Because the exception comes after the three placeholder values, SLF4J treats it
                // as the throwable and logs its stack trace.
                LOGGER.error("Error sending webhook notification to [{}] for alert [{}] on database [{}]", contact.getName(),
                        context.getAlert().getDefinition().getName(), context.getDatabaseInstance().getName(), e);
            }
        }
    }
}
