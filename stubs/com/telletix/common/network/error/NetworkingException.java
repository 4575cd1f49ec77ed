/*
 * Stand-in for the maker's common library class of the same name (no registry serves it): a
 * network failure with its reason.
 */
package com.telletix.common.network.error;

import java.io.IOException;

public class NetworkingException extends IOException {

    private static final long serialVersionUID = 1L;

    public enum Reason {
        UNKNOWN_HOST,
        CONNECTION_REJECTED,
        CONNECTION_TIMEOUT,
        READ_TIMEOUT,
        CONNECTION_LOST,
        TLS_HANDSHAKE_FAILED,
        CERTIFICATE_NAME_VALIDATION_FAILED,
        CERTIFICATE_NOT_TRUSTED,
        CERTIFICATE_EXPIRED,
        CERTIFICATE_VALIDATION_FAILED,
        CERTIFICATE_REVOKED
    }

    private final Reason reason;

    public NetworkingException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
