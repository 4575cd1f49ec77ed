package com.zaltadex.ignite.common.crypto.exceptions;

/**
 * A cipher, key or provider could not be set up.
 */
public class CryptographicInitializationException extends Exception {

    /**
     * A fixed id keeps serialized instances readable after changes to the class.
     */
    private static final long serialVersionUID = 4472081337316427851L;

    public CryptographicInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
