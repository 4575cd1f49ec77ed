package com.telletix.dpa.credentials.domain;

/**
 * Credentials could not be read, stored or fetched from their provider. The error code, when
 * there is one, is the provider's own code for the failure.
 */
public class CredentialsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public CredentialsException(String message) {
        this(message, null, null);
    }

    public CredentialsException(String message, Throwable cause) {
        this(message, null, cause);
    }

    /**
     * Only subclasses can set the code; the public constructors always leave it null.
     */
    protected CredentialsException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
