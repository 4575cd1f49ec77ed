/*
 * Reports an existing SWO tenant's organisation id. NON_EMPTY on the field drops orgId from the
 * JSON when it is null or an empty string.
 */
package com.zaltadex.iwc.rest.internal.platformconnect.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * For handling existing SWO tenant response
 *
 */

public class SWOTenantResponse {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String orgId;

    public SWOTenantResponse() {
    }

    public SWOTenantResponse(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgId() {
        return orgId;
    }
}
