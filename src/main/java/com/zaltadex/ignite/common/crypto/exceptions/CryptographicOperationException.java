package com.zaltadex.ignite.common.crypto.exceptions;

/**
 * An encryption or decryption failed; the cause holds the underlying error.
 */
public class CryptographicOperationException extends Exception {

    private static final long serialVersionUID = -6153190409728470173L;

    /**
     * The message is taken from the cause's toString, as Throwable does when only a cause is
     * given.
     */
    public CryptographicOperationException(Throwable cause) {
        super(cause);
    }
}
