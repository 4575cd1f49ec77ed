package com.telletix.dpa.notification.service.model;

/**
 * Outcome of sending one notification.
 */
public enum NotificationSendResultType {
    OK,
    /**
     * Any failure, whatever its cause; the reason, if any, is in the result's message.
     */
    ERROR
}
