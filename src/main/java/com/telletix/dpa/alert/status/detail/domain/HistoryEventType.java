package com.telletix.dpa.alert.status.detail.domain;

/**
 * Kind of an entry in the event history of an alert on a database.
 */
public enum HistoryEventType {
    /**
     * Each event class returns only its own constant: StatusEvent gives STATUS, and
     * AcknowledgeEvent gives ACKNOWLEDGE.
     */
    STATUS,
    ACKNOWLEDGE
}
