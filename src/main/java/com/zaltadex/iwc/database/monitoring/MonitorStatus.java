package com.zaltadex.iwc.database.monitoring;

import java.util.Arrays;

/**
 * Possible states for a monitor.
 */
public enum MonitorStatus {

    /**
     * Ids and descriptions are looked up by value, so changing either changes how stored or parsed
     * statuses map to constants.
     */
    RUNNING(0, "Monitor Running"), //
    STOPPED(1, "Monitor Stopped"), //
    START_PENDING(2, "Monitor Start Pending"), //
    STOP_PENDING(3, "Monitor Stop Pending"), //
    DISABLED(4, "Monitor Disabled"), //
    BLACKED_OUT(5, "Monitor in Blackout Period"), //
    START_NO_LICENSE(6, "Monitor Start No License"), //
    STOP_NO_LICENSE(7, "Monitor Stop No License");

    private final int id;
    private final String desc;

    private MonitorStatus(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    /**
     * Gets the enum of the monitor status from the specified description.
     * 
     * @param description the description of the monitor status.
     * @return the corresponding monitor status, or <code>null</code> if not found or if the
     *         specified value is null.
     */
    public static MonitorStatus fromString(String description) {
        // Case-insensitive match on the description, not on the constant name; "monitor running"
        // gives RUNNING. A null argument never matches, so the result is null.
        return Arrays.stream(MonitorStatus.values()) //
            .filter(v -> v.desc.equalsIgnoreCase(description)) //
            .findFirst() //
            .orElse(null);
    }

    /**
     * Gets the status of the monitor as an integer.
     * 
     * @return the status of the monitor as an integer.
     */
    public int toInt() {
        return this.id;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Gets the monitor status description.
     * 
     * @return the monitor status description.
     */
    @Override
    public String toString() {
        return this.desc;
    }
}
