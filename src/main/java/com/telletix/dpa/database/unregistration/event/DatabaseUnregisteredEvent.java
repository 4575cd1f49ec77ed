/*
 * Immutable, serializable event carrying only the id of the unregistered database; toString shows
 * it, as in DatabaseUnregisteredEvent{databaseId=42}.
 */
package com.telletix.dpa.database.unregistration.event;

import java.io.Serializable;

/**
 * Published once a monitored database has been unregistered.
 */
public class DatabaseUnregisteredEvent implements Serializable {

    /**
     * A fixed value lets serialized events be read back after compatible changes to the class;
     * changing it makes earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = -2206543271393482431L;

    private final int databaseId;

    public DatabaseUnregisteredEvent(final int databaseId) {
        this.databaseId = databaseId;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    @Override
    public String toString() {
        return "DatabaseUnregisteredEvent{databaseId=" + databaseId + '}';
    }
}
