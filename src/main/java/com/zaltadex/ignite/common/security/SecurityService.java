package com.zaltadex.ignite.common.security;

import com.zaltadex.ignite.common.crypto.digest.DigestParameters;
import com.zaltadex.ignite.common.crypto.encryptors.Encryptor;
import com.zaltadex.ignite.common.crypto.encryptors.pbe.PBEInitializationException;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.security.config.EncryptionType;
import com.zaltadex.ignite.common.security.config.IgniteCryptographicConfiguration;
import com.zaltadex.ignite.common.security.domain.SecurityProperties;
import com.zaltadex.ignite.common.security.exceptions.CryptographicProviderInitializationException;
import com.zaltadex.ignite.common.security.exceptions.InvalidEncryptionPassphraseException;

/**
 * Holds the current security properties and builds the encryptors and HMACs used for scheme
 * updates and startup.
 */
public interface SecurityService
{
    /**
     * Sets the existing security properties for use by other security methods.
     *
     * @param securityProperties The current security properties.
     */
    void setCurrentSecurityProperties(SecurityProperties securityProperties);

    /**
     * Gets the type of encryption currently set for Ignite.
     *
     * @return The current encryption type.
     */
    EncryptionType getCurrentEncryptionType();

    /**
     * Gets the timestamp the encryption passphrase was last set.
     *
     * @return The timestamp or null if the timestamp property is not set.
     */
    Long getPassphraseTimestamp();

    /**
     * Builds a PBEEncryptor based on the given EncryptionType and algorithm/provider names.
     *
     * @param encryptionType
     * @param customProviderName
     * @param customAlgorithmName
     * @param password
     * @return The new encryptor.
     * @throws PBEInitializationException
     */
    Encryptor buildPasswordEncryptor(EncryptionType encryptionType, String customProviderName, String customAlgorithmName, byte[] password)
        throws PBEInitializationException;

    /**
     * Validates a given JCE provider name and algorithm name.
     *
     * @param providerName - The JCE provider name.
     * @param algorithmName - The algorithm name (case insensitive)
     * @param passphrase - The passphrase used for the test encryption.
     * @throws CryptographicProviderInitializationException - If the specified algorithm can not be initialized,
     * or the result of the cryptographic operation is invalid.
     */
    void validateJCEProviderAndAlgorithm(String providerName, String algorithmName, String passphrase)
        throws CryptographicProviderInitializationException;

    /**
     * Constructs and initializes an encryptor for encrypting values such as the Ignite Security
     * passphrase.
     *
     * @return A new encryptor instance.
     */
    Encryptor getPassphraseEncryptor()
        throws PBEInitializationException;

    /**
     * Generates an HMAC from a given passphrase using the Ignite fixed constant as message
     * and an existing salt.
     *
     * @param passphrase
     * @param validationString The passphrase validation string from an existing security properties file.
     * @return A new Base64 encoded string representation.
     * @exception Exception
     */
    String generateTestStringHMAC(String passphrase, String validationString)
        throws Exception;

    /**
     * Generates an HMAC from a given passphrase using the Ignite fixed constant as message.
     *
     * @param passphrase
     * @return A new Base64 encoded string representation.
     * @exception Exception
     */
    String generateTestStringHMAC(String passphrase)
        throws Exception;

    /**
     * Gets a new instance of DigestParameters with values initialized for the Ignite test string HMAC.
     *
     * @return The HMAC parameters.
     */
    DigestParameters getTestStringHMACParameters();

    /**
     * Tests whether or not encryption of a given plain text is successful by performing an
     * encrypt decrypt round trip. This is intended to test newly initialized encryptors to
     * ensure that no issues exists. Will throw an exception if the round trip fails.
     *
     * @param encryptor
     * @exception Exception
     */
    void testEncryptor(Encryptor encryptor)
        throws Exception;

    /**
     * Gets the current configuration for cryptography within Ignite.
     *
     * @param ignitePropertyService
     * @return The current cryptographic configuration.
     */
    IgniteCryptographicConfiguration getCryptographicConfiguration(IgniteParameterService ignitePropertyService);

    /**
     * Validates that the given passphrase meets the requirements for the encryption scheme
     * for Ignite.
     * @param passphrase The passphrase to check for validity
     * @throws InvalidEncryptionPassphraseException Thrown if the given passphrase does not meet the requirements
     * for the scheme.
     */
    void validateEncryptionPassphrase(String passphrase)
        throws InvalidEncryptionPassphraseException;

    /**
     * Gets the current state of whether or not the passphrase entry requirement is in effect for encryption scheme modification.
     * @return true if Ignite is currently configured to require passphrase entry for modification, otherwise false.
     */
    boolean isPassphraseRequiredForUpdate();

    /**
     * Gets the encrypted passphrase.
     *
     * @return Encrypted passphrase.
     */
    String getEncryptedPassphrase();
}
