/*
 * Holds a read-only snapshot of the current encryption settings for display: the type in use, the
 * custom provider and algorithm, the passphrase age, and the type options to offer. The age is
 * copied from SecurityProperties at construction and compared with passphraseAgeToWarnInDays to
 * decide whether the passphrase is old. An unknown age (null) is reported as unknown, shown as
 * empty text, and never counted as old.
 */
package com.zaltadex.ignite.common.security.config;

import com.zaltadex.ignite.common.security.domain.SecurityProperties;

import java.util.List;

public class IgniteCryptographicConfiguration {

    private EncryptionType currentType;
    private List<EncryptionTypeOption> typeOptions;
    private String customProviderName;
    private String customAlgorithmName;
    private Integer passphraseAgeInDays = null;
    private int passphraseAgeToWarnInDays;
    private boolean requireCurrentPassphrase;
    private PassphraseRequirements passphraseRequirements;

    /**
     * The current type, custom names and age are copied from currentProperties at this point, so
     * later changes to that object are not seen here.
     */
    public IgniteCryptographicConfiguration(SecurityProperties currentProperties, List<EncryptionTypeOption> typeOptions, PassphraseRequirements passphraseRequirements, boolean requireCurrentPassphrase, int passphraseAgeToWarnInDays)
    {
        this.currentType = currentProperties.getEncryptionType();
        this.customProviderName = currentProperties.getCustomProviderName();
        this.customAlgorithmName = currentProperties.getCustomAlgorithmName();
        this.passphraseAgeInDays = currentProperties.getPassphraseAgeInDays();
        this.typeOptions = typeOptions;
        this.requireCurrentPassphrase = requireCurrentPassphrase;
        this.passphraseAgeToWarnInDays = passphraseAgeToWarnInDays;
        this.passphraseRequirements = passphraseRequirements;
    }

    public EncryptionType getCurrentType()
    {
        return currentType;
    }

    public boolean isCurrentTypeDefaultType()
    {
        return currentType == EncryptionType.DEFAULT;
    }

    public List<EncryptionTypeOption> getTypeOptions()
    {
        return typeOptions;
    }

    public String getCustomProviderName()
    {
        return customProviderName;
    }

    public String getCustomAlgorithmName()
    {
        return customAlgorithmName;
    }

    public boolean getPassphraseAgeKnown()
    {
        return passphraseAgeInDays != null;
    }

    /**
     * Returns "" rather than null when the age is unknown; a known age of 42 becomes "42".
     */
    public String getPassphraseAgeInDays()
    {
        if (passphraseAgeInDays != null)
        {
            return passphraseAgeInDays.toString();
        }
        return "";
    }

    /**
     * The threshold is inclusive: with a warning age of 90, an age of 90 days counts as old and 89
     * does not.
     */
    public boolean isPassphraseOld()
    {
        if (passphraseAgeInDays != null)
        {
            return passphraseAgeInDays.intValue() >= passphraseAgeToWarnInDays;
        }
        return false;
    }

    public boolean getRequireCurrentPassphrase()
    {
        return requireCurrentPassphrase;
    }

    public PassphraseRequirements getPassphraseRequirements()
    {
        return passphraseRequirements;
    }
}
