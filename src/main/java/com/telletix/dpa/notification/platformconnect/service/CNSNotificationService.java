package com.telletix.dpa.notification.platformconnect.service;

import com.telletix.dpa.alert.notification.model.AlertNotificationContext;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.notification.service.AlertNotificationText;
import com.telletix.dpa.notification.service.model.NotificationSendResult;
import com.telletix.dpa.plugin.platformconnect.cns.CNSDataExchangeService;
import com.telletix.dpa.plugin.platformconnect.domain.CNSChannel;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notifies CNS contacts, the channels of the Platform Connect notification service.
 */
public class CNSNotificationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CNSNotificationService.class);

    @NotNull
    private final CNSDataExchangeService cnsDataExchangeService;

    public CNSNotificationService(@NotNull CNSDataExchangeService cnsDataExchangeService) {
        this.cnsDataExchangeService = cnsDataExchangeService;
    }

    /**
     * The channels a CNS contact can be made for.
     */
    @NotNull
    public List<CNSChannel> getCNSChannels() {
        // Passed through on every call; nothing is cached here.
        return cnsDataExchangeService.getCNSChannels();
    }

    /**
     * Sends a test message to the contact's channel.
     */
    @NotNull
    public NotificationSendResult testService(@NotNull CNSContact contact) {
        LOGGER.debug("Sending test message to {}", contact);
        // The channel is picked by the contact's config id. The title and text are fixed apart
        // from the contact name.
        return cnsDataExchangeService.sendNotification(contact.getConfigId(), "DPA test notification",
                "This message was sent from DPA as a test of the contact [" + contact.getName() + "].");
    }

    /**
     * Sends the notification about an alert run to the contact's channel.
     */
    @NotNull
    public NotificationSendResult sendNotification(@NotNull CNSContact contact, @NotNull AlertNotificationContext context) {
        // The title and text are the same ones the webhook notifications use, both built by
        // AlertNotificationText.
        return cnsDataExchangeService.sendNotification(contact.getConfigId(), AlertNotificationText.getTitle(context),
                AlertNotificationText.getText(context));
    }
}
