/*
 * Carries the outcome of sending one notification as an immutable pair of a type and an optional
 * message, made only through the factory methods ok() and error().
 */
package com.telletix.dpa.notification.service.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Outcome of sending one notification, with the reason when it failed.
 */
public final class NotificationSendResult {

    /**
     * One shared instance serves every ok() call, so successful results are the same object.
     */
    private static final NotificationSendResult OK = new NotificationSendResult(NotificationSendResultType.OK, null);

    @NotNull
    private final NotificationSendResultType sendResultType;
    @Nullable
    private final String sendResultMessage;

    private NotificationSendResult(@NotNull NotificationSendResultType sendResultType, @Nullable String sendResultMessage) {
        this.sendResultType = sendResultType;
        this.sendResultMessage = sendResultMessage;
    }

    @NotNull
    public static NotificationSendResult ok() {
        return OK;
    }

    @NotNull
    public static NotificationSendResult error(@Nullable String message) {
        // Each call makes a new object; the message may be null, so check getSendResultType()
        // rather than the message to tell an error from success.
        return new NotificationSendResult(NotificationSendResultType.ERROR, message);
    }

    @NotNull
    public NotificationSendResultType getSendResultType() {
        return sendResultType;
    }

    /**
     * The reason of a failure; null when the notification was sent.
     */
    @Nullable
    public String getSendResultMessage() {
        return sendResultMessage;
    }

    @Override
    public String toString() {
        return "NotificationSendResult{type=" + sendResultType + ", message='" + sendResultMessage + "'}";
    }
}
