package com.telletix.dpa.plugin.platformconnect.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer of the account service to an account creation; error is set when it failed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SWOAccountCreateResponse {

    /**
     * Status set locally when no usable answer came; statuses sent by the service pass through
     * unchanged.
     */
    static final String FAILED = "FAILED";

    private final String status;
    private final String error;
    private final String orgId;

    /**
     * Missing properties come in as null; status and error hold whatever the service sent.
     */
    @JsonCreator
    public SWOAccountCreateResponse(@JsonProperty("status") String status, @JsonProperty("error") String error,
                                    @JsonProperty("orgId") String orgId) {
        this.status = status;
        this.error = error;
        this.orgId = orgId;
    }

    /**
     * A failed creation with the reason.
     */
    public static SWOAccountCreateResponse failed(String error) {
        // orgId stays null, so a failed response never leads to a stored organization id.
        return new SWOAccountCreateResponse(FAILED, error, null);
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    /**
     * Id of the organization of the new account, when the service gives one.
     */
    public String getOrgId() {
        return orgId;
    }
}
