/*
 * Runs security start-up. init registers BouncyCastle, loads the stored SecurityProperties and
 * hands them to SecurityService. For any scheme other than DEFAULT it decrypts and checks the
 * stored passphrase, builds a password encryptor from it, round-trip tests that encryptor and
 * registers its encryptString and decryptString methods with CodecRegistry. Both setters must be
 * called before init. A failed provider registration is only logged; every later failure leaves
 * init as a SecurityInitializationException.
 */
package com.zaltadex.ignite.common.security;

import com.zaltadex.ignite.common.crypto.encryptors.Encryptor;
import com.zaltadex.ignite.common.crypto.utils.CodecUtils;
import com.zaltadex.ignite.common.security.config.EncryptionType;
import com.zaltadex.ignite.common.security.dao.SecurityPropertiesDao;
import com.zaltadex.ignite.common.security.domain.SecurityProperties;
import com.zaltadex.ignite.common.security.exceptions.SecurityInitializationException;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.utils.CodecRegistry;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityInitializer
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityInitializer.class);

    private SecurityService securityService;
    private SecurityPropertiesDao propertiesDao;

    public void setSecurityService(SecurityService securityService)
    {
        this.securityService = securityService;
    }

    public void setPropertiesDao(SecurityPropertiesDao propertiesDao)
    {
        this.propertiesDao = propertiesDao;
    }

    public void init()
        throws SecurityInitializationException
    {
        try
        {
            // The test-string HMAC parameters in SecurityServiceImpl name the "BC" provider, so
            // this registration must come first; the JCA returns -1 instead of throwing when the
            // provider is already installed.
            Security.addProvider(new BouncyCastleProvider());
        }
        catch (Exception e)
        {
            LOGGER.error("Error initializing BouncyCastle security provider", e);
        }

        try
        {
            final SecurityProperties securityProperties;
            try
            {
                securityProperties = propertiesDao.readProperties();
            }
            catch (Exception e)
            {
                throw new SecurityInitializationException("Error loading security properties file [error=" + e + "]", e);
            }

            // Set before the type check so the service holds properties even under DEFAULT;
            // without them getCurrentEncryptionType returns null.
            securityService.setCurrentSecurityProperties(securityProperties);
            if (securityProperties.getEncryptionType() != EncryptionType.DEFAULT)
            {
                // Called outside the inner try, so its SecurityInitializationException reaches the
                // outer catch and is rethrown unwrapped.
                byte[] password = validatePassphrase(securityProperties);

                try
                {
                    Encryptor ignitePasswordEncryptor = securityService.buildPasswordEncryptor(
                        securityProperties.getEncryptionType(),
                        securityProperties.getCustomProviderName(),
                        securityProperties.getCustomAlgorithmName(),
                        password
                    );
                    // Round-trip tested before registration so a broken encryptor never replaces
                    // the codec.
                    securityService.testEncryptor(ignitePasswordEncryptor);
                    // The methods are looked up reflectively on the encryptor's runtime class; a
                    // missing public method raises NoSuchMethodException, which the catch below
                    // wraps.
                    CodecRegistry.swapCustomCodec(
                        ignitePasswordEncryptor,
                        ignitePasswordEncryptor.getClass().getMethod("encryptString", String.class),
                        ignitePasswordEncryptor.getClass().getMethod("decryptString", String.class)
                    );
                }
                catch (Exception e)
                {
                    String message = "Error initializing Ignite password encryptor [error=" + e + "].";
                    throw new SecurityInitializationException(message, e);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error initializing Ignite security:", e);
            // Rethrown as is to avoid wrapping an already specific initialization error a second
            // time.
            if (e instanceof SecurityInitializationException)
            {
                throw (SecurityInitializationException) e;
            }

            String message = "Unexpected error initializing Ignite security [" + e + "].";
            throw new SecurityInitializationException(message, e);
        }
    }

    /**
     * Decrypts the stored passphrase and, when a validation string is stored, checks it by
     * recomputing the HMAC; the result is the passphrase as bytes for building the encryptor.
     */
    private byte[] validatePassphrase(SecurityProperties securityProperties)
    {
        final String encryptedPassphrase = securityProperties.getEncryptedPassphrase();
        if (StringUtils.isEmpty(encryptedPassphrase))
        {
            throw new SecurityInitializationException("No user-defined passphrase exists in security properties file");
        }

        final String passphrase;
        try
        {
            // Trimmed first, so whitespace around the stored value does not break Base64 decoding.
            passphrase = securityService.getPassphraseEncryptor().decryptString(encryptedPassphrase.trim());
        }
        catch (Exception e)
        {
            throw new SecurityInitializationException(
                "Error decrypting user-defined passphrase [error=" + e + "]",
                e
            );
        }

        String storedValidationString = securityProperties.getPassphraseValidationString();
        // With no stored validation string the HMAC check is skipped and the decrypted passphrase
        // is used unchecked.
        if (StringUtils.hasText(storedValidationString))
        {
            String newValidationString = null;
            try
            {
                // The two-argument overload reuses the salt held in the first 16 bytes of the
                // stored string, so the output matches only when the passphrase is the same.
                newValidationString = securityService.generateTestStringHMAC(passphrase, storedValidationString);
            }
            catch (Exception e)
            {
                throw new SecurityInitializationException(
                    "Error validating user-defined passphrase [error=" + e + "]",
                    e
                );
            }

            // Only the stored side is trimmed; the fresh value is compared exactly as generated.
            if (!storedValidationString.trim().equals(newValidationString))
            {
                throw new SecurityInitializationException("Passphrase validation failed authentication code test");
            }
        }

        return CodecUtils.getBytesFromString(passphrase);
    }
}
