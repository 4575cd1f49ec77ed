/*
 * Turns a contact test into a one-recipient plain-text e-mail and hands it to the EmailService,
 * returning that service's result unchanged.
 */
package com.telletix.dpa.notification.email.service;

import com.telletix.dpa.contact.management.email.domain.EmailContact;
import com.telletix.dpa.notification.email.EmailMessage;
import com.telletix.dpa.notification.email.EmailService;
import com.telletix.dpa.notification.service.model.NotificationSendResult;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notifies e-mail contacts through the {@link EmailService}.
 */
public class EmailNotificationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailNotificationService.class);

    static final String TEST_SUBJECT = "DPA Contact Test";

    @NotNull
    private final EmailService emailService;

    public EmailNotificationService(@NotNull EmailService emailService) {
        this.emailService = emailService;
    }

    /**
     * Sends a test e-mail to the contact's address.
     */
    @NotNull
    public NotificationSendResult testService(@NotNull EmailContact contact) {
        LOGGER.debug("Sending test e-mail to {}", contact);
        // Only the recipient, subject and text are set, so the message has no HTML body, no sender
        // of its own, NORMAL priority and a new correlation id; the contact's name is embedded in
        // the text.
        EmailMessage message = EmailMessage.builder()
                .to(contact.getEmail())
                .subject(TEST_SUBJECT)
                .text("This email was sent from DPA as a test of the contact [" + contact.getName() + "].")
                .build();
        return emailService.sendEmail(message);
    }
}
