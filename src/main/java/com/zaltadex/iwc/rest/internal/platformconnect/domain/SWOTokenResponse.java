package com.zaltadex.iwc.rest.internal.platformconnect.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The platform connect onboard token with whether it is valid and a message. A null token is
 * left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SWOTokenResponse {

    private final String token;
    /**
     * NON_NULL applies to every field, so a null valid or message is also left out, not only a
     * null token.
     */
    private final Boolean valid;
    private final String message;

    public SWOTokenResponse(final String token, final Boolean valid, final String message) {
        this.token = token;
        this.valid = valid;
        this.message = message;
    }

    public String getToken() {
        return token;
    }

    public Boolean getValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}
