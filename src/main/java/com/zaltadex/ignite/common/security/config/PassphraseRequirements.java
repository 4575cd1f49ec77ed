package com.zaltadex.ignite.common.security.config;

import com.zaltadex.ignite.common.security.exceptions.InvalidEncryptionPassphraseException;

/**
 * The rules a user-defined encryption passphrase must meet.
 */
public class PassphraseRequirements
{
    private static final int MINIMUM_LENGTH = 8;

    public int getMinimumLength()
    {
        return MINIMUM_LENGTH;
    }

    /**
     * @throws InvalidEncryptionPassphraseException when the passphrase is empty or shorter than
     * the minimum length
     */
    public void validatePassphrase(String passphrase)
        throws InvalidEncryptionPassphraseException
    {
        // Null and empty get their own message, checked before the length rule.
        if (passphrase == null || passphrase.isEmpty())
        {
            throw new InvalidEncryptionPassphraseException("The encryption passphrase is empty.");
        }
        // Length counts UTF-16 chars, so a character outside the BMP counts as two. Exactly 8
        // chars passes and 7 fails.
        if (passphrase.length() < MINIMUM_LENGTH)
        {
            throw new InvalidEncryptionPassphraseException(
                "The encryption passphrase must be at least " + MINIMUM_LENGTH + " characters long.");
        }
    }
}
