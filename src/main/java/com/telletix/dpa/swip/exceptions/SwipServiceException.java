package com.telletix.dpa.swip.exceptions;

/**
 * Exception class for service related sitations.
 *
 */
public class SwipServiceException extends Exception {

    /**
     * Matches the value in SwipConfigurationException; the two classes are separate, so this is
     * harmless.
     */
    private static final long serialVersionUID = 2743379405251233203L;

    /**
     * Creates {@code SwipServiceException} instance with message.
     *
     * @param message Descriptive message.
     */
    public SwipServiceException(String message) {
        // Checked exception for service failures, kept apart from configuration errors so callers
        // can handle them differently.
        super(message);
    }

    /**
     * Creates {@code SwipServiceException} instance with message and cause exception.
     *
     * @param message Descriptive message.
     * @param cause   Exception causing this {@code SwipServiceException}.
     */
    public SwipServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates {@code SwipServiceException} instance with cause exception.
     *
     * @param cause Exception causing this {@code SwipServiceException}.
     */
    public SwipServiceException(Throwable cause) {
        super(cause);
    }

}
