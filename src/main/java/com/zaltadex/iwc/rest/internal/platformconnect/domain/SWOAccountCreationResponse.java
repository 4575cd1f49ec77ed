package com.zaltadex.iwc.rest.internal.platformconnect.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Result of creating an account on the observability platform: its status and, on failure, the
 * error. Null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SWOAccountCreationResponse {

    private final String status;
    /**
     * Pass a null error on success to leave it out of the JSON; a null status is left out too.
     */
    private final String error;

    public SWOAccountCreationResponse(final String status, final String error) {
        this.status = status;
        this.error = error;
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }
}
