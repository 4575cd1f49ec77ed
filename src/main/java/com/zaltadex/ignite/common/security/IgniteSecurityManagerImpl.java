/*
 * Changes the installation's encryption scheme. updateEncryptionScheme reads and decrypts the
 * current passphrase through the shared SecurityService, checks the request, then builds and
 * round-trip tests a new password encryptor before taking any lock. Under the write lock it hands
 * that encryptor to the EncryptionUpdateHandler and only then installs the new SecurityProperties
 * in the service. All three collaborators come in through setters and must be set before an update
 * runs. Errors other than CryptographicConfigurationException are logged and rethrown wrapped in
 * one, and the cache eviction on the method clears both credential caches only when the update
 * returns normally.
 */
package com.zaltadex.ignite.common.security;

import com.zaltadex.ignite.common.crypto.encryptors.Encryptor;
import com.zaltadex.ignite.common.crypto.utils.CodecUtils;
import com.zaltadex.ignite.common.security.config.EncryptionType;
import com.zaltadex.ignite.common.security.config.EncryptionUpdateHandler;
import com.zaltadex.ignite.common.security.domain.EncryptionProperties;
import com.zaltadex.ignite.common.security.domain.SecurityProperties;
import com.zaltadex.ignite.common.security.exceptions.CryptographicConfigurationException;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;

