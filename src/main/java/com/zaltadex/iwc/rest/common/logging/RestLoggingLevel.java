/*
 * Three verbosity tiers for REST logging: INFO logs only request and response lines, DEBUG adds
 * bodies, and TRACE adds bodies and headers.
 */
package com.zaltadex.iwc.rest.common.logging;

public enum RestLoggingLevel {
    INFO(false, false),
    DEBUG(true, false),
    TRACE(true, true);

    private final boolean logBody;
    private final boolean logHeaders;

    /**
     * Arguments are in the order body, then headers.
     */
    RestLoggingLevel(boolean logBody, boolean logHeaders) {
        this.logBody = logBody;
        this.logHeaders = logHeaders;
    }

    public boolean logBody() {
        return logBody;
    }

    public boolean logHeaders() {
        return logHeaders;
    }
}
