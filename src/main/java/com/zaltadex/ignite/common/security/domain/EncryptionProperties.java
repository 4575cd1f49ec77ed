package com.zaltadex.ignite.common.security.domain;

import com.zaltadex.ignite.common.security.config.EncryptionType;

/**
 * A requested change of the encryption scheme: the new type, the provider and PBE algorithm for
 * CUSTOM, the new passphrase and the current one.
 */
public class EncryptionProperties
{
    /**
     * All fields are final, so a request stays as built while the scheme change runs.
     */
    private final EncryptionType type;
    private final String providerName;
    private final String pbeAlgorithm;
    private final String passphrase;
    /**
     * The current passphrase travels with the new one. toString leaves both out, so neither
     * appears in text built from it.
     */
    private final String currentPassphrase;

    public EncryptionProperties(EncryptionType type, String providerName, String pbeAlgorithm, String passphrase,
        String currentPassphrase)
    {
        this.type = type;
        this.providerName = providerName;
        this.pbeAlgorithm = pbeAlgorithm;
        this.passphrase = passphrase;
        this.currentPassphrase = currentPassphrase;
    }

    public EncryptionType getType()
    {
        return type;
    }

    public String getProviderName()
    {
        return providerName;
    }

    public String getPbeAlgorithm()
    {
        return pbeAlgorithm;
    }

    public String getPassphrase()
    {
        return passphrase;
    }

    public String getCurrentPassphrase()
    {
        return currentPassphrase;
    }

    /**
     * Passphrases are left out.
     */
    @Override
    public String toString()
    {
        return "EncryptionProperties [type=" + type + ", providerName=" + providerName + ", pbeAlgorithm=" + pbeAlgorithm + "]";
    }
}