public class IgniteSecurityManagerImpl
    implements IgniteSecurityManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(IgniteSecurityManagerImpl.class);

    private SecurityService securityService;
    private EncryptionUpdateHandler encryptionUpdater;
    /**
     * Write half of a caller-supplied ReadWriteLock; holding it while the handler runs keeps out
     * anyone holding the read half until the new scheme is fully installed.
     */
    private Lock securityUpdateWriteLock;

    public void setSecurityService(SecurityService securityService)
    {
        this.securityService = securityService;
    }

    public void setEncryptorUpdater(EncryptionUpdateHandler encryptionUpdater)
    {
        this.encryptionUpdater = encryptionUpdater;
    }

    /**
     * Only the write lock is kept here; the read lock of the same ReadWriteLock stays with
     * whatever other code was given it.
     */
    public void setSecurityUpdateLock(ReadWriteLock readWriteLock)
    {
        this.securityUpdateWriteLock = readWriteLock.writeLock();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    @CacheEvict(cacheNames = {"condCredentialsCache", "convCredentialsCache"}, allEntries = true)
    public void updateEncryptionScheme(EncryptionProperties encryptionProperties)
        throws CryptographicConfigurationException
    {
        try
        {
            // Taken before anything changes, because setCurrentSecurityProperties near the end
            // replaces the state this reads; it records whether the scheme being replaced is
            // DEFAULT and is passed to the handler.
            boolean configWillUseDB = securityService.getCurrentEncryptionType() == EncryptionType.DEFAULT;
            // Null under DEFAULT, otherwise the stored passphrase decrypted; since this runs
            // before any check, a stored passphrase that cannot be decrypted aborts the update.
            String oldPassphrase = getCurrentPassphrase();
            EncryptionType type = encryptionProperties.getType();
            if (type == null)
            {
                throw new IllegalArgumentException("EncryptionType cannot be null");
            }
            // DEFAULT can only be left, never chosen as the target scheme.
            if (type == EncryptionType.DEFAULT)
            {
                throw new UnsupportedOperationException("Cannot update encryption scheme to type DEFAULT");
            }

            // The service returns false under DEFAULT or when the disabling system property is
            // "true"; otherwise the caller must supply the current passphrase.
            if (securityService.isPassphraseRequiredForUpdate())
            {
                String currentPassphrase = encryptionProperties.getCurrentPassphrase();
                if (StringUtils.isEmpty(currentPassphrase))
                {
                    throw new IllegalArgumentException("Current passphrase required for encryption scheme update not provided.");
                }

                // A mismatch throws CryptographicConfigurationException, which the first catch
                // below rethrows unwrapped.
                validatePassphraseAgainstExisting(currentPassphrase, oldPassphrase);
            }

            // Chooses the passphrase for the new scheme. A supplied one is checked against the
            // passphrase requirements, a missing one is refused under DEFAULT because there is
            // nothing to reuse, and otherwise the old one is kept. Example: current scheme not
            // DEFAULT with passphrase "abc" and an empty request passphrase gives passphrase =
            // "abc".
            String passphrase = encryptionProperties.getPassphrase();
            if (StringUtils.hasText(passphrase))
            {
                securityService.validateEncryptionPassphrase(passphrase);
            }
            else if (securityService.getCurrentEncryptionType() == EncryptionType.DEFAULT)
            {
                throw new IllegalArgumentException("Passphrase required when upgrading encryption scheme.");
            }
            else
            {
                // Reuse the current passphrase for the new scheme
                passphrase = oldPassphrase;
            }

            // CUSTOM needs a further check: non-empty provider and algorithm names, the passphrase
            // requirements again, and an encrypt/decrypt round trip with that provider and
            // algorithm.
            if (type == EncryptionType.CUSTOM)
            {
                securityService.validateJCEProviderAndAlgorithm(
                    encryptionProperties.getProviderName(),
                    encryptionProperties.getPbeAlgorithm(),
                    passphrase
                );
            }

            // Set common properties
            String encryptedPassphrase = securityService.getPassphraseEncryptor().encryptString(passphrase);
            // The passphrase is stored encrypted under the passphrase encryptor, together with an
            // HMAC of it; SecurityInitializer later recomputes that HMAC at start-up to check the
            // decrypted passphrase.
            String testString = securityService.generateTestStringHMAC(passphrase);
            final SecurityProperties securityProperties = new SecurityProperties();
            securityProperties.setEncryptionType(type);
            securityProperties.setEncryptedPassphrase(encryptedPassphrase);
            securityProperties.setPassphraseValidationString(testString);
            // Provider and algorithm are copied for every type, but buildPasswordEncryptor only
            // reads them for CUSTOM.
            securityProperties.setCustomProviderName(encryptionProperties.getProviderName());
            securityProperties.setCustomAlgorithmName(encryptionProperties.getPbeAlgorithm());
            // The timestamp stays as it was only when the passphrase is unchanged, so a scheme
            // change that reuses the passphrase does not reset its age; a new passphrase, or a
            // missing stored timestamp, gets the current time.
            long passphraseTimestamp = System.currentTimeMillis();
            if (oldPassphrase != null &&
                oldPassphrase.equals(passphrase))
            {
                Long timestamp = securityService.getPassphraseTimestamp();
                if (timestamp != null)
                {
                    passphraseTimestamp = timestamp;
                }
            }
            securityProperties.setPassphraseTimestamp(passphraseTimestamp);

            // Built and tested before the lock is taken, so a failure here leaves the current
            // scheme untouched and never blocks readers.
            Encryptor encryptor = securityService.buildPasswordEncryptor(
                securityProperties.getEncryptionType(),
                securityProperties.getCustomProviderName(),
                securityProperties.getCustomAlgorithmName(),
                CodecUtils.getBytesFromString(passphrase)
            );
            securityService.testEncryptor(encryptor);

            // Hold the write lock so the encryption scheme cannot change while the update runs
            securityUpdateWriteLock.lock();
            try
            {
                LOGGER.info(
                    "Updating Ignite encryption scheme [old={}, new={}]",
                    securityService.getCurrentEncryptionType(),
                    type
                );
                // The new properties are installed only after the handler returns, so if it
                // throws, the service still reports the old scheme.
                encryptionUpdater.runUpdate(encryptor, securityProperties, configWillUseDB);
                securityService.setCurrentSecurityProperties(securityProperties);
                String logMessage = "Encryption scheme updated to " + encryptionProperties.getType();
                if (encryptionProperties.getType() == EncryptionType.CUSTOM)
                {
                    logMessage = logMessage +
                        " [providerName=" + encryptionProperties.getProviderName() +
                        ", algorithmName=" + encryptionProperties.getPbeAlgorithm() + "]";
                }
                LOGGER.info(logMessage);
            }
            finally
            {
                // Released in finally so a failing handler cannot leave the write lock held.
                securityUpdateWriteLock.unlock();
            }
        }
        catch (CryptographicConfigurationException e)
        {
            // Logged at warn with toString only, so no stack trace; the exception goes up
            // unchanged.
            LOGGER.warn("Validation error when attempting to upgrade encryption scheme: {}", e.toString());
            throw e;
        }
        catch (Exception e)
        {
            // Reached by every other failure, including the IllegalArgumentException and
            // UnsupportedOperationException thrown above; only type, provider and algorithm are
            // logged, never the passphrase.
            LOGGER.error(
                "Error updating encryption scheme [type={}, providerName={}, algorithmName={}]",
                encryptionProperties.getType(),
                encryptionProperties.getProviderName(),
                encryptionProperties.getPbeAlgorithm(),
                e
            );

            throw new CryptographicConfigurationException(
                "Error updating the encryption scheme [" + e.getMessage() + "]",
                e
            );
        }
    }

    /**
     * Returns null for DEFAULT, otherwise decrypts the stored encrypted passphrase with the
     * passphrase encryptor; decryption errors propagate to the caller.
     */
    private String getCurrentPassphrase()
        throws Exception
    {
        if (securityService.getCurrentEncryptionType() == EncryptionType.DEFAULT)
        {
            return null;
        }
        Encryptor encryptor = securityService.getPassphraseEncryptor();
        return encryptor.decryptString(securityService.getEncryptedPassphrase());
    }

    /**
     * Rejects an empty passphrase, accepts anything under DEFAULT, and otherwise requires an
     * exact, case-sensitive match with the current passphrase.
     */
    private void validatePassphraseAgainstExisting(String newPassphrase, String oldPassphrase)
        throws Exception
    {
        if (StringUtils.isEmpty(newPassphrase))
        {
            throw new IllegalArgumentException("Test passphrase is empty.");
        }

        if (securityService.getCurrentEncryptionType() == EncryptionType.DEFAULT)
        {
            // No existing passphrase to compare against under the DEFAULT scheme
            return;
        }

        if (!newPassphrase.equals(oldPassphrase))
        {
            throw new CryptographicConfigurationException(
                "The passphrase provided does not match the current passphrase. " +
                    "The current passphrase is required before the encryption scheme can be updated."
            );
        }
    }
}
