/*
 * Stand-in for the maker's information-service data library class of the same name (no registry
 * serves it): identifies the system whose data the information service serves.
 */
package com.telletix.data.addons;

public class DataProviderInfo {

    /** The system identifier; set by initialize. */
    protected String identifier;

    /**
     * Determines the identifier; called by the information service when it starts.
     */
    public void initialize() {
    }

    public String getIdentifier() {
        return identifier;
    }
}
