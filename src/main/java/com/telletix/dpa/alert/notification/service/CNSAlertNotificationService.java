/*
 * Sends one alert notification to a list of CNS contacts through CNSNotificationService, one send
 * per contact in list order. Each outcome is only logged: OK at debug, any other result type at
 * warn with the service's message, and a RuntimeException at error with its stack trace. Nothing
 * is returned or rethrown, so the caller cannot tell which contacts were reached.
 */
package com.telletix.dpa.alert.notification.service;

import com.telletix.dpa.alert.notification.model.AlertNotificationContext;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.notification.platformconnect.service.CNSNotificationService;
import com.telletix.dpa.notification.service.model.NotificationSendResult;
import com.telletix.dpa.notification.service.model.NotificationSendResultType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the notification about an alert run to CNS contacts, the channels of the platform-connect
 * notification service.
 */
public class CNSAlertNotificationService {

    /**
     * Shared by all instances; it only records per-contact outcomes.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CNSAlertNotificationService.class);

    @NotNull
    private final CNSNotificationService cnsNotificationService;

    public CNSAlertNotificationService(@NotNull CNSNotificationService cnsNotificationService) {
        this.cnsNotificationService = cnsNotificationService;
    }

    /**
     * Sends the notification to each contact; a contact that cannot be reached is logged and does
     * not keep the notification from the others.
     */
    public void sendNotifications(@NotNull AlertNotificationContext context, @NotNull List<CNSContact> contacts) {
        for (CNSContact contact : contacts) {
            // The try sits inside the loop, so a RuntimeException for one contact is caught and
            // the loop goes on with the next one.
            try {
                NotificationSendResult result = cnsNotificationService.sendNotification(contact, context);
                // Any result type other than OK counts as a failed send. There is no retry; the
                // service's message is only logged.
                if (result.getSendResultType() == NotificationSendResultType.OK) {
                    LOGGER.debug("Sent CNS notification to [{}] for alert [{}] on database [{}]", contact.getName(),
                            context.getAlert().getDefinition().getName(), context.getDatabaseInstance().getName());
                } else {
                    LOGGER.warn("Could not send CNS notification to [{}] for alert [{}] on database [{}]: {}", contact.getName(),
                            context.getAlert().getDefinition().getName(), context.getDatabaseInstance().getName(), result.getSendResultMessage());
                }
            } catch (RuntimeException e) {
                // The exception follows the three placeholder arguments, so SLF4J logs it with its
                // stack trace instead of filling a placeholder.
                LOGGER.error("Error sending CNS notification to [{}] for alert [{}] on database [{}]", contact.getName(),
                        context.getAlert().getDefinition().getName(), context.getDatabaseInstance().getName(), e);
            }
        }
    }
}
