package com.telletix.dpa.notification.email;

import com.telletix.dpa.notification.service.model.NotificationSendResult;

import org.jetbrains.annotations.NotNull;

/**
 * Sends e-mails through the configured mail server.
 */
public interface EmailService {

    /**
     * Sends the message and tells whether the mail server took it; a failure is returned, not
     * thrown.
     */
    @NotNull
    NotificationSendResult sendEmail(@NotNull EmailMessage emailMessage);
}
