package com.zaltadex.ignite.common.security.domain;

import com.zaltadex.ignite.common.security.config.EncryptionType;

import java.util.concurrent.TimeUnit;

/**
 * The stored encryption settings: the scheme, the custom provider and algorithm, and the
 * encrypted passphrase with its timestamp and validation string. A new instance describes the
 * DEFAULT scheme.
 */
public class SecurityProperties
{
    /**
     * A read with no stored type therefore describes DEFAULT. setEncryptionType(null) can still
     * clear it, and writeProperties then leaves the type out of the file.
     */
    private EncryptionType encryptionType = EncryptionType.DEFAULT;
    private String customProviderName;
    private String customAlgorithmName;
    private String encryptedPassphrase;
    private Long passphraseTimestamp;
    private String passphraseValidationString;

    public EncryptionType getEncryptionType()
    {
        return encryptionType;
    }

    public void setEncryptionType(EncryptionType encryptionType)
    {
        this.encryptionType = encryptionType;
    }

    public String getCustomProviderName()
    {
        return customProviderName;
    }

    public void setCustomProviderName(String customProviderName)
    {
        this.customProviderName = customProviderName;
    }

    public String getCustomAlgorithmName()
    {
        return customAlgorithmName;
    }

    public void setCustomAlgorithmName(String customAlgorithmName)
    {
        this.customAlgorithmName = customAlgorithmName;
    }

    public String getEncryptedPassphrase()
    {
        return encryptedPassphrase;
    }

    public void setEncryptedPassphrase(String encryptedPassphrase)
    {
        this.encryptedPassphrase = encryptedPassphrase;
    }

    /**
     * Milliseconds since the epoch when the passphrase was set; null when unknown.
     */
    public Long getPassphraseTimestamp()
    {
        return passphraseTimestamp;
    }

    public void setPassphraseTimestamp(Long passphraseTimestamp)
    {
        this.passphraseTimestamp = passphraseTimestamp;
    }

    public String getPassphraseValidationString()
    {
        return passphraseValidationString;
    }

    public void setPassphraseValidationString(String passphraseValidationString)
    {
        this.passphraseValidationString = passphraseValidationString;
    }

    /**
     * Whole days since the passphrase was set; null when the timestamp is unknown.
     */
    public Integer getPassphraseAgeInDays()
    {
        if (passphraseTimestamp == null)
        {
            return null;
        }
        // A timestamp in the future is clamped to 0 days. toDays truncates, so 47 hours gives 1
        // day.
        return (int) TimeUnit.MILLISECONDS.toDays(Math.max(0L, System.currentTimeMillis() - passphraseTimestamp));
    }
}
