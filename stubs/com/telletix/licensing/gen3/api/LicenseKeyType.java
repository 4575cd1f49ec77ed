/*
 * Stand-in for the maker's licensing client library (no registry serves it): the kind of a licence
 * key.
 */
package com.telletix.licensing.gen3.api;

public enum LicenseKeyType {
    COMMERCIAL("Commercial"),
    EVALUATION("Evaluation"),
    TEMPORARY("Temporary");

    private final String type;

    LicenseKeyType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
