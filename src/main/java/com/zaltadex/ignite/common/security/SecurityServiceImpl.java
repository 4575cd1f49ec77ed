/*
 * Holds the installation's current SecurityProperties and supplies the crypto helpers that the
 * manager and initializer share. These are password-based encryptors with 1024 iterations and
 * Base64 text, the passphrase encryptor keyed from CodecRegistry, HMAC-SHA256 validation strings
 * through the BouncyCastle provider, and encrypt/decrypt round-trip tests. It also assembles the
 * cryptographic configuration: the selectable scheme types, the passphrase requirements and the
 * passphrase age warning. getPassphraseTimestamp and getEncryptedPassphrase read the stored
 * properties without a null check, so setCurrentSecurityProperties must be called first.
 */
package com.zaltadex.ignite.common.security;

import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.crypto.CryptoCodec;
import com.zaltadex.ignite.common.crypto.digest.DigestParameters;
import com.zaltadex.ignite.common.crypto.digest.Digester;
import com.zaltadex.ignite.common.crypto.encryptors.Encryptor;
import com.zaltadex.ignite.common.crypto.encryptors.pbe.PBEEncryptorFactory;
import com.zaltadex.ignite.common.crypto.encryptors.pbe.PBEEncryptorParams;
import com.zaltadex.ignite.common.crypto.encryptors.pbe.PBEInitializationException;
import com.zaltadex.ignite.common.crypto.exceptions.CryptographicOperationException;
import com.zaltadex.ignite.common.crypto.utils.CodecUtils;
import com.zaltadex.ignite.common.crypto.utils.CryptoUtils;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.security.config.EncryptionType;
import com.zaltadex.ignite.common.security.config.EncryptionTypeOption;
import com.zaltadex.ignite.common.security.config.IgniteCryptographicConfiguration;
import com.zaltadex.ignite.common.security.config.PassphraseRequirements;
import com.zaltadex.ignite.common.security.domain.SecurityProperties;
import com.zaltadex.ignite.common.security.exceptions.CryptographicProviderInitializationException;
import com.zaltadex.ignite.common.security.exceptions.InvalidEncryptionPassphraseException;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.utils.CodecRegistry;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityServiceImpl
    implements SecurityService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityServiceImpl.class);

    /**
     * Both encryptor builders use this value and key derivation depends on it, so it must match
     * the value used when stored values were encrypted.
     */
    private static final int ITERATION_COUNT = 1024;
    /**
     * Warning age used when the repository parameter cannot be read.
     */
    private static final int PASSPHRASE_AGE_DEFAULT = 90;

    private SecurityProperties currentSecurityProperties;
    /**
     * One instance serves validateEncryptionPassphrase and is also handed out in the
     * configuration, so both apply the same rules.
     */
    private final PassphraseRequirements passphraseRequirements = new PassphraseRequirements();

    @Override
    public void setCurrentSecurityProperties(SecurityProperties securityProperties)
    {
        this.currentSecurityProperties = securityProperties;
    }

    @Override
    public EncryptionType getCurrentEncryptionType()
    {
        // Returns null when no properties or no type is set; callers that compare the result with
        // == DEFAULT then treat the scheme as not DEFAULT.
        if (currentSecurityProperties != null)
        {
            EncryptionType encryptionType = currentSecurityProperties.getEncryptionType();
            if (encryptionType == null)
            {
                LOGGER.warn("Encryption type not set.");
            }
            return encryptionType;
        }

        LOGGER.warn("Security properties not set.");
        return null;
    }

    @Override
    public Long getPassphraseTimestamp()
    {
        // Precondition: setCurrentSecurityProperties has been called with a non-null value,
        // because unlike getCurrentEncryptionType this does not check.
        Long timestamp = currentSecurityProperties.getPassphraseTimestamp();
        if (timestamp == null)
        {
            LOGGER.warn("Passphrase timestamp not set.");
        }
        return timestamp;
    }

    @Override
    public Encryptor buildPasswordEncryptor(
        EncryptionType encryptionType,
        String customProviderName,
        String customAlgorithmName,
        byte[] password)
        throws PBEInitializationException
    {
        PBEEncryptorParams encryptorParams = new PBEEncryptorParams();
        encryptorParams.setCodec(CryptoCodec.BASE64);
        encryptorParams.setIterationCount(ITERATION_COUNT);
        encryptorParams.setPassword(CodecRegistry.wrapBytes(password));

        // CUSTOM selects the encryptor by provider and algorithm names; every other type, DEFAULT
        // included, selects it by the key size its enum constant reports.
        if (encryptionType == EncryptionType.CUSTOM)
        {
            return PBEEncryptorFactory.getPBEEncryptor(encryptorParams, customProviderName, customAlgorithmName);
        }

        return PBEEncryptorFactory.getPBEEncryptor(encryptorParams, encryptionType.getKeySize());
    }

    @Override
    public void validateJCEProviderAndAlgorithm(String providerName, String algorithmName, String passphrase)
        throws CryptographicProviderInitializationException
    {
        try
        {
            // Empty names throw inside the try, so they come out as
            // CryptographicProviderInitializationException carrying the generic reason built
            // below.
            if (StringUtils.isEmpty(providerName))
            {
                throw new IllegalArgumentException("The cryptographic provider name is empty or null.");
            }

            if (StringUtils.isEmpty(algorithmName))
            {
                throw new IllegalArgumentException("The cryptographic algorithm name is empty or null.");
            }

            // Test that the passphrase meets all Ignite requirements.
            validateEncryptionPassphrase(passphrase);

            // Built with the same builder as real use, so a provider or algorithm that fails here
            // would also fail when installed.
            Encryptor encryptor = buildPasswordEncryptor(
                EncryptionType.CUSTOM,
                providerName,
                algorithmName,
                CodecUtils.getBytesFromString(passphrase)
            );

            // Test the cryptography
            String testStr = "encryptor test";
            String encrypted = encryptor.encryptString(testStr);
            String decrypted = encryptor.decryptString(encrypted);
            if (!testStr.equals(decrypted))
            {
                throw new IllegalStateException(
                    "The cryptographic algorithm did not successfully decrypt the encrypted test word."
                );
            }
        }
        catch (Exception e)
        {
            String reason = null;
            // Searches the cause chain of e for a GeneralSecurityException or subclass, so a JCA
            // error wrapped by the encryptor factory is still recognised.
            Throwable possibleReason = ExceptionUtils.findExceptionOrSubclassInStack(
                GeneralSecurityException.class,
                e
            );
            // Only InvalidKeyException, NoSuchProviderException and NoSuchAlgorithmException get
            // tailored messages; any other security exception falls through to the generic reason.
            if (possibleReason != null)
            {
                if (possibleReason instanceof InvalidKeyException)
                {
                    reason =
                        "The key used for the cryptographic operation specified was not valid. The algorithm " +
                            algorithmName +
                            " for provider " +
                            providerName +
                            " may require a key size that exceeds the maximum " +
                            "length allowed in the current runtime environment [KB Reference Here].";
                }
                else if (possibleReason instanceof NoSuchProviderException)
                {
                    reason =
                        "The provider " +
                            providerName +
                            " could not be found. Ensure that this provider has been " +
                            "correctly installed in the runtime environment [KB Reference Here].";
                }
                else if (possibleReason instanceof NoSuchAlgorithmException)
                {
                    reason =
                        "The algorithm " +
                            algorithmName +
                            " is not supported by the provider " +
                            providerName +
                            ". " +
                            "Ensure that the provider and algorithm names are correct.";
                }
            }

            Throwable cause;
            // With a tailored reason the cause is the JCA exception itself, otherwise a
            // CryptographicOperationException is unwrapped one level. Example: a
            // NoSuchProviderException inside a PBEInitializationException gives "The provider X
            // could not be found..." with that NoSuchProviderException as cause.
            if (reason != null)
            {
                cause = possibleReason;
            }
            else
            {
                if (e instanceof CryptographicOperationException && e.getCause() != null)
                {
                    cause = e.getCause();
                }
                else
                {
                    cause = e;
                }
                reason =
                    "The cryptographic provider " +
                        providerName +
                        " failed validation using the algorithm " +
                        algorithmName +
                        " due to the following error: " +
                        cause;
            }

            throw new CryptographicProviderInitializationException(providerName, algorithmName, reason, cause);
        }
    }

    @Override
    public Encryptor getPassphraseEncryptor()
        throws PBEInitializationException
    {
        // The key material comes from CodecRegistry rather than from the user's passphrase, so the
        // stored encrypted passphrase can be decrypted at start-up before that passphrase is
        // known; the key size is always 256.
        Object marker = CodecRegistry.getMarker();

        PBEEncryptorParams pbeEncryptorParams = new PBEEncryptorParams();
        pbeEncryptorParams.setCodec(CryptoCodec.BASE64);
        pbeEncryptorParams.setIterationCount(ITERATION_COUNT);
        pbeEncryptorParams.setPassword(CodecRegistry.toCharArray2(marker));
        return PBEEncryptorFactory.getPBEEncryptor(pbeEncryptorParams, 256);
    }

    @Override
    public String generateTestStringHMAC(String passphrase, String validationString)
        throws Exception
    {
        // The stored string is Base64-decoded and split into 16-byte pieces, and only the first
        // piece is used, as the fixed salt; a stored string must therefore carry its salt in its
        // first 16 bytes.
        byte[] bytes = CodecUtils.base64ToBytes(validationString);
        byte[][] components = CryptoUtils.splitByteArrays(bytes, 16);
        DigestParameters digestParameters = getTestStringHMACParameters();
        digestParameters.setFixedSalt(components[0], true);
        return Digester.generateHMAC(digestParameters, passphrase, CodecRegistry.getConstant());
    }

    @Override
    public String generateTestStringHMAC(String passphrase)
        throws Exception
    {
        // Unlike the two-argument overload, no fixed salt is set here; Digester's own salt
        // handling applies.
        DigestParameters digestParameter = getTestStringHMACParameters();
        return Digester.generateHMAC(digestParameter, passphrase, CodecRegistry.getConstant());
    }

    @Override
    public DigestParameters getTestStringHMACParameters()
    {
        DigestParameters digestParameter = new DigestParameters();
        // "BC" resolves only after BouncyCastle has been registered, which
        // SecurityInitializer.init does.
        digestParameter.setProvider("BC");
        digestParameter.setAlgorithm("HMACSHA256");
        digestParameter.setInterationCount(1);
        digestParameter.setStringOutputEncoding(CryptoCodec.BASE64);
        return digestParameter;
    }

    @Override
    public void testEncryptor(Encryptor encryptor)
        throws Exception
    {
        // Any exception from the encryptor propagates; a wrong round trip throws
        // IllegalStateException.
        String testString = "encryptor test";
        String encrypted = encryptor.encryptString(testString);
        String decrypted = encryptor.decryptString(encrypted);
        if (!testString.equals(decrypted))
        {
            throw new IllegalStateException("Encryptor did not correctly decrypt test cipher text");
        }
    }

    @Override
    public IgniteCryptographicConfiguration getCryptographicConfiguration(IgniteParameterService ignitePropertyService)
    {
        EncryptionType currentScheme = getCurrentEncryptionType();

        // We will restrict access to this feature to require the com.zaltadex.ignite.security.encryption.allowCustomConfiguration
        // system property to be set to true if the current scheme is NOT custom.
        boolean restrictCustomConfiguration = true;
        // Custom configuration is offered when the current scheme is already CUSTOM or the
        // allowCustomConfiguration system property equals "true", ignoring case.
        if (getCurrentEncryptionType() == EncryptionType.CUSTOM)
        {
            restrictCustomConfiguration = false;
        }
        else
        {
            String allowCustomConfigProperty =
                System.getProperty("com.zaltadex.ignite.security.encryption.allowCustomConfiguration");
            if ("true".equalsIgnoreCase(allowCustomConfigProperty))
            {
                restrictCustomConfiguration = false;
            }
        }

        // Example: with a non-DEFAULT current scheme and the property unset, DEFAULT is left out,
        // CUSTOM is skipped, and the remaining non-default types are listed with only the current
        // one flagged true; under DEFAULT, DEFAULT comes first and is flagged true.
        List<EncryptionTypeOption> typeOptions = new ArrayList<>();

        // Include the DEFAULT option only if it is currently in effect
        if (currentScheme == EncryptionType.DEFAULT)
        {
            typeOptions.add(new EncryptionTypeOption(EncryptionType.DEFAULT, true));
        }

        for (EncryptionType type : EncryptionType.getNonDefaultOptions())
        {
            if (type == EncryptionType.CUSTOM && restrictCustomConfiguration)
            {
                continue;
            }

            typeOptions.add(new EncryptionTypeOption(type, (type == currentScheme)));
        }

        // Any failure reading or converting the parameter falls back to PASSPHRASE_AGE_DEFAULT.
        int warningAge;
        try
        {
            warningAge =
                ignitePropertyService.getRepositoryParameterValue(Parameter.ENCRYPTION_PASSPHRASE_AGE_WARNING)
                    .getInteger();
        }
        catch (Exception e)
        {
            warningAge = PASSPHRASE_AGE_DEFAULT;
        }

        // The configuration receives the current properties object and the shared requirements
        // instance.
        IgniteCryptographicConfiguration currentConfig = new IgniteCryptographicConfiguration(
            currentSecurityProperties,
            typeOptions,
            passphraseRequirements,
            isPassphraseRequiredForUpdate(),
            warningAge
        );
        return currentConfig;
    }

    @Override
    public void validateEncryptionPassphrase(String passphrase)
        throws InvalidEncryptionPassphraseException
    {
        passphraseRequirements.validatePassphrase(passphrase);
    }

    /**
     * A null current type is not DEFAULT, so the requirement then depends only on the system
     * property, which is compared ignoring case, so "TRUE" also disables it.
     */
    @Override
    public boolean isPassphraseRequiredForUpdate()
    {
        // Always false while the current scheme is DEFAULT
        if (getCurrentEncryptionType() == EncryptionType.DEFAULT)
        {
            return false;
        }

        // Otherwise true if Ignite is not configured to bypass the requirement to enter passphrase when upgrading.
        return !"true".equalsIgnoreCase(
            System.getProperty("com.zaltadex.ignite.security.encryption.disablePassphraseEntryRequirement")
        );
    }

    @Override
    public String getEncryptedPassphrase()
    {
        // Same precondition as getPassphraseTimestamp: the properties must already be set.
        return currentSecurityProperties.getEncryptedPassphrase();
    }
}
