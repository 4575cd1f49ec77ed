package com.zaltadex.iwc.rest.internal.novawizards.domain;

import java.util.Set;

/**
 * Response for database validation; displayName comes from the validation result and the other
 * fields from the extractor functions applied to the validated properties.
 */
public class DatabaseValidationResponseDto {

    private final String displayName;
    private final boolean agListener;
    private final boolean multitenant;
    private final boolean rac;
    /**
     * The set is stored and returned as passed in, with no copy made.
     */
    private final Set<String> racNodes;

    public DatabaseValidationResponseDto(String displayName, boolean agListener, boolean multitenant,
                                         boolean rac, Set<String> racNodes) {
        this.displayName = displayName;
        this.agListener = agListener;
        // Assigned in a different order than the constructor takes them; the multitenant and rac
        // arguments sit next to each other with the same type, so swapping them at the call site
        // would not be caught by the compiler.
        this.rac = rac;
        this.multitenant = multitenant;
        this.racNodes = racNodes;
    }

    /**
     * Gets display name.
     *
     * @return the display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Is AG listener boolean.
     *
     * @return the boolean
     */
    public boolean isAgListener() {
        return agListener;
    }

    /**
     * Is rac boolean.
     *
     * @return the boolean
     */
    public boolean isRac() {
        return rac;
    }

    /**
     * Is multitenant boolean.
     *
     * @return the boolean
     */
    public boolean isMultitenant() {
        return multitenant;
    }

    /**
     * Gets rac nodes.
     *
     * @return the rac nodes
     */
    public Set<String> getRacNodes() {
        return racNodes;
    }

    @Override
    public String toString() {
        return "DatabaseValidationResponseDto{" +
                "displayName='" + displayName + '\'' +
                ", agListener=" + agListener +
                ", multitenant=" + multitenant +
                ", rac=" + rac +
                ", racNodes=" + racNodes +
                '}';
    }
}
