/*
 * Encodes and checks passwords with a configured Encryptor, falling back to Base64 whenever the
 * encryptor raises a CryptographicOperationException. matches decrypts the stored value the same
 * way decodePassword does, compares the result with the clear text, and turns a mismatch into an
 * exception instead of a false result.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.ignite.common.crypto.encryptors.Encryptor;
import com.zaltadex.ignite.common.crypto.exceptions.CryptographicOperationException;
import com.zaltadex.ignite.common.crypto.utils.CodecUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.crypto.password.PasswordEncoder;

public class IgnitePasswordEncoder implements PasswordEncoder {
    private static final Logger LOGGER = LoggerFactory.getLogger(IgnitePasswordEncoder.class);

    /**
     * Used by every method without a null check, so it must be set before any password is handled.
     */
    private Encryptor passwordEncryptor;

    public void setPasswordEncryptor(final Encryptor passwordEncryptor) {
        this.passwordEncryptor = passwordEncryptor;
    }

    /**
     * Decrypt password.
     *
     * @param password password to be decrypted.
     * @return decrypted password
     */
    public String decodePassword(final String password) {
        String decryptedPassword = null;
        try {
            decryptedPassword = passwordEncryptor.decryptString(password);
        } catch (final CryptographicOperationException ex) {
            // Only CryptographicOperationException triggers the Base64 fallback; any other
            // exception from the encryptor propagates.
            decryptedPassword = CodecUtils.base64ToString(password);
        }
        return decryptedPassword;
    }

    @Override
    public String encode(final CharSequence clearPassword) {
        if (clearPassword != null) {
            String password = null;
            try {
                password = passwordEncryptor.encryptString(clearPassword.toString());
            } catch (final CryptographicOperationException ex) {
                password = CodecUtils.stringToBase64(clearPassword.toString());
            }

            return password;
        }
        return null;
    }

    @Override
    public boolean matches(final CharSequence clearPassword, final String encodedPassword) {
        char[] repoPassword;
        try {
            repoPassword = passwordEncryptor.decryptString(encodedPassword).toCharArray();
        } catch (final CryptographicOperationException ex) {
            repoPassword = CodecUtils.base64ToString(encodedPassword).toCharArray();
        }

        // String.valueOf on the char array never yields null, so a null clear password never
        // matches.
        final boolean isPasswordValid = String.valueOf(repoPassword)
                .equals(clearPassword == null ? null : clearPassword.toString());

        // Logs only whether a stored value was supplied, never the value itself.
        LOGGER.debug("Found user={}", encodedPassword != null);
        LOGGER.debug("Is password valid={}", isPasswordValid);
        // A mismatch against a stored value throws BadCredentialsException, with
        // InvalidPasswordException as its cause. false is returned only when encodedPassword is
        // null and the check reaches this point.
        if (!isPasswordValid && encodedPassword != null) {
            final InvalidPasswordException invalidPasswordException
                    = new InvalidPasswordException("Invalid password for user.");
            throw new BadCredentialsException(invalidPasswordException.getMessage(), invalidPasswordException);
        } else {
            return isPasswordValid;
        }
    }
}
