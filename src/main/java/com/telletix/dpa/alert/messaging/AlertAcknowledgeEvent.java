package com.telletix.dpa.alert.messaging;

import com.telletix.dpa.alert.domain.AcknowledgeDetail;
import com.telletix.dpa.alert.domain.AlertStatus;
import com.telletix.dpa.core.messaging.Event;

import org.jetbrains.annotations.NotNull;

/**
 * Published when an alert on a database is (un-)acknowledged, by a user or automatically.
 */
public class AlertAcknowledgeEvent implements Event {

    private static final long serialVersionUID = 6021848215936570211L;

    private final int alertId;
    private final int databaseId;
    /**
     * This is the status at the moment of the (un-)acknowledge, not the current one; a later run
     * may have changed it.
     */
    @NotNull
    private final AlertStatus status;
    /**
     * Carries who, when and which way. A null user in it means the change was automatic.
     */
    @NotNull
    private final AcknowledgeDetail acknowledgeDetail;

    /**
     * @param status the status of the alert when it was (un-)acknowledged
     */
    public AlertAcknowledgeEvent(int alertId, int databaseId, @NotNull AlertStatus status, @NotNull AcknowledgeDetail acknowledgeDetail) {
        this.alertId = alertId;
        this.databaseId = databaseId;
        this.status = status;
        this.acknowledgeDetail = acknowledgeDetail;
    }

    @Override
    public String toString() {
        return "AlertAcknowledgeEvent{" +
                "alertId=" + alertId +
                ", databaseId=" + databaseId +
                ", status=" + status +
                ", acknowledgeDetail=" + acknowledgeDetail +
                '}';
    }
}
