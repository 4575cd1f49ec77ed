package com.telletix.dpa.swip.exceptions;

/**
 * Exception class for configuration related sitations.
 *
 */
public class SwipConfigurationException extends Exception {

    /**
     * This value is the same as the one in SwipServiceException; each class is serialized
     * separately, so the match has no effect.
     */
    private static final long serialVersionUID = 2743379405251233203L;

    /**
     * Creates {@code SwipConfigurationException} instance with message.
     *
     * @param message Descriptive message.
     */
    public SwipConfigurationException(String message) {
        // Checked exception, so configuration failures must be declared or handled by the caller,
        // unlike SwipRuntimeException.
        super(message);
    }

    /**
     * Creates {@code SwipConfigurationException} instance with message and cause exception.
     *
     * @param message Descriptive message.
     * @param cause   Exception causing this {@code SwipConfigurationException}.
     */
    public SwipConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates {@code SwipConfigurationException} instance with cause exception.
     *
     * @param cause Exception causing this {@code SwipConfigurationException}.
     */
    public SwipConfigurationException(Throwable cause) {
        super(cause);
    }

}
