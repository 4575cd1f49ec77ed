package com.telletix.dpa.plugin.platformconnect.domain;

/**
 * Data of an onboarding to Platform Connect; a null field leaves the stored value unchanged.
 */
public class PlatformConnectOnboardCreate {

    private final String cloudProviderId;
    private final String ingestionToken;
    private final String otelEndpoint;

    /**
     * No checks: updatePCOnboardInfo skips only null fields, so an empty string still overwrites
     * the stored value.
     */
    public PlatformConnectOnboardCreate(String cloudProviderId, String ingestionToken, String otelEndpoint) {
        this.cloudProviderId = cloudProviderId;
        this.ingestionToken = ingestionToken;
        this.otelEndpoint = otelEndpoint;
    }

    /**
     * The data center (region) of the account.
     */
    public String getCloudProviderId() {
        return cloudProviderId;
    }

    /**
     * Sent as the credential with requests to the Platform Connect server.
     */
    public String getIngestionToken() {
        return ingestionToken;
    }

    /**
     * Together with the data center, used to build the server address.
     */
    public String getOtelEndpoint() {
        return otelEndpoint;
    }

    @Override
    public String toString() {
        // the token is left out of logs
        return "PlatformConnectOnboardCreate{cloudProviderId='" + cloudProviderId + "', otelEndpoint='" + otelEndpoint + "'}";
    }
}
