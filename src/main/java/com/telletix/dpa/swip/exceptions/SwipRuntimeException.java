package com.telletix.dpa.swip.exceptions;

/**
 * Runtime exception class for basic runtime issues with SWIP.
 *
 */
public class SwipRuntimeException extends RuntimeException {

    /**
     * Unchecked, so it can pass through lambdas and interfaces that do not declare checked
     * exceptions.
     */
    private static final long serialVersionUID = 4948881426648482163L;

    /**
     * Creates {@code SwipRuntimeException} instance with message.
     *
     * @param message Descriptive message.
     */
    public SwipRuntimeException(String message) {
        // Only the message is kept; there is no cause.
        super(message);
    }

    /**
     * Creates {@code SwipRuntimeException} instance with message and cause exception.
     *
     * @param message Descriptive message.
     * @param cause   Exception causing this {@code SwipRuntimeException}.
     */
    public SwipRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates {@code SwipRuntimeException} instance with cause exception.
     *
     * @param cause Exception causing this {@code SwipRuntimeException}.
     */
    public SwipRuntimeException(Throwable cause) {
        super(cause);
    }

}
