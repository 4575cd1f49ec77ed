package com.telletix.dpa.plugin.platformconnect.domain;

/**
 * Whether an ingestion token is accepted by the Platform Connect service, with the reason.
 */
public class TokenStatus {

    private final boolean valid;
    private final String message;

    /**
     * Both values are kept as given; neither is checked, so the message may be null.
     */
    public TokenStatus(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}
