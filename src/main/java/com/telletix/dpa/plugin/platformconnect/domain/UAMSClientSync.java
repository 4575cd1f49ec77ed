package com.telletix.dpa.plugin.platformconnect.domain;

/**
 * A new ingestion token for the UAMS client and the onboarding.
 */
public class UAMSClientSync {

    /**
     * The new ingestion token, kept as given; null is not rejected.
     */
    private final String accessToken;

    public UAMSClientSync(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
