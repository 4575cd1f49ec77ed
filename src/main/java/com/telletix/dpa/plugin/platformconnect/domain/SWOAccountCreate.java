/*
 * Immutable holder of an account request. Jackson writes it through its getters, so each getter
 * name gives a JSON field name, e.g. getLicence gives "licence" and getSubmission gives a nested
 * object.
 */
package com.telletix.dpa.plugin.platformconnect.domain;

/**
 * A request to create a Platform Connect account; it is sent to the account service as JSON.
 */
public class SWOAccountCreate {

    /**
     * Written as a nested object built from the Submission getters.
     */
    private final Submission submission;
    private final LicenseInfo licence;
    private final String region;
    private final String provider;
    private final String operationId;

    public SWOAccountCreate(Submission submission, LicenseInfo licence, String region, String provider, String operationId) {
        this.submission = submission;
        this.licence = licence;
        this.region = region;
        this.provider = provider;
        this.operationId = operationId;
    }

    public Submission getSubmission() {
        return submission;
    }

    public LicenseInfo getLicence() {
        return licence;
    }

    public String getRegion() {
        return region;
    }

    public String getProvider() {
        return provider;
    }

    public String getOperationId() {
        return operationId;
    }
}
