/*
 * Initialization failure that carries its cause and a message naming the settings tried. For a key
 * size of 100 the message reads "Error initializing default password-based encryptor with 100-bit
 * key", followed by the cause in brackets when one is given.
 */
package com.zaltadex.ignite.common.crypto.encryptors.pbe;

import com.zaltadex.ignite.common.crypto.exceptions.CryptographicInitializationException;

public class PBEInitializationException extends CryptographicInitializationException {

    private static final long serialVersionUID = 1487934298444523222L;

    public PBEInitializationException(Throwable cause, int keySize) {
        super("Error initializing default password-based encryptor with " + keySize
                + "-bit key" + (cause != null ? " [" + cause + "]" : ""), cause);
    }

    public PBEInitializationException(Throwable cause, String provider, String algorithm) {
        super("Error initializing JCE provider password-based encryptor using " + " provider " + provider + " and algorithm " + algorithm
                + (cause != null ? " [" + cause + "]" : ""), cause);
    }
}
