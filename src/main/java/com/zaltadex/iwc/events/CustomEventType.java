package com.zaltadex.iwc.events;

import java.util.Arrays;

/**
 * An enumeration of the custom event types.
 * 
 * 
 */
public enum CustomEventType {

    /**
     * The first value of each constant is its database code; CUSTOM is also the fallback for codes
     * that do not match.
     */
    CUSTOM ("C", "Custom"),
    PDB ("P", "PDB move"),
    IDLE ("I", "Idle Blocker"),
    AG_FAILOVER ("F", "AG Failover"),
    API ("A", "API"),
    SETTINGS ("S", "Change in database settings");
    
    private final String dbType;
    private final String description;
    
    /**
     * Creates a new custom event type
     *
     * @param dbType the database type value that corresponds to this event type
     * @param description the description for this custom event type
     */
    private CustomEventType(String dbType, String description) {
        this.dbType = dbType;
        this.description = description;
    }

    public String getDbType() {
        return dbType;
    }

    public String getDescription() {
        return description;
    }
    
    /**
     * Codes that are unknown or null map to CUSTOM instead of failing; the match is exact and case
     * sensitive.
     */
    public static CustomEventType findByDbType(String dbType) {
        return Arrays.stream(values())
                .filter(type -> type.getDbType().equals(dbType))
                .findFirst()
                .orElse(CUSTOM);
    }
}
