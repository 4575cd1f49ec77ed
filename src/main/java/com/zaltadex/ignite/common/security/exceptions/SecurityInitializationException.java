package com.zaltadex.ignite.common.security.exceptions;

/**
 * Security could not be initialized at startup. Unchecked, as it is thrown from helpers that
 * declare nothing.
 */
public class SecurityInitializationException extends RuntimeException
{
    private static final long serialVersionUID = -1935447281720465312L;

    public SecurityInitializationException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so it stays reachable through getCause and shows
     * in stack traces.
     */
    public SecurityInitializationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
