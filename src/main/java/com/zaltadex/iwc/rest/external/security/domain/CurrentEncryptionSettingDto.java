/*
 * Holds the response body for the encryption endpoints: the current type and the passphrase age.
 * It is built from an IgniteCryptographicConfiguration through the static factory, and it exposes
 * getters only, so its values do not change after construction.
 */
package com.zaltadex.iwc.rest.external.security.domain;

import com.zaltadex.ignite.common.security.config.EncryptionType;
import com.zaltadex.ignite.common.security.config.IgniteCryptographicConfiguration;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel("CurrentEncryptionSetting")
public class CurrentEncryptionSettingDto
{
    @ApiModelProperty(name = "Current encryption type.")
    private EncryptionType type;
    /**
     * Kept as a String, just as the configuration supplies it.
     */
    @ApiModelProperty(name = "Passphrase age in days.")
    private String passphraseAgeInDays;

    /**
     * Leaves both fields null; the public constructor is the one that fills them.
     */
    private CurrentEncryptionSettingDto()
    {
    }

    public CurrentEncryptionSettingDto(EncryptionType type, String passphraseAgeInDays)
    {
        this.type = type;
        this.passphraseAgeInDays = passphraseAgeInDays;
    }

    /**
     * Copies the current type and the passphrase age from the configuration. The configuration
     * must not be null.
     */
    public static CurrentEncryptionSettingDto getCryptographicConfigurationDto(IgniteCryptographicConfiguration configuration)
    {
        return new CurrentEncryptionSettingDto(configuration.getCurrentType(), configuration.getPassphraseAgeInDays());
    }

    public EncryptionType getType()
    {
        return type;
    }

    public String getPassphraseAgeInDays()
    {
        return passphraseAgeInDays;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CurrentEncryptionSettingDto dto = (CurrentEncryptionSettingDto) o;
        // The enum is compared by identity and the age with Objects.equals, so two null ages count
        // as equal.
        return type == dto.type &&
            Objects.equals(passphraseAgeInDays, dto.passphraseAgeInDays);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Objects.hash(type, passphraseAgeInDays);
    }
}
