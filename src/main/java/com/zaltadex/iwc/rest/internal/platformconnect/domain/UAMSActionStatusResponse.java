/*
 * Reports the status, id and message of a UAMS client action. Each of the three is left out of the
 * JSON when null, and the no-argument constructor leaves all three null.
 */
package com.zaltadex.iwc.rest.internal.platformconnect.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

/**
 * The class that holds information about status of UAMS action
 */
public class UAMSActionStatusResponse {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private UAMSClientActionStatus status;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private UUID id;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String message;

    public UAMSActionStatusResponse() {
    }

    /**
     * Takes the values as given. Any argument may be null, and that value is then omitted from the
     * output.
     */
    public UAMSActionStatusResponse(UAMSClientActionStatus status, UUID id, String message) {
        this.status = status;
        this.id = id;
        this.message = message;
    }

    public UUID getId() {
        return id;
    }

    public UAMSClientActionStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
