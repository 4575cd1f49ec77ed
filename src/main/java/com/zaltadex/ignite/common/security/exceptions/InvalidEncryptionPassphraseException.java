package com.zaltadex.ignite.common.security.exceptions;

/**
 * A passphrase does not meet the passphrase requirements.
 */
public class InvalidEncryptionPassphraseException extends Exception
{
    private static final long serialVersionUID = 8264904727215637016L;

    /**
     * Checked, unlike SecurityInitializationException, so each caller that sets a passphrase has
     * to handle a rejected one.
     */
    public InvalidEncryptionPassphraseException(String message)
    {
        super(message);
    }
}
