/*
 * Names what a connection is for, giving each kind a fixed numeric id and a display label.
 * toString returns the label. The constructor takes the label before the id, the reverse order of
 * ConnectionFailureReason.
 */
package com.zaltadex.ignite.common.jdbc.connection;

public enum ConnectionTarget {
    MONITORED_DATABASE("Monitored Database", 0),
    REPOSITORY("Repository", 1),
    DATABASE("Database", 2);

    private final int id;
    private final String description;

    ConnectionTarget(String description, int id) {
        this.description = description;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int toInt() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
