/*
 * Holds the request body for changing an existing setting. The type is optional, and the old and
 * new passphrases are marked required for JSON binding. The controller reads it only through its
 * getters.
 */
package com.zaltadex.iwc.rest.external.security.domain;

import com.zaltadex.ignite.common.security.config.EncryptionType;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("EncryptionSetting")
public class EncryptionSettingDto
{
    /**
     * When this is null, the controller keeps the current type; otherwise it must be AES128 or
     * AES256.
     */
    @ApiModelProperty(name = "Select encryption type. If the type is not provided, it will be current encryption type.")
    private EncryptionType type;
    /**
     * Passed to the security manager along with the new passphrase.
     */
    @ApiModelProperty(name = "Current passphrase for validation.", required = true)
    @JsonProperty(required = true)
    private String oldPassphrase;
    @ApiModelProperty(name = "New passphrase.", required = true)
    @JsonProperty(required = true)
    private String newPassphrase;

    private EncryptionSettingDto()
    {
    }

    /**
     * Takes the type, then the old passphrase, then the new one; because the two passphrases share
     * a type, swapping them still compiles.
     */
    public EncryptionSettingDto(EncryptionType type, String oldPassphrase, String newPassphrase)
    {
        this.type = type;
        this.oldPassphrase = oldPassphrase;
        this.newPassphrase = newPassphrase;
    }

    public EncryptionType getType()
    {
        return type;
    }

    public String getOldPassphrase()
    {
        return oldPassphrase;
    }

    public String getNewPassphrase()
    {
        return newPassphrase;
    }
}
